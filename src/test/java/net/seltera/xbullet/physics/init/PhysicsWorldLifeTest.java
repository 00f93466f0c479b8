/*
 * Follows PhysicsWorld across one server stop and start. A body added through execute falls, and
 * commands queued in a steady stream for one second all run. host.stop leaves the world not
 * running, with no dynamics world and no rigid bodies, and host.start runs it again.
 */
package net.seltera.xbullet.physics.init;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jme3.bullet.collision.shapes.SphereCollisionShape;
import com.jme3.bullet.objects.PhysicsRigidBody;
import com.jme3.math.Vector3f;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import net.seltera.xbullet.HostTest;
import org.junit.jupiter.api.Test;

/** J2: at server start one PhysicsWorld steps on its own thread; at stop it stops and frees its bodies. */
class PhysicsWorldLifeTest extends HostTest {

    @Test
    void worldRunsStepsAndStopsWithTheServer() throws Exception {
        PhysicsWorld world = PhysicsWorld.getInstance();
        assertTrue(world.isRunning());

        PhysicsRigidBody body = new PhysicsRigidBody(new SphereCollisionShape(0.5f), 1f);
        body.setPhysicsLocation(new Vector3f(0, 100, 0));
        world.execute(() -> world.getDynamicsWorld().addCollisionObject(body));
        host.waitTicks(20);
        CompletableFuture<Float> y = new CompletableFuture<>();
        // The position is read inside execute and handed back through a future, so the test thread
        // never reads the body itself; get gives up after five seconds.
        world.execute(() -> y.complete(body.getPhysicsLocation(null).y));
        // The body started at y 100, so a value under 99 after 20 ticks shows it moved down.
        assertTrue(y.get(5, TimeUnit.SECONDS) < 99f, "the body falls in the running world");

        // Commands keep coming while the physics thread works through its queue.
        AtomicInteger ran = new AtomicInteger();
        int queued = 0;
        // One second of submissions, each followed by a spin of about 1 000 ns, so execute keeps
        // being called while earlier commands still run; queued counts each call.
        for (long end = System.nanoTime() + 1_000_000_000L; System.nanoTime() < end; queued++) {
            world.execute(ran::incrementAndGet);
            for (long next = System.nanoTime() + 1_000; System.nanoTime() < next; ) Thread.onSpinWait();
        }
        // Copied into a final local because the lambda below cannot capture queued, which the loop
        // changes.
        int all = queued;
        assertTrue(waitFor(20, () -> ran.get() == all), "every command queued while it runs is executed: " + ran.get() + " of " + all);

        host.stop();
        assertFalse(world.isRunning());
        assertNull(world.getDynamicsWorld(), "the space is destroyed with its bodies");
        assertTrue(world.getRigidBodies().isEmpty());
        host.start();
        assertTrue(PhysicsWorld.getInstance().isRunning(), "a new start runs the world again");
    }
}
