// Stand-in for Minecraft's HalfTransparentBlock, written from the mod's calls.
package net.minecraft.world.level.block;

public class HalfTransparentBlock extends Block {
    public HalfTransparentBlock() { super(true); }
}
