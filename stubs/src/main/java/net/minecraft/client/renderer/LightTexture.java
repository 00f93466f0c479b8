// Stand-in for Minecraft's LightTexture, written from the mod's calls.
package net.minecraft.client.renderer;

public class LightTexture {
    /** Full bright, as the mod writes it: 15 << 20 | 15 << 4. */
    public static final int FULL_BRIGHT = 15728880;

    /** pack(blockLight, skyLight) */
    public static int m_109885_(int blockLight, int skyLight) {
        return blockLight << 4 | skyLight << 20;
    }

    public static int block(int packedLight) {
        return packedLight >> 4 & 0xF;
    }

    public static int sky(int packedLight) {
        return packedLight >> 20 & 0xF;
    }
}
