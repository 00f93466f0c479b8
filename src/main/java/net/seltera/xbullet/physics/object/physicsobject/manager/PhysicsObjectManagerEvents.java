/*
 * Connects server lifecycle, tick, save, player and chunk events to one physics object manager and
 * loader, and pushes bodies in the physics space when an explosion detonates. ServerStartedEvent
 * initializes the manager against the running PhysicsWorld and a primary level. Every other
 * handler checks isInitialized() and that the event's level key matches managedLevel, so nothing
 * runs until start-up succeeds. Objects live either in managedObjects or, while waiting, as NBT in
 * the loader's waitingForChunkLoad map; chunk events hand chunk positions to the loader, and
 * joining players receive spawn packets for both sets. Explosion impulses are queued as a task on
 * the physics world.
 */
package net.seltera.xbullet.physics.object.physicsobject.manager;

import com.jme3.bullet.PhysicsSpace;
import com.jme3.bullet.collision.PhysicsCollisionObject;
import com.jme3.bullet.objects.PhysicsRigidBody;
import com.jme3.math.Vector3f;

import java.util.Collection;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.level.ChunkEvent;
import net.minecraftforge.event.level.ExplosionEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.network.PacketDistributor;
import net.seltera.xbullet.init.XBullet;
import net.seltera.xbullet.network.NetworkHandler;
import net.seltera.xbullet.physics.collision.chunkcollison.TerrainEventHandler;
import net.seltera.xbullet.physics.init.PhysicsWorld;
import net.seltera.xbullet.physics.object.physicsobject.PhysicsObject;
import net.seltera.xbullet.physics.object.physicsobject.packet.SpawnPhysicsObjectPacket;

public class PhysicsObjectManagerEvents {

    /**
     * Read once at class initialization. Handlers that call getInstance() again get its current
     * result on each event, while handlers using these fields keep whatever was returned first.
     */
    private static final PhysicsObjectManager objManagerInstance = PhysicsObjectManager.getInstance();
    private static final PhysicsObjectLoader objLoaderInstance = PhysicsObjectLoader.getInstance();

    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        MinecraftServer server = event.getServer();
        ServerLevel primaryLevel = server.m_129783_();

        if (objManagerInstance == null) {
            XBullet.LOGGER.error("PhysicsObjectManager instance is null on ServerStartedEvent!");
            return;
        }
        // If physics is not running or there is no level, an already initialized manager is shut
        // down, so the isInitialized-guarded handlers below become no-ops.
        if (PhysicsWorld.getInstance() == null || !PhysicsWorld.getInstance().isRunning() || primaryLevel == null) {
            XBullet.LOGGER.warn("Cannot initialize PhysicsObjectManager: PhysicsWorld is not running, or primary level is null.");
            if (objManagerInstance.isInitialized()) objManagerInstance.shutdown();
            return;
        }

        try {
            // Shutdown always comes before initialize, so initialize is never called on an
            // instance that still reports itself initialized, for example after a second start
            // event in the same process.
            if (objManagerInstance.isInitialized()) {
                XBullet.LOGGER.warn("PhysicsObjectManager was already initialized. Shutting down existing instance before re-initializing for {}.", primaryLevel.m_46472_().m_135782_());
                objManagerInstance.shutdown();
            }

            objManagerInstance.initialize(PhysicsWorld.getInstance(), primaryLevel);
            XBullet.LOGGER.info("PhysicsObjectManager initialized for level {}.", primaryLevel.m_46472_().m_135782_());

            // Terrain chunk state is cleared only when initialize actually left the manager
            // initialized; if initialize returns without that, the terrain state is kept.
            if (objManagerInstance.isInitialized()) {
                TerrainEventHandler.clearChunkState();
                XBullet.LOGGER.info("TerrainEventHandler state cleared after PhysicsObjectManager initialization.");
            }

        } catch (Exception e) {
            // Any exception from initialize is logged with the level key, and a partly initialized
            // manager is shut down so later handlers see isInitialized() as false.
            XBullet.LOGGER.error("Failed to initialize PhysicsObjectManager for level {}! Physics object management will be disabled for this level.", primaryLevel.m_46472_().m_135782_(), e);
            if (objManagerInstance.isInitialized()) objManagerInstance.shutdown();
        }
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        // Fetches the instance fresh rather than using the cached field; the null and
        // isInitialized checks make a repeated stop or a failed start harmless.
        PhysicsObjectManager pom = PhysicsObjectManager.getInstance();
        if (pom != null && pom.isInitialized()) {
            pom.shutdown();
        }
        XBullet.LOGGER.debug("Custom physics systems shutdown sequence finished.");
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // ServerTickEvent fires in both START and END phases; restricting to END runs serverTick
        // once per tick, and only on the server side.
        if (event.phase == TickEvent.Phase.END && event.side.isServer()) {
            PhysicsObjectManager objManager = PhysicsObjectManager.getInstance();
            if (objManager != null && objManager.isInitialized()) {
                // Exceptions are caught and logged so a failing update does not propagate into the
                // server tick; the next tick calls serverTick again as usual.
                try {
                    objManager.serverTick();
                } catch (Exception e) {
                    XBullet.LOGGER.error("Error during PhysicsObjectManager server tick", e);
                }
            }
        }
    }

    @SubscribeEvent
    public static void onLevelSave(LevelEvent.Save event) {
        // The pattern match binds level only for server levels; client levels and an uninitialized
        // manager return at once.
        if (objManagerInstance == null || !objManagerInstance.isInitialized() || !(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        // Levels are matched by comparing their m_46472_() keys with ==, so saves of other
        // dimensions are ignored, as is a manager without savedData.
        if (level.m_46472_() == objManagerInstance.managedLevel.m_46472_() && objManagerInstance.savedData != null) {
            XBullet.LOGGER.debug("Level save event triggered for {}, updating all managed objects in SavedData.", level.m_46472_().m_135782_());
            // Writes the current state of every live object into savedData; removed objects are
            // skipped and their entries are not rewritten here.
            for (PhysicsObject obj : objManagerInstance.managedObjects.values()) {
                if (!obj.isRemoved()) {
                    objManagerInstance.savedData.updateObjectData(obj);
                }
            }
            // Called once after the whole loop rather than per object.
            objManagerInstance.savedData.m_77762_();
        }
    }

    @SubscribeEvent
    public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        // Only ServerPlayer entities whose current level key matches managedLevel are handled;
        // players joining in another dimension get nothing here and are handled by
        // onPlayerChangedDimension when they enter.
        if (objManagerInstance == null || !objManagerInstance.isInitialized() || !(event.getEntity() instanceof ServerPlayer player)) return;
        if (player.m_9236_().m_46472_() != objManagerInstance.managedLevel.m_46472_()) return;

        XBullet.LOGGER.debug("Player {} logged in, preparing physics objects for sync.", player.m_36316_().getName());

        int addedToWaitingFromSaved = 0;
        // First phase queues every saved entry that is neither managed nor already waiting, so
        // objects not yet loaded are also sent below. With saved ids A, B and C, where A is
        // managed and B already waiting, only C is added and the counter ends at 1.
        if (objManagerInstance.savedData != null) {
            for (Map.Entry<UUID, CompoundTag> entry : objManagerInstance.savedData.getAllObjectDataEntries()) {
                UUID id = entry.getKey();
                CompoundTag objTag = entry.getValue();
                // Add to waiting only if it's not already managed and not already waiting
                if (!objManagerInstance.managedObjects.containsKey(id) && !objLoaderInstance.waitingForChunkLoad.containsKey(id)) {
                    // Stores the result of m_6426_() on the saved tag, not the tag object itself.
                    objLoaderInstance.waitingForChunkLoad.put(id, objTag.m_6426_());
                    addedToWaitingFromSaved++;
                    XBullet.LOGGER.trace("Object {} from SavedData not managed or waiting, added to waiting list for login sync.", id);
                }
            }
            if (addedToWaitingFromSaved > 0) {
                XBullet.LOGGER.debug("Added {} saved objects to waiting list for login sync.", addedToWaitingFromSaved);
            }
        } else {
            // Without savedData the waiting list stays as it was, but both send loops below still
            // run.
            XBullet.LOGGER.warn("SavedData is null during player login. Cannot populate waiting list from saved data.");
        }

        int sentCount = 0;
        XBullet.LOGGER.debug("Player {} logged in, attempting to send ALL managed and waiting physics objects.", player.m_36316_().getName());

        // Send managed objects
        for (PhysicsObject obj : objManagerInstance.managedObjects.values()) {
            // Removed objects are skipped; each live object is serialized with saveToNbt and sent
            // with its transform, mass, friction, restitution and damping to this player only.
            if (!obj.isRemoved()) {
                // The try wraps one object, so a failing serialization or send does not stop the
                // remaining objects, and sentCount counts only sends that did not throw.
                try {
                    CompoundTag objNbt = obj.saveToNbt(new CompoundTag());
                    NetworkHandler.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                            new SpawnPhysicsObjectPacket(
                                    obj.getPhysicsId(), obj.getObjectTypeIdentifier(),
                                    obj.getCurrentTransform(), obj.getMass(), obj.getFriction(),
                                    obj.getRestitution(), obj.getLinearDamping(), obj.getAngularDamping(),
                                    objNbt));
                    sentCount++;
                    XBullet.LOGGER.trace("Sent SpawnPhysicsObjectPacket for managed object {} to player {} on login.", obj.getPhysicsId(), player.m_36316_().getName());
                } catch (Exception e) {
                    XBullet.LOGGER.error("Failed to send SpawnPhysicsObjectPacket for managed object {} to player {} on login.", obj.getPhysicsId(), player.m_36316_().getName(), e);
                }
            } else {
                XBullet.LOGGER.trace("Skipping sending managed object {} to player {} on login, object is marked for removal.", obj.getPhysicsId(), player.m_36316_().getName());
            }
        }

        // Send waiting objects
        for (Map.Entry<UUID, CompoundTag> entry : objLoaderInstance.waitingForChunkLoad.entrySet()) {
            UUID objId = entry.getKey();
            CompoundTag objTag = entry.getValue();
            try {
                // Create a temporary object instance to get its properties for the packet
                PhysicsObject tempObj = objManagerInstance.loadPhysicsObjectFromNbt(objId, objManagerInstance.managedLevel, objTag);
                // A null result means the stored NBT did not produce an object; it is logged and
                // skipped, and its entry stays in waitingForChunkLoad.
                if (tempObj != null) {
                    // The packet carries a fresh saveToNbt of the temporary object rather than the
                    // stored tag; the temporary object is not added to managedObjects here.
                    CompoundTag fullObjNbt = tempObj.saveToNbt(new CompoundTag());
                    NetworkHandler.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                            new SpawnPhysicsObjectPacket(
                                    objId, tempObj.getObjectTypeIdentifier(),
                                    tempObj.getCurrentTransform(), tempObj.getMass(), tempObj.getFriction(),
                                    tempObj.getRestitution(), tempObj.getLinearDamping(), tempObj.getAngularDamping(),
                                    fullObjNbt));
                    sentCount++;
                    XBullet.LOGGER.trace("Sent SpawnPhysicsObjectPacket for waiting object {} to player {} on login.", objId, player.m_36316_().getName());
                } else {
                    XBullet.LOGGER.warn("Failed to load waiting object ID {} from NBT during login packet creation. Skipping.", objId);
                }
            } catch (Exception e) {
                XBullet.LOGGER.error("Failed to send SpawnPhysicsObjectPacket for waiting object {} to player {} on login.", objId, player.m_36316_().getName(), e);
            }
        }

        // sentCount covers both loops, so three managed objects plus two waiting objects that
        // loaded give 5.
        XBullet.LOGGER.debug("Finished sending {} physics objects (managed + waiting) to player {} on login.", sentCount, player.m_36316_().getName());
    }

    @SubscribeEvent
    public static void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (objManagerInstance == null || !objManagerInstance.isInitialized() || !(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        ResourceKey<Level> toDimension = event.getTo();

        // Only arrivals into the managed dimension trigger a resend; leaving it sends nothing. The
        // saved-data queueing done at login is not repeated, so only objects already managed or
        // waiting are sent.
        if (toDimension == objManagerInstance.managedLevel.m_46472_()) {
            int sentCount = 0;
            XBullet.LOGGER.debug("Player {} changed dimension into managed dimension {}, attempting to send ALL managed and waiting physics objects.", player.m_36316_().getName(), toDimension.m_135782_());

            // Send managed objects
            for (PhysicsObject obj : objManagerInstance.managedObjects.values()) {
                // Same per-object rule as at login: removed objects are skipped and each send has
                // its own try, so one failure does not stop the rest.
                if (!obj.isRemoved()) {
                    try {
                        CompoundTag objNbt = obj.saveToNbt(new CompoundTag());
                        NetworkHandler.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                                new SpawnPhysicsObjectPacket(
                                        obj.getPhysicsId(), obj.getObjectTypeIdentifier(),
                                        obj.getCurrentTransform(), obj.getMass(), obj.getFriction(),
                                        obj.getRestitution(), obj.getLinearDamping(), obj.getAngularDamping(),
                                        objNbt));
                        sentCount++;
                        XBullet.LOGGER.trace("Sent SpawnPhysicsObjectPacket for managed object {} to player {} on dimension change.", obj.getPhysicsId(), player.m_36316_().getName());
                    } catch (Exception e) {
                        XBullet.LOGGER.error("Failed to send SpawnPhysicsObjectPacket for managed object {} to player {} on dimension change.", obj.getPhysicsId(), player.m_36316_().getName(), e);
                    }
                } else {
                    XBullet.LOGGER.trace("Skipping sending managed object {} to player {} on dimension change, object is marked for removal.", obj.getPhysicsId(), player.m_36316_().getName());
                }
            }

            // Also send waiting objects on dimension change
            for (Map.Entry<UUID, CompoundTag> entry : objLoaderInstance.waitingForChunkLoad.entrySet()) {
                UUID objId = entry.getKey();
                CompoundTag objTag = entry.getValue();
                try {
                    // The same temporary-load path as at login: the waiting entry is turned into
                    // an object only to fill the packet fields.
                    PhysicsObject tempObj = objManagerInstance.loadPhysicsObjectFromNbt(objId, objManagerInstance.managedLevel, objTag);
                    if (tempObj != null) {
                        CompoundTag fullObjNbt = tempObj.saveToNbt(new CompoundTag());
                        NetworkHandler.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                                new SpawnPhysicsObjectPacket(
                                        objId, tempObj.getObjectTypeIdentifier(),
                                        tempObj.getCurrentTransform(), tempObj.getMass(), tempObj.getFriction(),
                                        tempObj.getRestitution(), tempObj.getLinearDamping(), tempObj.getAngularDamping(),
                                        fullObjNbt));
                        sentCount++;
                        XBullet.LOGGER.trace("Sent SpawnPhysicsObjectPacket for waiting object {} to player {} on login.", objId, player.m_36316_().getName());
                    } else {
                        XBullet.LOGGER.warn("Failed to load waiting object ID {} from NBT during login packet creation. Skipping.", objId);
                    }
                } catch (Exception e) {
                    XBullet.LOGGER.error("Failed to send SpawnPhysicsObjectPacket for waiting object {} to player {} on login.", objId, player.m_36316_().getName(), e);
                }
            }

            XBullet.LOGGER.debug("Finished sending {} physics objects (managed + waiting) to player {} after dimension change into managed dimension.", sentCount, player.m_36316_().getName());
        }
    }

    @SubscribeEvent
    public static void onChunkLoad(ChunkEvent.Load event) {
        PhysicsObjectManager objManager = PhysicsObjectManager.getInstance();
        // The instance is read per event instead of from the cached field; client levels and
        // levels other than managedLevel never reach the loader.
        if (objManager == null || !objManager.isInitialized() || !(event.getLevel() instanceof ServerLevel serverLevel)) {
            return;
        }
        if (serverLevel.m_46472_() == objManager.managedLevel.m_46472_()) {
            // Only the chunk position is passed to the loader, and only for chunks of the managed
            // level.
            ChunkPos chunkPos = event.getChunk().m_7697_();
            XBullet.LOGGER.debug("Chunk loaded at {}, loading physics objects...", chunkPos);
            // Call loadObjectsInChunk on the PhysicsObjectLoader instance
            PhysicsObjectLoader.getInstance().loadObjectsInChunk(chunkPos);
        }
    }

    @SubscribeEvent
    public static void onChunkUnload(ChunkEvent.Unload event) {
        PhysicsObjectManager objManager = PhysicsObjectManager.getInstance();
        if (objManager == null || !objManager.isInitialized()) {
            return;
        }

        if (event.getLevel() instanceof ServerLevel serverLevel) {
            if (serverLevel.m_46472_() == objManager.managedLevel.m_46472_()) {
                XBullet.LOGGER.debug("Processing chunk unload at {}", event.getChunk().m_7697_());
                // Unload errors are caught and logged so a failure in the loader does not escape
                // the chunk unload event.
                try {
                    // Call unloadObjectsInChunk on the PhysicsObjectLoader instance
                    PhysicsObjectLoader.getInstance().unloadObjectsInChunk(event.getChunk().m_7697_());
                } catch (Exception e) {
                    XBullet.LOGGER.error("Error during chunk unload processing", e);
                }
            }
        }
    }

    @SubscribeEvent
    public static void onExplosionDetonate(ExplosionEvent.Detonate event) {
        // Returns when m_5776_() is true; the push below runs only where it is false.
        if (event.getLevel().m_5776_()) { // Only on server side
            return;
        }

        PhysicsObjectManager objectManager = PhysicsObjectManager.getInstance();
        if (event.getLevel() != objectManager.managedLevel) { // Only explosions in the managed level
            return;
        }
        PhysicsWorld physicsWorld = objectManager.getPhysicsWorld(); // This accesses the Bullet simulation

        // No push is applied if the physics world is absent or not running.
        if (physicsWorld == null || !physicsWorld.isRunning()) {
            return;
        }

        Vec3 explosionCenterMc = event.getExplosion().getPosition(); // Minecraft position
        // Converts the explosion's double-precision position to the float vector the physics
        // library uses.
        Vector3f explosionCenterJme = new Vector3f(
                (float) explosionCenterMc.f_82479_,
                (float) explosionCenterMc.f_82480_,
                (float) explosionCenterMc.f_82481_
        );

        // Both values are constant, so every explosion uses the same 12.5 radius and 820 peak
        // impulse regardless of its own size.
        float explosionRadius = 12.5f; // The effective radius for the push
        float fixedImpulseMagnitude = 820.0f; // Impulse applied at the explosion center

        // The work runs as a task through physicsWorld.execute; the lambda captures only the
        // center and the two constants, and the body list is read inside the task.
        physicsWorld.execute(() -> {
            PhysicsSpace physicsSpace = physicsWorld.getDynamicsWorld();
            if (physicsSpace == null) {
                XBullet.LOGGER.error("PhysicsSpace is null in physics thread task.");
                return;
            }

            Collection<PhysicsCollisionObject> allObjects = physicsSpace.getPcoList();
            // An empty space returns before the scratch vectors are allocated.
            if (allObjects.isEmpty()) return;

            // Three scratch vectors are reused for every body; tempLocation is overwritten on each
            // iteration, and objectPositionJme is only another name for it.
            Vector3f direction = new Vector3f();
            Vector3f impulse = new Vector3f();
            Vector3f tempLocation = new Vector3f();

            for (PhysicsCollisionObject pco : allObjects) {
                // Non-rigid collision objects and static or kinematic bodies are skipped, so only
                // dynamic rigid bodies receive impulses.
                if (!(pco instanceof PhysicsRigidBody)) continue;
                PhysicsRigidBody body = (PhysicsRigidBody) pco;
                if (body.isStatic() || body.isKinematic()) continue; // Only apply to dynamic objects

                body.getPhysicsLocation(tempLocation);
                Vector3f objectPositionJme = tempLocation;

                float distance = objectPositionJme.distance(explosionCenterJme);

                // A body exactly at the radius passes this test but gets zero attenuation below,
                // so it receives no push.
                if (distance > explosionRadius) {
                    continue; // Skip objects outside the explosion's direct sphere of influence
                }

                // Calculate direction from explosion to object
                direction.set(objectPositionJme).subtractLocal(explosionCenterJme);

                // If the direction is nearly zero (object at the explosion center), apply a default direction.
                if (direction.lengthSquared() < 0.0001f) { // Checks lengthSquared for efficiency to avoid sqrt
                    // Falls back to straight up so a body at the center still gets a push instead
                    // of a direction taken from a near-zero vector.
                    direction.set(0f, 1f, 0f); // Default to push upwards
                } else {
                    jme3utilities.math.MyVector3f.normalizeLocal(direction);
                }

                // Linear attenuation based on distance from the center
                float attenuation = 1.0f - (distance / explosionRadius);
                // Attenuation falls linearly from 1 at the center to 0 at the radius: at distance
                // 5, 1 - 5/12.5 = 0.6, and the impulse is 820 * 0.6 = 492 along the unit
                // direction. The max keeps the factor from going below 0.
                attenuation = Math.max(0.0f, attenuation);
                impulse.set(direction).multLocal(fixedImpulseMagnitude * attenuation);
                // A central impulse acts at the center of mass, so it changes linear velocity
                // without adding spin; heavier bodies move less for the same impulse.
                body.applyCentralImpulse(impulse);
            }
        });
    }
}
