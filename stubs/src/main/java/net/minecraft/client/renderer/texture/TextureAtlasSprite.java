// Stand-in for Minecraft's TextureAtlasSprite, written from the mod's calls.
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.ResourceLocation;

/** A rectangle [u0,u1] x [v0,v1] of an atlas; sprite-local coordinates run from 0 to 16. */
public class TextureAtlasSprite {
    private final ResourceLocation atlasLocation;
    private final SpriteContents contents;
    private final float u0, u1, v0, v1;

    public TextureAtlasSprite(ResourceLocation atlasLocation, SpriteContents contents, float u0, float u1, float v0, float v1) {
        this.atlasLocation = atlasLocation;
        this.contents = contents;
        this.u0 = u0;
        this.u1 = u1;
        this.v0 = v0;
        this.v1 = v1;
    }

    /** contents */
    public SpriteContents m_245424_() {
        return contents;
    }

    /** getU(0..16) */
    public float m_118367_(double u) {
        return u0 + (u1 - u0) * (float) u / 16.0f;
    }

    /** getV(0..16) */
    public float m_118393_(double v) {
        return v0 + (v1 - v0) * (float) v / 16.0f;
    }

    public ResourceLocation atlasLocation() {
        return atlasLocation;
    }

    @Override
    public String toString() {
        return "TextureAtlasSprite[" + contents.name() + " in " + atlasLocation + "]";
    }
}
