/*
 * Removes a ghost object from the collision space through the world's command queue. The static
 * queue method checks its arguments on the main thread and hands a new command to
 * PhysicsWorld.queueCommand, while execute later receives the world and does the removal. Removal
 * happens only when the dynamics world exists, the world is running and the ghost is in its
 * collision object list; otherwise, or on an exception, execute just logs.
 */
package net.seltera.xbullet.physics.init.commands;

import com.jme3.bullet.objects.PhysicsGhostObject;

import net.seltera.xbullet.init.XBullet;
import net.seltera.xbullet.physics.init.ICommand;
import net.seltera.xbullet.physics.init.PhysicsWorld;

public record RemoveGhostObjectCommand(PhysicsGhostObject ghost) implements ICommand {

    /**
     * Both null checks return before anything is queued, so this path never enqueues a null ghost,
     * though the record constructor itself still accepts one.
     */
    public static void queue(PhysicsWorld physicsWorld, PhysicsGhostObject ghost) {
        if (physicsWorld == null) {
            XBullet.LOGGER.warn("MainThread: Attempted to queue RemoveGhostObjectCommand with null PhysicsWorld.");
            return;
        }
        if (ghost == null) {
            XBullet.LOGGER.warn("MainThread: Attempted to queue RemoveGhostObjectCommand with null ghost object.");
            return;
        }
        physicsWorld.queueCommand(new RemoveGhostObjectCommand(ghost));
        XBullet.LOGGER.trace("MainThread: Queued RemoveGhostObjectCommand for {}", ghost.getUserObject());
    }

    @Override
    public void execute(PhysicsWorld world) {
        if (ghost != null && world.getDynamicsWorld() != null && world.isShouldRun()) {
            try {
                // The list check turns a repeated removal for the same ghost into a debug-logged
                // no-op instead of a call for an object the space does not hold.
                if (world.getDynamicsWorld().getPcoList().contains(ghost)) {
                    world.getDynamicsWorld().removeCollisionObject(ghost);
                    XBullet.LOGGER.trace("PhysicsThread: Removed ghost object {} from dynamicsWorld.", ghost.getUserObject());
                } else {
                    XBullet.LOGGER.debug("PhysicsThread: Ghost object {} not found in world list during removal command.", ghost.getUserObject());
                }
            } catch (Exception e) {
                // The exception is logged with its stack trace and swallowed, so whatever calls
                // execute keeps running.
                XBullet.LOGGER.error("PhysicsThread: Error removing ghost object {}: {}", ghost.getUserObject(), e.getMessage(), e);
            }
        } else {
            if (ghost == null) {
                XBullet.LOGGER.error("PhysicsThread: Cannot execute RemoveGhostObjectCommand - ghost is null.");
            } else {
                XBullet.LOGGER.warn("PhysicsThread: Cannot execute RemoveGhostObjectCommand for {} - PhysicsWorld is not running or dynamicsWorld is null.", ghost != null ? ghost.getUserObject() : "null");
            }
        }
    }
}
