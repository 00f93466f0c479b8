/*
 * Moves a ghost object to a new location and rotation through the world's command queue. queue
 * clones the Transform before enqueueing, so the command keeps the pose as it was at the call even
 * if the caller keeps changing its Transform. The ghost reference itself is passed on as is, so
 * execute acts on the ghost the caller holds. execute writes translation and then rotation only
 * while the dynamics world exists and the world is running, and it logs and swallows any
 * exception.
 */
package net.seltera.xbullet.physics.init.commands;

import com.jme3.bullet.objects.PhysicsGhostObject;
import com.jme3.math.Transform;

import net.seltera.xbullet.init.XBullet;
import net.seltera.xbullet.physics.init.ICommand;
import net.seltera.xbullet.physics.init.PhysicsWorld;

public record UpdateGhostTransformCommand(PhysicsGhostObject ghost, Transform transform) implements ICommand {

    public static void queue(PhysicsWorld physicsWorld, PhysicsGhostObject ghost, Transform transform) {
        if (physicsWorld == null) {
            XBullet.LOGGER.warn("MainThread: Attempted to queue UpdateGhostTransformCommand with null PhysicsWorld.");
            return;
        }
        if (ghost == null || transform == null) {
            // Only the ghost's user object is logged; the transform is reported as null or not
            // null.
            XBullet.LOGGER.warn("MainThread: Attempted to queue UpdateGhostTransformCommand with null ghost object ({}) or transform ({}).", ghost == null ? "null" : ghost.getUserObject(), transform == null ? "null" : "not null");
            return;
        }
        Transform transformCopy = transform.clone();
        physicsWorld.queueCommand(new UpdateGhostTransformCommand(ghost, transformCopy));
        XBullet.LOGGER.trace("MainThread: Queued UpdateGhostTransformCommand for {}", ghost.getUserObject());
    }

    @Override
    public void execute(PhysicsWorld world) {
        if (ghost == null || transform == null) {
            XBullet.LOGGER.error("PhysicsThread: Cannot execute UpdateGhostTransformCommand - ghost or transform is null.");
            return;
        }
        // There is no check that the ghost is in the collision object list, so the pose is set
        // whether or not the ghost is in the space.
        if (world.getDynamicsWorld() == null || !world.isShouldRun()) {
            XBullet.LOGGER.warn("PhysicsThread: Cannot execute UpdateGhostTransformCommand for {} - PhysicsWorld is not running or dynamicsWorld is null.", ghost != null ? ghost.getUserObject() : "null");
            return;
        }
        try {
            // Only translation and rotation are applied, so any scale in the Transform is ignored;
            // if the rotation call throws, the ghost keeps the new location with its old rotation.
            ghost.setPhysicsLocation(transform().getTranslation());
            ghost.setPhysicsRotation(transform().getRotation());
            XBullet.LOGGER.trace("PhysicsThread: Updated ghost transform for {}.", ghost.getUserObject());
        } catch (Exception e) {
            XBullet.LOGGER.error("PhysicsThread: Error updating ghost transform {}: {}", ghost.getUserObject(), e.getMessage(), e);
        }
    }
}
