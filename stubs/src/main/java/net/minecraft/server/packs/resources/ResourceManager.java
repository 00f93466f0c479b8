// Stand-in for Minecraft's ResourceManager, written from the mod's calls.
package net.minecraft.server.packs.resources;

import java.net.URL;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

/** Finds resources by location; "ns:some/path" is the file assets/ns/some/path. */
public interface ResourceManager {
    /** getResource */
    Optional<Resource> m_213713_(ResourceLocation location);

    /** Reads from the Java classpath of this class's loader (where the mod's assets/ are). */
    static ResourceManager fromClasspath() {
        return fromClassLoader(ResourceManager.class.getClassLoader());
    }

    static ResourceManager fromClassLoader(ClassLoader loader) {
        return location -> {
            String path = location.m_135815_();
            if (path.isEmpty() || path.endsWith("/")) {
                return Optional.empty();
            }
            URL url = loader.getResource("assets/" + location.m_135827_() + "/" + path);
            return url == null ? Optional.empty() : Optional.of(new Resource(url));
        };
    }
}
