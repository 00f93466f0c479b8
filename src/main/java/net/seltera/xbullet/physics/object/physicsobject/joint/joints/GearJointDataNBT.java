/*
 * Keeps a gear joint's two body ids, one rotation axis per body and the ratio between them. These
 * are copied to and from NBT after the shared joint fields handled by AbstractJointDataNBT.
 */
package net.seltera.xbullet.physics.object.physicsobject.joint.joints;

import com.jme3.math.Vector3f;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.seltera.xbullet.physics.object.physicsobject.joint.AbstractJointDataNBT;

public class GearJointDataNBT extends AbstractJointDataNBT {
    public static final String TYPE_ID = "Gear";
    public Vector3f axisA;
    public Vector3f axisB;
    public float ratio;

    public GearJointDataNBT() { super(); }
    public GearJointDataNBT(UUID jointId) { super(jointId); }

    public GearJointDataNBT(UUID jointId, String bodyAId, String bodyBId,
                            Vector3f axisInA, Vector3f axisInB, float ratio,
                            boolean collisionBetweenLinkedBodies, float breakingImpulseThreshold,
                            boolean enabled, boolean feedback, int overrideIterations) {
        super(jointId);
        this.bodyAId = bodyAId;
        this.bodyBId = bodyBId;
        // A gear joint is described by its axes only, so both pivots are set to fresh zero
        // vectors. Cloning keeps later writes to pivotA or pivotB from changing the shared
        // Vector3f.ZERO constant.
        this.pivotA = Vector3f.ZERO.clone();
        this.pivotB = Vector3f.ZERO.clone();
        this.axisA = axisInA;
        this.axisB = axisInB;
        this.ratio = ratio;
        this.collisionBetweenLinkedBodies = collisionBetweenLinkedBodies;
        this.breakingImpulseThreshold = breakingImpulseThreshold;
        this.enabled = enabled;
        this.feedback = feedback;
        this.overrideIterations = overrideIterations;
    }

    @Override
    public String getJointTypeId() { return TYPE_ID; }

    @Override
    public CompoundTag writeNbt(CompoundTag tag) {
        super.writeNbt(tag);
        // A null axis is omitted from the tag and comes back as UNIT_X on read. For example, an
        // axisA of null that is saved and reloaded becomes (1, 0, 0).
        if (this.axisA != null) tag.m_128365_("axisA", writeVector3fToNbt(this.axisA));
        if (this.axisB != null) tag.m_128365_("axisB", writeVector3fToNbt(this.axisB));
        tag.m_128350_("ratio", this.ratio);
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
        this.ratio = tag.m_128457_("ratio");
    }
}
