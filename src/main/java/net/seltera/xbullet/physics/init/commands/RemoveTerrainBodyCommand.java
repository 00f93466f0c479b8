/*
 * Command that drops the terrain body stored under a VerticalChunkPos and takes it out of the
 * dynamics world.
 */
package net.seltera.xbullet.physics.init.commands;

import com.jme3.bullet.objects.PhysicsRigidBody;

import net.seltera.xbullet.init.XBullet;
import net.seltera.xbullet.physics.collision.chunkcollison.collision.VerticalChunkPos;
import net.seltera.xbullet.physics.init.ICommand;
import net.seltera.xbullet.physics.init.PhysicsWorld;

public record RemoveTerrainBodyCommand(VerticalChunkPos pos) implements ICommand {

    @Override
    public void execute(PhysicsWorld physicsWorld) {
        // The map entry is removed first and unconditionally, so it disappears even when the world
        // is missing or stopped and the body stays in the dynamics world.
        PhysicsRigidBody removed = physicsWorld.getPhysicsTerrainBodies().remove(pos);
        if (removed != null && physicsWorld.getDynamicsWorld() != null && physicsWorld.isShouldRun()) {
            try {
                // Check if it's still in the physics world before removing
                if (physicsWorld.getDynamicsWorld().getPcoList().contains(removed)) {
                    physicsWorld.getDynamicsWorld().removeCollisionObject(removed);
                }
            } catch (Exception e) {
                // The null check only guards the log text, so a failure is still reported when pos
                // is null.
                XBullet.LOGGER.error("PhysicsThread: Error removing terrain body {} from world: {}", pos != null ? pos.toString() : "unknown VChunkPos", e.getMessage(), e);
            }
        }
    }
}
