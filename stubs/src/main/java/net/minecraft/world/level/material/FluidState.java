// Stand-in for Minecraft's FluidState, written from the mod's calls.
package net.minecraft.world.level.material;

public class FluidState {
    public static final FluidState EMPTY = new FluidState();

    /** isEmpty */
    public boolean m_76178_() { return this == EMPTY; }
}
