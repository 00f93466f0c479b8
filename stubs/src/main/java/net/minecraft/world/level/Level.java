// Stand-in for Minecraft's Level, written from the mod's calls.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.level.BlockEvent;

/** A world of blocks and entities: chunks are kept in memory while loaded. */
public abstract class Level implements LevelAccessor {
    /** The overworld's key. */
    public static final ResourceKey<Level> f_46428_ = ResourceKey.create("dimension", new ResourceLocation("minecraft", "overworld"));

    public static final int MIN_Y = -64;
    public static final int HEIGHT = 384;

    /** isClientSide */
    public final boolean f_46443_;
    private final ResourceKey<Level> dimension;
    protected final Map<ChunkPos, ChunkAccess> chunks = new ConcurrentHashMap<>();
    protected final List<Entity> entities = new CopyOnWriteArrayList<>();

    protected Level(ResourceKey<Level> dimension, boolean clientSide) {
        this.dimension = dimension;
        this.f_46443_ = clientSide;
    }

    /** dimension */
    public ResourceKey<Level> m_46472_() { return dimension; }

    @Override
    public boolean m_5776_() { return f_46443_; }

    /** getServer: null on the client */
    public MinecraftServer m_7654_() { return null; }

    /** getMinBuildHeight */
    public int m_141937_() { return MIN_Y; }

    /** getMaxBuildHeight */
    public int m_151558_() { return MIN_Y + HEIGHT; }

    /** getMinSection */
    public int m_151560_() { return MIN_Y >> 4; }

    /** getMaxSection */
    public int m_151561_() { return (MIN_Y + HEIGHT) >> 4; }

    /** hasChunk */
    public boolean m_7232_(int chunkX, int chunkZ) { return chunks.containsKey(new ChunkPos(chunkX, chunkZ)); }

    /** isLoaded(pos) */
    public boolean m_46749_(BlockPos pos) { return m_7232_(pos.m_123341_() >> 4, pos.m_123343_() >> 4); }

    /** isInWorldBounds(pos) */
    public boolean m_46739_(BlockPos pos) { return pos.m_123342_() >= m_141937_() && pos.m_123342_() < m_151558_(); }

    @Override
    public BlockState m_8055_(BlockPos pos) {
        ChunkAccess chunk = chunks.get(new ChunkPos(pos.m_123341_() >> 4, pos.m_123343_() >> 4));
        // On the server, Minecraft loads or generates an unloaded chunk on this read and gives
        // void air outside the height range; this stub gives plain air for both.
        if (chunk == null || !m_46739_(pos)) return Blocks.AIR.m_49966_();
        return chunk.getBlockState(pos.m_123341_(), pos.m_123342_(), pos.m_123343_());
    }

    /** setBlock(pos, state, flags); returns whether the block changed. */
    public boolean m_7731_(BlockPos pos, BlockState state, int flags) {
        ChunkAccess chunk = chunks.get(new ChunkPos(pos.m_123341_() >> 4, pos.m_123343_() >> 4));
        if (chunk == null || !m_46739_(pos) || m_8055_(pos) == state) return false;
        chunk.setBlockState(pos.m_123341_(), pos.m_123342_(), pos.m_123343_(), state);
        // The flags are ignored here, so any change on the server posts this event; Minecraft
        // posts it only when flag bit 1 is set.
        if (!f_46443_) MinecraftForge.EVENT_BUS.post(new BlockEvent.NeighborNotifyEvent(this, pos.m_7949_(), state));
        return true;
    }

    /** getEntities(except, area, filter) */
    public List<Entity> m_6249_(Entity except, AABB area, Predicate<? super Entity> filter) {
        List<Entity> found = new ArrayList<>();
        for (Entity e : entities) {
            if (e != except && !e.m_213877_() && area.contains(e.m_20185_(), e.m_20186_(), e.m_20189_()) && filter.test(e)) found.add(e);
        }
        return found;
    }

    public List<Entity> getAllEntities() { return entities; }
}
