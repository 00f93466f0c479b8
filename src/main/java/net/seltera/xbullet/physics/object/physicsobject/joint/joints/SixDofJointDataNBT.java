/*
 * Holds the settings of a six-degree-of-freedom joint and converts them to and from an NBT
 * compound. The settings are a pivot and rotation for each side, which side's frame is the linear
 * reference, upper and lower angular and linear limit vectors, and a nested limit-motor settings
 * object. The constructors cover a single body tied to the world, two bodies with explicit
 * rotations, and two bodies with identity rotations, which delegates to the explicit form.
 * writeNbt and readNbt let the base class handle the common fields first, then write or read the
 * extra keys. The spring subclass reuses this whole path through super.
 */
package net.seltera.xbullet.physics.object.physicsobject.joint.joints;

import com.jme3.bullet.joints.JointEnd;
import com.jme3.math.Matrix3f;
import com.jme3.math.Vector3f;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.seltera.xbullet.physics.object.physicsobject.joint.AbstractJointDataNBT;
import net.seltera.xbullet.physics.object.physicsobject.joint.motor.LimitMotorDataNBT;

public class SixDofJointDataNBT extends AbstractJointDataNBT {
    public static final String TYPE_ID = "SixDof";

    /**
     * These are the rotations of each side's frame. readNbt replaces a missing one with a new
     * Matrix3f, which jME initialises to identity.
     */
    public Matrix3f rotA;
    public Matrix3f rotB;
    /**
     * True only when side A's frame is the linear reference. In the single-body constructor both
     * JointEnd.B and a null end give false.
     */
    public boolean useLinearReferenceFrameA;
    /**
     * Each limit is a vector with one bound per component. Any of the four may stay null, and
     * writeNbt then omits that key.
     */
    public Vector3f angularUpperLimitVec;
    public Vector3f angularLowerLimitVec;
    public Vector3f linearUpperLimitVec;
    public Vector3f linearLowerLimitVec;
    public LimitMotorDataNBT limitMotorSettings;

    public SixDofJointDataNBT() {
        super();
        this.limitMotorSettings = new LimitMotorDataNBT();

    }

    public SixDofJointDataNBT(UUID jointId) {
        super(jointId);
        this.limitMotorSettings = new LimitMotorDataNBT();

    }

    /**
     * The parameters list body B's pivot and rotation before side A's. The assignments below put
     * each one into its matching A or B field, so the argument order must not be mixed up with the
     * field order.
     */
    public SixDofJointDataNBT(UUID jointId, String bodyBId,
                              Vector3f pivotInBs, Vector3f pivotInAw, Matrix3f rotInBs, Matrix3f rotInAw, JointEnd linearReferenceFrameBody,
                              Vector3f angularUpperLimit, Vector3f angularLowerLimit,
                              Vector3f linearUpperLimit, Vector3f linearLowerLimit,
                              LimitMotorDataNBT motorSettings,
                              float breakingImpulseThreshold, boolean enabled, boolean feedbackEnabled,
                              int overrideNumSolverIterations) {
        super(jointId);
        // Single-body joint: side A is the world, so its pivot and rotation are in world space
        this.bodyAId = null;
        this.bodyBId = bodyBId;
        this.pivotA = pivotInAw;
        this.pivotB = pivotInBs;
        this.rotA = rotInAw;
        this.rotB = rotInBs;
        // Only JointEnd.A maps to true; the enum is stored as a plain boolean.
        this.useLinearReferenceFrameA = (linearReferenceFrameBody == JointEnd.A);
        this.angularUpperLimitVec = angularUpperLimit;
        this.angularLowerLimitVec = angularLowerLimit;
        this.linearUpperLimitVec = linearUpperLimit;
        this.linearLowerLimitVec = linearLowerLimit;
        // A null motor argument gets a default instance so the field stays non-null, matching what
        // readNbt guarantees.
        this.limitMotorSettings = (motorSettings != null) ? motorSettings : new LimitMotorDataNBT();
        // With no second body, collision is set true regardless of any caller choice.
        this.collisionBetweenLinkedBodies = true;
        this.breakingImpulseThreshold = breakingImpulseThreshold;
        this.enabled = enabled;
        this.feedback = feedbackEnabled;
        this.overrideIterations = overrideNumSolverIterations;
    }

    public SixDofJointDataNBT(UUID jointId, String bodyAId, String bodyBId,
                              Vector3f pivotInA, Vector3f pivotInB, Matrix3f rotInA, Matrix3f rotInB, boolean useLinearReferenceFrameA,
                              Vector3f angularUpperLimit, Vector3f angularLowerLimit,
                              Vector3f linearUpperLimit, Vector3f linearLowerLimit,
                              LimitMotorDataNBT motorSettings, boolean collisionEnabled,
                              float breakingImpulseThreshold, boolean enabled, boolean feedbackEnabled,
                              int overrideNumSolverIterations) {
        super(jointId);
        this.bodyAId = bodyAId;
        this.bodyBId = bodyBId;
        this.pivotA = pivotInA;
        this.pivotB = pivotInB;
        this.rotA = rotInA;
        this.rotB = rotInB;
        this.useLinearReferenceFrameA = useLinearReferenceFrameA;
        this.angularUpperLimitVec = angularUpperLimit;
        this.angularLowerLimitVec = angularLowerLimit;
        this.linearUpperLimitVec = linearUpperLimit;
        this.linearLowerLimitVec = linearLowerLimit;
        this.limitMotorSettings = (motorSettings != null) ? motorSettings : new LimitMotorDataNBT();
        this.collisionBetweenLinkedBodies = collisionEnabled;
        this.breakingImpulseThreshold = breakingImpulseThreshold;
        this.enabled = enabled;
        this.feedback = feedbackEnabled;
        this.overrideIterations = overrideNumSolverIterations;
    }

    /**
     * Convenience form without rotations. It passes two separate new Matrix3f instances, identity
     * in jME, so both rotations are identity and the two fields never share one mutable matrix.
     */
    public SixDofJointDataNBT(UUID jointId, String bodyAId, String bodyBId,
                              Vector3f pivotInA, Vector3f pivotInB, boolean useLinearReferenceFrameA,
                              Vector3f angularUpperLimit, Vector3f angularLowerLimit,
                              Vector3f linearUpperLimit, Vector3f linearLowerLimit,
                              LimitMotorDataNBT motorSettings, boolean collisionEnabled,
                              float breakingImpulseThreshold, boolean enabled, boolean feedbackEnabled,
                              int overrideNumSolverIterations) {
        this(jointId, bodyAId, bodyBId, pivotInA, pivotInB, new Matrix3f(), new Matrix3f(), useLinearReferenceFrameA,
                angularUpperLimit, angularLowerLimit, linearUpperLimit, linearLowerLimit, motorSettings,
                collisionEnabled, breakingImpulseThreshold, enabled, feedbackEnabled, overrideNumSolverIterations);
    }

    @Override
    public String getJointTypeId() {
        return TYPE_ID;
    }

    @Override
    public CompoundTag writeNbt(CompoundTag tag) {
        super.writeNbt(tag);
        // Null rotations and null limit vectors are skipped. The reference-frame flag and the
        // motor compound are always written.
        if (this.rotA != null) tag.m_128365_("rotA", writeMatrix3fToNbt(this.rotA));
        if (this.rotB != null) tag.m_128365_("rotB", writeMatrix3fToNbt(this.rotB));
        tag.m_128379_("useLinearReferenceFrameA", this.useLinearReferenceFrameA);

        if (this.angularUpperLimitVec != null) tag.m_128365_("angularUpperLimitVec", writeVector3fToNbt(this.angularUpperLimitVec));
        if (this.angularLowerLimitVec != null) tag.m_128365_("angularLowerLimitVec", writeVector3fToNbt(this.angularLowerLimitVec));
        if (this.linearUpperLimitVec != null) tag.m_128365_("linearUpperLimitVec", writeVector3fToNbt(this.linearUpperLimitVec));
        if (this.linearLowerLimitVec != null) tag.m_128365_("linearLowerLimitVec", writeVector3fToNbt(this.linearLowerLimitVec));

        // An empty compound stands in for null motor settings, so the key is present after every
        // save.
        CompoundTag motorTag = new CompoundTag();
        if (this.limitMotorSettings != null) this.limitMotorSettings.writeNbt(motorTag);
        tag.m_128365_("limitMotorSettings", motorTag);
        return tag;
    }

    @Override
    public void readNbt(CompoundTag tag) {
        super.readNbt(tag);
        // 9 = list tag, 5 = float tag, 10 = compound tag
        if (tag.m_128425_("rotA", 9)) this.rotA = readMatrix3fFromNbt(tag.m_128437_("rotA", 5)); else this.rotA = new Matrix3f();
        if (tag.m_128425_("rotB", 9)) this.rotB = readMatrix3fFromNbt(tag.m_128437_("rotB", 5)); else this.rotB = new Matrix3f();
        // Read unconditionally, because writeNbt always writes this key.
        this.useLinearReferenceFrameA = tag.m_128471_("useLinearReferenceFrameA");

        // Unlike the rotations, a missing limit key is not defaulted. The field keeps its current
        // value, which is null on a freshly built instance and the old limit on a reused one.
        if (tag.m_128425_("angularUpperLimitVec", 9)) this.angularUpperLimitVec = readVector3fFromNbt(tag.m_128437_("angularUpperLimitVec", 5));
        if (tag.m_128425_("angularLowerLimitVec", 9)) this.angularLowerLimitVec = readVector3fFromNbt(tag.m_128437_("angularLowerLimitVec", 5));
        if (tag.m_128425_("linearUpperLimitVec", 9)) this.linearUpperLimitVec = readVector3fFromNbt(tag.m_128437_("linearUpperLimitVec", 5));
        if (tag.m_128425_("linearLowerLimitVec", 9)) this.linearLowerLimitVec = readVector3fFromNbt(tag.m_128437_("linearLowerLimitVec", 5));

        // A new instance is made in both branches, so motor settings from a previous read never
        // leak into this one.
        if (tag.m_128425_("limitMotorSettings", 10)) {
            this.limitMotorSettings = new LimitMotorDataNBT(); this.limitMotorSettings.readNbt(tag.m_128469_("limitMotorSettings"));
        } else {
            this.limitMotorSettings = new LimitMotorDataNBT();
        }
    }
}
