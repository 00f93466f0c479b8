// Stand-in for Forge's RenderLivingEvent, written from the mod's calls.
package net.minecraftforge.client.event;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.eventbus.api.Event;

/**
 * Forge bounds T by LivingEntity and M by EntityModel, and its event also passes the buffer source
 * and packed light.
 */
public class RenderLivingEvent<T extends Entity, M> extends Event {
    private final T entity;
    private final LivingEntityRenderer<T, M> renderer;
    private final PoseStack poseStack;
    private final float partialTick;

    public RenderLivingEvent(T entity, LivingEntityRenderer<T, M> renderer, PoseStack poseStack, float partialTick) {
        this.entity = entity;
        this.renderer = renderer;
        this.poseStack = poseStack;
        this.partialTick = partialTick;
    }

    public T getEntity() { return entity; }

    public LivingEntityRenderer<T, M> getRenderer() { return renderer; }

    public PoseStack getPoseStack() { return poseStack; }

    public float getPartialTick() { return partialTick; }

    public static class Pre<T extends Entity, M> extends RenderLivingEvent<T, M> {
        public Pre(T entity, LivingEntityRenderer<T, M> renderer, PoseStack poseStack, float partialTick) { super(entity, renderer, poseStack, partialTick); }
    }

    public static class Post<T extends Entity, M> extends RenderLivingEvent<T, M> {
        public Post(T entity, LivingEntityRenderer<T, M> renderer, PoseStack poseStack, float partialTick) { super(entity, renderer, poseStack, partialTick); }
    }
}
