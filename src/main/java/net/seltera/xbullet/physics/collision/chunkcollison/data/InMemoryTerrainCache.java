/*
 * Keeps built chunk collision objects in a concurrent map keyed by vertical chunk position, plus a
 * set of positions marked invalid. load returns the stored entry unless its position is marked, in
 * which case it drops both the entry and the mark and returns null. asyncLoadAndBuild tries load
 * first and otherwise computes terrain and then builds the body in two stages on the given
 * executor, returning null for an invalid snap or empty terrain. It does not store what it builds;
 * only cache adds entries.
 */
package net.seltera.xbullet.physics.collision.chunkcollison.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;

import javax.annotation.Nullable;

import net.minecraft.world.level.Level;
import net.seltera.xbullet.init.XBullet;
import net.seltera.xbullet.physics.collision.chunkcollison.collision.ChunkCollisions;
import net.seltera.xbullet.physics.collision.chunkcollison.collision.ChunkLoadingTicket;
import net.seltera.xbullet.physics.collision.chunkcollison.collision.VerticalChunkPos;
import net.seltera.xbullet.physics.collision.chunkcollison.terrain.ChunkTerrain;
import net.seltera.xbullet.physics.collision.chunkcollison.terrain.ChunkTerrainCalculator;

public class InMemoryTerrainCache implements ITerrainCache {
    private final Map<VerticalChunkPos, ChunkCollisions> cachedCollisions = new ConcurrentHashMap<>();
    private final Set<VerticalChunkPos> invalidKeys = ConcurrentHashMap.newKeySet();
    private final ExecutorService calculationExecutor;
    private final Level level;

    public InMemoryTerrainCache(ExecutorService calculationExecutor, Level level) {
        this.calculationExecutor = calculationExecutor;
        this.level = level;
    }

    @Override @Nullable
    public ChunkCollisions load(VerticalChunkPos pos) {
        // A marked position loses its entry and its mark together, so later loads also return null
        // until cache stores a new entry.
        if (invalidKeys.contains(pos)) {
            cachedCollisions.remove(pos);
            invalidKeys.remove(pos);
            return null;
        }
        return cachedCollisions.get(pos);
    }

    @Override
    public void cache(VerticalChunkPos pos, @Nullable ChunkCollisions collisions) {
        // Entries with null or empty terrain data, or with no body, are never stored, so
        // cache(pos, null) works as a removal of any previous entry.
        if (collisions == null || collisions.getTerrainData() == null || collisions.getTerrainData().isEmpty() || collisions.getBody() == null) {
            cachedCollisions.remove(pos);
            invalidKeys.remove(pos);
            return;
        }
        cachedCollisions.put(pos, collisions);
        invalidKeys.remove(pos);
    }

    @Override @Nullable
    public ChunkCollisions invalidate(VerticalChunkPos pos, boolean includeData, boolean includeBuiltShape) {
        // With includeData false nothing changes and null is returned. The position is marked and
        // then unmarked around the removal, so no mark remains afterwards and the removed entry
        // goes back to the caller.
        if (includeData) {
            invalidKeys.add(pos);
            ChunkCollisions removed = cachedCollisions.remove(pos);
            invalidKeys.remove(pos);
            return removed;
        }
        return null;
    }

    @Override
    public List<ChunkCollisions> clear() {
        XBullet.LOGGER.debug("TerrainCache: Clearing cache ({} entries).", cachedCollisions.size());
        // The values are copied before the map is cleared, so the returned list still holds every
        // removed entry.
        List<ChunkCollisions> removedCollisions = new ArrayList<>(cachedCollisions.values());
        cachedCollisions.clear();
        invalidKeys.clear();
        return removedCollisions;
    }

    @Override
    public CompletableFuture<ChunkCollisions> asyncLoadAndBuild(
            ChunkLoadingTicket.Snap snap
    ) {
        VerticalChunkPos pos = snap.getPos();
        // This load may evict an invalidated entry, so such a position falls through to a fresh
        // build.
        ChunkCollisions cached = load(pos);
        if (cached != null) {
            return CompletableFuture.completedFuture(cached);
        }

        return CompletableFuture.supplyAsync(() -> {
            // The snap's validity is checked before the terrain work starts, so tickets that are
            // no longer valid cost nothing.
            if (!snap.isValid()) {
                return null;
            }
            // Positions outside world height, or failing level.m_7232_ for their x and z, get an
            // empty ChunkTerrain, which the next stage turns into null.
            if (!pos.isWithinWorldHeight(level) || !level.m_7232_(pos.x(), pos.z())) {
                return new ChunkTerrain(Collections.emptyList());
            }
            return ChunkTerrainCalculator.calculate(level, pos);
        }, calculationExecutor).thenApplyAsync(terrainData -> {
            // Validity is checked again because the ticket may have lapsed while terrain was
            // computed.
            if (!snap.isValid()) {
                return null;
            }
            if (terrainData == null || terrainData.isEmpty()) {
                return null;
            }
            ChunkCollisions cc = new ChunkCollisions(pos, terrainData);
            cc.buildBody();
            return cc;
        }, calculationExecutor);
    }

    /**
     * Does nothing, so entries leave the map only through load, cache, invalidate or clear.
     */
    @Override
    public void tick() {
    }
}
