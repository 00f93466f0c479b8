// Stand-in for Minecraft's ModelBlockRenderer, written from the mod's calls.
package net.minecraft.client.renderer.block;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Matrix4f;

/** Records each model it is asked to render and hands the model's quads to the given buffer. */
public class ModelBlockRenderer {
    public record RenderedModel(Matrix4f pose, VertexConsumer consumer, BlockState state, BakedModel model,
                                float red, float green, float blue, int packedLight, int packedOverlay) {}

    /** Every renderModel call, oldest first; tests read and clear it. */
    public final List<RenderedModel> rendered = new CopyOnWriteArrayList<>();

    /** renderModel(pose, buffer, state (may be null), model, r, g, b, light, overlay) */
    public void m_111067_(PoseStack.Pose pose, VertexConsumer consumer, BlockState state, BakedModel model,
                          float red, float green, float blue, int packedLight, int packedOverlay) {
        rendered.add(new RenderedModel(new Matrix4f(pose.pose()), consumer, state, model, red, green, blue, packedLight, packedOverlay));
        putQuads(pose, consumer, model.m_213637_(state, null, null), red, green, blue, packedLight, packedOverlay);
        for (Direction side : Direction.values()) {
            putQuads(pose, consumer, model.m_213637_(state, side, null), red, green, blue, packedLight, packedOverlay);
        }
    }

    private static void putQuads(PoseStack.Pose pose, VertexConsumer consumer, List<BakedQuad> quads,
                                 float red, float green, float blue, int packedLight, int packedOverlay) {
        for (BakedQuad quad : quads) {
            consumer.putBulkData(pose, quad, red, green, blue, packedLight, packedOverlay);
        }
    }
}
