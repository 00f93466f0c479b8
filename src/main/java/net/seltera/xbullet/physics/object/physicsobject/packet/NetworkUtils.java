/*
 * Serializes a jME Transform into a FriendlyByteBuf and reads it back, giving the spawn and sync
 * packets one shared wire layout: a presence boolean, then three translation floats and four
 * quaternion floats. writeTransform and readTransform must keep the same field order. Each side
 * repairs the rotation on its own, replacing non-finite or near-zero quaternions with identity and
 * normalizing the rest. The receiver therefore gets a usable rotation even if the sender wrote a
 * bad one. Scale is never written, so readTransform leaves it at the new Transform's default.
 */
package net.seltera.xbullet.physics.object.physicsobject.packet;

import com.jme3.math.Quaternion;
import com.jme3.math.Transform;
import com.jme3.math.Vector3f;

import net.minecraft.network.FriendlyByteBuf;
import net.seltera.xbullet.init.XBullet;

public class NetworkUtils {

    /**
     * A null transform writes only a false flag, which readTransform turns back into null;
     * otherwise seven floats follow a true flag.
     */
    public static void writeTransform(FriendlyByteBuf buf, Transform transform) {
        if (transform == null) {
            buf.writeBoolean(false);
            return;
        }
        buf.writeBoolean(true);

        Vector3f origin = transform.getTranslation();
        // A null translation still writes three zeros so that the reader's fixed float count stays
        // aligned.
        if (origin == null) {
            buf.writeFloat(0f); buf.writeFloat(0f); buf.writeFloat(0f);
            XBullet.LOGGER.warn("NetworkUtils.writeTransform: transform.getTranslation() was null, writing zero vector.");
        } else {
            buf.writeFloat(origin.x);
            buf.writeFloat(origin.y);
            buf.writeFloat(origin.z);
        }

        Quaternion rotation = transform.getRotation();
        if (rotation == null) {
            XBullet.LOGGER.warn("NetworkUtils.writeTransform: transform.getRotation() was null for transform {}. Writing identity rotation.", transform);
            rotation = Quaternion.IDENTITY;
        }

        // Runs before the length test because an infinite component gives an infinite squared
        // length, which passes the threshold, and normalizing it would not give a usable rotation.
        if (!Float.isFinite(rotation.getX()) || !Float.isFinite(rotation.getY()) ||
                !Float.isFinite(rotation.getZ()) || !Float.isFinite(rotation.getW())) {
            XBullet.LOGGER.warn("NetworkUtils.writeTransform: Rotation quaternion had non-finite values, resetting to identity. Original: {}", rotation);
            rotation = Quaternion.IDENTITY;
        } else {
            float lenSq = rotation.getX() * rotation.getX() + rotation.getY() * rotation.getY() + rotation.getZ() * rotation.getZ() + rotation.getW() * rotation.getW();
            // A squared length of 1e-6f is a magnitude of about 0.001; below that, normalizing is
            // unstable, so identity is used. For example, (0,0,0,0.0005) has lenSq 2.5e-7 and
            // becomes identity, while (0,0,0,2) normalizes to (0,0,0,1).
            if (lenSq > 1e-6f) {
                // Copied before normalizing so that encoding does not change the caller's
                // Transform.
                rotation = new Quaternion(rotation).normalizeLocal();
            } else {
                XBullet.LOGGER.warn("NetworkUtils.writeTransform: Rotation quaternion had near zero length, resetting to identity. Original: {}", rotation);
                rotation = Quaternion.IDENTITY;
            }
        }
        buf.writeFloat(rotation.getX());
        buf.writeFloat(rotation.getY());
        buf.writeFloat(rotation.getZ());
        buf.writeFloat(rotation.getW());
    }

    /**
     * Reads in exactly the order writeTransform wrote; a false flag returns null, which callers
     * must handle.
     */
    public static Transform readTransform(FriendlyByteBuf buf) {
        if (!buf.readBoolean()) {
            return null;
        }
        Transform transform = new Transform();

        float ox = buf.readFloat();
        float oy = buf.readFloat();
        float oz = buf.readFloat();
        transform.setTranslation(new Vector3f(ox, oy, oz));

        float qx = buf.readFloat();
        float qy = buf.readFloat();
        float qz = buf.readFloat();
        float qw = buf.readFloat();
        Quaternion rotation = new Quaternion(qx, qy, qz, qw);

        // Repeats the sender's checks on the received floats, since nothing in this method
        // guarantees the incoming values are finite or normalized.
        if (!Float.isFinite(rotation.getX()) || !Float.isFinite(rotation.getY()) ||
                !Float.isFinite(rotation.getZ()) || !Float.isFinite(rotation.getW())) {
            XBullet.LOGGER.warn("NetworkUtils.readTransform: Received non-finite quaternion values. Resetting to identity. Received: x={},y={},z={},w={}", qx,qy,qz,qw);
            rotation.set(Quaternion.IDENTITY);
        } else {
            float lenSq = rotation.getX() * rotation.getX() + rotation.getY() * rotation.getY() + rotation.getZ() * rotation.getZ() + rotation.getW() * rotation.getW();
            if (lenSq > 1e-6f) {
                rotation.normalizeLocal();
            } else {
                XBullet.LOGGER.warn("NetworkUtils.readTransform: Received non-finite quaternion values or near zero length. Resetting to identity. Received: x={},y={},z={},w={}", qx,qy,qz,qw);
                rotation.set(Quaternion.IDENTITY);
            }
        }
        transform.setRotation(rotation);
        return transform;
    }
}
