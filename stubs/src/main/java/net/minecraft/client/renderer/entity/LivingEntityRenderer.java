// Stand-in for Minecraft's LivingEntityRenderer, written from the mod's calls.
package net.minecraft.client.renderer.entity;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

/** Renderer of a living entity (the host's player renderer); M is the model type, unused here. */
public class LivingEntityRenderer<T extends Entity, M> extends EntityRenderer<T> {
    private final ResourceLocation texture;

    public LivingEntityRenderer(EntityRendererProvider.Context context, ResourceLocation texture) {
        super(context);
        this.texture = texture;
    }

    @Override
    public ResourceLocation m_5478_(T entity) {
        return texture;
    }
}
