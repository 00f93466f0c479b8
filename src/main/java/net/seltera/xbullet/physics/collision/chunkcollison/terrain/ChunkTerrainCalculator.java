/*
 * Builds the ChunkTerrain of one section by visiting its 4096 block positions in x, then y, then z
 * order. The collision shape of each kept block is converted to a Bullet shape by
 * SimpleVoxelShapeConverter. Only the 14x14x14 interior (2744 positions) can be culled as
 * enclosed. Blocks on the border are always converted, because their outer neighbours lie in
 * another section. The result keeps absolute block positions; ChunkCollisions later turns them
 * into offsets from the section origin.
 */
package net.seltera.xbullet.physics.collision.chunkcollison.terrain;

import com.jme3.bullet.collision.shapes.CollisionShape;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.seltera.xbullet.physics.collision.chunkcollison.block.SimpleVoxelShapeConverter;
import net.seltera.xbullet.physics.collision.chunkcollison.collision.VerticalChunkPos;

public class ChunkTerrainCalculator {

    private ChunkTerrainCalculator() {
    }

    /**
     * Reads the section's 16x16x16 blocks; air, blocks without a collision shape and full blocks inside the
     * section enclosed by full blocks on all six sides are left out (a change there rebuilds this section).
     */
    public static ChunkTerrain calculate(Level level, VerticalChunkPos pos) {
        List<ChunkTerrain.BlockShape> blocks = new ArrayList<>();
        BlockPos.MutableBlockPos mutablePos = new BlockPos.MutableBlockPos();
        // A shift by 4 multiplies by 16: section x = -2 starts at block x = -32.
        int baseX = pos.x() << 4;
        int baseY = pos.y() << 4;
        int baseZ = pos.z() << 4;

        for (int x = 0; x < 16; x++) {
            for (int y = 0; y < 16; y++) {
                for (int z = 0; z < 16; z++) {
                    // One mutable position is reused for every lookup. The stored BlockPos below
                    // is a new object because this one changes on every iteration.
                    mutablePos.m_122178_(baseX + x, baseY + y, baseZ + z);
                    BlockState state = level.m_8055_(mutablePos);
                    if (state.m_60795_()) continue;
                    VoxelShape collision = state.m_60812_(level, mutablePos);
                    boolean inner = x > 0 && x < 15 && y > 0 && y < 15 && z > 0 && z < 15;
                    // The full-block test compares by reference with the shared full-cube shape,
                    // and the enclosure check comes last because it costs six more block lookups.
                    if (inner && collision == Shapes.m_83144_() && isEnclosed(level, mutablePos)) continue;
                    CollisionShape shape = SimpleVoxelShapeConverter.convert(collision);
                    // Blocks whose shape the converter cannot turn into a Bullet shape are left
                    // out of the terrain.
                    if (shape == null) continue;
                    blocks.add(new ChunkTerrain.BlockShape(new BlockPos(baseX + x, baseY + y, baseZ + z), shape));
                }
            }
        }
        return new ChunkTerrain(blocks);
    }

    /** Whether all six neighbours of the block are full blocks. */
    private static boolean isEnclosed(Level level, BlockPos pos) {
        // The neighbour position is reused for all six directions; it is set relative to pos each
        // time, so earlier steps do not add up.
        BlockPos.MutableBlockPos neighbour = new BlockPos.MutableBlockPos();
        for (Direction dir : Direction.values()) {
            neighbour.m_122159_(pos, dir);
            // The neighbour's collision shape is also compared by reference with the full cube, so
            // any other shape instance stops the culling at once.
            if (level.m_8055_(neighbour).m_60812_(level, neighbour) != Shapes.m_83144_()) return false;
        }
        return true;
    }
}
