// Stand-in for Minecraft's BlockRenderDispatcher, written from the mod's calls.
package net.minecraft.client.renderer.block;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.client.model.data.ModelData;

import org.joml.Matrix4f;

/** Records each block state it is asked to render, with the pose matrix at that moment. */
public class BlockRenderDispatcher {
    public record RenderedBlock(BlockState state, Matrix4f pose, int packedLight, int packedOverlay, ModelData modelData, RenderType renderType) {}

    /** The last renderSingleBlock calls (up to 1000), oldest first; tests read and clear it. */
    public final List<RenderedBlock> rendered = new CopyOnWriteArrayList<>();

    private final BlockModelShaper blockModelShaper;
    private final ModelBlockRenderer modelRenderer = new ModelBlockRenderer();

    public BlockRenderDispatcher(ModelManager modelManager) {
        this.blockModelShaper = new BlockModelShaper(modelManager);
    }

    /** getBlockModelShaper */
    public BlockModelShaper m_110907_() {
        return blockModelShaper;
    }

    /** getModelRenderer */
    public ModelBlockRenderer m_110937_() {
        return modelRenderer;
    }

    /** getBlockModel */
    public BakedModel m_110910_(BlockState state) {
        return blockModelShaper.m_110893_(state);
    }

    /** Forge's renderSingleBlock: draws the state's model into the buffer of the given render type. */
    public void renderSingleBlock(BlockState state, PoseStack poseStack, MultiBufferSource buffers, int packedLight,
                                  int packedOverlay, ModelData modelData, RenderType renderType) {
        rendered.add(new RenderedBlock(state, new Matrix4f(poseStack.m_85850_().pose()), packedLight, packedOverlay, modelData, renderType));
        if (rendered.size() > 1000) rendered.remove(0);
        modelRenderer.m_111067_(poseStack.m_85850_(), buffers.m_6299_(renderType), state, m_110910_(state),
                1.0f, 1.0f, 1.0f, packedLight, packedOverlay);
    }
}
