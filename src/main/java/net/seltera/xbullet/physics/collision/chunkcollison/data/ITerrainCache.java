package net.seltera.xbullet.physics.collision.chunkcollison.data;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import javax.annotation.Nullable;

import net.seltera.xbullet.physics.collision.chunkcollison.collision.ChunkCollisions;
import net.seltera.xbullet.physics.collision.chunkcollison.collision.ChunkLoadingTicket;
import net.seltera.xbullet.physics.collision.chunkcollison.collision.VerticalChunkPos;

public interface ITerrainCache {

    @Nullable
    ChunkCollisions load(VerticalChunkPos pos);

    void cache(VerticalChunkPos pos, @Nullable ChunkCollisions collisions);

    @Nullable
    ChunkCollisions invalidate(VerticalChunkPos pos, boolean includeData, boolean includeBuiltShape);

    /**
     * Clears all cached terrain data and returns a list of the removed collision objects.
     * @return A list of ChunkCollisions that were removed from the cache.
     */
    List<ChunkCollisions> clear();

    CompletableFuture<ChunkCollisions> asyncLoadAndBuild(
            ChunkLoadingTicket.Snap snap
    );

    void tick();
}
