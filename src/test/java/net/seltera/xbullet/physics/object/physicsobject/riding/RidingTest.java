/*
 * Drives the player through clicking and riding block physics objects, using console commands for
 * teleports, clicks and held keys. Each ride is checked on the object, on the server riding
 * manager and on the client riding manager. The j12 test registers a CountingBlock type and checks
 * that only an unblocked right click on the object reaches its hook and mounts the player. The j13
 * test steers, jumps, dismounts and checks that logout frees the object. It then restores a save
 * taken while riding, so the restart finds the rider on the object. MethodName order runs j12
 * before j13.
 */
package net.seltera.xbullet.physics.object.physicsobject.riding;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jme3.math.Vector3f;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.seltera.xbullet.HostTest;
import net.seltera.xbullet.physics.collision.chunkcollison.collision.TicketPriority;
import net.seltera.xbullet.physics.collision.chunkcollison.collision.VerticalChunkPos;
import net.seltera.xbullet.physics.collision.chunkcollison.terrain.TerrainPhysicsManager;
import net.seltera.xbullet.physics.object.physicsobject.PhysicsObject;
import net.seltera.xbullet.physics.object.physicsobject.manager.PhysicsObjectManager;
import net.seltera.xbullet.physics.object.physicsobject.properties.PhysicsObjectCreationData;
import net.seltera.xbullet.physics.test.block.BlockPhysicsObject;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** J12 clicking and J13 riding a block object, driven by the host's mouse clicks and movement keys. */
@TestMethodOrder(MethodOrderer.MethodName.class)
class RidingTest extends HostTest {

    /** A block object that counts the right clicks reaching its hook. */
    static class CountingBlock extends BlockPhysicsObject {
        /**
         * Static, so the count is shared by every CountingBlock and both tests; j12 expects it to
         * start at zero.
         */
        static final AtomicInteger rightClicks = new AtomicInteger();

        CountingBlock(PhysicsObjectCreationData data, @Nullable CompoundTag nbt) {
            super(data, nbt);
        }

        @Override
        protected boolean onRightClick(Object source, Vector3f hitPoint, Vector3f rayDir) {
            rightClicks.incrementAndGet();
            // Returns the block's own result, so a counted click still does what it would
            // otherwise, including mounting.
            return super.onRightClick(source, hitPoint, rayDir);
        }
    }

    /** Spawns a block object at (x, 64.5, z) once the terrain around it is held and the ground under it is ready, and waits until it is simulated. */
    private static PhysicsObject spawn(String type, float x, float z) {
        // 64.5 puts the block's centre half a block above the ground top at 64, where the other
        // tests find it at rest.
        Vector3f pos = new Vector3f(x, 64.5f, z);
        TerrainPhysicsManager terrain = TerrainPhysicsManager.getInstance();
        // Subscribing to every chunk getNeededChunksAround gives holds the terrain the object can
        // touch; the wait below then checks the section holding y 63 under it.
        server(() -> { terrain.getNeededChunksAround(pos).forEach(c -> terrain.subscribeToChunk(c, TicketPriority.MEDIUM)); return null; });
        VerticalChunkPos ground = VerticalChunkPos.fromWorldSpace(x, 63, z);
        assertTrue(waitFor(200, () -> terrain.isChunkPhysicsReady(ground)));
        // Spawned through the builder rather than the command, so any registered type name, such
        // as counting_block, can be used.
        PhysicsObject obj = server(() -> PhysicsObject.builder().type(type).level(host.server.m_129783_()).position(pos).spawn());
        assertTrue(waitFor(100, obj::isPhysicsInitialized));
        return obj;
    }

    /** Stands the player two blocks north of the object, looking at its centre, and clicks right. */
    private static void clickAt(PhysicsObject obj) {
        Vector3f p = obj.getPosition();
        // The first teleport has no rotation, so the eye height at that spot can be read before
        // aiming.
        host.console("tp " + p.x + " 64 " + (p.z - 2));
        double eyeY = host.player.m_20299_(1f).f_82480_;
        // Pitch is atan2 of the eye's height above the centre over the 2-block gap. For example,
        // with an eye at 66.12 and a centre at 64.5, atan2(1.62, 2) ≈ 39°. Yaw 0 faces south,
        // toward +z, where the object is.
        host.console("tp " + p.x + " 64 " + (p.z - 2) + " 0 " + Math.toDegrees(Math.atan2(eyeY - p.y, 2)));
        // Two client ticks let the client take the new pose before the click is sent.
        host.waitClientTicks(2);
        host.console("click right");
    }

    private static float riderDistance(PhysicsObject obj) {
        return obj.getPosition().distance(new Vector3f((float) host.player.m_20185_(), (float) host.player.m_20186_(), (float) host.player.m_20189_()));
    }

    private static boolean rides(PhysicsObject obj) {
        // All three must agree, so a mount that reached only one side fails.
        return host.player.m_20148_().equals(obj.riddenBy) && ServerPhysicsRidingManager.getInstance().isPlayerRidingPhysicsObject(host.player)
                && obj.getPhysicsId().equals(ClientPhysicsRidingManager.getInstance().getRidingPhysicsObjectId());
    }

    @Test
    void j12RightClickReachesTheHookOfTheObjectLookedAtOnly() {
        // Registered before spawning so the builder's type name resolves to CountingBlock.
        PhysicsObjectManager.getInstance().registerPhysicsObjectType("counting_block", CountingBlock.class);
        PhysicsObject obj = spawn("counting_block", 0.5f, 2.5f);

        // Yaw 180 faces north, away from the object at z 2.5, so this click meets empty air.
        host.console("tp 0.5 64 0.5 180 0");
        host.waitClientTicks(2);
        host.console("click right");
        host.waitTicks(10);
        assertEquals(0, CountingBlock.rightClicks.get(), "a click at empty air reaches no object");

        // Stone at (0, 65, 1) lies between the player, who stands at z 0.5 when clickAt runs, and
        // the object at z 2.5, in the line of the look.
        host.console("setblock 0 65 1 stone");
        clickAt(obj);
        host.waitTicks(10);
        assertEquals(0, CountingBlock.rightClicks.get(), "a click through a block does not reach the object");
        assertFalse(rides(obj));

        host.console("setblock 0 65 1 air");
        clickAt(obj);
        assertTrue(waitFor(100, () -> rides(obj)), "a right click on the object mounts the player");
        host.waitTicks(10);
        // The count is read ten ticks after mounting, so a click counted twice would show.
        assertEquals(1, CountingBlock.rightClicks.get(), "one press reaches the hook once");
    }

    @Test
    void j13RiderSteersJumpsDismountsIsFreedAtLogoutAndComesBackAfterRestart() throws Exception {
        // j12, which runs first, ends with the player riding its object.
        host.console("logout"); // off whatever object an earlier test left the player on
        host.console("login");
        PhysicsObject obj = spawn(BlockPhysicsObject.TYPE_ID, 8.5f, 8.5f);
        clickAt(obj);
        assertTrue(waitFor(100, () -> rides(obj)));
        assertTrue(waitFor(20, () -> Math.abs(host.player.m_20186_() - obj.getPosition().y - 0.6) < 0.05), "the rider sits on the mount point");

        // The push carries the object some 20 blocks west: hold the ground there, so it never outruns its terrain.
        TerrainPhysicsManager terrain = TerrainPhysicsManager.getInstance();
        // Chunks -3 to -1 at vertical index 3 and chunk z 0 cover the ground from x -48 to -1
        // along the object's westward path from x 8.5.
        for (int cx = -3; cx < 0; cx++) {
            VerticalChunkPos ground = new VerticalChunkPos(cx, 3, 0);
            server(() -> { terrain.subscribeToChunk(ground, TicketPriority.MEDIUM); return null; });
            assertTrue(waitFor(200, () -> terrain.isChunkPhysicsReady(ground)));
        }
        Vector3f start = obj.getPosition();
        // Yaw 90 faces west (-x), and it is set on the server player, so forward means west.
        server(() -> { host.player.m_146922_(90f); return null; });
        host.console("key forward on");
        assertTrue(waitFor(200, () -> obj.getPosition().x < start.x - 1), "forward moves the object along the rider's facing (west at yaw 90)");
        assertTrue(Math.abs(obj.getPosition().z - start.z) < 1, "no sideways drift while pushed forward");
        host.console("key forward off");
        // The rider sits at the object's mount offset, turned with the object (which may have tipped while sliding).
        assertTrue(waitFor(200, () -> obj.getLastSyncedLinearVel().length() < 0.05f
                && Math.abs(riderDistance(obj) - obj.getPassengerMountOffset().length()) < 0.05), "the rider follows the object");

        float restY = obj.getPosition().y;
        host.console("key jump on");
        assertTrue(waitFor(200, () -> obj.getPosition().y > restY + 0.5), "jump lifts the object");
        // Falling faster than 2 while jump is still held shows that holding the key does not push
        // the object up again each tick.
        assertTrue(waitFor(200, () -> obj.getLastSyncedLinearVel().y < -2f), "a held jump does not push it up again while it falls");
        host.console("key jump off");

        host.console("key sneak on");
        assertTrue(waitFor(100, () -> obj.riddenBy == null && !ServerPhysicsRidingManager.getInstance().isPlayerRidingPhysicsObject(host.player)
                && ClientPhysicsRidingManager.getInstance().getRidingPhysicsObjectId() == null), "sneak dismounts");
        host.console("key sneak off");

        // Waits for the object to stop, so clickAt aims where it rests.
        assertTrue(waitFor(200, () -> obj.getLastSyncedLinearVel().length() < 0.05f));
        clickAt(obj);
        assertTrue(waitFor(100, () -> rides(obj)));
        host.console("logout");
        assertTrue(waitFor(20, () -> obj.riddenBy == null), "logout frees the object");
        host.console("login");

        clickAt(obj);
        assertTrue(waitFor(100, () -> rides(obj)));
        host.console("save-all");
        // The server goes down after that save while the player rides: the saved file is what the restart finds.
        Path data = worldFolder().resolve("data/xbullet_physics_objects.dat");
        Path saved = Files.copy(data, Files.createTempFile("riding", ".dat"), StandardCopyOption.REPLACE_EXISTING);
        host.stop();
        Files.copy(saved, data, StandardCopyOption.REPLACE_EXISTING);
        host.start();
        assertTrue(waitFor(300, () -> {
            PhysicsObject loaded = PhysicsObjectManager.getInstance().getObject(obj.getPhysicsId());
            return loaded != null && loaded.isPhysicsInitialized() && rides(loaded);
        }), "a rider saved with the object is back on it after a restart");
    }
}
