package net.seltera.xbullet.objmodeltest;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

/**
 * Renderer for SimpleObjEntity. m_7392_ pushes a pose, rotates by 180 minus the entity yaw and
 * shifts down by 0.1, pops the pose, and only after that calls the superclass render; m_5478_
 * always returns the constant TEXTURE_LOCATION.
 */
public class SimpleObjEntityRenderer extends EntityRenderer<SimpleObjEntity> {

    private static final ResourceLocation MODEL_LOCATION = new ResourceLocation("xbullet", "football/football.obj");
    private static final ResourceLocation TEXTURE_LOCATION = new ResourceLocation("xbullet", "");

    /**
     * Kept so subclasses can reach the context passed to the constructor.
     */
    protected final EntityRendererProvider.Context context;

    public SimpleObjEntityRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.context = context;
    }

    @Override
    public void m_7392_(SimpleObjEntity pEntity, float pEntityYaw, float pPartialTicks, PoseStack pPoseStack, MultiBufferSource pBuffer, int pPackedLight) {
        pPoseStack.m_85836_();

        // Example: a yaw of 90 gives an angle of 90, a yaw of 0 gives 180.
        pPoseStack.m_252781_(Axis.f_252436_.m_252977_(180.0f - pEntityYaw)); // Ggf. Rotation anpassen
        pPoseStack.m_85837_(0, -0.1, 0); // Ggf. Translation anpassen

        pPoseStack.m_85849_();

        super.m_7392_(pEntity, pEntityYaw, pPartialTicks, pPoseStack, pBuffer, pPackedLight);
    }

    @Override
    public ResourceLocation m_5478_(SimpleObjEntity pEntity) {
        return TEXTURE_LOCATION;
    }
}
