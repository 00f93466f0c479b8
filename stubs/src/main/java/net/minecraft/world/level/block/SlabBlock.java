// Stand-in for Minecraft's SlabBlock, written from the mod's calls.
package net.minecraft.world.level.block;

import java.util.Map;

import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.block.state.properties.SlabType;

public class SlabBlock extends Block {
    /** type */
    public static final Property<SlabType> f_56353_ = new Property<>("type", SlabType.BOTTOM);

    public SlabBlock() { super(true, Map.of(f_56353_, SlabType.BOTTOM)); }
}
