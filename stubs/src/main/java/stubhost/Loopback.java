// Stand-in host program: the loopback connection between the integrated server and its one client.
package stubhost;

import java.util.concurrent.Executor;

import net.minecraft.server.level.ServerPlayer;

/** What the stand-in network needs to hand a packet to the other side of the loopback connection. */
public final class Loopback {
    /** Runs work on the server thread (set while a server runs). */
    public static volatile Executor server;
    /** Runs work on the client thread (set while the client runs). */
    public static volatile Executor client;
    /** The server player whose client is connected, or null while nobody is logged in. */
    public static volatile ServerPlayer clientPlayer;

    private Loopback() {
    }
}
