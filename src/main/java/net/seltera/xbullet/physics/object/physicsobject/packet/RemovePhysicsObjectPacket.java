/*
 * Tells the client to drop a physics object by its ID, which is the whole payload; Handler
 * forwards the ID to ClientPhysicsObjectManager.removeObject on the game thread.
 */
package net.seltera.xbullet.physics.object.physicsobject.packet;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;
import net.seltera.xbullet.physics.object.physicsobject.client.ClientPhysicsObjectManager;

public record RemovePhysicsObjectPacket(UUID id) {

    public static void encode(RemovePhysicsObjectPacket msg, FriendlyByteBuf buf) {
        buf.m_130077_(msg.id());
    }

    public static RemovePhysicsObjectPacket decode(FriendlyByteBuf buf) {
        return new RemovePhysicsObjectPacket(buf.m_130259_());
    }

    public static class Handler {
        /**
         * The removal is queued with enqueueWork, and the packet is marked handled straight away,
         * before the queued work runs.
         */
        public static void handle(RemovePhysicsObjectPacket msg, Supplier<NetworkEvent.Context> ctx) {
            ctx.get().enqueueWork(() -> {
                ClientPhysicsObjectManager.getInstance().removeObject(msg.id());
            });
            ctx.get().setPacketHandled(true);
        }
    }
}
