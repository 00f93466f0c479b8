/*
 * Stores a six-degree-of-freedom joint: pivots, a rotation matrix per end, a rotation order kept
 * as its enum name, and a nested MotorSettingsDataNBT, all saved to and loaded from NBT. Because
 * the order is held as a String, any stored text can be kept, and getRotationOrderEnum turns it
 * back into a RotationOrder. motorSettings is non-null after every constructor and every readNbt.
 * Its own writeNbt and readNbt run inside this class's tag under one compound key.
 */
package net.seltera.xbullet.physics.object.physicsobject.joint.joints;

import com.jme3.bullet.RotationOrder;
import com.jme3.math.Matrix3f;
import com.jme3.math.Vector3f;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.seltera.xbullet.physics.object.physicsobject.joint.AbstractJointDataNBT;
import net.seltera.xbullet.physics.object.physicsobject.joint.motor.MotorSettingsDataNBT;

public class New6DofDataNBT extends AbstractJointDataNBT {
    public static final String TYPE_ID = "New6Dof";
    public Matrix3f rotA;
    public Matrix3f rotB;
    public String rotationOrderStr;
    public MotorSettingsDataNBT motorSettings;

    public New6DofDataNBT() {
        super();
        this.motorSettings = new MotorSettingsDataNBT();
    }

    public New6DofDataNBT(UUID jointId) {
        super(jointId);
        this.motorSettings = new MotorSettingsDataNBT();
    }

    /**
     * Single-body form: bodyAId is null, the A slots hold the world-space pivot and rotation, and
     * the B slots hold the pivot and rotation local to body B. Collision between linked bodies is
     * forced on. rotationOrder must be non-null, because name() is called on it.
     */
    public New6DofDataNBT(UUID jointId, String bodyBId,
                          Vector3f pivotInB, Vector3f pivotInWorld,
                          Matrix3f rotInB, Matrix3f rotInWorld,
                          RotationOrder rotationOrder, MotorSettingsDataNBT motorSettings,
                          float breakingImpulseThreshold,
                          boolean enabled, boolean feedback, int overrideIterations) {
        super(jointId);
        this.bodyAId = null;
        this.bodyBId = bodyBId;

        this.pivotA = pivotInWorld;
        this.pivotB = pivotInB;

        this.rotA = rotInWorld;
        this.rotB = rotInB;

        this.rotationOrderStr = rotationOrder.name();
        // A null motorSettings argument is replaced by a default instance, so callers may pass
        // null to get default motor settings.
        this.motorSettings = (motorSettings != null) ? motorSettings : new MotorSettingsDataNBT();

        this.collisionBetweenLinkedBodies = true;
        this.breakingImpulseThreshold = breakingImpulseThreshold;
        this.enabled = enabled;
        this.feedback = feedback;
        this.overrideIterations = overrideIterations;
    }


    public New6DofDataNBT(UUID jointId, String bodyAId, String bodyBId,
                          Vector3f pivotInA, Vector3f pivotInB,
                          Matrix3f rotInA, Matrix3f rotInB,
                          RotationOrder rotationOrder, MotorSettingsDataNBT motorSettings,
                          boolean collisionBetweenLinkedBodies, float breakingImpulseThreshold,
                          boolean enabled, boolean feedback, int overrideIterations) {
        super(jointId);
        this.bodyAId = bodyAId;
        this.bodyBId = bodyBId;

        this.pivotA = pivotInA;
        this.pivotB = pivotInB;

        this.rotA = rotInA;
        this.rotB = rotInB;

        this.rotationOrderStr = rotationOrder.name();
        this.motorSettings = (motorSettings != null) ? motorSettings : new MotorSettingsDataNBT();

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

    /**
     * Falls back to XYZ when the stored name is null or matches no RotationOrder constant. So a
     * bad stored value never reaches the caller as an exception.
     */
    public com.jme3.bullet.RotationOrder getRotationOrderEnum() {
        try {
            return com.jme3.bullet.RotationOrder.valueOf(rotationOrderStr);
        } catch (IllegalArgumentException | NullPointerException e) {
            return com.jme3.bullet.RotationOrder.XYZ;
        }
    }

    @Override
    public CompoundTag writeNbt(CompoundTag tag) {
        super.writeNbt(tag);
        if (this.rotA != null) tag.m_128365_("rotA", writeMatrix3fToNbt(this.rotA));
        if (this.rotB != null) tag.m_128365_("rotB", writeMatrix3fToNbt(this.rotB));
        // A null order is written as the name of XYZ, which matches the fallback in
        // getRotationOrderEnum.
        tag.m_128359_("rotationOrderStr", this.rotationOrderStr != null ? this.rotationOrderStr : RotationOrder.XYZ.name());

        // The motor compound is always written, and it is empty when motorSettings is null. So the
        // key is present in every tag this method produces.
        CompoundTag motorTag = new CompoundTag();
        if (this.motorSettings != null) {
            this.motorSettings.writeNbt(motorTag);
        }
        tag.m_128365_("motorSettings_new6dof", motorTag);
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

        this.rotationOrderStr = tag.m_128461_("rotationOrderStr");

        // 10 = compound tag
        if (tag.m_128425_("motorSettings_new6dof", 10)) {
            this.motorSettings = new MotorSettingsDataNBT();
            this.motorSettings.readNbt(tag.m_128469_("motorSettings_new6dof"));
        } else {
            this.motorSettings = new MotorSettingsDataNBT();
        }
    }
}
