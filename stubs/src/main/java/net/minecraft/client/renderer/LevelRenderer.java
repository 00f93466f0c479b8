// Stand-in for Minecraft's LevelRenderer, written from the mod's calls.
package net.minecraft.client.renderer;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

public class LevelRenderer {
    /**
     * getLightColor: the stand-in world has no light engine and no light-emitting blocks,
     * so a position gets full sky light when its block is air and none inside a block.
     */
    public static int m_109541_(Level level, BlockPos pos) {
        int sky = level.m_8055_(pos).m_60795_() ? 15 : 0;
        return LightTexture.m_109885_(0, sky);
    }
}
