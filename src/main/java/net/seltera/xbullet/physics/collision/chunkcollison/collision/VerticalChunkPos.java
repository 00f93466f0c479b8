/*
 * Section coordinates with conversions from block and world positions, plus a world-height check
 * in section units.
 */
package net.seltera.xbullet.physics.collision.chunkcollison.collision;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

/** A 16x16x16 section: chunk x, section index y, chunk z. */
public record VerticalChunkPos(int x, int y, int z) {

    public static VerticalChunkPos fromBlockPos(BlockPos pos) {
        // The arithmetic shift rounds toward negative infinity: block -1 lands in section -1, not
        // 0.
        return new VerticalChunkPos(pos.m_123341_() >> 4, pos.m_123342_() >> 4, pos.m_123343_() >> 4);
    }

    public static VerticalChunkPos fromWorldSpace(double x, double y, double z) {
        // floor keeps negative coordinates right: x = -0.5 gives -1, where a plain int cast would
        // give 0.
        return new VerticalChunkPos((int) Math.floor(x / 16.0), (int) Math.floor(y / 16.0), (int) Math.floor(z / 16.0));
    }

    public boolean isWithinWorldHeight(Level level) {
        // y is compared in section units; the lower bound is inclusive and the upper bound
        // exclusive.
        return y >= level.m_151560_() && y < level.m_151561_();
    }
}
