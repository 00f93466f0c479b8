// Stand-in for Minecraft's ItemTransforms, written from the mod's calls.
package net.minecraft.client.renderer.block.model;

/** How a model is posed when held or shown as an item; the stand-in only has "untransformed". */
public class ItemTransforms {
    public static final ItemTransforms NO_TRANSFORMS = new ItemTransforms();
}
