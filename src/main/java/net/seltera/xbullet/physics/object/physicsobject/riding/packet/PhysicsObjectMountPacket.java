/*
 * Tells a client it is riding a physics object and carries only the object id; the server sends it
 * when restoring a loaded rider. The handler pairs the id with the local player's UUID and starts
 * the ride in the client riding manager.
 */
package net.seltera.xbullet.physics.object.physicsobject.riding.packet;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;
import net.seltera.xbullet.physics.object.physicsobject.riding.ClientPhysicsRidingManager;

public class PhysicsObjectMountPacket {
    private final UUID physicsObjectId;

    public PhysicsObjectMountPacket(UUID physicsObjectId) {
        this.physicsObjectId = physicsObjectId;
    }

    public UUID getPhysicsObjectId() {
        return physicsObjectId;
    }

    public static void encode(PhysicsObjectMountPacket msg, FriendlyByteBuf buf) {
        buf.m_130077_(msg.physicsObjectId);
    }

    public static PhysicsObjectMountPacket decode(FriendlyByteBuf buf) {
        return new PhysicsObjectMountPacket(buf.m_130259_());
    }

    public static void handle(PhysicsObjectMountPacket msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            LocalPlayer player = Minecraft.m_91087_().f_91074_;
            // With no local player, the mount is dropped silently and nothing retries it.
            if (player != null) {
                ClientPhysicsRidingManager.getInstance().startRiding(msg.getPhysicsObjectId(), player.m_20148_());
            }
        });
        ctx.get().setPacketHandled(true);
    }
}
