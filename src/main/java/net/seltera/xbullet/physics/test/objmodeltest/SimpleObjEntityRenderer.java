/*
 * Draws SimpleObjEntity as the textured OBJ model at cars/car.obj in the xbullet namespace. Each
 * frame the pose is pushed, raised by half of entity.m_20206_(), and rotated by 180 minus the
 * entity yaw. The SimpleObjRenderer builder then draws the model with the fixed texture, an
 * all-ones tint and the frame's packed light, after which the pose is popped. The texture getter
 * prefers the objModel field's texture and otherwise returns the same fixed texture.
 */
package net.seltera.xbullet.physics.test.objmodeltest;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.seltera.xbullet.model.objmodel.OBJModel;
import net.seltera.xbullet.model.objmodel.builder.SimpleObjRenderer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SimpleObjEntityRenderer extends EntityRenderer<SimpleObjEntity> {

    private static final Logger LOGGER = LogManager.getLogger();
    private static final ResourceLocation MODEL_LOCATION = ResourceLocation.fromNamespaceAndPath("xbullet", "cars/car.obj");
    private static final ResourceLocation TEXTURE_LOCATION = ResourceLocation.fromNamespaceAndPath("xbullet", "cars/car.png");

    private OBJModel objModel;

    public SimpleObjEntityRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public void m_7392_(SimpleObjEntity entity, float entityYaw, float partialTicks, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
        // This throws if it is called off the render thread, before any pose change, so the stack
        // is never left pushed by this check.
        RenderSystem.assertOnRenderThread();

        poseStack.m_85836_();
        // The offset is half of entity.m_20206_(). For example, a value of 0.8 gives a lift of
        // 0.4.
        poseStack.m_85837_(0.0D, entity.m_20206_() / 2.0D, 0.0D);
        // The angle is 180 minus the yaw. For example, a yaw of 30 gives 150 and a yaw of 0 gives
        // 180.
        poseStack.m_252781_(Axis.f_252436_.m_252977_(180.0F - entityYaw));
        // A scale of 1 on every axis leaves the model at its own units.
        poseStack.m_85841_(1.0f, 1.0f, 1.0f);

        // The builder is rebuilt on every frame. The texture override makes the fixed car texture
        // apply in place of any texture the model names.
        SimpleObjRenderer.using(poseStack)
                .modelLocation(MODEL_LOCATION)
                .textureOverride(TEXTURE_LOCATION)
                .tint(1.0f, 1.0f, 1.0f, 1.0f)
                .packedLight(packedLight)
                .render();

        poseStack.m_85849_();
    }

    @Override
    public ResourceLocation m_5478_(SimpleObjEntity entity) {
        // Both objModel and its texture location must be non-null, otherwise the fixed car texture
        // is returned.
        if (this.objModel != null && this.objModel.getTextureLocation() != null) {
            return this.objModel.getTextureLocation();
        }
        return TEXTURE_LOCATION;
    }
}
