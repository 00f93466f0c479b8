package net.seltera.xbullet.physics.init.commands;

import com.jme3.bullet.objects.PhysicsRigidBody;

import java.util.UUID;

import net.seltera.xbullet.init.XBullet;
import net.seltera.xbullet.physics.init.ICommand;
import net.seltera.xbullet.physics.init.PhysicsWorld;
import net.seltera.xbullet.physics.object.physicsobject.IPhysicsObject;
import net.seltera.xbullet.physics.object.physicsobject.PhysicsObject;

/**
 * Command to remove a physics object from the physics world.
 */
public record RemoveDynamicObjectCommand(UUID id) implements ICommand {
    /**
     * Queues the command to remove a dynamic physics object from the physics world.
     * This handles marking the IPhysicsObject as removed in the main thread's tracking.
     *
     * @param physicsWorld The physics world to queue the command for.
     * @param object The IPhysicsObject to remove.
     */
    public static void queue(PhysicsWorld physicsWorld, IPhysicsObject object) {
        if (physicsWorld == null) {
            XBullet.LOGGER.warn("MainThread: Attempted to queue RemoveDynamicObjectCommand with null PhysicsWorld.");
            if (object != null) object.markRemoved(); // Still mark as removed in the object
            return;
        }
        if (object == null || object.getPhysicsId() == null) {
            XBullet.LOGGER.warn("MainThread: Attempted to queue RemoveDynamicObjectCommand for null or invalid object.", (object != null ? object.getPhysicsId() : "null"));
            return;
        }

        UUID id = object.getPhysicsId();
        IPhysicsObject removedPhysicsObject = physicsWorld.getPhysicsObjectsMap().remove(id); // Remove from main map immediately
        if (removedPhysicsObject != null) {
            removedPhysicsObject.markRemoved(); // Mark the object itself as removed
            XBullet.LOGGER.trace("MainThread: Removed object {} from physicsObjectsMap and marked removed.", id);
        } else {
            XBullet.LOGGER.warn("MainThread: Attempted to remove object ID {} which was not found in physicsObjectsMap.", id);
        }

        physicsWorld.queueCommand(new RemoveDynamicObjectCommand(id));
        XBullet.LOGGER.trace("MainThread: Queued RemoveDynamicObjectCommand for {}", id);

        // Reset the physics object's state on the main thread side
        if (removedPhysicsObject instanceof PhysicsObject) {
            ((PhysicsObject) removedPhysicsObject).rigidBody = null;
            ((PhysicsObject) removedPhysicsObject).physicsInitialized = false;
        }
    }

    @Override
    public void execute(PhysicsWorld world) {
        if (world.getDynamicsWorld() == null || !world.isShouldRun()) {
            XBullet.LOGGER.warn("PhysicsThread: Cannot execute RemoveDynamicObjectCommand for {} - PhysicsWorld is not running or dynamicsWorld is null.", id());
            world.getRigidBodies().remove(id());
            world.getSyncedTransforms().remove(id());
            world.getSyncedLinearVelocities().remove(id());
            world.getSyncedAngularVelocities().remove(id());
            world.getSyncedActiveStates().remove(id());
            return;
        }

        PhysicsRigidBody body = world.getRigidBodies().remove(id());
        if (body != null) {
            try {
                if (world.getDynamicsWorld().getPcoList().contains(body)) {
                    world.getDynamicsWorld().removeCollisionObject(body);
                    XBullet.LOGGER.trace("PhysicsThread: Removed dynamic body {} from dynamicsWorld.", id());
                } else {
                    XBullet.LOGGER.warn("PhysicsThread: Dynamic body {} found in rigidBodies map but not in world list during removal.", id());
                }
                world.getSyncedTransforms().remove(id());
                world.getSyncedLinearVelocities().remove(id());
                world.getSyncedAngularVelocities().remove(id());
                world.getSyncedActiveStates().remove(id());
            } catch (Exception e) {
                String context = (this.id != null ? this.id.toString() : "unknown object");
                XBullet.LOGGER.error("PhysicsThread: Error removing dynamic rigid body {} from world: {}", context, e.getMessage(), e);
                // Ensure cleanup even on error
                world.getSyncedTransforms().remove(id());
                world.getSyncedLinearVelocities().remove(id());
                world.getSyncedAngularVelocities().remove(id());
                world.getSyncedActiveStates().remove(id());
            }
        } else {
            XBullet.LOGGER.debug("PhysicsThread: RemoveDynamicObjectCommand for {} received, but body not found in rigidBodies map.", id());
            // Still ensure synced states are cleared if the body was already gone
            world.getSyncedTransforms().remove(id());
            world.getSyncedLinearVelocities().remove(id());
            world.getSyncedAngularVelocities().remove(id());
            world.getSyncedActiveStates().remove(id());
        }
    }
}
