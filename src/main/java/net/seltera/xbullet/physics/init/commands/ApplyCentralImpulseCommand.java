package net.seltera.xbullet.physics.init.commands;

import com.jme3.bullet.objects.PhysicsRigidBody;
import com.jme3.math.Vector3f;

import java.util.UUID;

import net.seltera.xbullet.init.XBullet;
import net.seltera.xbullet.physics.init.ICommand;
import net.seltera.xbullet.physics.init.PhysicsWorld;

/**
 * Command to apply a central impulse to a physics body.
 * This will activate the target body.
 */
public record ApplyCentralImpulseCommand(UUID id, Vector3f impulse) implements ICommand {
    /**
     * Queues the command to apply a central impulse.
     *
     * @param physicsWorld The physics world to queue the command for.
     * @param id The UUID of the target object.
     * @param impulse The impulse vector to apply.
     */
    public static void queue(PhysicsWorld physicsWorld, UUID id, Vector3f impulse) {
        if (physicsWorld == null) {
            XBullet.LOGGER.warn("MainThread: Attempted to queue ApplyCentralImpulseCommand with null PhysicsWorld.");
            return;
        }
        if (id == null || impulse == null) {
            XBullet.LOGGER.warn("MainThread: Attempted to queue ApplyCentralImpulseCommand for ID {} with null impulse.", id);
            return;
        }
        Vector3f impulseCopy = new Vector3f(impulse); // Clone to prevent modification
        physicsWorld.queueCommand(new ApplyCentralImpulseCommand(id, impulseCopy));
        XBullet.LOGGER.trace("MainThread: Queued ApplyCentralImpulseCommand for {} with impulse {}.", id, impulse);
    }

    @Override
    public void execute(PhysicsWorld world) {
        if (id() == null || impulse() == null || world.getDynamicsWorld() == null || !world.isShouldRun()) {
            if (id() == null || impulse() == null) {
                XBullet.LOGGER.error("PhysicsThread: Cannot execute ApplyCentralImpulseCommand - ID or impulse is null.");
            } else {
                XBullet.LOGGER.warn("PhysicsThread: Cannot execute ApplyCentralImpulseCommand for {} - PhysicsWorld is not running or dynamicsWorld is null.", id());
            }
            return;
        }

        PhysicsRigidBody targetBody = world.getRigidBodies().get(id());
        if (targetBody != null) {
            try {
                targetBody.activate();
                targetBody.applyCentralImpulse(impulse());
                XBullet.LOGGER.trace("PhysicsThread: Applied central impulse {} to {}.", impulse(), id());
            } catch (Exception e) {
                XBullet.LOGGER.error("PhysicsThread: Error applying central impulse to {}: {}", id(), e.getMessage(), e);
            }
        } else {
            XBullet.LOGGER.debug("PhysicsThread: ApplyCentralImpulseCommand for {} received, but body not found in rigidBodies map.", id());
        }
    }
}
