// Stand-in for Minecraft's CommandSourceStack, written from the mod's calls.
package net.minecraft.commands;

import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/** Who runs a command: where, as whom, with which permission level, and where its messages go. */
public class CommandSourceStack {
    private final MinecraftServer server;
    private final ServerLevel level;
    private final Vec3 position;
    private final Entity entity;
    private final int permissionLevel;
    private final Consumer<Component> output;

    public CommandSourceStack(MinecraftServer server, ServerLevel level, Vec3 position, @Nullable Entity entity,
                              int permissionLevel, Consumer<Component> output) {
        this.server = server;
        this.level = level;
        this.position = position;
        this.entity = entity;
        this.permissionLevel = permissionLevel;
        this.output = output;
    }

    /** hasPermission(level) */
    public boolean m_6761_(int level) { return permissionLevel >= level; }

    /** getLevel() */
    public ServerLevel m_81372_() { return level; }

    /** sendFailure(message): delivered flagged as a failure. */
    public void m_81352_(Component message) { output.accept(message.asFailure()); }

    /** sendSuccess(message, broadcastToAdmins): there is no one else to tell, so the flag only exists for callers. */
    public void m_288197_(Supplier<Component> message, boolean broadcastToAdmins) { output.accept(message.get()); }

    public MinecraftServer getServer() { return server; }
    public Vec3 getPosition() { return position; }
    @Nullable public Entity getEntity() { return entity; }
}
