// Stand-in for Minecraft's Resource, written from the mod's calls.
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/** One file found by a ResourceManager. */
public class Resource {
    private final URL url;

    public Resource(URL url) {
        this.url = url;
    }

    /** open: a fresh stream each call; the caller closes it */
    public InputStream m_215507_() throws IOException {
        return url.openStream();
    }

    public URL url() {
        return url;
    }

    @Override
    public String toString() {
        return "Resource[" + url + "]";
    }
}
