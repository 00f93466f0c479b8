/*
 * Holds a block to place at a position after a tick countdown. The fields are final, so each tick
 * yields a new instance instead of changing this one.
 */
package net.seltera;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;

class ScheduledBlockChange {
    final BlockPos position;
    final Block blockType;
    final int ticksRemaining;

    ScheduledBlockChange(BlockPos position, Block blockType, int ticksRemaining) {
        this.position = position;
        this.blockType = blockType;
        this.ticksRemaining = ticksRemaining;
    }

    // Creates a copy with decremented ticks
    ScheduledBlockChange tick() {
        // Clamps at zero, so a count of 1 ticks to 0 and then stays at 0.
        return new ScheduledBlockChange(this.position, this.blockType, Math.max(0, this.ticksRemaining - 1));
    }
}
