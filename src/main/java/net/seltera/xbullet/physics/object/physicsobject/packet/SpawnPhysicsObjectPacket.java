/*
 * Describes a new physics object for the client: its ID, type identifier, initial transform, mass,
 * friction, restitution, damping values and starting NBT. encode and decode handle these fields in
 * one fixed order, and the transform goes through NetworkUtils, so it may arrive as null or with a
 * repaired rotation. Handler queues ClientPhysicsObjectManager.spawnObject on the game thread and
 * passes every field through unchanged. Debug logs trace each stage, and an exception thrown
 * during the spawn is caught and logged so it does not escape the queued task.
 */
package net.seltera.xbullet.physics.object.physicsobject.packet;

import com.jme3.math.Transform;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;
import net.seltera.xbullet.init.XBullet;
import net.seltera.xbullet.physics.object.physicsobject.client.ClientPhysicsObjectManager;

public record SpawnPhysicsObjectPacket(
        UUID id,
        String typeIdentifier,
        Transform transform,
        float mass,
        float friction,
        float restitution,
        float linearDamping,
        float angularDamping,
        CompoundTag initialNbt
) {

    /**
     * The order of fields here is the wire format. Adding or reordering a field needs the same
     * change in decode, or every later field is read from the wrong bytes.
     */
    public static void encode(SpawnPhysicsObjectPacket msg, FriendlyByteBuf buf) {
        buf.m_130077_(msg.id());
        buf.m_130070_(msg.typeIdentifier());
        // Writes a presence flag followed by seven floats, or only the flag when the transform is
        // null.
        NetworkUtils.writeTransform(buf, msg.transform());
        buf.writeFloat(msg.mass());
        buf.writeFloat(msg.friction());
        buf.writeFloat(msg.restitution());
        buf.writeFloat(msg.linearDamping());
        buf.writeFloat(msg.angularDamping());
        buf.m_130079_(msg.initialNbt());
    }

    /**
     * The transform may be null here if the sender had none; spawnObject receives it as is.
     */
    public static SpawnPhysicsObjectPacket decode(FriendlyByteBuf buf) {
        UUID id = buf.m_130259_();
        String typeId = buf.m_130277_();
        Transform transform = NetworkUtils.readTransform(buf);
        float mass = buf.readFloat();
        float friction = buf.readFloat();
        float restitution = buf.readFloat();
        float linearDamping = buf.readFloat();
        float angularDamping = buf.readFloat();
        CompoundTag initialNbt = buf.m_130260_();
        return new SpawnPhysicsObjectPacket(id, typeId, transform, mass, friction, restitution, linearDamping, angularDamping, initialNbt);
    }

    public static class Handler {
        /**
         * setPacketHandled is called right after queuing, so the packet counts as handled whether
         * or not the queued spawn later succeeds.
         */
        public static void handle(SpawnPhysicsObjectPacket msg, Supplier<NetworkEvent.Context> ctx) {
            XBullet.LOGGER.debug("Client Handler: Received SpawnPhysicsObjectPacket for ID: {} Type: {}", msg.id(), msg.typeIdentifier());
            ctx.get().enqueueWork(() -> {
                // Catching Exception keeps a failed spawn inside the queued task and logs the
                // object ID with the stack trace.
                try {
                    XBullet.LOGGER.debug("Client Handler: Executing SpawnPhysicsObjectPacket work for ID: {}", msg.id());
                    ClientPhysicsObjectManager clientManager = ClientPhysicsObjectManager.getInstance();
                    if (clientManager != null) {
                        XBullet.LOGGER.debug("Client Handler: Got ClientPhysicsObjectManager instance (not null) for ID {}", msg.id());
                        clientManager.spawnObject(
                                msg.id(),
                                msg.typeIdentifier(),
                                msg.transform(),
                                msg.mass(),
                                msg.friction(),
                                msg.restitution(),
                                msg.linearDamping(),
                                msg.angularDamping(),
                                msg.initialNbt()
                        );
                        XBullet.LOGGER.debug("Client Handler: Successfully called spawnObject for ID {}", msg.id());
                    } else {
                        XBullet.LOGGER.warn("Client Handler: ClientPhysicsObjectManager was null when handling packet for object {}", msg.id());
                    }
                } catch (Exception e) {
                    XBullet.LOGGER.error("Client Handler: Exception during SpawnPhysicsObjectPacket work for ID {}", msg.id(), e);
                }
            });
            ctx.get().setPacketHandled(true);
        }
    }
}
