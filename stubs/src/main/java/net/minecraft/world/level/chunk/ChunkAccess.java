// Stand-in for Minecraft's ChunkAccess, written from the mod's calls.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** A 16 x 16 column of blocks, stored by 16-high sections (null while all air). */
public class ChunkAccess {
    private final ChunkPos pos;
    private final int minSection;
    private final BlockState[][] sections;

    public ChunkAccess(ChunkPos pos, int minSection, int sectionCount) {
        this.pos = pos;
        this.minSection = minSection;
        this.sections = new BlockState[sectionCount][];
    }

    /** getPos */
    public ChunkPos m_7697_() { return pos; }

    public BlockState getBlockState(int x, int y, int z) {
        int s = (y >> 4) - minSection;
        if (s < 0 || s >= sections.length || sections[s] == null) return Blocks.AIR.m_49966_();
        return sections[s][index(x, y, z)];
    }

    /**
     * This returns nothing, while Minecraft's chunk setBlockState returns the previous state, or
     * null when nothing changed.
     */
    public void setBlockState(int x, int y, int z, BlockState state) {
        int s = (y >> 4) - minSection;
        if (s < 0 || s >= sections.length) return;
        if (sections[s] == null) {
            if (state.m_60795_()) return;
            sections[s] = new BlockState[4096];
            java.util.Arrays.fill(sections[s], Blocks.AIR.m_49966_());
        }
        sections[s][index(x, y, z)] = state;
    }

    private static int index(int x, int y, int z) { return ((y & 15) << 8) | ((z & 15) << 4) | (x & 15); }
}
