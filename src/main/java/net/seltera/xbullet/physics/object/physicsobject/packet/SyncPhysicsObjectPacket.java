/*
 * Sends an updated transform for an existing physics object, identified by ID, to the client.
 * Encoding reuses NetworkUtils, so the transform may decode as null. Handler applies a non-null
 * transform through ClientPhysicsObjectManager.updateObjectTransform on the game thread and logs
 * the null case instead.
 */
package net.seltera.xbullet.physics.object.physicsobject.packet;

import com.jme3.math.Transform;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;
import net.seltera.xbullet.init.XBullet;
import net.seltera.xbullet.physics.object.physicsobject.client.ClientPhysicsObjectManager;

public record SyncPhysicsObjectPacket(
        UUID id,
        Transform transform
) {

    public static void encode(SyncPhysicsObjectPacket msg, FriendlyByteBuf buf) {
        buf.m_130077_(msg.id());
        NetworkUtils.writeTransform(buf, msg.transform());
    }

    public static SyncPhysicsObjectPacket decode(FriendlyByteBuf buf) {
        UUID id = buf.m_130259_();
        Transform transform = NetworkUtils.readTransform(buf);
        return new SyncPhysicsObjectPacket(id, transform);
    }

    public static class Handler {
        public static void handle(SyncPhysicsObjectPacket msg, Supplier<NetworkEvent.Context> ctx) {
            ctx.get().enqueueWork(() -> {
                // A null transform means the sender wrote only the false presence flag; skipping
                // it keeps null away from updateObjectTransform.
                if (msg.transform() != null) {
                    ClientPhysicsObjectManager.getInstance().updateObjectTransform(msg.id(), msg.transform());
                } else {
                    XBullet.LOGGER.warn("SyncPhysicsObjectPacket.Handler: Received null transform for object {}", msg.id());
                }
            });
            ctx.get().setPacketHandled(true);
        }
    }
}
