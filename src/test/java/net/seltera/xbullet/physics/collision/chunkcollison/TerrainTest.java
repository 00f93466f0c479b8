/*
 * Takes one terrain section, GROUND, through its life. Subscribing to it gives it a body in the
 * physics world's terrain map and space. A block change swaps that body for a new one, and
 * unsubscribing empties the map entry. After a fresh subscription, unloading the Minecraft chunk
 * that holds it drops the section again. The body and inSpace helpers read the map and the space's
 * collision object list, and each step waits on both.
 */
package net.seltera.xbullet.physics.collision.chunkcollison;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jme3.bullet.objects.PhysicsRigidBody;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.seltera.xbullet.HostTest;
import net.seltera.xbullet.physics.collision.chunkcollison.collision.TicketPriority;
import net.seltera.xbullet.physics.collision.chunkcollison.collision.VerticalChunkPos;
import net.seltera.xbullet.physics.collision.chunkcollison.terrain.TerrainPhysicsManager;
import net.seltera.xbullet.physics.init.PhysicsWorld;
import org.junit.jupiter.api.Test;

/** J3: terrain sections get static bodies from the level's blocks; they are rebuilt on a block change and leave again. */
class TerrainTest extends HostTest {
    /**
     * Block x 20 and z 20 fall in chunk 1 (16 blocks per chunk), so the block changed below lies
     * in this column, and ChunkPos(1, 1) is the chunk unloaded at the end.
     */
    private static final VerticalChunkPos GROUND = new VerticalChunkPos(1, 3, 1);

    private static PhysicsRigidBody body() {
        return PhysicsWorld.getInstance().getPhysicsTerrainBodies().get(GROUND);
    }

    private static boolean inSpace(PhysicsRigidBody b) {
        // A null body counts as not in the space, so waits on inSpace(body()) also cover the time
        // before the map holds anything.
        return b != null && PhysicsWorld.getInstance().getDynamicsWorld().getPcoList().contains(b);
    }

    @Test
    void sectionBodyIsBuiltRebuiltAndDropped() {
        TerrainPhysicsManager terrain = TerrainPhysicsManager.getInstance();
        server(() -> { terrain.subscribeToChunk(GROUND, TicketPriority.MEDIUM); return null; });
        assertTrue(waitFor(100, () -> terrain.isChunkPhysicsReady(GROUND) && inSpace(body())), "a subscribed section over the ground gets a body");
        PhysicsRigidBody first = body();
        // Terrain bodies are static: their mass is exactly zero.
        assertTrue(first.getMass() == 0f);

        server(() -> host.setBlock(new BlockPos(20, 60, 20), Blocks.AIR.m_49966_()));
        // All three conditions are needed, so a rebuild that added the new body but left the first
        // one in the space does not pass.
        assertTrue(waitFor(100, () -> body() != first && inSpace(body()) && !inSpace(first)), "a block change rebuilds the section body");
        assertNotSame(first, body());

        server(() -> { terrain.unsubscribeFromChunk(GROUND); return null; });
        assertTrue(waitFor(100, () -> body() == null), "an unsubscribed section leaves the world");

        // Subscribed again so the section has a body when the chunk-unload path is checked, apart
        // from unsubscribing.
        server(() -> { terrain.subscribeToChunk(GROUND, TicketPriority.MEDIUM); return null; });
        assertTrue(waitFor(100, () -> inSpace(body())));
        PhysicsRigidBody again = body();
        assertNotNull(again);
        // The unload goes through the level, not the manager, so this checks that a Minecraft
        // unload alone clears the section.
        server(() -> { host.server.m_129783_().unloadChunk(new ChunkPos(1, 1)); return null; });
        assertTrue(waitFor(100, () -> body() == null && !inSpace(again)), "a Minecraft chunk unload drops its sections");
    }
}
