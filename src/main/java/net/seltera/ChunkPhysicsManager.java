/*
 * Keeps one Bullet rigid body per chunk in a DynamicsWorld, fed by three pending sets (load,
 * unload, rebuild) that callers fill through the schedule methods and that processQueue drains in
 * capped batches. Each schedule call moves a chunk into one set and removes it from the other two,
 * taking the set locks in the same order every time. processQueue runs rebuilds first (unload,
 * then requeue as a load), then unloads, then loads. loadChunkInternal averages block friction and
 * restitution over the chunk, builds the collider, and registers it in both the world and
 * chunkColliders. Two counters track the loaded bodies and their child shapes for getDebugInfo.
 */
package net.seltera;

import com.bulletphysics.collision.shapes.CompoundShape;
import com.bulletphysics.dynamics.DynamicsWorld;
import com.bulletphysics.dynamics.RigidBody;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.seltera.xbullet.init.XBullet;

public class ChunkPhysicsManager {

    /**
     * Target world for every add and remove; the constructor rejects null, so later code never
     * checks it.
     */
    private final DynamicsWorld physicsWorld;
    /**
     * Holds only bodies that were actually added to physicsWorld; unloadChunkInternal removes the
     * entry before removing the body.
     */
    final Map<ChunkPos, RigidBody> chunkColliders = new ConcurrentHashMap<>();
    /**
     * These sets are synchronized wrappers, but multi-step checks still lock the set itself, as
     * the schedule methods and processQueue do.
     */
    final Set<ChunkPos> chunksToLoad = Collections.synchronizedSet(new HashSet<>());
    private final Set<ChunkPos> chunksToUnload = Collections.synchronizedSet(new HashSet<>());
    final Set<ChunkPos> chunksToRebuild = Collections.synchronizedSet(new HashSet<>());
    private final AtomicInteger totalColliders = new AtomicInteger(0);
    private final AtomicInteger totalBlocksWithShapes = new AtomicInteger(0);
    /**
     * A plain boolean, not atomic, that stops processQueue from re-entering; it is reset in a
     * finally block so an exception cannot leave it stuck.
     */
    private boolean isProcessingChunks = false;

    /**
     * Also caps rebuilds, so one processQueue call may do up to 4 rebuilds plus 4 loads.
     */
    private final int maxChunkLoadsPerTick = 4;
    private final int maxChunkUnloadsPerTick = 8;

    public ChunkPhysicsManager(DynamicsWorld physicsWorld) {
        this.physicsWorld = physicsWorld;
        if (this.physicsWorld == null) {
            throw new IllegalArgumentException("DynamicsWorld cannot be null for ChunkPhysicsManager");
        }
    }

    /**
     * Does nothing if the chunk already has a collider or is already queued for load; otherwise it
     * cancels any pending unload or rebuild.
     */
    public void scheduleLoad(ChunkPos chunkPos) {
        if (chunkPos == null) return;
        // Lock order rebuild, unload, load is the same in all three schedule methods, so they
        // cannot deadlock against one another.
        synchronized (chunksToRebuild) {
            synchronized (chunksToUnload) {
                synchronized (chunksToLoad) {
                    if (!chunkColliders.containsKey(chunkPos) && !chunksToLoad.contains(chunkPos)) {
                        chunksToLoad.add(chunkPos);
                        chunksToUnload.remove(chunkPos);
                        chunksToRebuild.remove(chunkPos);
                    }
                }
            }
        }
    }

    /**
     * A chunk that is neither loaded nor queued is ignored; a pending load or rebuild is replaced
     * by the unload.
     */
    public void scheduleUnload(ChunkPos chunkPos) {
        if (chunkPos == null) return;
        synchronized (chunksToRebuild) {
            synchronized (chunksToUnload) {
                synchronized (chunksToLoad) {
                    if (chunkColliders.containsKey(chunkPos) || chunksToLoad.contains(chunkPos) || chunksToRebuild.contains(chunkPos)) {
                        chunksToUnload.add(chunkPos);
                        chunksToLoad.remove(chunkPos);
                        chunksToRebuild.remove(chunkPos);
                    }
                }
            }
        }
    }

    /**
     * Needs the chunk to be loaded or queued; a pending unload becomes a rebuild, which later
     * unloads and then reloads the chunk.
     */
    public void scheduleRebuild(ChunkPos chunkPos) {
        if (chunkPos == null) return;
        synchronized (chunksToRebuild) {
            synchronized (chunksToUnload) {
                synchronized (chunksToLoad) {
                    if (chunkColliders.containsKey(chunkPos) || chunksToLoad.contains(chunkPos) || chunksToUnload.contains(chunkPos)) {
                        chunksToRebuild.add(chunkPos);
                        chunksToLoad.remove(chunkPos);
                        chunksToUnload.remove(chunkPos);
                    }
                }
            }
        }
    }

    /**
     * With 6 rebuilds queued, one call handles 4 of them, and the other 2 wait for the next call;
     * items still left in any set also stay for later calls.
     */
    public void processQueue(Level level) {
        if (isProcessingChunks || level == null) { return; }
        if (chunksToLoad.isEmpty() && chunksToUnload.isEmpty() && chunksToRebuild.isEmpty()) { return; }

        isProcessingChunks = true;
        try {
            int rebuildsProcessed = 0;
            Set<ChunkPos> chunksToLoadAfterUnload = new HashSet<>(); // Garde une trace des chunks ajoutés pour reconstruction

            // Traitement des reconstructions (si présent)
            synchronized (chunksToRebuild) {
                Iterator<ChunkPos> it = chunksToRebuild.iterator();
                while (it.hasNext() && rebuildsProcessed < maxChunkLoadsPerTick) {
                    ChunkPos pos = it.next();
                    unloadChunkInternal(pos);
                    // Requeued so the load phase of this same call can rebuild it, within the load
                    // cap.
                    chunksToLoad.add(pos); // Ajoute à la liste de chargement
                    chunksToLoadAfterUnload.add(pos); // Marque comme spécial
                    it.remove();
                    rebuildsProcessed++;
                }
            }

            // Traitement des déchargements
            int unloadsProcessed = 0;
            Set<ChunkPos> unloadedChunks = new HashSet<>();
            synchronized (chunksToUnload) {
                Iterator<ChunkPos> it = chunksToUnload.iterator();
                while (it.hasNext() && unloadsProcessed < maxChunkUnloadsPerTick) {
                    ChunkPos pos = it.next();
                    // Vérifie si le chunk n'a pas été reconstruit ni remis en chargement
                    if (!chunksToLoadAfterUnload.contains(pos) && !chunksToLoad.contains(pos)) {
                        unloadChunkInternal(pos);
                        unloadedChunks.add(pos);
                        unloadsProcessed++;
                    }
                    it.remove(); // Enlève de la queue
                }
            }

            // Traitement des chargements
            int loadsProcessed = 0;
            synchronized (chunksToLoad) {
                Iterator<ChunkPos> it = chunksToLoad.iterator();
                while (it.hasNext() && loadsProcessed < maxChunkLoadsPerTick) {
                    ChunkPos pos = it.next();
                    // Ignore les chunks déchargés ce tick, sauf ceux en reconstruction
                    if (unloadedChunks.contains(pos) && !chunksToLoadAfterUnload.contains(pos)) {
                        it.remove();
                        continue;
                    }
                    // If m_7232_ is false, the continue skips it.remove(), so the chunk stays
                    // queued for a later call and does not use up the cap.
                    if (level.m_7232_(pos.f_45578_, pos.f_45579_)) {
                        loadChunkInternal(level, pos);
                        loadsProcessed++;
                    } else { continue; }
                    it.remove();
                }
            }

        } catch (Exception e) {
            // The error is logged and swallowed; phases that already ran keep their effects, and
            // the rest waits for the next call.
            XBullet.LOGGER.error("[XBullet ChunkPhysicsManager] Error processing chunk queue: " + e.getMessage());
            e.printStackTrace();
        } finally {
            isProcessingChunks = false;
        }
    }

    /**
     * A chunk that already has a collider is left alone. The scan covers all 16×16 columns from
     * minY up to, but not including, maxY. It counts blocks whose m_60795_ is false and that are
     * not a LiquidBlock. Example: three counted blocks with friction 0.5, 0.6 and 0.7 average to
     * 0.6. With none counted, the default material values are used.
     */
    private void loadChunkInternal(Level level, ChunkPos chunkPos) {
        if (chunkColliders.containsKey(chunkPos)) return;
        try {
            float totalFriction = 0f;
            float totalRestitution = 0f;
            int solidBlockCount = 0;
            BlockPos.MutableBlockPos currentPos = new BlockPos.MutableBlockPos();
            int startX = chunkPos.m_45604_(); int startZ = chunkPos.m_45605_();
            int minY = level.m_141937_(); int maxY = level.m_151558_();
            for (int x = 0; x < 16; x++) { for (int z = 0; z < 16; z++) { for (int y = minY; y < maxY; y++) {
                currentPos.m_122178_(startX + x, y, startZ + z);
                BlockState blockState = level.m_8055_(currentPos);
                if (!blockState.m_60795_() && !(blockState.m_60734_() instanceof LiquidBlock)) {
                    PhysicsMaterial props = BlockPhysicsProperties.getProperties(blockState.m_60734_());
                    totalFriction += props.friction; totalRestitution += props.restitution; solidBlockCount++;
                }
            }}}
            float avgFriction = (solidBlockCount > 0) ? (totalFriction / solidBlockCount) : BlockPhysicsProperties.getDefaultProperties().friction;
            float avgRestitution = (solidBlockCount > 0) ? (totalRestitution / solidBlockCount) : BlockPhysicsProperties.getDefaultProperties().restitution;
            BodyBuildResult chunkColliderResult = ChunkColliderBuilder.buildChunkCollider(level, chunkPos, avgFriction, avgRestitution);

            // Nothing is stored unless the builder returned a body with at least one shape, so the
            // chunk stays absent from chunkColliders and a later scheduleLoad can try again.
            if (chunkColliderResult != null && chunkColliderResult.rigidBody != null && chunkColliderResult.shapesAdded > 0) {
                this.physicsWorld.addRigidBody(chunkColliderResult.rigidBody);
                chunkColliders.put(chunkPos, chunkColliderResult.rigidBody);
                totalColliders.incrementAndGet();
                totalBlocksWithShapes.addAndGet(chunkColliderResult.shapesAdded);
            }
        } catch (Exception e) {
            XBullet.LOGGER.error("[XBullet ChunkPhysicsManager] Error loading chunk " + chunkPos + ": " + e.getMessage());
            e.printStackTrace();
            chunkColliders.remove(chunkPos);
        }
    }

    /**
     * Removing the map entry first means a repeated call finds nothing and does nothing. The shape
     * counter is only lowered for CompoundShape bodies, by their current child count.
     */
    private void unloadChunkInternal(ChunkPos chunkPos) {
        RigidBody rb = chunkColliders.remove(chunkPos);
        if (rb != null) {
            try {
                if (rb.getCollisionShape() instanceof CompoundShape compound) {
                    totalBlocksWithShapes.addAndGet(-compound.getNumChildShapes());
                }
                this.physicsWorld.removeRigidBody(rb);
                totalColliders.decrementAndGet();
                rb.setCollisionShape(null);
            } catch (Exception e) {
                XBullet.LOGGER.error("[XBullet ChunkPhysicsManager] Error unloading chunk " + chunkPos + ": " + e.getMessage());
            }
        }
    }

    public boolean isChunkLoaded(ChunkPos chunkPos) { return chunkColliders.containsKey(chunkPos); }
    public boolean isChunkPendingLoad(ChunkPos chunkPos) { return chunksToLoad.contains(chunkPos); }
    /**
     * A chunk queued for rebuild also counts as pending unload, because the rebuild starts with an
     * unload.
     */
    public boolean isChunkPendingUnload(ChunkPos chunkPos) { return chunksToUnload.contains(chunkPos) || chunksToRebuild.contains(chunkPos); }

    /**
     * Removes every loaded body from the world, then empties all queues and resets both counters
     * and the processing flag.
     */
    public void clearAll() {
        XBullet.LOGGER.info("[XBullet ChunkPhysicsManager] Clearing all chunk colliders...");
        Set<ChunkPos> all = new HashSet<>(chunkColliders.keySet()); for (ChunkPos pos : all) { unloadChunkInternal(pos); }
        chunkColliders.clear(); chunksToLoad.clear(); chunksToUnload.clear(); chunksToRebuild.clear();
        totalColliders.set(0); totalBlocksWithShapes.set(0);
        isProcessingChunks = false; XBullet.LOGGER.info("[XBullet ChunkPhysicsManager] Clear complete.");
    }

    public String getDebugInfo() {
        return String.format("Loaded: %d (%d blocks), LoadQ: %d, UnloadQ: %d, RebuildQ: %d",
                totalColliders.get(), totalBlocksWithShapes.get(), chunksToLoad.size(), chunksToUnload.size(), chunksToRebuild.size());
    }
}
