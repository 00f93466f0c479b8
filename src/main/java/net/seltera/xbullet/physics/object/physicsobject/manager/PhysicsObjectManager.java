/*
 * Keeps one server-side registry of physics objects for a single ServerLevel, tying together the
 * PhysicsWorld simulation, the level's PhysicsObjectSavedData and the network channel that tells
 * clients about spawns, moves and removals. initialize must run first; registerObject or
 * manageLoadedObject then put objects into managedObjects and ask the PhysicsWorld to build their
 * bodies. serverTick, called each server tick, confirms each body once the physics thread reports
 * its state, sends spawn and sync packets, and clears objects that are removed, lost or below Y
 * -75. Objects still waiting for their chunk live in the shared PhysicsObjectLoader map rather
 * than here, yet lookups and removals check both places plus saved data. shutdown writes all live
 * and waiting objects into saved data and resets the manager so initialize can run again, while
 * object types are built by reflection from constructors registered per type id.
 */
package net.seltera.xbullet.physics.object.physicsobject.manager;

import com.jme3.math.Quaternion;
import com.jme3.math.Transform;
import com.jme3.math.Vector3f;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraftforge.network.PacketDistributor;
import net.seltera.xbullet.init.XBullet;
import net.seltera.xbullet.network.NetworkHandler;
import net.seltera.xbullet.physics.collision.chunkcollison.terrain.TerrainPhysicsManager;
import net.seltera.xbullet.physics.init.PhysicsWorld;
import net.seltera.xbullet.physics.init.commands.SetPostLoadStateCommand;
import net.seltera.xbullet.physics.init.commands.SetRigidBodyActiveCommand;
import net.seltera.xbullet.physics.object.physicsobject.PhysicsObject;
import net.seltera.xbullet.physics.object.physicsobject.data.PhysicsObjectSavedData;
import net.seltera.xbullet.physics.object.physicsobject.packet.RemovePhysicsObjectPacket;
import net.seltera.xbullet.physics.object.physicsobject.packet.SpawnPhysicsObjectPacket;
import net.seltera.xbullet.physics.object.physicsobject.packet.SyncPhysicsObjectPacket;
import net.seltera.xbullet.physics.object.physicsobject.properties.PhysicsObjectCreationData;
import net.seltera.xbullet.physics.object.physicsobject.riding.ServerPhysicsRidingManager;

public class PhysicsObjectManager {

    /**
     * Created lazily by getInstance; the one manager serves whichever level was last initialized.
     */
    private static PhysicsObjectManager instance;
    /**
     * Shared loader whose waitingForChunkLoad map holds the NBT of objects whose chunk is not
     * loaded yet, keyed by physics id; this manager clears it on initialize and shutdown and
     * checks it on register and remove.
     */
    private static final PhysicsObjectLoader objLoaderInstance = PhysicsObjectLoader.getInstance();

    /**
     * Live objects keyed by physics id; an entry can exist before the physics thread has confirmed
     * its body, as isPhysicsInitialized shows.
     */
    final Map<UUID, PhysicsObject> managedObjects = new ConcurrentHashMap<>();
    /**
     * Active flag seen after each object's previous tick, used by serverTick to spot the step from
     * active to inactive; entries are dropped whenever the object leaves the manager.
     */
    final Map<UUID, Boolean> lastActiveState = new ConcurrentHashMap<>();
    PhysicsWorld physicsWorld;
    ServerLevel managedLevel;
    /**
     * Counts completed serverTick passes, is reset to 0 by shutdown, and only feeds the
     * sync-interval test.
     */
    int tickCounter = 0;
    /**
     * With a value of 1, tickCounter % syncInterval is always 0, so the client sync check runs
     * every tick; a value of 3 would allow it only on ticks 0, 3, 6 and so on.
     */
    final int syncInterval = 1;
    PhysicsObjectSavedData savedData;
    /**
     * Maps a type id to the (PhysicsObjectCreationData, CompoundTag) constructor used by
     * createPhysicsObject and loadPhysicsObjectFromNbt.
     */
    private final Map<String, Constructor<? extends PhysicsObject>> registeredObjectConstructors = new ConcurrentHashMap<>();

    private PhysicsObjectManager() {}

    /**
     * Checks instance once without locking and again inside the class lock, so concurrent first
     * callers end up sharing one manager.
     */
    public static PhysicsObjectManager getInstance() {
        if (instance == null) {
            synchronized (PhysicsObjectManager.class) {
                if (instance == null) {
                    instance = new PhysicsObjectManager();
                }
            }
        }
        return instance;
    }

    /**
     * Binds the manager to one level. A second call for the same level is ignored and a call for a
     * different level is refused, so shutdown must clear physicsWorld and managedLevel first; both
     * arguments must be non-null.
     */
    public void initialize(PhysicsWorld physicsWorld, ServerLevel level) {
        if (this.physicsWorld != null && this.managedLevel != null) {
            if (this.managedLevel.m_46472_() == level.m_46472_()) {
                XBullet.LOGGER.warn("PhysicsObjectManager already initialized for level {}. Ignoring redundant request.", this.managedLevel.m_46472_().m_135782_());
                return;
            } else {
                XBullet.LOGGER.error("PhysicsObjectManager is already initialized for level {} but a new initialization for {} was requested. This is not supported. Shutdown an old manager first.", this.managedLevel.m_46472_().m_135782_(), level.m_46472_().m_135782_());
                return;
            }
        }
        if (physicsWorld == null || level == null) {
            XBullet.LOGGER.error("Cannot initialize PhysicsObjectManager with null PhysicsWorld or Level.");
            return;
        }

        XBullet.LOGGER.debug("Initializing PhysicsObjectManager for level {}...", level.m_46472_().m_135782_());
        this.physicsWorld = physicsWorld;
        this.managedLevel = level;
        // Leftovers from a previous level are dropped here, including the loader's waiting map, so
        // objects come back only as their chunks load from saved data.
        this.managedObjects.clear();
        this.lastActiveState.clear();
        objLoaderInstance.waitingForChunkLoad.clear();

        try {
            this.savedData = PhysicsObjectSavedData.get(level);
            XBullet.LOGGER.debug("Loaded/Created PhysicsObjectSavedData for level {}.", level.m_46472_().m_135782_());
        } catch (Exception e) {
            XBullet.LOGGER.error("Failed to load or create PhysicsObjectSavedData for level {}! Physics objects may be lost or not load.", level.m_46472_().m_135782_(), e);
            this.savedData = new PhysicsObjectSavedData();
        }
        XBullet.LOGGER.debug("PhysicsObjectManager initialized successfully for level {}. ManagedObjects map is initially empty, objects will load with chunks.", level.m_46472_().m_135782_());
    }

    /**
     * All three fields must be set; after shutdown physicsWorld and managedLevel are null, so this
     * turns false even though savedData is kept.
     */
    public boolean isInitialized() {
        return physicsWorld != null && managedLevel != null && savedData != null;
    }

    public ServerLevel getManagedLevel() {
        return managedLevel;
    }

    /**
     * Returns the existing instance if the id is already managed, and null if the manager is not
     * initialized, the object is null, the id is waiting for a chunk or already in saved data, or
     * any registration step throws.
     */
    public PhysicsObject registerObject(PhysicsObject newObject) {
        if (!isInitialized()) {
            XBullet.LOGGER.warn("Attempted to register physics object while manager is not initialized.");
            return null;
        }
        if (newObject == null) {
            XBullet.LOGGER.error("Attempted to register a null PhysicsObject.");
            return null;
        }
        UUID objectId = newObject.getPhysicsId();
        if (managedObjects.containsKey(objectId)) {
            XBullet.LOGGER.warn("PhysicsObject with ID {} already exists in managed objects. Not registering duplicate.", objectId);
            return managedObjects.get(objectId);
        }
        if (objLoaderInstance.waitingForChunkLoad.containsKey(objectId)) {
            XBullet.LOGGER.warn("PhysicsObject with ID {} already exists in waitingForChunkLoad. Not registering duplicate.", objectId);
            return null;
        }
        if (savedData.getObjectData(objectId).isPresent()) {
            XBullet.LOGGER.warn("PhysicsObject with ID {} already exists in saved data but not managed or waiting. This indicates a potential issue. Not registering duplicate.", objectId);
            return null;
        }

        try {
            // The object goes into the map before initializePhysics so that the catch block below
            // can find it and undo everything already done.
            managedObjects.put(objectId, newObject);
            newObject.initializePhysics(physicsWorld);

            // The activation command is queued only while the physics world is running.
            if (physicsWorld != null && physicsWorld.isRunning()) {
                physicsWorld.execute(() -> SetRigidBodyActiveCommand.queue(physicsWorld, objectId, true));
            }

            if (savedData != null) {
                savedData.updateObjectData(newObject);
                XBullet.LOGGER.debug("Added new physics object {} to managedObjects and SavedData.", objectId);
                savedData.m_77762_();
            } else {
                XBullet.LOGGER.warn("SavedData is null, cannot save new physics object {}.", objectId);
            }

            // Unlike loaded objects, which wait for serverTick to confirm physics, a new object is
            // announced at once to every client in the level with its transform, material values
            // and full NBT.
            CompoundTag objNbt = newObject.saveToNbt(new CompoundTag());
            NetworkHandler.CHANNEL.send(PacketDistributor.DIMENSION.with(() -> managedLevel.m_46472_()),
                    new SpawnPhysicsObjectPacket(
                            objectId,
                            newObject.getObjectTypeIdentifier(),
                            newObject.getCurrentTransform(),
                            newObject.getMass(),
                            newObject.getFriction(),
                            newObject.getRestitution(),
                            newObject.getLinearDamping(),
                            newObject.getAngularDamping(),
                            objNbt
                    )
            );
            XBullet.LOGGER.debug("Sent initial SpawnPhysicsObjectPacket for new object {}.", objectId);
            XBullet.LOGGER.debug("Registered and managed new physics object: {}", objectId);

            return newObject;
        } catch (Exception e) {
            // Cleanup undoes each earlier step in turn, each guarded separately so one failure
            // does not stop the rest, and finally tells clients to drop the object in case the
            // spawn packet already went out.
            XBullet.LOGGER.error("Exception during physics object registration for {}.", objectId, e);
            managedObjects.remove(objectId);
            objLoaderInstance.waitingForChunkLoad.remove(objectId);
            if (newObject.isPhysicsInitialized() || newObject.getRigidBody() != null) {
                try {
                    newObject.removeFromPhysics(physicsWorld);
                } catch (Exception removeErr) {
                    XBullet.LOGGER.error("Error during cleanup remove from physics for {}.", objectId, removeErr);
                }
            }
            if (savedData != null) {
                try {
                    savedData.removeObjectData(objectId);
                    savedData.m_77762_();
                } catch (Exception saveErr) {
                    XBullet.LOGGER.error("Error during cleanup save data remove for {}.", objectId, saveErr);
                }
            }
            if (managedLevel != null) {
                try {
                    NetworkHandler.CHANNEL.send(PacketDistributor.DIMENSION.with(() -> managedLevel.m_46472_()),
                            new RemovePhysicsObjectPacket(objectId));
                } catch (Exception removePacketErr) {
                    XBullet.LOGGER.error("Error sending RemovePhysicsObjectPacket for {} after registration failure.", objectId, removePacketErr);
                }
            }
            return null;
        }
    }

    /**
     * Removes an id from whichever store holds it, checked in order: managed objects, then the
     * loader's waiting map, then saved data alone. While shutting down the saved entry is kept and
     * no packet is sent, so the object can load again later.
     */
    public void removeObject(UUID id) {
        boolean preserveSavedData = isShuttingDown();

        // When not initialized only the saved-data path runs, and it does nothing if savedData is
        // null.
        if (!isInitialized()) {
            XBullet.LOGGER.warn("Attempted to remove physics object {} while manager is not initialized.", id);
            handleSavedDataRemoval(id, preserveSavedData);
            return;
        }

        PhysicsObject obj = managedObjects.get(id);
        boolean wasManaged = obj != null;
        boolean wasWaiting = objLoaderInstance.waitingForChunkLoad.containsKey(id);
        boolean wasInSaved = savedData != null && savedData.getObjectData(id).isPresent();

        if (wasManaged) {
            handleManagedObjectRemoval(id, obj, preserveSavedData);
        } else if (wasWaiting) {
            handleWaitingObjectRemoval(id, preserveSavedData);
        } else if (wasInSaved) {
            handleSavedDataRemoval(id, preserveSavedData);
        } else {
            XBullet.LOGGER.warn("Attempted to remove non-existent physics object: {}", id);
        }

        lastActiveState.remove(id);
        // A packet goes out only when the id was found in some store, so unknown ids cause no
        // network traffic.
        sendRemovalPacket(id, preserveSavedData, wasManaged || wasWaiting || wasInSaved);
    }

    /**
     * Handles the removal logic for objects that are currently managed (active or inactive).
     */
    private void handleManagedObjectRemoval(UUID id, PhysicsObject obj, boolean preserveSavedData) {
        // Marking first lets other code still holding the object see that it is gone, and the
        // check avoids marking twice.
        if (!obj.isRemoved()) {
            obj.markRemoved();
            XBullet.LOGGER.debug("Marked managed object {} for removal.", id);
        }

        // The body is removed only while it is still in the dynamics world's collision object
        // list, so a body already taken out is not removed a second time.
        if (this.physicsWorld != null && this.physicsWorld.getDynamicsWorld() != null && obj.getRigidBody() != null &&
                this.physicsWorld.getDynamicsWorld().getPcoList().contains(obj.getRigidBody())) {
            obj.removeFromPhysics(this.physicsWorld);
        }

        managedObjects.remove(id);

        if (savedData != null && !preserveSavedData) {
            savedData.removeObjectData(id);
            savedData.m_77762_();
        }
    }

    /**
     * Handles the removal logic for objects waiting for chunk load.
     */
    private void handleWaitingObjectRemoval(UUID id, boolean preserveSavedData) {
        objLoaderInstance.waitingForChunkLoad.remove(id);
        XBullet.LOGGER.debug("Removed waiting object {}", id);

        if (savedData != null && !preserveSavedData) {
            savedData.removeObjectData(id);
            savedData.m_77762_();
        }
    }

    /**
     * Handles the removal logic for objects found only in saved data.
     */
    private void handleSavedDataRemoval(UUID id, boolean preserveSavedData) {
        if (savedData != null && !preserveSavedData) {
            savedData.removeObjectData(id);
            savedData.m_77762_();
            XBullet.LOGGER.debug("Removed object {} from savedData", id);
        }
    }

    /**
     * Sends the removal packet to clients if appropriate.
     */
    private void sendRemovalPacket(UUID id, boolean preserveSavedData, boolean shouldSend) {
        if (shouldSend && !preserveSavedData && managedLevel != null) {
            try {
                NetworkHandler.CHANNEL.send(
                        PacketDistributor.DIMENSION.with(() -> managedLevel.m_46472_()),
                        new RemovePhysicsObjectPacket(id)
                );
                XBullet.LOGGER.debug("Sent RemovePhysicsObjectPacket for {}", id);
            } catch (Exception e) {
                XBullet.LOGGER.error("Failed to send removal packet for {}", id, e);
            }
        }
    }

    /**
     * Checks if the manager is in a shutdown state.
     */
    private boolean isShuttingDown() {
        // True when a level is bound but the physics world is missing or stopped; removeObject
        // then keeps saved entries and sends no removal packets.
        return this.managedLevel != null && (this.physicsWorld == null || !this.physicsWorld.isRunning());
    }

    /**
     * Order matters: saved data is fetched if missing, every managed object not marked removed is
     * written, waiting entries are written, and only then are the in-memory maps cleared and the
     * level and world references dropped.
     */
    public void shutdown() {
        XBullet.LOGGER.debug("Shutting down PhysicsObjectManager for level {}...", managedLevel != null ? managedLevel.m_46472_().m_135782_() : "UNKNOWN_LEVEL_OR_PRE_INIT");

        if (managedLevel != null && savedData == null) {
            try {
                savedData = PhysicsObjectSavedData.get(managedLevel);
                XBullet.LOGGER.debug("Retrieved PhysicsObjectSavedData for level {} before shutdown.", managedLevel.m_46472_().m_135782_());
            } catch (Exception e) {
                XBullet.LOGGER.error("Failed to retrieve PhysicsObjectSavedData for level {} during shutdown!", managedLevel.m_46472_().m_135782_(), e);
            }
        }

        // Each object's current state replaces its saved entry; an exception on one object is
        // counted and logged and the loop goes on with the next.
        Iterator<Map.Entry<UUID, PhysicsObject>> iterator = managedObjects.entrySet().iterator();
        int savedCount = 0;
        int failedSaves = 0;
        while (iterator.hasNext()) {
            Map.Entry<UUID, PhysicsObject> entry = iterator.next();
            PhysicsObject obj = entry.getValue();
            UUID objId = entry.getKey();

            XBullet.LOGGER.debug("Saving managed object {} on shutdown.", objId);

            if (savedData != null && !obj.isRemoved()) {
                try {
                    savedData.updateObjectData(obj);
                    savedCount++;
                } catch (Exception e) {
                    XBullet.LOGGER.error("Error saving object {} to savedData during shutdown.", objId, e);
                    failedSaves++;
                }
            }
        }

        if (savedData != null && objLoaderInstance != null) {
            int waitingSaved = 0;
            // Waiting objects were never built, so the result of m_6426_ on each stored tag is put
            // straight into objectDataMap under its id, replacing any entry already there.
            for (Map.Entry<UUID, CompoundTag> entry : objLoaderInstance.waitingForChunkLoad.entrySet()) {
                savedData.objectDataMap.put(entry.getKey(), entry.getValue().m_6426_());
                waitingSaved++;
                XBullet.LOGGER.debug("Ensured waiting object {} is in SavedData on shutdown.", entry.getKey());
            }
            XBullet.LOGGER.debug("Saved {} waiting objects to savedData during shutdown.", waitingSaved);
        }

        if (savedData != null) {
            savedData.m_77762_();
            XBullet.LOGGER.debug("Marked PhysicsObjectSavedData dirty on shutdown.");
        }
        XBullet.LOGGER.debug("Finished saving objects during shutdown. Saved managed: {}, Saved waiting: {}, Failed saves: {}", savedCount, objLoaderInstance != null ? objLoaderInstance.waitingForChunkLoad.size() : 0, failedSaves);

        // savedData is not cleared, so getSavedData still returns it after shutdown until
        // initialize replaces it.
        managedObjects.clear();
        lastActiveState.clear();
        if (objLoaderInstance != null) {
            objLoaderInstance.waitingForChunkLoad.clear();
        }
        physicsWorld = null;
        managedLevel = null;
        tickCounter = 0;

        XBullet.LOGGER.debug("PhysicsObjectManager shutdown complete.");
    }

    @Nullable
    public PhysicsObject getObject(UUID id) {
        return managedObjects.get(id);
    }

    /**
     * Each transform is cloned from the physics world's synced map, so callers can change the
     * returned values without touching the physics world's entries; the map is empty when not
     * initialized.
     */
    public Map<UUID, Transform> getSyncedTransforms() {
        if (!isInitialized()) {
            return java.util.Collections.emptyMap();
        }
        Map<UUID, Transform> copy = new ConcurrentHashMap<>();
        physicsWorld.getSyncedTransforms().forEach((id, transform) -> copy.put(id, transform.clone()));
        return copy;
    }

    /**
     * Null means either the manager is not initialized or the physics world has no active state
     * for this id.
     */
    @Nullable
    public Boolean isActive(UUID id) {
        if (!isInitialized()) {
            return null;
        }
        return physicsWorld.isActive(id);
    }

    /**
     * Pending chunk loads are processed and objects below Y -75 removed first; then each managed
     * object goes through cleanup, first-time confirmation, or a normal tick with optional client
     * sync, and tickCounter advances at the end.
     */
    public void serverTick() {
        if (!isInitialized()) {
            return;
        }

        // isInitialized has already ensured the three fields are set, so in practice this branch
        // reacts to a missing PhysicsWorld or TerrainPhysicsManager singleton, and it marks every
        // managed object removed.
        if (managedLevel == null || physicsWorld == null || savedData == null || PhysicsWorld.getInstance() == null || TerrainPhysicsManager.getInstance() == null) {
            XBullet.LOGGER.error("PhysicsObjectManager in inconsistent state during serverTick (managedLevel, physicsWorld, savedData, waterPhysics, or terrainManager is null). Skipping.");
            managedObjects.values().forEach(PhysicsObject::markRemoved);
            return;
        }

        PhysicsObjectLoader.getInstance().processWaitingForChunkLoad();
        removeObjectsBelowNegative75();

        boolean needsClientStateSync = tickCounter % syncInterval == 0;

        // ConcurrentHashMap iterators are weakly consistent, so the removeObject calls inside this
        // loop, which take entries out of managedObjects, do not break the iteration.
        Iterator<Map.Entry<UUID, PhysicsObject>> managedIterator = managedObjects.entrySet().iterator();
        while (managedIterator.hasNext()) {
            var entry = managedIterator.next();
            PhysicsObject obj = entry.getValue();
            UUID objectId = obj.getPhysicsId();

            // Objects marked removed earlier, including on the previous tick, are taken out of
            // physics, the map and saved data here, and clients are told.
            if (obj.isRemoved()) {
                XBullet.LOGGER.debug("Found removed object {} during tick cleanup. Removing from physics and managed objects.", objectId);
                try {
                    obj.removeFromPhysics(physicsWorld);
                } catch (Exception e) {
                    XBullet.LOGGER.error("Error removing object {} from physics during serverTick cleanup.", objectId, e);
                }
                managedIterator.remove();
                lastActiveState.remove(objectId);
                handleSavedDataRemoval(objectId, isShuttingDown());
                sendRemovalPacket(objectId, isShuttingDown(), true);
                continue;
            }

            // Snapshots published by the physics thread; any of the four can be null when the body
            // is not built yet or is already gone.
            Transform currentTransform = physicsWorld.getSyncedTransforms().get(objectId);
            Vector3f currentLinearVel = physicsWorld.getSyncedLinearVelocities().get(objectId);
            Vector3f currentAngularVel = physicsWorld.getSyncedAngularVelocities().get(objectId);
            Boolean currentIsActive = physicsWorld.getSyncedActiveStates().get(objectId);

            // On first sighting with complete state, the object is confirmed, ticked once, handed
            // its last synced velocities and active state through SetPostLoadStateCommand,
            // announced to clients and written to saved data. Until all four values appear the
            // object simply waits, tick after tick.
            if (!obj.isPhysicsInitialized()) {
                if (currentTransform != null && currentLinearVel != null && currentAngularVel != null && currentIsActive != null) {
                    obj.confirmPhysicsInitialized();
                    XBullet.LOGGER.debug("Physics for object {} confirmed initialized.", objectId);
                    obj.serverTick(physicsWorld);
                    SetPostLoadStateCommand.queue(physicsWorld, objectId, obj.getLastSyncedLinearVel(), obj.getLastSyncedAngularVel(), currentIsActive);

                    try {
                        CompoundTag objNbt = obj.saveToNbt(new CompoundTag());
                        NetworkHandler.CHANNEL.send(PacketDistributor.DIMENSION.with(() -> managedLevel.m_46472_()),
                                new SpawnPhysicsObjectPacket(
                                        objectId,
                                        obj.getObjectTypeIdentifier(),
                                        obj.getCurrentTransform(),
                                        obj.getMass(),
                                        obj.getFriction(),
                                        obj.getRestitution(),
                                        obj.getLinearDamping(),
                                        obj.getAngularDamping(),
                                        objNbt
                                )
                        );
                        XBullet.LOGGER.debug("Sent initial/confirmed SpawnPhysicsObjectPacket for {}.", objectId);
                        savedData.updateObjectData(obj);
                        savedData.m_77762_();
                    } catch (Exception e) {
                        XBullet.LOGGER.error("Error sending initial SpawnPhysicsObjectPacket for {}.", objectId, e);
                    }

                    // A null active state right after confirmation removes the object instead of
                    // leaving it in the map with no recorded state.
                    Boolean isActiveAfterTick = physicsWorld.isActive(objectId);
                    if (isActiveAfterTick != null) {
                        lastActiveState.put(objectId, isActiveAfterTick);
                    } else {
                        XBullet.LOGGER.warn("PhysicsObject {}: isActive became null immediately after first serverTick. Marking removed.", objectId);
                        removeObject(objectId);
                    }
                } else {
                    XBullet.LOGGER.trace("Object {} is managed but physics not confirmed and state not available. Waiting.", objectId);
                }
                continue;
            }

            // A confirmed object whose synced state has gone missing is treated as dropped by the
            // physics side and removed here, including from saved data unless shutting down.
            if (currentTransform == null || currentLinearVel == null || currentAngularVel == null || currentIsActive == null) {
                if (!obj.isRemoved()) {
                    XBullet.LOGGER.warn("PhysicsObject {}: Synced state missing during server tick for initialized object. Physics body likely removed by physics thread. Marking object removed. Transform: {}, LinVel: {}, AngVel: {}, Active: {}",
                            objectId,
                            currentTransform != null,
                            currentLinearVel != null,
                            currentAngularVel != null,
                            currentIsActive != null);
                    removeObject(objectId);
                }
                continue;
            }

            obj.serverTick(physicsWorld);

            // Removed or bodiless objects are only marked here; the isRemoved branch above takes
            // them out on the next tick.
            if (obj.isRemoved() || physicsWorld.getTransform(objectId) == null) {
                if (!obj.isRemoved()) {
                    XBullet.LOGGER.warn("PhysicsObject {}: Physics body disappeared or became null after its serverTick. Manager marking as removed.", objectId);
                    obj.markRemoved();
                }
                XBullet.LOGGER.debug("Object {} is removed or its physics body is gone after its tick. Skipping sync, will be cleaned up.", objectId);
                lastActiveState.remove(objectId);
                continue;
            }

            Boolean isActiveAfterTick = physicsWorld.isActive(objectId);
            if (isActiveAfterTick == null) {
                if (!obj.isRemoved()) {
                    XBullet.LOGGER.warn("PhysicsObject {}: isActive became null after its serverTick, likely removed from physics. Manager marking removed.", objectId);
                    removeObject(objectId);
                }
                lastActiveState.remove(objectId);
                continue;
            }

            // Sync is sent while the body is active, and once more on the tick it turns inactive
            // so clients get the resting pose. For active states true, true, false, false over
            // four ticks, packets go out on the first three ticks only; a null lastIsActive counts
            // as not active.
            Boolean lastIsActive = lastActiveState.get(objectId);
            boolean sendSync = false;

            if (needsClientStateSync && obj.getCurrentTransform() != null && isValid(obj.getCurrentTransform())) {
                if (isActiveAfterTick) {
                    sendSync = true;
                } else if (lastIsActive != null && lastIsActive && !isActiveAfterTick) {
                    sendSync = true;
                }
            }

            if (sendSync) {
                Transform syncTransform = obj.getCurrentTransform();
                if (syncTransform != null && isValid(syncTransform)) {
                    try {
                        NetworkHandler.CHANNEL.send(
                                PacketDistributor.DIMENSION.with(() -> managedLevel.m_46472_()),
                                new SyncPhysicsObjectPacket(
                                        objectId,
                                        syncTransform
                                )
                        );
                    } catch (Exception e) {
                        XBullet.LOGGER.error("Error sending SyncPhysicsObjectPacket for {}.", objectId, e);
                    }
                } else {
                    // If the transform turned null or invalid since the check above, the object is
                    // removed instead of synced.
                    XBullet.LOGGER.warn("PhysicsObject {}: Attempted to send sync packet with null or invalid transform (post-obj.serverTick). Marking removed.", objectId);
                    removeObject(objectId);
                }
            }

            // Recorded after any sync so the next tick compares against this tick's state.
            lastActiveState.put(objectId, isActiveAfterTick);
        }
        tickCounter++;
    }

    /**
     * Ids are collected first and removed after the scan, since removeObject also edits saved data
     * and sends packets. The test is strict: y = -75.0 stays and y = -75.1 is removed.
     */
    void removeObjectsBelowNegative75() {
        if (!isInitialized()) return;
        if (managedLevel == null || physicsWorld == null) {
            return;
        }

        List<UUID> objectsToRemove = new ArrayList<>();
        final float removalYLevel = -75.0f;

        for (var entry : managedObjects.entrySet()) {
            PhysicsObject obj = entry.getValue();
            UUID id = entry.getKey();

            if (obj == null || obj.isRemoved()) {
                continue;
            }

            // The physics world's transform is preferred; the object's own transform is the
            // fallback when that one is null or fails isValid, and an object with neither valid is
            // skipped this tick.
            Transform currentTransform = physicsWorld.getTransform(id);
            if (currentTransform == null && obj.isPhysicsInitialized()) {
                XBullet.LOGGER.warn("PhysicsObject {}: Synced transform is null but physics is initialized. Checking internal state.", id);
            }

            if (currentTransform == null || !PhysicsObjectManager.getInstance().isValid(currentTransform)) {
                currentTransform = obj.getCurrentTransform();
                if (currentTransform == null || !PhysicsObjectManager.getInstance().isValid(currentTransform)) {
                    XBullet.LOGGER.warn("Cannot check Y level for managed object {}: Both synced and internal Transforms are null or invalid.", id);
                    continue;
                }
            }

            if (currentTransform.getTranslation().y < removalYLevel) {
                objectsToRemove.add(id);
            }
        }

        if (!objectsToRemove.isEmpty()) {
            XBullet.LOGGER.debug("Found {} physics objects below Y={}, marking them for removal.", objectsToRemove.size(), removalYLevel);
            for (UUID idToRemove : objectsToRemove) {
                this.removeObject(idToRemove);
            }
        }
    }

    /**
     * setAccessible lets non-public constructors be used, and registering a type id again replaces
     * the earlier constructor. Failures are only logged, leaving the type unregistered.
     */
    public void registerPhysicsObjectType(String typeId, Class<? extends PhysicsObject> clazz) {
        try {
            Constructor<? extends PhysicsObject> constructor = clazz.getDeclaredConstructor(PhysicsObjectCreationData.class, CompoundTag.class);
            constructor.setAccessible(true);
            registeredObjectConstructors.put(typeId, constructor);
            XBullet.LOGGER.debug("Registered PhysicsObject type: {} with constructor {}.", typeId, constructor.getName());
        } catch (NoSuchMethodException e) {
            XBullet.LOGGER.error("Failed to register PhysicsObject type {}. Class {} must have a constructor with signature (PhysicsObjectCreationData, @Nullable CompoundTag).", typeId, clazz.getName(), e);
        } catch (Exception e) {
            XBullet.LOGGER.error("Unexpected error registering PhysicsObject type {}.", typeId, e);
        }
    }

    /**
     * Builds an instance from the type id in creationData without adding it to the manager;
     * registerObject must be called for that. Returns null for an unknown type or when the
     * constructor throws.
     */
    @Nullable
    public PhysicsObject createPhysicsObject(PhysicsObjectCreationData creationData, @Nullable CompoundTag initialNbt) {
        Constructor<? extends PhysicsObject> constructor = registeredObjectConstructors.get(creationData.getObjectTypeIdentifier());
        if (constructor == null) {
            XBullet.LOGGER.error("No constructor registered for PhysicsObject type: {}", creationData.getObjectTypeIdentifier());
            return null;
        }
        try {
            return constructor.newInstance(creationData, initialNbt);
        } catch (Exception e) {
            XBullet.LOGGER.error("Failed to create PhysicsObject of type {} (ID: {}) from creation data.", creationData.getObjectTypeIdentifier(), creationData.getId(), e);
            return null;
        }
    }

    /**
     * The type id selects the constructor, the pos and rot tags form the starting transform, and
     * loadFromNbtInternal then reads the same NBT into the built object. The result is not managed
     * yet; manageLoadedObject adds it.
     */
    @Nullable
    public PhysicsObject loadPhysicsObjectFromNbt(UUID id, Level level, CompoundTag nbt) {
        String typeId = nbt.m_128461_("objectTypeIdentifier");
        if (typeId.isEmpty()) {
            XBullet.LOGGER.error("Cannot load PhysicsObject from NBT for id {}: 'objectTypeIdentifier' tag is missing or empty. NBT: {}", id, nbt);
            return null;
        }
        Constructor<? extends PhysicsObject> constructor = registeredObjectConstructors.get(typeId);
        if (constructor == null) {
            XBullet.LOGGER.error("No constructor registered for physics object type '{}'. Cannot load object ID {} from NBT.", typeId, id);
            return null;
        }
        try {
            // A fresh Transform is the identity, so a missing or wrongly sized pos leaves the
            // origin and a missing or wrongly sized rot leaves no rotation.
            Transform loadedTransform = new Transform();
            // 9 = list tag, 5 = float tag
            if (nbt.m_128425_("pos", 9)) {
                ListTag posList = nbt.m_128437_("pos", 5);
                if (posList.size() == 3) {
                    loadedTransform.setTranslation(new Vector3f(posList.m_128775_(0), posList.m_128775_(1), posList.m_128775_(2)));
                } else {
                    XBullet.LOGGER.warn("PhysicsObject {}: 'pos' tag size is not 3 during NBT load. Using default.", id);
                }
            }
            if (nbt.m_128425_("rot", 9)) {
                ListTag rotList = nbt.m_128437_("rot", 5);
                if (rotList.size() == 4) {
                    Quaternion loadedRot = new Quaternion(rotList.m_128775_(0), rotList.m_128775_(1), rotList.m_128775_(2), rotList.m_128775_(3));
                    if (Float.isFinite(loadedRot.getX()) && Float.isFinite(loadedRot.getY()) && Float.isFinite(loadedRot.getZ()) &&
                            Float.isFinite(loadedRot.getW())) {
                        // norm gives the squared length here: a stored (0, 0, 0, 2) gives 4 and is
                        // normalized to (0, 0, 0, 1), while all zeros gives 0 and falls back to
                        // the identity rotation.
                        float lenSq = loadedRot.norm();
                        if (lenSq > 1e-6f) {
                            loadedRot.normalizeLocal();
                        } else {
                            loadedRot.set(Quaternion.IDENTITY);
                        }
                    } else {
                        loadedRot.set(Quaternion.IDENTITY);
                    }
                    loadedTransform.setRotation(loadedRot);
                } else {
                    XBullet.LOGGER.warn("PhysicsObject {}: 'rot' tag size is not 4 during NBT load. Using default.", id);
                }
            }
            PhysicsObjectCreationData creationData = PhysicsObjectCreationData.builder()
                    .id(id)
                    .level(level)
                    .type(typeId)
                    .transform(loadedTransform)
                    .build();
            PhysicsObject loadedObject = constructor.newInstance(creationData, nbt);
            loadedObject.loadFromNbtInternal(nbt);
            return loadedObject;
        } catch (Exception e) {
            XBullet.LOGGER.error("Failed to load PhysicsObject of type '{}' (id: {}) from NBT.", typeId, id, e);
            return null;
        }
    }

    /**
     * A read-only view over the live map values, so it reflects later additions and removals.
     */
    public Collection<PhysicsObject> getAllPhysicsObjects() {
        return Collections.unmodifiableCollection(managedObjects.values());
    }

    public Set<String> getRegisteredTypeIdentifiers() {
        return Collections.unmodifiableSet(registeredObjectConstructors.keySet());
    }

    @Nullable
    public PhysicsWorld getPhysicsWorld() {
        return physicsWorld;
    }

    @Nullable
    public PhysicsObjectSavedData getSavedData() {
        return savedData;
    }

    /**
     * Rejects null parts, NaN or infinite components, and any zero scale axis; scale (1, 0, 1)
     * fails while (1, 1, 1) with finite translation and rotation passes. Rotation length is not
     * checked.
     */
    boolean isValid(Transform transform) {
        if (transform == null) return false;
        Vector3f translation = transform.getTranslation();
        Quaternion rotation = transform.getRotation();
        Vector3f scale = transform.getScale();
        if (translation == null || Float.isNaN(translation.x) || Float.isNaN(translation.y) || Float.isNaN(translation.z) || Float.isInfinite(translation.x) || Float.isInfinite(translation.y) || Float.isInfinite(translation.z)) {
            return false;
        }
        if (rotation == null || Float.isNaN(rotation.getX()) || Float.isNaN(rotation.getY()) || Float.isNaN(rotation.getZ()) || Float.isNaN(rotation.getW()) ||
                Float.isInfinite(rotation.getX()) || Float.isInfinite(rotation.getY()) || Float.isInfinite(rotation.getZ()) || Float.isInfinite(rotation.getW())) {
            return false;
        }
        if (scale == null || Float.isNaN(scale.x) || Float.isNaN(scale.y) || Float.isNaN(scale.z) || Float.isInfinite(scale.x) || Float.isInfinite(scale.y) || Float.isInfinite(scale.z) ||
                scale.x == 0 || scale.y == 0 || scale.z == 0) {
            return false;
        }
        return true;
    }

    /**
     * Takes an object built by loadPhysicsObjectFromNbt. Unlike registerObject it checks only
     * managedObjects and sends no spawn packet and writes no saved data; serverTick does both once
     * the physics thread reports the body's state.
     */
    public boolean manageLoadedObject(PhysicsObject loadedObject) {
        if (!isInitialized()) {
            XBullet.LOGGER.warn("Attempted to manage loaded physics object while manager is not initialized.");
            return false;
        }
        if (loadedObject == null) {
            XBullet.LOGGER.error("Attempted to manage a null loaded PhysicsObject.");
            return false;
        }
        UUID objectId = loadedObject.getPhysicsId();
        if (managedObjects.containsKey(objectId)) {
            XBullet.LOGGER.warn("PhysicsObject with ID {} already managed. Ignoring request to manage loaded object.", objectId);
            return false;
        }
        managedObjects.put(objectId, loadedObject);
        // The object is put in the map first so serverTick can find it as soon as the physics
        // world reports its state.
        loadedObject.initializePhysics(this.physicsWorld);
        ServerPhysicsRidingManager.getInstance().onPhysicsObjectLoadedWithRider(objectId, loadedObject.riddenBy, managedLevel);

        XBullet.LOGGER.debug("Managed loaded physics object: {}. Physics initialization requested. ServerTick will confirm and sync to clients.", objectId);
        return true;
    }
}
