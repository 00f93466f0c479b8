// Stand-in for Minecraft's ServerLevel, written from the mod's calls.
package net.minecraft.server.level;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.level.ChunkEvent;

/** The server's flat world: solid up to y = 63; chunks load around players and fire ChunkEvents. */
public class ServerLevel extends Level {
    public static final int GROUND_TOP = 63;

    private final MinecraftServer server;
    private final DimensionDataStorage dataStorage;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, Path dataFolder) {
        super(dimension, false);
        this.server = server;
        this.dataStorage = new DimensionDataStorage(dataFolder);
    }

    @Override
    public MinecraftServer m_7654_() { return server; }

    public DimensionDataStorage getDataStorage() { return dataStorage; }

    /**
     * Minecraft refuses an entity whose UUID is already in the level and posts Forge's
     * EntityJoinLevelEvent first; this stub adds every entity, duplicates included, and posts no
     * event.
     */
    public void addFreshEntity(Entity entity) {
        entity.setLevel(this);
        entities.add(entity);
    }

    public void tick() {
        for (Entity e : entities) {
            if (e.m_213877_()) {
                entities.remove(e);
                e.onRemovedFromWorld();
            } else if (!(e instanceof ServerPlayer)) {
                e.m_8119_();
            }
        }
    }

    /** Loads the chunks within the radius of the spawn and of any player, and unloads the others. */
    public void updateLoadedChunks(int radius) {
        Set<ChunkPos> wanted = new HashSet<>();
        for (int x = -radius; x <= radius; x++) for (int z = -radius; z <= radius; z++) wanted.add(new ChunkPos(x, z));
        for (ServerPlayer p : server.m_6846_().getPlayers()) {
            if (p.m_9236_() != this) continue;
            int cx = (int) Math.floor(p.m_20185_()) >> 4, cz = (int) Math.floor(p.m_20189_()) >> 4;
            for (int x = -radius; x <= radius; x++) for (int z = -radius; z <= radius; z++) wanted.add(new ChunkPos(cx + x, cz + z));
        }
        for (ChunkPos pos : new ArrayList<>(chunks.keySet())) {
            if (!wanted.contains(pos)) unloadChunk(pos);
        }
        for (ChunkPos pos : wanted) {
            if (!chunks.containsKey(pos)) loadChunk(pos);
        }
    }

    public ChunkAccess loadChunk(ChunkPos pos) {
        ChunkAccess chunk = new ChunkAccess(pos, m_151560_(), m_151561_() - m_151560_());
        BlockState ground = Blocks.f_50069_.m_49966_();
        for (int x = 0; x < 16; x++) for (int z = 0; z < 16; z++) for (int y = m_141937_(); y <= GROUND_TOP; y++) {
            chunk.setBlockState(x, y, z, ground);
        }
        chunks.put(pos, chunk);
        MinecraftForge.EVENT_BUS.post(new ChunkEvent.Load(chunk, this));
        return chunk;
    }

    public void unloadChunk(ChunkPos pos) {
        ChunkAccess chunk = chunks.get(pos);
        if (chunk == null) return;
        MinecraftForge.EVENT_BUS.post(new ChunkEvent.Unload(chunk, this));
        chunks.remove(pos);
        // The entities in it leave the level with it (they are not saved with the chunk).
        for (Entity e : entities) {
            if (!(e instanceof ServerPlayer) && new ChunkPos(BlockPos.m_274561_(e.m_20185_(), e.m_20186_(), e.m_20189_())).equals(pos)) {
                // Minecraft marks such entities removed with UNLOADED_TO_CHUNK; this stub leaves
                // their removal reason unset, so m_213877_ still gives false for them.
                entities.remove(e);
                e.onRemovedFromWorld();
            }
        }
    }
}
