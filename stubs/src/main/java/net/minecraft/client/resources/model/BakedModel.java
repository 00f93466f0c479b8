// Stand-in for Minecraft's BakedModel, written from the mod's calls.
package net.minecraft.client.resources.model;

import java.util.List;

import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.block.model.ItemOverrides;
import net.minecraft.client.renderer.block.model.ItemTransforms;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;

public interface BakedModel {
    /** getQuads: side null gives the quads not culled by any face */
    List<BakedQuad> m_213637_(BlockState state, Direction side, RandomSource random);

    /** useAmbientOcclusion */
    boolean m_7541_();

    /** isGui3d */
    boolean m_7539_();

    /** usesBlockLight */
    boolean m_7547_();

    /** isCustomRenderer */
    boolean m_7521_();

    /** getParticleIcon */
    TextureAtlasSprite m_6160_();

    /** getTransforms */
    ItemTransforms m_7442_();

    /** getOverrides */
    ItemOverrides m_7343_();
}
