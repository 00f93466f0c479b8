// Stand-in for Forge's FMLEnvironment, written from the mod's calls.
package net.minecraftforge.fml.loading;

import net.minecraftforge.api.distmarker.Dist;

public class FMLEnvironment {
    /** Set by the host before the mod is constructed. */
    public static Dist dist = Dist.DEDICATED_SERVER;
}
