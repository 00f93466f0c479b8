// Stand-in for Forge's TickEvent, written from the mod's calls.
package net.minecraftforge.event;

import net.minecraft.server.MinecraftServer;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.fml.LogicalSide;

/**
 * Forge's TickEvent also records a tick type, which this stub leaves out.
 */
public class TickEvent extends Event {
    public enum Phase { START, END }

    public final Phase phase;
    public final LogicalSide side;

    public TickEvent(LogicalSide side, Phase phase) {
        this.side = side;
        this.phase = phase;
    }

    public static class ServerTickEvent extends TickEvent {
        public final MinecraftServer server;

        public ServerTickEvent(Phase phase, MinecraftServer server) {
            super(LogicalSide.SERVER, phase);
            this.server = server;
        }

        public MinecraftServer getServer() { return server; }
    }

    public static class ClientTickEvent extends TickEvent {
        public ClientTickEvent(Phase phase) { super(LogicalSide.CLIENT, phase); }
    }

    public static class RenderTickEvent extends TickEvent {
        public final float renderTickTime;

        public RenderTickEvent(Phase phase, float renderTickTime) {
            super(LogicalSide.CLIENT, phase);
            this.renderTickTime = renderTickTime;
        }
    }
}
