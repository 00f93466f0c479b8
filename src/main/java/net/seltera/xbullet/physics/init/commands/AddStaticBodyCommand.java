/*
 * Moves one chunk's static collision body onto the physics thread. queue rejects a null world,
 * body or position and enqueues the record. execute configures the body as an immovable member of
 * group 02 and registers it both in staticChunkBodies, keyed by ChunkPos, and in the dynamics
 * world. The two are kept in step: an identical entry is only re-added when missing from the
 * world, a different body for the same chunk replaces the old one, and a failure removes the
 * chunk's entry and the body.
 */
package net.seltera.xbullet.physics.init.commands;

import com.jme3.bullet.collision.PhysicsCollisionObject;
import com.jme3.bullet.objects.PhysicsRigidBody;

import net.minecraft.world.level.ChunkPos;
import net.seltera.xbullet.init.XBullet;
import net.seltera.xbullet.physics.init.ICommand;
import net.seltera.xbullet.physics.init.PhysicsWorld;

/**
 * Command to add a static Bullet physics body (e.g., for a chunk) to the physics world.
 */
public record AddStaticBodyCommand(PhysicsRigidBody body, ChunkPos pos) implements ICommand {

    /**
     * Queues the command to add a static body to the physics world.
     *
     * @param physicsWorld The physics world to queue the command for.
     * @param body         The static rigid body instance.
     * @param pos          The chunk position associated with the body.
     */
    public static void queue(PhysicsWorld physicsWorld, PhysicsRigidBody body, ChunkPos pos) {
        // There is no object to flag here, unlike the dynamic add, so a rejected call is recorded
        // only in the log.
        if (physicsWorld == null) {
            XBullet.LOGGER.warn("MainThread: Attempted to queue AddStaticBodyCommand with null PhysicsWorld.");
            return;
        }
        if (body == null || pos == null) {
            XBullet.LOGGER.warn("MainThread: Attempted to queue AddStaticBodyCommand with null body ({}) or pos ({}).",
                    (body == null ? "null" : "not null"),
                    (pos == null ? "null" : pos));
            return;
        }
        physicsWorld.queueCommand(new AddStaticBodyCommand(body, pos));
        XBullet.LOGGER.trace("MainThread: Queued AddStaticBodyCommand for {}", pos);
    }

    @Override
    public void execute(PhysicsWorld world) {
        // When the body is null or the world is stopped, the chunk's map entry is dropped so the
        // map holds nothing for an add that never took effect.
        if (body == null || world.getDynamicsWorld() == null || !world.isShouldRun()) {
            if (body == null) {
                XBullet.LOGGER.error("PhysicsThread: Cannot execute AddStaticBodyCommand for {} - body is null.", pos());
            } else {
                XBullet.LOGGER.warn("PhysicsThread: Cannot execute AddStaticBodyCommand for {} - PhysicsWorld is not running or dynamicsWorld is null.", pos());
            }
            world.getStaticChunkBodies().remove(pos());
            return;
        }

        try {
            // Configure the static body
            body.setCollisionGroup(PhysicsCollisionObject.COLLISION_GROUP_02);
            // Group 02 collides with groups 01, 03 and 04 but not with 02, so chunk bodies produce
            // no contacts with one another.
            body.setCollideWithGroups(PhysicsCollisionObject.COLLISION_GROUP_01 |
                    PhysicsCollisionObject.COLLISION_GROUP_03 |
                    PhysicsCollisionObject.COLLISION_GROUP_04);
            // A mass of zero makes Bullet treat the body as static, so the solver never moves it.
            body.setMass(0f);
            body.setKinematic(false);
            // Using the ChunkPos as user object lets code holding only the body identify its
            // chunk. It also sets it apart from dynamic bodies, whose user object is their
            // IPhysicsObject.
            body.setUserObject(pos());

            if (world.getStaticChunkBodies().containsKey(pos())) {
                if (world.getStaticChunkBodies().get(pos()) == body) { // Same object instance being re-added
                    if (!world.getDynamicsWorld().getPcoList().contains(body)) { // If it was removed but still in map
                        world.getDynamicsWorld().addCollisionObject(body);
                        XBullet.LOGGER.warn("PhysicsThread: Re-adding static body for {} to dynamicsWorld as it was missing.", pos());
                    } else {
                        XBullet.LOGGER.trace("PhysicsThread: AddStaticBodyCommand for {} received, body already in map and world.", pos());
                    }
                } else { // Different object instance for the same ID
                    XBullet.LOGGER.warn("PhysicsThread: Received AddStaticBodyCommand for existing ChunkPos {} with a different body instance. Replacing.", pos());
                    // put returns the body being replaced, which is removed from the world first
                    // so one chunk never has two bodies in the simulation.
                    PhysicsRigidBody oldBody = world.getStaticChunkBodies().put(pos(), body);
                    if (oldBody != null && world.getDynamicsWorld() != null && world.getDynamicsWorld().getPcoList().contains(oldBody)) {
                        world.getDynamicsWorld().removeCollisionObject(oldBody);
                        XBullet.LOGGER.trace("PhysicsThread: Removed old static body for {}.", pos());
                    }
                    if (!world.getDynamicsWorld().getPcoList().contains(body)) {
                        world.getDynamicsWorld().addCollisionObject(body);
                        XBullet.LOGGER.trace("PhysicsThread: Added new static body for {}.", pos());
                    }
                }
            } else { // New object, not in map yet
                // The map is written before the world check, so a body already in the world but
                // missing from the map ends up recorded either way.
                world.getStaticChunkBodies().put(pos(), body);
                if (!world.getDynamicsWorld().getPcoList().contains(body)) {
                    world.getDynamicsWorld().addCollisionObject(body);
                    XBullet.LOGGER.trace("PhysicsThread: Added static body for {} to dynamicsWorld.", pos());
                } else {
                    XBullet.LOGGER.warn("PhysicsThread: Static body for {} found in world list but not in staticChunkBodies map during AddStaticBodyCommand. Map corrected.", pos());
                }
            }

        } catch (Exception e) {
            XBullet.LOGGER.error("PhysicsThread: Error adding static chunk body {}: {}", pos(), e.getMessage(), e);
            // On any exception the chunk's entry is removed, and the body is taken out of the
            // world in a nested try so a cleanup error is only logged.
            world.getStaticChunkBodies().remove(pos());
            if (body != null && world.getDynamicsWorld() != null && world.getDynamicsWorld().getPcoList().contains(body)) {
                try {
                    world.getDynamicsWorld().removeCollisionObject(body);
                } catch (Exception removeErr) {
                    XBullet.LOGGER.error("PhysicsThread: Error cleaning up body {} after add error: {}", pos(), removeErr.getMessage());
                }
            }
        }
    }
}
