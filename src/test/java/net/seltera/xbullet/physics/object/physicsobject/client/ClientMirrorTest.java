/*
 * Checks the client copy of server physics objects that ClientPhysicsObjectManager keeps. Spawned
 * objects reach it and follow server moves, and a new server transform is approached step by step.
 * Objects the server removes leave it, logout empties it and login refills it. Each mirrored block
 * is drawn at its render transform, and the xbcpo command reports the count. Server state is read
 * through server(...), and client state through client, which runs its task on the client and
 * waits for the result.
 */
package net.seltera.xbullet.physics.object.physicsobject.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jme3.math.Transform;
import com.jme3.math.Vector3f;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.seltera.xbullet.HostTest;
import net.seltera.xbullet.physics.object.physicsobject.PhysicsObject;
import net.seltera.xbullet.physics.object.physicsobject.client.data.ClientPhysicsObjectData;
import net.seltera.xbullet.physics.object.physicsobject.manager.PhysicsObjectManager;
import net.seltera.xbullet.physics.test.block.BlockRenderer;
import org.junit.jupiter.api.Test;

/** J9 client mirror, J10 drawing, J11 /xbcpo. */
class ClientMirrorTest extends HostTest {

    /**
     * Runs the task through the client's execute and blocks on join. A throwable from the task
     * completes the future exceptionally, so join rethrows it, wrapped in a CompletionException,
     * on the test thread instead of losing it on the client.
     */
    private static <T> T client(Callable<T> task) {
        CompletableFuture<T> result = new CompletableFuture<>();
        host.client().execute(() -> {
            try {
                result.complete(task.call());
            } catch (Throwable t) {
                result.completeExceptionally(t);
            }
        });
        return result.join();
    }

    private static ClientPhysicsObjectManager mirror() {
        return ClientPhysicsObjectManager.getInstance();
    }

    private static PhysicsObject spawn(float x, float y, float z) {
        assertEquals(1, host.command("physicsobject block_obj " + x + " " + y + " " + z));
        // The command's result does not name the object, so the first object within 0.5 of the
        // spawn point is taken; each call uses different coordinates, and orElseThrow fails the
        // test if none matches.
        return server(() -> PhysicsObjectManager.getInstance().getAllPhysicsObjects().stream()
                .filter(o -> o.getCurrentTransform().getTranslation().distance(new Vector3f(x, y, z)) < 0.5f).findFirst().orElseThrow());
    }

    private static float serverY(UUID id) {
        return server(() -> PhysicsObjectManager.getInstance().getObject(id).getCurrentTransform().getTranslation().y);
    }

    private static float clientY(UUID id) {
        return client(() -> {
            ClientPhysicsObjectData data = mirror().getObjectData(id);
            // updateInterpolatedTransform is called before the read so the render transform is
            // brought up to date first.
            data.updateInterpolatedTransform();
            return data.getRenderTransform().getTranslation().y;
        });
    }

    @Test
    void mirrorFollowsSpawnSyncRemoveLoginAndLogout() {
        UUID id = spawn(3.5f, 80, 3.5f).getPhysicsId();
        assertTrue(waitFor(100, () -> mirror().getObjectData(id) != null), "the spawned object reaches the client");
        // A server y under 75 shows the object has fallen from 80; the client's interpolated y
        // must then be within one block of it.
        assertTrue(waitFor(200, () -> serverY(id) < 75f && Math.abs(clientY(id) - serverY(id)) < 1f), "synced moves arrive");

        // A new server transform is approached over one tick of time, not jumped to.
        float[] ys = client(() -> {
            ClientPhysicsObjectData data = mirror().getObjectData(id);
            data.updateInterpolatedTransform();
            // between stays NaN unless a sample lands strictly inside the 10-block drop, more than
            // 0.01 from both ends.
            float from = data.getRenderTransform().getTranslation().y, y = from, between = Float.NaN;
            data.updateTransformFromServer(new Transform(new Vector3f(3.5f, from - 10f, 3.5f), data.getRenderTransform().getRotation().clone()));
            // Up to 100 samples about 2 ms apart, stopping once y is within 0.001 of the target
            // from - 10.
            for (int i = 0; i < 100 && y > from - 10f + 1e-3f; i++) {
                data.updateInterpolatedTransform();
                y = data.getRenderTransform().getTranslation().y;
                if (y < from - 0.01f && y > from - 9.99f) between = y;
                Thread.sleep(2);
            }
            return new float[] {from, between, y};
        });
        assertFalse(Float.isNaN(ys[1]), "the render transform passes between the previous and the latest server transform");
        assertEquals(ys[0] - 10f, ys[2], 1e-3f, "and reaches the latest");

        UUID low = spawn(-3.5f, -70, -3.5f).getPhysicsId();
        assertTrue(waitFor(100, () -> mirror().getObjectData(low) != null), "an object below the world reaches the client");
        // Spawned at -70, the object falls past -75, where the server removes it; its client copy
        // must then go too.
        assertTrue(waitFor(200, () -> mirror().getObjectData(low) == null), "and leaves it once the server removes it below y = -75");

        host.logout();
        assertTrue(waitFor(40, () -> mirror().getAllObjectData().isEmpty()), "logging out clears the mirror");
        host.login();
        // The server count is read after login, so the refilled copy must hold every object, not
        // only id.
        int count = server(() -> PhysicsObjectManager.getInstance().getAllPhysicsObjects().size());
        assertTrue(waitFor(40, () -> mirror().getObjectData(id) != null && mirror().getAllObjectData().size() == count), "logging in sends the objects again");
    }

    @Test
    void eachMirroredBlockIsDrawnAtItsTransform() {
        spawn(-6.5f, 66, 6.5f);
        spawn(-8.5f, 66, 6.5f);
        BlockRenderDispatcher blocks = Minecraft.m_91087_().m_91289_();
        // Right after a frame: the last frame's draws and the transforms it drew with.
        assertTrue(waitFor(200, () -> client(() -> {
            // Both lists are copied, and the rendered list is cleared on each poll, so the next
            // poll sees only draws made since this one.
            List<ClientPhysicsObjectData> objects = List.copyOf(mirror().getAllObjectData());
            List<BlockRenderDispatcher.RenderedBlock> drawn = List.copyOf(blocks.rendered);
            blocks.rendered.clear();
            if (objects.size() < 2 || drawn.size() < objects.size()) return false;
            // Only the last objects.size() draws are compared with the objects.
            drawn = drawn.subList(drawn.size() - objects.size(), drawn.size());
            Vec3 cam = Minecraft.m_91087_().f_91063_.m_109153_().m_90583_();
            for (ClientPhysicsObjectData data : objects) {
                assertTrue(data.renderer instanceof BlockRenderer);
                Vector3f pos = data.getRenderTransform().getTranslation();
                // The pose is relative to cam, so the expected point is the render translation
                // minus the cam position, axis by axis.
                org.joml.Vector3f expected = new org.joml.Vector3f((float) (pos.x - cam.f_82479_), (float) (pos.y - cam.f_82480_), (float) (pos.z - cam.f_82481_));
                // A draw matches when its block is the expected one and its pose maps the block's
                // centre (0.5, 0.5, 0.5) to within 0.001 of that point; any object without such a
                // draw fails this poll.
                if (drawn.stream().noneMatch(d -> d.state().m_60734_() == Blocks.f_50069_
                        && d.pose().transformPosition(new org.joml.Vector3f(0.5f, 0.5f, 0.5f)).distance(expected) < 1e-3f)) return false;
            }
            return true;
        })), "a frame draws every mirrored block object as stone, centred at its transform");
    }

    @Test
    void xbcpoAnswersTheCount() {
        spawn(9.5f, 70, -9.5f);
        int count = server(() -> PhysicsObjectManager.getInstance().getAllPhysicsObjects().size());
        // Waiting until the client count equals the server count makes the expected message below
        // fixed.
        assertTrue(waitFor(100, () -> mirror().getAllObjectData().size() == count));
        assertEquals(1, host.command("xbcpo"));
        assertEquals("Client Physics Objects: " + count, lastMessage());
    }
}
