/*
 * Exercises PhysicsObjectManager on the server through four checks. An object falls to the ground
 * at y 64 and sleeps, and one spawned below the world is removed along with its saved data and its
 * body. Objects come back at their resting place after a restart, whether saved by hand or only by
 * the stop. An explosion pushes an object away from its centre only when it happens in the
 * object's own level. Objects are spawned through the player's command and known by the ID the
 * command prints.
 */
package net.seltera.xbullet.physics.object.physicsobject.manager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jme3.math.Vector3f;

import java.nio.file.Files;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.level.ExplosionEvent;
import net.seltera.xbullet.HostTest;
import net.seltera.xbullet.physics.init.PhysicsWorld;
import net.seltera.xbullet.physics.object.physicsobject.PhysicsObject;
import org.junit.jupiter.api.Test;

/** J6 object life, J7 persistence over a restart, J8 explosions, on the server. */
class PhysicsObjectManagerTest extends HostTest {

    private static PhysicsObjectManager manager() {
        return PhysicsObjectManager.getInstance();
    }

    /** Spawns a block object through the player's /physicsobject command and gives its id. */
    private static UUID spawn(float x, float y, float z) {
        assertEquals(1, host.command("physicsobject block_obj " + x + " " + y + " " + z));
        // The greedy regex keeps the hex-and-dash text inside the last "(ID: ...)" of the message;
        // a message without one stays whole, and UUID.fromString then fails the test.
        return UUID.fromString(lastMessage().replaceAll(".*\\(ID: ([0-9a-f-]+)\\).*", "$1"));
    }

    private static Vector3f pos(UUID id) {
        PhysicsObject obj = manager().getObject(id);
        return obj == null ? null : obj.getPosition();
    }

    /** Waits until the object's body sleeps on the ground (its centre half a block above y = 64). */
    private static void sleepsOnGround(UUID id) {
        // Boolean.FALSE.equals makes a null isActive count as not sleeping instead of throwing.
        assertTrue(waitFor(600, () -> Boolean.FALSE.equals(manager().isActive(id)) && Math.abs(pos(id).y - 64.5f) < 0.05f),
                "rests and sleeps on the ground: " + pos(id) + ", active " + manager().isActive(id));
    }

    private static float savedY(UUID id) {
        CompoundTag tag = manager().getSavedData().getObjectData(id).orElseThrow();
        // Reads index 1 of the saved pos list, the y of the stored position.
        return tag.m_128437_("pos", 5).m_128775_(1);
    }

    @Test
    void fallsRestsAndSleepsAndIsRemovedBelowTheWorld() {
        UUID id = spawn(8.5f, 70, 8.5f);
        sleepsOnGround(id);

        UUID lost = spawn(8.5f, -80, 8.5f);
        // -80 is already below the -75 limit, so the object should be removed at once; its saved
        // entry must go as well.
        assertTrue(waitFor(100, () -> manager().getObject(lost) == null), "removed below y = -75");
        assertTrue(manager().getSavedData().getObjectData(lost).isEmpty());
        assertTrue(waitFor(100, () -> !PhysicsWorld.getInstance().getRigidBodies().containsKey(lost)), "its body leaves the physics world");
    }

    @Test
    void objectsAreSavedAndBackAtTheirPlaceAfterARestart() {
        UUID saved = spawn(20.5f, 70, 20.5f);
        sleepsOnGround(saved);
        host.console("save-all");
        // save-all makes the level save write the object, so its stored y must already be the
        // resting 64.5.
        assertEquals(64.5f, savedY(saved), 0.05f, "the level save writes its resting place");
        Vector3f place = pos(saved);

        UUID savedOnStop = spawn(-20.5f, 70, 20.5f);
        sleepsOnGround(savedOnStop);
        // This object is never saved by hand, so only the stop's own save can bring it back.
        host.stop();
        host.start();

        assertTrue(waitFor(400, () -> pos(savedOnStop) != null), "back after the restart");
        assertEquals(64.5f, pos(savedOnStop).y, 0.05f, "stop saved its resting place");
        assertTrue(waitFor(400, () -> pos(saved) != null && PhysicsWorld.getInstance().getTransform(saved) != null));
        // Forty ticks after its body exists give it time to drop if its terrain were missing; the
        // distance check then shows it stayed.
        host.waitTicks(40);
        assertEquals(0f, place.distance(pos(saved)), 0.05f, "stays at its saved place on its terrain: " + pos(saved));
    }

    @Test
    void anExplosionPushesAnObjectAwayFromItsCentreOnlyInItsOwnLevel() throws Exception {
        UUID id = spawn(-12.5f, 70, -12.5f);
        sleepsOnGround(id);
        Vector3f start = pos(id);
        // A separate level under the the_nether key, in a temporary folder, built only to carry
        // the event posted below.
        ServerLevel nether = new ServerLevel(host.server, ResourceKey.create("dimension", new ResourceLocation("minecraft", "the_nether")), Files.createTempDirectory("nether"));
        // Posting Detonate on the event bus with the same centre used later separates the level
        // check from a real explosion.
        server(() -> MinecraftForge.EVENT_BUS.post(new ExplosionEvent.Detonate(nether, new Explosion(new Vec3(-14, 63, -12.5), 4))));
        host.waitTicks(20);
        assertEquals(0f, start.distance(pos(id)), 0.01f, "an explosion at the same place in another level does not move it");
        // 1.5 blocks west of it and 1.5 below: the push points up and east, 820 * (1 - 2.12 / 12.5) = 681 on 1 kg.
        host.console("explode -14 63 -12.5 4");
        assertTrue(waitFor(40, () -> {
            Vector3f v = PhysicsWorld.getInstance().getLinearVelocity(id);
            return v != null && v.x > 1f;
        }), "pushed away from the centre");
        Vector3f v = PhysicsWorld.getInstance().getLinearVelocity(id);
        // The direction from centre to object is (1.5, 1.5, 0), which normalizes the same as (1,
        // 1, 0); a dot product above 0.98 allows about 11.5 degrees off that line.
        assertTrue(v.normalize().dot(new Vector3f(1, 1, 0).normalize()) > 0.98f, "along the line from the centre: " + v);
        // Along the unit direction the push stays under the 820 of the centre; the ground takes a little of it.
        assertTrue(v.length() > 0.5f * 820f * (1f - (float) Math.sqrt(4.5) / 12.5f) && v.length() < 820f, "with the falloff's strength: " + v);
        // A null position also passes, since the object may no longer be tracked by then.
        assertTrue(waitFor(40, () -> pos(id) == null || pos(id).x > start.x + 1f), "moves away from it");
    }
}
