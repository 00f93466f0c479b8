// Stand-in for Minecraft's ServerPlayer, written from the mod's calls.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player {
    public static final EntityType<ServerPlayer> TYPE = EntityType.Builder.<ServerPlayer>m_20704_((t, l) -> null, MobCategory.MISC).m_20712_("minecraft:player");

    private final MinecraftServer server;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(TYPE, level, profile);
        this.server = server;
    }

    public MinecraftServer getServer() { return server; }

    public ServerLevel serverLevel() { return (ServerLevel) m_9236_(); }
}
