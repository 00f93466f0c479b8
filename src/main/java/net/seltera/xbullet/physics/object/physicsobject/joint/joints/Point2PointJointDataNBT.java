/*
 * Holds the settings of a point-to-point joint and converts them to and from an NBT compound. The
 * base class keeps the common fields, and this class adds damping, impulse clamp and tau. writeNbt
 * always stores these three as floats, and readNbt reads them back under the same keys. Two
 * constructors tie body A to the world, with body B null and collision between linked bodies set
 * true. A third links two bodies and takes the collision flag from the caller.
 */
package net.seltera.xbullet.physics.object.physicsobject.joint.joints;

import com.jme3.math.Vector3f;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.seltera.xbullet.physics.object.physicsobject.joint.AbstractJointDataNBT;

public class Point2PointJointDataNBT extends AbstractJointDataNBT {
    public static final String TYPE_ID = "Point2Point";

    /**
     * These three solver values are left at zero by the two short constructors, since Java zeroes
     * float fields.
     */
    public float p2pDamping;
    public float impulseClamp;
    public float tau;

    public Point2PointJointDataNBT() {
        super();

    }

    public Point2PointJointDataNBT(UUID jointId) {
        super(jointId);

    }

    /**
     * Single-body form without a world pivot: pivotB stays null, so only body A's local pivot is
     * recorded.
     */
    public Point2PointJointDataNBT(UUID jointId, String bodyAId,
                                   Vector3f pivotInA, float damping, float impulseClamp, float tau,
                                   float breakingImpulseThreshold, boolean enabled, boolean feedbackEnabled,
                                   int overrideNumSolverIterations) {
        super(jointId);
        this.bodyAId = bodyAId;
        this.bodyBId = null;
        this.pivotA = pivotInA;
        this.pivotB = null;
        this.p2pDamping = damping;
        this.impulseClamp = impulseClamp;
        this.tau = tau;
        // With body B null, collision is set true here rather than taken from a parameter.
        this.collisionBetweenLinkedBodies = true;
        this.breakingImpulseThreshold = breakingImpulseThreshold;
        this.enabled = enabled;
        this.feedback = feedbackEnabled;
        this.overrideIterations = overrideNumSolverIterations;
    }

    /**
     * Single-body form that also records the pivot's position in world space. It goes into pivotB,
     * because this form has no body B.
     */
    public Point2PointJointDataNBT(UUID jointId, String bodyAId,
                                   Vector3f pivotInA, Vector3f pivotInWorld, float damping, float impulseClamp, float tau,
                                   float breakingImpulseThreshold, boolean enabled, boolean feedbackEnabled,
                                   int overrideNumSolverIterations) {
        super(jointId);
        this.bodyAId = bodyAId;
        this.bodyBId = null;
        this.pivotA = pivotInA;
        this.pivotB = pivotInWorld;
        this.p2pDamping = damping;
        this.impulseClamp = impulseClamp;
        this.tau = tau;
        this.collisionBetweenLinkedBodies = true;
        this.breakingImpulseThreshold = breakingImpulseThreshold;
        this.enabled = enabled;
        this.feedback = feedbackEnabled;
        this.overrideIterations = overrideNumSolverIterations;
    }

    /**
     * Two-body form: both ids, both local pivots and the collision flag come from the caller.
     */
    public Point2PointJointDataNBT(UUID jointId, String bodyAId, String bodyBId,
                                   Vector3f pivotInA, Vector3f pivotInB, float damping, float impulseClamp, float tau,
                                   boolean collisionBetweenLinkedBodies, float breakingImpulseThreshold,
                                   boolean enabled, boolean feedbackEnabled,
                                   int overrideNumSolverIterations) {
        super(jointId);
        this.bodyAId = bodyAId;
        this.bodyBId = bodyBId;
        this.pivotA = pivotInA;
        this.pivotB = pivotInB;
        this.p2pDamping = damping;
        this.impulseClamp = impulseClamp;
        this.tau = tau;
        this.collisionBetweenLinkedBodies = collisionBetweenLinkedBodies;
        this.breakingImpulseThreshold = breakingImpulseThreshold;
        this.enabled = enabled;
        this.feedback = feedbackEnabled;
        this.overrideIterations = overrideNumSolverIterations;
    }

    @Override
    public String getJointTypeId() {
        return TYPE_ID;
    }

    @Override
    public CompoundTag writeNbt(CompoundTag tag) {
        super.writeNbt(tag);
        // All three floats are written every time, even when zero, so these keys are always
        // present after a save.
        tag.m_128350_("p2pDamping", p2pDamping);
        tag.m_128350_("impulseClamp", impulseClamp);
        tag.m_128350_("tau", tau);
        return tag;
    }

    @Override
    public void readNbt(CompoundTag tag) {
        super.readNbt(tag);
        // The keys here must match those in writeNbt exactly, or a saved value would not be read
        // back.
        this.p2pDamping = tag.m_128457_("p2pDamping");
        this.impulseClamp = tag.m_128457_("impulseClamp");
        this.tau = tag.m_128457_("tau");
    }
}
