/*
 * Draws every client physics object after entities are rendered, at its interpolated render
 * transform. At the start of a render tick onRenderTick refreshes all interpolated transforms and
 * sets updatedThisFrame; at the end of the tick it clears the flag. onRenderLevelStage does the
 * refresh itself when the flag is clear, so the objects are still refreshed if the level stage
 * runs outside that window. Drawing shifts the pose stack by the negative camera position, then
 * pushes each object's translation and rotation, calls its renderer and flushes the buffers.
 */
package net.seltera.xbullet.physics.object.physicsobject.client.renderer;

import com.jme3.math.Quaternion;
import com.jme3.math.Transform;
import com.jme3.math.Vector3f;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.seltera.xbullet.init.XBullet;
import net.seltera.xbullet.physics.object.physicsobject.client.ClientPhysicsObjectManager;
import net.seltera.xbullet.physics.object.physicsobject.client.data.ClientPhysicsObjectData;

import org.joml.Quaternionf;

public class PhysicsObjectRenderer {

    /**
     * Shared by both handlers. It is true only between the START and END phases of a render tick,
     * and tells the level-stage handler that the transforms are already current.
     */
    private static boolean updatedThisFrame = false;

    @SubscribeEvent
    public static void onRenderTick(TickEvent.RenderTickEvent event) {
        if (event.phase == TickEvent.Phase.START) {
            ClientPhysicsObjectManager clientManager = ClientPhysicsObjectManager.getInstance();
            if (clientManager != null) {
                for (ClientPhysicsObjectData data : clientManager.getAllObjectData()) {
                    data.updateInterpolatedTransform();
                }
            }
            updatedThisFrame = true;
        } else if (event.phase == TickEvent.Phase.END) {
            updatedThisFrame = false;
        }
    }

    @SubscribeEvent
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        // The event fires once for each stage, so filtering on AFTER_ENTITIES draws each object
        // only once per frame.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES) {
            return;
        }

        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || mc.f_91074_ == null || mc.m_91288_() == null) {
            return;
        }

        // Fallback refresh for a level stage that runs outside a render tick, so stale transforms
        // are not drawn.
        if (!updatedThisFrame) {
            ClientPhysicsObjectManager clientManager = ClientPhysicsObjectManager.getInstance();
            if (clientManager != null) {
                for (ClientPhysicsObjectData data : clientManager.getAllObjectData()) {
                    data.updateInterpolatedTransform();
                }
            }
        }

        MultiBufferSource.BufferSource bufferSource = mc.m_91269_().m_110104_();
        PoseStack poseStack = event.getPoseStack();
        float partialTicks = event.getPartialTick();

        Vec3 cameraPos = mc.f_91063_.m_109153_().m_90583_();

        // This outer push is matched by the pop at the end, or by the pop on the early return
        // below. Leaving it unmatched would shift everything drawn after this event.
        poseStack.m_85836_();
        // This makes world coordinates camera-relative. An object at x=100 seen from a camera at
        // x=98 is drawn at x=2.
        poseStack.m_85837_(-cameraPos.f_82479_, -cameraPos.f_82480_, -cameraPos.f_82481_);

        ClientPhysicsObjectManager clientManager = ClientPhysicsObjectManager.getInstance();
        if (clientManager == null) {
            XBullet.LOGGER.debug("RenderLevelStage: ClientManager is null");
            poseStack.m_85849_();
            return;
        }

        for (ClientPhysicsObjectData data : clientManager.getAllObjectData()) {

            Transform renderTransform = data.getRenderTransform();
            // An object with no render transform yet is skipped and gets no push or pop.
            if (renderTransform == null) continue;

            poseStack.m_85836_();

            Vector3f pos = renderTransform.getTranslation();
            Quaternion rot = renderTransform.getRotation();

            poseStack.m_252880_(pos.x, pos.y, pos.z);
            poseStack.m_252781_(new Quaternionf(rot.getX(), rot.getY(), rot.getZ(), rot.getW()));

            // Light is sampled at the block that contains the object's translation point, not
            // across its whole shape.
            BlockPos lightPos = BlockPos.m_274561_(pos.x, pos.y, pos.z);
            int packedLight = LevelRenderer.m_109541_(mc.f_91073_, lightPos);

            if (data.renderer != null) {
                try {
                    data.renderer.render(data, poseStack, bufferSource, partialTicks, packedLight);
                    // Right after each object, the batch for this one render type is flushed. Any
                    // other types stay buffered until the flush after the loop.
                    bufferSource.m_109912_(RenderType.m_110451_());
                } catch (Exception e) {
                    // A failing renderer is logged and skipped. The pop below still runs, so the
                    // stack stays balanced and the other objects are still drawn.
                    XBullet.LOGGER.error("Error rendering PhysicsObject {}", data.id, e);
                }
            }

            poseStack.m_85849_();
        }

        // Flushes any geometry still buffered from every object.
        bufferSource.m_109911_();
        poseStack.m_85849_();
    }
}
