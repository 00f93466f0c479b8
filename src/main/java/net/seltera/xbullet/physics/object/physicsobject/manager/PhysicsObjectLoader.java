/*
 * Moves physics objects between persistent saved data and the live object manager as chunks load
 * and unload. loadObjectsInChunk scans every saved entry and queues the tags whose stored position
 * lies in the given chunk column into waitingForChunkLoad. processWaitingForChunkLoad then loads
 * each queued object once every terrain section around it is physics-ready, and subscribes to the
 * missing sections otherwise. unloadObjectsInChunk saves and removes live objects in the chunk and
 * writes queued ones back to saved data. All three read and change the shared PhysicsObjectManager
 * state (managedObjects, savedData, managedLevel) and do nothing until that manager reports it is
 * initialized.
 */
package net.seltera.xbullet.physics.object.physicsobject.manager;

import com.jme3.math.Transform;
import com.jme3.math.Vector3f;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.seltera.xbullet.init.XBullet;
import net.seltera.xbullet.physics.collision.chunkcollison.collision.TicketPriority;
import net.seltera.xbullet.physics.collision.chunkcollison.collision.VerticalChunkPos;
import net.seltera.xbullet.physics.collision.chunkcollison.terrain.TerrainPhysicsManager;
import net.seltera.xbullet.physics.object.physicsobject.PhysicsObject;

/**
 * Singleton that owns the queue of saved objects whose terrain is not yet ready; all other object
 * state lives in the PhysicsObjectManager singleton.
 */
public class PhysicsObjectLoader
{

    /**
     * Resolved once when the class initializes, so every method here works on the same manager
     * instance.
     */
    private static final PhysicsObjectManager objManagerInstance = PhysicsObjectManager.getInstance();
    private static PhysicsObjectLoader instance;

    /**
     * Maps a physicsId to its saved tag while the object waits for terrain; the concurrent map
     * lets the scans below remove entries through their iterators while they walk it.
     */
    final Map<UUID, CompoundTag> waitingForChunkLoad = new ConcurrentHashMap<>();

    /**
     * Creates the instance on the first call, taking the class lock only while the field is still
     * null.
     */
    public static PhysicsObjectLoader getInstance()
    {
        if (instance == null) {
            synchronized (PhysicsObjectLoader.class) {
                if (instance == null) {
                    instance = new PhysicsObjectLoader();
                }
            }
        }
        return instance;
    }

    /**
     * Returns null instead of throwing on every rejected input, so callers must check the result.
     */
    @Nullable
    public PhysicsObject loadObjectFromNbt(CompoundTag nbt, Level level) {
        // Ensure objManager is initialized or at least not for a different level
        if (!objManagerInstance.isInitialized() && (objManagerInstance.managedLevel == null || objManagerInstance.managedLevel.m_46472_() != level.m_46472_())) {
            XBullet.LOGGER.warn("Attempted to load physics object from NBT for level {} while manager is not initialized or initialized for a different level ({}).",
                    level.m_46472_().m_135782_(), objManagerInstance.managedLevel != null ? objManagerInstance.managedLevel.m_46472_().m_135782_() : "null");
            return null;
        }

        if (nbt == null || level == null) {
            XBullet.LOGGER.error("Cannot load PhysicsObject from null NBT or Level.");
            return null;
        }
        // The id is required because the manager keys the loaded object by it.
        if (!nbt.m_128403_("physicsId")) {
            XBullet.LOGGER.error("Cannot load PhysicsObject from NBT: 'physicsId' tag is missing. NBT: {}", nbt);
            return null;
        }
        UUID objectId = nbt.m_128342_("physicsId");
        // Construction of the object itself is delegated to the manager, keyed by the UUID read
        // from the tag.
        return objManagerInstance.loadPhysicsObjectFromNbt(objectId, level, nbt);
    }


    /**
     * Makes one pass over the queue: an entry leaves it when it is loaded, already managed,
     * malformed or throws, and it stays while its terrain is not ready, to be retried on the next
     * call.
     */
    void processWaitingForChunkLoad() {
        if (!objManagerInstance.isInitialized() || objManagerInstance.managedLevel == null) {
            // Throttles the warning to counter values that are multiples of 200 (0, 200, 400…),
            // and only while something is actually queued.
            if (objManagerInstance.tickCounter % 200 == 0 && !waitingForChunkLoad.isEmpty()) {
                XBullet.LOGGER.warn("PhysicsObjectManager not ready, cannot process {} waiting objects.", waitingForChunkLoad.size());
            }
            return;
        }
        TerrainPhysicsManager terrainManager = TerrainPhysicsManager.getInstance();
        if (terrainManager == null) {
            if (objManagerInstance.tickCounter % 200 == 0 && !waitingForChunkLoad.isEmpty()) {
                XBullet.LOGGER.warn("TerrainPhysicsManager not available, cannot process {} waiting objects.", waitingForChunkLoad.size());
            }
            return;
        }
        // Checked after the readiness checks so that those warnings can still report the queue
        // size.
        if (waitingForChunkLoad.isEmpty()) return;
        Iterator<Map.Entry<UUID, CompoundTag>> iterator = waitingForChunkLoad.entrySet().iterator();
        int successfullyProcessed = 0;
        int failedToLoad = 0;
        int alreadyManaged = 0;
        int waitingForTerrain = 0;

        while (iterator.hasNext()) {
            Map.Entry<UUID, CompoundTag> entry = iterator.next();
            UUID objectId = entry.getKey();
            CompoundTag objTag = entry.getValue();

            // An object that became managed by another path no longer needs its queued tag, so the
            // entry is dropped rather than loaded twice.
            if (objManagerInstance.managedObjects.containsKey(objectId)) {
                XBullet.LOGGER.debug("Object {} from waiting list is already managed. Removing from waiting list.", objectId);
                iterator.remove();
                alreadyManaged++;
                continue;
            }

            try {
                // 9 = list tag, 5 = float tag
                if (!objTag.m_128425_("pos", 9)) {
                    XBullet.LOGGER.error("Object {} in waiting list is missing 'pos' NBT tag. Cannot determine chunk. Removing.", objectId);
                    iterator.remove();
                    failedToLoad++;
                    continue;
                }
                ListTag posList = objTag.m_128437_("pos", 5);
                // The three list entries are read as x, y and z, so any other size cannot give a
                // position.
                if (posList.size() != 3) {
                    XBullet.LOGGER.error("Object {} in waiting list has invalid 'pos' NBT tag (size {} instead of 3). Removing.", objectId, posList.size());
                    iterator.remove();
                    failedToLoad++;
                    continue;
                }
                Vector3f objectPos = new Vector3f(posList.m_128775_(0), posList.m_128775_(1), posList.m_128775_(2));
                // This section position is used only in the debug message below; readiness is
                // decided by the full set of needed sections.
                VerticalChunkPos objectVChunkPos = VerticalChunkPos.fromWorldSpace(objectPos.x, objectPos.y, objectPos.z);
                // Its terrain is every section around it, so the one it rests on is ready too.
                java.util.Set<VerticalChunkPos> terrain = terrainManager.getNeededChunksAround(objectPos);

                // allMatch is true on an empty set, so if getNeededChunksAround returns no
                // sections the object loads immediately.
                if (terrain.stream().allMatch(terrainManager::isChunkPhysicsReady)) {
                    XBullet.LOGGER.debug("Terrain chunk {} for object {} is ready. Proceeding with load.", objectVChunkPos, objectId);
                    // Passing the manager's own level means the level comparison inside
                    // loadObjectFromNbt compares it with itself.
                    PhysicsObject loadedObject = loadObjectFromNbt(objTag, objManagerInstance.managedLevel);
                    if (loadedObject != null) {
                        boolean added = objManagerInstance.manageLoadedObject(loadedObject);
                        if (added) {
                            XBullet.LOGGER.debug("Successfully processed and managed object {} from waiting list.", objectId);
                            successfullyProcessed++;
                        } else {
                            XBullet.LOGGER.warn("Failed to manage loaded object {} from waiting list after NBT load. It might be re-added or lost.", objectId);
                            failedToLoad++; // Count as failed if not successfully managed
                        }
                        // The entry leaves the queue even when manageLoadedObject returns false,
                        // so a rejected object is not retried from here.
                        iterator.remove(); // Remove from waiting regardless of manageLoadedObject's outcome here, as it's now out of waiting list.
                    } else {
                        XBullet.LOGGER.error("Failed to load object {} from NBT in processWaitingForChunkLoad (loadObjectFromNbt returned null). Removing from waiting list.", objectId);
                        iterator.remove();
                        failedToLoad++;
                    }
                } else {
                    // Only sections without a subscription get one, so calling this on every pass
                    // does not subscribe the same section again; the entry stays queued with no
                    // retry limit.
                    terrain.stream().filter(p -> !terrainManager.isChunkSubscribed(p)).forEach(p -> terrainManager.subscribeToChunk(p, TicketPriority.MEDIUM));
                    waitingForTerrain++;
                }
            } catch (Exception e) {
                XBullet.LOGGER.error("Exception processing object {} from waitingForChunkLoad. Removing from list.", objectId, e);
                iterator.remove();
                failedToLoad++;
            }
        }
        if (successfullyProcessed > 0 || failedToLoad > 0 || alreadyManaged > 0 || waitingForTerrain > 0) { // Log if any action was taken
            XBullet.LOGGER.debug("Finished processing waiting objects. Managed: {}, Failed: {}, AlreadyManaged: {}, WaitingForTerrain: {}",
                    successfullyProcessed, failedToLoad, alreadyManaged, waitingForTerrain);
        }
    }

    /**
     * Works in two passes, first collecting the matching ids and then re-reading each tag from
     * savedData, and only queues them; loading happens later in processWaitingForChunkLoad.
     */
    public void loadObjectsInChunk(ChunkPos chunkPos) {
        if (!objManagerInstance.isInitialized()) {
            XBullet.LOGGER.warn("Attempted to load objects for chunk {} while manager is not initialized.", chunkPos);
            return;
        }

        if (objManagerInstance.savedData == null) {
            XBullet.LOGGER.error("SavedData is null when attempting to load objects for chunk {}. This should not happen if manager is initialized.", chunkPos);
            return;
        }

        int candidatesFound = 0;
        int skippedAlreadyManaged = 0;
        int skippedWaiting = 0;
        int failedCheck = 0;

        // Iterate over all saved object data entries stored in SavedData
        List<UUID> objectIdsInChunk = new ArrayList<>();

        // Every call visits every saved entry, so its cost grows with all saved objects, not with
        // those in this chunk.
        for (Map.Entry<UUID, CompoundTag> entry : objManagerInstance.savedData.getAllObjectDataEntries()) {
            UUID id = entry.getKey();
            CompoundTag objTag = entry.getValue();

            if (objManagerInstance.managedObjects.containsKey(id)) {
                skippedAlreadyManaged++;
                continue; // Already managed, no need to load
            }

            // Skipping queued ids keeps repeated loads of one chunk from queuing an object twice.
            if (waitingForChunkLoad.containsKey(id)) {
                skippedWaiting++;
                continue; // Already in our temporary waiting list for a different chunk (or this processing run)
            }

            try {
                if (objTag.m_128425_("pos", 9)) {
                    ListTag posList = objTag.m_128437_("pos", 5);
                    if (posList.size() == 3) {
                        Vector3f savedPos = new Vector3f(posList.m_128775_(0), posList.m_128775_(1), posList.m_128775_(2));
                        // Floor division maps negative coordinates correctly: x = -0.5 gives
                        // floor(-0.03125) = -1, so chunk -1, and x = 31.9 gives floor(1.99) = 1.
                        int savedChunkX = (int) Math.floor(savedPos.x / 16.0);
                        int savedChunkZ = (int) Math.floor(savedPos.z / 16.0);

                        // Only X and Z are compared, so an object at any height in the column
                        // counts as in this chunk.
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

        // Now, process the found candidates
        int addedToWaiting = 0;
        for (UUID id : objectIdsInChunk) {
            // The tag is read again by id, and an id whose data vanished between the passes is
            // counted as a failed check rather than queued.
            Optional<CompoundTag> objTagOpt = objManagerInstance.savedData.getObjectData(id);
            if(objTagOpt.isPresent()){
                CompoundTag objTag = objTagOpt.get();
                // The processWaitingForChunkLoad method will handle the actual loading via loadObjectFromNbt.
                waitingForChunkLoad.put(id, objTag);
                addedToWaiting++;
                XBullet.LOGGER.trace("Added object {} to waitingForChunkLoad list from chunk {}.", id, chunkPos);
            } else {
                XBullet.LOGGER.warn("Saved data for object ID {} disappeared during chunk load processing after candidate check. Skipping.", id);
                failedCheck++;
            }
        }

        if (candidatesFound > 0 || skippedAlreadyManaged > 0 || skippedWaiting > 0 || failedCheck > 0) {
            XBullet.LOGGER.debug("Finished scanning saved objects for chunk {}. Candidates found: {}, Added to waiting: {}, Skipped (Managed): {}, Skipped (Waiting): {}, Failed Checks: {}.",
                    chunkPos, candidatesFound, addedToWaiting, skippedAlreadyManaged, skippedWaiting, failedCheck);
        }
    }

    /**
     * Live objects are collected in one pass and removed in a second, so managedObjects is never
     * changed while it is being iterated.
     */
    public void unloadObjectsInChunk(ChunkPos chunkPos) {
        if (!objManagerInstance.isInitialized() || objManagerInstance.managedLevel == null) {
            XBullet.LOGGER.warn("Cannot unload objects for chunk {}: PhysicsObjectManager not initialized or no managed level.", chunkPos);
            return;
        }

        if (objManagerInstance.savedData == null) {
            XBullet.LOGGER.error("SavedData is null when attempting to unload objects for chunk {}.", chunkPos);
            return;
        }

        int unloadedManagedCount = 0;
        int savedWaitingCount = 0; // Objects from waitingForChunkLoad that are in this chunk
        int failedSaveCount = 0;

        // Iterate over currently managed objects and save those in the unloading chunk
        List<UUID> managedObjectIdsInChunk = new ArrayList<>();
        for (Map.Entry<UUID, PhysicsObject> entry : objManagerInstance.managedObjects.entrySet()) {
            PhysicsObject obj = entry.getValue();
            // The id comes from the object itself, not from the map key.
            UUID objectId = obj.getPhysicsId();

            // Objects already flagged as removed are ignored and stay in managedObjects for
            // whatever code handles removal.
            if (obj.isRemoved()) continue;

            // The chunk is decided from the live transform, not from the saved tag, so an object
            // that moved since its last save is judged by where it is now.
            Transform currentTransform = obj.getCurrentTransform();
            if (currentTransform == null) { // Fallback to physicsWorld if the object's own transform is not set
                currentTransform = objManagerInstance.physicsWorld != null ? objManagerInstance.physicsWorld.getTransform(objectId) : null;
            }

            // An object with no transform from either source is only logged and stays managed,
            // even if it is in the unloading chunk.
            if (currentTransform != null && currentTransform.getTranslation() != null) {
                Vector3f currentPos = currentTransform.getTranslation();
                int currentChunkX = (int) Math.floor(currentPos.x / 16.0);
                int currentChunkZ = (int) Math.floor(currentPos.z / 16.0);

                if (currentChunkX == chunkPos.f_45578_ && currentChunkZ == chunkPos.f_45579_) {
                    managedObjectIdsInChunk.add(objectId);
                }
            } else {
                XBullet.LOGGER.warn("Managed object {} has null transform/position during unload check for chunk {}. Cannot determine if it's in chunk. It might be incorrectly handled.", objectId, chunkPos);
            }
        }

        for (UUID objectId : managedObjectIdsInChunk) {
            // An object removed or flagged since the first pass is skipped here.
            PhysicsObject obj = objManagerInstance.managedObjects.get(objectId); // Re-fetch, as it might have been removed in the meantime
            if (obj != null && !obj.isRemoved()) {
                XBullet.LOGGER.debug("Unloading managed object {} from chunk {}.", objectId, chunkPos);
                try {
                    // The removal steps below run even when this save throws, so in that case the
                    // object leaves the world with whatever savedData held before.
                    objManagerInstance.savedData.updateObjectData(obj); // Save its current state
                    objManagerInstance.savedData.m_77762_(); // Mark dirty
                    XBullet.LOGGER.trace("Updated state for managed object {} in SavedData on chunk unload.", objectId);
                } catch (Exception e) {
                    XBullet.LOGGER.error("Failed to update state for managed object {} in SavedData on chunk unload for {}.", objectId, chunkPos, e);
                    failedSaveCount++;
                }
                // The object is taken out of the physics world, the managed map and the
                // last-active-state map together, so none of them keeps a reference to an unloaded
                // object.
                obj.removeFromPhysics(objManagerInstance.getPhysicsWorld());
                objManagerInstance.managedObjects.remove(objectId);
                objManagerInstance.lastActiveState.remove(objectId);
                unloadedManagedCount++;
            }
        }

        // Queued objects that never loaded are in this chunk too; they are written back and
        // dropped from the queue so processWaitingForChunkLoad does not load them into an unloaded
        // chunk.
        Iterator<Map.Entry<UUID, CompoundTag>> waitingIterator = waitingForChunkLoad.entrySet().iterator();

        while (waitingIterator.hasNext()) {
            Map.Entry<UUID, CompoundTag> entry = waitingIterator.next();
            UUID objectId = entry.getKey();
            CompoundTag objTag = entry.getValue();

            try {
                // Uses the same chunk rule as loadObjectsInChunk, applied to the queued tag's
                // saved position.
                if (objTag.m_128425_("pos", 9) && objTag.m_128437_("pos", 5).size() == 3) {
                    ListTag posList = objTag.m_128437_("pos", 5);
                    Vector3f savedPos = new Vector3f(posList.m_128775_(0), posList.m_128775_(1), posList.m_128775_(2));
                    int savedChunkX = (int) Math.floor(savedPos.x / 16.0);
                    int savedChunkZ = (int) Math.floor(savedPos.z / 16.0);

                    if (savedChunkX == chunkPos.f_45578_ && savedChunkZ == chunkPos.f_45579_) {
                        XBullet.LOGGER.debug("Removing waiting object {} from chunk {} (it will remain in SavedData).", objectId, chunkPos);
                        try {
                            // Writes the m_6426_ result of the queued tag directly into
                            // objectDataMap under its id, replacing any entry already there, then
                            // marks the data dirty.
                            objManagerInstance.savedData.objectDataMap.put(objectId, objTag.m_6426_());
                            objManagerInstance.savedData.m_77762_();
                            XBullet.LOGGER.trace("Ensured state for waiting object {} is in SavedData on chunk unload.", objectId);
                            savedWaitingCount++; // Count as processed for saving
                        } catch (Exception e) {
                            XBullet.LOGGER.error("Failed to ensure state for waiting object {} in SavedData on chunk unload for {}.", objectId, chunkPos, e);
                            failedSaveCount++;
                        }
                        // The entry leaves the queue whether or not the write above succeeded.
                        waitingIterator.remove();
                    }
                } else {
                    // A queued tag whose chunk cannot be worked out is dropped, since no chunk
                    // unload could ever match it.
                    XBullet.LOGGER.warn("Waiting object {} has invalid or missing 'pos' tag during unload check. Cannot determine chunk. Removing from waiting list.", objectId);
                    waitingIterator.remove();
                }
            } catch (Exception e) {
                XBullet.LOGGER.error("Error processing waiting object {} during chunk unload check.", objectId, e);
                waitingIterator.remove();
            }
        }

        if (unloadedManagedCount > 0 || savedWaitingCount > 0 || failedSaveCount > 0) {
            XBullet.LOGGER.debug("Finished processing physics objects for unloading chunk {}. Unloaded managed: {}, Processed waiting (removed from list, ensured in savedData): {}, Failed Saves/Updates: {}.",
                    chunkPos, unloadedManagedCount, savedWaitingCount, failedSaveCount);
        }
    }
}
