/*
 * A command that places one section's static terrain body in the physics space and records it in
 * the world's terrain map under the section's position. queue checks its arguments on the calling
 * thread and hands the command to queueCommand. execute, on the physics thread, forces the static
 * settings onto the body and then handles three cases: no map entry yet, the same body already
 * mapped, or a different body mapped, which is replaced while the old one leaves the space. When
 * execution fails, or the world is not running, the section is left with no map entry.
 */
package net.seltera.xbullet.physics.collision.chunkcollison.pcmd;

import com.jme3.bullet.objects.PhysicsRigidBody;

import net.seltera.xbullet.init.XBullet;
import net.seltera.xbullet.physics.collision.chunkcollison.collision.VerticalChunkPos;
import net.seltera.xbullet.physics.init.ICommand;
import net.seltera.xbullet.physics.init.PhysicsWorld;

public record AddTerrainBodyCommand(VerticalChunkPos pos, PhysicsRigidBody body) implements ICommand {

    /**
     * Null arguments are logged and dropped here, so execute never sees a null position from this
     * path.
     */
    public static void queue(PhysicsWorld physicsWorld, VerticalChunkPos pos, PhysicsRigidBody body) {
        if (physicsWorld == null) {
            XBullet.LOGGER.warn("MainThread: Attempted to queue AddTerrainBodyCommand with null PhysicsWorld.");
            return;
        }
        if (pos == null || body == null) {
            XBullet.LOGGER.warn("MainThread: Attempted to queue AddTerrainBodyCommand with null pos ({}) or body ({}).",
                    pos == null ? "null" : pos, body == null ? "null" : "not null");
            return;
        }
        physicsWorld.queueCommand(new AddTerrainBodyCommand(pos, body));
        XBullet.LOGGER.trace("MainThread: Queued AddTerrainBodyCommand for {}", pos);
    }

    @Override
    public void execute(PhysicsWorld world) {
        // Checking isShouldRun means adds that arrive after shutdown has begun are dropped instead
        // of touching a space that is being torn down.
        if (body != null && world.getDynamicsWorld() != null && world.isShouldRun()) {
            try {
                // These are reapplied even if the body was built this way, so whatever body
                // arrives ends up static: mass 0, not kinematic, with the static group and mask.
                body.setCollisionGroup(PhysicsWorld.COLLIDE_GROUP_STATIC);
                body.setCollideWithGroups(PhysicsWorld.COLLIDE_MASK_STATIC);
                body.setMass(0f);
                body.setKinematic(false);
                // The position as user object lets the world's cleanup label a leftover body by
                // its section.
                body.setUserObject(pos());

                if (!world.getPhysicsTerrainBodies().containsKey(pos())) {
                    world.getPhysicsTerrainBodies().put(pos(), body);
                    // The map entry was written just above, so in the else branch only the warning
                    // remains to do.
                    if (!world.getDynamicsWorld().getPcoList().contains(body)) {
                        world.getDynamicsWorld().addCollisionObject(body);
                        XBullet.LOGGER.trace("PhysicsThread: Added terrain body for {} to dynamicsWorld.", pos());
                    } else {
                        XBullet.LOGGER.warn("PhysicsThread: Terrain body for {} found in world list but not in physicsTerrainBodies map during AddTerrainBodyCommand. Map corrected.", pos());
                    }
                } else {
                    // Bodies are compared by identity: the same instance means a repeated command,
                    // which only re-adds the body if it is missing from the space.
                    if (world.getPhysicsTerrainBodies().get(pos()) == body) {
                        if (!world.getDynamicsWorld().getPcoList().contains(body)) {
                            world.getDynamicsWorld().addCollisionObject(body);
                            XBullet.LOGGER.warn("PhysicsThread: Re-adding terrain body for {} to dynamicsWorld as it was missing.", pos());
                        } else {
                            XBullet.LOGGER.trace("PhysicsThread: AddTerrainBodyCommand for {} received, body already in map and world.", pos());
                        }
                    } else {
                        XBullet.LOGGER.debug("PhysicsThread: Received AddTerrainBodyCommand for existing VChunkPos {} with a different body instance. Replacing.", pos());
                        // put returns the body it displaced, and that body is removed only if the
                        // space still contains it.
                        PhysicsRigidBody oldBody = world.getPhysicsTerrainBodies().put(pos(), body);
                        if (oldBody != null && world.getDynamicsWorld() != null && world.getDynamicsWorld().getPcoList().contains(oldBody)) {
                            world.getDynamicsWorld().removeCollisionObject(oldBody);
                            XBullet.LOGGER.trace("PhysicsThread: Removed old terrain body for {}.", pos());
                        }
                        if (!world.getDynamicsWorld().getPcoList().contains(body)) {
                            world.getDynamicsWorld().addCollisionObject(body);
                            XBullet.LOGGER.trace("PhysicsThread: Added new terrain body for {}.", pos());
                        }
                    }
                }
            } catch (Exception e) {
                XBullet.LOGGER.error("PhysicsThread: Error adding terrain body {}: {}", pos(), e.getMessage(), e);
                // The section's entry is dropped whatever body it held, and the new body is taken
                // back out if it already made it into the space.
                world.getPhysicsTerrainBodies().remove(pos());
                if (body != null && world.getDynamicsWorld() != null && world.getDynamicsWorld().getPcoList().contains(body)) {
                    try { world.getDynamicsWorld().removeCollisionObject(body); } catch (Exception removeErr) { XBullet.LOGGER.error("PhysicsThread: Error cleaning up terrain body {} after add error: {}", pos(), removeErr.getMessage()); }
                }
            }
        } else {
            if (body == null) {
                XBullet.LOGGER.error("PhysicsThread: Cannot execute AddTerrainBodyCommand for {} - body is null.", pos());
            } else {
                XBullet.LOGGER.warn("PhysicsThread: Cannot execute AddTerrainBodyCommand for {} - PhysicsWorld is not running or dynamicsWorld is null.", pos());
            }
            // Without a body or a running world the entry for this section is removed as well, so
            // the map never points at a body that was not added.
            world.getPhysicsTerrainBodies().remove(pos());
        }
    }
}
