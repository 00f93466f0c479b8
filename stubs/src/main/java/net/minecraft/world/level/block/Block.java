// Stand-in for Minecraft's Block, written from the mod's calls.
package net.minecraft.world.level.block;

import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraftforge.registries.ForgeRegistries;

public class Block {
    private final boolean solid;
    private final BlockState defaultState;

    public Block(boolean solid) {
        this.solid = solid;
        // The stub holds just this one state, while the real Block builds every property
        // combination through its StateDefinition.
        this.defaultState = new BlockState(this, Map.of());
    }

    protected Block(boolean solid, Map<Property<?>, Comparable<?>> defaults) {
        this.solid = solid;
        this.defaultState = new BlockState(this, defaults);
    }

    /** defaultBlockState */
    public BlockState m_49966_() { return defaultState; }

    public boolean isSolid() { return solid; }

    @Override
    public String toString() {
        ResourceLocation key = ForgeRegistries.BLOCKS.getKey(this);
        return "Block{" + key + "}";
    }
}
