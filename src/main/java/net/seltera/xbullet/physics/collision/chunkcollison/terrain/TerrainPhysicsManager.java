/*
 * Keeps Bullet rigid bodies for terrain sections in step with which sections callers need. Callers
 * subscribe to a section with a priority, and subscriptions are reference counted. The first
 * subscription, or a raised priority, starts a build through the cache and loader on a worker
 * pool. The result is stored on the section's ticket and its body is handed to the physics thread.
 * Dropping the last subscriber queues the section, and tick() later disposes its body and
 * invalidates its cache entry. Block changes rebuild a ticketed section and swap the old body for
 * the new one in a single physics-thread task.
 */
package net.seltera.xbullet.physics.collision.chunkcollison.terrain;

import com.jme3.bullet.collision.PhysicsCollisionObject;
import com.jme3.bullet.objects.PhysicsRigidBody;
import com.jme3.math.Vector3f;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.level.ChunkEvent;
import net.seltera.xbullet.init.XBullet;
import net.seltera.xbullet.physics.collision.chunkcollison.TerrainLoader;
import net.seltera.xbullet.physics.collision.chunkcollison.collision.ChunkCollisions;
import net.seltera.xbullet.physics.collision.chunkcollison.collision.ChunkLoadingTicket;
import net.seltera.xbullet.physics.collision.chunkcollison.collision.ChunkState;
import net.seltera.xbullet.physics.collision.chunkcollison.collision.TicketPriority;
import net.seltera.xbullet.physics.collision.chunkcollison.collision.VerticalChunkPos;
import net.seltera.xbullet.physics.collision.chunkcollison.data.ITerrainCache;
import net.seltera.xbullet.physics.collision.chunkcollison.data.InMemoryTerrainCache;
import net.seltera.xbullet.physics.collision.chunkcollison.pcmd.AddTerrainBodyCommand;
import net.seltera.xbullet.physics.init.PhysicsWorld;

/**
 * Used as a single static instance. The maps are concurrent because subscription calls,
 * worker-pool callbacks and physics-thread tasks all read or write them.
 */
public class TerrainPhysicsManager {

    private final Level level;
    private final PhysicsWorld physicsWorld; // Das ist das PhysicsWorld Objekt, das für diesen Level verwendet wird
    private final TerrainLoader terrainLoader;
    /**
     * Consulted before any build. It is refilled after each valid build and invalidated on unload,
     * chunk unload and block changes.
     */
    private final ITerrainCache terrainCache;
    /**
     * Runs every async continuation in this class and is also handed to the cache. It is stopped
     * only in shutdownInternal.
     */
    private final ExecutorService calculationPool;
    
    private static TerrainPhysicsManager instance;
    /**
     * Static, so the instance method isInitialized reports false after shutdown even through an
     * old reference to a discarded instance.
     */
    private static boolean isInitialized = false;

    /**
     * One ticket per section, created on first subscription. It is removed only when the unload
     * queue is processed or on shutdown, so a ticket can outlive its subscribers until the next
     * tick.
     */
    private final Map<VerticalChunkPos, ChunkLoadingTicket> chunkTickets = new ConcurrentHashMap<>();
    /**
     * Subscriber counts per section. An entry is removed when it falls to zero, so a missing key
     * means no subscribers.
     */
    private final Map<VerticalChunkPos, Integer> chunkSubscribers = new ConcurrentHashMap<>();
    /**
     * Sections whose count reached zero. A resubscription before the next tick takes the section
     * out again, so a brief drop does not tear down its body.
     */
    private final Set<VerticalChunkPos> unloadQueue = ConcurrentHashMap.newKeySet();
    /**
     * Block-change rebuilds still in flight. While a position is present, further block changes
     * there are deferred instead of starting a second build.
     */
    private final Map<VerticalChunkPos, CompletableFuture<ChunkCollisions>> pendingBlockChangeUpdates = new ConcurrentHashMap<>();
    /**
     * Positions that saw another block change while their rebuild was running. Each gets exactly
     * one more rebuild afterwards, however many changes arrived.
     */
    private final Set<VerticalChunkPos> changedDuringRebuild = ConcurrentHashMap.newKeySet();


    /**
     * With both radii at 1, getNeededChunksAround spans 3 by 3 by 3, which is at most 27 sections.
     */
    private static final int LOAD_RADIUS_HORIZONTAL = 1;
    private static final int LOAD_RADIUS_VERTICAL = 1;

    private TerrainPhysicsManager(Level level, PhysicsWorld physicsWorld) {
        this.level = level;
        this.physicsWorld = physicsWorld; // Speichert die spezifische PhysicsWorld-Instanz
        // Uses half the cores, with a minimum of one: 8 cores give 4 threads, and 1 core gives 0,
        // raised to 1. Daemon threads do not keep the JVM alive if shutdown is never called.
        this.calculationPool = Executors.newFixedThreadPool(Math.max(1, Runtime.getRuntime().availableProcessors() / 2), r -> {
            Thread t = new Thread(r, "XBullet-TerrainCalc-" + r.hashCode());
            t.setDaemon(true);
            return t;
        });
        // The cache must exist before the loader, because the loader is built around it.
        this.terrainCache = new InMemoryTerrainCache(this.calculationPool, this.level);
        this.terrainLoader = new TerrainLoader(this.terrainCache);
    }

    /**
     * Initializes the TerrainPhysicsManager instance with a specific Level and PhysicsWorld.
     * @param level The Level to associate with this manager.
     * @param physicsWorld The PhysicsWorld to associate with this manager.
     */
    public static synchronized void initialize(Level level, PhysicsWorld physicsWorld) {
        // A null argument is logged and leaves the instance null, so a later call can still
        // succeed. A second call keeps the first level and world.
        if (instance == null) {
            if(level == null) {
                XBullet.LOGGER.error("Cannot initialize TerrainPhysicsManager: Level is null.");
                return;
            }
            if(physicsWorld == null) {
                XBullet.LOGGER.error("Cannot initialize TerrainPhysicsManager: PhysicsWorld is null.");
                return;
            }
            isInitialized = true;
            instance = new TerrainPhysicsManager(level, physicsWorld);
        } else {
            XBullet.LOGGER.warn("TerrainPhysicsManager is already initialized. Ignoring new initialization attempt.");
        }
    }

    /**
     * Returns null before initialize and after clearInstanceAndShutdown, so callers have to check
     * the result.
     */
    public static TerrainPhysicsManager getInstance() {
        return instance;
    }

    public boolean isInitialized() {
        return isInitialized;
    }

    /**
     * Clears the current instance and shuts down its resources.
     */
    public static synchronized void clearInstanceAndShutdown() {
        // Shutdown runs before the reference is cleared. Because both methods are synchronized,
        // initialize cannot create a new instance while the old one is still tearing down.
        if (instance != null) {
            XBullet.LOGGER.info("TerrainPhysicsManager: Clearing instance and shutting down...");
            instance.shutdownInternal(); // Call internal shutdown
            instance = null;
            XBullet.LOGGER.info("TerrainPhysicsManager instance has been cleared and shut down.");
        } else {
            XBullet.LOGGER.warn("TerrainPhysicsManager: Attempted to clear instance, but it was already null.");
        }
    }


    public Level getLevel() {
        return level;
    }

    public PhysicsWorld getPhysicsWorld() {
        return physicsWorld;
    }

    /**
     * Sections outside the world height, or whose column fails the level's m_7232_ check, are
     * ignored without being counted. A later unsubscribe for them finds no entry and does nothing.
     */
    public void subscribeToChunk(VerticalChunkPos pos, TicketPriority priority) {
        if (!pos.isWithinWorldHeight(level) || !level.m_7232_(pos.x(), pos.z())) {
            return;
        }

        // The ticket is created once per section, and merge increments the count atomically, so
        // the first subscriber yields 1.
        ChunkLoadingTicket ticket = chunkTickets.computeIfAbsent(pos, p -> new ChunkLoadingTicket(p));
        int currentSubscribers = chunkSubscribers.merge(pos, 1, Integer::sum);
        // Cancels a pending teardown that a recent unsubscribe queued.
        unloadQueue.remove(pos);

        // Priorities are compared by ordinal and can only rise. A lower request leaves the
        // ticket's priority unchanged.
        boolean priorityIncreased = priority.ordinal() > ticket.getPriority().ordinal();
        if (priorityIncreased) {
            ticket.setPriority(priority);
        }

        // Loads a ticket that has never loaded, a computed ticket at MEDIUM or above (the count is
        // always positive after merge), or a computed ticket whose priority just rose. ADDED,
        // LOADING and UNLOADED tickets are not reloaded from here.
        if (ticket.getStatus() == ChunkState.NONE ||
            (ticket.getStatus() == ChunkState.COMPUTED && currentSubscribers > 0 && ticket.getPriority().ordinal() >= TicketPriority.MEDIUM.ordinal()) ||
            (priorityIncreased && ticket.getStatus() == ChunkState.COMPUTED)) {
            loadChunk(ticket);
        }
    }

    public void unsubscribeFromChunk(VerticalChunkPos pos) {
        Integer count = chunkSubscribers.computeIfPresent(pos, (k, v) -> v - 1);
        if (count != null && count <= 0) {
            chunkSubscribers.remove(pos);
            unloadQueue.add(pos);
        }
    }

    /**
     * Tries the cache synchronously first and only submits an async build on a miss. In both cases
     * the body is added only when the section has subscribers and at least MEDIUM priority.
     */
    private void loadChunk(ChunkLoadingTicket ticket) {
        VerticalChunkPos pos = ticket.getPos();
        ChunkCollisions cachedCollisions = terrainCache.load(pos);

        // A live cached entry is reused: the ticket becomes COMPUTED and no build is submitted.
        if (cachedCollisions != null && !cachedCollisions.isDisposalQueued()) {
            XBullet.LOGGER.debug("Load: Found cached ChunkCollisions for {}. Status: {}", pos, ticket.getStatus());
            ticket.setComputed(cachedCollisions);
            if (chunkSubscribers.containsKey(pos) && chunkSubscribers.get(pos) > 0 && ticket.getPriority().ordinal() >= TicketPriority.MEDIUM.ordinal()) {
                addChunkToPhysicsWorld(ticket);
            }
            return;
        }
        // An entry already queued for disposal cannot be reused. It is invalidated, and the code
        // falls through to a fresh build.
        if (cachedCollisions != null && cachedCollisions.isDisposalQueued()) {
             XBullet.LOGGER.warn("Cached ChunkCollisions for {} is already marked for disposal. Invalidating cache and re-loading.", pos);
             terrainCache.invalidate(pos, true, true); 
        }

        // A build already in flight is not submitted again; its own callback will do the add.
        if (ticket.getStatus() == ChunkState.LOADING) {
            XBullet.LOGGER.debug("Load: Chunk {} already loading, skipping re-submit.", pos);
            return;
        }

        XBullet.LOGGER.debug("Load: Starting async load/build for {}", pos);
        
        ChunkCollisions currentCollisionsOnTicket = ticket.getCollisions();
        // The collisions the ticket still holds are queued for disposal before they are replaced,
        // so the old body is not left in the world beside the new one.
        if (currentCollisionsOnTicket != null && !currentCollisionsOnTicket.isDisposalQueued()) {
            // Queue the collisions currently on the ticket for disposal before they are replaced.
            XBullet.LOGGER.debug("Disposing existing collisions for {} before new async load/build.", pos);
            currentCollisionsOnTicket.queueForDisposal(this.physicsWorld);
        }
        ticket.setLoading();

        // The snapshot is taken after setLoading. The callback uses its isValid check to decide
        // whether the result still belongs to this ticket.
        ChunkLoadingTicket.Snap snap = ticket.snapshot();
        // The continuation runs on calculationPool. Any exception from the build or the
        // continuation ends in onAsyncLoadFailed.
        terrainLoader.submitAsyncLoad(snap).thenAcceptAsync(loadedCollisions -> {
            if (!snap.isValid()) {
                XBullet.LOGGER.debug("AsyncLoad: Snap {} invalid for {}, discarding result and queuing body for disposal (if present).", snap.getSnapIndex(), snap.getPos());
                if (loadedCollisions != null) {
                    loadedCollisions.queueForDisposal(this.physicsWorld);
                }
                return;
            }

            XBullet.LOGGER.debug("AsyncLoad: Snap {} valid for {}, processing result for {} (collisions: {}).", snap.getSnapIndex(), pos, pos, loadedCollisions != null ? "Present" : "Null");
            // Caches the result and puts it on the ticket before the add check, so
            // addChunkToPhysicsWorld sees COMPUTED.
            terrainCache.cache(pos, loadedCollisions);
            ticket.setComputed(loadedCollisions);

            if (loadedCollisions != null && loadedCollisions.getBody() != null) {
                XBullet.LOGGER.debug("AsyncLoad: {} computed and built body.", pos);
                // Subscribers and priority are read again here because they may have changed while
                // the build ran.
                if (chunkSubscribers.getOrDefault(pos, 0) > 0 && ticket.getPriority().ordinal() >= TicketPriority.MEDIUM.ordinal()) {
                    XBullet.LOGGER.debug("AsyncLoad: {} computed, subscribers present, scheduling add to physics world.", pos);
                    addChunkToPhysicsWorld(ticket);
                } else {
                    XBullet.LOGGER.debug("AsyncLoad: {} computed, but no subscribers ({}) or insufficient priority ({}) to schedule add to physics world.", pos, chunkSubscribers.getOrDefault(pos, 0), ticket.getPriority());
                }
            } else {
                 // A result with no collisions or no body leaves nothing to add. The ticket goes
                 // to UNLOADED, and isChunkPhysicsReady can count that as ready.
                 XBullet.LOGGER.debug("AsyncLoad: {} calculation resulted in null/empty collisions.", pos);
                 ticket.setUnloaded(); 
                 XBullet.LOGGER.debug("AsyncLoad: {} set to UNLOADED.", pos);
            }
            // A finished load also clears any block-change rebuild recorded for this section.
            pendingBlockChangeUpdates.remove(pos); 

        }, calculationPool).exceptionally(e -> onAsyncLoadFailed(ticket, snap, e));
    }

    // A failed load or rebuild ends computed with what the ticket held, so a later subscription or block change loads it again.
    private Void onAsyncLoadFailed(ChunkLoadingTicket ticket, ChunkLoadingTicket.Snap snap, Throwable e) {
        XBullet.LOGGER.error("Async load/build for {} failed.", ticket.getPos(), e);
        // Only a still-valid snapshot whose ticket is still LOADING is reset. Returning null
        // completes the exceptionally stage normally.
        if (snap.isValid() && ticket.getStatus() == ChunkState.LOADING) {
            ticket.setComputed(ticket.getCollisions());
        }
        return null;
    }
    
    /**
     * Called only from shutdownInternal, for each ticket before it is set to UNLOADED.
     */
    private void disposeOldCollisions(ChunkLoadingTicket ticket) {
        ChunkCollisions oldCollisions = ticket.getCollisions();
        if (oldCollisions != null) {
            XBullet.LOGGER.debug("Disposing old collisions for {} before state change.", ticket.getPos());
            oldCollisions.queueForDisposal(this.physicsWorld);
        }
    }


    /**
     * Checks status, a live body, and subscribers at MEDIUM or above on the calling thread, then
     * defers the actual add to the physics thread through execute.
     */
    private void addChunkToPhysicsWorld(ChunkLoadingTicket ticket) {
        if (ticket.getStatus() != ChunkState.COMPUTED) {
            XBullet.LOGGER.warn("Attempted to add {} to physics world, but status is {}.", ticket.getPos(), ticket.getStatus());
            return;
        }
        ChunkCollisions collisions = ticket.getCollisions();
        if (collisions != null && collisions.getBody() != null && !collisions.isDisposalQueued()) {
             if (chunkSubscribers.getOrDefault(ticket.getPos(), 0) > 0 && ticket.getPriority().ordinal() >= TicketPriority.MEDIUM.ordinal()) {
                XBullet.LOGGER.debug("Scheduling ADDITION of {} to physics world.", ticket.getPos());
                // The body and position are captured now, so the task uses the values seen when it
                // was scheduled.
                PhysicsRigidBody bodyToAdd = collisions.getBody(); 
                VerticalChunkPos pos = ticket.getPos();
                this.physicsWorld.execute(() -> {
                    // Re-check disposal state on the physics thread, it may have changed since scheduling
                    if (bodyToAdd != null && !collisions.isDisposalQueued() && !this.physicsWorld.getAllPhysicsObjects().contains(bodyToAdd)) { 
                         // The ticket becomes ADDED only after the add command is queued on the
                         // physics thread.
                         AddTerrainBodyCommand.queue(this.physicsWorld, pos, bodyToAdd);
                         XBullet.LOGGER.debug("Added {} to physics space on physics thread.", pos);
                         ticket.setAdded(); 
                         XBullet.LOGGER.debug("Ticket {} status set to ADDED on physics thread callback.", pos);
                    } else {
                         XBullet.LOGGER.warn("Scheduled ADDITION of {} cancelled on physics thread: Body null, disposal queued, or already present.", pos);
                         // If the body is still live but already among the physics objects, its
                         // collisions are queued for disposal and the ticket stays COMPUTED.
                         if (bodyToAdd != null && !collisions.isDisposalQueued()) {
                             XBullet.LOGGER.warn("Physics thread callback: Attempted to add {} but couldn't. Re-queueing for disposal.", pos);
                             collisions.queueForDisposal(this.physicsWorld);
                         }
                    }
                });
            } else {
                XBullet.LOGGER.debug("Not adding {} to physics world: No subscribers ({}) or insufficient priority ({})", ticket.getPos(), chunkSubscribers.getOrDefault(ticket.getPos(), 0), ticket.getPriority());
            }
        } else {
            XBullet.LOGGER.warn("Attempted to add {} to physics world, but collisions/body is null or already queued for disposal.", ticket.getPos());
        }
    }

    /**
     * Removal from the world goes through queueForDisposal. Afterwards the ticket no longer
     * reports ADDED, so a later subscription can add a body again.
     */
    private void removeChunkFromPhysicsWorld(VerticalChunkPos pos) {
        ChunkLoadingTicket ticket = chunkTickets.get(pos);
        if (ticket == null) return; 

        ChunkCollisions collisions = ticket.getCollisions();
        if (collisions != null) {
            XBullet.LOGGER.debug("Scheduling REMOVAL and DISPOSAL of {} from physics world.", pos);
            collisions.queueForDisposal(this.physicsWorld); 
            
            if (ticket.getStatus() == ChunkState.ADDED) {
                // Setze den Status auf COMPUTED.
                XBullet.LOGGER.debug("Ticket {} status set to COMPUTED (removed from physics).", pos);
                ticket.setRemovedFromPhysics();
            }
        } else {
            XBullet.LOGGER.debug("removeChunkFromPhysicsWorld called for {} but collisions is null on ticket.", pos);
            // An ADDED ticket is reset even when it has no collisions, keeping its status in line
            // with what it holds.
            if (ticket.getStatus() == ChunkState.ADDED) { 
                XBullet.LOGGER.warn("Ticket {} status was ADDED but collisions object was null! Setting to COMPUTED.", pos);
                ticket.setRemovedFromPhysics();
            }
        }
    }


    /**
     * Subscriptions dropped since the last call are torn down here, and then the cache runs its
     * own tick.
     */
    public void tick() {
        processUnloadQueue();
        this.terrainCache.tick(); 
    }

    private void processUnloadQueue() {
        Iterator<VerticalChunkPos> iterator = unloadQueue.iterator();
        while (iterator.hasNext()) {
            VerticalChunkPos pos = iterator.next();
            // Skips sections that were resubscribed before this tick, in case a subscription raced
            // the unsubscribe that queued them.
            if (chunkSubscribers.containsKey(pos) && chunkSubscribers.get(pos) > 0) {
                 XBullet.LOGGER.debug("Chunk {} is in unload queue but now has subscribers ({}). Removing from queue.", pos, chunkSubscribers.get(pos));
                iterator.remove();
                continue;
            }
            XBullet.LOGGER.debug("Processing unload queue for {}", pos);
            // Queues the ticket's collisions for disposal and sets an ADDED ticket back to COMPUTED
            removeChunkFromPhysicsWorld(pos); 

            // Removing the ticket means the next subscription creates a new one with status NONE
            // and runs a full load.
            ChunkLoadingTicket ticket = chunkTickets.remove(pos);
            if (ticket != null) {
                XBullet.LOGGER.debug("Setting ticket {} to UNLOADED.", pos);
                ticket.setUnloaded();
            } else {
                 XBullet.LOGGER.warn("Processed unload for {} but no ticket found after removeChunkFromPhysicsWorld.", pos);
            }

            // The entry the cache removes is returned, and its body is queued for disposal here.
            final ChunkCollisions removedCached = terrainCache.invalidate(pos, true, true);
            if (removedCached != null && removedCached.getBody() != null) {
                XBullet.LOGGER.debug("Invalidated cached collisions for {} and queuing body for disposal.", pos);
                removedCached.queueForDisposal(this.physicsWorld);
            } else {
                XBullet.LOGGER.debug("Invalidated cache for {} (no body removed).", pos);
            }

            // The iterator belongs to a concurrent key set, so removing while iterating is
            // allowed.
            iterator.remove();
        }
    }

    /**
     * Walks section indices from m_151560_ up to, but not including, m_151561_. If these return 0
     * and 4, sections 0 to 3 are handled, four in all.
     */
    public void onMinecraftChunkUnload(ChunkEvent.Unload event) {
        ChunkAccess mcChunk = event.getChunk();
        int minSectionY = level.m_151560_();
        int maxSectionY = level.m_151561_(); 

        for (int y = minSectionY; y < maxSectionY; y++) {
            // Builds each section from the x and z fields (f_45578_ and f_45579_) of the chunk's
            // m_7697_ position.
            VerticalChunkPos sectionPos = new VerticalChunkPos(mcChunk.m_7697_().f_45578_, y, mcChunk.m_7697_().f_45579_);
            // Removes only one subscriber per section. A section with more subscribers keeps its
            // ticket and is not queued for unload.
            unsubscribeFromChunk(sectionPos); 
            final ChunkCollisions removedCached = terrainCache.invalidate(sectionPos, true, true);
            if (removedCached != null && removedCached.getBody() != null) {
                XBullet.LOGGER.debug("MC Chunk Unload: Invalidated cache for {} and queuing body for disposal.", sectionPos);
                removedCached.queueForDisposal(this.physicsWorld);
            } else {
                XBullet.LOGGER.debug("MC Chunk Unload: Invalidated cache for {} (no body removed).", sectionPos);
            }
        }
        XBullet.LOGGER.debug("MC Chunk Unload: Finished processing vertical chunks for {}.", mcChunk.m_7697_());
    }

    public void onBlockChange(BlockEvent.NeighborNotifyEvent event) {
        BlockPos blockPos = event.getPos();
        VerticalChunkPos vPos = VerticalChunkPos.fromBlockPos(blockPos);

        // Defers rather than starting a second build. The completing rebuild reruns this method
        // once for every position recorded here.
        if (pendingBlockChangeUpdates.containsKey(vPos)) {
            XBullet.LOGGER.debug("Block Change at {}: Already processing update for {}, rebuilding again after it.", blockPos, vPos);
            changedDuringRebuild.add(vPos);
            return;
        }

        ChunkLoadingTicket ticket = chunkTickets.get(vPos);
        // With an active ticket, the section is rebuilt while the old body stays in the world
        // until the physics-thread swap.
        if(ticket != null && ticket.getPriority() != TicketPriority.NONE) {
            XBullet.LOGGER.debug("Block Change at {}: Rebuilding collisions for {}", blockPos, vPos);
            
            // The old cache entry is removed without being disposed (the last flag is false,
            // unlike the other calls). It is kept so the physics task can remove its body in the
            // same step that adds the new one.
            ChunkCollisions oldCollisionsForAtomicReplace = terrainCache.invalidate(vPos, true, false); 

            // Marks the ticket LOADING before taking the snapshot, in the same order as loadChunk.
            ticket.setLoading(); 

            ChunkLoadingTicket.Snap snap = ticket.snapshot();
            CompletableFuture<ChunkCollisions> future = terrainLoader.submitAsyncLoad(snap);
            // Recorded before any callback is attached, so block changes arriving during the build
            // are deferred.
            pendingBlockChangeUpdates.put(vPos, future);

            future.thenAcceptAsync(newCollisions -> {
                // A stale result is disposed and the pending entry cleared. Changes recorded in
                // changedDuringRebuild are not replayed on this path.
                if (!snap.isValid()) {
                    XBullet.LOGGER.debug("Block Change: Snap {} invalid for {}, discarding result.", snap.getSnapIndex(), snap.getPos());
                    if (newCollisions != null) {
                        newCollisions.queueForDisposal(this.physicsWorld);
                    }
                    pendingBlockChangeUpdates.remove(vPos);
                    return;
                }

                if (newCollisions != null) {
                    terrainCache.cache(vPos, newCollisions);
                    ticket.setComputed(newCollisions); 
                } else {
                    XBullet.LOGGER.debug("Block Change: {} calculation resulted in null/empty collisions. Setting to UNLOADED.", vPos);
                    ticket.setUnloaded(); 
                }

                // One physics-thread task removes the old body and adds the new one, so the world
                // never briefly holds both bodies or neither.
                this.physicsWorld.execute(() -> {
                    if (oldCollisionsForAtomicReplace != null && oldCollisionsForAtomicReplace.getBody() != null) {
                        PhysicsRigidBody bodyToRemove = oldCollisionsForAtomicReplace.getBody();
                        if (this.physicsWorld.getDynamicsWorld() != null && this.physicsWorld.getDynamicsWorld().getPcoList().contains(bodyToRemove)) {
                             this.physicsWorld.getDynamicsWorld().removeCollisionObject(bodyToRemove);
                             XBullet.LOGGER.debug("PhysicsThread: Removed old terrain body for {} during block change atomic update.", vPos);
                        } else {
                             XBullet.LOGGER.debug("PhysicsThread: Old terrain body for {} not found in dynamics world during block change removal (already gone?).", vPos);
                        }
                        // Clears the map entry only if it still points to the old body, so a newer
                        // body mapped in the meantime is kept.
                        if (this.physicsWorld.getPhysicsTerrainBodies().get(vPos) == bodyToRemove) {
                            this.physicsWorld.getPhysicsTerrainBodies().remove(vPos);
                            XBullet.LOGGER.debug("PhysicsThread: Removed old terrain body for {} from internal map during block change atomic update.", vPos);
                        }
                        // The body was already removed above, so the old collisions are only
                        // flagged. This makes later isDisposalQueued checks treat them as gone.
                        oldCollisionsForAtomicReplace.disposalQueued.set(true); 
                    }

                    if (newCollisions != null && newCollisions.getBody() != null && !newCollisions.isDisposalQueued()) {
                        PhysicsRigidBody bodyToAdd = newCollisions.getBody(); 
                        // Sets the body up as static terrain with mass 0, in group 02, colliding
                        // with groups 01, 03 and 04.
                        bodyToAdd.setCollisionGroup(PhysicsCollisionObject.COLLISION_GROUP_02);
                        bodyToAdd.setCollideWithGroups(PhysicsCollisionObject.COLLISION_GROUP_01 |
                                                       PhysicsCollisionObject.COLLISION_GROUP_03 |
                                                       PhysicsCollisionObject.COLLISION_GROUP_04);
                        bodyToAdd.setMass(0f);
                        bodyToAdd.setKinematic(false); 
                        bodyToAdd.setUserObject(vPos); 

                        // Only add or overwrite if the new body isn't already the one mapped for this position.
                        if (!this.physicsWorld.getPhysicsTerrainBodies().containsKey(vPos) || this.physicsWorld.getPhysicsTerrainBodies().get(vPos) != bodyToAdd) {
                             // put returns the body previously mapped to this position, if any,
                             // which may differ from the one removed above.
                             PhysicsRigidBody existingBodyInMap = this.physicsWorld.getPhysicsTerrainBodies().put(vPos, bodyToAdd); 

                             // A body previously mapped for this position is taken out of the world.
                             if (existingBodyInMap != null && this.physicsWorld.getDynamicsWorld() != null && this.physicsWorld.getDynamicsWorld().getPcoList().contains(existingBodyInMap)) {
                                 this.physicsWorld.getDynamicsWorld().removeCollisionObject(existingBodyInMap);
                                 XBullet.LOGGER.trace("PhysicsThread: Removed conflicting terrain body {} from world during block change atomic add.", vPos);
                             }
                             if (this.physicsWorld.getDynamicsWorld() != null && !this.physicsWorld.getDynamicsWorld().getPcoList().contains(bodyToAdd)) {
                                 this.physicsWorld.getDynamicsWorld().addCollisionObject(bodyToAdd); 
                                 XBullet.LOGGER.trace("PhysicsThread: Added new terrain body for {} to dynamicsWorld (block change atomic update).", vPos);
                                 // ADDED is set only after the body actually enters the dynamics
                                 // world.
                                 ticket.setAdded(); 
                             } else {
                                 XBullet.LOGGER.warn("PhysicsThread: New terrain body for {} already present in dynamics world or dynamicsWorld is null. Skipping add during block change atomic update.", vPos);
                                 if (ticket.getStatus() != ChunkState.ADDED) ticket.setAdded(); // Ensure ticket consistent
                             }

                        } else {
                             // The new body is already the one in the map, no need to add it again.
                             XBullet.LOGGER.trace("PhysicsThread: New terrain body for {} already in map and world after block change. Skipping add.", vPos);
                             if (ticket.getStatus() != ChunkState.ADDED) ticket.setAdded(); // Ensure ticket is ADDED
                        }
                    } else {
                         XBullet.LOGGER.debug("PhysicsThread: No valid new body to add for {} (null or already disposed).", vPos);
                         // When there is no usable new body, an ADDED ticket drops back to
                         // COMPUTED.
                         if (ticket.getStatus() == ChunkState.ADDED) { 
                             ticket.setRemovedFromPhysics(); 
                         }
                    }
                });
                // Cleared on the pool thread right after the physics task is scheduled, not after
                // it has run.
                pendingBlockChangeUpdates.remove(vPos);
                if (changedDuringRebuild.remove(vPos)) {
                    // The rebuild is rerun through the executor from level.m_7654_(), reusing the
                    // same event.
                    level.m_7654_().execute(() -> onBlockChange(event));
                }

            }, calculationPool).exceptionally(e -> {
                // A failure also clears the pending entry. Any mark in changedDuringRebuild stays
                // in place for a later change.
                pendingBlockChangeUpdates.remove(vPos);
                return onAsyncLoadFailed(ticket, snap, e);
            });

        } else {
            XBullet.LOGGER.debug("Block Change at {}: No active ticket or priority is NONE for {}, using standard invalidation", blockPos, vPos);
             // Without an active ticket the cached entry is simply dropped and its body disposed.
             // A ticket that still has subscribers is then loaded afresh.
             final ChunkCollisions removedCached = terrainCache.invalidate(vPos, true, true);
             if(removedCached != null && removedCached.getBody() != null) {
                removedCached.queueForDisposal(physicsWorld);
             }
             if (ticket != null && chunkSubscribers.containsKey(vPos) && chunkSubscribers.get(vPos) > 0) {
                XBullet.LOGGER.debug("Block Change: Ticket for {} exists with subscribers, triggering loadChunk.", vPos);
                loadChunk(ticket);
             }
        }
    }
    
    /**
     * Clears the bookkeeping, disposes the ticket and cache collisions, and only then stops the
     * pool. Builds still running after the maps are cleared find no subscribers.
     */
    private void shutdownInternal() {
        XBullet.LOGGER.debug("TerrainPhysicsManager (Instance): Shutdown initiated.");
        chunkSubscribers.clear();
        unloadQueue.clear();
        pendingBlockChangeUpdates.clear();
        isInitialized = false; // Mark instance as no longer initialized

        XBullet.LOGGER.debug("TerrainPhysicsManager (Instance): Removing and disposing all active chunk bodies from tickets.");
        chunkTickets.values().forEach(ticket -> {
            disposeOldCollisions(ticket);
            ticket.setUnloaded(); // Status anpassen
        });
        chunkTickets.clear();

        XBullet.LOGGER.debug("TerrainPhysicsManager (Instance): Clearing cache.");
        // clear returns what the cache held, so those bodies can be queued for disposal here.
        List<ChunkCollisions> cachedForDisposal = terrainCache.clear(); 
        cachedForDisposal.forEach(collisions -> {
            if (collisions != null && collisions.getBody() != null) {
                collisions.queueForDisposal(this.physicsWorld); 
            }
        });

        XBullet.LOGGER.debug("TerrainPhysicsManager (Instance): Shutting down calculation executor.");
        calculationPool.shutdown();
        try {
            // Waits up to two seconds for running builds, then interrupts them. An interrupted
            // wait restores the thread's interrupt flag.
            if (!calculationPool.awaitTermination(2, TimeUnit.SECONDS)) {
                XBullet.LOGGER.warn("Terrain calculation pool did not terminate cleanly.");
                 calculationPool.shutdownNow(); 
            }
        } catch (InterruptedException e) {
            XBullet.LOGGER.error("Interrupted during calculation pool shutdown.", e);
            calculationPool.shutdownNow();
            Thread.currentThread().interrupt();
        }
        XBullet.LOGGER.debug("TerrainPhysicsManager (Instance): Shutdown finished.");
    }

    public VerticalChunkPos getVerticalChunkPos(BlockPos blockPos) {
        return VerticalChunkPos.fromBlockPos(blockPos);
    }

    public VerticalChunkPos getVerticalChunkPos(double x, double y, double z) {
        return VerticalChunkPos.fromWorldSpace(x, y, z);
    }

    /**
     * Returns the section containing the point plus its neighbours within the radii, dropping any
     * outside the world height. If the centre is the lowest valid section, the layer below is
     * dropped and 18 sections remain.
     */
    public Set<VerticalChunkPos> getNeededChunksAround(Vector3f worldPos) {
        Set<VerticalChunkPos> needed = new HashSet<>();
        VerticalChunkPos centerVPos = getVerticalChunkPos(worldPos.x, worldPos.y, worldPos.z);

        for (int dx = -LOAD_RADIUS_HORIZONTAL; dx <= LOAD_RADIUS_HORIZONTAL; dx++) {
            for (int dz = -LOAD_RADIUS_HORIZONTAL; dz <= LOAD_RADIUS_HORIZONTAL; dz++) {
                for (int dy = -LOAD_RADIUS_VERTICAL; dy <= LOAD_RADIUS_VERTICAL; dy++) {
                    VerticalChunkPos currentVPos = new VerticalChunkPos(centerVPos.x() + dx, centerVPos.y() + dy, centerVPos.z() + dz);
                    if (currentVPos.isWithinWorldHeight(this.level)) { 
                        needed.add(currentVPos);
                    }
                }
            }
        }
        return needed;
    }
    
    public boolean isChunkSubscribed(VerticalChunkPos pos) {
        Integer subscriberCount = chunkSubscribers.get(pos);
        // Counts as subscribed only with a positive count and a ticket whose status has moved past
        // NONE.
        return subscriberCount != null && subscriberCount > 0 &&
               chunkTickets.containsKey(pos) &&
               chunkTickets.get(pos).getStatus() != ChunkState.NONE;
    }

    public boolean isChunkPhysicsReady(VerticalChunkPos pos) {
        ChunkLoadingTicket ticket = chunkTickets.get(pos);
        // A subscribed section computed as empty has no body to add and counts as ready.
        if (ticket != null && ticket.getStatus() == ChunkState.UNLOADED && ticket.getCollisions() == null && isChunkSubscribed(pos)) return true;
        // Otherwise, ready means the body has been added and is not queued for disposal.
        return ticket != null &&
               ticket.getStatus() == ChunkState.ADDED &&
               ticket.getCollisions() != null &&
               ticket.getCollisions().getBody() != null &&
               !ticket.getCollisions().isDisposalQueued(); 
    }

    /**
     * Returns null when no ticket exists, which covers sections never subscribed and sections torn
     * down by tick.
     */
    @Nullable
    public ChunkState getChunkStatus(VerticalChunkPos pos) {
        ChunkLoadingTicket ticket = chunkTickets.get(pos);
        return ticket != null ? ticket.getStatus() : null;
    }
}
