// Stand-in for Minecraft's BlockModelShaper, written from the mod's calls.
package net.minecraft.client.renderer.block;

import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.world.level.block.state.BlockState;

/** Maps block states to models. The stand-in bakes no block models, so every state has the missing model. */
public class BlockModelShaper {
    private final ModelManager modelManager;

    public BlockModelShaper(ModelManager modelManager) {
        this.modelManager = modelManager;
    }

    /** getBlockModel */
    public BakedModel m_110893_(BlockState state) {
        return modelManager.m_119409_();
    }
}
