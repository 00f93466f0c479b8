/*
 * Keeps the client's copy of server-side physics objects, keyed by UUID, along with the factories
 * that build a renderer for each type string. Incoming spawn, transform, NBT and remove calls
 * mirror server state into ClientPhysicsObjectData entries. onClientTick then advances every
 * entry's interpolated transform at the end of each client tick, and onClientDisconnect empties
 * the object map on logout. A factory must be registered before the first spawn of its type,
 * because the renderer is chosen only when an entry is created. Both maps are ConcurrentHashMaps,
 * so calls from different threads need no extra locking.
 */
package net.seltera.xbullet.physics.object.physicsobject.client;

import com.jme3.math.Transform;

import java.util.Collection;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.seltera.xbullet.init.XBullet;
import net.seltera.xbullet.physics.object.physicsobject.PhysicsObject;
import net.seltera.xbullet.physics.object.physicsobject.client.data.ClientPhysicsObjectData;

@OnlyIn(Dist.CLIENT)
public class ClientPhysicsObjectManager {

    /**
     * Created lazily by getInstance; the static event handlers do nothing while it is still null.
     */
    private static ClientPhysicsObjectManager instance;
    /**
     * One entry per object the server has spawned and not yet removed, keyed by the server's UUID.
     */
    private final Map<UUID, ClientPhysicsObjectData> managedObjectsClient = new ConcurrentHashMap<>();
    /**
     * Keyed by type identifier; a factory is consulted only when a new entry is created in
     * spawnObject.
     */
    private final Map<String, Supplier<PhysicsObject.Renderer>> rendererFactories = new ConcurrentHashMap<>();

    private ClientPhysicsObjectManager() {
        XBullet.LOGGER.debug("ClientPhysicsObjectManager initialized.");
    }

    /**
     * Double-checked locking: the class lock is taken only while no instance exists, so later
     * calls return without synchronizing.
     */
    public static ClientPhysicsObjectManager getInstance() {
        XBullet.LOGGER.trace("ClientPhysicsObjectManager.getInstance() called. Instance is null: {}", instance == null);
        if (instance == null) {
            synchronized (ClientPhysicsObjectManager.class) {
                if (instance == null) {
                    instance = new ClientPhysicsObjectManager();
                    XBullet.LOGGER.debug("ClientPhysicsObjectManager singleton created.");
                }
            }
        }
        return instance;
    }

    /**
     * A second registration for the same identifier replaces the first, but existing entries keep
     * the renderer they were built with.
     */
    public void registerRendererFactory(String typeIdentifier, Supplier<PhysicsObject.Renderer> factory) {
        this.rendererFactories.put(typeIdentifier, factory);
        XBullet.LOGGER.debug("Registered renderer factory for type: {}", typeIdentifier);
    }

    public void spawnObject(UUID id, String typeIdentifier, Transform initialTransform,
                            float mass, float friction, float restitution,
                            float linearDamping, float angularDamping,
                            CompoundTag initialNbt) {
        XBullet.LOGGER.debug("ClientManager: Received spawn request for ID: {} Type: {}", id, typeIdentifier);

        // A repeated spawn refreshes the existing entry in place instead of replacing it, so its
        // renderer is kept and the packet's type identifier is ignored; a null tag leaves the old
        // NBT untouched.
        if (this.managedObjectsClient.containsKey(id)) {
            XBullet.LOGGER.debug("ClientManager: Received SpawnPhysicsObjectPacket for object ID {} which already exists. Updating data.", id);
            ClientPhysicsObjectData existingData = this.managedObjectsClient.get(id);
            existingData.updateTransformFromServer(initialTransform);
            if (initialNbt != null) {
                existingData.updateNbt(initialNbt);
            }
            existingData.mass = mass;
            existingData.friction = friction;
            existingData.restitution = restitution;
            existingData.linearDamping = linearDamping;
            existingData.angularDamping = angularDamping;
            XBullet.LOGGER.debug("ClientManager: Updated existing object {} with spawn data. Total managed: {}", id, this.managedObjectsClient.size());
            return;
        }

        // A missing factory, or a factory that returns null, gives a null renderer; the object is
        // still tracked, only logged as unrenderable.
        Supplier<PhysicsObject.Renderer> factory = this.rendererFactories.get(typeIdentifier);
        PhysicsObject.Renderer renderer = (factory != null) ? factory.get() : null;

        if (renderer == null) {
            XBullet.LOGGER.error("ClientManager: No renderer found for type '{}' for object {}. Object will not be rendered.", typeIdentifier, id);
        } else {
            XBullet.LOGGER.debug("ClientManager: Renderer created successfully for type '{}' for object {}.", typeIdentifier, id);
        }

        // Any exception while building the entry or applying its NBT skips the put, so a
        // half-built entry never appears in the map.
        try {
            XBullet.LOGGER.debug("ClientManager: Creating new ClientPhysicsObjectData for ID {}.", id);
            ClientPhysicsObjectData data = new ClientPhysicsObjectData(id, typeIdentifier, initialTransform, mass, friction, restitution, linearDamping, angularDamping, renderer);
            if (initialNbt != null) {
                data.updateNbt(initialNbt);
            } else {
                // A null tag is swapped for an empty one so every new entry still receives an
                // updateNbt call.
                data.updateNbt(new CompoundTag());
                XBullet.LOGGER.warn("ClientManager: Received SpawnPhysicsObjectPacket for {} with null initialNbt.", id);
            }

            XBullet.LOGGER.debug("ClientManager: Putting object ID {} into managedObjectsClient map.", id);
            this.managedObjectsClient.put(id, data);
            XBullet.LOGGER.debug("ClientManager: Finished spawn for ID: {}. Total managed: {}", id, this.managedObjectsClient.size());
        } catch (Exception e) {
            XBullet.LOGGER.error("ClientManager: Exception during spawnObject process for ID {} (Type: {}). Object NOT added to map.", id, typeIdentifier, e);
        }
    }

    /**
     * Transforms for unknown IDs, such as a sync arriving after removal or before spawn, are
     * dropped and logged only at trace level.
     */
    public void updateObjectTransform(UUID id, Transform newServerTransform) {
        ClientPhysicsObjectData data = managedObjectsClient.get(id);
        if (data != null) {
            data.updateTransformFromServer(newServerTransform);
        } else {
            XBullet.LOGGER.trace("ClientManager: Received transform sync packet for unknown PhysicsObject: {}", id);
        }
    }

    public void updatePhysicsObjectNbt(UUID id, CompoundTag nbtData) {
        ClientPhysicsObjectData data = managedObjectsClient.get(id);
        if (data != null) {
            // A null tag is rejected and the entry keeps its previous NBT.
            if (nbtData != null) {
                data.updateNbt(nbtData);
                XBullet.LOGGER.trace("ClientManager: Updated NBT for object {}", id);
            } else {
                XBullet.LOGGER.warn("ClientManager: Received null NBT data for object {}", id);
            }
        } else {
            XBullet.LOGGER.trace("ClientManager: Received NBT sync packet for unknown PhysicsObject: {}", id);
        }
    }

    public void removeObject(UUID id) {
        XBullet.LOGGER.debug("ClientManager: Received remove request for ID: {}", id);
        // Map.remove returns the previous value, so one call both removes the entry and tells
        // whether the ID was known.
        if (managedObjectsClient.remove(id) != null) {
            XBullet.LOGGER.debug("ClientManager removed PhysicsObject: {}. Total managed: {}", id, managedObjectsClient.size());
        } else {
            XBullet.LOGGER.warn("ClientManager: Received remove packet for unknown PhysicsObject: {}", id);
        }
    }

    public ClientPhysicsObjectData getObjectData(UUID id) {
        return managedObjectsClient.get(id);
    }

    /**
     * Returns the map's live values view rather than a copy: it reflects later spawns and
     * removals, and iterating it does not throw ConcurrentModificationException.
     */
    public Collection<ClientPhysicsObjectData> getAllObjectData() {
        return managedObjectsClient.values();
    }

    /**
     * Only objects are cleared; registered renderer factories survive for the next session.
     */
    public void clearAll() {
        XBullet.LOGGER.debug("ClientPhysicsObjectManager clearAll() called.");
        managedObjectsClient.clear();
        XBullet.LOGGER.debug("ClientPhysicsObjectManager cleared managed objects. Total managed: {}", managedObjectsClient.size());
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Running only in the END phase gives one interpolation step per tick rather than two, and
        // the null check avoids creating the singleton from an event.
        if (event.phase == TickEvent.Phase.END && instance != null) {
            for (ClientPhysicsObjectData data : instance.managedObjectsClient.values()) {
                data.updateInterpolatedTransform();
            }
        }
    }

    @SubscribeEvent
    public static void onClientDisconnect(ClientPlayerNetworkEvent.LoggingOut event) {
        // Reads the field instead of calling getInstance, so a logout before any use does not
        // create a manager.
        if (instance != null) {
            instance.clearAll();
        }
    }

}
