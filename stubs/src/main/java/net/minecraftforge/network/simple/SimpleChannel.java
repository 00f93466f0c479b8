// Stand-in for Forge's SimpleChannel, written from the mod's calls.
package net.minecraftforge.network.simple;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import stubhost.Loopback;

/**
 * A message channel over the host's loopback connection: a sent message is encoded (after its id byte) into a
 * FriendlyByteBuf, decoded back into a new object on the other side and handed to its handler there, on the
 * sending thread (the "network thread"); handlers move work to the receiving side's thread with enqueueWork.
 */
public class SimpleChannel {
    private static final Logger LOGGER = LogManager.getLogger("SimpleChannel");

    private final ResourceLocation name;
    private final Map<Class<?>, Message<?>> byClass = new HashMap<>();
    private final Map<Integer, Message<?>> byId = new HashMap<>();

    public SimpleChannel(ResourceLocation name) {
        this.name = name;
    }

    public <M> MessageBuilder<M> messageBuilder(Class<M> type, int id, NetworkDirection direction) {
        return new MessageBuilder<>(this, type, id, direction);
    }

    /** Sends a client-to-server message from the connected client (nothing happens without one). */
    public <M> void sendToServer(M message) {
        checkDirection(message, NetworkDirection.PLAY_TO_SERVER);
        ServerPlayer sender = Loopback.clientPlayer;
        Executor server = Loopback.server;
        if (sender != null && server != null) deliver(message, new NetworkEvent.Context(NetworkDirection.PLAY_TO_SERVER, sender, server));
    }

    /** Sends a server-to-client message to the connected client, if the target reaches its player. */
    public <M> void send(PacketDistributor.PacketTarget target, M message) {
        checkDirection(message, NetworkDirection.PLAY_TO_CLIENT);
        ServerPlayer player = Loopback.clientPlayer;
        Executor client = Loopback.client;
        if (player != null && client != null && target.reaches(player)) deliver(message, new NetworkEvent.Context(NetworkDirection.PLAY_TO_CLIENT, null, client));
    }

    private void checkDirection(Object message, NetworkDirection direction) {
        Message<?> registered = byClass.get(message.getClass());
        if (registered == null) throw new IllegalArgumentException("Channel " + name + ": message class " + message.getClass().getName() + " is not registered");
        if (registered.direction != direction) throw new IllegalStateException("Channel " + name + ": " + message.getClass().getSimpleName() + " is registered " + registered.direction + " but was sent " + direction);
    }

    @SuppressWarnings("unchecked")
    private <M> void deliver(M message, NetworkEvent.Context context) {
        Message<M> sent = (Message<M>) byClass.get(message.getClass());
        FriendlyByteBuf out = new FriendlyByteBuf();
        out.writeByte(sent.id);
        sent.encoder.accept(message, out);

        // The receiving end: a failure there is logged (a real connection would drop), not thrown at the sender.
        FriendlyByteBuf in = new FriendlyByteBuf(out.toByteArray());
        Message<Object> received = (Message<Object>) byId.get(in.readByte() & 0xFF);
        try {
            Object decoded = received.decoder.apply(in);
            if (in.readableBytes() != 0) LOGGER.warn("Channel {}: {} left {} bytes unread after decoding", name, received.type.getSimpleName(), in.readableBytes());
            // Forge decodes and handles a message on its network thread after the send call has
            // returned. Here the handler has already run, and any failure has already been logged,
            // before sendToServer or send returns.
            received.consumer.accept(decoded, () -> context);
            if (!context.getPacketHandled()) LOGGER.warn("Channel {}: {} was not marked handled", name, received.type.getSimpleName());
        } catch (RuntimeException e) {
            LOGGER.error("Channel {}: receiving {} failed", name, received.type.getSimpleName(), e);
        }
    }

    private record Message<M>(Class<M> type, int id, NetworkDirection direction, BiConsumer<M, FriendlyByteBuf> encoder,
                              Function<FriendlyByteBuf, M> decoder, BiConsumer<M, Supplier<NetworkEvent.Context>> consumer) {
    }

    /** Collects one message type's encoder, decoder and handler; add() registers it. */
    public static class MessageBuilder<M> {
        private final SimpleChannel channel;
        private final Class<M> type;
        private final int id;
        private final NetworkDirection direction;
        private BiConsumer<M, FriendlyByteBuf> encoder;
        private Function<FriendlyByteBuf, M> decoder;
        private BiConsumer<M, Supplier<NetworkEvent.Context>> consumer;

        private MessageBuilder(SimpleChannel channel, Class<M> type, int id, NetworkDirection direction) {
            this.channel = channel;
            this.type = type;
            this.id = id;
            this.direction = direction;
        }

        public MessageBuilder<M> encoder(BiConsumer<M, FriendlyByteBuf> encoder) {
            this.encoder = encoder;
            return this;
        }

        public MessageBuilder<M> decoder(Function<FriendlyByteBuf, M> decoder) {
            this.decoder = decoder;
            return this;
        }

        public MessageBuilder<M> consumerNetworkThread(BiConsumer<M, Supplier<NetworkEvent.Context>> consumer) {
            this.consumer = consumer;
            return this;
        }

        public void add() {
            // Forge accepts a message registered with no encoder or decoder; this stub refuses to
            // register one that is missing any of the three parts.
            if (encoder == null || decoder == null || consumer == null) throw new IllegalStateException("Channel " + channel.name + ": " + type.getSimpleName() + " needs an encoder, a decoder and a consumer");
            if (id < 0 || id > 255) throw new IllegalArgumentException("Channel " + channel.name + ": message id " + id + " is not 0..255");
            if (channel.byId.containsKey(id) || channel.byClass.containsKey(type)) throw new IllegalStateException("Channel " + channel.name + ": id " + id + " or " + type.getSimpleName() + " is already registered");
            Message<M> message = new Message<>(type, id, direction, encoder, decoder, consumer);
            channel.byId.put(id, message);
            channel.byClass.put(type, message);
        }
    }
}
