/*
 * Carries a new dynamic rigid body from the caller's thread to the physics thread. queue checks
 * the object, registers it in the world's physics-object map and enqueues a record holding its
 * UUID and body. execute later sets the body's collision groups, adds it to the dynamics world and
 * seeds the synced transform, velocity and active-state maps used for interpolation. Both sides
 * share PhysicsWorld maps keyed by that UUID, so an object must have gone through queue before
 * execute will add it. Each failure path either marks the object removed or clears the body and
 * synced-state entries for the ID.
 */
package net.seltera.xbullet.physics.init.commands;

import com.jme3.bullet.collision.PhysicsCollisionObject;
import com.jme3.bullet.objects.PhysicsRigidBody;

import java.util.UUID;

import net.seltera.xbullet.init.XBullet;
import net.seltera.xbullet.physics.init.ICommand;
import net.seltera.xbullet.physics.init.PhysicsWorld;
import net.seltera.xbullet.physics.object.physicsobject.IPhysicsObject;

/**
 * Command to add a new dynamic rigid body to the physics world.
 * This should only be used for NEW dynamic objects, not static chunk bodies.
 */
public record AddDynamicObjectCommand(UUID objectId, PhysicsRigidBody rigidBodyInstance) implements ICommand {

    /**
     * Every rejected input ends with nothing queued and, when the object is non-null, the object
     * marked removed. Callers therefore learn of a rejection through the object's removed flag;
     * there is no return value.
     */
    public static void queue(PhysicsWorld physicsWorld, IPhysicsObject object) {
        if (physicsWorld == null) {
            XBullet.LOGGER.warn("MainThread: Attempted to queue AddDynamicObjectCommand with null PhysicsWorld.");
            if (object != null) {
                object.markRemoved();
            }
            return;
        }
        if (object == null || object.getPhysicsId() == null) {
            XBullet.LOGGER.warn("MainThread: Attempted to queue AddDynamicObjectCommand for null or invalid object. Marking removed if not null.", (object != null ? object.getPhysicsId() : "null"));
            if (object != null) {
                object.markRemoved();
            }
            return;
        }

        UUID id = object.getPhysicsId();
        // The body is captured in the command here, so execute works on this instance rather than
        // asking the object again on the physics thread.
        PhysicsRigidBody body = object.getRigidBody();

        if (body == null) {
            XBullet.LOGGER.error("MainThread: Cannot queue AddDynamicObjectCommand for object ID: {} - getRigidBody() returned null after initialization attempt. Marking removed.", id);
            object.markRemoved();
            return;
        }

        // Ensure object is in the map for lookups during queue processing
        physicsWorld.getPhysicsObjectsMap().put(id, object);

        // The object is registered before the command is enqueued, so execute can find it in the
        // map. If the entry is gone or flagged removed by the time execute runs, for example after
        // RemoveDynamicObjectCommand.queue, the add is dropped.
        physicsWorld.queueCommand(new AddDynamicObjectCommand(id, body));
        XBullet.LOGGER.trace("MainThread: Queued AddDynamicObjectCommand for {}", id);
    }

    @Override
    public void execute(PhysicsWorld world) {
        // A null body or a stopped world ends here. The per-ID entries are still cleared, so
        // lookups by this UUID find no body or synced state afterwards.
        if (rigidBodyInstance == null || world.getDynamicsWorld() == null || !world.isShouldRun()) {
            if (rigidBodyInstance == null) {
                XBullet.LOGGER.error("PhysicsThread: Cannot execute AddDynamicObjectCommand for {} - rigidBodyInstance is null.", objectId());
            } else {
                XBullet.LOGGER.warn("PhysicsThread: Cannot execute AddDynamicObjectCommand for {} - PhysicsWorld is not running or dynamicsWorld is null.", objectId());
            }
            world.getRigidBodies().remove(objectId());
            world.getSyncedTransforms().remove(objectId());
            world.getSyncedLinearVelocities().remove(objectId());
            world.getSyncedAngularVelocities().remove(objectId());
            world.getSyncedActiveStates().remove(objectId());
            return;
        }

        try {
            // Check if the object this body belongs to is still valid in the main thread's tracking
            IPhysicsObject object = world.getPhysicsObjectsMap().get(objectId());
            // This catches an object removed between queue and execute.
            // RemoveDynamicObjectCommand.queue takes the object out of the map and marks it
            // removed, so the body is pulled from the world if present and every per-ID entry is
            // dropped.
            if (object == null || object.isRemoved()) {
                XBullet.LOGGER.debug("PhysicsThread: AddDynamicObjectCommand for {} skipped because object was marked removed or not found.", objectId());
                if (world.getDynamicsWorld().getPcoList().contains(rigidBodyInstance)) {
                    world.getDynamicsWorld().removeCollisionObject(rigidBodyInstance);
                }
                world.getRigidBodies().remove(objectId());
                world.getSyncedTransforms().remove(objectId());
                world.getSyncedLinearVelocities().remove(objectId());
                world.getSyncedAngularVelocities().remove(objectId());
                world.getSyncedActiveStates().remove(objectId());
                return;
            }

            // Configure for a standard dynamic object
            rigidBodyInstance.setCollisionGroup(PhysicsCollisionObject.COLLISION_GROUP_03);
            // Dynamic bodies sit in group 03 and collide with groups 01 to 04. This covers static
            // chunk bodies (group 02), other dynamic bodies (03) and ghosts added with the default
            // group 04.
            rigidBodyInstance.setCollideWithGroups(PhysicsCollisionObject.COLLISION_GROUP_01 |
                    PhysicsCollisionObject.COLLISION_GROUP_02 |
                    PhysicsCollisionObject.COLLISION_GROUP_03 |
                    PhysicsCollisionObject.COLLISION_GROUP_04);
            rigidBodyInstance.setKinematic(false);
            // The owning object becomes the body's user object, so code holding only the body can
            // reach its IPhysicsObject.
            rigidBodyInstance.setUserObject(object);

            // Add to physics world logic
            if (world.getRigidBodies().containsKey(objectId())) {
                // Re-adding the identical instance changes nothing in the map. Only a missing
                // registration in the dynamics world is restored.
                if (world.getRigidBodies().get(objectId()) == rigidBodyInstance) { // Same object instance being re-added
                    if (!world.getDynamicsWorld().getPcoList().contains(rigidBodyInstance)) { // If it was somehow removed from world but still in map
                        world.getDynamicsWorld().addCollisionObject(rigidBodyInstance);
                        XBullet.LOGGER.warn("PhysicsThread: Re-adding dynamic body {} to dynamicsWorld as it was missing.", objectId());
                    } else {
                        XBullet.LOGGER.trace("PhysicsThread: AddDynamicObjectCommand for {} received, body already in map and world.", objectId());
                    }
                } else { // Different object instance for the same ID
                    XBullet.LOGGER.warn("PhysicsThread: Received AddDynamicObjectCommand for existing ID {} with a different body instance. Replacing.", objectId());
                    // put returns the body being replaced, so the old instance can be taken out of
                    // the world before the new one is added. Without this, two bodies would be
                    // simulated under one UUID.
                    PhysicsRigidBody oldBody = world.getRigidBodies().put(objectId(), rigidBodyInstance); // put returns old value
                    if (oldBody != null && world.getDynamicsWorld().getPcoList().contains(oldBody)) {
                        world.getDynamicsWorld().removeCollisionObject(oldBody);
                        XBullet.LOGGER.trace("PhysicsThread: Removed old dynamic body for {}.", objectId());
                    }
                    if (!world.getDynamicsWorld().getPcoList().contains(rigidBodyInstance)) {
                        world.getDynamicsWorld().addCollisionObject(rigidBodyInstance);
                        XBullet.LOGGER.trace("PhysicsThread: Added new dynamic body for {}.", objectId());
                    }
                }
            } else { // New object, not in map yet
                // The map entry is written first so the map is corrected even when the body is
                // already in the world.
                world.getRigidBodies().put(objectId(), rigidBodyInstance);
                if (!world.getDynamicsWorld().getPcoList().contains(rigidBodyInstance)) { // Ensure not already in world (e.g. if map was cleared but world wasn't)
                    world.getDynamicsWorld().addCollisionObject(rigidBodyInstance);
                    XBullet.LOGGER.trace("PhysicsThread: Added dynamic body {} to dynamicsWorld.", objectId());
                } else {
                    XBullet.LOGGER.warn("PhysicsThread: Body for {} found in world list but not in rigidBodies map during AddDynamicObjectCommand. Map corrected.", objectId());
                }
            }

            // Initial sync state for interpolation
            world.getSyncedTransforms().put(objectId(), rigidBodyInstance.getTransform(null).clone());
            // Seeding the synced maps from the body's current state gives interpolation a starting
            // value straight after the add. The clones keep the stored snapshots independent of
            // the returned objects.
            world.getSyncedLinearVelocities().put(objectId(), rigidBodyInstance.getLinearVelocity(null).clone());
            world.getSyncedAngularVelocities().put(objectId(), rigidBodyInstance.getAngularVelocity(null).clone());
            world.getSyncedActiveStates().put(objectId(), rigidBodyInstance.isActive());

        } catch (Exception e) {
            XBullet.LOGGER.error("PhysicsThread: Error adding dynamic rigid body {}: {}", objectId(), e.getMessage(), e);
            // Any exception after validation undoes the partial add: the entries for this UUID are
            // removed and the body is taken out of the world.
            world.getRigidBodies().remove(objectId());
            world.getSyncedTransforms().remove(objectId());
            world.getSyncedLinearVelocities().remove(objectId());
            world.getSyncedAngularVelocities().remove(objectId());
            world.getSyncedActiveStates().remove(objectId());
            if (rigidBodyInstance != null && world.getDynamicsWorld() != null && world.getDynamicsWorld().getPcoList().contains(rigidBodyInstance)) {
                // The cleanup removal has its own try, so a second failure is only logged and
                // cannot escape execute.
                try { world.getDynamicsWorld().removeCollisionObject(rigidBodyInstance); } catch (Exception removeErr) { XBullet.LOGGER.error("PhysicsThread: Error cleaning up body {} after add error: {}", objectId(), removeErr.getMessage()); }
            }
        }
    }
}
