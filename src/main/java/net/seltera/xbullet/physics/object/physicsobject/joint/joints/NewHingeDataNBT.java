/*
 * Holds the settings of a hinge joint placed by one anchor point and two axes, plus a nested motor
 * settings object, and converts them to and from an NBT compound. The base class handles the
 * common fields, and writeNbt and readNbt call it first before writing or reading the hinge keys.
 * The two methods must agree on key names and tag types. Every constructor and every readNbt call
 * leaves the motor settings non-null.
 */
package net.seltera.xbullet.physics.object.physicsobject.joint.joints;

import com.jme3.math.Vector3f;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.seltera.xbullet.physics.object.physicsobject.joint.AbstractJointDataNBT;
import net.seltera.xbullet.physics.object.physicsobject.joint.motor.MotorSettingsDataNBT;

public class NewHingeDataNBT extends AbstractJointDataNBT {
    public static final String TYPE_ID = "NewHinge";

    /**
     * The two short constructors leave these vectors null. readNbt then replaces each missing one
     * with zero, unit X or unit Y.
     */
    public Vector3f anchor;
    public Vector3f axis1;
    public Vector3f axis2;
    public MotorSettingsDataNBT newHingeUnderlyingMotorSettings;

    public NewHingeDataNBT() {
        super();
        this.newHingeUnderlyingMotorSettings = new MotorSettingsDataNBT();
    }

    public NewHingeDataNBT(UUID jointId) {
        super(jointId);
        this.newHingeUnderlyingMotorSettings = new MotorSettingsDataNBT();
    }

    /**
     * Full form. Unlike the single-body joint classes, this one takes the collision flag between
     * the linked bodies from the caller.
     */
    public NewHingeDataNBT(UUID jointId, String bodyAId, String bodyBId,
                           Vector3f anchor, Vector3f axis1, Vector3f axis2,
                           MotorSettingsDataNBT newMotorSettings,
                           boolean collisionEnabled, float breakingImpulseThreshold,
                           boolean enabled, boolean feedbackEnabled, int overrideNumSolverIterations) {
        super(jointId);
        this.bodyAId = bodyAId;
        this.bodyBId = bodyBId;
        this.anchor = anchor;
        this.axis1 = axis1;
        this.axis2 = axis2;
        // The hinge is placed by anchor and axes rather than by the inherited pivots, so both
        // pivots are explicitly set to null.
        this.pivotA = null;
        this.pivotB = null;
        // A null motor argument gets a fresh default instance, so callers reading the field never
        // see null.
        this.newHingeUnderlyingMotorSettings = newMotorSettings != null ? newMotorSettings : new MotorSettingsDataNBT();
        this.collisionBetweenLinkedBodies = collisionEnabled;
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
        // Null vectors are skipped rather than written, so on the next load readNbt's defaults
        // take their place.
        if (this.anchor != null) tag.m_128365_("anchor", writeVector3fToNbt(this.anchor));
        if (this.axis1 != null) tag.m_128365_("axis1", writeVector3fToNbt(this.axis1));
        if (this.axis2 != null) tag.m_128365_("axis2", writeVector3fToNbt(this.axis2));

        // The motor entry is always written, as an empty compound when the settings are null, so
        // the key is present after every save.
        CompoundTag motorTag = new CompoundTag();
        if (this.newHingeUnderlyingMotorSettings != null) this.newHingeUnderlyingMotorSettings.writeNbt(motorTag);
        tag.m_128365_("newHingeMotorSettings", motorTag);

        return tag;
    }

    @Override
    public void readNbt(CompoundTag tag) {
        super.readNbt(tag);
        // 9 = list tag, 5 = float tag, 10 = compound tag
        if (tag.m_128425_("anchor", 9)) this.anchor = readVector3fFromNbt(tag.m_128437_("anchor", 5)); else this.anchor = new Vector3f();
        // Cloning keeps the shared UNIT_X and UNIT_Y constants from being changed through this
        // field later.
        if (tag.m_128425_("axis1", 9)) this.axis1 = readVector3fFromNbt(tag.m_128437_("axis1", 5)); else this.axis1 = Vector3f.UNIT_X.clone();
        if (tag.m_128425_("axis2", 9)) this.axis2 = readVector3fFromNbt(tag.m_128437_("axis2", 5)); else this.axis2 = Vector3f.UNIT_Y.clone();

        // A new instance is made in both branches, so motor settings from an earlier read never
        // carry over into this one.
        if (tag.m_128425_("newHingeMotorSettings", 10)) {
            this.newHingeUnderlyingMotorSettings = new MotorSettingsDataNBT();
            this.newHingeUnderlyingMotorSettings.readNbt(tag.m_128469_("newHingeMotorSettings"));
        } else {
            this.newHingeUnderlyingMotorSettings = new MotorSettingsDataNBT();
        }
    }
}
