// Stand-in for Forge's ServerLifecycleHooks, written from the mod's calls.
package net.minecraftforge.server;

import net.minecraft.server.MinecraftServer;

public class ServerLifecycleHooks {
    private static volatile MinecraftServer currentServer;

    public static MinecraftServer getCurrentServer() { return currentServer; }

    /** Set by the host when a server starts and cleared when it stops. */
    public static void setCurrentServer(MinecraftServer server) { currentServer = server; }
}
