// Stand-in for Minecraft's BlockGetter, written from the mod's calls.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public interface BlockGetter {
    /** getBlockState */
    BlockState m_8055_(BlockPos pos);
}
