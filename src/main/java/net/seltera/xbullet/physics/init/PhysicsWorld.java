/*
 * Runs a Bullet PhysicsSpace on its own daemon thread: run creates the space, then loops through
 * draining commands, stepping and syncing state until shouldRun clears. Other threads reach the
 * space only through a concurrent command queue (queueCommand and execute), which is drained
 * before each step, so their changes land between steps. After each step an
 * UpdatePhysicsStateCommand runs directly, and the synced maps expose per-UUID transforms,
 * velocities and active flags to readers on other threads. The lifecycle is getInstance, then
 * initialize to start the thread, then stop to clear the flag, interrupt and join. The thread's
 * exit path calls cleanupInternal, which empties every map and destroys the space.
 */
package net.seltera.xbullet.physics.init;

import com.jme3.bullet.PhysicsSpace;
import com.jme3.bullet.SolverInfo;
import com.jme3.bullet.collision.PhysicsCollisionObject;
import com.jme3.bullet.joints.PhysicsJoint;
import com.jme3.bullet.objects.PhysicsGhostObject;
import com.jme3.bullet.objects.PhysicsRigidBody;
import com.jme3.math.Transform;
import com.jme3.math.Vector3f;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.annotation.Nullable;

import net.minecraft.world.level.ChunkPos;
import net.seltera.xbullet.init.XBullet;
import net.seltera.xbullet.physics.collision.chunkcollison.collision.VerticalChunkPos;
import net.seltera.xbullet.physics.init.commands.RunTaskCommand;
import net.seltera.xbullet.physics.init.commands.UpdatePhysicsStateCommand;
import net.seltera.xbullet.physics.object.physicsobject.IPhysicsObject;

public class PhysicsWorld implements Runnable {

    /**
     * The group constants are single bits 1, 2, 4 and 8, so they can be OR-ed together into the
     * masks below.
     */
    public static final short COLLIDE_GROUP_DEFAULT = 1;
    public static final short COLLIDE_GROUP_STATIC = 2;
    public static final short COLLIDE_GROUP_DYNAMIC = 4;
    public static final short COLLIDE_GROUP_GHOST = 8;
    /**
     * 15 = 1|2|4|8: every group is included.
     */
    public static final short COLLIDE_MASK_DYNAMIC = 15;
    /**
     * 13 = 1|4|8: default, dynamic and ghost, but not STATIC itself, so terrain bodies leave each
     * other out.
     */
    public static final short COLLIDE_MASK_STATIC = 13;
    /**
     * 7 = 1|2|4: default, static and dynamic, but not GHOST.
     */
    public static final short COLLIDE_MASK_GHOST = 7;
    public static final short COLLIDE_MASK_DEFAULT = 15;
    /**
     * -1 as a short has all 16 bits set, so it covers every group.
     */
    public static final short COLLIDE_ALL = -1;

    /**
     * volatile so the double-checked locking in getInstance publishes a fully built instance.
     */
    public static volatile PhysicsWorld serverPhysicsWorld;

    /**
     * Any thread may offer; only the physics loop polls and executes, apart from clears in stop
     * and cleanup.
     */
    private final Queue<ICommand> commandQueue = new ConcurrentLinkedQueue<>();
    private volatile Thread physicsThread;

    /**
     * Assigned on the physics thread, in run and in cleanupInternal; it is null before the thread
     * starts and after cleanup destroys the space.
     */
    private PhysicsSpace dynamicsWorld;

    private final Map<UUID, PhysicsRigidBody> rigidBodies = new ConcurrentHashMap<>();
    private final Map<UUID, IPhysicsObject> physicsObjectsMap = new ConcurrentHashMap<>();
    private final Map<ChunkPos, PhysicsRigidBody> staticChunkBodies = new ConcurrentHashMap<>();
    /**
     * Terrain bodies keyed by section; AddTerrainBodyCommand and ChunkCollisions read and write it
     * through the getter.
     */
    private final Map<VerticalChunkPos, PhysicsRigidBody> physicsTerrainBodies = new ConcurrentHashMap<>();

    /**
     * Length of one loop period: at 60 Hz that is 1_000_000_000 / 60 = 16_666_666 ns.
     */
    private final long simulationTickNanos;
    /**
     * Stop flag written by initialize and stop and read by the loop on every pass; volatile so the
     * loop sees the change without locking.
     */
    private volatile boolean shouldRun = false;

    private static final int DEFAULT_SIMULATION_HZ = 60;

    /**
     * Per-UUID state for readers outside the physics thread; the getters return null for an id
     * that has no entry yet.
     */
    private final Map<UUID, Transform> syncedTransforms = new ConcurrentHashMap<>();
    private final Map<UUID, Vector3f> syncedLinearVelocities = new ConcurrentHashMap<>();
    private final Map<UUID, Vector3f> syncedAngularVelocities = new ConcurrentHashMap<>();
    private final Map<UUID, Boolean> syncedActiveStates = new ConcurrentHashMap<>();

    public PhysicsWorld() {
        this(DEFAULT_SIMULATION_HZ);
    }

    public PhysicsWorld(int simulationFrequencyHz) {
        // A zero or negative frequency falls back to 60 Hz instead of dividing by zero; 20 Hz
        // would give 50_000_000 ns.
        if (simulationFrequencyHz <= 0) {
            simulationFrequencyHz = DEFAULT_SIMULATION_HZ;
        }
        this.simulationTickNanos = 1_000_000_000L / simulationFrequencyHz;
        XBullet.LOGGER.debug("PhysicsWorld initialized with simulation frequency {} Hz ({} ns/tick).", simulationFrequencyHz, simulationTickNanos);
    }

    public static PhysicsWorld getInstance() {
        // The first check skips locking once the instance exists; the second stops two racing
        // threads from each creating one. This only constructs the world and does not start its
        // thread.
        if (serverPhysicsWorld == null) {
            synchronized (PhysicsWorld.class) {
                if (serverPhysicsWorld == null) {
                    serverPhysicsWorld = new PhysicsWorld();
                }
            }
        }
        return serverPhysicsWorld;
    }

    public void initialize() {
        // Only a live thread blocks a restart; after stop clears the reference, initialize starts
        // a fresh thread, and its run builds a new space.
        if (physicsThread != null && physicsThread.isAlive()) {
            XBullet.LOGGER.warn("PhysicsWorld already initialized.");
            return;
        }
        // The flag is set before start so the new thread's loop does not see false and exit at
        // once.
        shouldRun = true;
        physicsThread = new Thread(this, "XBullet-Physics-Thread");
        // As a daemon the physics thread does not keep the JVM alive at shutdown.
        physicsThread.setDaemon(true);
        physicsThread.setPriority(Thread.NORM_PRIORITY);
        physicsThread.start();
        XBullet.LOGGER.info("PhysicsThread starting.");
    }

    @Override
    public void run() {
        String threadName = Thread.currentThread().getName();
        XBullet.LOGGER.info("PhysicsThread [{}] started.", threadName);

        try {
            // The space is built on the physics thread itself, the same thread that steps it and
            // later destroys it.
            dynamicsWorld = new PhysicsSpace(PhysicsSpace.BroadphaseType.DBVT);
            dynamicsWorld.setGravity(new Vector3f(0f, -9.81f, 0f));

            SolverInfo solverInfo = dynamicsWorld.getSolverInfo();
            // Solver tuning: 15 constraint iterations, and split impulse, which resolves
            // penetration in a separate pass so that push-out does not add velocity to the bodies.
            solverInfo.setNumIterations(15);
            solverInfo.setContactErp(0.2f);
            solverInfo.setGlobalCfm(0.00001f);
            solverInfo.setSplitImpulseEnabled(true);
            solverInfo.setSplitImpulseErp(0.2f);
            solverInfo.setSplitImpulseThreshold(-0.02f);

            XBullet.LOGGER.info("PhysicsSpace initialized on [{}].", threadName);
        } catch (Exception e) {
            XBullet.LOGGER.error("PhysicsThread [{}]: CRITICAL - Failed to initialize PhysicsSpace: {}", threadName, e.getMessage(), e);
            // On failure the flag clears, so queueCommand rejects further commands, and the thread
            // ends after clearing the maps.
            shouldRun = false;
            cleanupInternal(true);
            return;
        }

        long lastTickTime = System.nanoTime();
        float fixedTimeStep = (float) simulationTickNanos / 1_000_000_000.0f;

        int maxSubSteps = 5;

        XBullet.LOGGER.info("PhysicsThread [{}] simulation loop starting with fixedTimeStep={}s, maxSubSteps={}.", threadName, fixedTimeStep, maxSubSteps);

        while (shouldRun) {
            long loopStartTime = System.nanoTime();
            // The delta runs from one loop start to the next, so it includes the previous sleep;
            // on the first pass it is only the few nanoseconds since lastTickTime was set.
            long deltaTimeNanos = loopStartTime - lastTickTime;
            lastTickTime = loopStartTime;

            // Commands run before the step, so bodies added or removed by them take part in this
            // same step.
            processCommandQueue();

            float timeStepSeconds = (float) deltaTimeNanos / 1_000_000_000.0f;

            try {
                // A null space is not stepped; the loop waits 100 ms and tries again unless a stop
                // is pending.
                if (dynamicsWorld == null) {
                    if (!shouldRun) break;
                    XBullet.LOGGER.error("PhysicsThread [{}]: dynamicsWorld is null during simulation loop.", threadName);
                    try {
                        Thread.sleep(100);
                        continue;
                    } catch (InterruptedException ie) {
                        shouldRun = false;
                        Thread.currentThread().interrupt();
                        continue;
                    }
                }

                // Steps by the measured elapsed time with at most 5 internal substeps, and Bullet
                // drops the time beyond that. With a 1/60 s internal step, a 200 ms stall would
                // need 12 substeps, but only 5 (about 83 ms) are simulated.
                dynamicsWorld.update(timeStepSeconds, maxSubSteps);

                // Runs directly on this thread after every step, not through the queue, so state
                // is synced once per step.
                new UpdatePhysicsStateCommand().execute(this);

            } catch (Exception e) {
                // An exception in one step is logged and the loop carries on with the next pass.
                XBullet.LOGGER.error("PhysicsThread [{}]: Exception during simulation step. Attempting to continue...", threadName, e);
            }

            long loopEndTime = System.nanoTime();
            long loopDurationNanos = loopEndTime - loopStartTime;
            // The sleep fills the rest of the period: 16_666_666 ns minus 4_000_000 ns of work
            // gives 12_666_666, which is sleep(12, 666_666). A pass that overran the period does
            // not sleep at all.
            long sleepTimeNanos = simulationTickNanos - loopDurationNanos;

            if (sleepTimeNanos > 0) {
                try {
                    long sleepMillis = sleepTimeNanos / 1_000_000L;
                    int sleepNanos = (int) (sleepTimeNanos % 1_000_000L);
                    Thread.sleep(sleepMillis, sleepNanos);
                } catch (InterruptedException e) {
                    XBullet.LOGGER.warn("PhysicsThread [{}]: Interrupted during sleep. Shutting down.", threadName);
                    // The interrupt that stop() sends usually lands here, and clearing the flag
                    // ends the loop after this pass.
                    shouldRun = false;
                    Thread.currentThread().interrupt();
                }
            }
        }

        XBullet.LOGGER.info("PhysicsThread [{}] simulation loop finished. Starting final cleanup.", threadName);
        // shouldRun is already false here, so this drain discards the remaining commands instead
        // of running them.
        processCommandQueue();

        // Cleanup runs on the physics thread, so bodies are removed and the space is destroyed by
        // the thread that owns it.
        cleanupInternal(true);
        XBullet.LOGGER.info("PhysicsThread [{}] stopped.", threadName);
    }

    public void processCommandQueue() {
        ICommand command;
        // Each command's exception is logged without stopping the rest, and a command offered
        // while the drain runs, such as a task that queues itself again, is run in the same pass.
        while ((dynamicsWorld != null && shouldRun && (command = commandQueue.poll()) != null)) {
            try {
                command.execute(this);
            } catch (Exception e) {
                XBullet.LOGGER.error("PhysicsThread [{}]: Exception executing command {}: {}",
                        Thread.currentThread().getName(), command.getClass().getSimpleName(), e.getMessage(), e);
            }
        }
        // Discard whatever is still left in the queue once the world no longer runs.
        while ((dynamicsWorld == null || !shouldRun) && (command = commandQueue.poll()) != null) {
        }
    }


    public void queueCommand(ICommand command) {
        if (command == null) {
            XBullet.LOGGER.warn("MainThread: Attempted to queue a null command to PhysicsWorld.");
            return;
        }

        // A command is queued only while the thread is alive and the flag is set; otherwise it is
        // logged and lost.
        if (physicsThread != null && physicsThread.isAlive() && shouldRun) {
            commandQueue.offer(command);
            XBullet.LOGGER.trace("MainThread: Queued command: {}", command.getClass().getSimpleName());
        } else {
            XBullet.LOGGER.warn("MainThread: Attempted to queue command {} but PhysicsWorld is not running. Command will not be executed.", command.getClass().getSimpleName());
        }
    }

    public void execute(Runnable task) {
        // Unlike queueCommand this offers without checks; a task offered while the world is
        // stopped is never run, and it is discarded by the next drain or clear.
        commandQueue.offer(new RunTaskCommand(task));
    }

    @Nullable public Transform getTransform(UUID id) { return syncedTransforms.get(id); }

    @Nullable public Vector3f getLinearVelocity(UUID id) { return syncedLinearVelocities.get(id); }

    @Nullable public Vector3f getAngularVelocity(UUID id) { return syncedAngularVelocities.get(id); }

    @Nullable public Boolean isActive(UUID id) { return syncedActiveStates.get(id); }

    public void stop() {
        XBullet.LOGGER.info("MainThread: Stopping PhysicsWorld.");
        // The flag is cleared before the interrupt, so a loop woken from sleep sees false and
        // exits.
        shouldRun = false;

        if (physicsThread != null) {
            physicsThread.interrupt();
        }

        if (physicsThread != null && physicsThread.isAlive()) {
            try {
                XBullet.LOGGER.info("MainThread: Waiting for physics thread to join...");
                // Waits at most 15 s. The finally block clears the thread reference and the queue
                // even if the join timed out or was interrupted.
                physicsThread.join(15000);
                if (physicsThread.isAlive()) {
                    XBullet.LOGGER.error("MainThread: Physics thread failed to join within timeout!");
                } else {
                    XBullet.LOGGER.info("MainThread: Physics thread joined successfully.");
                }
            } catch (InterruptedException e) {
                XBullet.LOGGER.warn("MainThread: Interrupted while waiting for physics thread to join.");
                Thread.currentThread().interrupt();
            } finally {
                physicsThread = null;
                commandQueue.clear();
            }
        } else {
            XBullet.LOGGER.info("MainThread: Physics thread was not running or already stopped.");
        }
        XBullet.LOGGER.info("MainThread: PhysicsWorld stop sequence finished.");
    }

    /**
     * Every call in this class passes true, so the space is always destroyed after its objects are
     * removed.
     */
    private void cleanupInternal(boolean disposeEngine) {
        XBullet.LOGGER.info("PhysicsThread: Starting internal cleanup (disposeEngine={}).", disposeEngine);

        // Without a space there is nothing to remove objects from, so only the maps and the queue
        // are cleared.
        if (dynamicsWorld == null) {
            XBullet.LOGGER.warn("PhysicsThread: dynamicsWorld is null during cleanup. Clearing maps directly.");
            rigidBodies.clear();
            staticChunkBodies.clear();
            physicsTerrainBodies.clear();
            physicsObjectsMap.clear();
            syncedTransforms.clear();
            syncedLinearVelocities.clear();
            syncedAngularVelocities.clear();
            syncedActiveStates.clear();
            commandQueue.clear();
            XBullet.LOGGER.info("PhysicsThread: Internal cleanup finished (dynamicsWorld null).");
            return;
        }

        try {
            // The joint list is copied because removing joints while iterating the live list would
            // change it. Joints are removed before the bodies they connect.
            List<PhysicsJoint> jointsInWorld = new ArrayList<>(dynamicsWorld.getJointList());
            XBullet.LOGGER.debug("PhysicsThread: Found {} joints in dynamicsWorld for cleanup.", jointsInWorld.size());
            for (PhysicsJoint joint : jointsInWorld) {
                if (joint == null) continue;
                try {
                    XBullet.LOGGER.trace("PhysicsThread: Removing joint ({}) during cleanup.", joint.getClass().getSimpleName());
                    dynamicsWorld.removeJoint(joint);
                } catch (Exception e) {
                    XBullet.LOGGER.error("PhysicsThread: Error removing joint ({}) during internal cleanup: {}", joint.getClass().getSimpleName(), e.getMessage(), e);
                }
            }

            XBullet.LOGGER.debug("PhysicsThread: Removing {} terrain bodies based on internal map.", physicsTerrainBodies.size());
            // Each entry is removed through the iterator as it is handled, so the map empties as
            // the loop goes.
            Iterator<Map.Entry<VerticalChunkPos,PhysicsRigidBody>> terrainIterator = physicsTerrainBodies.entrySet().iterator();
            while (terrainIterator.hasNext()) {
                Map.Entry<VerticalChunkPos, PhysicsRigidBody> entry = terrainIterator.next();
                VerticalChunkPos pos = entry.getKey();
                PhysicsRigidBody body = entry.getValue();
                if (body != null) {
                    try {
                        if (dynamicsWorld.getPcoList().contains(body)) {
                            XBullet.LOGGER.trace("PhysicsThread: Removing terrain body {} from world during cleanup.", pos);
                            dynamicsWorld.removeCollisionObject(body);
                        } else {
                            XBullet.LOGGER.trace("PhysicsThread: Terrain body {} not found in world list during cleanup, just removing from map.", pos);
                        }
                    } catch (Exception e) {
                        XBullet.LOGGER.error("PhysicsThread: Error removing terrain body ({}) during internal cleanup: {}", pos, e.getMessage(), e);
                    }
                } else {
                    XBullet.LOGGER.warn("PhysicsThread: Null body found in physicsTerrainBodies map for {} during cleanup.", pos);
                }
                terrainIterator.remove();
            }
            physicsTerrainBodies.clear();

            XBullet.LOGGER.debug("PhysicsThread: Removing {} rigid bodies based on internal map.", rigidBodies.size());
            Iterator<Map.Entry<UUID,PhysicsRigidBody>> rigidBodyIterator = rigidBodies.entrySet().iterator();
            while (rigidBodyIterator.hasNext()) {
                Map.Entry<UUID, PhysicsRigidBody> entry = rigidBodyIterator.next();
                UUID id = entry.getKey();
                PhysicsRigidBody body = entry.getValue();
                if (body != null) {
                    try {
                        if (dynamicsWorld.getPcoList().contains(body)) {
                            XBullet.LOGGER.trace("PhysicsThread: Removing rigid body {} from world during cleanup.", id);
                            dynamicsWorld.removeCollisionObject(body);
                        } else {
                            XBullet.LOGGER.trace("PhysicsThread: Rigid body {} not found in world list during cleanup, just removing from map.", id);
                        }
                    } catch (Exception e) {
                        XBullet.LOGGER.error("PhysicsThread: Error removing rigid body ({}) during internal cleanup: {}", id, e.getMessage(), e);
                    }
                } else {
                    XBullet.LOGGER.warn("PhysicsThread: Null body found in rigidBodies map for {} during cleanup.", id);
                }
                rigidBodyIterator.remove();
            }
            rigidBodies.clear();

            // Whatever is still in the space after both maps were processed, such as ghosts or
            // bodies no map tracked, is removed from a copy of the list.
            List<PhysicsCollisionObject> objectsInWorld = new ArrayList<>(dynamicsWorld.getPcoList());
            if (!objectsInWorld.isEmpty()) {
                XBullet.LOGGER.warn("PhysicsThread: Found {} unexpected PCOs still in dynamicsWorld after removing known objects. Removing.", objectsInWorld.size());
            } else {
                XBullet.LOGGER.debug("PhysicsThread: No unexpected PCOs found in dynamicsWorld.");
            }
            for (PhysicsCollisionObject obj : objectsInWorld) {
                if (obj == null) continue;
                try {
                    Object userObj = obj.getUserObject();
                    if (userObj instanceof PhysicsGhostObject) {
                        XBullet.LOGGER.trace("PhysicsThread: Removing ghost object ({}) during cleanup.", userObj);
                        dynamicsWorld.removeCollisionObject(obj);
                    } else {
                        String objIdentifier = (userObj != null ? userObj.toString() : "null_user_object");
                        if(userObj instanceof UUID) objIdentifier = "UUID:" + userObj;
                        else if(userObj instanceof VerticalChunkPos) objIdentifier = "VChunkPos:" + userObj;
                        else if(userObj instanceof ChunkPos) objIdentifier = "ChunkPos:" + userObj;
                        else if (userObj != null) objIdentifier = userObj.getClass().getName() + "@" + Integer.toHexString(System.identityHashCode(userObj));

                        XBullet.LOGGER.warn("PhysicsThread: Found untracked physics object ({}) in dynamicsWorld during cleanup. Removing.", objIdentifier);
                        dynamicsWorld.removeCollisionObject(obj);
                    }
                } catch (Exception e) {
                    // On failure the object is still named by its user object, or failing that by
                    // its shape, and one more plain removal is tried.
                    Object userPtr = (obj != null) ? obj.getUserObject() : "null_object";
                    String objId = (userPtr != null) ? userPtr.toString() : "type:" + (obj != null && obj.getCollisionShape() != null ? obj.getCollisionShape().toString() : "unknown shape");
                    XBullet.LOGGER.error("PhysicsThread: Error removing unexpected collision object ({}) during internal cleanup iteration: {}", objId, e.getMessage(), e);
                    try {
                        dynamicsWorld.removeCollisionObject(obj);
                    } catch (Exception fallbackErr) {
                        XBullet.LOGGER.error("PhysicsThread: Fallback remove failed for {}: {}", objId, fallbackErr.getMessage());
                    }
                }
            }

            if (disposeEngine) {
                XBullet.LOGGER.info("PhysicsThread: Disposing PhysicsSpace.");
                // destroy releases the native space, and the null reference makes the loop and the
                // getters treat it as gone.
                dynamicsWorld.destroy();
                dynamicsWorld = null;
            } else {
                XBullet.LOGGER.info("PhysicsThread: PhysicsSpace not disposed (disposeEngine=false).");
            }

        } catch (Exception e) {
            XBullet.LOGGER.error("PhysicsThread: Exception during internal cleanup.", e);
        } finally {
            rigidBodies.clear();
            staticChunkBodies.clear();
            physicsTerrainBodies.clear();
            physicsObjectsMap.clear();
            syncedTransforms.clear();
            syncedLinearVelocities.clear();
            syncedAngularVelocities.clear();
            syncedActiveStates.clear();
            commandQueue.clear();
            XBullet.LOGGER.info("PhysicsThread: Internal cleanup finished.");
        }
    }

    @Nullable public PhysicsSpace getDynamicsWorld() { return dynamicsWorld; }

    @Nullable public IPhysicsObject getPhysicsObject(UUID id) { return physicsObjectsMap.get(id); }

    /**
     * Returns a copy, so callers can iterate while the physics thread changes the map.
     */
    public List<IPhysicsObject> getAllPhysicsObjects() { return new ArrayList<>(physicsObjectsMap.values()); }

    /**
     * Running means the flag is set and a live thread exists; after a failed start, or after stop,
     * this returns false.
     */
    public boolean isRunning() { return shouldRun && physicsThread != null && physicsThread.isAlive(); }

    @Nullable public PhysicsRigidBody getStaticChunkBody(ChunkPos pos) { return staticChunkBodies.get(pos); }

    public Map<UUID, Transform> getSyncedTransforms() { return syncedTransforms; }
    public Map<UUID, Vector3f> getSyncedLinearVelocities() { return syncedLinearVelocities; }
    public Map<UUID, Vector3f> getSyncedAngularVelocities() { return syncedAngularVelocities; }
    public Map<UUID, Boolean> getSyncedActiveStates() { return syncedActiveStates; }

    public Map<UUID, PhysicsRigidBody> getRigidBodies() { return rigidBodies; }
    /**
     * A copy of the space's joint list, or an empty list when no space exists.
     */
    @Nullable public List<PhysicsJoint> getPhysicsJoints() { return dynamicsWorld != null ? new ArrayList<>(dynamicsWorld.getJointList()) : Collections.emptyList(); }
    
    /**
     * These getters return the live maps, not copies; callers such as AddTerrainBodyCommand change
     * them directly.
     */
    public Map<UUID, IPhysicsObject> getPhysicsObjectsMap() { return physicsObjectsMap; }
    public Map<ChunkPos, PhysicsRigidBody> getStaticChunkBodies() { return staticChunkBodies; }
    public Map<VerticalChunkPos, PhysicsRigidBody> getPhysicsTerrainBodies() { return physicsTerrainBodies; }
    
    public Queue<ICommand> getCommandQueue() { return commandQueue; }
    public Thread getPhysicsThread() { return physicsThread; }
    public long getSimulationTickNanos() { return simulationTickNanos; }
    public boolean isShouldRun() { return shouldRun; }
}
