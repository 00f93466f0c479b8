/*
 * Holds the saved form of a joint that pins one node of a soft body (body A, chosen by index) to a
 * pivot on a rigid body B, and copies it to and from an NBT compound. The shared joint fields go
 * through AbstractJointDataNBT first, then the three anchor fields follow, using the same keys for
 * writing and reading.
 */
package net.seltera.xbullet.physics.object.physicsobject.joint.joints;

import com.jme3.math.Vector3f;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.seltera.xbullet.physics.object.physicsobject.joint.AbstractJointDataNBT;

public class AnchorDataNBT extends AbstractJointDataNBT {
    public static final String TYPE_ID = "Anchor";
    public int nodeIndexA;
    public boolean allowCollisionsAnchor;
    public float influence;

    public AnchorDataNBT() { }

    public AnchorDataNBT(UUID jointId) {
        super(jointId);
    }

    /**
     * Only pivotB is set here; pivotA stays as the superclass constructor leaves it, because body
     * A is located by nodeIndexA. Collision between linked bodies is forced on, feedback is forced
     * off and overrideIterations is set to -1, whatever the caller wants.
     */
    public AnchorDataNBT(UUID jointId, String softBodyAId, int nodeIndexA,
                       String rigidBodyBId, Vector3f pivotInRigidB,
                       boolean allowCollisionsAnchor, float influence,
                       boolean enabled, float breakingImpulseThreshold) {
        super(jointId);
        this.bodyAId = softBodyAId;
        this.nodeIndexA = nodeIndexA;
        this.bodyBId = rigidBodyBId;
        this.pivotB = pivotInRigidB;
        this.allowCollisionsAnchor = allowCollisionsAnchor;
        this.influence = influence;
        this.collisionBetweenLinkedBodies = true;
        this.enabled = enabled;
        this.breakingImpulseThreshold = breakingImpulseThreshold;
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
        tag.m_128405_("nodeIndexA", nodeIndexA);
        tag.m_128379_("allowCollisionsAnchor", allowCollisionsAnchor);
        tag.m_128350_("influence", influence);
        return tag;
    }

    @Override
    public void readNbt(CompoundTag tag) {
        super.readNbt(tag);
        this.nodeIndexA = tag.m_128451_("nodeIndexA");
        this.allowCollisionsAnchor = tag.m_128471_("allowCollisionsAnchor");
        this.influence = tag.m_128457_("influence");
    }
}
