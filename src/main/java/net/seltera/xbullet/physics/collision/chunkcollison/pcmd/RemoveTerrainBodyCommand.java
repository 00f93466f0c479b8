/*
 * Command for the physics world to run that removes the terrain rigid body of one vertical chunk
 * position from both the terrain-body map and the dynamics world. queue rejects a null world or
 * position with a warning before creating the record. execute always drops the map entry first,
 * then removes the body from the dynamics world only if the world is running and still lists it.
 */
package net.seltera.xbullet.physics.collision.chunkcollison.pcmd;

import com.jme3.bullet.objects.PhysicsRigidBody;

import net.seltera.xbullet.init.XBullet;
import net.seltera.xbullet.physics.collision.chunkcollison.collision.VerticalChunkPos;
import net.seltera.xbullet.physics.init.ICommand;
import net.seltera.xbullet.physics.init.PhysicsWorld;

public record RemoveTerrainBodyCommand(VerticalChunkPos pos) implements ICommand {

    public static void queue(PhysicsWorld physicsWorld, VerticalChunkPos pos) {
        if (physicsWorld == null) {
            XBullet.LOGGER.warn("MainThread: Attempted to queue RemoveTerrainBodyCommand with null PhysicsWorld.");
            return;
        }
        if (pos == null) {
            XBullet.LOGGER.warn("MainThread: Attempted to queue RemoveTerrainBodyCommand with null pos.");
            return;
        }
        physicsWorld.queueCommand(new RemoveTerrainBodyCommand(pos));
        XBullet.LOGGER.trace("MainThread: Queued RemoveTerrainBodyCommand for {}", pos);
    }

    @Override
    public void execute(PhysicsWorld world) {
        // Both conditions must hold for the dynamics world to be touched; otherwise only the map
        // entry is dropped.
        if (world.getDynamicsWorld() != null && world.isShouldRun()) {
            PhysicsRigidBody body = world.getPhysicsTerrainBodies().remove(pos());
            if (body != null) {
                try {
                    // Removal is attempted only when the body is in the collision object list; if
                    // it is missing, the mismatch is logged instead.
                    if (world.getDynamicsWorld().getPcoList().contains(body)) {
                        world.getDynamicsWorld().removeCollisionObject(body);
                        XBullet.LOGGER.trace("PhysicsThread: Removed terrain body {} from world.", pos());
                    } else {
                        XBullet.LOGGER.warn("PhysicsThread: Terrain body {} found in map but not in world list during removal.", pos());
                    }
                } catch (Exception e) {
                    // The map entry is already gone at this point, so a failed removal is only
                    // logged and does not leave execute as an exception.
                    String context = pos() != null ? pos().toString() : "unknown VChunkPos";
                    XBullet.LOGGER.error("PhysicsThread: Error removing terrain body {} from world: {}", context, e.getMessage(), e);
                }
            } else {
                XBullet.LOGGER.debug("PhysicsThread: RemoveTerrainBodyCommand for {} received, but body not found in map.", pos());
            }
        } else {
            XBullet.LOGGER.warn("PhysicsThread: Cannot execute RemoveTerrainBodyCommand for {} - PhysicsWorld is not running or dynamicsWorld is null.", pos());
            // The entry is dropped even when the world is not running, so the map never keeps a
            // body whose removal was requested.
            world.getPhysicsTerrainBodies().remove(pos());
        }
    }
}
