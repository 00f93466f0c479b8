// Stand-in for Forge's PacketDistributor, written from the mod's calls.
package net.minecraftforge.network;

import java.util.function.BiPredicate;
import java.util.function.Predicate;
import java.util.function.Supplier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

/** Picks which connected players a server-to-client message reaches. */
public final class PacketDistributor<T> {
    /** The one given player. */
    public static final PacketDistributor<ServerPlayer> PLAYER = new PacketDistributor<>((player, target) -> player == target);
    /** Every player in the given dimension. */
    public static final PacketDistributor<ResourceKey<Level>> DIMENSION = new PacketDistributor<>((player, dim) -> dim != null && dim.equals(player.m_9236_().m_46472_()));

    private final BiPredicate<ServerPlayer, T> reaches;

    private PacketDistributor(BiPredicate<ServerPlayer, T> reaches) {
        this.reaches = reaches;
    }

    public PacketTarget with(Supplier<T> input) {
        return new PacketTarget(player -> reaches.test(player, input.get()));
    }

    public static final class PacketTarget {
        private final Predicate<ServerPlayer> reaches;

        private PacketTarget(Predicate<ServerPlayer> reaches) {
            this.reaches = reaches;
        }

        /** Whether a message sent to this target reaches the given connected player. */
        public boolean reaches(ServerPlayer player) {
            return reaches.test(player);
        }
    }
}
