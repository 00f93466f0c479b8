/*
 * Thin wrapper that passes chunk collision loads to an ITerrainCache, which builds them
 * asynchronously from a ticket snapshot.
 */
package net.seltera.xbullet.physics.collision.chunkcollison;

import java.util.concurrent.CompletableFuture;

import net.seltera.xbullet.physics.collision.chunkcollison.collision.ChunkCollisions;
import net.seltera.xbullet.physics.collision.chunkcollison.collision.ChunkLoadingTicket;
import net.seltera.xbullet.physics.collision.chunkcollison.data.ITerrainCache;

public class TerrainLoader {

    private final ITerrainCache terrainCache;

    public TerrainLoader(ITerrainCache terrainCache) {
        this.terrainCache = terrainCache;
    }

    /**
     * Returns the cache's future unchanged; completion, threading and errors are left to the
     * cache.
     */
    public CompletableFuture<ChunkCollisions> submitAsyncLoad(ChunkLoadingTicket.Snap snap) {
        return terrainCache.asyncLoadAndBuild(snap);
    }

}
