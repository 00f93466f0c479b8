package net.seltera.xbullet.physics.init.commands;

import com.jme3.bullet.collision.PhysicsCollisionObject;
import com.jme3.bullet.objects.PhysicsGhostObject;

import net.seltera.xbullet.init.XBullet;
import net.seltera.xbullet.physics.init.ICommand;
import net.seltera.xbullet.physics.init.PhysicsWorld;

/**
 * Command to add a ghost object to the physics world.
 * Ghost objects detect collisions without actively responding to them.
 */
public record AddGhostObjectCommand(PhysicsGhostObject ghost, short group, short mask) implements ICommand {

    /**
     * Queues the command to add a ghost object to the physics world.
     *
     * @param physicsWorld The physics world to queue the command for.
     * @param ghost        The ghost object instance.
     * @param group        The collision group to assign.
     * @param mask         The collision mask to assign.
     */
    public static void queue(PhysicsWorld physicsWorld, PhysicsGhostObject ghost, short group, short mask) {
        if (physicsWorld == null) {
            XBullet.LOGGER.warn("MainThread: Attempted to queue AddGhostObjectCommand with null PhysicsWorld.");
            return;
        }
        if (ghost == null) {
            XBullet.LOGGER.warn("MainThread: Attempted to queue AddGhostObjectCommand with null ghost object.");
            return;
        }

        short finalGroup = (group != 0) ? group : PhysicsCollisionObject.COLLISION_GROUP_04;
        short finalMask = (mask != 0) ? mask : (short) (PhysicsCollisionObject.COLLISION_GROUP_01 | PhysicsCollisionObject.COLLISION_GROUP_02 | PhysicsCollisionObject.COLLISION_GROUP_03);

        physicsWorld.queueCommand(new AddGhostObjectCommand(ghost, finalGroup, finalMask));
        XBullet.LOGGER.trace("MainThread: Queued AddGhostObjectCommand for {}", ghost.getUserObject());
    }

    @Override
    public void execute(PhysicsWorld world) {
        if (ghost == null || world.getDynamicsWorld() == null || !world.isShouldRun()) {
            if (ghost == null) {
                XBullet.LOGGER.error("PhysicsThread: Cannot execute AddGhostObjectCommand - ghost is null.");
            } else {
                XBullet.LOGGER.warn("PhysicsThread: Cannot execute AddGhostObjectCommand for {} - PhysicsWorld is not running or dynamicsWorld is null.", ghost.getUserObject());
            }
            return;
        }

        try {
            ghost.setCollisionGroup(group());
            ghost.setCollideWithGroups(mask());
            world.getDynamicsWorld().addCollisionObject(ghost);
            XBullet.LOGGER.trace("PhysicsThread: Added ghost object {} to dynamicsWorld.", ghost.getUserObject());
        } catch (Exception e) {
            XBullet.LOGGER.error("PhysicsThread: Error adding ghost object {}: {}", ghost.getUserObject(), e.getMessage(), e);
        }
    }
}
