/*
 * Carries a click from client to server and resolves it to at most one physics object. encode and
 * decode read and write the six ray floats and the button flag in one fixed order. handle queues
 * the work with enqueueWork, where handleOnServer runs several steps in turn: it refuses
 * non-finite or near-zero rays, then origins farther than MAX_ORIGIN_OFFSET from the player's eye.
 * It then casts one physics ray of CLICK_REACH and offers the click to the objects whose rigid
 * body the ray hit.
 */
package net.seltera.xbullet.physics.object.physicsobject.packet;

import com.jme3.bullet.collision.PhysicsCollisionObject;
import com.jme3.bullet.collision.PhysicsRayTestResult;
import com.jme3.math.Vector3f;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkEvent;
import net.seltera.xbullet.init.XBullet;
import net.seltera.xbullet.physics.object.physicsobject.PhysicsObject;
import net.seltera.xbullet.physics.object.physicsobject.manager.PhysicsObjectManager;
import net.seltera.xbullet.physics.object.physicsobject.util.PhysicsRayTestUtils;

/** A mouse press in the world (client to server): the eye position, the look direction and the button. */
public record PhysicsClickPacket(float ox, float oy, float oz, float dx, float dy, float dz, boolean isRightClick) {

    /**
     * Length of the ray cast from the sent origin; a body farther along the look direction than
     * this is never among the hits.
     */
    private static final float CLICK_REACH = 7.0f;
    /** How far the sent eye position may lie from the server's view of it (movement between ticks). */
    private static final double MAX_ORIGIN_OFFSET = 4.0;

    /**
     * The write order must match decode exactly: six floats then the boolean, 25 bytes in all.
     */
    public static void encode(PhysicsClickPacket msg, FriendlyByteBuf buf) {
        buf.writeFloat(msg.ox());
        buf.writeFloat(msg.oy());
        buf.writeFloat(msg.oz());
        buf.writeFloat(msg.dx());
        buf.writeFloat(msg.dy());
        buf.writeFloat(msg.dz());
        buf.writeBoolean(msg.isRightClick());
    }

    public static PhysicsClickPacket decode(FriendlyByteBuf buf) {
        return new PhysicsClickPacket(buf.readFloat(), buf.readFloat(), buf.readFloat(),
                buf.readFloat(), buf.readFloat(), buf.readFloat(), buf.readBoolean());
    }

    public static void handle(PhysicsClickPacket msg, Supplier<NetworkEvent.Context> ctx) {
        // The sender is read before the task is queued; with a null sender the queued task does
        // nothing, yet the packet is still marked handled.
        ServerPlayer player = ctx.get().getSender();
        ctx.get().enqueueWork(() -> {
            if (player != null) msg.handleOnServer(player);
        });
        ctx.get().setPacketHandled(true);
    }

    private void handleOnServer(ServerPlayer player) {
        Vector3f origin = new Vector3f(ox, oy, oz);
        Vector3f direction = new Vector3f(dx, dy, dz);
        // Checked here although safeRayTest checks again, so that a bad ray is logged with the
        // player's id and the offset test below never sees NaN or infinite values; 1e-6 on the
        // squared length refuses directions shorter than 0.001.
        if (!PhysicsRayTestUtils.isValidVector(origin) || !PhysicsRayTestUtils.isValidVector(direction) || direction.lengthSquared() < 1e-6f) {
            XBullet.LOGGER.warn("PhysicsClickPacket from {}: invalid ray", player.m_20148_());
            return;
        }
        Vec3 eye = player.m_20299_(1.0F);
        double ex = eye.f_82479_ - ox, ey = eye.f_82480_ - oy, ez = eye.f_82481_ - oz;
        // Squared distances avoid a square root: with the limit 4, an origin off by (3, 3, 0)
        // gives 18 > 16 and is refused.
        if (ex * ex + ey * ey + ez * ez > MAX_ORIGIN_OFFSET * MAX_ORIGIN_OFFSET) {
            XBullet.LOGGER.warn("PhysicsClickPacket from {}: ray origin too far from the player's eye", player.m_20148_());
            return;
        }
        // tryClick receives this unit-length direction.
        direction = direction.normalize();

        // One ray test picks the bodies on the ray; only their objects can be the clicked one.
        List<PhysicsRayTestResult> hits = PhysicsRayTestUtils.safeRayTest(origin, direction, CLICK_REACH, "PhysicsClickPacket");
        Set<PhysicsCollisionObject> hitBodies = new HashSet<>();
        for (PhysicsRayTestResult hit : hits) hitBodies.add(hit.getCollisionObject());
        if (hitBodies.isEmpty()) return;

        for (PhysicsObject object : PhysicsObjectManager.getInstance().getAllPhysicsObjects()) {
            // Skips objects whose level differs from the player's and those whose body the ray
            // missed.
            if (object.getLevel() != player.m_9236_() || !hitBodies.contains(object.getRigidBody())) continue;
            // The first object that accepts ends the search, so when several hit bodies belong to
            // objects, the order of getAllPhysicsObjects decides which one wins, not the distance
            // along the ray.
            if (object.tryClick(origin, direction, player, isRightClick)) return;
        }
    }
}
