/*
 * Extends the six-degree-of-freedom joint data with spring settings in six slots: an enabled flag,
 * stiffness, damping and equilibrium point per slot. It saves and loads these after the parent's
 * keys. Flags are stored as a byte array of ones and zeros, and the three float arrays as lists of
 * float tags. Private helpers do both conversions and always return six-entry arrays. The
 * constructors mirror the parent's single-body and two-body forms, then keep the caller's arrays
 * only when they have exactly six entries.
 */
package net.seltera.xbullet.physics.object.physicsobject.joint.joints;

import com.jme3.bullet.joints.JointEnd;
import com.jme3.math.Matrix3f;
import com.jme3.math.Vector3f;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.ListTag;
import net.seltera.xbullet.physics.object.physicsobject.joint.motor.LimitMotorDataNBT;

public class SixDofSpringJointDataNBT extends SixDofJointDataNBT {
    public static final String TYPE_ID = "SixDofSpring";

    /**
     * All four arrays share one slot order. The initialisers, constructors and readNbt only ever
     * store six-entry arrays here.
     */
    public boolean[] springEnabled = new boolean[6];
    public float[] stiffness = new float[6];
    public float[] damping = new float[6];
    public float[] equilibriumPoint = new float[6];

    public SixDofSpringJointDataNBT() {
        super();
        initSpringDefaults();
    }

    public SixDofSpringJointDataNBT(UUID jointId) {
        super(jointId);
        initSpringDefaults();
    }

    /**
     * Defaults for every slot: spring off, zero stiffness and equilibrium, and damping 1.0.
     */
    private void initSpringDefaults() {
        for (int i = 0; i < 6; i++) {
            springEnabled[i] = false;
            stiffness[i] = 0f;
            damping[i] = 1.0f;
            equilibriumPoint[i] = 0f;
        }
    }

    public SixDofSpringJointDataNBT(UUID jointId, String bodyBId,
                                    Vector3f pivotInBs, Vector3f pivotInAw, Matrix3f rotInBs, Matrix3f rotInAw, JointEnd linearReferenceFrameBody,
                                    Vector3f angularUpperLimit, Vector3f angularLowerLimit,
                                    Vector3f linearUpperLimit, Vector3f linearLowerLimit,
                                    LimitMotorDataNBT motorSettings,
                                    boolean[] springEnabled, float[] stiffness, float[] damping, float[] equilibriumPoint,
                                    float breakingImpulseThreshold, boolean enabled, boolean feedbackEnabled,
                                    int overrideNumSolverIterations) {
        super(jointId, bodyBId, pivotInBs, pivotInAw, rotInBs, rotInAw, linearReferenceFrameBody,
                angularUpperLimit, angularLowerLimit, linearUpperLimit, linearLowerLimit,
                motorSettings, breakingImpulseThreshold, enabled, feedbackEnabled, overrideNumSolverIterations);
        // An array of the right length is kept by reference, not copied, so later changes by the
        // caller show through. Any other argument gets the same defaults as initSpringDefaults,
        // built inline.
        this.springEnabled = (springEnabled != null && springEnabled.length == 6) ? springEnabled : new boolean[6];
        this.stiffness = (stiffness != null && stiffness.length == 6) ? stiffness : new float[6];
        this.damping = (damping != null && damping.length == 6) ? damping : new float[] {1f, 1f, 1f, 1f, 1f, 1f};
        this.equilibriumPoint = (equilibriumPoint != null && equilibriumPoint.length == 6) ? equilibriumPoint : new float[6];
        if (this.springEnabled.length != 6) initSpringDefaults();
    }

    public SixDofSpringJointDataNBT(UUID jointId, String bodyAId, String bodyBId,
                                    Vector3f pivotInA, Vector3f pivotInB, Matrix3f rotInA, Matrix3f rotInB, boolean useLinearReferenceFrameA,
                                    Vector3f angularUpperLimit, Vector3f angularLowerLimit,
                                    Vector3f linearUpperLimit, Vector3f linearLowerLimit,
                                    LimitMotorDataNBT motorSettings,
                                    boolean[] springEnabled, float[] stiffness, float[] damping, float[] equilibriumPoint,
                                    boolean collisionEnabled, float breakingImpulseThreshold,
                                    boolean enabled, boolean feedbackEnabled, int overrideNumSolverIterations) {
        super(jointId, bodyAId, bodyBId, pivotInA, pivotInB, rotInA, rotInB, useLinearReferenceFrameA,
                angularUpperLimit, angularLowerLimit, linearUpperLimit, linearLowerLimit,
                motorSettings, collisionEnabled, breakingImpulseThreshold, enabled, feedbackEnabled, overrideNumSolverIterations);
        // Same array checks and defaults as the single-body form above.
        this.springEnabled = (springEnabled != null && springEnabled.length == 6) ? springEnabled : new boolean[6];
        this.stiffness = (stiffness != null && stiffness.length == 6) ? stiffness : new float[6];
        this.damping = (damping != null && damping.length == 6) ? damping : new float[] {1f, 1f, 1f, 1f, 1f, 1f};
        this.equilibriumPoint = (equilibriumPoint != null && equilibriumPoint.length == 6) ? equilibriumPoint : new float[6];
        if (this.springEnabled.length != 6) initSpringDefaults();
    }

    @Override
    public String getJointTypeId() {
        return TYPE_ID;
    }

    /**
     * A null array gives an empty list, so the key is still written. Reading an empty list back
     * yields six zeros, which for damping differs from the 1.0 default.
     */
    private ListTag toFloatListTag(float[] array) {
        ListTag list = new ListTag();
        if (array != null) {
            for (float val : array) list.add(FloatTag.m_128566_(val));
        }
        return list;
    }

    // Lists of another size are copied as far as they fit; the rest stays zero
    private float[] fromFloatListTag(ListTag list, int expectedSize) {
        // Example: a float list of 4 values fills slots 0 to 3 and leaves slots 4 and 5 at zero,
        // and a list of 8 keeps only its first 6. An empty list, or one whose elements are not
        // float tags, gives all zeros.
        float[] array = new float[expectedSize];
        if (list != null && list.m_7264_() == 5 && list.size() == expectedSize) {
            for (int i = 0; i < expectedSize; i++) array[i] = list.m_128775_(i);
        } else if (list != null && !list.isEmpty() && list.m_7264_() == 5) {
            float[] tempArray = new float[list.size()];
            for(int i=0; i < list.size(); i++) tempArray[i] = list.m_128775_(i);
            System.arraycopy(tempArray, 0, array, 0, Math.min(tempArray.length, array.length));
        }
        return array;
    }

    /**
     * Each flag becomes one byte, 1 for true and 0 for false; a null array gives an empty byte
     * array.
     */
    private byte[] toByteArray(boolean[] array) {
        byte[] byteArray = new byte[array == null ? 0 : array.length];
        if (array != null) {
            for (int i = 0; i < array.length; i++) byteArray[i] = (byte) (array[i] ? 1 : 0);
        }
        return byteArray;
    }

    /**
     * Unlike the float lists, a byte array of any other length is not partly copied. For example,
     * 5 bytes give six false flags. Any nonzero byte counts as true.
     */
    private boolean[] fromByteArray(byte[] byteArray, int expectedSize) {
        boolean[] boolArray = new boolean[expectedSize];
        if (byteArray != null && byteArray.length == expectedSize) {
            for (int i = 0; i < expectedSize; i++) boolArray[i] = byteArray[i] != 0;
        }
        return boolArray;
    }

    @Override
    public CompoundTag writeNbt(CompoundTag tag) {
        super.writeNbt(tag);
        // NBT has no boolean array type, so the flags are saved as bytes. The _sds keys share the
        // compound with the parent's keys, so they must not collide with them.
        tag.m_128382_("springEnabled_sds", toByteArray(this.springEnabled));
        tag.m_128365_("stiffness_sds", toFloatListTag(this.stiffness));
        tag.m_128365_("damping_sds", toFloatListTag(this.damping));
        tag.m_128365_("equilibriumPoint_sds", toFloatListTag(this.equilibriumPoint));
        return tag;
    }

    @Override
    public void readNbt(CompoundTag tag) {
        super.readNbt(tag);
        // 7 = byte array tag, 9 = list tag, 5 = float tag
        if (tag.m_128425_("springEnabled_sds", 7)) this.springEnabled = fromByteArray(tag.m_128463_("springEnabled_sds"), 6);

        if (tag.m_128425_("stiffness_sds", 9)) this.stiffness = fromFloatListTag(tag.m_128437_("stiffness_sds", 5), 6);
        if (tag.m_128425_("damping_sds", 9)) this.damping = fromFloatListTag(tag.m_128437_("damping_sds", 5), 6);
        if (tag.m_128425_("equilibriumPoint_sds", 9)) this.equilibriumPoint = fromFloatListTag(tag.m_128437_("equilibriumPoint_sds", 5), 6);
    }
}
