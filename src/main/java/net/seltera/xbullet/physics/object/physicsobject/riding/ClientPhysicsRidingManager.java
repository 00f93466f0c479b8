/*
 * Tracks, on the client, which physics object the local player is riding, and turns each tick's
 * movement input into packets for the server while riding. Mount and dismount calls only take
 * effect when the given player UUID matches the local player. clientTick is the per-tick driver:
 * it sends forward, sideways, jump and shift to the server, then clears the first three so the
 * player does not also move normally. A missing player or input clears the riding state.
 */
package net.seltera.xbullet.physics.object.physicsobject.riding;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.seltera.xbullet.init.XBullet;
import net.seltera.xbullet.network.NetworkHandler;
import net.seltera.xbullet.physics.object.physicsobject.riding.packet.PlayerPhysicsInputPacket;

public class ClientPhysicsRidingManager {

    /**
     * Single shared instance; the riding state lives in this one object for the whole client.
     */
    private static final ClientPhysicsRidingManager INSTANCE = new ClientPhysicsRidingManager();

    /**
     * Null means not riding. Any non-null value is the id sent with every input packet.
     */
    @Nullable
    private UUID ridingPhysicsObjectId = null;

    private ClientPhysicsRidingManager() {}

    public static ClientPhysicsRidingManager getInstance() {
        return INSTANCE;
    }

    @Nullable
    public UUID getRidingPhysicsObjectId() {
        return ridingPhysicsObjectId;
    }

    public boolean isLocalPlayerRidingPhysicsObject() {
        return ridingPhysicsObjectId != null;
    }

    /**
     * A second mount while already riding is ignored and logged, so the first id is kept until a
     * dismount clears it.
     */
    public void startRiding(UUID physicsObjectId, UUID playerUUID) {
        if (Minecraft.m_91087_().f_91074_ != null && Minecraft.m_91087_().f_91074_.m_20148_().equals(playerUUID)) {
            if (ridingPhysicsObjectId == null) {
                XBullet.LOGGER.debug("Client: Local player starting riding PhysicsObject {}", physicsObjectId);
                ridingPhysicsObjectId = physicsObjectId;
            } else {
                XBullet.LOGGER.warn("Client: Received mount packet for object {} but player is already riding {}. Sync issue?", physicsObjectId, ridingPhysicsObjectId);
            }
        }
    }

    /**
     * A matching id clears the state. A different id also clears it, treating the packet as
     * authoritative. When not riding, the call does nothing.
     */
    public void stopRiding(UUID physicsObjectId, UUID playerUUID) {
        if (Minecraft.m_91087_().f_91074_ != null && Minecraft.m_91087_().f_91074_.m_20148_().equals(playerUUID)) {
            if (ridingPhysicsObjectId != null && ridingPhysicsObjectId.equals(physicsObjectId)) {
                XBullet.LOGGER.debug("Client: Local player stopping riding PhysicsObject {}", physicsObjectId);
                ridingPhysicsObjectId = null;
            } else if (ridingPhysicsObjectId != null) {
                XBullet.LOGGER.warn("Client: Received dismount packet for object {} but local player is riding {}. Desync.", physicsObjectId, ridingPhysicsObjectId);
                UUID previousRidingId = ridingPhysicsObjectId;
                ridingPhysicsObjectId = null;
                XBullet.LOGGER.info("Client: Forcing local dismount due to dismount packet for object {} (client thought it was riding {}).", physicsObjectId, previousRidingId);
            }
        }
    }

    public void clientTick() {
         // All three must be present before the fields read into forward, sideways, isJumping and
         // isShiftKeyDown are touched.
         if (ridingPhysicsObjectId != null && Minecraft.m_91087_().f_91074_ != null && Minecraft.m_91087_().f_91074_.f_108618_ != null) {
             LocalPlayer player = Minecraft.m_91087_().f_91074_;
             float forward = player.f_108618_.f_108567_;
             float sideways = player.f_108618_.f_108566_;
             boolean isJumping = player.f_108618_.f_108572_;
             boolean isShiftKeyDown = player.f_108618_.f_108573_;

             if (NetworkHandler.CHANNEL != null) {
                 NetworkHandler.CHANNEL.sendToServer(new PlayerPhysicsInputPacket(ridingPhysicsObjectId, forward, sideways, isJumping, isShiftKeyDown));
             } else {
                  XBullet.LOGGER.error("NetworkHandler channel is null during client tick!");
             }

             // Consume the movement input so the vanilla player does not move on its own while riding
             player.f_108618_.f_108567_ = 0;
             player.f_108618_.f_108566_ = 0;
             player.f_108618_.f_108572_ = false;
         } else if (ridingPhysicsObjectId != null) {
              XBullet.LOGGER.warn("Client riding {} but player or input is null. Forcing local dismount.", ridingPhysicsObjectId);
              ridingPhysicsObjectId = null;
         }
    }

}
