// Stand-in for Minecraft's LiquidBlock, written from the mod's calls.
package net.minecraft.world.level.block;

public class LiquidBlock extends Block {
    public LiquidBlock() { super(false); }
}
