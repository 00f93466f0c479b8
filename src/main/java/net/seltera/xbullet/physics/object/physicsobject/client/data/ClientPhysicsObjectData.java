package net.seltera.xbullet.physics.object.physicsobject.client.data;

import com.jme3.math.Quaternion;
import com.jme3.math.Transform;
import com.jme3.math.Vector3f;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.seltera.xbullet.physics.object.physicsobject.PhysicsObject;

/**
 * The client's copy of one physics object: what the server last sent (transform, material, synced NBT)
 * and the transform to draw it with. The render transform moves from where it was drawn when the last
 * server transform arrived to that transform over one server tick of wall-clock time, so
 * updateInterpolatedTransform depends only on the time and may be called any number of times a frame.
 */
@OnlyIn(Dist.CLIENT)
public class ClientPhysicsObjectData {
    private static final long INTERPOLATION_NANOS = 50_000_000L;

    public final UUID id;
    public final String typeIdentifier;
    @Nullable
    public final PhysicsObject.Renderer renderer;
    public float mass;
    public float friction;
    public float restitution;
    public float linearDamping;
    public float angularDamping;

    private Transform previousTransform;
    private Transform latestTransform;
    private long latestTransformNanos;
    private final Transform renderTransform;
    private CompoundTag syncedNbtData = new CompoundTag();

    public ClientPhysicsObjectData(UUID id, String typeIdentifier, @Nullable Transform initialTransform, float mass, float friction,
                                   float restitution, float linearDamping, float angularDamping, @Nullable PhysicsObject.Renderer renderer) {
        this.id = id;
        this.typeIdentifier = typeIdentifier;
        this.renderer = renderer;
        this.mass = mass;
        this.friction = friction;
        this.restitution = restitution;
        this.linearDamping = linearDamping;
        this.angularDamping = angularDamping;
        this.latestTransform = initialTransform != null ? initialTransform.clone() : new Transform();
        this.previousTransform = latestTransform.clone();
        this.renderTransform = latestTransform.clone();
        this.latestTransformNanos = System.nanoTime();
    }

    /** A new transform from the server; null is ignored. */
    public void updateTransformFromServer(@Nullable Transform serverTransform) {
        if (serverTransform == null) return;
        updateInterpolatedTransform();
        previousTransform = renderTransform.clone();
        latestTransform = serverTransform.clone();
        latestTransformNanos = System.nanoTime();
    }

    /** Replaces the synced NBT (the object's full saved data, or a later NBT sync). */
    public void updateNbt(@Nullable CompoundTag nbt) {
        syncedNbtData = nbt != null ? nbt : new CompoundTag();
    }

    public void updateInterpolatedTransform() {
        float alpha = Math.min(1f, Math.max(0f, (System.nanoTime() - latestTransformNanos) / (float) INTERPOLATION_NANOS));
        Vector3f from = previousTransform.getTranslation();
        Vector3f to = latestTransform.getTranslation();
        renderTransform.setTranslation(new Vector3f(from.x + (to.x - from.x) * alpha, from.y + (to.y - from.y) * alpha, from.z + (to.z - from.z) * alpha));
        renderTransform.setRotation(slerp(previousTransform.getRotation(), latestTransform.getRotation(), alpha));
    }

    /** The transform to draw with; the same object every time, updated in place. */
    public Transform getRenderTransform() {
        return renderTransform;
    }

    public CompoundTag getSyncedNbtData() {
        return syncedNbtData;
    }

    private static Quaternion slerp(Quaternion a, Quaternion b, float t) {
        float bx = b.getX(), by = b.getY(), bz = b.getZ(), bw = b.getW();
        float dot = a.getX() * bx + a.getY() * by + a.getZ() * bz + a.getW() * bw;
        if (dot < 0f) {
            dot = -dot;
            bx = -bx;
            by = -by;
            bz = -bz;
            bw = -bw;
        }
        float wa = 1f - t, wb = t;
        if (dot < 0.9995f) {
            double theta = Math.acos(dot);
            double sinTheta = Math.sin(theta);
            wa = (float) (Math.sin((1f - t) * theta) / sinTheta);
            wb = (float) (Math.sin(t * theta) / sinTheta);
        }
        Quaternion q = new Quaternion(wa * a.getX() + wb * bx, wa * a.getY() + wb * by, wa * a.getZ() + wb * bz, wa * a.getW() + wb * bw);
        return q.norm() > 1e-12f ? q.normalizeLocal() : new Quaternion(b);
    }
}
