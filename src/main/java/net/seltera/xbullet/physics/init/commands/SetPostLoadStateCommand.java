/*
 * Restores the linear and angular velocity and the activation of a rigid body, found by UUID,
 * after it has been loaded. queue clones both vectors before enqueueing, so later changes the
 * caller makes to those Vector3f objects do not reach the command. execute applies the values to
 * the body in the world's rigidBodies map, then stores what the body reports in the synced
 * velocity and active-state maps. When the world is stopped or a field is null, the rigidBodies
 * entry and all four synced entries for the ID are removed; a missing body or an exception removes
 * only the synced entries.
 */
package net.seltera.xbullet.physics.init.commands;

import com.jme3.bullet.objects.PhysicsRigidBody;
import com.jme3.math.Vector3f;

import java.util.UUID;

import net.seltera.xbullet.init.XBullet;
import net.seltera.xbullet.physics.init.ICommand;
import net.seltera.xbullet.physics.init.PhysicsWorld;

public record SetPostLoadStateCommand(UUID id, Vector3f linVel, Vector3f angVel, boolean isActive) implements ICommand {
    public static void queue(PhysicsWorld physicsWorld, UUID id, Vector3f linVel, Vector3f angVel, boolean isActive) {
        if (physicsWorld == null) {
            XBullet.LOGGER.warn("MainThread: Attempted to queue SetPostLoadStateCommand with null PhysicsWorld.");
            return;
        }
        // A null ID is reported with the null-vector message, so the log line shows null for the
        // ID.
        if (id == null || linVel == null || angVel == null) {
            XBullet.LOGGER.warn("MainThread: Attempted to queue SetPostLoadStateCommand for ID {} with null velocity vectors.", id);
            return;
        }
        Vector3f linVelCopy = linVel.clone();
        Vector3f angVelCopy = angVel.clone();
        physicsWorld.queueCommand(new SetPostLoadStateCommand(id, linVelCopy, angVelCopy, isActive));
        XBullet.LOGGER.trace("MainThread: Queued SetPostLoadStateCommand for {}", id);
    }

    @Override
    public void execute(PhysicsWorld world) {
        if (id() == null || linVel() == null || angVel() == null) {
            XBullet.LOGGER.error("PhysicsThread: Cannot execute SetPostLoadStateCommand - ID or velocities are null.");
            world.getRigidBodies().remove(id());
            world.getSyncedTransforms().remove(id());
            world.getSyncedLinearVelocities().remove(id());
            world.getSyncedAngularVelocities().remove(id());
            world.getSyncedActiveStates().remove(id());
            return;
        }
        if (world.getDynamicsWorld() == null || !world.isShouldRun()) {
            XBullet.LOGGER.warn("PhysicsThread: Cannot execute SetPostLoadStateCommand for {} - PhysicsWorld is not running or dynamicsWorld is null.", id());
            // No body is detached from any collision space here; only the map entries under this
            // ID are dropped, so no stale state stays tracked for it.
            world.getRigidBodies().remove(id());
            world.getSyncedTransforms().remove(id());
            world.getSyncedLinearVelocities().remove(id());
            world.getSyncedAngularVelocities().remove(id());
            world.getSyncedActiveStates().remove(id());
            return;
        }
        PhysicsRigidBody targetBody = world.getRigidBodies().get(id());
        if (targetBody != null) {
            try {
                targetBody.setLinearVelocity(linVel());
                targetBody.setAngularVelocity(angVel());
                // activate always wakes the body, and the flag only decides whether the wake is
                // forced, so a saved inactive state does not put the body to sleep here.
                targetBody.activate(isActive());
                // The synced values are read back from the body and cloned, not taken from linVel
                // and angVel, so the maps hold what the body actually accepted.
                world.getSyncedLinearVelocities().put(id(), targetBody.getLinearVelocity(null).clone());
                world.getSyncedAngularVelocities().put(id(), targetBody.getAngularVelocity(null).clone());
                // This may differ from isActive(): after activate the body normally reports active
                // even when the saved flag was false.
                world.getSyncedActiveStates().put(id(), targetBody.isActive());
                XBullet.LOGGER.trace("PhysicsThread: Set post-load state for {}.", id());
            } catch (Exception e) {
                XBullet.LOGGER.error("PhysicsThread: Error setting post-load state for {}: {}", id(), e.getMessage(), e);
                // The body stays in rigidBodies, but all four synced entries are cleared, so no
                // partly written state remains under this ID.
                world.getSyncedTransforms().remove(id());
                world.getSyncedLinearVelocities().remove(id());
                world.getSyncedAngularVelocities().remove(id());
                world.getSyncedActiveStates().remove(id());
            }
        } else {
            XBullet.LOGGER.debug("PhysicsThread: SetPostLoadStateCommand for {} received, but body not found in rigidBodies map.", id());
            // Without a body there is nothing to sync, so any synced entries left under this ID
            // are cleared to match.
            world.getSyncedTransforms().remove(id());
            world.getSyncedLinearVelocities().remove(id());
            world.getSyncedAngularVelocities().remove(id());
            world.getSyncedActiveStates().remove(id());
        }
    }
}
