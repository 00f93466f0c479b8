/*
 * Draws a physics entity as a full-size block model at the entity's position, using the block
 * renderer's model for the stone block's default state, the light value passed in, and no overlay
 * tint. The texture location it reports for the entity is the stone block texture, which matches
 * the model that is drawn.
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

public class BlockPhysicsObjectRenderer extends PhysicsEntityRenderer<PhysicsEntity> {
    
    private static final ResourceLocation STONE_TEXTURE = new ResourceLocation("minecraft", "textures/block/stone.png");
    
    public BlockPhysicsObjectRenderer(EntityRendererProvider.Context context) {
        super(context);
    }
    
    @Override
    protected void renderPhysicsObject(PhysicsEntity entity, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
        // Pushes a pose so the centering translation below is undone by the matching pop at the
        // end. Without this pair, the offset would carry over into whatever the caller draws next.
        poseStack.m_85836_();
        
        // Offset the rendering so the block is centered on the entity position
        poseStack.m_252880_(-0.5f, -0.5f, -0.5f);
        
        // Get the block renderer
        BlockRenderDispatcher blockRenderer = Minecraft.m_91087_().m_91289_();
        BakedModel model = blockRenderer.m_110910_(Blocks.f_50069_.m_49966_());
        
        // Render the block
        blockRenderer.m_110937_().m_111067_(
            poseStack.m_85850_(),
            bufferSource.m_6299_(RenderType.m_110451_()),
            Blocks.f_50069_.m_49966_(),
            model,
            1.0f, 1.0f, 1.0f,
            packedLight,
            OverlayTexture.f_118083_
        );
        
        poseStack.m_85849_();
    }
    
    public ResourceLocation getTextureLocation(PhysicsEntity entity) {
        return STONE_TEXTURE;
    }

    @Override
    public ResourceLocation m_5478_(PhysicsEntity entity) {
        // Delegates to the public method, so both return the same stone texture for every entity.
        return getTextureLocation(entity);
    }
}
