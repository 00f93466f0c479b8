package net.seltera.xbullet.physics.init.commands;

import com.jme3.bullet.objects.PhysicsRigidBody;
import com.jme3.math.Vector3f;

import java.util.UUID;

import net.seltera.xbullet.init.XBullet;
import net.seltera.xbullet.physics.init.ICommand;
import net.seltera.xbullet.physics.init.PhysicsWorld;

/**
 * Command to apply an impulse at a specific positional offset on a physics body.
 * This introduces torque.
 */
public record ApplyPositionalImpulseCommand(UUID id, Vector3f impulse, Vector3f rel_pos) implements ICommand {
    /**
     * Queues the command to apply a positional impulse.
     *
     * @param physicsWorld The physics world to queue the command for.
     * @param id The UUID of the target object.
     * @param impulse The impulse vector to apply.
     * @param relativePosition The position relative to the body's center where the impulse is applied.
     */
    public static void queue(PhysicsWorld physicsWorld, UUID id, Vector3f impulse, Vector3f relativePosition) {
        if (physicsWorld == null) {
            XBullet.LOGGER.warn("MainThread: Attempted to queue ApplyPositionalImpulseCommand with null PhysicsWorld.");
            return;
        }
        if (id == null || impulse == null || relativePosition == null) {
            XBullet.LOGGER.warn("MainThread: Attempted to queue ApplyPositionalImpulseCommand for ID {} with null impulse ({}) or relative position ({}).", id, (impulse == null ? "null" : "not null"), (relativePosition == null ? "null" : "not null"));
            return;
        }
        Vector3f impulseCopy = new Vector3f(impulse); // Clone vectors
        Vector3f relPosCopy = new Vector3f(relativePosition);
        physicsWorld.queueCommand(new ApplyPositionalImpulseCommand(id, impulseCopy, relPosCopy));
        XBullet.LOGGER.trace("MainThread: Queued ApplyPositionalImpulseCommand for {} with impulse {} at rel_pos {}.", id, impulse, relativePosition);
    }

    @Override
    public void execute(PhysicsWorld world) {
        if (id() == null || impulse() == null || rel_pos() == null || world.getDynamicsWorld() == null || !world.isShouldRun()) {
            if (id() == null || impulse() == null || rel_pos() == null) {
                XBullet.LOGGER.error("PhysicsThread: Cannot execute ApplyPositionalImpulseCommand - ID, impulse, or rel_pos is null.");
            } else {
                XBullet.LOGGER.warn("PhysicsThread: Cannot execute ApplyPositionalImpulseCommand for {} - PhysicsWorld is not running or dynamicsWorld is null.", id());
            }
            return;
        }

        PhysicsRigidBody targetBody = world.getRigidBodies().get(id());
        if (targetBody != null) {
            try {
                targetBody.activate();
                targetBody.applyImpulse(impulse(), rel_pos());
                XBullet.LOGGER.trace("PhysicsThread: Applied positional impulse {} at rel_pos {} to {}.", impulse(), rel_pos(), id());
            } catch (Exception e) {
                XBullet.LOGGER.error("PhysicsThread: Error applying positional impulse to {}: {}", id(), e.getMessage(), e);
            }
        } else {
            XBullet.LOGGER.debug("PhysicsThread: ApplyPositionalImpulseCommand for {} received, but body not found in rigidBodies map.", id());
        }
    }
}
