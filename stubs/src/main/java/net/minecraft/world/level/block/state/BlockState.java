// Stand-in for Minecraft's BlockState, written from the mod's calls.
package net.minecraft.world.level.block.state;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * m_60819_ gives an empty fluid state here even for a LiquidBlock, while in Minecraft a liquid's
 * state carries its fluid.
 */
public class BlockState {
    private final Block block;
    private final Map<Property<?>, Comparable<?>> values;

    public BlockState(Block block, Map<Property<?>, Comparable<?>> values) {
        this.block = block;
        this.values = values;
    }

    /** getBlock */
    public Block m_60734_() { return block; }

    /** isAir */
    public boolean m_60795_() { return !block.isSolid() && !(block instanceof LiquidBlock); }

    /** canBeReplaced */
    public boolean m_247087_() { return !block.isSolid(); }

    /** isSolidRender(level, pos) */
    public boolean m_60804_(BlockGetter level, BlockPos pos) { return block.isSolid(); }

    /** getCollisionShape(level, pos): a solid block fills its cell */
    public VoxelShape m_60812_(BlockGetter level, BlockPos pos) { return block.isSolid() ? Shapes.m_83144_() : Shapes.empty(); }

    /** getFluidState */
    public FluidState m_60819_() { return FluidState.EMPTY; }

    /** getLightBlock(level, pos) */
    public int m_60739_(BlockGetter level, BlockPos pos) { return block.isSolid() ? 15 : 0; }

    /** getRenderShape */
    public RenderShape m_60799_() { return block.isSolid() ? RenderShape.MODEL : RenderShape.INVISIBLE; }

    /** getValue */
    @SuppressWarnings("unchecked")
    public <T extends Comparable<T>> T m_61143_(Property<T> property) {
        Comparable<?> value = values.get(property);
        // A property that the block lacks gives its default here; Minecraft throws
        // IllegalArgumentException instead.
        return value == null ? property.defaultValue() : (T) value;
    }

    @Override
    public String toString() { return "BlockState" + block + values; }
}
