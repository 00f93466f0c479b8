/*
 * Keeps one server-side registry of physics objects for a single level, and moves each object
 * between three stores: saved NBT entries in PhysicsObjectSavedData, tags queued in
 * waitingForChunkLoad until the terrain manager reports their VerticalChunkPos physics ready, and
 * live instances in managedObjects that the PhysicsWorld simulates. Forge events drive the flow.
 * Chunk load queues saved tags, serverTick turns ready tags into live objects through registered
 * factories and streams transforms, and chunk unload, level save and level unload write state
 * back. Each change to the live set is mirrored to clients in the level with spawn, sync and
 * remove packets. initialize must run first, because every instance method returns early while
 * isInitialized is false.
 */
package net.seltera.xbullet.physics.object.physicsobject;

import com.jme3.bullet.PhysicsSpace;
import com.jme3.bullet.collision.PhysicsCollisionObject;
import com.jme3.bullet.objects.PhysicsRigidBody;
import com.jme3.math.Quaternion;
import com.jme3.math.Transform;
import com.jme3.math.Vector3f;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.level.ChunkEvent;
import net.minecraftforge.event.level.ExplosionEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;
import net.seltera.xbullet.init.XBullet;
import net.seltera.xbullet.network.NetworkHandler;
import net.seltera.xbullet.physics.collision.chunkcollison.collision.VerticalChunkPos;
import net.seltera.xbullet.physics.init.PhysicsWorld;
import net.seltera.xbullet.physics.object.physicsobject.data.PhysicsObjectSavedData;
import net.seltera.xbullet.physics.object.physicsobject.factory.PhysicsObjectFactory;
import net.seltera.xbullet.physics.object.physicsobject.packet.RemovePhysicsObjectPacket;
import net.seltera.xbullet.physics.object.physicsobject.packet.SpawnPhysicsObjectPacket;
import net.seltera.xbullet.physics.object.physicsobject.packet.SyncPhysicsObjectPacket;

/**
 * Manages the lifecycle of all custom physics objects.
 * Handles creation, removal, ticking, and NBT persistence.
 * Integrates with PhysicsWorld for physics simulation and Minecraft events for lifecycle management.
 * Only interacts with objects in the specific Level it was initialized with.
 * Objects waiting for their corresponding Minecraft chunk/region (VerticalChunk) to become physics ready are stored in waitingForChunkLoad.
 */
@Mod.EventBusSubscriber(modid = "xbullet", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class PhysicsObjectManager {

    /**
     * Created lazily by getInstance and read directly by the static event handlers. It stays set
     * after shutdown, so those handlers rely on isInitialized rather than on a null check.
     */
    private static PhysicsObjectManager instance;
    // Map of physics IDs to fully initialized PhysicsObject instances (those ready for physics simulation).
    private final Map<UUID, PhysicsObject> managedObjects = new ConcurrentHashMap<>();
    // Map of physics IDs to CompoundTags for objects loaded from disk but waiting for their VerticalChunk to be physics ready.
    private final Map<UUID, CompoundTag> waitingForChunkLoad = new ConcurrentHashMap<>();
    /**
     * Null until initialize and null again after shutdown. initialize looks only at this field to
     * decide whether it has already run, so after shutdown a new initialize call is accepted.
     */
    private PhysicsWorld physicsWorld;
    /**
     * Counts serverTick passes that got past the guards; it is only advanced at the very end of a
     * full pass.
     */
    private int tickCounter = 0;
    /**
     * Interval in ticks between transform sync packets: serverTick syncs when tickCounter %
     * syncInterval is 0. With 1 every tick syncs each active body; with 3, ticks 0, 3 and 6 would
     * sync.
     */
    private final int syncInterval = 1;
    /**
     * Public and mutable. Every event handler compares incoming levels with the value this level
     * returns from m_46472_, and every DIMENSION packet targets that value.
     */
    public ServerLevel managedLevel;
    /**
     * Per-level store of object NBT. shutdown, onLevelSave and unloadObjectsInChunk write into its
     * objectDataMap field directly instead of going through updateObjectData, and changes are
     * followed by a call to m_77762_.
     */
    private PhysicsObjectSavedData savedData;

    // Registry for object types, mapping identifiers to factories.
    private final Map<String, PhysicsObjectFactory> objectFactories = new HashMap<>();

    // Private constructor to prevent instantiation.
    private PhysicsObjectManager() {}

    /**
     * Gets the singleton instance of the PhysicsObjectManager.
     * @return The singleton instance.
     */
    public static PhysicsObjectManager getInstance() {
        // The null check is repeated inside the synchronized block. A thread that waited for the
        // lock then sees the instance the first thread created instead of making another one.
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
     * Initializes the PhysicsObjectManager with the physics world and a specific ServerLevel.
     * This should only be called once per Level that this manager should operate on.
     *
     * @param physicsWorld The physics world instance.
     * @param level The specific ServerLevel this manager will operate on.
     */
    public void initialize(PhysicsWorld physicsWorld, ServerLevel level) {
        // A second call while already initialized is ignored and keeps the first level. The
        // warning can read managedLevel because initialize always sets it together with
        // physicsWorld.
        if (this.physicsWorld != null) {
            XBullet.LOGGER.warn("PhysicsObjectManager already initialized for level {}. Ignoring request.", managedLevel.m_46472_().m_135782_());
            return;
        }
        // Rejecting nulls here leaves every field unset, so isInitialized stays false and all
        // other methods keep returning early.
        if (physicsWorld == null || level == null) {
            XBullet.LOGGER.error("Cannot initialize PhysicsObjectManager with null PhysicsWorld or Level.");
            return;
        }

        XBullet.LOGGER.debug("Initializing PhysicsObjectManager for level {}...", level.m_46472_().m_135782_());
        this.physicsWorld = physicsWorld;
        this.managedLevel = level;
        // Both maps are emptied because live objects and queued tags belong to one level. Objects
        // for the new level come back later through chunk load events.
        this.managedObjects.clear();
        this.waitingForChunkLoad.clear(); // Clear waiting list on init

        // If PhysicsObjectSavedData.get throws, a new empty PhysicsObjectSavedData is used. The
        // manager then still counts as initialized but holds no saved entries for this level.
        try {
            this.savedData = PhysicsObjectSavedData.get(level);
            XBullet.LOGGER.debug("Loaded/Created PhysicsObjectSavedData for level {}.", level.m_46472_().m_135782_());
        } catch (Exception e) {
            XBullet.LOGGER.error("Failed to load or create PhysicsObjectSavedData for level {}! Physics objects may be lost or not load.", level.m_46472_().m_135782_(), e);
            this.savedData = new PhysicsObjectSavedData(); // Fallback
        }

        XBullet.LOGGER.debug("PhysicsObjectManager initialized successfully for level {}. ManagedObjects map is initially empty, objects will load with chunks.", level.m_46472_().m_135782_());
    }

    /**
     * Checks if the manager has been successfully initialized.
     *
     * @return True if initialized, false otherwise.
     */
    public boolean isInitialized() {
        // initialize sets all three fields together and shutdown clears them together. Including
        // savedData means a call that never reached the saved-data step counts as uninitialized.
        return physicsWorld != null && managedLevel != null && savedData != null;
    }


    /**
     * Creates and adds a new physics object to the manager and physics world.
     * Requires the manager to be initialized.
     * The created object is added to managedObjects directly, bypassing the waiting list.
     *
     * @param objectSupplier A supplier that creates the specific PhysicsObject instance.
     * @return The created PhysicsObject instance, or null if creation failed or manager not initialized.
     */
    public PhysicsObject createObject(Supplier<PhysicsObject> objectSupplier) {
        // createObject is one of the two paths, with the waiting-list loading in serverTick, that
        // put an object straight into managedObjects and the physics world. loadObjectFromNbt only
        // returns an instance without registering it.
        if (!isInitialized()) {
            XBullet.LOGGER.warn("Attempted to create physics object while manager is not initialized.");
            return null;
        }

        PhysicsObject newObject = null;
        try {
            newObject = objectSupplier.get();
            if (newObject == null) {
                XBullet.LOGGER.error("PhysicsObject supplier returned null.");
                return null;
            }
            // The id comes from the supplied object itself. The three checks below keep one id
            // from existing twice across the live map, the waiting map and saved data.
            UUID objectId = newObject.getPhysicsId();

            // For an id that is already live, the existing managed object is returned. The freshly
            // supplied instance is dropped without touching physics, saved data or clients.
            if (managedObjects.containsKey(objectId)) {
                XBullet.LOGGER.warn("PhysicsObject with ID {} already exists in managed objects. Cannot create.", objectId);
                return managedObjects.get(objectId);
            }
            // An id that is only queued or only saved returns null. The stored tag then stays the
            // one that will be loaded for that id.
            if (waitingForChunkLoad.containsKey(objectId)) {
                XBullet.LOGGER.warn("PhysicsObject with ID {} already exists in waitingForChunkLoad. Cannot create duplicate from supplier.", objectId);
                return null;
            }
            if (savedData != null && savedData.getObjectData(objectId).isPresent()) {
                XBullet.LOGGER.warn("PhysicsObject with ID {} already exists in saved data but not managed or waiting. This indicates a potential issue. Cannot create duplicate from supplier.", objectId);
                return null;
            }


            // The object enters managedObjects before initializePhysics. If initializePhysics
            // throws, the catch block finds the id in the map and removes it again.
            managedObjects.put(objectId, newObject);
            newObject.initializePhysics(physicsWorld);
            // Explicitly activate the new object here
            if (physicsWorld != null && physicsWorld.isRunning()) {
                PhysicsWorld world = physicsWorld;
                world.execute(() -> net.seltera.xbullet.physics.init.commands.SetRigidBodyActiveCommand.queue(world, objectId, true));
            }


            // The new object is written into saved data at once. Later chunk-load scans find its
            // id, but skip it because it is already live.
            if (savedData != null) {
                savedData.updateObjectData(newObject);
                XBullet.LOGGER.debug("Added new physics object {} to managedObjects and SavedData.", objectId);
                savedData.m_77762_();
            } else {
                XBullet.LOGGER.warn("SavedData is null, cannot save new physics object {}.", objectId);
            }

            // Send initial spawn packet
            CompoundTag objNbt = newObject.saveToNbt(new CompoundTag());
            // The spawn packet goes to every client in the managed level. It carries the saveToNbt
            // output together with the transform and physical properties read at this moment.
            NetworkHandler.CHANNEL.send(PacketDistributor.DIMENSION.with(() -> managedLevel.m_46472_()),
                    new SpawnPhysicsObjectPacket(objectId,
                            newObject.getObjectTypeIdentifier(),
                            newObject.getCurrentTransform(), // Send current transform
                            newObject.getMass(), // mass
                            newObject.getFriction(),
                            newObject.getRestitution(),
                            newObject.getLinearDamping(),
                            newObject.getAngularDamping(),
                            objNbt));
            XBullet.LOGGER.debug("Sent initial SpawnPhysicsObjectPacket for new object {}.", objectId);


            XBullet.LOGGER.debug("Created and managed new physics object: {}", objectId);
            return newObject;

        } catch (Exception e) {
            XBullet.LOGGER.error("Exception during physics object creation.", e);
            // Cleanup undoes whatever steps finished before the exception: the map entries, the
            // physics body when initializePhysics ran or a rigid body exists, the saved entry, and
            // the client spawn. Each step has its own try, so one failing step does not skip the
            // others.
            if (newObject != null) {
                UUID objectId = newObject.getPhysicsId();
                managedObjects.remove(objectId);
                waitingForChunkLoad.remove(objectId);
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
                        NetworkHandler.CHANNEL.send(PacketDistributor.DIMENSION.with(() -> managedLevel.m_46472_()), new RemovePhysicsObjectPacket(objectId));

                    } catch(Exception removePacketErr) {
                        XBullet.LOGGER.error("Error sending RemovePhysicsObjectPacket for {} after creation failure.", objectId, removePacketErr);
                    }
                }
            }
            return null;
        }
    }


    /**
     * Loads a PhysicsObject from NBT data using the registered factory for its type.
     *
     * @param nbt The CompoundTag containing the object's saved data.
     * @param level The level context for loading.
     * @return The loaded PhysicsObject instance, or null if loading failed or manager not initialized.
     */
    @Nullable
    public PhysicsObject loadObjectFromNbt(CompoundTag nbt, Level level) {
        // Builds an instance from a tag without adding it to managedObjects, to the physics world
        // or to saved data; the caller does that. The tag must carry physicsId and a non-empty
        // objectTypeIdentifier.
        if (!isInitialized()) {
            XBullet.LOGGER.warn("Attempted to load physics object from NBT while manager is not initialized.");
            return null;
        }
        if (nbt == null || level == null) {
            XBullet.LOGGER.error("Cannot load PhysicsObject from null NBT or Level.");
            return null;
        }

        if (!nbt.m_128403_("physicsId")) {
            XBullet.LOGGER.error("Cannot load PhysicsObject from NBT: 'physicsId' tag is missing. NBT: {}", nbt);
            return null;
        }
        // physicsId is read as a UUID and passed to the factory along with the whole tag.
        UUID objectId = nbt.m_128342_("physicsId");

        String typeId = nbt.m_128461_("objectTypeIdentifier");
        if (typeId.isEmpty()) {
            XBullet.LOGGER.error("Cannot load PhysicsObject from NBT for id {}: 'objectTypeIdentifier' tag is missing or empty. NBT: {}", objectId, nbt);
            return null;
        }


        // The type string selects the factory registered through registerObjectType. An
        // unregistered type is logged and yields null.
        PhysicsObjectFactory factory = objectFactories.get(typeId);
        if (factory == null) {
            XBullet.LOGGER.error("No factory registered for physics object type '{}'. Cannot load object ID {} from NBT.", typeId, objectId);
            return null;
        }

        try {
            // A null from the factory is logged and returned as null. Exceptions from the factory
            // are caught, so a caller looping over many tags keeps going after one bad tag.
            PhysicsObject loadedObject = factory.create(objectId, level, nbt);
            if (loadedObject == null) {
                XBullet.LOGGER.error("Factory for type '{}' returned null for ID {} during NBT load.", typeId, objectId);
            }
            return loadedObject;
        } catch (Exception e) {
            XBullet.LOGGER.error("Exception creating PhysicsObject of type '{}' (id: {}) from NBT: {}", typeId, objectId, e.getMessage(), e);
            return null;
        }
    }

    /**
     * Removes a physics object from the manager and the saved data, and notifies clients.
     * Requires the manager to be initialized.
     * This method performs immediate cleanup.
     *
     * @param id The ID of the object to remove.
     */
    public void removeObject(UUID id) {
        // Removal is immediate. The id is looked up in the live map, then the waiting map, then
        // saved data. Its saved entry is deleted so later chunk loads do not queue it again, and a
        // remove packet goes to the level.
        if (!isInitialized()) {
            XBullet.LOGGER.warn("Attempted to remove physics object {} while manager is not initialized.", id);
            // Still attempt to remove from SavedData if it exists there, as it's the persistent record.
            if (savedData != null && savedData.getObjectData(id).isPresent()) {
                savedData.removeObjectData(id);
                savedData.m_77762_();
                XBullet.LOGGER.debug("Removed object {} from savedData (manager uninitialized).", id);
            }
            return;
        }

        PhysicsObject obj = managedObjects.get(id);
        // These flags record which store held the id and gate the packet at the end. Each branch
        // below either sets one of them or returns.
        boolean wasManaged = false;
        boolean wasWaiting = false;
        boolean wasInSaved = false;

        if (obj != null) {
            // Object is in the fully managed list
            wasManaged = true;
            // An object already marked removed by another path, such as unloadObjectsInChunk,
            // still has stale map and saved entries cleared. No second remove packet is sent for
            // it.
            if (obj.isRemoved()) { // Check if the object instance itself is marked for removal
                XBullet.LOGGER.debug("Attempted to remove object {} which was already marked as removed.", id);
                // Ensure it's removed from internal lists and saved data if it's still there somehow (cleanup).
                managedObjects.remove(id);
                waitingForChunkLoad.remove(id);
                if (savedData != null && savedData.getObjectData(id).isPresent()) {
                    savedData.removeObjectData(id);
                    savedData.m_77762_();
                    XBullet.LOGGER.debug("Cleaned up lingering savedData entry for object {} that was already marked removed.", id);
                }
                return; // Already handled
            }

            // Perform actual removal from physics and the active lists immediately.
            obj.markRemoved(); // Mark the object instance itself
            obj.removeFromPhysics(physicsWorld);
            XBullet.LOGGER.debug("Marked managed object {} for removal. Performing immediate cleanup from manager.", id);

            // Remove from the active managed objects map.
            managedObjects.remove(id);

            // Remove from SavedData.
            if (savedData != null) {
                savedData.removeObjectData(id);
                savedData.m_77762_();
                XBullet.LOGGER.debug("Removed object {} from managedObjects and savedData.", id);
            } else {
                XBullet.LOGGER.warn("SavedData is null, could not remove object {} from saved data.", id);
            }
        } else if (waitingForChunkLoad.containsKey(id)) {
            // Object is in the waiting list
            wasWaiting = true;
            XBullet.LOGGER.debug("Object {} not found in managedObjects, but in waitingForChunkLoad. Removing from waiting list and savedData.", id);
            // Remove from waiting list and SavedData directly
            waitingForChunkLoad.remove(id);
            if (savedData != null && savedData.getObjectData(id).isPresent()) {
                savedData.removeObjectData(id);
                savedData.m_77762_();
                XBullet.LOGGER.debug("Removed object {} from waitingForChunkLoad and savedData.", id);
            } else if (savedData != null) {
                XBullet.LOGGER.debug("Object {} was in waitingForChunkLoad but not found in savedData.", id);
            }
        } else {
            // Check SavedData directly as a fallback, in case it's not in either map for some reason.
            if (savedData != null && savedData.getObjectData(id).isPresent()) {
                wasInSaved = true;
                XBullet.LOGGER.debug("Object {} not found in managedObjects or waitingForChunkLoad, but found in savedData. Removing from saved data directly.", id);
                savedData.removeObjectData(id);
                savedData.m_77762_();
                XBullet.LOGGER.debug("Removed object {} found only in savedData.", id);
            } else {
                // Object wasn't managed, waiting, or saved.
                XBullet.LOGGER.warn("Attempted to remove non-existent physics object: {}", id);
                return; // Nothing to remove
            }
        }

        // Send removal packet if we did something (managed, waiting, or only saved)
        if (wasManaged || wasWaiting || wasInSaved) {
            // Send remove packet to clients.
            if (managedLevel != null) {
                try {
                    // The remove packet goes to the whole level, whichever store held the object.
                    NetworkHandler.CHANNEL.send(PacketDistributor.DIMENSION.with(() -> managedLevel.m_46472_()), new RemovePhysicsObjectPacket(id));
                    XBullet.LOGGER.debug("Sent RemovePhysicsObjectPacket for object {}.", id);
                } catch (Exception e) {
                    XBullet.LOGGER.error("Error sending RemovePhysicsObjectPacket for {}", id, e);
                }
            } else {
                XBullet.LOGGER.warn("ManagedLevel is null, cannot send remove packet for {}", id);
            }
        } else {
            // This case should logically not be reachable due to the checks above
            XBullet.LOGGER.warn("RemoveObject logic completed without finding object {} in any list to trigger packet send.", id);
        }
    }


    /**
     * Shuts down the manager, removing all objects from 'managedObjects' and 'waitingForChunkLoad'
     * and saving their state to 'savedData' if not marked for removal.
     * Resets the manager's state.
     */
    public void shutdown() {
        // Runs on level unload. Every live object is saved, or deleted from saved data if it is
        // marked removed, then taken out of physics, dropped from the map and announced removed.
        // Queued tags are written back as they are. Afterwards the three core fields are null, so
        // isInitialized is false until initialize runs again.
        XBullet.LOGGER.debug("Shutting down PhysicsObjectManager for level {}...", managedLevel != null ? managedLevel.m_46472_().m_135782_() : "UNKNOWN");

        // Save and remove managed objects
        Iterator<Map.Entry<UUID, PhysicsObject>> managedIterator = managedObjects.entrySet().iterator();
        // Removing through the entry-set iterator is allowed by ConcurrentHashMap. Entries added
        // during the loop may or may not be visited.
        while (managedIterator.hasNext()) {
            Map.Entry<UUID, PhysicsObject> entry = managedIterator.next();
            PhysicsObject obj = entry.getValue();
            UUID objId = entry.getKey();

            // Saving comes before removeFromPhysics, so the data is written while the object is
            // still in the physics world.
            if (!obj.isRemoved()) {
                XBullet.LOGGER.debug("Saving managed object {} on shutdown.", objId);
                if (savedData != null) {
                    try {
                        savedData.updateObjectData(obj);
                    }
                    catch (Exception e) {
                        XBullet.LOGGER.error("Error saving managed object {} during shutdown.", objId, e);
                    }
                }
            } else {
                XBullet.LOGGER.debug("Skipping save for managed object {} on shutdown (marked removed). Ensuring removal from savedData.", objId);
                if (savedData != null) {
                    try {
                        savedData.removeObjectData(objId);
                    } catch (Exception e) {
                        XBullet.LOGGER.error("Error removing managed object {} from savedData during shutdown.", objId, e);
                    }
                }
            }
            // Remove from physics space
            try {
                // removeFromPhysics runs for every object, whether it is marked removed or not. A
                // failure is logged, so the map removal and the client packet still follow.
                obj.removeFromPhysics(physicsWorld);
            } catch (Exception e) {
                XBullet.LOGGER.error("Error removing managed object {} from physics during shutdown.", objId, e);
            }

            managedIterator.remove(); // Remove from map

            // Send remove packet to clients
            if (managedLevel != null) {
                try {
                    NetworkHandler.CHANNEL.send(PacketDistributor.DIMENSION.with(() -> managedLevel.m_46472_()), new RemovePhysicsObjectPacket(objId));
                } catch (Exception e) {
                    XBullet.LOGGER.error("Error sending RemovePacket for managed object {} during shutdown.", objId, e);
                }
            }
        }

        // Also save objects that were still waiting for chunk load
        Iterator<Map.Entry<UUID, CompoundTag>> waitingIterator = waitingForChunkLoad.entrySet().iterator();
        while (waitingIterator.hasNext()) {
            Map.Entry<UUID, CompoundTag> entry = waitingIterator.next();
            UUID objId = entry.getKey();
            CompoundTag objTag = entry.getValue();
            XBullet.LOGGER.debug("Saving object {} waiting for chunk load on shutdown.", objId);
            // Queued tags are put straight into objectDataMap and overwrite the stored entry. No
            // factory runs here, so tags for unregistered types are kept as well.
            if (savedData != null) {
                try {
                    // Ensure the tag in saved data is up-to-date with the one in the waiting list.
                    savedData.objectDataMap.put(objId, objTag);
                }
                catch (Exception e) {
                    XBullet.LOGGER.error("Error saving waiting object {} during shutdown.", objId, e);
                }
            }
            waitingIterator.remove(); // Remove from map
        }


        // Ensure saved data is marked dirty so it gets written to disk on the next save event.
        if (savedData != null) {
            // m_77762_ is called once after both loops rather than once per object.
            savedData.m_77762_();
            XBullet.LOGGER.debug("Marked PhysicsObjectSavedData dirty on shutdown.");
        }

        // Clear references
        this.physicsWorld = null;
        this.managedLevel = null;
        this.savedData = null;
        this.managedObjects.clear(); // Ensure maps are empty
        this.waitingForChunkLoad.clear();
        // objectFactories registry persists

        XBullet.LOGGER.debug("PhysicsObjectManager shutdown complete.");
    }

    /**
     * Ensures all managed physics objects have their current state saved to the SavedData
     * when a ServerLevel saves.
     *
     * @param event The level save event.
     */
    @SubscribeEvent
    public static void onLevelSave(LevelEvent.Save event) {
        // Writes the current state of live and queued objects into saved data whenever the managed
        // level saves. Only a ServerLevel whose m_46472_ value is the same reference as the
        // managed level's is handled.
        if(instance == null || !instance.isInitialized()) {
            return;
        }

        if (!(event.getLevel() instanceof ServerLevel level) || level.m_46472_() != instance.managedLevel.m_46472_()) {
            return;
        }

        if (instance.savedData != null) {
            XBullet.LOGGER.debug("Level save event triggered for {}, updating all managed and waiting objects in SavedData.", level.m_46472_().m_135782_());
            int savedCount = 0;
            int removedCount = 0;

            // Save managed objects
            for (PhysicsObject obj : instance.managedObjects.values()) {
                // Live objects are written through updateObjectData from the instance. Objects
                // marked removed have their saved entry deleted, so a later loadObjectsInChunk
                // does not queue them again.
                if (!obj.isRemoved()) {
                    try {
                        instance.savedData.updateObjectData(obj);
                        savedCount++;
                    } catch (Exception e) {
                        XBullet.LOGGER.error("Error saving managed object {} during LevelEvent.Save.", obj.getPhysicsId(), e);
                    }
                } else {
                    // Ensure objects marked for removal are removed from saved data
                    XBullet.LOGGER.debug("Skipping save for managed object {} on LevelEvent.Save (marked removed). Ensuring removal from savedData.", obj.getPhysicsId());
                    try {
                        instance.savedData.removeObjectData(obj.getPhysicsId());
                        removedCount++;
                    } catch (Exception e) {
                        XBullet.LOGGER.error("Error removing managed object {} from savedData during LevelEvent.Save.", obj.getPhysicsId(), e);
                    }
                }
            }

            // Save objects waiting for chunk load
            for (Map.Entry<UUID, CompoundTag> entry : instance.waitingForChunkLoad.entrySet()) {
                UUID objId = entry.getKey();
                CompoundTag objTag = entry.getValue();
                try {
                    // Ensure the tag in saved data is up-to-date.
                    instance.savedData.objectDataMap.put(objId, objTag);
                    savedCount++;
                } catch (Exception e) {
                    XBullet.LOGGER.error("Error saving waiting object {} during LevelEvent.Save.", objId, e);
                }
            }


            // m_77762_ is skipped when nothing was saved or removed, for example a level with no
            // live or queued objects.
            if (savedCount > 0 || removedCount > 0) {
                instance.savedData.m_77762_(); // Mark dirty to ensure it's saved to disk.
                XBullet.LOGGER.debug("LevelEvent.Save for {}: Saved {} objects, removed {} objects from saved data, marked dirty.", level.m_46472_().m_135782_(), savedCount, removedCount);
            } else {
                XBullet.LOGGER.debug("LevelEvent.Save for {}: No physics objects saved or removed.", level.m_46472_().m_135782_());
            }

        } else {
            XBullet.LOGGER.warn("SavedData is null during LevelEvent.Save for {}. Cannot save physics objects.", level.m_46472_().m_135782_());
        }
    }

    /**
     * Gets a physics object by its ID from the fully managed objects.
     *
     * @param id The UUID of the object.
     * @return The PhysicsObject, or null if not found.
     */
    @Nullable
    public PhysicsObject getObject(UUID id) {
        return managedObjects.get(id);
    }


    /**
     * Gets the current synced transforms of all managed objects.
     *
     * @return A copy of the map containing object IDs and their transforms, or empty map if manager not initialized.
     */
    public Map<UUID, Transform> getSyncedTransforms() {
        // Returns an immutable empty map when uninitialized. Otherwise each Transform from
        // physicsWorld.getSyncedTransforms is cloned into a new ConcurrentHashMap, so changes to
        // the result do not reach the physics world's transforms.
        if (!isInitialized()) {
            return Collections.emptyMap();
        }
        // Get the map from the physics world and clone the transforms.
        Map<UUID, Transform> copy = new ConcurrentHashMap<>();
        physicsWorld.getSyncedTransforms().forEach((id, transform) -> copy.put(id, transform.clone()));
        return copy;
    }

    /**
     * Checks if the rigid body associated with the object ID is active in the physics world.
     * @param id The UUID of the object.
     * @return True if active, false otherwise, or null if object/manager is invalid.
     */
    @Nullable
    public Boolean isActive(UUID id) {
        // Returns a three-valued result: null when the manager is uninitialized, otherwise
        // whatever physicsWorld.isActive gives for the id. serverTick also treats that value as
        // possibly null.
        if (!isInitialized()) {
            return null;
        }
        return physicsWorld.isActive(id);
    }

    /**
     * Called periodically on the server to update all managed physics objects and synchronize their state.
     * Handles object removal, health checks, and loading objects waiting for chunk load.
     */
    public void serverTick() {
        // Runs three phases in a fixed order each tick. First it deletes objects below Y -75. Next
        // it turns queued tags whose VerticalChunkPos is physics ready into live objects. Last it
        // walks managedObjects to drop removed objects, confirm new ones, and tick and sync the
        // rest.
        if (!isInitialized()) {
            return;
        }
        // Ensure all necessary services are non-null before proceeding
        if (managedLevel == null || physicsWorld == null || savedData == null || PhysicsWorld.getInstance() == null || XBullet.getInstance().getServerTerrainManager() == null) {
            XBullet.LOGGER.error("PhysicsObjectManager in inconsistent state during serverTick (managedLevel, physicsWorld, savedData, or terrainManager is null). Skipping.");
            return;
        }

        // This runs first, so objects that fell out of the world go through removeObject before
        // the live loop can tick or sync them.
        removeObjectsBelowNegative75();
        // --- Process objects waiting for chunk load ---
        if (!waitingForChunkLoad.isEmpty()) {
            Iterator<Map.Entry<UUID, CompoundTag>> waitingIterator = waitingForChunkLoad.entrySet().iterator();
            while (waitingIterator.hasNext()) {
                Map.Entry<UUID, CompoundTag> entry = waitingIterator.next();
                UUID objectId = entry.getKey();
                CompoundTag objTag = entry.getValue();

                // Every queued tag is checked again each tick until its VerticalChunkPos reports
                // ready. Tags that are unreadable or throw are dropped from the queue; saved data
                // is left alone except in the missing-factory case.
                try {
                    // 9 = list tag, 5 = float tag
                    if (objTag.m_128425_("pos", 9) && objTag.m_128437_("pos", 5).size() == 3) {
                        ListTag posList = objTag.m_128437_("pos", 5);
                        Vector3f savedPos = new Vector3f(posList.m_128775_(0), posList.m_128775_(1), posList.m_128775_(2));

                        // Get the VerticalChunkPos from the position
                        VerticalChunkPos vPos = VerticalChunkPos.fromWorldSpace(savedPos.x, savedPos.y, savedPos.z);


                        // Check if the corresponding VerticalChunk is physics ready
                        if (XBullet.getInstance().getServerTerrainManager().isChunkPhysicsReady(vPos)) {
                            XBullet.LOGGER.debug("VerticalChunk {} is physics ready. Loading object {} from waiting list.", vPos, objectId);

                            // Use the factory registry to create the object instance
                            String typeId = objTag.m_128461_("objectTypeIdentifier");
                            PhysicsObjectFactory factory = objectFactories.get(typeId);

                            if (factory != null) {
                                // managedLevel is passed to the factory, so queued tags always
                                // load into the manager's own level.
                                PhysicsObject loadedObject = factory.create(objectId, managedLevel, objTag);
                                if (loadedObject != null) {
                                    // If the id is already live, the queued tag is dropped and the
                                    // live instance is kept.
                                    if (!managedObjects.containsKey(objectId)) {
                                        managedObjects.put(objectId, loadedObject);
                                        // The steps run in order: the instance is placed in the
                                        // map, initializePhysics runs, and then
                                        // applyPostLoadPhysicsState receives the same tag.
                                        loadedObject.initializePhysics(physicsWorld);
                                        loadedObject.applyPostLoadPhysicsState(physicsWorld, objTag);

                                        // The tag leaves the queue only after physics setup,
                                        // through the iterator, which ConcurrentHashMap allows
                                        // during iteration.
                                        waitingIterator.remove();
                                        // Explicitly activate the loaded object here
                                        if (physicsWorld != null && physicsWorld.isRunning()) {
                                            PhysicsWorld world = physicsWorld;
                                            world.execute(() -> net.seltera.xbullet.physics.init.commands.SetRigidBodyActiveCommand.queue(world, objectId, true));
                                        }

                                        // Send packet...
                                        try {
                                            CompoundTag fullObjNbt = loadedObject.saveToNbt(new CompoundTag());
                                            NetworkHandler.CHANNEL.send(PacketDistributor.DIMENSION.with(() -> managedLevel.m_46472_()),
                                                    new SpawnPhysicsObjectPacket(objectId, loadedObject.getObjectTypeIdentifier(), loadedObject.getCurrentTransform(), // Send current transform
                                                            loadedObject.getMass(), // mass
                                                            loadedObject.getFriction(), loadedObject.getRestitution(), loadedObject.getLinearDamping(), loadedObject.getAngularDamping(),
                                                            fullObjNbt));
                                            XBullet.LOGGER.debug("Loaded object {} (Type: {}) from waiting list and sent SpawnPacket.", objectId, typeId);
                                        } catch (Exception e) {
                                            XBullet.LOGGER.error("Error sending SpawnPhysicsObjectPacket for loaded object {} from waiting list.", objectId, e);
                                        }
                                    } else {
                                        XBullet.LOGGER.warn("Object {} was in waiting list but already in managedObjects. Removing from waiting list.", objectId);
                                        waitingIterator.remove();
                                    }
                                } else {
                                    // A null from the factory drops the tag from the queue but
                                    // keeps it in saved data. Because the id is then neither live
                                    // nor queued, the next loadObjectsInChunk for that chunk
                                    // queues it again.
                                    XBullet.LOGGER.error("Factory for type '{}' returned null for ID {} while loading from waiting list.", typeId, objectId);
                                    // Remove from waiting list anyway, it's likely corrupt or invalid
                                    waitingIterator.remove();
                                }
                            } else {
                                // With no factory for the type, the saved entry is deleted as
                                // well, so this object can no longer be queued by chunk loads.
                                XBullet.LOGGER.warn("No factory registered for physics object type '{}'. Cannot load object ID {} from waiting list. Removing from waiting list and SavedData.", typeId, objectId);
                                // Remove from waiting list and SavedData
                                waitingIterator.remove();
                                if(savedData != null) {
                                    savedData.removeObjectData(objectId);
                                    savedData.m_77762_();
                                }
                            }
                        } else {
                            // Nothing changes on this branch; the tag is checked again next tick.
                            XBullet.LOGGER.trace("Object {} is in waiting list, but VerticalChunk {} is not physics ready (Status: {}). Waiting...", objectId, vPos, XBullet.getInstance().getServerTerrainManager().isChunkPhysicsReady(vPos) ? "Ready" : "Not Ready");
                        }
                    } else {
                        // A tag without exactly three pos entries is dropped from the queue only.
                        // Its saved entry stays, and loadObjectsInChunk skips it with a warning
                        // each time.
                        XBullet.LOGGER.warn("Object {} in waitingForChunkLoad has invalid or missing 'pos' tag. Cannot determine VerticalChunkPos. Removing from waiting list.", objectId);
                        // Remove from waiting list as it's corrupt
                        waitingIterator.remove();
                    }
                } catch (Exception e) {
                    XBullet.LOGGER.error("Error processing object {} in waitingForChunkLoad list.", objectId, e);
                    // Remove from waiting list if processing failed
                    waitingIterator.remove();
                }
            }
        }
        // --- Finished processing waiting objects ---


        boolean needsClientStateSync = tickCounter % syncInterval == 0;

        Iterator<Map.Entry<UUID, PhysicsObject>> managedIterator = managedObjects.entrySet().iterator();
        while (managedIterator.hasNext()) {
            Map.Entry<UUID, PhysicsObject> entry = managedIterator.next();
            PhysicsObject obj = entry.getValue();
            UUID objectId = obj.getPhysicsId();

            // An object still in the map while marked removed is taken out of physics and off the
            // map here, without a remove packet.
            if (obj.isRemoved()) {
                XBullet.LOGGER.debug("Found removed object {} during tick cleanup. Removing from physics and managed objects.", objectId);
                try {
                    obj.removeFromPhysics(physicsWorld);
                } catch (Exception e) {
                    XBullet.LOGGER.error("Error removing object {} from physics during serverTick cleanup.", objectId, e);
                }
                managedIterator.remove(); // Still remove from the map
                continue;
            }

            // Ensure physics is initialized if it somehow wasn't
            if (!obj.isPhysicsInitialized()) {
                obj.initializePhysics(physicsWorld);
                // Explicitly activate the object here as well, belt and suspenders
                if (physicsWorld != null && physicsWorld.isRunning()) {
                    PhysicsWorld world = physicsWorld;
                    world.execute(() -> net.seltera.xbullet.physics.init.commands.SetRigidBodyActiveCommand.queue(world, objectId, true));
                }
            }

            // Retrieve current state from the physics world
            Transform syncedTransform = physicsWorld.getTransform(objectId);
            Vector3f syncedLinearVel = physicsWorld.getLinearVelocity(objectId);
            Vector3f syncedAngularVel = physicsWorld.getAngularVelocity(objectId);
            Boolean isActive = physicsWorld.isActive(objectId);


            // Check if the object is newly initialized AND the physics world has confirmed it exists by providing its state.
            if (syncedTransform != null && syncedLinearVel != null && syncedAngularVel != null && isActive != null && !obj.isPhysicsInitialized()) {
                obj.confirmPhysicsInitialized(); // Mark as confirmed.
                // Initial sync with synced state
                obj.updateStateFromPhysicsThread(syncedTransform, syncedLinearVel, syncedAngularVel, isActive);
                obj.checkAndForceSleep(physicsWorld);


                try {
                    CompoundTag objNbt = obj.saveToNbt(new CompoundTag());
                    NetworkHandler.CHANNEL.send(
                            PacketDistributor.DIMENSION.with(() -> managedLevel.m_46472_()),
                            new SpawnPhysicsObjectPacket(objectId, obj.getObjectTypeIdentifier(), obj.getCurrentTransform(), // Send current transform
                                    obj.getMass(), // mass,
                                    obj.getFriction(),
                                    obj.getRestitution(),
                                    obj.getLinearDamping(),
                                    obj.getAngularDamping(),
                                    objNbt));
                    XBullet.LOGGER.debug("Sent confirmed/initialized SpawnPhysicsObjectPacket for {}.", objectId);

                    // Also save its state immediately upon confirmation
                    savedData.updateObjectData(obj);
                    savedData.m_77762_();

                } catch (Exception e) {
                    XBullet.LOGGER.error("Error sending confirmed SpawnPhysicsObjectPacket for {}.", objectId, e);
                }
                // Don't call obj.serverTick here, as its transforms are not yet valid for kinematics
                continue; // Skip regular tick processing for this first frame
            }

            // Now, only tick objects that are proven to exist in the physics world.
            if (!obj.isPhysicsInitialized()) {
                // Objects still unconfirmed are neither ticked nor synced, and are tried again
                // next tick.
                XBullet.LOGGER.trace("Object {} is not yet confirmed in PhysicsWorld. Waiting.", objectId);
                continue; // Wait for the next tick.
            }


            // Object is confirmed to exist. Process it normally.
            obj.serverTick(physicsWorld);

            // Only bodies whose isActive is true get a SyncPhysicsObjectPacket, and the transform
            // is read fresh after obj.serverTick. Sleeping bodies send nothing.
            if (needsClientStateSync) {
                Boolean currentIsActive = physicsWorld.isActive(objectId);
                if (currentIsActive != null && currentIsActive) {
                    Transform currentTransform = physicsWorld.getTransform(objectId);
                    if (currentTransform != null) {
                        try {
                            NetworkHandler.CHANNEL.send(
                                    PacketDistributor.DIMENSION.with(() -> managedLevel.m_46472_()),
                                    new SyncPhysicsObjectPacket(objectId, currentTransform));
                        } catch (Exception e) {
                            XBullet.LOGGER.error("Error sending SyncPhysicsObjectPacket for {}.", objectId, e);
                        }
                    } else {
                        XBullet.LOGGER.warn("PhysicsObject {}: Synced transform is null during tick for active body!", objectId);
                    }
                }
            }
        }
        // Advanced once per full pass after the live loop; the early returns above do not count.
        tickCounter++;
    }

    /**
     * Listens for server level unload events to shut down the PhysicsObjectManager
     * associated with that level.
     *
     * @param event The level unload event.
     */
    @SubscribeEvent
    public static void onLevelUnload(LevelEvent.Unload event) {
        // Shutdown is tied to the managed level only; unloading any other level leaves the manager
        // running.
        if(instance == null || !instance.isInitialized()) {
            return;
        }

        if (event.getLevel() instanceof ServerLevel level && level.m_46472_() == instance.managedLevel.m_46472_()) {
            XBullet.LOGGER.debug("Level {} is unloading, shutting down PhysicsObjectManager.", level.m_46472_().m_135782_());
            instance.shutdown();
        }
    }

    /**
     * Sends all existing physics objects (fully managed and those waiting for chunk load)
     * to a player when they log in to the server.
     *
     * @param event The player login event.
     */
    @SubscribeEvent
    public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event){
        if(instance == null || !instance.isInitialized()) {
            return;
        }

        // Only players whose level has the same m_46472_ value as the managed level are handled;
        // others get nothing here.
        if (event.getEntity() instanceof ServerPlayer player && player.m_9236_().m_46472_() == instance.managedLevel.m_46472_()) {
            XBullet.LOGGER.debug("Player {} logged in, preparing physics objects for sync.", player.m_36316_().getName());
            int addedToWaitingFromSaved = 0;
            // Before anything is sent, every saved entry that is neither live nor queued is
            // queued, whether or not its chunk is loaded. serverTick will load it once its
            // VerticalChunkPos is ready, and the waiting loop below includes it in the packets.
            if (instance.savedData != null) {
                // Iterate through saved data and add to waiting list if not already managed or waiting
                for (Map.Entry<UUID, CompoundTag> entry : instance.savedData.getAllObjectDataEntries()) {
                    UUID id = entry.getKey();
                    CompoundTag objTag = entry.getValue();
                    if (!instance.managedObjects.containsKey(id) && !instance.waitingForChunkLoad.containsKey(id)) {
                        // Add a copy of the tag to the waiting list
                        instance.waitingForChunkLoad.put(id, objTag.m_6426_());
                        addedToWaitingFromSaved++;
                        XBullet.LOGGER.trace("Object {} from SavedData not managed or waiting, added to waiting list for login sync.", id);
                    }
                }
                if (addedToWaitingFromSaved > 0) {
                    XBullet.LOGGER.debug("Added {} saved objects to waiting list for login sync.", addedToWaitingFromSaved);
                }
            } else {
                XBullet.LOGGER.warn("SavedData is null during player login. Cannot populate waiting list from saved data.");
            }


            int sentCount = 0;
            XBullet.LOGGER.debug("Player {} logged in, attempting to send ALL managed and waiting physics objects.", player.m_36316_().getName());

            // Send managed objects
            for (PhysicsObject obj : instance.managedObjects.values()) {
                if (!obj.isRemoved()) {
                    try {
                        CompoundTag objNbt = obj.saveToNbt(new CompoundTag());
                        NetworkHandler.CHANNEL.send(
                                PacketDistributor.PLAYER.with(() -> player),
                                new SpawnPhysicsObjectPacket(obj.getPhysicsId(), obj.getObjectTypeIdentifier(), obj.getCurrentTransform(), obj.getMass(), obj.getFriction(), obj.getRestitution(), obj.getLinearDamping(), obj.getAngularDamping(), objNbt));
                        sentCount++;
                        XBullet.LOGGER.trace("Sent SpawnPhysicsObjectPacket for managed object {} to player {} on login.", obj.getPhysicsId(), player.m_36316_().getName());
                    }
                    catch (Exception e) {
                        XBullet.LOGGER.error("Failed to send SpawnPhysicsObjectPacket for managed object {} to player {} on login.", obj.getPhysicsId(), player.m_36316_().getName(), e);
                    }
                } else {
                    XBullet.LOGGER.trace("Skipping sending managed object {} to player {} on login, object is marked for removal.", obj.getPhysicsId(), player.m_36316_().getName());
                }
            }

            // Send objects waiting for chunk load
            for (Map.Entry<UUID, CompoundTag> entry : instance.waitingForChunkLoad.entrySet()) {
                UUID objId = entry.getKey();
                CompoundTag objTag = entry.getValue();
                try {
                    // For sending, we need an instance or its data.
                    // We can use the factory to create a temporary instance just for sending data.
                    // This avoids adding the object to managedObjects or physics world prematurely.
                    String typeId = objTag.m_128461_("objectTypeIdentifier");
                    PhysicsObjectFactory factory = instance.objectFactories.get(typeId);

                    if (factory != null) {
                        // Create a temporary instance to get its data for the packet
                        PhysicsObject tempObj = factory.create(objId, instance.managedLevel, objTag);

                        if (tempObj != null) {
                            // Save full NBT for the temporary object for the packet
                            CompoundTag fullObjNbt = tempObj.saveToNbt(new CompoundTag());
                            NetworkHandler.CHANNEL.send(
                                    PacketDistributor.PLAYER.with(() -> player),
                                    new SpawnPhysicsObjectPacket(
                                            objId,
                                            typeId, // Use the retrieved typeId
                                            tempObj.getCurrentTransform(), // Get transform from temp instance
                                            tempObj.getMass(),
                                            tempObj.getFriction(),
                                            tempObj.getRestitution(),
                                            tempObj.getLinearDamping(),
                                            tempObj.getAngularDamping(),
                                            fullObjNbt // Send full NBT
                                    )
                            );
                            sentCount++;
                            XBullet.LOGGER.trace("Sent SpawnPhysicsObjectPacket for waiting object {} to player {} on login.", objId, player.m_36316_().getName());
                        } else {
                            XBullet.LOGGER.warn("Factory for type '{}' returned null for waiting object ID {} during login packet creation.", typeId, objId);
                        }
                    } else {
                        XBullet.LOGGER.warn("No factory registered for waiting object type '{}'. Cannot send SpawnPacket for ID {} on login.", typeId, objId);
                    }
                } catch (Exception e) {
                    XBullet.LOGGER.error("Failed to send SpawnPhysicsObjectPacket for waiting object {} to player {} on login.", objId, player.m_36316_().getName(), e);
                }
            }

            XBullet.LOGGER.debug("Finished sending {} physics objects (managed + waiting) to player {} on login.", sentCount, player.m_36316_().getName());
        }
    }

    /**
     * Sends all existing physics objects (fully managed and those waiting for chunk load)
     * to a player when they change dimensions to the manager's managed level.
     *
     * @param event The player changed dimension event.
     */
    @SubscribeEvent
    public static void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event){
        if(instance == null || !instance.isInitialized()) {
            return;
        }

        if (event.getEntity() instanceof ServerPlayer player) {
            ResourceKey<Level> toDimension = event.getTo();

            if (toDimension == instance.managedLevel.m_46472_()) {
                // Unlike login, this handler does not pull saved entries into the queue first.
                // Objects that exist only in saved data are not sent on a dimension change.
                int sentCount = 0;
                XBullet.LOGGER.debug("Player {} changed dimension into managed dimension {}, attempting to send ALL managed and waiting physics objects.", player.m_36316_().getName(), toDimension.m_135782_());

                // Send managed objects
                for (PhysicsObject obj : instance.managedObjects.values()) {
                    if (!obj.isRemoved()) {
                        try {
                            CompoundTag objNbt = obj.saveToNbt(new CompoundTag());
                            NetworkHandler.CHANNEL.send(
                                    PacketDistributor.PLAYER.with(() -> player),
                                    new SpawnPhysicsObjectPacket(obj.getPhysicsId(), obj.getObjectTypeIdentifier(), obj.getCurrentTransform(), obj.getMass(), obj.getFriction(), obj.getRestitution(), obj.getLinearDamping(), obj.getAngularDamping(), objNbt));
                            sentCount++;
                            XBullet.LOGGER.trace("Sent SpawnPhysicsObjectPacket for managed object {} to player {} on dimension change.", obj.getPhysicsId(), player.m_36316_().getName());
                        } catch (Exception e) {
                            XBullet.LOGGER.error("Failed to send SpawnPhysicsObjectPacket for managed object {} to player {} on dimension change.", obj.getPhysicsId(), player.m_36316_().getName(), e);
                        }
                    } else {
                        XBullet.LOGGER.trace("Skipping sending managed object {} to player {} on dimension change, object is marked for removal.", obj.getPhysicsId(), player.m_36316_().getName());
                    }
                }

                // Send objects waiting for chunk load
                for (Map.Entry<UUID, CompoundTag> entry : instance.waitingForChunkLoad.entrySet()) {
                    UUID objId = entry.getKey();
                    CompoundTag objTag = entry.getValue();
                    try {
                        // Use the factory to create a temporary instance just for sending data.
                        String typeId = objTag.m_128461_("objectTypeIdentifier");
                        PhysicsObjectFactory factory = instance.objectFactories.get(typeId);

                        if (factory != null) {
                            // Create a temporary instance
                            PhysicsObject tempObj = factory.create(objId, instance.managedLevel, objTag);
                            if (tempObj != null) {
                                // Save full NBT for the temporary object for the packet
                                CompoundTag fullObjNbt = tempObj.saveToNbt(new CompoundTag());
                                NetworkHandler.CHANNEL.send(
                                        PacketDistributor.PLAYER.with(() -> player),
                                        new SpawnPhysicsObjectPacket(
                                                objId,
                                                typeId, // Use the retrieved typeId
                                                tempObj.getCurrentTransform(),
                                                tempObj.getMass(),
                                                tempObj.getFriction(),
                                                tempObj.getRestitution(),
                                                tempObj.getLinearDamping(),
                                                tempObj.getAngularDamping(),
                                                fullObjNbt // Send full NBT
                                        )
                                );
                                sentCount++;
                                XBullet.LOGGER.trace("Sent SpawnPhysicsObjectPacket for waiting object {} to player {} on dimension change.", objId, player.m_36316_().getName());
                            } else {
                                XBullet.LOGGER.warn("Factory for type '{}' returned null for waiting object ID {} during dimension change packet creation.", typeId, objId);
                            }
                        } else {
                            XBullet.LOGGER.warn("No factory registered for waiting object type '{}'. Cannot send SpawnPacket for ID {} on dimension change.", typeId, objId);
                        }
                    } catch (Exception e) {
                        XBullet.LOGGER.error("Failed to send SpawnPhysicsObjectPacket for waiting object {} to player {} on dimension change.", objId, player.m_36316_().getName(), e);
                    }
                }

                XBullet.LOGGER.debug("Finished sending {} physics objects (managed + waiting) to player {} after dimension change into managed dimension.", sentCount, player.m_36316_().getName());
            }
        }
    }

    /**
     * Registers a factory for a specific PhysicsObject type identifier.
     * This should be called during mod initialization for each custom object type.
     *
     * @param typeId The unique string identifier for the object type.
     * @param factory The factory responsible for creating objects of this type.
     */
    public void registerObjectType(String typeId, PhysicsObjectFactory factory) {
        // Registration replaces any earlier factory for the same typeId; only later loads use the
        // new one. shutdown keeps this registry, so registrations made once survive
        // re-initialization.
        if (objectFactories.containsKey(typeId)) {
            XBullet.LOGGER.warn("PhysicsObject type identifier '{}' is already registered. Overwriting.", typeId);
        }
        objectFactories.put(typeId, factory);
        XBullet.LOGGER.debug("Registered physics object type: {}", typeId);
    }

    /**
     * Finds saved objects located in the given Minecraft chunk and adds them to the
     * waitingForChunkLoad list. The serverTick loop loads them once their VerticalChunk is physics ready.
     *
     * @param chunkPos The chunk that has been loaded.
     */
    public void loadObjectsInChunk(ChunkPos chunkPos) {
        // Only queues tags; no object is created here. A saved object belongs to a chunk by its
        // saved X and Z. For example, (-5.0, 64, 33.0) maps to chunk (-1, 2) because floor(-5 /
        // 16) = floor(-0.3125) = -1 and floor(33 / 16) = floor(2.0625) = 2.
        if (!isInitialized()) {
            XBullet.LOGGER.warn("Attempted to load objects for chunk {} while manager is not initialized.", chunkPos);
            return;
        }
        if (savedData == null) {
            XBullet.LOGGER.error("SavedData is null when attempting to load objects for chunk {}. This should not happen if manager is initialized.", chunkPos);
            return;
        }

        int candidatesFound = 0;
        int skippedAlreadyManaged = 0;
        int skippedWaiting = 0;
        int failedCheck = 0;

        // Ids are collected first and queued in a second pass, so the scan over saved entries does
        // not interleave with writes to waitingForChunkLoad.
        List<UUID> objectIdsInChunk = new ArrayList<>();

        // Iterate through all saved object data IDs
        for (Map.Entry<UUID, CompoundTag> entry : savedData.getAllObjectDataEntries()) {
            UUID id = entry.getKey();
            CompoundTag objTag = entry.getValue();

            // Check if the object is already managed or waiting to avoid double loading.
            if (managedObjects.containsKey(id)) {
                skippedAlreadyManaged++;
                continue;
            }
            if (waitingForChunkLoad.containsKey(id)) {
                skippedWaiting++;
                continue;
            }

            try {
                // Check if the saved object data has a valid position tag.
                if (objTag.m_128425_("pos", 9)) {
                    ListTag posList = objTag.m_128437_("pos", 5);
                    if (posList.size() == 3) {
                        Vector3f savedPos = new Vector3f(posList.m_128775_(0), posList.m_128775_(1), posList.m_128775_(2));

                        // Get the chunk coordinates from the saved position.
                        int savedChunkX = (int) Math.floor(savedPos.x / 16.0);
                        int savedChunkZ = (int) Math.floor(savedPos.z / 16.0);

                        if (savedChunkX == chunkPos.f_45578_ && savedChunkZ == chunkPos.f_45579_) {
                            objectIdsInChunk.add(id);
                            candidatesFound++;
                        }
                    } else {
                        XBullet.LOGGER.warn("Skipping saved object data ID {} in chunk load check: 'pos' ListTag size is not 3 (found {}).", id, posList.size());
                    }
                } else {
                    XBullet.LOGGER.warn("Skipping saved object data ID {} in chunk load check: 'pos' ListTag not found.", id);
                }
            } catch (Exception e) {
                XBullet.LOGGER.error("Error checking saved object data for ID {} during chunk load check.", id, e);
                failedCheck++;
            }
        }

        // Process the collected object IDs (add them to the waiting list)
        int addedToWaiting = 0;
        for (UUID id : objectIdsInChunk) {
            // The tag is fetched again by id. If it vanished between the two passes, the id is
            // counted as failed instead of queued.
            Optional<CompoundTag> objTagOpt = savedData.getObjectData(id);
            if (objTagOpt.isPresent()) {
                CompoundTag objTag = objTagOpt.get();
                // Add to the waiting list. The serverTick loop will handle loading.
                waitingForChunkLoad.put(id, objTag);
                addedToWaiting++;
                XBullet.LOGGER.trace("Added object {} to waitingForChunkLoad list from chunk {}.", id, chunkPos);
            } else {
                XBullet.LOGGER.warn("Saved data for object ID {} disappeared during chunk load processing after candidate check. Skipping.", id);
                failedCheck++;
            }
        }

        if (candidatesFound > 0 || skippedAlreadyManaged > 0 || skippedWaiting > 0 || failedCheck > 0) {
            XBullet.LOGGER.debug("Finished scanning saved objects for chunk {}. Candidates found: {}, Added to waiting: {}, Skipped (Managed): {}, Skipped (Waiting): {}, Failed Checks: {}.", chunkPos, candidatesFound, addedToWaiting, skippedAlreadyManaged, skippedWaiting, failedCheck);
        }
    }

    /**
     * Saves and removes managed objects and objects in the waiting list that are located
     * in the given Minecraft chunk. This is called when the chunk is unloading.
     *
     * @param chunkPos The chunk that is being unloaded.
     */
    public void unloadObjectsInChunk(ChunkPos chunkPos) {
        // Mirrors loadObjectsInChunk. Live objects in the chunk are saved, marked removed, dropped
        // from the map and announced removed, while queued tags in the chunk are written back and
        // dequeued. Live objects are matched by getCurrentTransform, so an object goes with the
        // chunk it is in now, not the one it was saved in.
        if (!isInitialized()) {
            return;
        }
        if (savedData == null) {
            XBullet.LOGGER.error("SavedData is null when attempting to unload objects for chunk {}.", chunkPos);
            return;
        }

        int unloadedCount = 0;
        int savedWaitingCount = 0;
        int failedSaveCount = 0;

        // Matches are collected first and handled in a second loop. That loop reads each object
        // again from managedObjects and skips ids that are already gone.
        List<UUID> managedToRemove = new ArrayList<>();
        Iterator<Map.Entry<UUID, PhysicsObject>> managedIterator = managedObjects.entrySet().iterator();
        while (managedIterator.hasNext()) {
            Map.Entry<UUID, PhysicsObject> entry = managedIterator.next();
            PhysicsObject obj = entry.getValue();
            UUID objectId = obj.getPhysicsId();

            if (obj.isRemoved()) continue;

            // Chunk test example: a position with x = 15.9 and z = -16.0 gives floor(0.99) = 0 and
            // floor(-1.0) = -1, so chunk (0, -1).
            Transform currentTransform = obj.getCurrentTransform();
            if (currentTransform != null && currentTransform.getTranslation() != null) {
                Vector3f currentPos = currentTransform.getTranslation();
                int currentChunkX = (int) Math.floor(currentPos.x / 16.0);
                int currentChunkZ = (int) Math.floor(currentPos.z / 16.0);

                if (currentChunkX == chunkPos.f_45578_ && currentChunkZ == chunkPos.f_45579_) {
                    managedToRemove.add(objectId);
                    unloadedCount++;
                }
            } else {
                // If transform is null, we can't determine the chunk. Mark it for safe removal.
                XBullet.LOGGER.warn("Managed object {} in chunk {} has null transform/position during unload check. Marking for removal.", objectId, chunkPos);
                // An object with no transform or translation is taken whichever chunk is
                // unloading, since its own chunk cannot be computed. Any chunk unload in this
                // level removes it.
                managedToRemove.add(objectId);
                unloadedCount++;
            }
        }

        for (UUID objectId : managedToRemove) {
            PhysicsObject obj = managedObjects.get(objectId);
            if (obj == null) continue; // Should not happen, but safety check

            XBullet.LOGGER.debug("Unloading and saving managed object {} from chunk {}.", objectId, chunkPos);

            // Save the object's current state to SavedData before removing it.
            if (savedData != null) {
                try {
                    // The save comes before markRemoved and the map removal, so the saved entry
                    // holds the object's last state. A later loadObjectsInChunk finds it because
                    // it is no longer live.
                    savedData.updateObjectData(obj);
                    // Mark dirty so the state gets persisted
                    savedData.m_77762_();
                    XBullet.LOGGER.trace("Saved state for managed object {} on chunk unload.", objectId);
                } catch (Exception e) {
                    XBullet.LOGGER.error("Failed to save state for managed object {} on chunk unload for {}.", objectId, chunkPos, e);
                    failedSaveCount++;
                }
            } else {
                XBullet.LOGGER.warn("SavedData is null, cannot save managed object {} on chunk unload for {}.", objectId, chunkPos);
                failedSaveCount++;
            }

            // Drop the object from physics and the manager and notify clients, keeping the state saved above.
            obj.markRemoved();
            obj.removeFromPhysics(physicsWorld);
            // The object leaves the map right after being marked removed. Its saved entry is kept,
            // so a later chunk load can queue it again.
            managedObjects.remove(objectId);
            try {
                NetworkHandler.CHANNEL.send(PacketDistributor.DIMENSION.with(() -> managedLevel.m_46472_()), new RemovePhysicsObjectPacket(objectId));
            } catch (Exception e) {
                XBullet.LOGGER.error("Error sending RemovePhysicsObjectPacket for {}", objectId, e);
            }
        }

        Iterator<Map.Entry<UUID, CompoundTag>> waitingIterator = waitingForChunkLoad.entrySet().iterator();
        while (waitingIterator.hasNext()) {
            Map.Entry<UUID, CompoundTag> entry = waitingIterator.next();
            UUID objectId = entry.getKey();
            CompoundTag objTag = entry.getValue();

            try {
                // Determine the object's position from its tag to see if it falls within the unloading chunk.
                if (objTag.m_128425_("pos", 9) && objTag.m_128437_("pos", 5).size() == 3) {
                    ListTag posList = objTag.m_128437_("pos", 5);
                    Vector3f savedPos = new Vector3f(posList.m_128775_(0), posList.m_128775_(1), posList.m_128775_(2));

                    int savedChunkX = (int) Math.floor(savedPos.x / 16.0);
                    int savedChunkZ = (int) Math.floor(savedPos.z / 16.0);

                    if (savedChunkX == chunkPos.f_45578_ && savedChunkZ == chunkPos.f_45579_) {
                        XBullet.LOGGER.debug("Saving and removing waiting object {} from chunk {}.", objectId, chunkPos);

                        // Save the object's data (the tag is already in waitingForChunkLoad).
                        // We just need to ensure it's in the savedData map.
                        if (savedData != null) {
                            try {
                                savedData.objectDataMap.put(objectId, objTag); // Overwrite with the waiting tag
                                savedData.m_77762_();
                                savedWaitingCount++;
                                XBullet.LOGGER.trace("Saved state for waiting object {} on chunk unload.", objectId);
                            } catch (Exception e) {
                                XBullet.LOGGER.error("Failed to save state for waiting object {} on chunk unload for {}.", objectId, chunkPos, e);
                                failedSaveCount++;
                            }
                        } else {
                            XBullet.LOGGER.warn("SavedData is null, cannot save waiting object {} on chunk unload for {}.", objectId, chunkPos);
                            failedSaveCount++;
                        }

                        // Remove from the waiting list.
                        waitingIterator.remove();
                    }

                } else {
                    // A queued tag with a bad pos is dropped from the queue on any chunk unload,
                    // not just its own; its saved entry is untouched.
                    XBullet.LOGGER.warn("Waiting object {} has invalid or missing 'pos' tag during unload check. Cannot determine chunk. Removing from waiting list.", objectId);
                    // Remove from waiting list as it's corrupt
                    waitingIterator.remove();
                }
            } catch (Exception e) {
                XBullet.LOGGER.error("Error processing waiting object {} during chunk unload check.", objectId, e);
                // Remove from waiting list if processing failed
                waitingIterator.remove();
            }
        }

        if (unloadedCount > 0 || savedWaitingCount > 0 || failedSaveCount > 0) {
            XBullet.LOGGER.debug("Finished processing physics objects for unloading chunk {}. Processed managed: {}, Processed waiting: {}, Failed Saves: {}.", chunkPos, unloadedCount, savedWaitingCount, failedSaveCount);
        }
    }


    /**
     * Removes all physics objects whose Y position is below -75 via removeObject,
     * which also removes them from the saved data.
     */
    private void removeObjectsBelowNegative75() {
        // Deletes objects whose Y is strictly below -75: Y = -75.5 is removed, Y = -75.0 is kept.
        // Deletion goes through removeObject, which also deletes the saved entry, so the object is
        // not queued again on chunk load.
        if (!isInitialized()) {
            return;
        }
        // Ensure level and physicsWorld are available
        if (managedLevel == null || physicsWorld == null) {
            return;
        }

        List<UUID> objectsToRemove = new ArrayList<>();
        float removalYLevel = -75.0f;

        // The live map is scanned first and removals happen afterwards, because removeObject
        // changes managedObjects.
        for (Map.Entry<UUID, PhysicsObject> entry : managedObjects.entrySet()) {
            PhysicsObject obj = entry.getValue();
            UUID id = entry.getKey();

            if (obj == null || obj.isRemoved()) {
                continue; // Skip objects that are already null or marked for removal
            }

            // Retrieve the synced transform from the physics world.
            Transform currentTransform = physicsWorld.getTransform(id);

            // Check for null or invalid transform (especially for newly added objects)
            if (currentTransform == null && obj.isPhysicsInitialized()) { // Only log warning if physics was initialized
                // The physics world's transform is preferred. When it is null or fails isValid,
                // the object's own getCurrentTransform is used, and an object with neither valid
                // is skipped for this tick.
                XBullet.LOGGER.warn("PhysicsObject {}: Synced transform is null but physics is initialized. Checking internal state.", id);
            }

            // If synced transform is null or invalid, fall back to the object's internal state for a check.
            if (currentTransform == null || !isValid(currentTransform)) {
                currentTransform = obj.getCurrentTransform();
                if (currentTransform == null || !isValid(currentTransform)) {
                    XBullet.LOGGER.warn("Cannot check Y level for managed object {}: Both synced and internal Transforms are null or invalid.", id);
                    continue; // Cannot check Y level, skip
                }
            }

            Vector3f currentPosition = currentTransform.getTranslation();

            if (currentPosition.y < removalYLevel) {
                objectsToRemove.add(id);
            }
        }

        if (!objectsToRemove.isEmpty()) {
            XBullet.LOGGER.debug("Found {} physics objects below Y={}, marking them for removal.", objectsToRemove.size(), removalYLevel);
            // Iterate separately to call the removeObject method, which handles immediate cleanup.
            for (UUID idToRemove : objectsToRemove) {
                // Each call finds the id in managedObjects, marks the object removed, deletes its
                // saved entry and sends a remove packet to the level.
                removeObject(idToRemove); // Handles removing from managedObjects, saved data, and sending the packet.
            }
        }
    }

    /**
     * Returns an Optional containing the factory for the given type identifier, if registered.
     * Better for checking existence and handling potential absence.
     *
     * @param identifier The unique string identifier for the object type.
     * @return An Optional containing the PhysicsObjectFactory, or Optional.empty() if not found.
     */
    public Optional<PhysicsObjectFactory> getFactory(String identifier) {
        // Wraps the plain map lookup in Optional.ofNullable, so an unregistered type gives
        // Optional.empty().
        return Optional.ofNullable(objectFactories.get(identifier));
    }

    /**
     * Returns the factory for the given type identifier, if registered.
     * Functionally identical to getFactory but returns null directly if not found.
     *
     * @param identifier The unique string identifier for the object type.
     * @return The PhysicsObjectFactory, or null if not found.
     */
    @Nullable
    public PhysicsObjectFactory getFactoryByIdentifier(String identifier) {
        // Unlike getFactory, this returns null for a null identifier without looking in the map.
        if (identifier == null) {
            return null;
        }
        return objectFactories.get(identifier);
    }



    /**
     * Gets a read-only collection of all managed physics objects.
     *
     * @return A read-only collection of all managed physics objects.
     */
    public Collection<PhysicsObject> getAllPhysicsObjects() {
        // The result is a read-only view of the live map's values, not a snapshot. Objects added
        // or removed later show up in it, and iterating it follows ConcurrentHashMap's weakly
        // consistent rules.
        return Collections.unmodifiableCollection(managedObjects.values());
    }

    /**
     * Gets a read-only set of the registered physics object type identifiers.
     *
     * @return A read-only set of registered type identifiers.
     */
    public Set<String> getRegisteredTypeIdentifiers() {
        // Also a live read-only view; changing it throws UnsupportedOperationException.
        return Collections.unmodifiableSet(objectFactories.keySet());
    }

    /**
     * Gets the physics world instance managed by this manager.
     *
     * @return The physics world instance, or null if the manager is not initialized.
     */
    @Nullable
    public PhysicsWorld getPhysicsWorld() {
        // Null before initialize and after shutdown; onExplosionDetonate uses that to skip its
        // work.
        return physicsWorld;
    }

    /**
     * Gets the saved data manager instance managed by this manager.
     *
     * @return The saved data manager instance, or null if the manager is not initialized.
     */
    @Nullable
    public PhysicsObjectSavedData getSavedData() {
        return savedData;
    }

    /**
     * Checks if a given Transform has valid (non-NaN, non-Infinite, non-zero scale) components.
     *
     * @param transform The Transform to validate.
     * @return true if the Transform is valid, false otherwise.
     */
    private boolean isValid(Transform transform) {
        // removeObjectsBelowNegative75 uses this to choose between the physics world's transform
        // and the object's own. Rotation is checked only for NaN and infinity, not for unit
        // length. Scale must also be non-zero on every axis: (1, 0, 1) fails, while (1, -2, 1)
        // passes.
        if (transform == null) return false;

        Vector3f translation = transform.getTranslation();
        Quaternion rotation = transform.getRotation();
        Vector3f scale = transform.getScale();

        if (translation == null || Float.isNaN(translation.x) || Float.isNaN(translation.y) || Float.isNaN(translation.z) ||
                Float.isInfinite(translation.x) || Float.isInfinite(translation.y) || Float.isInfinite(translation.z)) {
            return false;
        }

        if (rotation == null || Float.isNaN(rotation.getX()) || Float.isNaN(rotation.getY()) || Float.isNaN(rotation.getZ()) || Float.isNaN(rotation.getW()) ||
                Float.isInfinite(rotation.getX()) || Float.isInfinite(rotation.getY()) || Float.isInfinite(rotation.getZ()) || Float.isInfinite(rotation.getW())) {
            return false;
        }

        if (scale == null || Float.isNaN(scale.x) || Float.isNaN(scale.y) || Float.isNaN(scale.z) ||
                Float.isInfinite(scale.x) || Float.isInfinite(scale.y) || Float.isInfinite(scale.z) ||
                scale.x == 0 || scale.y == 0 || scale.z == 0) {
            return false;
        }

        return true;
    }


    // --- Chunk loading/unloading and terrain handling ---
    @SubscribeEvent
    public static void onChunkLoad(ChunkEvent.Load event) {
        // getInstance creates the manager when needed, so objManager is never null here. The
        // isInitialized check and the level comparison do the real filtering.
        PhysicsObjectManager objManager = getInstance();
        // Use the instance's managed level ID for comparison
        if (objManager == null || !objManager.isInitialized() || !(event.getLevel() instanceof ServerLevel serverLevel) || serverLevel.m_46472_() != objManager.managedLevel.m_46472_()) {
            return;
        }

        ChunkPos chunkPos = event.getChunk().m_7697_();
        XBullet.LOGGER.debug("Chunk loaded at {}, checking for physics objects to load.", chunkPos);

        // Load objects associated with this loading chunk
        try {
            // Any exception from loading is caught and logged here instead of being passed back to
            // the event bus.
            objManager.loadObjectsInChunk(chunkPos);
        } catch (Exception e) {
            XBullet.LOGGER.error("Error loading physics objects for chunk {} during ChunkEvent.Load.", chunkPos, e);
        }
    }

    /**
     * Does two independent jobs: unloading objects for the managed level, and forwarding the event
     * to the terrain manager for levels equal to Level.f_46428_. Both run only while the manager is
     * initialized.
     */
    @SubscribeEvent
    public static void onChunkUnload(ChunkEvent.Unload event) {
        // Process physics object unload
        PhysicsObjectManager objManager = getInstance();
        // Use the instance's managed level ID for comparison
        if (objManager != null && objManager.isInitialized() && event.getLevel() instanceof ServerLevel serverLevel && serverLevel.m_46472_() == objManager.managedLevel.m_46472_()) {
            ChunkPos chunkPos = event.getChunk().m_7697_();
            XBullet.LOGGER.debug("Chunk unloading at {}, saving and removing physics objects.", chunkPos);

            // Unload objects associated with this unloading chunk
            try {
                objManager.unloadObjectsInChunk(chunkPos);
            } catch (Exception e) {
                XBullet.LOGGER.error("Error unloading physics objects for chunk {} during ChunkEvent.Unload.", chunkPos, e);
            }
        }

        // Forward the chunk unload to the terrain manager (Overworld only)
        if(objManager.isInitialized() && event.getLevel() instanceof ServerLevel serverLevel && serverLevel.m_46472_().equals(Level.f_46428_) && XBullet.getInstance().getServerTerrainManager() != null) {
            try {
                XBullet.getInstance().getServerTerrainManager().onMinecraftChunkUnload(event);
            }
            catch (Exception e) {
                XBullet.LOGGER.error("Error during TerrainPhysicsManager onMinecraftChunkUnload for {}", event.getChunk().m_7697_(), e);
            }
        }
    }

    /**
     * Only forwards to the terrain manager. It does so when the manager is initialized, the level
     * equals Level.f_46428_, and the block's VerticalChunkPos is subscribed; other block changes
     * are ignored.
     */
    @SubscribeEvent
    public static void onBlockChange(BlockEvent.NeighborNotifyEvent event) {
        PhysicsObjectManager objManager = getInstance();
        if (objManager == null || !objManager.isInitialized()) {
            return;
        }

        // Forward block changes to the terrain manager (Overworld only, and only if the VerticalChunk is subscribed)
        if(event.getLevel() instanceof ServerLevel serverLevel && (serverLevel.m_46472_().equals(Level.f_46428_) && XBullet.getInstance().getServerTerrainManager() != null)) {
            try {
                BlockPos pos = event.getPos();
                VerticalChunkPos vPos = VerticalChunkPos.fromBlockPos(pos); // Get VerticalChunkPos from BlockPos
                if (XBullet.getInstance().getServerTerrainManager().isChunkSubscribed(vPos)) {
                    XBullet.getInstance().getServerTerrainManager().onBlockChange(event);
                }
            } catch (Exception e) {
                XBullet.LOGGER.error("Error during TerrainPhysicsManager onBlockChange at {}", event.getPos(), e);
            }
        }
    }

    /**
     * Pushes every dynamic rigid body in the physics space away from the explosion centre, not
     * only managed objects. The space is read and changed inside the task handed to
     * physicsWorld.execute.
     */
    @SubscribeEvent
    public static void onExplosionDetonate(ExplosionEvent.Detonate event) {
        if (event.getLevel().m_5776_()) return; // Only process on server

        PhysicsObjectManager objectManager = PhysicsObjectManager.getInstance();
        if (event.getLevel() != objectManager.managedLevel) return; // Only explosions in the managed level

        // getPhysicsWorld is null before initialize and after shutdown.
        PhysicsWorld physicsWorld = objectManager.getPhysicsWorld();
        if(physicsWorld == null || !physicsWorld.isRunning()) {
            return; // Physics world not available or not running
        }

        Vec3 explosionCenterMc = event.getExplosion().getPosition();
        // Minecraft's double coordinates are narrowed to float for jME's Vector3f.
        Vector3f explosionCenterJme = new Vector3f((float) explosionCenterMc.f_82479_, (float) explosionCenterMc.f_82480_, (float) explosionCenterMc.f_82481_);

        // --- Force Parameters ---
        final float explosionRadius = 12.5f;
        // Impulse applied to a body at the centre, before attenuation scales it down with
        // distance.
        final float fixedImpulseMagnitude = 520.0f; // Tune this value as needed

        physicsWorld.execute(() -> {
            PhysicsSpace physicsSpace = physicsWorld.getDynamicsWorld();
            if (physicsSpace == null) {
                XBullet.LOGGER.error("PhysicsSpace is null in physics thread task.");
                return;
            }

            // Get all physics objects in the space
            Collection<PhysicsCollisionObject> allObjects = physicsSpace.getPcoList();

            if (allObjects.isEmpty()) { // Early exit if no objects
                return;
            }

            // These vectors are created once per explosion and overwritten for each body, so the
            // loop itself creates no vectors.
            Vector3f direction = new Vector3f(); // Reusable vector
            Vector3f impulse = new Vector3f(); // Reusable vector
            Vector3f tempLocation = new Vector3f(); // Reusable vector for getting location

            // Iterate through all physics objects
            for (PhysicsCollisionObject pco : allObjects) {

                if (pco instanceof PhysicsRigidBody) {
                    PhysicsRigidBody body = (PhysicsRigidBody)pco;

                    // Static and kinematic bodies are skipped. Every other rigid body in the space
                    // gets an impulse, including bodies not in managedObjects.
                    if (body.isStatic() || body.isKinematic()) {
                        continue;
                    }

                    body.getPhysicsLocation(tempLocation); // Use reusable vector
                    // objectPositionJme is the same object as tempLocation, so the next body's
                    // position overwrites it.
                    Vector3f objectPositionJme = tempLocation;

                    float distance = objectPositionJme.distance(explosionCenterJme);
                    // Bodies farther than 12.5 from the centre are untouched. A body at exactly
                    // 12.5 still passes this check and gets a zero impulse.
                    if (distance > explosionRadius) {
                        continue;
                    }

                    // Calculate direction from explosion center to object
                    direction.set(objectPositionJme).subtractLocal(explosionCenterJme);

                    // Normalize direction and apply force based on distance (attenuation)
                    if (direction.lengthSquared() < 0.0001f) {
                        // A lengthSquared below 0.0001 means the body is within 0.01 of the
                        // centre, where no outward direction can be taken, so it is pushed
                        // straight up.
                        direction.set(0, 1, 0); // Apply upward impulse if too close
                    } else {
                        jme3utilities.math.MyVector3f.normalizeLocal(direction);
                    }

                    // Calculate falloff factor (0 at edge, 1 at center)
                    float attenuation = 1.0f - (distance / explosionRadius);
                    // Attenuation falls linearly from 1 at the centre to 0 at the radius, and the
                    // max keeps it non-negative. A body at offset (3, 4, 0) has distance 5,
                    // direction (0.6, 0.8, 0) and attenuation 1 - 5 / 12.5 = 0.6. The magnitude is
                    // 520 × 0.6 = 312, giving an impulse of (187.2, 249.6, 0).
                    attenuation = Math.max(0.0f, attenuation); // Ensure positive

                    // Apply impulse: direction * fixedMagnitude * attenuation
                    impulse.set(direction).multLocal(fixedImpulseMagnitude * attenuation);

                    // Apply Impulse
                    body.applyCentralImpulse(impulse);

                }
            }
        });
    }

}
