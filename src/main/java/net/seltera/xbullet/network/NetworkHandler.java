/*
 * Creates the mod's single SimpleChannel and registers eight packet types on it, each with an
 * encoder, a decoder and a handler. Six go from server to client (spawn, sync, remove, NBT sync,
 * mount, dismount), and two go from client to server (player input, click). Ids are handed out by
 * a counter in registration order, so this order is the wire format both sides must share.
 * register() has to run before anything sends, because CHANNEL stays null until the very end of
 * it.
 */
package net.seltera.xbullet.network;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.simple.SimpleChannel;
import net.seltera.xbullet.init.XBullet;
import net.seltera.xbullet.physics.object.physicsobject.packet.PhysicsClickPacket;
import net.seltera.xbullet.physics.object.physicsobject.packet.PhysicsObjectNbtSyncPacket;
import net.seltera.xbullet.physics.object.physicsobject.packet.RemovePhysicsObjectPacket;
import net.seltera.xbullet.physics.object.physicsobject.packet.SpawnPhysicsObjectPacket;
import net.seltera.xbullet.physics.object.physicsobject.packet.SyncPhysicsObjectPacket;
import net.seltera.xbullet.physics.object.physicsobject.riding.packet.PhysicsObjectDismountPacket;
import net.seltera.xbullet.physics.object.physicsobject.riding.packet.PhysicsObjectMountPacket;
import net.seltera.xbullet.physics.object.physicsobject.riding.packet.PlayerPhysicsInputPacket;

/**
 * The mod's one network channel, xbullet:main. register() creates it and registers every packet,
 * each with its own id and the direction it travels.
 */
public class NetworkHandler {
    /**
     * Both the client and the server accept the other side only if its protocol string equals this
     * exact value, so changing the packet list calls for changing it too.
     */
    private static final String PROTOCOL_VERSION = "1";

    /**
     * CHANNEL is null until register() finishes, and it is published only after every message has
     * been added.
     */
    public static SimpleChannel CHANNEL;

    public static void register() {
        SimpleChannel channel = NetworkRegistry.newSimpleChannel(new ResourceLocation(XBullet.MODID, "main"),
                () -> PROTOCOL_VERSION, PROTOCOL_VERSION::equals, PROTOCOL_VERSION::equals);
        // Ids follow the calls below: spawn 0, sync 1, remove 2, NBT sync 3, mount 4, dismount 5,
        // player input 6, click 7. Inserting or reordering a line shifts every id after it.
        int id = 0;

        // With consumerNetworkThread the handler is invoked on the network thread, not the main
        // game thread.
        channel.messageBuilder(SpawnPhysicsObjectPacket.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(SpawnPhysicsObjectPacket::encode).decoder(SpawnPhysicsObjectPacket::decode)
                .consumerNetworkThread(SpawnPhysicsObjectPacket.Handler::handle).add();
        channel.messageBuilder(SyncPhysicsObjectPacket.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(SyncPhysicsObjectPacket::encode).decoder(SyncPhysicsObjectPacket::decode)
                .consumerNetworkThread(SyncPhysicsObjectPacket.Handler::handle).add();
        channel.messageBuilder(RemovePhysicsObjectPacket.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(RemovePhysicsObjectPacket::encode).decoder(RemovePhysicsObjectPacket::decode)
                .consumerNetworkThread(RemovePhysicsObjectPacket.Handler::handle).add();
        channel.messageBuilder(PhysicsObjectNbtSyncPacket.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(PhysicsObjectNbtSyncPacket::encode).decoder(PhysicsObjectNbtSyncPacket::decode)
                .consumerNetworkThread(PhysicsObjectNbtSyncPacket::handle).add();
        channel.messageBuilder(PhysicsObjectMountPacket.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(PhysicsObjectMountPacket::encode).decoder(PhysicsObjectMountPacket::decode)
                .consumerNetworkThread(PhysicsObjectMountPacket::handle).add();
        channel.messageBuilder(PhysicsObjectDismountPacket.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(PhysicsObjectDismountPacket::encode).decoder(PhysicsObjectDismountPacket::decode)
                .consumerNetworkThread(PhysicsObjectDismountPacket::handle).add();

        // The remaining packets travel from client to server and are decoded and handled on the
        // server side.
        channel.messageBuilder(PlayerPhysicsInputPacket.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(PlayerPhysicsInputPacket::encode).decoder(PlayerPhysicsInputPacket::decode)
                .consumerNetworkThread(PlayerPhysicsInputPacket::handle).add();
        channel.messageBuilder(PhysicsClickPacket.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(PhysicsClickPacket::encode).decoder(PhysicsClickPacket::decode)
                .consumerNetworkThread(PhysicsClickPacket::handle).add();

        CHANNEL = channel;
        // After the last id++ the counter equals the number of registered packets, so the log
        // reports 8.
        XBullet.LOGGER.info("Network channel {} registered with {} packets.", new ResourceLocation(XBullet.MODID, "main"), id);
    }
}
