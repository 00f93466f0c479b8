/*
 * Drops the static rigid body kept for one chunk position. queue checks the world and position on
 * the main thread and enqueues the command. execute takes the body out of the world's static chunk
 * map keyed by ChunkPos, then out of the collision space if the space lists it. The map entry is
 * cleared even when the world is stopped, so the map never keeps a body for a chunk whose removal
 * has run.
 */
package net.seltera.xbullet.physics.init.commands;

import com.jme3.bullet.objects.PhysicsRigidBody;

import net.minecraft.world.level.ChunkPos;
import net.seltera.xbullet.init.XBullet;
import net.seltera.xbullet.physics.init.ICommand;
import net.seltera.xbullet.physics.init.PhysicsWorld;

public record RemoveStaticBodyCommand(ChunkPos pos) implements ICommand {

    public static void queue(PhysicsWorld physicsWorld, ChunkPos pos) {
        if (physicsWorld == null) {
            XBullet.LOGGER.warn("MainThread: Attempted to queue RemoveStaticBodyCommand with null PhysicsWorld.");
            return;
        }
        if (pos == null) {
            XBullet.LOGGER.warn("MainThread: Attempted to queue RemoveStaticBodyCommand with null pos.");
            return;
        }
        physicsWorld.queueCommand(new RemoveStaticBodyCommand(pos));
        XBullet.LOGGER.trace("MainThread: Queued RemoveStaticBodyCommand for {}", pos);
    }

    @Override
    public void execute(PhysicsWorld world) {
        if (world.getDynamicsWorld() == null || !world.isShouldRun()) {
            XBullet.LOGGER.warn("PhysicsThread: Cannot execute RemoveStaticBodyCommand for {} - PhysicsWorld is not running or dynamicsWorld is null.", pos());
            // With no running space there is nothing to detach, so only the tracking entry is
            // dropped before returning.
            world.getStaticChunkBodies().remove(pos());
            return;
        }
        // Map.remove returns the mapped body or null, so lookup and unmapping happen in one step;
        // a second command for the same chunk finds null and only logs at debug level.
        PhysicsRigidBody body = world.getStaticChunkBodies().remove(pos());
        if (body != null) {
            try {
                if (world.getDynamicsWorld().getPcoList().contains(body)) {
                    world.getDynamicsWorld().removeCollisionObject(body);
                    XBullet.LOGGER.trace("PhysicsThread: Removed static chunk body {} from world.", pos());
                } else {
                    // The body is already unmapped at this point, so it leaves tracking even
                    // though the space never held it.
                    XBullet.LOGGER.warn("PhysicsThread: Static chunk body {} found in map but not in world list during removal.", pos());
                }
            } catch (Exception e) {
                // The fallback label only applies to a command built directly with a null
                // position, since queue rejects one.
                String context = pos() != null ? pos().toString() : "unknown chunk";
                XBullet.LOGGER.error("PhysicsThread: Error removing static chunk body {} from world: {}", context, e.getMessage(), e);
            }
        } else {
            XBullet.LOGGER.debug("PhysicsThread: RemoveStaticBodyCommand for {} received, but body not found in map.", pos());
        }
    }
}
