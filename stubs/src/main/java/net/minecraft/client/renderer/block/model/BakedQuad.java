// Stand-in for Minecraft's BakedQuad, written from the mod's calls.
package net.minecraft.client.renderer.block.model;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;

/** Four packed vertices (in DefaultVertexFormat.f_85811_) with their face, sprite and tint. */
public class BakedQuad {
    public final int[] vertices;
    public final int tintIndex;
    public final Direction direction;
    public final TextureAtlasSprite sprite;
    public final boolean shade;

    public BakedQuad(int[] vertices, int tintIndex, Direction direction, TextureAtlasSprite sprite, boolean shade) {
        this.vertices = vertices;
        this.tintIndex = tintIndex;
        this.direction = direction;
        this.sprite = sprite;
        this.shade = shade;
    }
}
