/*
 * Stores the parameters of a cone-twist joint (pivots, a rotation frame per body, two swing spans,
 * a twist span and an angular-only flag) and round-trips them through NBT. Instances come from one
 * of three full constructors or from an empty constructor followed by readNbt. The three full
 * constructors cover two bodies with frames, a single body, and two bodies with identity frames.
 * writeNbt and readNbt both call the superclass first, so the shared joint fields are handled
 * before the cone fields, and both sides use the same keys.
 */
package net.seltera.xbullet.physics.object.physicsobject.joint.joints;

import com.jme3.math.Matrix3f;
import com.jme3.math.Vector3f;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.seltera.xbullet.physics.object.physicsobject.joint.AbstractJointDataNBT;

public class ConeJointDataNBT extends AbstractJointDataNBT {
    public static final String TYPE_ID = "Cone";
    public Matrix3f rotA;
    public Matrix3f rotB;
    public float swingSpan1;
    public float swingSpan2;
    public float twistSpan;
    public boolean angularOnly;

    public ConeJointDataNBT() {
        super();
    }

    public ConeJointDataNBT(UUID jointId) {
        super(jointId);
    }

    public ConeJointDataNBT(UUID jointId, String bodyAId, String bodyBId,
                          Vector3f pivotA, Vector3f pivotB,
                          Matrix3f rotA, Matrix3f rotB,
                          float swingSpan1, float swingSpan2, float twistSpan,
                          boolean angularOnly, boolean collisionBetweenLinkedBodies,
                          float breakingImpulseThreshold,
                          boolean enabled, boolean feedback, int overrideIterations) {
        super(jointId);
        this.bodyAId = bodyAId;
        this.bodyBId = bodyBId;
        this.pivotA = pivotA;
        this.pivotB = pivotB;
        this.rotA = rotA;
        this.rotB = rotB;
        this.swingSpan1 = swingSpan1;
        this.swingSpan2 = swingSpan2;
        this.twistSpan = twistSpan;
        this.angularOnly = angularOnly;
        this.collisionBetweenLinkedBodies = collisionBetweenLinkedBodies;
        this.breakingImpulseThreshold = breakingImpulseThreshold;
        this.enabled = enabled;
        this.feedback = feedback;
        this.overrideIterations = overrideIterations;
    }

    /**
     * Single-body form: bodyBId and pivotB are null, and collision between linked bodies is always
     * on. rotB starts as a clone of rotInA rather than the same object, so later edits to rotA do
     * not move rotB. rotInA must be non-null, or the clone call throws a NullPointerException.
     */
    public ConeJointDataNBT(UUID jointId, String bodyAId, Vector3f pivotInA, Matrix3f rotInA,
                          float swingSpan1, float swingSpan2, float twistSpan, boolean angularOnly,
                          float breakingImpulseThreshold,
                          boolean enabled, boolean feedback, int overrideIterations) {
        super(jointId);
        this.bodyAId = bodyAId;
        this.bodyBId = null;
        this.pivotA = pivotInA;
        this.pivotB = null;
        this.rotA = rotInA;
        this.rotB = rotInA.clone();
        this.swingSpan1 = swingSpan1;
        this.swingSpan2 = swingSpan2;
        this.twistSpan = twistSpan;
        this.angularOnly = angularOnly;
        this.collisionBetweenLinkedBodies = true;
        this.breakingImpulseThreshold = breakingImpulseThreshold;
        this.enabled = enabled;
        this.feedback = feedback;
        this.overrideIterations = overrideIterations;
    }


    public ConeJointDataNBT(UUID jointId, String bodyAId, String bodyBId, Vector3f pivotInA, Vector3f pivotInB,
                            float swingSpan1, float swingSpan2, float twistSpan, boolean angularOnly,
                            boolean collisionBetweenLinkedBodies, float breakingImpulseThreshold,
                            boolean enabled, boolean feedback, int overrideIterations) {
        super(jointId);
        this.bodyAId = bodyAId;
        this.bodyBId = bodyBId;
        this.pivotA = pivotInA;
        this.pivotB = pivotInB;
        // Initialize with default identity matrices, as rotations are not provided by this signature
        this.rotA = new Matrix3f();
        this.rotB = new Matrix3f();
        this.swingSpan1 = swingSpan1;
        this.swingSpan2 = swingSpan2;
        this.twistSpan = twistSpan;
        this.angularOnly = angularOnly;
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
        // A null matrix is left out of the tag, and readNbt puts an identity matrix in its place.
        // So a rotA of null that is written and read back returns as identity, not null.
        if (this.rotA != null) tag.m_128365_("rotA", writeMatrix3fToNbt(this.rotA));
        if (this.rotB != null) tag.m_128365_("rotB", writeMatrix3fToNbt(this.rotB));
        // The spans are stored as plain floats with no range check, so whatever value the fields
        // hold is written as is.
        tag.m_128350_("swingSpan1", this.swingSpan1);
        tag.m_128350_("swingSpan2", this.swingSpan2);
        tag.m_128350_("twistSpan", this.twistSpan);
        tag.m_128379_("angularOnly", this.angularOnly);
        return tag;
    }

    @Override
    public void readNbt(CompoundTag tag) {
        super.readNbt(tag);
        // 9 = list tag, 5 = float tag
        if (tag.m_128425_("rotA", 9)) this.rotA = readMatrix3fFromNbt(tag.m_128437_("rotA", 5));
        else this.rotA = new Matrix3f();
        if (tag.m_128425_("rotB", 9)) this.rotB = readMatrix3fFromNbt(tag.m_128437_("rotB", 5));
        else this.rotB = new Matrix3f();
        this.swingSpan1 = tag.m_128457_("swingSpan1");
        this.swingSpan2 = tag.m_128457_("swingSpan2");
        this.twistSpan = tag.m_128457_("twistSpan");
        this.angularOnly = tag.m_128471_("angularOnly");
    }
}
