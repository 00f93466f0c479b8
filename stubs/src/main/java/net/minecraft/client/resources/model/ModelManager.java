// Stand-in for Minecraft's ModelManager, written from the mod's calls.
package net.minecraft.client.resources.model;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.block.model.ItemOverrides;
import net.minecraft.client.renderer.block.model.ItemTransforms;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;

/** Holds the texture atlases (one per atlas location, made on first use) and the missing model. */
public class ModelManager {
    private final ResourceManager resourceManager;
    private final Map<ResourceLocation, TextureAtlas> atlases = new ConcurrentHashMap<>();
    private final BakedModel missingModel;

    public ModelManager(ResourceManager resourceManager) {
        this.resourceManager = resourceManager;
        this.missingModel = new MissingModel();
    }

    /** getAtlas */
    public TextureAtlas m_119428_(ResourceLocation atlasLocation) {
        // Any location gets an atlas on first use, while the game only holds the atlases it loads
        // itself.
        return atlases.computeIfAbsent(atlasLocation, location -> new TextureAtlas(location, resourceManager));
    }

    /** getMissingModel */
    public BakedModel m_119409_() {
        return missingModel;
    }

    /** A model without quads, its particle icon the missing sprite of the block atlas. */
    private final class MissingModel implements BakedModel {
        /**
         * Gives no quads for any side, while the game's missing model is a cube textured with the
         * missing sprite.
         */
        @Override public List<BakedQuad> m_213637_(BlockState state, Direction side, RandomSource random) { return List.of(); }
        @Override public boolean m_7541_() { return false; }
        @Override public boolean m_7539_() { return false; }
        @Override public boolean m_7547_() { return true; }
        @Override public boolean m_7521_() { return false; }
        @Override public TextureAtlasSprite m_6160_() { return m_119428_(TextureAtlas.BLOCK_ATLAS).missingSprite(); }
        @Override public ItemTransforms m_7442_() { return ItemTransforms.NO_TRANSFORMS; }
        @Override public ItemOverrides m_7343_() { return ItemOverrides.f_111734_; }

        @Override
        public String toString() {
            return "MissingModel";
        }
    }
}
