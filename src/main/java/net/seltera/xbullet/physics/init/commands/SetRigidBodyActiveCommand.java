/*
 * Switches a rigid body, found by UUID in the world's rigidBodies map, between kept awake and
 * allowed to sleep. queue rejects a null world or ID and enqueues the command. execute checks the
 * ID and that the world is running, then changes the body and stores the body's reported isActive
 * value in the synced active-state map. A missing body or a thrown exception is only logged; no
 * map entry is removed on any path.
 */
package net.seltera.xbullet.physics.init.commands;

import com.jme3.bullet.objects.PhysicsRigidBody;

import java.util.UUID;

import net.seltera.xbullet.init.XBullet;
import net.seltera.xbullet.physics.init.ICommand;
import net.seltera.xbullet.physics.init.PhysicsWorld;

public record SetRigidBodyActiveCommand(UUID id, boolean active) implements ICommand {

    public static void queue(PhysicsWorld physicsWorld, UUID id, boolean active) {
        if (physicsWorld == null) {
            XBullet.LOGGER.warn("MainThread: Attempted to queue SetRigidBodyActiveCommand with null PhysicsWorld.");
            return;
        }
        if (id == null) {
            XBullet.LOGGER.warn("MainThread: Attempted to queue SetRigidBodyActiveCommand with null ID.");
            return;
        }
        physicsWorld.queueCommand(new SetRigidBodyActiveCommand(id, active));
        XBullet.LOGGER.trace("MainThread: Queued SetRigidBodyActiveCommand for {} (active: {}).", id, active);
    }

    @Override
    public void execute(PhysicsWorld world) {
        // Only a command built directly with a null ID reaches this branch, because queue rejects
        // one.
        if (id() == null) {
            XBullet.LOGGER.error("PhysicsThread: Cannot execute SetRigidBodyActiveCommand - ID is null.");
            return;
        }
        if (world.getDynamicsWorld() == null || !world.isShouldRun()) {
            XBullet.LOGGER.warn("PhysicsThread: Cannot execute SetRigidBodyActiveCommand for {} - PhysicsWorld is not running or dynamicsWorld is null.", id());
            return;
        }
        // Unlike the post-load command, a missing body here leaves the synced maps untouched.
        PhysicsRigidBody targetBody = world.getRigidBodies().get(id());
        if (targetBody != null) {
            try {
                // activate(false) would wake the body too; a still body past its deactivation time sleeps at the next step.
                if (active()) targetBody.activate(true); else targetBody.setDeactivationTime(Float.MAX_VALUE);
                // The stored flag is what the body reports right after the call, not active():
                // with active false only the deactivation time changes, so the synced value can
                // still read true until a later step puts the body to sleep.
                world.getSyncedActiveStates().put(id(), targetBody.isActive());
                XBullet.LOGGER.trace("PhysicsThread: Set active state for {} to {}. Actual: {}", id(), active(), targetBody.isActive());
            } catch (Exception e) {
                XBullet.LOGGER.error("PhysicsThread: Error setting active state for {}: {}", id(), e.getMessage(), e);
            }
        } else {
            XBullet.LOGGER.debug("PhysicsThread: SetRigidBodyActiveCommand for {} received, but body not found in rigidBodies map.", id());
        }
    }
}
