/*
 * Base for joint descriptions that can be saved to NBT. It holds the two body ids, their pivots
 * and the shared solver settings, and copies them to and from a CompoundTag. writeNbt stores the
 * subclass's getJointTypeId under JOINT_TYPE_ID_TAG, and readNbt does not read that key back. The
 * static helpers store vectors, quaternions and 3x3 matrices as float lists, and read them back
 * only when the list has exactly the expected length and float elements; any other list gives
 * null.
 */
package net.seltera.xbullet.physics.object.physicsobject.joint;

import com.jme3.math.Matrix3f;
import com.jme3.math.Quaternion;
import com.jme3.math.Vector3f;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.ListTag;

public abstract class AbstractJointDataNBT {
    public static final String JOINT_TYPE_ID_TAG = "XBulletJointTypeID";

    protected UUID jointId;
    protected String bodyAId;
    protected String bodyBId;
    protected Vector3f pivotA;
    protected Vector3f pivotB;

    protected boolean collisionBetweenLinkedBodies = true;
    /**
     * Defaults to positive infinity, which no finite impulse can exceed.
     */
    protected float breakingImpulseThreshold = Float.POSITIVE_INFINITY;

    protected boolean enabled = true;

    protected boolean feedback = false;

    /**
     * Defaults to -1 and is saved and loaded as a plain int.
     */
    protected int overrideIterations = -1;

    public AbstractJointDataNBT() {
        // The random id is replaced by readNbt when the tag holds a jointDataId.
        this.jointId = UUID.randomUUID();
    }

    public AbstractJointDataNBT(UUID jointId) {
        this.jointId = jointId;
    }

    public UUID getJointId() {
        return jointId;
    }

    public String getBodyAId() {
        return bodyAId;
    }

    public String getBodyBId() {
        return bodyBId;
    }

    public Vector3f getPivotA() {
        // A clone is returned so that callers cannot change the stored pivot through the result.
        return pivotA != null ? pivotA.clone() : null;
    }

    public Vector3f getPivotB() {
        return pivotB != null ? pivotB.clone() : null;
    }

    public boolean isCollisionBetweenLinkedBodies() {
        return collisionBetweenLinkedBodies;
    }

    public float getBreakingImpulseThreshold() {
        return breakingImpulseThreshold;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isFeedback() {
        return feedback;
    }

    public int getOverrideIterations() {
        return overrideIterations;
    }

    public abstract String getJointTypeId();

    /**
     * Writes into the given tag and returns that same tag. Null body ids and null pivots are left
     * out, and readNbt then restores them as null.
     */
    public CompoundTag writeNbt(CompoundTag tag) {
        // Written first so that the concrete joint type can be found without knowing the subclass.
        tag.m_128359_(JOINT_TYPE_ID_TAG, getJointTypeId());
        tag.m_128362_("jointDataId", this.jointId);

        if (bodyAId != null) tag.m_128359_("bodyAId", bodyAId);
        if (bodyBId != null) tag.m_128359_("bodyBId", bodyBId);
        if (pivotA != null) tag.m_128365_("pivotA", writeVector3fToNbt(pivotA));
        if (pivotB != null) tag.m_128365_("pivotB", writeVector3fToNbt(pivotB));

        tag.m_128379_("collisionBetweenLinkedBodies", collisionBetweenLinkedBodies);
        tag.m_128350_("breakingImpulseThreshold", breakingImpulseThreshold);

        tag.m_128379_("enabled", enabled);
        tag.m_128379_("feedback", feedback);

        tag.m_128405_("overrideIterations", overrideIterations);

        return tag;
    }

    /**
     * Overwrites every field from the tag. A tag without jointDataId gets a new random UUID, so
     * reading it twice gives two different ids.
     */
    public void readNbt(CompoundTag tag) {
        if (tag.m_128403_("jointDataId")) {
            this.jointId = tag.m_128342_("jointDataId");
        } else {
            this.jointId = UUID.randomUUID();
        }

        // NBT type ids: 8 = string, 9 = list, 5 = float
        this.bodyAId = tag.m_128425_("bodyAId", 8) ? tag.m_128461_("bodyAId") : null;
        this.bodyBId = tag.m_128425_("bodyBId", 8) ? tag.m_128461_("bodyBId") : null;

        if (tag.m_128425_("pivotA", 9)) {
            // readVector3fFromNbt returns null unless the list holds exactly three floats, so a
            // bad pivot becomes null instead of throwing.
            pivotA = readVector3fFromNbt(tag.m_128437_("pivotA", 5));
        } else pivotA = null;

        if (tag.m_128425_("pivotB", 9)) {
            pivotB = readVector3fFromNbt(tag.m_128437_("pivotB", 5));
        } else pivotB = null;

        // Unlike the ids and pivots, these scalars are read without first checking that the key
        // exists.
        this.collisionBetweenLinkedBodies = tag.m_128471_("collisionBetweenLinkedBodies");
        this.breakingImpulseThreshold = tag.m_128457_("breakingImpulseThreshold");
        this.enabled = tag.m_128471_("enabled");
        this.feedback = tag.m_128471_("feedback");
        this.overrideIterations = tag.m_128451_("overrideIterations");
    }

    /**
     * A null vector gives an empty list. readVector3fFromNbt turns that back into null because its
     * size is not 3.
     */
    public static ListTag writeVector3fToNbt(Vector3f vec) {
        ListTag list = new ListTag();
        if (vec != null) {
            list.add(FloatTag.m_128566_(vec.x));
            list.add(FloatTag.m_128566_(vec.y));
            list.add(FloatTag.m_128566_(vec.z));
        }
        return list;
    }

    public static Vector3f readVector3fFromNbt(ListTag list) {
        // The element-type check rejects lists of other numeric tags, such as three ints, even
        // when the size matches.
        if (list != null && list.size() == 3 && list.m_7264_() == 5) {
            return new Vector3f(list.m_128775_(0), list.m_128775_(1), list.m_128775_(2));
        }
        return null;
    }

    /**
     * Components are stored as x, y, z, w, the same order the read side passes to the Quaternion
     * constructor.
     */
    protected static ListTag writeQuaternionToNbt(Quaternion quat) {
        ListTag list = new ListTag();
        if (quat != null) {
            list.add(FloatTag.m_128566_(quat.getX()));
            list.add(FloatTag.m_128566_(quat.getY()));
            list.add(FloatTag.m_128566_(quat.getZ()));
            list.add(FloatTag.m_128566_(quat.getW()));
        }
        return list;
    }

    protected static Quaternion readQuaternionFromNbt(ListTag list) {
        if (list != null && list.size() == 4 && list.m_7264_() == 5) {
            return new Quaternion(list.m_128775_(0), list.m_128775_(1), list.m_128775_(2), list.m_128775_(3));
        }
        return null;
    }

    /**
     * The matrix is stored row by row at index row*3+col. For example, get(1,2) goes to index 5.
     */
    protected static ListTag writeMatrix3fToNbt(Matrix3f mat) {
        ListTag list = new ListTag();
        if (mat != null) {
            list.add(FloatTag.m_128566_(mat.get(0,0))); list.add(FloatTag.m_128566_(mat.get(0,1))); list.add(FloatTag.m_128566_(mat.get(0,2)));
            list.add(FloatTag.m_128566_(mat.get(1,0))); list.add(FloatTag.m_128566_(mat.get(1,1))); list.add(FloatTag.m_128566_(mat.get(1,2)));
            list.add(FloatTag.m_128566_(mat.get(2,0))); list.add(FloatTag.m_128566_(mat.get(2,1))); list.add(FloatTag.m_128566_(mat.get(2,2)));
        }
        return list;
    }

    /**
     * This reverses writeMatrix3fToNbt index for index. Anything other than nine floats gives
     * null.
     */
    protected static Matrix3f readMatrix3fFromNbt(ListTag list) {
        if (list != null && list.size() == 9 && list.m_7264_() == 5) {
            Matrix3f mat = new Matrix3f();
            mat.set(0,0,list.m_128775_(0)); mat.set(0,1,list.m_128775_(1)); mat.set(0,2,list.m_128775_(2));
            mat.set(1,0,list.m_128775_(3)); mat.set(1,1,list.m_128775_(4)); mat.set(1,2,list.m_128775_(5));
            mat.set(2,0,list.m_128775_(6)); mat.set(2,1,list.m_128775_(7)); mat.set(2,2,list.m_128775_(8));
            return mat;
        }
        return null;
    }
}
