// Stand-in for Minecraft's OverlayTexture, written from the mod's calls.
package net.minecraft.client.renderer.texture;

public class OverlayTexture {
    /** NO_OVERLAY */
    public static final int f_118083_ = 0;
}
