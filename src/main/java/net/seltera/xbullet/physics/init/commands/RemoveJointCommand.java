/*
 * Command that removes its joint from the PhysicsWorld's dynamics world when the joint is
 * non-null, the dynamics world exists and isShouldRun is true. An exception from remove is logged
 * rather than rethrown.
 */
package net.seltera.xbullet.physics.init.commands;

import com.jme3.bullet.joints.PhysicsJoint;

import net.seltera.xbullet.init.XBullet;
import net.seltera.xbullet.physics.init.ICommand;
import net.seltera.xbullet.physics.init.PhysicsWorld;

public record RemoveJointCommand(PhysicsJoint joint) implements ICommand {

    @Override
    public void execute(PhysicsWorld world) {
        if (joint != null && world.getDynamicsWorld() != null && world.isShouldRun()) {
            try {
                world.getDynamicsWorld().remove(joint);
                XBullet.LOGGER.trace("PhysicsThread: Removed joint {} from world.", joint);
            } catch (Exception e) {
                XBullet.LOGGER.error("PhysicsThread: Error removing joint {}: {}", joint, e.getMessage(), e);
            }
        } else if (joint == null) {
            XBullet.LOGGER.warn("PhysicsThread: Cannot remove joint - joint instance passed to command was null.");
        }
    }
}
