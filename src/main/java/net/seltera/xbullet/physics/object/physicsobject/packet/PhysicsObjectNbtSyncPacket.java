/*
 * Carries an object ID and an NBT compound to the client, where handle passes them to
 * ClientPhysicsObjectManager.updatePhysicsObjectNbt on the game thread. encode and decode use
 * paired buffer calls in the same order, ID first and then the tag.
 */
package net.seltera.xbullet.physics.object.physicsobject.packet;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.fml.LogicalSide;
import net.minecraftforge.network.NetworkEvent;
import net.seltera.xbullet.init.XBullet;
import net.seltera.xbullet.physics.object.physicsobject.client.ClientPhysicsObjectManager;

public record PhysicsObjectNbtSyncPacket(UUID objectId, CompoundTag nbtData) {

    public void encode(FriendlyByteBuf buffer) {
        buffer.m_130077_(objectId);
        buffer.m_130079_(nbtData);
    }

    public static PhysicsObjectNbtSyncPacket decode(FriendlyByteBuf buffer) {
        UUID objectId = buffer.m_130259_();
        CompoundTag nbtData = buffer.m_130260_();
        return new PhysicsObjectNbtSyncPacket(objectId, nbtData);
    }

    /**
     * Work is done only on client-side reception; a server-side arrival is logged and still marked
     * handled. The update is deferred with enqueueWork so it runs on the game thread rather than
     * the network thread, and a missing manager instance is logged instead of dereferenced.
     */
    public static void handle(PhysicsObjectNbtSyncPacket msg, Supplier<NetworkEvent.Context> ctx) {
        if (ctx.get().getDirection().getReceptionSide() == LogicalSide.CLIENT) {
            ctx.get().enqueueWork(() -> {
                ClientPhysicsObjectManager clientManager = ClientPhysicsObjectManager.getInstance();
                if (clientManager != null) {
                    clientManager.updatePhysicsObjectNbt(msg.objectId(), msg.nbtData());
                } else {
                    XBullet.LOGGER.warn("ClientPhysicsObjectManager not available to handle NBT sync packet for object {}", msg.objectId());
                }
            });
            ctx.get().setPacketHandled(true);
        } else {
            XBullet.LOGGER.warn("Received PhysicsObjectNbtSyncPacket on server, ignoring.");
            ctx.get().setPacketHandled(true);
        }
    }
}
