// Stand-in for Minecraft's Registries, written from the mod's calls.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;

public final class Registries {
    private Registries() {
    }

    /** BLOCK: the key of the block registry. */
    public static final ResourceKey<Registry<Block>> f_256747_ = ResourceKey.create("root", new ResourceLocation("minecraft", "block"));
}
