// Stand-in for Minecraft's LocalPlayer, written from the mod's calls.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

public class LocalPlayer extends Player {
    /** input */
    public Input f_108618_ = new Input();

    public LocalPlayer(ClientLevel level, GameProfile profile) {
        super(ServerPlayer.TYPE, level, profile);
    }

    /** isLocalPlayer */
    public boolean m_7578_() { return true; }
}
