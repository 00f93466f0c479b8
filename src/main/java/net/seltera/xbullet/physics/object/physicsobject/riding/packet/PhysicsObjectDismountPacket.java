/*
 * Carries an object id and a player id from server to client to end a ride; the server riding
 * manager sends it on forced dismounts, and the handler passes both ids to the client riding
 * manager on the main thread.
 */
package net.seltera.xbullet.physics.object.physicsobject.riding.packet;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;
import net.seltera.xbullet.physics.object.physicsobject.riding.ClientPhysicsRidingManager;

public class PhysicsObjectDismountPacket {
    private final UUID physicsObjectId;
    private final UUID playerUUID;

    public PhysicsObjectDismountPacket(UUID physicsObjectId, UUID playerUUID) {
        this.physicsObjectId = physicsObjectId;
        this.playerUUID = playerUUID;
    }

    public UUID getPhysicsObjectId() {
        return physicsObjectId;
    }

    public UUID getPlayerUUID() {
        return playerUUID;
    }

    public static void encode(PhysicsObjectDismountPacket msg, FriendlyByteBuf buf) {
        buf.m_130077_(msg.physicsObjectId);
        buf.m_130077_(msg.playerUUID);
    }

    public static PhysicsObjectDismountPacket decode(FriendlyByteBuf buf) {
        // Arguments are evaluated left to right, so the first read fills physicsObjectId and the
        // second fills playerUUID, matching encode's write order.
        return new PhysicsObjectDismountPacket(buf.m_130259_(), buf.m_130259_());
    }

    public static void handle(PhysicsObjectDismountPacket msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> ClientPhysicsRidingManager.getInstance().stopRiding(msg.getPhysicsObjectId(), msg.getPlayerUUID()));
        // The packet counts as handled at once, though stopRiding runs only when the queued work
        // does.
        ctx.get().setPacketHandled(true);
    }
}
