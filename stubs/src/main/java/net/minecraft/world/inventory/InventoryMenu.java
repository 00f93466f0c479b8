// Stand-in for Minecraft's InventoryMenu, written from the mod's calls.
package net.minecraft.world.inventory;

import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;

public class InventoryMenu {
    /** BLOCK_ATLAS */
    public static final ResourceLocation f_39692_ = TextureAtlas.BLOCK_ATLAS;
}
