// Stand-in for Minecraft's EntityRenderer, written from the mod's calls.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

import org.joml.Matrix4f;

public abstract class EntityRenderer<T extends Entity> {
    public record RenderedEntity(Entity entity, float yaw, float partialTicks, Matrix4f pose, int packedLight) {}

    /** The last calls (up to 1000) that reached this base render method, oldest first. */
    public final List<RenderedEntity> rendered = new CopyOnWriteArrayList<>();

    protected EntityRenderer(EntityRendererProvider.Context context) {
    }

    /** render: the base records the entity and the pose matrix at that moment */
    public void m_7392_(T entity, float yaw, float partialTicks, PoseStack poseStack, MultiBufferSource buffers, int packedLight) {
        rendered.add(new RenderedEntity(entity, yaw, partialTicks, new Matrix4f(poseStack.m_85850_().pose()), packedLight));
        if (rendered.size() > 1000) rendered.remove(0);
    }

    /** getTextureLocation */
    public abstract ResourceLocation m_5478_(T entity);
}
