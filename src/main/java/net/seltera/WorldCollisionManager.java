/*
 * Builds and maintains the physics collision world's view of the block world for the server, as a
 * single shared manager driven by Forge events. Dynamic rigid bodies are registered with a tracker
 * and paired with a non-responding ghost object that follows them. Each server tick, `update`
 * keeps the ghosts aligned with their bodies and scans contact manifolds for ghost-versus-static
 * overlaps. It pushes tracked bodies out of static colliders and drains a queue of delayed block
 * placements. It also decides which chunks need static colliders from the tracked objects'
 * positions. Block place, block break and chunk load/unload events feed rebuild, load and unload
 * requests into the chunk manager and wake nearby sleeping bodies.
 */
package net.seltera;

import com.bulletphysics.collision.broadphase.Dispatcher;
import com.bulletphysics.collision.dispatch.CollisionFlags;
import com.bulletphysics.collision.dispatch.CollisionObject;
import com.bulletphysics.collision.dispatch.PairCachingGhostObject;
import com.bulletphysics.collision.narrowphase.ManifoldPoint;
import com.bulletphysics.collision.narrowphase.PersistentManifold;
import com.bulletphysics.dynamics.RigidBody;
import com.bulletphysics.linearmath.Transform;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.vecmath.Vector3f;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.level.ChunkEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.seltera.xbullet.init.XBullet;

/**
 * Subscribes the static handler methods below to the Forge event bus, so ticks, chunk events and
 * block events reach the manager without explicit registration; every handler returns early while
 * `isPhysicsActive()` is false.
 */
@Mod.EventBusSubscriber(modid = "xbullet", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class WorldCollisionManager {

    /**
     * Set lazily by `getInstance` and cleared in `shutdown`'s finally block, so a later
     * `getInstance` call creates a fresh, uninitialized manager.
     */
    private static WorldCollisionManager instance;

    // Core components
    private ChunkPhysicsManager chunkManager;
    /**
     * Holds the registered physics objects, reports whether they moved, and computes the set of
     * chunks within a block radius of them; both registration paths and the periodic movement
     * check feed `updateRequiredChunks` from it.
     */
    private final ObjectChunkTracker objectTracker = new ObjectChunkTracker();
    /**
     * Reverse lookup from a registered rigid body to its owning object; its keys define which
     * bodies count as registered, and the penetration scan rejects ghosts whose body is missing
     * here.
     */
    private final Map<RigidBody, PhysicsObject> bodyToObjectMap = new ConcurrentHashMap<>();
    /**
     * One ghost per registered body, sharing the body's collision shape; a concurrent map so
     * `updateGhostTransforms` can remove stale entries through its iterator while other threads
     * may register or unregister.
     */
    private final Map<RigidBody, PairCachingGhostObject> ghostObjectMap = new ConcurrentHashMap<>();

    // Configuration
    private int loadDistanceBlocks = 64;
    /**
     * Movement is checked once every this many `update` calls: with 5, calls 1 to 4 only increment
     * the counter and the 5th resets it to 0 and runs the check.
     */
    private int updateInterval = 5;
    private int tickCounter = 0;
    /**
     * Guards registration, unregistration, chunk scheduling and queueing; stays false if
     * `initialize` fails, so a later `initialize` call can retry.
     */
    private boolean isInitialized = false;

    // Block Placement Queue
    private final List<ScheduledBlockTick> blockPlacementQueue = Collections.synchronizedList(new ArrayList<>());
    /**
     * Caps how many due placements `processBlockPlacements` applies per call; extra due entries
     * wait for the next tick.
     */
    private static final int MAX_BLOCK_PLACEMENTS_PER_TICK = 10;

    // Penetration Correction Constants
    // The factor by which depth is multiplied to determine correction strength (0.0 to 1.0).
    private static final float PENETRATION_CORRECTION_FACTOR = 0.4f;
    // The maximum distance an object can be pushed out per tick. Prevents excessive corrections.
    private static final float MAX_PENETRATION_CORRECTION = 1.5f;
    // The minimum penetration depth to trigger a correction. Values smaller than this are ignored.
    private static final float MIN_PENETRATION_DEPTH = -0.005f;
    // The distance around a broken/placed block within which physics objects are woken up.
    private static final double BLOCK_UPDATE_ACTIVATION_RADIUS = 3.0;


    // Private constructor for singleton
    private WorldCollisionManager() {}

    // Singleton instance getter
    public static WorldCollisionManager getInstance() {
        // Double-checked creation: the unsynchronized test skips locking once the instance exists,
        // and the second test inside the lock stops two threads from both constructing one.
        if (instance == null) {
            synchronized (WorldCollisionManager.class) {
                if (instance == null) {
                    instance = new WorldCollisionManager();
                }
            }
        }
        return instance;
    }

    /**
     * Wakes up physics objects within the radius of a modified block.
     * This does not modify the block itself, only resets the activation state of nearby physics objects
     * so they can react to the new environment.
     *
     * @param level  The server level where the change occurred.
     * @param pos    The BlockPos of the placed or broken block.
     */
    private static void activateNearbyPhysicsObjects(ServerLevel level, BlockPos pos) {
        // All bodies are looked up through the server physics world by physics id; with no physics
        // world nothing can be woken, so the method logs and stops.
        PhysicsWorld physicsWorld = XBullet.getServerPhysicsWorld();
        if (physicsWorld == null) {
            XBullet.LOGGER.warn("Cannot activate nearby objects: PhysicsWorld is null.");
            return;
        }

        // Define a bounding box around the block that was just changed.
        AABB modificationArea = new AABB(pos).m_82400_(BLOCK_UPDATE_ACTIVATION_RADIUS);

        // Find all physics entities within that box.
        List<Entity> nearbyEntities = level.m_6249_((Entity) null, modificationArea, entity ->
                entity instanceof PhysicsObject && !entity.m_213877_()
        );

        // Only bodies that are found and currently inactive are activated and counted, so the
        // debug line reports how many were actually woken rather than how many entities matched.
        if (!nearbyEntities.isEmpty()) {
            int wokenCount = 0;
            for (Entity entity : nearbyEntities) {
                PhysicsObject physicsObject = (PhysicsObject) entity;
                RigidBody body = physicsWorld.getRigidBody(physicsObject.getPhysicsId());

                // Wake up the object by setting its state to active.
                if (body != null && !body.isActive()) {
                    // 'true' forces activation, ignoring deactivation timers.
                    body.activate(true);
                    wokenCount++;
                }
            }
            if (wokenCount > 0) {
                XBullet.LOGGER.debug("Activated {} physics objects near {}.", wokenCount, pos);
            }
        }
    }

    /**
     * Repeated calls after success only log a warning. A missing physics world or dynamics world
     * aborts before anything is changed.
     */
    public void initialize(PhysicsWorld physicsWorldContainer) {
        if (isInitialized) {
            XBullet.LOGGER.warn("[WorldCollisionManager] Already initialized.");
            return;
        }
        if (physicsWorldContainer == null || physicsWorldContainer.getDynamicsWorld() == null) {
            XBullet.LOGGER.error("[WorldCollisionManager] Initialization failed: Physics world not ready.");
            return;
        }

        XBullet.LOGGER.info("[WorldCollisionManager] Initializing...");
        // Block shape rules and the shape cache are reset before the chunk manager is built, so
        // colliders it creates use the registered defaults and no shapes left from an earlier
        // session.
        BlockPhysicsProperties.registerDefaults(); // Register shape creation logic
        BlockShapeFactory.clearCache(); // Start with a clean shape cache

        // Any exception from building the chunk manager leaves `isInitialized` false, so every
        // guarded method keeps doing nothing until initialization succeeds.
        try {
            // Initialize the manager responsible for static world colliders
            this.chunkManager = new ChunkPhysicsManager(physicsWorldContainer.getDynamicsWorld());
        } catch (IllegalArgumentException e) {
            XBullet.LOGGER.error("[WorldCollisionManager] Initialization failed: {}", e.getMessage());
            return; // Stop initialization if ChunkManager fails
        } catch (Exception e) {
            XBullet.LOGGER.error("[WorldCollisionManager] Unexpected error initializing ChunkPhysicsManager: {}", e.getMessage(), e);
            return; // Stop initialization on unexpected errors
        }

        this.isInitialized = true;
        XBullet.LOGGER.info("[WorldCollisionManager] Initialized successfully.");
    }

    /**
     * Does nothing unless initialized; otherwise it releases dynamic registrations first, then
     * static chunk colliders, then clears every map, cache and queue.
     */
    public void shutdown() {
        if (!isInitialized) return;
        XBullet.LOGGER.info("[WorldCollisionManager] Shutting down...");

        try {
            // Iterates a copy of the tracked objects because `unregisterPhysicsObjectInternal`
            // removes each one from the tracker during the loop.
            List<PhysicsObject> objectsToRemove = new ArrayList<>(objectTracker.trackedObjects);
            XBullet.LOGGER.info("[WorldCollisionManager] Unregistering {} tracked dynamic objects...", objectsToRemove.size());
            for(PhysicsObject obj : objectsToRemove) {
                // Use the internal unregister method to handle removal properly
                unregisterPhysicsObjectInternal(obj, findBodyForObject(obj)); // Pass the found body
            }
            // Cleared only after the loop because `unregisterPhysicsObjectInternal` returns
            // immediately when `isInitialized` is false, which would leave ghosts in the dynamics
            // world.
            isInitialized = false;

            if (chunkManager != null) {
                XBullet.LOGGER.info("[WorldCollisionManager] Clearing ChunkPhysicsManager...");
                chunkManager.clearAll(); // Release all static collider resources
                chunkManager = null;
            }

            objectTracker.clear();
            bodyToObjectMap.clear(); // Ensure maps are cleared
            ghostObjectMap.clear();
            BlockShapeFactory.clearCache(); // Clear the shape cache
            synchronized (blockPlacementQueue) {
                blockPlacementQueue.clear();
            }

        } catch (Exception e) {
            XBullet.LOGGER.error("[WorldCollisionManager] Error during shutdown: {}", e.getMessage(), e);
        } finally {
            // Runs even when shutdown throws, so the next `getInstance` always starts from a new
            // manager and `isPhysicsActive` reports false in the meantime.
            instance = null;
            XBullet.LOGGER.info("[WorldCollisionManager] Shutdown complete.");
        }
    }
    /**
     * Linear scan of the body map comparing values with `equals`, so its cost grows with the
     * number of registered bodies; returns null for a null or unregistered object.
     */
    private RigidBody findBodyForObject(PhysicsObject physObj) {
        if (physObj == null) return null;
        for (Map.Entry<RigidBody, PhysicsObject> entry : bodyToObjectMap.entrySet()) {
            if (physObj.equals(entry.getValue())) {
                return entry.getKey();
            }
        }
        return null;
    }
    // Internal registration logic
    private void registerPhysicsObjectInternal(PhysicsObject physObj, RigidBody body) {
        // Rejects null inputs and any call before initialization, so objects created before
        // `initialize` succeeds are never tracked.
        if (physObj == null || body == null || !isInitialized) {
            XBullet.LOGGER.warn("[WorldCollisionManager] Skipping registration: Object={}, Body={}, Initialized={}", physObj, body, isInitialized);
            return;
        }

        if (bodyToObjectMap.containsKey(body)) {
            XBullet.LOGGER.warn("[WorldCollisionManager] Attempted to register already registered body hash {} for object: {}", body.hashCode(), physObj.getPhysicsId());
            return;
        }
        // Static bodies are refused because static geometry is owned by the chunk manager, and the
        // penetration scan treats any static body as world geometry to push out of.
        if (body.isStaticObject()) {
            XBullet.LOGGER.error("[WorldCollisionManager] Cannot register a STATIC RigidBody ({}) as a dynamic PhysicsObject ({}). Use ChunkManager for static geometry.",
                    body.hashCode(), physObj.getPhysicsId());
            return;
        }

        // Order matters: the tracker must contain the object before `updateRequiredChunks`
        // computes the chunk set. If ghost creation is skipped, the object stays registered
        // without a ghost and never receives penetration correction.
        objectTracker.registerObject(physObj);
        bodyToObjectMap.put(body, physObj);
        createGhostObjectFor(body);
        updateRequiredChunks();
        XBullet.LOGGER.debug("[WorldCollisionManager] Registered physics object: {} with body hash: {}", physObj.getPhysicsId(), body.hashCode());
    }

    // Internal unregistration logic
    private void unregisterPhysicsObjectInternal(PhysicsObject physObj, RigidBody body) {
        // Returns early when not initialized, which is why `shutdown` unregisters before clearing
        // the flag.
        if (physObj == null || !isInitialized) return;

        // The tracker entry is removed even when no body can be found, so chunk requirements stop
        // counting the object in either case.
        objectTracker.unregisterObject(physObj);

        if (body == null) {
            body = findBodyForObject(physObj); // Find the body if not provided
        }

        // A body that was never registered or was already removed simply falls to the debug
        // branch; removal of the map entry and ghost is skipped.
        if (body != null) {
            bodyToObjectMap.remove(body);
            removeGhostObjectFor(body);
            XBullet.LOGGER.debug("[WorldCollisionManager] Unregistered physics object: {} with body hash: {}", physObj.getPhysicsId(), body.hashCode());
        } else {
            // Log if we couldn't find the body, maybe it wasn't registered properly or already removed
            XBullet.LOGGER.debug("[WorldCollisionManager] Unregistered physics object: {} (body not provided or found for removal)", physObj.getPhysicsId());
        }
        // Runs after the tracker entry is gone, so chunks needed only by this object are scheduled
        // for unload.
        updateRequiredChunks(); // Re-evaluate loaded chunks
    }


    /**
     * Skips when the body or its shape is null, a ghost already exists for it, or the physics
     * world or dynamics world is missing; each condition is logged as a separate flag.
     */
    private void createGhostObjectFor(RigidBody body) {
        PhysicsWorld physicsWorldContainer = XBullet.getServerPhysicsWorld(); // Get instance
        if (body == null || body.getCollisionShape() == null || ghostObjectMap.containsKey(body) || physicsWorldContainer == null || physicsWorldContainer.getDynamicsWorld() == null) {
            XBullet.LOGGER.warn("[WorldCollisionManager] Skipping ghost object creation for body hash {}. Conditions not met (BodyNull?={}, ShapeNull?={}, Exists?={}, PWNull?={}, DWNull?={})",
                    body != null ? body.hashCode() : "null",
                    body == null,
                    body != null && body.getCollisionShape() == null,
                    body != null && ghostObjectMap.containsKey(body),
                    physicsWorldContainer == null,
                    physicsWorldContainer != null && physicsWorldContainer.getDynamicsWorld() == null);
            return;
        }


        try {
            // The ghost reuses the body's collision shape instance, so it overlaps exactly where
            // the body does without building a second shape.
            PairCachingGhostObject ghost = new PairCachingGhostObject();
            ghost.setCollisionShape(body.getCollisionShape());
            Transform initialGhostTransform = new Transform();
            // Prefers the motion state's transform, the same source `updateGhostTransforms` reads
            // each tick, and falls back to the body's own world transform when there is no motion
            // state.
            if (body.getMotionState() != null) {
                body.getMotionState().getWorldTransform(initialGhostTransform);
            } else {
                body.getWorldTransform(initialGhostTransform);
            }
            if (!isValid(initialGhostTransform)) {
                XBullet.LOGGER.error("[WorldCollisionManager] Cannot create ghost object for body hash {}: Initial transform is invalid.", body.hashCode());
                return;
            }
            ghost.setWorldTransform(initialGhostTransform);
            // NO_CONTACT_RESPONSE makes the ghost generate contacts without pushing anything; the
            // penetration scan matches this exact flag value to recognise ghosts.
            ghost.setCollisionFlags(CollisionFlags.NO_CONTACT_RESPONSE);
            // The user pointer links the ghost back to its body, which the penetration scan reads
            // to find which body to move.
            ghost.setUserPointer(body);
            physicsWorldContainer.getDynamicsWorld().addCollisionObject(ghost, CollisionFilters.GHOST_FILTER, CollisionFilters.GHOST_MASK);
            ghostObjectMap.put(body, ghost);
            XBullet.LOGGER.debug("[WorldCollisionManager] Created ghost object for body hash {}", body.hashCode());
        } catch (Exception e) {
            XBullet.LOGGER.error("[WorldCollisionManager] Error creating ghost object for body hash {}: {}", body.hashCode(), e.getMessage(), e);
        }
    }
    /**
     * Checks only the translation for NaN or infinity; the rotation basis is only tested for null,
     * not for its values.
     */
    private boolean isValid(Transform transform) {
        if (transform == null || transform.origin == null || transform.basis == null) return false;
        Vector3f origin = transform.origin;
        return !Float.isNaN(origin.x) && !Float.isNaN(origin.y) && !Float.isNaN(origin.z) &&
                !Float.isInfinite(origin.x) && !Float.isInfinite(origin.y) && !Float.isInfinite(origin.z);
    }

    /**
     * Returns before touching the map when the physics world or dynamics world is unavailable, so
     * in that case the ghost entry remains until `shutdown` clears the maps.
     */
    private void removeGhostObjectFor(RigidBody body) {
        PhysicsWorld physicsWorldContainer = XBullet.getServerPhysicsWorld(); // Get instance

        if (body == null || physicsWorldContainer == null || physicsWorldContainer.getDynamicsWorld() == null) return;

        // Removing from the map first means the ghost is forgotten even if removal from the
        // dynamics world then throws.
        PairCachingGhostObject ghost = ghostObjectMap.remove(body);

        if (ghost != null) {
            try {
                physicsWorldContainer.getDynamicsWorld().removeCollisionObject(ghost);
                XBullet.LOGGER.debug("[WorldCollisionManager] Removed ghost object for body hash {}", body.hashCode());
            } catch (Exception e) {
                XBullet.LOGGER.error("[WorldCollisionManager] Error removing ghost object from DynamicsWorld for body hash {}: {}", body.hashCode(), e.getMessage());
            }
        }
    }

    // Called from the server tick event handler
    public void update(Level level) {
        // The m_5776_ test and a missing chunk manager both stop the whole tick, including ghost
        // syncing and queue processing.
        if (!isInitialized || level == null || level.m_5776_() || chunkManager == null) return;

        // Movement is checked only every `updateInterval` calls, but chunk requirements are
        // recomputed only when the tracker reports movement, which keeps the set comparisons off
        // most ticks.
        tickCounter++;
        if (tickCounter >= updateInterval) {
            tickCounter = 0;
            if (objectTracker.updatePositionsAndCheckMovement()) {
                updateRequiredChunks();
            }
        }
        // Ghosts are moved to their bodies' current transforms before the penetration scan reads
        // contact manifolds. Block placements run before `processQueue`, so rebuilds scheduled by
        // placed blocks are already queued when the chunk manager runs in the same call.
        updateGhostTransforms();
        checkAndFixPenetrations();
        processBlockPlacements(level);
        // Errors from the chunk manager are logged and contained so one failing chunk does not
        // stop later ticks.
        try {
            chunkManager.processQueue(level);
        } catch (Exception e) {
            XBullet.LOGGER.error("[WorldCollisionManager] Error during chunkManager.processQueue: {}", e.getMessage(), e);
        }
    }

    /**
     * Walks every ghost, dropping stale entries and copying each live body's motion-state
     * transform onto its ghost.
     */
    private void updateGhostTransforms() {
        Iterator<Map.Entry<RigidBody, PairCachingGhostObject>> iterator = ghostObjectMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<RigidBody, PairCachingGhostObject> entry = iterator.next();
            RigidBody body = entry.getKey();
            PairCachingGhostObject ghost = entry.getValue();

            // An entry is stale when either side is null, the body has left the world, or the body
            // has no motion state; bodies without a motion state are dropped here because only the
            // motion state is read below.
            if (body == null || ghost == null || !body.isInWorld() || body.getMotionState() == null) {
                XBullet.LOGGER.warn("[WorldCollisionManager] Removing potentially stale ghost entry for body hash {} (BodyNull?={}, GhostNull?={}, NotInWorld?={}, NoMotionState?={})",
                        body != null ? body.hashCode() : "null",
                        body == null,
                        ghost == null,
                        body != null && !body.isInWorld(),
                        body != null && body.getMotionState() == null);
                if (ghost != null && XBullet.getServerPhysicsWorld() != null && XBullet.getServerPhysicsWorld().getDynamicsWorld() != null) {
                    try { XBullet.getServerPhysicsWorld().getDynamicsWorld().removeCollisionObject(ghost); } catch (Exception ignored) {}
                }
                // Removing through the iterator is allowed on the concurrent map and drops only
                // the ghost entry; the body's registration in the tracker and body map stays.
                iterator.remove();
                continue;
            }
            try {
                Transform currentTransform = new Transform();
                // A non-finite transform leaves the ghost at its previous position for this tick
                // rather than moving it to NaN or infinite coordinates.
                body.getMotionState().getWorldTransform(currentTransform);
                if (isValid(currentTransform)) {
                    ghost.setWorldTransform(currentTransform);
                } else {
                    XBullet.LOGGER.error("[WorldCollisionManager] Invalid transform detected for body hash {}, skipping ghost update.", body.hashCode());
                }
            } catch (Exception e) {
                XBullet.LOGGER.error("[WorldCollisionManager] Error updating ghost transform for body hash {}: {}", body.hashCode(), e.getMessage(), e);
            }
        }
    }

    /**
     * Compares the chunks the tracked objects need against those already loaded or queued, then
     * schedules only the differences.
     */
    private void updateRequiredChunks() {
        if (!isInitialized || chunkManager == null) return;

        // Required chunks are those within `loadDistanceBlocks` (64 by default) of tracked
        // objects, as computed by the tracker.
        Set<ChunkPos> requiredChunks = this.objectTracker.calculateRequiredChunks(this.loadDistanceBlocks);
        // Chunks already queued for load or rebuild count as present, so they are not scheduled
        // twice; the pending queues are read under their own locks.
        Set<ChunkPos> loadedOrLoadingChunks = new java.util.HashSet<>(chunkManager.chunkColliders.keySet());
        synchronized(chunkManager.chunksToLoad) { loadedOrLoadingChunks.addAll(chunkManager.chunksToLoad); }
        synchronized(chunkManager.chunksToRebuild) { loadedOrLoadingChunks.addAll(chunkManager.chunksToRebuild); }

        Set<ChunkPos> chunksNeedingLoad = new java.util.HashSet<>();
        for(ChunkPos pos : requiredChunks) {
            // A required chunk that is pending unload is not scheduled for load here; it is left
            // to whatever the chunk manager does with its unload queue.
            if (!loadedOrLoadingChunks.contains(pos) && !chunkManager.isChunkPendingUnload(pos)) {
                chunksNeedingLoad.add(pos);
            }
        }

        Set<ChunkPos> chunksNeedingUnload = new java.util.HashSet<>();
        // Only chunks that already have colliders are candidates for unload; chunks still waiting
        // in the load queue are not cancelled by this pass.
        for(ChunkPos loadedPos : chunkManager.chunkColliders.keySet()) {
            if (!requiredChunks.contains(loadedPos)) {
                chunksNeedingUnload.add(loadedPos);
            }
        }

        for (ChunkPos pos : chunksNeedingLoad) {
            chunkManager.scheduleLoad(pos);
        }
        for (ChunkPos pos : chunksNeedingUnload) {
            chunkManager.scheduleUnload(pos);
        }
    }

    /**
     * For each dispatcher manifold between one of this manager's ghosts and a static rigid body,
     * averages the penetrating contact normals and moves the ghost's body out along them by a
     * capped fraction of the deepest penetration.
     */
    private void checkAndFixPenetrations() {
        PhysicsWorld physicsWorldContainer = XBullet.getServerPhysicsWorld();

        if (!isInitialized || physicsWorldContainer == null || physicsWorldContainer.getDynamicsWorld() == null) {
            return;
        }

        Dispatcher dispatcher = physicsWorldContainer.getDynamicsWorld().getDispatcher();
        if (dispatcher == null) return;

        // The manifold count is read once; the loop assumes the dispatcher does not change while
        // this method runs.
        int numManifolds = dispatcher.getNumManifolds();

        // Each manifold holds contacts for one pair of collision objects, so each pair is
        // corrected at most once per call.
        for (int i = 0; i < numManifolds; i++) {
            PersistentManifold manifold = dispatcher.getManifoldByIndexInternal(i);
            if (manifold == null || manifold.getNumContacts() == 0) continue;

            // Use CollisionObject references to check flags and types
            CollisionObject objA = (CollisionObject) manifold.getBody0();
            CollisionObject objB = (CollisionObject) manifold.getBody1();


            // Check if one is a ghost and the other is a static RigidBody
            if (objA == null || objB == null) continue;

            // The three locals end non-null together only for a valid pair: a ghost found in
            // `ghostObjectMap` whose user pointer is a body found in `bodyToObjectMap`, touching a
            // rigid body whose flags equal exactly STATIC_OBJECT.
            PairCachingGhostObject ghost = null;
            RigidBody ghostBody = null;
            RigidBody staticBody = null;

            // Try to identify the ghost/static pair using types and collision flags
            // Check A is ghost, B is static RigidBody

            if (objA.getCollisionFlags() == CollisionFlags.NO_CONTACT_RESPONSE &&  objA instanceof PairCachingGhostObject &&  objB.getCollisionFlags() == CollisionFlags.STATIC_OBJECT &&  objB instanceof RigidBody) {
                ghost = (PairCachingGhostObject) objA;
                // Checking the ghost is one of this manager's values excludes ghost objects
                // created elsewhere that share the same flag; `containsValue` scans the whole map.
                if (ghost.getUserPointer() instanceof RigidBody && ghostObjectMap.containsValue(ghost)) {
                    ghostBody = (RigidBody) ghost.getUserPointer();
                    if (bodyToObjectMap.containsKey(ghostBody)) {
                        staticBody = (RigidBody) objB;
                    } else {
                        ghostBody = null; // Pointer not in map, invalid ghost
                    }
                } else {
                    ghost = null; // Not our ghost
                }
                // Check B is ghost, A is static RigidBody

            } else if (objB.getCollisionFlags() == CollisionFlags.NO_CONTACT_RESPONSE &&  objB instanceof PairCachingGhostObject &&  objA.getCollisionFlags() == CollisionFlags.STATIC_OBJECT &&  objA instanceof RigidBody) {
                ghost = (PairCachingGhostObject) objB;
                if (ghost.getUserPointer() instanceof RigidBody && ghostObjectMap.containsValue(ghost)) {
                    ghostBody = (RigidBody) ghost.getUserPointer();
                    if (bodyToObjectMap.containsKey(ghostBody)) {
                        staticBody = (RigidBody) objA;
                    } else {
                        ghostBody = null; // Pointer not in map, invalid ghost
                    }
                } else {
                    ghost = null; //Not our ghost
                }
            }

            // `staticBody` is set only after every check in the matching branch passed, so
            // `ghostBody` is non-null past this point.
            if (staticBody == null) continue; // Not a ghost-static pair

            // We found a ghost-static pair, check if the tracked body behind the ghost is active
            if (!ghostBody.isActive()) continue; // Ignore inactive objects

            // `maxDepth` starts at 0 and only moves more negative, so it ends as the deepest
            // penetrating contact; contacts no deeper than -0.005 do not contribute.
            float maxDepth = 0.0f;
            Vector3f totalNormal = new Vector3f();
            int contactPointsCount = 0;

            for (int j = 0; j < manifold.getNumContacts(); j++) {
                ManifoldPoint pt = manifold.getContactPoint(j);

                float distance = pt.getDistance(); // Negative means penetration
                // The threshold is negative: a distance of -0.003 is ignored as touching, while
                // -0.2 counts as penetration.
                if (distance < MIN_PENETRATION_DEPTH) { // Use the constant
                    maxDepth = Math.min(maxDepth, distance); // Find most negative depth

                    Vector3f normalOnB = new Vector3f(pt.normalWorldOnB);
                    // Flip the normal when the static body is objA, so it always points away from the static body.
                    if (objA == staticBody) {
                        normalOnB.negate();
                    }

                    totalNormal.add(normalOnB);
                    contactPointsCount++;
                }
            }

            // With no qualifying contacts the pair is left alone. Otherwise the summed normals are
            // normalised, so the push direction is the average of the contact directions
            // regardless of how many contacts there were.
            if (contactPointsCount > 0) {
                totalNormal.normalize(); // Normalize the average direction

                // Correction distance: proportional to the deepest penetration, capped
                float correctionAmount = Math.min(Math.abs(maxDepth) * PENETRATION_CORRECTION_FACTOR, MAX_PENETRATION_CORRECTION);

                // The correction vector: push the tracked body along the totalNormal
                Vector3f correctionVector = new Vector3f(totalNormal);
                // Example: deepest contact -0.5 gives 0.5 × 0.4 = 0.2 units of push; depth -5.0
                // gives 2.0, which the 1.5 cap reduces to 1.5.
                correctionVector.scale(correctionAmount);

                // Calculate the new desired transform for the tracked body
                Transform worldTransform = ghostBody.getWorldTransform(new Transform()); // Gets a copy

                // Only the translation changes; rotation is kept, and the push applies to the
                // tracked body, not the ghost.
                worldTransform.origin.add(correctionVector); // Apply correction to origin

                // --- NaN Check & Apply Transform ---
                if (isValid(worldTransform)) {
                    // Both the body and its motion state are updated, because
                    // `updateGhostTransforms` reads the motion state and would otherwise move the
                    // ghost back next tick.
                    ghostBody.setWorldTransform(worldTransform);              // Sets internal physics state
                    if (ghostBody.getMotionState() != null) {
                        ghostBody.getMotionState().setWorldTransform(worldTransform); // Sync MotionState
                    }
                    // Forced activation keeps a corrected body from staying asleep inside geometry
                    // after it has been moved.
                    ghostBody.activate(true);

                    // On a large correction, queue a block placement next to the object
                    if (correctionAmount > 0.8f) {
                        // Reached only when the push exceeds 0.8, which needs a depth deeper than
                        // 2.0 (0.8 / 0.4); pushes are at most 1.5, so this covers depths from just
                        // over 2.0 upward.
                        PhysicsObject physObj = bodyToObjectMap.get(ghostBody);
                        ServerLevel serverLevel = XBullet.getServerLevel();
                        if (physObj != null && serverLevel != null) {
                            Vector3f penetrationPoint = new Vector3f(worldTransform.origin); // Simplified: use the tracked body's origin as penetration point

                            // The placement point is 1.1 units from the body's corrected origin,
                            // opposite the push direction, i.e. back toward the static geometry it
                            // was pushed out of.
                            Vector3f placementAxis = new Vector3f(totalNormal);
                            placementAxis.scale(-1.1f); // Step back against the push direction

                            Vector3f placementPoint = new Vector3f(penetrationPoint);
                            placementPoint.add(placementAxis);

                            BlockPos pos = BlockPos.m_274561_(placementPoint.x, placementPoint.y, placementPoint.z);
                            // Goes through the static queue path with a delay of 1, so the block
                            // is written during a later tick's `processBlockPlacements`, not while
                            // manifolds are being scanned.
                            createBlockWithDelay(serverLevel, pos, Blocks.f_50493_, 1);
                        }
                    }
                } else {
                    XBullet.LOGGER.error("[WorldCollisionManager] NaN or Infinite detected in penetration correction for body hash {}, correction skipped.", ghostBody.hashCode());
                }
            }
        }
    }


    /**
     * Requests are dropped before initialization, with a null position or block, or outside
     * heights -64 to 320 inclusive; a negative delay is clamped to 0.
     */
    private void queueBlockPlacement(BlockPos pos, Block blockType, int delayTicks) {
        if (!isInitialized || pos == null || blockType == null) return;
        if (pos.m_123342_() < -64 || pos.m_123342_() > 320) return;
        synchronized (blockPlacementQueue) {
            // The queue is capped at 200 entries; requests beyond that are dropped with a warning
            // rather than blocking.
            if (blockPlacementQueue.size() < 200) {
                blockPlacementQueue.add(new ScheduledBlockTick(pos, blockType, Math.max(0, delayTicks)));
            } else XBullet.LOGGER.warn("[WorldCollisionManager] Block placement queue full (size {}), dropping request for {}", blockPlacementQueue.size(), pos);
        }
    }

    /**
     * Under the queue lock, splits entries into up to 10 due placements and everything else, then
     * applies the due placements outside the lock so world writes do not hold it.
     */
    private void processBlockPlacements(Level level) {
        if (level == null || level.m_5776_() || blockPlacementQueue.isEmpty()) return;
        List<ScheduledBlockTick> placementsToMakeNow = new ArrayList<>();
        List<ScheduledBlockTick> placementsStillWaiting = new ArrayList<>();
        int placementsMadeThisTick = 0;

        // Every entry is removed while iterating and the ones still waiting are appended again
        // afterwards, so the queue ends holding only the deferred entries and null entries are
        // discarded.
        synchronized (blockPlacementQueue) {
            Iterator<ScheduledBlockTick> iterator = blockPlacementQueue.iterator();
            while (iterator.hasNext()) {
                ScheduledBlockTick placement = iterator.next();
                if (placement == null) { iterator.remove(); continue; }

                // An entry is due once `ticksRemaining` is 0 or less. Due entries past the
                // per-tick limit are kept unchanged, while undue entries are replaced by the
                // result of `tick()`.
                if (placement.ticksRemaining <= 0) {
                    if (placementsMadeThisTick < MAX_BLOCK_PLACEMENTS_PER_TICK) {
                        placementsToMakeNow.add(placement);
                        iterator.remove();
                        placementsMadeThisTick++;
                    } else { placementsStillWaiting.add(placement); iterator.remove(); }
                } else { placementsStillWaiting.add(placement.tick()); iterator.remove(); }
            }
            blockPlacementQueue.addAll(placementsStillWaiting);
        }

        // Runs without the queue lock, so new requests can be queued while blocks are being
        // written.
        for (ScheduledBlockTick placement : placementsToMakeNow) {
            try {
                // Both m_46749_ and m_46739_ must pass for the position, otherwise the request is
                // dropped rather than retried.
                if (!level.m_46749_(placement.position) || !level.m_46739_(placement.position)) continue;
                BlockState existingState = level.m_8055_(placement.position);
                // Placement happens only when the existing state passes m_247087_ or m_60795_;
                // otherwise the request is discarded silently.
                if (existingState.m_247087_() || existingState.m_60795_()) {
                    level.m_7731_(placement.position, placement.blockType.m_49966_(), 11);
                    ChunkPos chunkPos = new ChunkPos(placement.position);
                    // The chunk holding the new block is rebuilt so its static colliders include
                    // it.
                    if (chunkManager != null) chunkManager.scheduleRebuild(chunkPos);
                }
            } catch (Exception e) { XBullet.LOGGER.error("[WorldCollisionManager] Error processing block placement request at {}: {}", placement.position, e.getMessage(), e); }
        }
    }

    /**
     * Steps down one block at a time for up to `maxDistance` positions; for example with
     * `maxDistance` 3 it tests the start and the two blocks below. A `maxDistance` of 0 or less
     * returns `startPos` at once.
     */
    public BlockPos findGroundBelow(Level level, BlockPos startPos, int maxDistance) {
        if (level == null || startPos == null || level.m_5776_()) return startPos;
        BlockPos.MutableBlockPos currentPos = new BlockPos.MutableBlockPos(startPos.m_123341_(), startPos.m_123342_(), startPos.m_123343_());
        int minY = level.m_141937_();
        for (int i = 0; i < maxDistance; i++) {
            // Hitting the level's minimum height or a position failing m_46749_ ends the search
            // with the unchanged start position.
            if (currentPos.m_123342_() < minY || !level.m_46749_(currentPos)) return startPos;
            BlockState state = level.m_8055_(currentPos);
            // A block matches when m_60804_ holds, m_60795_ does not, and its m_60812_ shape is
            // not m_83281_; the result is `currentPos.m_7949_()` taken from that matching
            // position.
            if (state.m_60804_(level, currentPos) && !state.m_60795_() && !state.m_60812_(level, currentPos).m_83281_()) {
                return currentPos.m_7949_();
            }
            currentPos.m_122173_(Direction.DOWN);
        }
        // No match within range also yields the start position, so callers cannot tell a failed
        // search from ground found at `startPos`.
        return startPos;
    }

    /**
     * Builds a one-line summary such as "<tracker info>, <chunk info>, Ghosts: 3, BlockQ: 0"; the
     * queue size is read under its lock.
     */
    public String getDebugInfo() {
        String chunkInfo = (chunkManager != null) ? chunkManager.getDebugInfo() : "ChunkMgr: null";
        String objectInfo = (objectTracker != null) ? objectTracker.getDebugInfo() : "ObjTracker: null";
        String ghostInfo = String.format("Ghosts: %d", ghostObjectMap.size());
        String queueInfo; synchronized(blockPlacementQueue) { queueInfo = String.format("BlockQ: %d", blockPlacementQueue.size()); }
        return String.format("%s, %s, %s, %s", objectInfo, chunkInfo, ghostInfo, queueInfo);
    }

    // --- Static Accessors ---

    public static void initializeManager(PhysicsWorld physicsWorldContainer) {
        // Creates the instance if needed and then initializes it; a failed initialization leaves
        // the instance in place but inactive.
        getInstance().initialize(physicsWorldContainer);
    }
    public static void shutdownManager() {
        // Checks the field directly so shutting down when nothing exists does not create a new
        // instance.
        if (instance != null) {
            getInstance().shutdown();
        }
    }
    // Static method to register objects after body creation
    public static void registerPhysicsObjectWithBody(PhysicsObject obj, RigidBody body) {
        // Entry point after a body has been created, so the ghost can copy its shape and
        // transform.
        getInstance().registerPhysicsObjectInternal(obj, body);
    }
    // Static method to unregister objects (e.g., when entity is removed)
    public static void unregisterPhysicsObjectWithBody(PhysicsObject obj, RigidBody body) {
        // A null body is allowed; the internal method then searches the body map for it.
        getInstance().unregisterPhysicsObjectInternal(obj, body);
    }

    /**
     * The static entry points return without queueing when called on the side where m_5776_ is
     * true or while physics is inactive.
     */
    public static void createBlock(Level level, BlockPos pos, Block blockType) {
        if (level == null || level.m_5776_() || !isPhysicsActive()) return;
        getInstance().queueBlockPlacement(pos, blockType, 0);
    }
    public static void createBlockWithDelay(Level level, BlockPos pos, Block blockType, int delayTicks) {
        if (level == null || level.m_5776_() || !isPhysicsActive()) return;
        getInstance().queueBlockPlacement(pos, blockType, delayTicks);
    }
    /**
     * Falls back to returning `startPos` under the same conditions that block block creation.
     */
    public static BlockPos findGround(Level level, BlockPos startPos, int maxDistance) {
        if (level == null || level.m_5776_() || !isPhysicsActive()) return startPos;
        return getInstance().findGroundBelow(level, startPos, maxDistance);
    }
    /**
     * Calls `getInstance`, so after shutdown this creates a new uninitialized instance and returns
     * false.
     */
    public static boolean isPhysicsChunkLoaded(ChunkPos chunkPos) {
        WorldCollisionManager inst = getInstance();
        return inst.isInitialized && inst.chunkManager != null && inst.chunkManager.isChunkLoaded(chunkPos);
    }
    /**
     * Checks the field before calling `getInstance`, so this query never creates an instance.
     */
    public static boolean isPhysicsActive() {
        return instance != null && getInstance().isInitialized;
    }
    /**
     * Returns the fixed text "WCM Inactive" instead of creating or reading an inactive manager.
     */
    public static String getManagerDebugInfo() {
        if (!isPhysicsActive()) return "WCM Inactive";
        return getInstance().getDebugInfo();
    }

    // --- Event Handlers ---
    // Subscribe to the server tick event to run the update logic each server tick.
    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Runs once per server tick at END. Exceptions from `update` are logged here so they do
        // not leave the event handler.
        if (event.phase == TickEvent.Phase.END && event.getServer() != null && isPhysicsActive()) {
            // Only the level returned by m_129783_ is passed to `update`; other levels get no
            // ghost sync, penetration correction or queue processing.
            ServerLevel level = event.getServer().m_129783_();
            if (level != null) {
                try {
                    getInstance().update(level);
                } catch (Exception e) {
                    XBullet.LOGGER.error("[WorldCollisionManager] Uncaught exception during update tick: {}", e.getMessage(), e);
                }
            }
        }
    }

    // Subscribe to the event that fires when a chunk is unloaded from the world.
    @SubscribeEvent
    public static void onChunkUnload(ChunkEvent.Unload event) {
        // Get the level associated with the event
        LevelAccessor levelAccessor = event.getLevel();
        // Ensure it's a server-side Level and physics is active
        if (!isPhysicsActive() || !(levelAccessor instanceof Level) || levelAccessor.m_5776_()) return;
        // Chunks unloaded by the game lose their colliders regardless of whether tracked objects
        // still need them; `updateRequiredChunks` may request them again later.
        ChunkPos pos = event.getChunk().m_7697_();
        ChunkPhysicsManager manager = getInstance().chunkManager;
        if (manager != null) manager.scheduleUnload(pos);
    }

    /**
     * A chunk loaded by the game gets colliders only if it is within the required set computed on
     * the spot from the tracker.
     */
    @SubscribeEvent
    public static void onChunkLoad(ChunkEvent.Load event) {
        // Get the level associated with the event
        LevelAccessor levelAccessor = event.getLevel();
        // We only care about server-side level (Level) for physics
        if (!isPhysicsActive() || !(levelAccessor instanceof Level) || levelAccessor.m_5776_()) return;
        // Get the ChunkPos from the event's chunk object
        ChunkPos pos = event.getChunk().m_7697_();
        WorldCollisionManager inst = getInstance();
        // The required set is recomputed for every chunk-load event, so its cost scales with how
        // many chunks load.
        Set<ChunkPos> required = inst.objectTracker.calculateRequiredChunks(inst.loadDistanceBlocks);
        ChunkPhysicsManager manager = inst.chunkManager;
        if (manager != null && required.contains(pos)) manager.scheduleLoad(pos);
    }

    /**
     * Placing a block rebuilds its chunk's colliders and wakes sleeping bodies near it so they
     * react to the new shape.
     */
    @SubscribeEvent
    public static void onBlockPlace(BlockEvent.EntityPlaceEvent event) {
        // Get the level associated with the event
        LevelAccessor levelAccessor = event.getLevel();
        // Check if the event is cancelled or if the level is not a server-side world
        if (event.isCanceled() || !(levelAccessor instanceof ServerLevel) || !isPhysicsActive()) return;

        // Cast to ServerLevel for activation logic
        final ServerLevel serverLevel = (ServerLevel) levelAccessor;
        BlockPos pos = event.getPos();
        ChunkPos chunkPos = new ChunkPos(pos);

        // Schedule chunk rebuild
        WorldCollisionManager inst = getInstance();
        // Only the chunk containing the position is rebuilt, even when the block sits on a chunk
        // edge.
        if (inst.chunkManager != null) inst.chunkManager.scheduleRebuild(chunkPos);

        // Run after scheduling so woken bodies are active once the rebuilt colliders appear.
        activateNearbyPhysicsObjects(serverLevel, pos);
    }

    /**
     * Breaking a block mirrors placement: the chunk is rebuilt and nearby sleeping bodies are
     * woken so they can fall into the gap.
     */
    @SubscribeEvent
    public static void onBlockBreak(BlockEvent.BreakEvent event) {
        // Get the level associated with the event
        LevelAccessor levelAccessor = event.getLevel();
        // Check if the event is cancelled or if the level is not a server-side world
        if (event.isCanceled() || !(levelAccessor instanceof ServerLevel) || !isPhysicsActive()) return;

        // Cast to ServerLevel for activation logic
        final ServerLevel serverLevel = (ServerLevel) levelAccessor;
        BlockPos pos = event.getPos();
        ChunkPos chunkPos = new ChunkPos(pos);

        // Schedule chunk rebuild
        WorldCollisionManager inst = getInstance();
        // The rebuild is queued and applied in a later `processQueue` call.
        if (inst.chunkManager != null) inst.chunkManager.scheduleRebuild(chunkPos);

        // Woken bodies stay active through their deactivation timers, covering the ticks until the
        // chunk rebuild is processed.
        activateNearbyPhysicsObjects(serverLevel, pos);
    }
}
