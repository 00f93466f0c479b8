/*
 * Draws a PhysicsEntity as one baked block model, the default state of Blocks.f_50069_, through
 * the block render dispatcher, shifted half a block on each axis. Both texture lookups return one
 * fixed texture for every entity.
 */
package net.seltera;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Blocks;

public class PhysicsBlockRenderer extends PhysicsEntityRenderer<PhysicsEntity> {

    // Use a default texture or one associated with the blocks being rendered
    private static final ResourceLocation STONE_TEXTURE = new ResourceLocation("minecraft", "textures/block/stone.png");

    public PhysicsBlockRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    protected void renderPhysicsObject(PhysicsEntity entity, PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        // This call is matched by m_85849_ at the end, around the -0.5 shift that moves the unit
        // model so its middle sits on the entity's origin.
        poseStack.m_85836_();
        // Center the rendering transform around the object's origin
        poseStack.m_252880_(-0.5f, -0.5f, -0.5f);

        // Render as a solid stone block
        BlockRenderDispatcher dispatcher = Minecraft.m_91087_().m_91289_();
        BakedModel model = dispatcher.m_110910_(Blocks.f_50069_.m_49966_());
        // Colour multipliers of 1.0 leave the model's colours as they are; the caller's
        // packedLight and the overlay constant OverlayTexture.f_118083_ are passed through.
        dispatcher.m_110937_().m_111067_(
                poseStack.m_85850_(),
                buffer.m_6299_(RenderType.m_110451_()), // Use solid render type
                Blocks.f_50069_.m_49966_(),
                model,
                1.0f, 1.0f, 1.0f, // No tint
                packedLight,
                OverlayTexture.f_118083_
        );

        poseStack.m_85849_();
    }

    public ResourceLocation getTextureLocation(PhysicsEntity entity) {
        return STONE_TEXTURE;
    }

    /**
     * Delegates to getTextureLocation, so both methods return the same constant whatever the
     * entity.
     */
    public ResourceLocation m_5478_(PhysicsEntity entity) {
        return getTextureLocation(entity);
    }
}
