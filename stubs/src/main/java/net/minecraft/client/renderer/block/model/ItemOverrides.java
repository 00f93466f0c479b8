// Stand-in for Minecraft's ItemOverrides, written from the mod's calls.
package net.minecraft.client.renderer.block.model;

/** Per-item model overrides; the stand-in only has "none". */
public class ItemOverrides {
    /** EMPTY */
    public static final ItemOverrides f_111734_ = new ItemOverrides();
}
