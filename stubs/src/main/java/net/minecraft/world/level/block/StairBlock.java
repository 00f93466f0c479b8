// Stand-in for Minecraft's StairBlock, written from the mod's calls.
package net.minecraft.world.level.block;

import java.util.Map;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.block.state.properties.StairsShape;

public class StairBlock extends Block {
    /** facing */
    public static final Property<Direction> f_56841_ = new Property<>("facing", Direction.NORTH);
    /** half */
    public static final Property<Half> f_56842_ = new Property<>("half", Half.BOTTOM);
    /** shape */
    public static final Property<StairsShape> f_56843_ = new Property<>("shape", StairsShape.STRAIGHT);

    /**
     * This default state has no waterlogged property, which Minecraft's stairs have.
     */
    public StairBlock() { super(true, Map.of(f_56841_, Direction.NORTH, f_56842_, Half.BOTTOM, f_56843_, StairsShape.STRAIGHT)); }
}
