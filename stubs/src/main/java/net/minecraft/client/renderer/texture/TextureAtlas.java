// Stand-in for Minecraft's TextureAtlas, written from the mod's calls.
package net.minecraft.client.renderer.texture;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;

/**
 * Nothing is stitched: each texture found in the resources becomes a sprite covering the whole [0,1] range.
 * A name whose texture is missing gets the missing sprite.
 */
public class TextureAtlas {
    public static final ResourceLocation BLOCK_ATLAS = new ResourceLocation("minecraft", "textures/atlas/blocks.png");

    private final ResourceLocation location;
    private final ResourceManager resourceManager;
    private final Map<ResourceLocation, TextureAtlasSprite> sprites = new ConcurrentHashMap<>();
    private final TextureAtlasSprite missingSprite;

    public TextureAtlas(ResourceLocation location, ResourceManager resourceManager) {
        this.location = location;
        this.resourceManager = resourceManager;
        this.missingSprite = new TextureAtlasSprite(location, new SpriteContents(MissingTextureAtlasSprite.m_118071_()), 0, 1, 0, 1);
    }

    /** getSprite: a name like "ns:block/stone" means assets/ns/textures/block/stone.png; a path ending in .png is used as it is */
    public TextureAtlasSprite m_118316_(ResourceLocation name) {
        if (name.equals(MissingTextureAtlasSprite.m_118071_())) {
            return missingSprite;
        }
        return sprites.computeIfAbsent(name, n -> resourceManager.m_213713_(textureFile(n)).isPresent()
                ? new TextureAtlasSprite(location, new SpriteContents(n), 0, 1, 0, 1)
                : missingSprite);
    }

    public TextureAtlasSprite missingSprite() {
        return missingSprite;
    }

    public ResourceLocation location() {
        return location;
    }

    private static ResourceLocation textureFile(ResourceLocation name) {
        String path = name.m_135815_();
        return path.endsWith(".png") ? name : new ResourceLocation(name.m_135827_(), "textures/" + path + ".png");
    }
}
