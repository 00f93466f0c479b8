/*
 * Immutable countdown: tick returns a new instance with one fewer tick remaining and leaves the
 * original unchanged.
 */
package net.seltera;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;

/**
 * Immutable scheduled block tick.
 */
class ScheduledBlockTick {
    final BlockPos position;
    final Block blockType;
    final int ticksRemaining;

    ScheduledBlockTick(BlockPos position, Block blockType, int ticksRemaining) {
        this.position = position;
        this.blockType = blockType;
        this.ticksRemaining = ticksRemaining;
    }

    /**
     * Clamped at zero: 1 becomes 0, and 0 stays 0.
     */
    ScheduledBlockTick tick() {
        return new ScheduledBlockTick(position, blockType, Math.max(0, ticksRemaining - 1));
    }
}
