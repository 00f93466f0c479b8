package net.seltera.xbullet.model.objmodel;

import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.seltera.xbullet.model.MtlLoader;

/**
 * Reads an MTL file into material name -> texture location, through the cached parser of {@link MtlLoader}.
 */
public class MTLLoader {

    public Map<String, ResourceLocation> loadMTL(ResourceLocation mtlLocation) {
        return MtlLoader.getMaterials(mtlLocation);
    }
}
