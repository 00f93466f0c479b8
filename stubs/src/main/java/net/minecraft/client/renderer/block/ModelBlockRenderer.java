// Stand-in for Minecraft's ModelBlockRenderer, written from the mod's calls.
package net.minecraft.client.renderer.block;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.joml.Vector3f;

/** Logs each model it is asked to render (at DEBUG, where it stands) and hands the model's quads to the given buffer. */
public class ModelBlockRenderer {
    private static final Logger LOGGER = LogManager.getLogger("Render");

    /** renderModel(pose, buffer, state (may be null), model, r, g, b, light, overlay) */
    public void m_111067_(PoseStack.Pose pose, VertexConsumer consumer, BlockState state, BakedModel model,
                          float red, float green, float blue, int packedLight, int packedOverlay) {
        if (LOGGER.isDebugEnabled()) {
            Vector3f c = pose.pose().transformPosition(new Vector3f(0.5f, 0.5f, 0.5f));
            Vec3 cam = Minecraft.m_91087_().getCamera().m_90583_();
            LOGGER.debug("Drawing {} centred at {}", state, new Vec3(cam.f_82479_ + c.x, cam.f_82480_ + c.y, cam.f_82481_ + c.z));
        }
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
