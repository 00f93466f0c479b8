/*
 * Command that adds its joint to the PhysicsWorld's dynamics world, but only when the joint is
 * non-null, the dynamics world exists and isShouldRun is true. An exception from addJoint is
 * logged rather than rethrown.
 */
package net.seltera.xbullet.physics.init.commands;

import com.jme3.bullet.joints.PhysicsJoint;

import net.seltera.xbullet.init.XBullet;
import net.seltera.xbullet.physics.init.ICommand;
import net.seltera.xbullet.physics.init.PhysicsWorld;

public record AddJointCommand(PhysicsJoint joint) implements ICommand {

    @Override
    public void execute(PhysicsWorld world) {
        if (joint != null && world.getDynamicsWorld() != null && world.isShouldRun()) {
            try {
                world.getDynamicsWorld().addJoint(joint);
                XBullet.LOGGER.trace("PhysicsThread: Added joint {} to world.", joint);
            } catch (Exception e) {
                XBullet.LOGGER.error("PhysicsThread: Error adding joint {}: {}", joint, e.getMessage(), e);
            }
        } else if (joint == null) {
            XBullet.LOGGER.warn("PhysicsThread: Cannot add joint - joint instance passed to command was null.");
        }
    }
}
