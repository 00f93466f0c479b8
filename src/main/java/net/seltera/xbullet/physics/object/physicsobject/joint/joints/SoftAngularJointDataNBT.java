/*
 * Holds the data for an angular joint that ties a cluster of a soft body either to a rigid body or
 * to a cluster of a second soft body, and copies that data to and from a CompoundTag. The two full
 * constructors differ only in clusterIndexB: one takes it from the caller, the other fixes it at
 * -1 for a rigid target. writeNbt and readNbt each run the parent's version first and then handle
 * the axis, both cluster indices and cfm, erp and split under keys ending in _sa.
 */
package net.seltera.xbullet.physics.object.physicsobject.joint.joints;

import com.jme3.math.Vector3f;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.seltera.xbullet.physics.object.physicsobject.joint.AbstractJointDataNBT;

public class SoftAngularJointDataNBT extends AbstractJointDataNBT {
    public static final String TYPE_ID = "SoftAngular";

    public Vector3f axis;
    public int clusterIndexA;
    public int clusterIndexB;

    public float cfm;
    public float erp;
    public float split;

    /**
     * Leaves axis null and the numeric fields at 0 until readNbt or direct assignment fills them.
     */
    public SoftAngularJointDataNBT() {
        super();
    }

    public SoftAngularJointDataNBT(UUID jointId) {
        super(jointId);
    }

    public SoftAngularJointDataNBT(UUID jointId, String softBodyAId, int clusterIndexA, String rigidBodyBId,
                                   Vector3f axis, float cfm, float erp, float split,
                                   float breakingImpulseThreshold, boolean enabled) {
        super(jointId);
        this.bodyAId = softBodyAId;
        this.clusterIndexA = clusterIndexA;
        this.bodyBId = rigidBodyBId;
        // -1 marks body B as a rigid body rather than a cluster.
        this.clusterIndexB = -1;
        this.axis = axis;
        this.cfm = cfm;
        this.erp = erp;
        this.split = split;
        // The pivots stay null because this joint is defined by the axis and cluster indices. Both
        // constructors also turn collision between the linked bodies on, turn feedback off and set
        // overrideIterations to -1.
        this.pivotA = null;
        this.pivotB = null;
        this.collisionBetweenLinkedBodies = true;
        this.breakingImpulseThreshold = breakingImpulseThreshold;
        this.enabled = enabled;
        this.feedback = false;
        this.overrideIterations = -1;
    }

    public SoftAngularJointDataNBT(UUID jointId, String softBodyAId, int clusterIndexA, String softBodyBId, int clusterIndexB,
                                   Vector3f axis, float cfm, float erp, float split,
                                   float breakingImpulseThreshold, boolean enabled) {
        super(jointId);
        this.bodyAId = softBodyAId;
        this.clusterIndexA = clusterIndexA;
        this.bodyBId = softBodyBId;
        this.clusterIndexB = clusterIndexB;
        this.axis = axis;
        this.cfm = cfm;
        this.erp = erp;
        this.split = split;
        this.pivotA = null;
        this.pivotB = null;
        this.collisionBetweenLinkedBodies = true;
        this.breakingImpulseThreshold = breakingImpulseThreshold;
        this.enabled = enabled;
        this.feedback = false;
        this.overrideIterations = -1;
    }


    @Override
    public String getJointTypeId() {
        return TYPE_ID;
    }

    @Override
    public CompoundTag writeNbt(CompoundTag tag) {
        super.writeNbt(tag);
        // The _sa suffix keeps these keys apart from the _sl keys that the linear joint data uses
        // for fields with the same names. A null axis is left out of the tag.
        if (axis != null) tag.m_128365_("axis_sa", writeVector3fToNbt(axis));
        tag.m_128405_("clusterIndexA_sa", clusterIndexA);
        tag.m_128405_("clusterIndexB_sa", clusterIndexB);
        tag.m_128350_("cfm_sa", cfm);
        tag.m_128350_("erp_sa", erp);
        tag.m_128350_("split_sa", split);
        return tag;
    }

    @Override
    public void readNbt(CompoundTag tag) {
        super.readNbt(tag);
        // 9 = list tag, 5 = float tag
        this.axis = tag.m_128425_("axis_sa", 9) ? readVector3fFromNbt(tag.m_128437_("axis_sa", 5)) : Vector3f.UNIT_Y.clone();
        this.clusterIndexA = tag.m_128451_("clusterIndexA_sa");
        this.clusterIndexB = tag.m_128451_("clusterIndexB_sa");
        this.cfm = tag.m_128457_("cfm_sa");
        this.erp = tag.m_128457_("erp_sa");
        this.split = tag.m_128457_("split_sa");
    }
}
