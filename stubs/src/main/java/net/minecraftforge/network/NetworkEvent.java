// Stand-in for Forge's NetworkEvent, written from the mod's calls.
package net.minecraftforge.network;

import java.util.concurrent.Executor;
import javax.annotation.Nullable;
import net.minecraft.server.level.ServerPlayer;

public class NetworkEvent {
    /** What a message handler learns about one received message. */
    public static class Context {
        private final NetworkDirection direction;
        @Nullable
        private final ServerPlayer sender;
        private final Executor receiver;
        private boolean packetHandled;

        /** sender: the player who sent it (server side only); receiver: the receiving side's thread. */
        public Context(NetworkDirection direction, @Nullable ServerPlayer sender, Executor receiver) {
            this.direction = direction;
            this.sender = sender;
            this.receiver = receiver;
        }

        public NetworkDirection getDirection() {
            return direction;
        }

        /** The sending player on the server, null on the client. */
        @Nullable
        public ServerPlayer getSender() {
            return sender;
        }

        /** Runs work on the receiving side's thread. */
        public void enqueueWork(Runnable work) {
            receiver.execute(work);
        }

        public void setPacketHandled(boolean packetHandled) {
            this.packetHandled = packetHandled;
        }

        public boolean getPacketHandled() {
            return packetHandled;
        }
    }
}
