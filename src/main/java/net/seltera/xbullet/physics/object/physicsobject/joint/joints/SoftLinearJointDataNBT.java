/*
 * Holds the data for a linear joint that pins a cluster of a soft body at a location, either to a
 * rigid body or to a cluster of a second soft body, and copies that data to and from a
 * CompoundTag. The Soft-to-Rigid constructor fixes clusterIndexB at -1, while the Soft-to-Soft one
 * takes it from the caller. Apart from that, both constructors set the same base defaults.
 * writeNbt and readNbt run the parent's version first, then handle location, the cluster indices
 * and cfm, erp and split under keys ending in _sl.
 */
package net.seltera.xbullet.physics.object.physicsobject.joint.joints;

import com.jme3.math.Vector3f;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.seltera.xbullet.physics.object.physicsobject.joint.AbstractJointDataNBT;

/**
 * Contains all data required to re-create a SoftLinearJoint.
 */
public class SoftLinearJointDataNBT extends AbstractJointDataNBT {
    public static final String TYPE_ID = "SoftLinear";

    /**
     * Holds the caller's vector by reference, not a copy. It is null after the short constructors
     * until readNbt runs.
     */
    public Vector3f location;
    public int clusterIndexA;   // Der Cluster-Index im Soft Body A
    public int clusterIndexB;   // Der Cluster-Index im Soft Body B (-1 bei Rigid Body)

    public float cfm;
    public float erp;
    public float split;

    /**
     * Neither short constructor sets location or the cluster indices, so they stay null and 0
     * until readNbt or direct assignment.
     */
    public SoftLinearJointDataNBT() { super(); }
    public SoftLinearJointDataNBT(UUID jointId) { super(jointId); }

    /**
     * Full constructor for SoftLinear Joint (Soft-to-Rigid).
     * Used by Soft-to-Rigid linkage.
     */
    public SoftLinearJointDataNBT(UUID jointId, String softBodyAId, int clusterIndexA,
                                  String rigidBodyBId, Vector3f location,
                                  float cfm, float erp, float split,
                                  float breakingImpulseThreshold, boolean enabled) {
        super(jointId);
        this.bodyAId = softBodyAId;
        this.clusterIndexA = clusterIndexA;
        this.bodyBId = rigidBodyBId;
        this.clusterIndexB = -1; // Indicating Rigid Body target
        this.location = location;
        this.cfm = cfm;
        this.erp = erp;
        this.split = split;
        // Standard configs
        this.pivotA = null;
        // In both constructors collision stays on, feedback stays off and overrideIterations is
        // -1, whatever the caller passes.
        this.pivotB = null;
        this.collisionBetweenLinkedBodies = true;
        this.breakingImpulseThreshold = breakingImpulseThreshold;
        this.enabled = enabled;
        this.feedback = false;
        this.overrideIterations = -1;
    }

    /**
     * Full constructor for SoftLinear Joint (Soft-to-Soft).
     * Used by Soft-to-Soft linkage.
     */
    public SoftLinearJointDataNBT(UUID jointId, String softBodyAId, int clusterIndexA,
                                  String softBodyBId, int clusterIndexB, Vector3f location,
                                  float cfm, float erp, float split,
                                  float breakingImpulseThreshold, boolean enabled) {
        // Matches the Soft-to-Rigid constructor except that clusterIndexB comes from the caller
        // instead of being fixed at -1.
        super(jointId);
        this.bodyAId = softBodyAId;
        this.clusterIndexA = clusterIndexA;
        this.bodyBId = softBodyBId;
        this.clusterIndexB = clusterIndexB;
        this.location = location;
        this.cfm = cfm;
        this.erp = erp;
        this.split = split;
        // Standard configs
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
        // The base data is written first, then this joint's fields under keys ending in _sl; a
        // null location is left out of the tag.
        super.writeNbt(tag);
        if (location != null) tag.m_128365_("location_sl", writeVector3fToNbt(location));
        tag.m_128405_("clusterIndexA_sl", clusterIndexA);
        tag.m_128405_("clusterIndexB_sl", clusterIndexB);
        tag.m_128350_("cfm_sl", cfm);
        tag.m_128350_("erp_sl", erp);
        tag.m_128350_("split_sl", split);
        return tag;
    }

    @Override
    public void readNbt(CompoundTag tag) {
        super.readNbt(tag);
        // 9 = list tag, 5 = float tag
        this.location = tag.m_128425_("location_sl", 9) ? readVector3fFromNbt(tag.m_128437_("location_sl", 5)) : new Vector3f();
        // The indices are read from the same keys writeNbt used, so a -1 marking a rigid body B is
        // restored as written.
        this.clusterIndexA = tag.m_128451_("clusterIndexA_sl");
        this.clusterIndexB = tag.m_128451_("clusterIndexB_sl");
        this.cfm = tag.m_128457_("cfm_sl");
        this.erp = tag.m_128457_("erp_sl");
        this.split = tag.m_128457_("split_sl");
    }
}
