/*
 * Carries one client input sample for a ridden physics object to the server: the object id,
 * forward and sideways impulses, and jump and shift flags. The handler queues the work, looks up
 * the sender and hands the packet to the server riding manager. That manager checks the id against
 * its riding record, dismounts on shift, and otherwise passes the input to the object.
 */
package net.seltera.xbullet.physics.object.physicsobject.riding.packet;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;
import net.seltera.xbullet.physics.object.physicsobject.riding.ServerPhysicsRidingManager;

public class PlayerPhysicsInputPacket {
    /**
     * This must match the object the server has on record for the sender; a mismatch makes the
     * server drop the rider and send a dismount packet back.
     */
    private final UUID physicsObjectId;
    private final float forwardImpulse;
    private final float sidewaysImpulse;
    private final boolean isJumping;
    /**
     * When true, the server calls stopRiding instead of applying input, so the impulses and jump
     * flag in the same packet go unused.
     */
    private final boolean isShiftKeyDown;

    public PlayerPhysicsInputPacket(UUID physicsObjectId, float forwardImpulse, float sidewaysImpulse, boolean isJumping, boolean isShiftKeyDown) {
        this.physicsObjectId = physicsObjectId;
        this.forwardImpulse = forwardImpulse;
        this.sidewaysImpulse = sidewaysImpulse;
        this.isJumping = isJumping;
        this.isShiftKeyDown = isShiftKeyDown;
    }

    public UUID getPhysicsObjectId() {
        return physicsObjectId;
    }

    public float getForwardImpulse() {
        return forwardImpulse;
    }

    public float getSidewaysImpulse() {
        return sidewaysImpulse;
    }

    public boolean isJumping() {
        return isJumping;
    }

    public boolean isShiftKeyDown() {
        return isShiftKeyDown;
    }

    public static void encode(PlayerPhysicsInputPacket msg, FriendlyByteBuf buf) {
        buf.m_130077_(msg.physicsObjectId);
        buf.writeFloat(msg.forwardImpulse);
        buf.writeFloat(msg.sidewaysImpulse);
        buf.writeBoolean(msg.isJumping);
        buf.writeBoolean(msg.isShiftKeyDown);
    }

    /**
     * Reads in the exact order encode writes (id, forward, sideways, jump, shift); reordering one
     * side without the other shifts every field.
     */
    public static PlayerPhysicsInputPacket decode(FriendlyByteBuf buf) {
        UUID id = buf.m_130259_();
        float forward = buf.readFloat();
        float sideways = buf.readFloat();
        boolean jumping = buf.readBoolean();
        boolean shift = buf.readBoolean();
        return new PlayerPhysicsInputPacket(id, forward, sideways, jumping, shift);
    }

    public static void handle(PlayerPhysicsInputPacket msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            // Without a sending player there is no riding record to check, so the input is
            // dropped.
            if (player != null) {
                ServerPhysicsRidingManager.getInstance().handlePlayerInput(player, msg);
            }
        });
        ctx.get().setPacketHandled(true);
    }
}
