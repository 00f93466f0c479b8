/*
 * Runs a block_collision entity through the host in four cases: falling onto the terrain and then
 * into a hole dug under it, keeping its spawn yaw and pitch, leaving the physics world when its
 * chunk unloads, and chunk scheduling from two threads at once. Each change to the world goes
 * through server(...), while checks poll with waitFor, which counts server ticks.
 */
package net.seltera;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.seltera.xbullet.HostTest;
import net.seltera.xbullet.init.XBullet;
import org.junit.jupiter.api.Test;

/** J16: a summoned block_collision entity falls in the jbullet world onto the chunk colliders built around it. */
class BlockCollisionEntityTest extends HostTest {
    private static final ResourceLocation ID = new ResourceLocation("xbullet", "block_collision");

    @Test
    void fallsRestsOnTheGroundAndDropsIntoAHoleDugUnderIt() {
        Entity entity = server(() -> host.summon(ID, 0.5, 70, 0.5));
        // The condition itself waits 10 ticks, so each poll compares the height before and after
        // that pause; at rest means within 0.05 of 64.5 and moved less than 0.01 over those ticks.
        assertTrue(waitFor(300, () -> {
            double y = entity.m_20186_();
            host.waitTicks(10);
            return Math.abs(entity.m_20186_() - 64.5) < 0.05 && Math.abs(entity.m_20186_() - y) < 0.01;
        }), "comes to rest on the ground, its centre half a block above y = 64: " + entity.m_20186_());

        // Breaks the nine blocks at y = 63 under and around x, z = 0.5, the layer whose top at y =
        // 64 the body rests on.
        for (int x = -1; x <= 1; x++) {
            for (int z = -1; z <= 1; z++) {
                BlockPos pos = new BlockPos(x, 63, z);
                server(() -> host.breakBlock(pos));
            }
        }
        // A centre below 63.6 means it has dropped nearly a block from 64.5.
        assertTrue(waitFor(200, () -> entity.m_20186_() < 63.6), "drops into the hole: " + entity.m_20186_());
    }

    @Test
    void keepsTheYawAndPitchItIsSpawnedWith() {
        Entity entity = server(() -> {
            Entity e = host.summon(ID, 8.5, 120, 8.5);
            // The body is awaited only afterwards, so these angles must carry into it; two ticks
            // after the body appears, the entity's yaw and pitch must come back from the body
            // within 0.5 degrees.
            e.m_146922_(45f);
            e.m_146926_(30f);
            return e;
        });
        UUID id = ((PhysicsObject) entity).getPhysicsId();
        assertTrue(waitFor(20, () -> XBullet.getServerPhysicsWorld().getRigidBody(id) != null));
        host.waitTicks(2);
        assertEquals(45f, entity.m_146908_(), 0.5f, "yaw read back from the body");
        assertEquals(30f, entity.m_146909_(), 0.5f, "pitch read back from the body");
    }

    @Test
    void leavesThePhysicsWorldWhenItsChunkUnloads() {
        // The player is moved to x = 160.5 so that chunk 10, 0 (160 / 16) is loaded for the
        // summon, then sent back to the origin so that chunk unloads.
        host.console("tp 160.5 64 0.5");
        Entity entity = server(() -> host.summon(ID, 160.5, 66, 0.5));
        UUID id = ((PhysicsObject) entity).getPhysicsId();
        assertTrue(waitFor(20, () -> XBullet.getServerPhysicsWorld().getRigidBody(id) != null));
        host.console("tp 0.5 64 0.5");
        assertTrue(waitFor(20, () -> !host.server.m_129783_().m_7232_(10, 0)), "its chunk unloads");
        // The body must be gone within 5 ticks of the chunk unloading.
        assertTrue(waitFor(5, () -> XBullet.getServerPhysicsWorld().getRigidBody(id) == null), "its body leaves the world");
    }

    @Test
    void chunkQueuesTakeSchedulesFromTwoThreadsAtOnce() throws InterruptedException {
        ChunkPhysicsManager manager = new ChunkPhysicsManager(XBullet.getServerPhysicsWorld().getDynamicsWorld());
        ChunkPos pos = new ChunkPos(40, 40);
        // One thread alternates load and rebuild while the other unloads the same chunk, 100,000
        // times each, so both hit the manager's queues at the same time.
        Thread[] threads = {
                new Thread(() -> { for (int i = 0; i < 100_000; i++) { manager.scheduleLoad(pos); manager.scheduleRebuild(pos); } }),
                new Thread(() -> { for (int i = 0; i < 100_000; i++) manager.scheduleUnload(pos); })};
        for (Thread t : threads) {
            // Daemon threads plus a join limited to 10 s per thread turn a deadlock into a failed
            // assertion instead of a test run that never ends.
            t.setDaemon(true);
            t.start();
        }
        for (Thread t : threads) t.join(10_000);
        assertFalse(threads[0].isAlive() || threads[1].isAlive(), "neither waits on the other forever");
    }
}
