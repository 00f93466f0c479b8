/*
 * Captures a hinge joint's pivots, axes, angular limits, the limit factors (bias, softness,
 * relaxation) and motor settings, and writes them to or reads them from an NBT compound. Two full
 * constructors build it: one for a single body hinged to a point given in world space, and one for
 * two bodies. The empty constructors leave the fields to be filled by readNbt. Both serialization
 * methods let the superclass handle the shared joint fields first, then use identical keys for the
 * hinge fields.
 */
package net.seltera.xbullet.physics.object.physicsobject.joint.joints;

import com.jme3.bullet.joints.JointEnd;
import com.jme3.math.Vector3f;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.seltera.xbullet.physics.object.physicsobject.joint.AbstractJointDataNBT;

public class HingeJointDataNBT extends AbstractJointDataNBT {
    public static final String TYPE_ID = "Hinge";
    public Vector3f axisA;
    public Vector3f axisB;
    public boolean useReferenceFrameA;
    public float lowerLimit;
    public float upperLimit;
    public float biasFactor;
    public float limitSoftness;
    public float relaxationFactor;
    public boolean angularOnlyHinge;
    public boolean enableMotor;
    public float motorTargetVelocity;
    public float maxMotorImpulse;

    public HingeJointDataNBT() {
        super();
    }

    public HingeJointDataNBT(UUID jointId) {
        super(jointId);
    }

    /**
     * Single-body form: the B slots (pivotB, axisB) carry the world-space pivot and axis, and
     * bodyBId is null. Collision between linked bodies is forced on.
     */
    public HingeJointDataNBT(UUID jointId, String bodyAId,
                             Vector3f pivotInA, Vector3f pivotInWorld,
                             Vector3f axisInA, Vector3f axisInWorld, JointEnd referenceFrame,
                             float lowerLimit, float upperLimit, float biasFactor, float limitSoftness, float relaxationFactor, boolean angularOnlyHinge,
                             boolean enableMotor, float motorTargetVelocity, float maxMotorImpulse,
                             float breakingImpulseThreshold, boolean enabled, boolean feedback, int overrideIterations) {
        super(jointId);
        this.bodyAId = bodyAId;
        this.bodyBId = null;

        this.pivotA = pivotInA;
        this.axisA = axisInA;

        this.pivotB = pivotInWorld;
        this.axisB = axisInWorld;
        // Only JointEnd.A sets the flag. Any other value, including null, leaves it false, because
        // the check is an identity comparison against the enum constant.
        this.useReferenceFrameA = referenceFrame == JointEnd.A;

        this.lowerLimit = lowerLimit;
        this.upperLimit = upperLimit;
        this.biasFactor = biasFactor;
        this.limitSoftness = limitSoftness;
        this.relaxationFactor = relaxationFactor;
        this.angularOnlyHinge = angularOnlyHinge;
        this.enableMotor = enableMotor;
        this.motorTargetVelocity = motorTargetVelocity;
        this.maxMotorImpulse = maxMotorImpulse;

        this.collisionBetweenLinkedBodies = true;
        this.breakingImpulseThreshold = breakingImpulseThreshold;
        this.enabled = enabled;
        this.feedback = feedback;
        this.overrideIterations = overrideIterations;
    }

    /**
     * Two-body form: all four vectors are local to their bodies. The reference-frame flag is
     * always false here, and the collision setting comes from the caller.
     */
    public HingeJointDataNBT(UUID jointId, String bodyAId, String bodyBId,
                             Vector3f pivotInA, Vector3f pivotInB,
                             Vector3f axisInA, Vector3f axisInB,
                             float lowerLimit, float upperLimit, float biasFactor, float limitSoftness, float relaxationFactor,
                             boolean angularOnlyHinge, boolean enableMotor, float motorTargetVelocity, float maxMotorImpulse,
                             boolean collisionBetweenLinkedBodies, float breakingImpulseThreshold,
                             boolean enabled, boolean feedback, int overrideIterations) {
        super(jointId);
        this.bodyAId = bodyAId;
        this.bodyBId = bodyBId;

        this.pivotA = pivotInA;
        this.axisA = axisInA;
        this.pivotB = pivotInB;
        this.axisB = axisInB;
        this.useReferenceFrameA = false;

        this.lowerLimit = lowerLimit;
        this.upperLimit = upperLimit;
        this.biasFactor = biasFactor;
        this.limitSoftness = limitSoftness;
        this.relaxationFactor = relaxationFactor;
        this.angularOnlyHinge = angularOnlyHinge;
        this.enableMotor = enableMotor;
        this.motorTargetVelocity = motorTargetVelocity;
        this.maxMotorImpulse = maxMotorImpulse;

        this.collisionBetweenLinkedBodies = collisionBetweenLinkedBodies;
        this.breakingImpulseThreshold = breakingImpulseThreshold;
        this.enabled = enabled;
        this.feedback = feedback;
        this.overrideIterations = overrideIterations;
    }

    @Override
    public String getJointTypeId() {
        return TYPE_ID;
    }

    @Override
    public CompoundTag writeNbt(CompoundTag tag) {
        super.writeNbt(tag);
        // Null axes are skipped rather than written, but every other hinge field is always
        // written. So a tag from this method holds every hinge key, except possibly the two axes.
        if (this.axisA != null) tag.m_128365_("axisA", writeVector3fToNbt(this.axisA));
        if (this.axisB != null) tag.m_128365_("axisB", writeVector3fToNbt(this.axisB));
        tag.m_128379_("useReferenceFrameA", this.useReferenceFrameA);
        tag.m_128350_("lowerLimit", this.lowerLimit);
        tag.m_128350_("upperLimit", this.upperLimit);
        tag.m_128350_("biasFactor", this.biasFactor);
        tag.m_128350_("limitSoftness", this.limitSoftness);
        tag.m_128350_("relaxationFactor", this.relaxationFactor);
        tag.m_128379_("angularOnlyHinge", this.angularOnlyHinge);
        tag.m_128379_("enableMotor", this.enableMotor);
        tag.m_128350_("motorTargetVelocity", this.motorTargetVelocity);
        tag.m_128350_("maxMotorImpulse", this.maxMotorImpulse);
        return tag;
    }

    @Override
    public void readNbt(CompoundTag tag) {
        super.readNbt(tag);
        // 9 = list tag, 5 = float tag
        if (tag.m_128425_("axisA", 9)) this.axisA = readVector3fFromNbt(tag.m_128437_("axisA", 5));
        else this.axisA = Vector3f.UNIT_X.clone();
        if (tag.m_128425_("axisB", 9)) this.axisB = readVector3fFromNbt(tag.m_128437_("axisB", 5));
        else this.axisB = Vector3f.UNIT_X.clone();
        this.useReferenceFrameA = tag.m_128471_("useReferenceFrameA");
        // Limits and motor values are restored exactly as stored, and lowerLimit is not checked
        // against upperLimit here.
        this.lowerLimit = tag.m_128457_("lowerLimit");
        this.upperLimit = tag.m_128457_("upperLimit");
        this.biasFactor = tag.m_128457_("biasFactor");
        this.limitSoftness = tag.m_128457_("limitSoftness");
        this.relaxationFactor = tag.m_128457_("relaxationFactor");
        this.angularOnlyHinge = tag.m_128471_("angularOnlyHinge");
        this.enableMotor = tag.m_128471_("enableMotor");
        this.motorTargetVelocity = tag.m_128457_("motorTargetVelocity");
        this.maxMotorImpulse = tag.m_128457_("maxMotorImpulse");
    }
}
