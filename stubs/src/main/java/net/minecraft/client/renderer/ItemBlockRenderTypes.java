// Stand-in for Minecraft's ItemBlockRenderTypes, written from the mod's calls.
package net.minecraft.client.renderer;

import net.minecraft.world.level.material.FluidState;

public class ItemBlockRenderTypes {
    /** The layer a fluid state is drawn in: translucent for a fluid, solid when there is none. */
    public static RenderType m_109287_(FluidState fluidState) {
        return fluidState.m_76178_() ? RenderType.m_110451_() : RenderType.m_110466_();
    }
}
