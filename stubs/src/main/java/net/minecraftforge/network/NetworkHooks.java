// Stand-in for Forge's NetworkHooks, written from the mod's calls.
package net.minecraftforge.network;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.world.entity.Entity;

public class NetworkHooks {
    /** Entities reach the host's client through its shared entity list, so no spawn packet is built. */
    public static Packet<ClientGamePacketListener> getEntitySpawningPacket(Entity entity) { return null; }
}
