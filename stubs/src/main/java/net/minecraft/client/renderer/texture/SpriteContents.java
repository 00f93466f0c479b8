// Stand-in for Minecraft's SpriteContents, written from the mod's calls.
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.ResourceLocation;

/** The picture behind a sprite, known here only by its name. */
public class SpriteContents {
    private final ResourceLocation name;

    public SpriteContents(ResourceLocation name) {
        this.name = name;
    }

    public ResourceLocation name() {
        return name;
    }

    @Override
    public String toString() {
        return "SpriteContents[" + name + "]";
    }
}
