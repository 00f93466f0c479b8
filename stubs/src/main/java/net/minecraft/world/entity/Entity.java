// Stand-in for Minecraft's Entity, written from the mod's calls.
package net.minecraft.world.entity;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public abstract class Entity {
    /**
     * These are bare constants here; Minecraft's removal reasons also say whether the entity is
     * destroyed and whether it is saved.
     */
    public enum RemovalReason { KILLED, DISCARDED, UNLOADED_TO_CHUNK, CHANGED_DIMENSION }

    private static final AtomicInteger NEXT_ID = new AtomicInteger();

    private final EntityType<?> type;
    private Level level;
    private final int id = NEXT_ID.incrementAndGet();
    private UUID uuid = UUID.randomUUID();
    private double x, y, z;
    private double xo, yo, zo;
    private float yRot, xRot;
    private Vec3 deltaMovement = new Vec3(0, 0, 0);
    /**
     * m_142687_ overwrites this on every call. Minecraft keeps the first reason given, and also
     * unseats passengers and notifies the level at once.
     */
    private RemovalReason removalReason;
    /** noPhysics */
    public boolean f_19794_;
    /** blocksBuilding */
    public boolean f_19850_;
    /** entityData */
    protected final SynchedEntityData f_19804_ = new SynchedEntityData();

    protected Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        m_8097_();
    }

    /** defineSynchedData */
    protected abstract void m_8097_();

    /** readAdditionalSaveData */
    protected abstract void m_7378_(CompoundTag tag);

    /** addAdditionalSaveData */
    protected abstract void m_7380_(CompoundTag tag);

    /** tick */
    public void m_8119_() {
        // Only the previous position is stored here; Minecraft's tick also runs the base tick,
        // with its fire, fluid and portal handling.
        xo = x;
        yo = y;
        zo = z;
    }

    public EntityType<?> getType() { return type; }

    /** level */
    public Level m_9236_() { return level; }

    public void setLevel(Level level) { this.level = level; }

    /** getId */
    public int m_19879_() { return id; }

    /** getUUID */
    public UUID m_20148_() { return uuid; }

    public void setUUID(UUID uuid) { this.uuid = uuid; }

    /** getName */
    public Component m_7755_() { return Component.m_237113_(String.valueOf(type)); }

    public double m_20185_() { return x; }

    public double m_20186_() { return y; }

    public double m_20189_() { return z; }

    /** setPos */
    public void m_6034_(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** teleportTo */
    public void m_6021_(double x, double y, double z) {
        m_6034_(x, y, z);
        xo = x;
        yo = y;
        zo = z;
    }

    /** getPosition(partialTicks): interpolated between the last tick and this one */
    public Vec3 m_20318_(float partialTicks) {
        return new Vec3(xo + (x - xo) * partialTicks, yo + (y - yo) * partialTicks, zo + (z - zo) * partialTicks);
    }

    /** getEyePosition(partialTicks) */
    public Vec3 m_20299_(float partialTicks) {
        Vec3 p = m_20318_(partialTicks);
        return new Vec3(p.f_82479_, p.f_82480_ + getEyeHeight(), p.f_82481_);
    }

    public float getEyeHeight() { return m_20206_() * 0.85F; }

    /** getLookAngle: unit vector of the facing given by yaw and pitch */
    public Vec3 m_20154_() {
        double pitch = Math.toRadians(xRot), yaw = Math.toRadians(yRot);
        double h = Math.cos(pitch);
        return new Vec3(-Math.sin(yaw) * h, -Math.sin(pitch), Math.cos(yaw) * h);
    }

    /** getForward */
    public Vec3 m_20156_() { return m_20154_(); }

    /** getYRot */
    public float m_146908_() { return yRot; }

    /** getXRot */
    public float m_146909_() { return xRot; }

    /** setYRot */
    public void m_146922_(float yRot) { this.yRot = yRot; }

    /** setXRot */
    public void m_146926_(float xRot) { this.xRot = xRot; }

    /** getDeltaMovement */
    public Vec3 m_20184_() { return deltaMovement; }

    /** setDeltaMovement */
    public void m_20334_(double x, double y, double z) { this.deltaMovement = new Vec3(x, y, z); }

    /** distanceToSqr */
    public double m_20275_(double x, double y, double z) {
        double dx = this.x - x, dy = this.y - y, dz = this.z - z;
        return dx * dx + dy * dy + dz * dz;
    }

    /** getDimensions */
    public EntityDimensions m_6972_(Pose pose) { return type.getDimensions(); }

    /** getBbHeight */
    public float m_20206_() { return m_6972_(Pose.STANDING).height(); }

    /** isPushable */
    public boolean m_6094_() { return false; }

    /** isSpectator */
    public boolean m_5833_() { return false; }

    /** isRemoved */
    public boolean m_213877_() { return removalReason != null; }

    /** remove */
    public void m_142687_(RemovalReason reason) { this.removalReason = reason; }

    /** Forge: the entity has left its level, removed or unloaded with its chunk. */
    public void onRemovedFromWorld() {}

    /** getAddEntityPacket */
    public Packet<ClientGamePacketListener> m_5654_() { return null; }
}
