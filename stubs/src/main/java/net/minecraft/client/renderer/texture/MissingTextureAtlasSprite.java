// Stand-in for Minecraft's MissingTextureAtlasSprite, written from the mod's calls.
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.ResourceLocation;

public class MissingTextureAtlasSprite {
    private static final ResourceLocation LOCATION = new ResourceLocation("minecraft", "missingno");

    /** getLocation: the name every atlas gives its placeholder sprite */
    public static ResourceLocation m_118071_() {
        return LOCATION;
    }
}
