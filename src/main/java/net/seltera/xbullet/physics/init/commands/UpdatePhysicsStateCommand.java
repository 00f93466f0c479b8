/*
 * Copies the current state of every tracked rigid body into the world's synced maps and prunes
 * bodies whose owning physics object is gone. It walks rigidBodies with an explicit Iterator, so
 * entries can be dropped during the loop, and looks up each UUID in the physics objects map. A
 * missing or removed object, a null body, or an exception while copying leads to the rigidBodies
 * entry and all four synced entries being dropped, and to the body's removal from the space when
 * the space lists it. Each remaining body gets a cloned transform, both cloned velocities and its
 * active flag.
 */
package net.seltera.xbullet.physics.init.commands;

import com.jme3.bullet.objects.PhysicsRigidBody;

import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.seltera.xbullet.init.XBullet;
import net.seltera.xbullet.physics.init.ICommand;
import net.seltera.xbullet.physics.init.PhysicsWorld;
import net.seltera.xbullet.physics.object.physicsobject.IPhysicsObject;

public record UpdatePhysicsStateCommand() implements ICommand {
    @Override
    public void execute(PhysicsWorld world) {
        // A stopped world returns at once, so the synced maps keep the values from the last copy.
        if (world.getDynamicsWorld() == null || !world.isShouldRun()) return;
        Iterator<Map.Entry<UUID, PhysicsRigidBody>> iterator = world.getRigidBodies().entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, PhysicsRigidBody> entry = iterator.next();
            UUID id = entry.getKey();
            PhysicsRigidBody body = entry.getValue();
            try {
                IPhysicsObject userObj = world.getPhysicsObjectsMap().get(id);
                if (userObj == null || userObj.isRemoved()) {
                    XBullet.LOGGER.trace("PhysicsThread: Removing physics body for removed object {}.", id);
                    if (body != null && world.getDynamicsWorld().getPcoList().contains(body)) {
                        world.getDynamicsWorld().removeCollisionObject(body);
                    }
                    // Removing through the iterator keeps the loop valid, while the synced maps
                    // are separate collections and are changed by key.
                    iterator.remove();
                    world.getSyncedTransforms().remove(id);
                    world.getSyncedLinearVelocities().remove(id);
                    world.getSyncedAngularVelocities().remove(id);
                    world.getSyncedActiveStates().remove(id);
                } else if (body != null) {
                    // Each value is cloned before it is stored, so the synced maps hold snapshots
                    // taken at this point rather than objects tied to the body.
                    world.getSyncedTransforms().put(id, body.getTransform(null).clone());
                    world.getSyncedLinearVelocities().put(id, body.getLinearVelocity(null).clone());
                    world.getSyncedAngularVelocities().put(id, body.getAngularVelocity(null).clone());
                    world.getSyncedActiveStates().put(id, body.isActive());
                } else {
                    // A null body has nothing in the space to detach, so only its entries are
                    // dropped.
                    XBullet.LOGGER.warn("PhysicsThread: Null body found in rigidBodies map for {}. Removing entry.", id);
                    iterator.remove();
                    world.getSyncedTransforms().remove(id);
                    world.getSyncedLinearVelocities().remove(id);
                    world.getSyncedAngularVelocities().remove(id);
                    world.getSyncedActiveStates().remove(id);
                }
            } catch (Exception e) {
                XBullet.LOGGER.error("PhysicsThread: Error copying state for object {}: {}", id, e.getMessage(), e);
                // The cleanup removal has its own try, so a second failure cannot stop the map
                // cleanup below, and it is logged without a stack trace.
                try {
                    if (body != null && world.getDynamicsWorld().getPcoList().contains(body)) {
                        world.getDynamicsWorld().removeCollisionObject(body);
                    }
                } catch (Exception removeErr) {
                    XBullet.LOGGER.error("PhysicsThread: Error removing unstable body {} from world during cleanup: {}", id, removeErr.getMessage());
                }
                iterator.remove();
                world.getSyncedTransforms().remove(id);
                world.getSyncedLinearVelocities().remove(id);
                world.getSyncedAngularVelocities().remove(id);
                world.getSyncedActiveStates().remove(id);
                // The owning object is marked removed because its body has just been dropped,
                // while an object that is missing or already removed is left alone.
                IPhysicsObject mainThreadObject = world.getPhysicsObjectsMap().get(id);
                if (mainThreadObject != null && !mainThreadObject.isRemoved()) {
                    XBullet.LOGGER.warn("PhysicsThread: Marking object {} as removed due to physics state copy error.", id);
                    mainThreadObject.markRemoved();
                }
            }
        }
    }
}
