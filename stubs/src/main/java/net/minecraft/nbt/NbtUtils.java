// Stand-in for Minecraft's NbtUtils, written from the mod's calls.
package net.minecraft.nbt;

import net.minecraft.core.HolderGetter;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.registries.ForgeRegistries;

/** Block states in NBT as {Name: "namespace:path"} (block properties are not kept). */
public final class NbtUtils {
    private NbtUtils() {
    }

    public static CompoundTag writeBlockState(BlockState state) {
        CompoundTag tag = new CompoundTag();
        ResourceLocation key = ForgeRegistries.BLOCKS.getKey(state.m_60734_());
        if (key == null) throw new IllegalArgumentException("Block of " + state + " is not registered");
        tag.m_128359_("Name", key.toString());
        return tag;
    }

    /** readBlockState(blocks, tag): the named block's default state; null if the name is missing, malformed or unknown. */
    public static BlockState m_247651_(HolderGetter<Block> blocks, CompoundTag tag) {
        if (!tag.m_128425_("Name", Tag.TAG_STRING)) return null;
        ResourceLocation name = ResourceLocation.tryParse(tag.m_128461_("Name"));
        if (name == null) return null;
        Block block = ForgeRegistries.BLOCKS.getValue(name);
        return block == null ? null : block.m_49966_();
    }
}
