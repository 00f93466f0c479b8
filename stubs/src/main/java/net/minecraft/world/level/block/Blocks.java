// Stand-in for Minecraft's Blocks, written from the mod's calls.
package net.minecraft.world.level.block;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistries;

/** The blocks the mod names; each is registered under minecraft:<name> in ForgeRegistries.BLOCKS. */
public class Blocks {
    public static final Block AIR = register("air", new Block(false));
    /** stone */
    public static final Block f_50069_ = register("stone", new Block(true));
    /**
     * These register as plain solid blocks under the ids built here, which are not the ids
     * Minecraft gives them.
     */
    public static final Block f_49992_ = register("block_49992", new Block(true));
    public static final Block f_50126_ = register("block_50126", new Block(true));
    public static final Block f_50354_ = register("block_50354", new Block(true));
    public static final Block f_50374_ = register("block_50374", new Block(true));
    public static final Block f_50440_ = register("block_50440", new Block(true));
    public static final Block f_50493_ = register("block_50493", new Block(true));
    public static final Block f_50568_ = register("block_50568", new Block(true));
    public static final Block f_50652_ = register("block_50652", new Block(true));

    private static Block register(String name, Block block) {
        ForgeRegistries.BLOCKS.register(new ResourceLocation("minecraft", name), block);
        return block;
    }
}
