package net.seltera.xbullet.physics.init.commands;

import com.jme3.bullet.objects.PhysicsRigidBody;

import net.seltera.xbullet.init.XBullet;
import net.seltera.xbullet.physics.collision.chunkcollison.collision.VerticalChunkPos;
import net.seltera.xbullet.physics.init.ICommand;
import net.seltera.xbullet.physics.init.PhysicsWorld;

public record AddTerrainBodyCommand(VerticalChunkPos pos, PhysicsRigidBody body) implements ICommand {

    @Override
    public void execute(PhysicsWorld physicsWorld) {
        if (body != null && physicsWorld.getDynamicsWorld() != null && physicsWorld.isShouldRun()) {
            try {
                // Configure the body before adding
                body.setCollisionGroup(PhysicsWorld.COLLIDE_GROUP_STATIC);
                body.setCollideWithGroups(PhysicsWorld.COLLIDE_MASK_STATIC);
                body.setMass(0.0f);
                body.setKinematic(false);
                body.setUserObject(pos); // Attach VChunkPos as user object for identification

                // Update the map and add to the dynamics world
                if (!physicsWorld.getPhysicsTerrainBodies().containsKey(pos)) {
                    physicsWorld.getPhysicsTerrainBodies().put(pos, body);
                    // Check if not already in the physics world (e.g., if command is processed twice)
                    if(!physicsWorld.getDynamicsWorld().getPcoList().contains(body)) {
                        physicsWorld.getDynamicsWorld().addCollisionObject(body);
                    }
                } else {
                    if (physicsWorld.getPhysicsTerrainBodies().get(pos) == body) {
                        // This exact body is already registered. Ensure it's also in the physics world.
                        if (!physicsWorld.getDynamicsWorld().getPcoList().contains(body)) {
                            physicsWorld.getDynamicsWorld().addCollisionObject(body);
                        }
                    } else {
                        // A different body is mapped to this pos. This is an unusual state.
                        XBullet.LOGGER.warn("PhysicsThread: Received AddTerrainBodyCommand for existing VChunkPos {} with a different body instance. Replacing.", pos);
                        PhysicsRigidBody oldBody = physicsWorld.getPhysicsTerrainBodies().put(pos, body); // Replace in map
                        if (oldBody != null && physicsWorld.getDynamicsWorld().getPcoList().contains(oldBody)) {
                            physicsWorld.getDynamicsWorld().removeCollisionObject(oldBody); // Remove old body from physics world
                        }
                        // Add the new body if it's not already there.
                        if (!physicsWorld.getDynamicsWorld().getPcoList().contains(body)) {
                            physicsWorld.getDynamicsWorld().addCollisionObject(body);
                        }
                    }
                }
            } catch (Exception e) {
                XBullet.LOGGER.error("PhysicsThread: Error adding terrain body {}: {}", pos, e.getMessage(), e);
                // If error occurs, attempt to remove it from map and physics if it was partially added.
                physicsWorld.getPhysicsTerrainBodies().remove(pos);
                if (body != null && physicsWorld.getDynamicsWorld() != null && physicsWorld.getDynamicsWorld().getPcoList().contains(body)) {
                    try { physicsWorld.getDynamicsWorld().removeCollisionObject(body); } catch (Exception removeErr) {
                        XBullet.LOGGER.error("PhysicsThread: Error cleaning up terrain body {} after add error: {}", pos, removeErr.getMessage());
                    }
                }
            }
        } else if (body == null) {
            XBullet.LOGGER.warn("PhysicsThread: Cannot add terrain body - body is null for VChunkPos {}.", pos);
            physicsWorld.getPhysicsTerrainBodies().remove(pos); // Ensure no stale entry
        }
    }
}
