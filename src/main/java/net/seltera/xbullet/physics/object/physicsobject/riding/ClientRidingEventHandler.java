/*
 * Renders the locally ridden physics object's rider by moving and rotating the local player's
 * model onto the object's mount point. At the end of each client tick it runs the riding manager,
 * then caches the object's render transform and any synced mount offset. At the start of each
 * render frame it refreshes the interpolated transform. The pre-render handler pushes the pose
 * stack, translates from the player's normal render position to the rotated mount point and
 * applies the object's rotation. The post-render handler pops it under the same conditions, so
 * each push has a matching pop.
 */
package net.seltera.xbullet.physics.object.physicsobject.riding;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.RenderLivingEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.seltera.xbullet.physics.object.physicsobject.client.ClientPhysicsObjectManager;
import net.seltera.xbullet.physics.object.physicsobject.client.data.ClientPhysicsObjectData;

public class ClientRidingEventHandler {

    /**
     * Shared between the tick, frame and pre-render handlers. It is null when not riding or when
     * the object data is missing.
     */
    private static com.jme3.math.Transform lastRidingTransform = null;
    /**
     * Default offset in the object's local space, used until a valid mountOffset arrives. It is
     * never reset on dismount, so it carries over to the next ridden object.
     */
    private static com.jme3.math.Vector3f lastMountOffset = new com.jme3.math.Vector3f(0, 0.6f, 0);

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase == TickEvent.Phase.END) {
            // Runs first, so a forced dismount inside it clears the id before that id is read on
            // the next line.
            ClientPhysicsRidingManager.getInstance().clientTick();
            UUID riddenObjectId = ClientPhysicsRidingManager.getInstance().getRidingPhysicsObjectId();
            if (riddenObjectId != null) {
                ClientPhysicsObjectData objectData = ClientPhysicsObjectManager.getInstance().getObjectData(riddenObjectId);
                if (objectData != null) {
                    lastRidingTransform = objectData.getRenderTransform();

                    net.minecraft.nbt.CompoundTag syncedNbtData = objectData.getSyncedNbtData();
                    // Only a float list with exactly three entries is used. Any NaN or infinite
                    // component is rejected, keeping the previous offset.
                    if (syncedNbtData.m_128425_("mountOffset", net.minecraft.nbt.Tag.TAG_LIST)) {
                        net.minecraft.nbt.ListTag mountOffsetList = syncedNbtData.m_128437_("mountOffset", net.minecraft.nbt.Tag.TAG_FLOAT);
                         if (mountOffsetList.size() == 3) {
                            com.jme3.math.Vector3f mountOffset = new com.jme3.math.Vector3f(
                                    mountOffsetList.m_128775_(0),
                                    mountOffsetList.m_128775_(1),
                                    mountOffsetList.m_128775_(2)
                            );
                             if(Float.isFinite(mountOffset.x) && Float.isFinite(mountOffset.y) && Float.isFinite(mountOffset.z)) {
                                 lastMountOffset = mountOffset;
                            }
                        }
                    }
                } else {
                    lastRidingTransform = null;
                }
            } else {
                lastRidingTransform = null;
            }
        }
    }


    @SubscribeEvent
    public static void onRenderTick(TickEvent.RenderTickEvent event) {
        // Interpolated once per frame before entities are drawn, so the pre-render handler sees
        // this frame's transform.
        if (event.phase == TickEvent.Phase.START) {
            UUID riddenObjectId = ClientPhysicsRidingManager.getInstance().getRidingPhysicsObjectId();
            if (riddenObjectId != null) {
                ClientPhysicsObjectData objectData = ClientPhysicsObjectManager.getInstance().getObjectData(riddenObjectId);
                if (objectData != null) {
                    objectData.updateInterpolatedTransform();
                    lastRidingTransform = objectData.getRenderTransform();
                }
            }
        }
    }


    @SubscribeEvent
    public static void onRenderPlayerPre(RenderLivingEvent.Pre<LocalPlayer, ?> event) {
        // Acts only for the LocalPlayer that passes m_7578_ and is drawn by its own dispatcher
        // renderer. These are the same conditions the post handler checks.
        if (!((Object) event.getEntity() instanceof LocalPlayer player) || !player.m_7578_() || event.getRenderer() != Minecraft.m_91087_().m_91290_().m_114382_(player)) {
            return;
        }

        UUID riddenObjectId = ClientPhysicsRidingManager.getInstance().getRidingPhysicsObjectId();
        if (riddenObjectId == null) {
            return;
        }

        ClientPhysicsObjectData objectData = ClientPhysicsObjectManager.getInstance().getObjectData(riddenObjectId);
        if (objectData == null) {
            return;
        }

        com.jme3.math.Transform objectRenderTransform;
        // Falls back to computing the transform directly when no cached one exists yet, and caches
        // it for later frames.
        if (lastRidingTransform != null) {
             objectRenderTransform = lastRidingTransform;
        } else {
             objectData.updateInterpolatedTransform();
             objectRenderTransform = objectData.getRenderTransform();
             lastRidingTransform = objectRenderTransform;
        }


        // Copied so the working offset is separate from the shared cached one. It is refreshed
        // below from the same NBT as in the tick handler, so a newly synced offset applies this
        // frame.
        com.jme3.math.Vector3f mountOffset = new com.jme3.math.Vector3f(lastMountOffset);

         net.minecraft.nbt.CompoundTag syncedNbtData = objectData.getSyncedNbtData();
         if (syncedNbtData.m_128425_("mountOffset", net.minecraft.nbt.Tag.TAG_LIST)) {
             net.minecraft.nbt.ListTag mountOffsetList = syncedNbtData.m_128437_("mountOffset", net.minecraft.nbt.Tag.TAG_FLOAT);
             if (mountOffsetList.size() == 3) {
                 com.jme3.math.Vector3f newOffset = new com.jme3.math.Vector3f(
                         mountOffsetList.m_128775_(0), mountOffsetList.m_128775_(1), mountOffsetList.m_128775_(2));
                 if (Float.isFinite(newOffset.x) && Float.isFinite(newOffset.y) && Float.isFinite(newOffset.z)) {
                     mountOffset = newOffset;
                     lastMountOffset = newOffset;
                 }
             }
         }

        com.jme3.math.Quaternion objectRotationJme = objectRenderTransform.getRotation();
        com.jme3.math.Matrix3f rotationMatrix = new com.jme3.math.Matrix3f();
        rotationMatrix.set(objectRotationJme);
        com.jme3.math.Vector3f rotatedMountOffset = new com.jme3.math.Vector3f();
        // The offset is turned into world space by the object's rotation. For example, a 180° turn
        // about Z maps (0, 0.6, 0) to (0, -0.6, 0). With the object at (10, 64, 5), the mount
        // point becomes (10, 63.4, 5).
        rotationMatrix.mult(mountOffset, rotatedMountOffset);

        com.jme3.math.Vector3f targetMountPositionWorld = new com.jme3.math.Vector3f(objectRenderTransform.getTranslation());
        targetMountPositionWorld.addLocal(rotatedMountOffset);

        PoseStack poseStack = event.getPoseStack();
        // This push must be matched by the pop in onRenderPlayerPost, and the early returns above
        // happen before it.
        poseStack.m_85836_();

        // Shift the model from the vanilla render position to the rotated mount point; popped again in onRenderPlayerPost
        Vec3 vanillaPlayerRenderPosMC = player.m_20318_(event.getPartialTick());
        com.jme3.math.Vector3f vanillaPlayerRenderPosJme = new com.jme3.math.Vector3f((float) vanillaPlayerRenderPosMC.f_82479_, (float) vanillaPlayerRenderPosMC.f_82480_, (float) vanillaPlayerRenderPosMC.f_82481_);

        com.jme3.math.Vector3f translation = new com.jme3.math.Vector3f(targetMountPositionWorld);
        // The pose stack is already placed at the normal render position, so only the difference
        // is applied. With a mount point of (10, 63.4, 5) and a player at (10, 65, 5), the shift
        // is (0, -1.6, 0).
        translation.subtractLocal(vanillaPlayerRenderPosJme);

        poseStack.m_252880_(translation.x, translation.y, translation.z);

        // Both quaternion types take components in x, y, z, w order, so they map one to one.
        org.joml.Quaternionf objectRotationMC = new org.joml.Quaternionf(
                objectRotationJme.getX(),
                objectRotationJme.getY(),
                objectRotationJme.getZ(),
                objectRotationJme.getW()
        );
        // Applied after the translation, so the model rotates about the mount point rather than
        // the world origin.
        poseStack.m_252781_(objectRotationMC);

    }

    @SubscribeEvent
    public static void onRenderPlayerPost(RenderLivingEvent.Post<LocalPlayer, ?> event) {
        if (!((Object) event.getEntity() instanceof LocalPlayer player) || !player.m_7578_() || event.getRenderer() != Minecraft.m_91087_().m_91290_().m_114382_(player)) {
            return;
        }

        UUID riddenObjectId = ClientPhysicsRidingManager.getInstance().getRidingPhysicsObjectId();
        // Pops only when the pre handler would have pushed: a ridden id plus existing object data.
        if (riddenObjectId != null && ClientPhysicsObjectManager.getInstance().getObjectData(riddenObjectId) != null) {
            event.getPoseStack().m_85849_();
        }
    }
}
