/*
 * Base renderer that orients an entity and then hands drawing to a subclass. Physics entities take
 * their rotation from the physics quaternion, and other entities take it from the yRot and xRot
 * angles. The rotation calls sit between the two poseStack calls around them.
 */
package net.seltera;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import javax.vecmath.Quat4f;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.world.entity.Entity;

import org.joml.Quaternionf;

public abstract class PhysicsEntityRenderer<T extends Entity> extends EntityRenderer<T> {
    protected PhysicsEntityRenderer(EntityRendererProvider.Context context) { super(context); }

    @Override
    public void m_7392_(T entity, float yaw, float partialTicks, PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        // The inherited drawing runs before any rotation is applied, so it stays unrotated.
        super.m_7392_(entity, yaw, partialTicks, poseStack, buffer, packedLight);
        poseStack.m_85836_();

        if (entity instanceof PhysicsEntity physicsEntity) {
            // The components are copied one by one from the vecmath Quat4f into a JOML
            // Quaternionf, and both use the order x, y, z, w.
            final Quat4f physicsRotation = physicsEntity.getPhysicsRotation();
            poseStack.m_252781_(new Quaternionf(physicsRotation.x, physicsRotation.y, physicsRotation.z, physicsRotation.w));
        } else {
            float yRot = entity.m_146908_();
            float xRot = entity.m_146909_();
            // yRot is negated and applied before xRot. Swapping the two calls changes the final
            // orientation, because rotations do not commute.
            poseStack.m_252781_(Axis.f_252436_.m_252977_(-yRot));
            poseStack.m_252781_(Axis.f_252529_.m_252977_(xRot));
        }

        // The subclass draws after the rotation, so its geometry is in the entity's rotated frame.
        renderPhysicsObject(entity, poseStack, buffer, packedLight);
        poseStack.m_85849_();
    }

    protected abstract void renderPhysicsObject(T entity, PoseStack poseStack, MultiBufferSource buffer, int packedLight);
}
