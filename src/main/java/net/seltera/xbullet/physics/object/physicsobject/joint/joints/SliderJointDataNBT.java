/*
 * Holds every setting needed to rebuild a slider joint and copies it to and from a CompoundTag.
 * The fields are filled in one of two ways: by the full constructor, or by the no-argument or UUID
 * constructor followed by readNbt. writeNbt stores the parent's base joint data first, then this
 * joint's rotation frames, limits, soft-constraint terms and motor settings, each under a key
 * equal to its field name. readNbt reads the same keys back in the same order, so any new field
 * needs a matching entry in both methods.
 */
package net.seltera.xbullet.physics.object.physicsobject.joint.joints;

import com.jme3.math.Matrix3f;
import com.jme3.math.Vector3f;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.seltera.xbullet.physics.object.physicsobject.joint.AbstractJointDataNBT;

/**
 * Contains all data required to re-create a SliderJoint.
 */
public class SliderJointDataNBT extends AbstractJointDataNBT {
    /**
     * Returned unchanged by getJointTypeId as the identifier of this joint type.
     */
    public static final String TYPE_ID = "Slider";

    /**
     * Rotation frames for body A and body B. The short constructors leave them null until readNbt
     * or direct assignment sets them.
     */
    public Matrix3f rotA;
    public Matrix3f rotB;
    public boolean useLinearReferenceFrameA;
    public float lowerLinLimit, upperLinLimit;
    public float lowerAngLimit, upperAngLimit;

    // SoftConstraints
    public float softnessDirLin, softnessDirAng;
    /**
     * No constructor sets any of the soft-constraint values below, so each starts at the Java
     * default 0 and changes only by direct assignment or readNbt.
     */
    public float softnessLimLin, softnessLimAng;
    public float softnessOrthoLin, softnessOrthoAng;
    public float restitutionDirLin, restitutionDirAng;
    public float restitutionLimLin, restitutionLimAng;
    public float restitutionOrthoLin, restitutionOrthoAng;
    public float dampingDirLin, dampingDirAng;
    public float dampingLimLin, dampingLimAng;
    public float dampingOrthoLin, dampingOrthoAng;

    // Motors
    public boolean poweredLinMotor;
    /**
     * The motor settings likewise start at false and 0 unless they are assigned or read from a
     * tag.
     */
    public float targetLinMotorVelocity;
    public float maxLinMotorForce;
    public boolean poweredAngMotor;
    public float targetAngMotorVelocity;
    public float maxAngMotorForce;

    /**
     * Sets nothing beyond the base class, so rotA and rotB stay null and every limit stays 0 until
     * readNbt runs.
     */
    public SliderJointDataNBT() {
        super();
    }

    public SliderJointDataNBT(UUID jointId) {
        super(jointId);
    }

    /**
     * The pivot vectors and rotation matrices are stored by reference, not copied, so later
     * changes to the caller's objects also change this data.
     */
    public SliderJointDataNBT(UUID jointId, String bodyAId, String bodyBId, Vector3f pivotInA, Vector3f pivotInB,
                              Matrix3f rotInA, Matrix3f rotInB, boolean useLinearReferenceFrameA,
                              boolean collisionBetweenLinkedBodies, float breakingImpulseThreshold, boolean enabled,
                              boolean feedback, int overrideIterations) {
        super(jointId);
        this.bodyAId = bodyAId;
        this.bodyBId = bodyBId;
        this.pivotA = pivotInA;
        this.pivotB = pivotInB;
        this.rotA = rotInA;
        this.rotB = rotInB;
        this.useLinearReferenceFrameA = useLinearReferenceFrameA;
        // The limits are not taken from the caller: the linear and the angular pair are both set
        // with lower 1 above upper -1.
        this.lowerLinLimit = 1.0f;
        this.upperLinLimit = -1.0f;
        this.lowerAngLimit = 1.0f;
        this.upperAngLimit = -1.0f;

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
        // The base fields go into the same tag first, so the keys written below must not reuse any
        // name the parent writes.
        super.writeNbt(tag);
        // A null rotation is left out of the tag rather than written, and readNbt then supplies a
        // fresh matrix for the missing key.
        if (rotA != null) tag.m_128365_("rotA", writeMatrix3fToNbt(rotA));
        if (rotB != null) tag.m_128365_("rotB", writeMatrix3fToNbt(rotB));
        tag.m_128379_("useLinearReferenceFrameA", useLinearReferenceFrameA);
        tag.m_128350_("lowerLinLimit", lowerLinLimit);
        tag.m_128350_("upperLinLimit", upperLinLimit);
        tag.m_128350_("lowerAngLimit", lowerAngLimit);
        tag.m_128350_("upperAngLimit", upperAngLimit);
        tag.m_128350_("softnessDirLin", softnessDirLin);
        tag.m_128350_("softnessDirAng", softnessDirAng);
        tag.m_128350_("softnessLimLin", softnessLimLin);
        tag.m_128350_("softnessLimAng", softnessLimAng);
        tag.m_128350_("softnessOrthoLin", softnessOrthoLin);
        tag.m_128350_("softnessOrthoAng", softnessOrthoAng);
        tag.m_128350_("restitutionDirLin", restitutionDirLin);
        tag.m_128350_("restitutionDirAng", restitutionDirAng);
        tag.m_128350_("restitutionLimLin", restitutionLimLin);
        tag.m_128350_("restitutionLimAng", restitutionLimAng);
        tag.m_128350_("restitutionOrthoLin", restitutionOrthoLin);
        tag.m_128350_("restitutionOrthoAng", restitutionOrthoAng);
        tag.m_128350_("dampingDirLin", dampingDirLin);
        tag.m_128350_("dampingDirAng", dampingDirAng);
        tag.m_128350_("dampingLimLin", dampingLimLin);
        tag.m_128350_("dampingLimAng", dampingLimAng);
        tag.m_128350_("dampingOrthoLin", dampingOrthoLin);
        tag.m_128350_("dampingOrthoAng", dampingOrthoAng);
        tag.m_128379_("poweredLinMotor", poweredLinMotor);
        tag.m_128350_("targetLinMotorVelocity", targetLinMotorVelocity);
        tag.m_128350_("maxLinMotorForce", maxLinMotorForce);
        tag.m_128379_("poweredAngMotor", poweredAngMotor);
        tag.m_128350_("targetAngMotorVelocity", targetAngMotorVelocity);
        tag.m_128350_("maxAngMotorForce", maxAngMotorForce);
        return tag;
    }

    @Override
    public void readNbt(CompoundTag tag) {
        // The base fields are read first, in the same order writeNbt wrote them.
        super.readNbt(tag);
        // 9 = list tag, 5 = float tag
        this.rotA = tag.m_128425_("rotA", 9) ? readMatrix3fFromNbt(tag.m_128437_("rotA", 5)) : new Matrix3f();
        this.rotB = tag.m_128425_("rotB", 9) ? readMatrix3fFromNbt(tag.m_128437_("rotB", 5)) : new Matrix3f();
        this.useLinearReferenceFrameA = tag.m_128471_("useLinearReferenceFrameA");
        this.lowerLinLimit = tag.m_128457_("lowerLinLimit");
        this.upperLinLimit = tag.m_128457_("upperLinLimit");
        this.lowerAngLimit = tag.m_128457_("lowerAngLimit");
        this.upperAngLimit = tag.m_128457_("upperAngLimit");
        this.softnessDirLin = tag.m_128457_("softnessDirLin");
        this.softnessDirAng = tag.m_128457_("softnessDirAng");
        this.softnessLimLin = tag.m_128457_("softnessLimLin");
        this.softnessLimAng = tag.m_128457_("softnessLimAng");
        this.softnessOrthoLin = tag.m_128457_("softnessOrthoLin");
        this.softnessOrthoAng = tag.m_128457_("softnessOrthoAng");
        this.restitutionDirLin = tag.m_128457_("restitutionDirLin");
        this.restitutionDirAng = tag.m_128457_("restitutionDirAng");
        this.restitutionLimLin = tag.m_128457_("restitutionLimLin");
        this.restitutionLimAng = tag.m_128457_("restitutionLimAng");
        this.restitutionOrthoLin = tag.m_128457_("restitutionOrthoLin");
        this.restitutionOrthoAng = tag.m_128457_("restitutionOrthoAng");
        this.dampingDirLin = tag.m_128457_("dampingDirLin");
        this.dampingDirAng = tag.m_128457_("dampingDirAng");
        this.dampingLimLin = tag.m_128457_("dampingLimLin");
        this.dampingLimAng = tag.m_128457_("dampingLimAng");
        this.dampingOrthoLin = tag.m_128457_("dampingOrthoLin");
        this.dampingOrthoAng = tag.m_128457_("dampingOrthoAng");
        this.poweredLinMotor = tag.m_128471_("poweredLinMotor");
        this.targetLinMotorVelocity = tag.m_128457_("targetLinMotorVelocity");
        this.maxLinMotorForce = tag.m_128457_("maxLinMotorForce");
        this.poweredAngMotor = tag.m_128471_("poweredAngMotor");
        this.targetAngMotorVelocity = tag.m_128457_("targetAngMotorVelocity");
        this.maxAngMotorForce = tag.m_128457_("maxAngMotorForce");
    }
}
