/*
 * Holds translational and rotational limit and motor settings for a joint and converts them to and
 * from a CompoundTag. The constructor fills every field with defaults; writeNbt stores each field
 * under its own key, and readNbt overwrites only the fields whose key is present with the expected
 * tag type. Fields whose key is absent keep their current values, so reading into a fresh instance
 * yields the constructor defaults for them. The private helpers convert between Java arrays and
 * ListTag or byte-array forms, and the readers fall back to zeros or false when input is missing
 * or malformed.
 */
package net.seltera.xbullet.physics.object.physicsobject.joint.motor;

import com.jme3.math.Vector3f;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.seltera.xbullet.physics.object.physicsobject.joint.AbstractJointDataNBT;

public class LimitMotorDataNBT {

    /**
     * The three translational vectors are written and read through the AbstractJointDataNBT vector
     * helpers rather than the list helpers in this class.
     */
    public Vector3f lowerLimitTrans;
    public Vector3f upperLimitTrans;
    public Vector3f accumulatedImpulseTrans;
    public float limitSoftnessTrans;
    public float dampingTrans;
    public float restitutionTrans;
    /**
     * Each rotational array holds three entries, and readNbt always rebuilds them at length 3;
     * readNbt assigns new arrays, so a reference to an old array held elsewhere stops tracking
     * this object.
     */
    public float[] loLimitRot;
    public float[] hiLimitRot;
    public float[] targetVelocityRot;
    public float[] maxMotorForceRot;
    public float[] currentLimitErrorRot;
    public float[] currentPositionRot;
    public float[] bounceRot;
    public float[] stopERPRot;
    public float[] stopCFMRot;
    public float[] motorERPRot;
    public float[] motorCFMRot;
    public boolean[] enableMotorRot;

    public LimitMotorDataNBT() {
        loLimitRot = new float[3];
        hiLimitRot = new float[3];
        targetVelocityRot = new float[3];
        maxMotorForceRot = new float[3];
        currentLimitErrorRot = new float[3];
        currentPositionRot = new float[3];
        bounceRot = new float[3];
        stopERPRot = new float[3];
        stopCFMRot = new float[3];
        motorERPRot = new float[3];
        motorCFMRot = new float[3];
        enableMotorRot = new boolean[3];

        lowerLimitTrans = new Vector3f(0,0,0);
        upperLimitTrans = new Vector3f(0,0,0);
        accumulatedImpulseTrans = new Vector3f(0,0,0);
        limitSoftnessTrans = 0.7f;
        dampingTrans = 1.0f;
        restitutionTrans = 0.0f;

        for (int i = 0; i < 3; i++) {
            loLimitRot[i] = 0f;
            // hiLimitRot starts at -1 while loLimitRot starts at 0, so each upper value begins
            // below its lower one.
            hiLimitRot[i] = -1f;
            targetVelocityRot[i] = 0f;
            maxMotorForceRot[i] = 0f;
            currentLimitErrorRot[i] = 0f;
            currentPositionRot[i] = 0f;
            bounceRot[i] = 0f;
            stopERPRot[i] = 0.2f;
            stopCFMRot[i] = 0f;
            motorERPRot[i] = 0.9f;
            motorCFMRot[i] = 0f;
            enableMotorRot[i] = false;
        }
    }

    /**
     * A null array yields an empty list; on read an empty list fails both branches of
     * listTagToFloatArray, so the field comes back as three zeros.
     */
    private static ListTag floatArrayToListTag(float[] array) {
        ListTag list = new ListTag();
        if (array != null) {
            for (float f : array) {
                list.add(FloatTag.m_128566_(f));
            }
        }
        return list;
    }

    /**
     * Always returns an array of expectedSize, padded with zeros or truncated; a null list, an
     * empty one, or one that fails the Tag.TAG_FLOAT check leaves all zeros.
     */
    private static float[] listTagToFloatArray(ListTag list, int expectedSize) {
        float[] array = new float[expectedSize];
        if (list != null && list.m_7264_() == Tag.TAG_FLOAT && list.size() == expectedSize) {
            for (int i = 0; i < list.size(); i++) {
                array[i] = list.m_128775_(i);
            }
        } else if (list != null && !list.isEmpty() && list.m_7264_() == Tag.TAG_FLOAT) {
            float[] tempArray = new float[list.size()];
            for (int i = 0; i < list.size(); i++) {
                tempArray[i] = list.m_128775_(i);
            }
            System.arraycopy(tempArray, 0, array, 0, Math.min(tempArray.length, array.length));
        }
        return array;
    }

    /**
     * A null input gives a zero-length byte array, which byteArrayToBooleanArray then reads back
     * as all false because its length check fails.
     */
    private static byte[] booleanArrayToByteArray(boolean[] array) {
        byte[] byteArray = new byte[array == null ? 0 : array.length];
        if (array != null) {
            for (int i = 0; i < array.length; i++) {
                byteArray[i] = (byte) (array[i] ? 1 : 0);
            }
        }
        return byteArray;
    }

    /**
     * The input is used only when its length matches exactly; otherwise every entry stays false.
     * Any nonzero byte counts as true, so a stored 2 reads as true.
     */
    private static boolean[] byteArrayToBooleanArray(byte[] byteArray, int expectedSize) {
        boolean[] boolArray = new boolean[expectedSize];
        if (byteArray != null && byteArray.length == expectedSize) {
            for (int i = 0; i < byteArray.length; i++) {
                boolArray[i] = byteArray[i] != 0;
            }
        }
        return boolArray;
    }

    /**
     * Applies the same rules as the byte version to an int array, giving readNbt a second accepted
     * encoding for enableMotorRot.
     */
    private static boolean[] intArrayToBooleanArray(int[] intArray, int expectedSize) {
        boolean[] boolArray = new boolean[expectedSize];
        if (intArray != null && intArray.length == expectedSize) {
            for (int i = 0; i < intArray.length; i++) {
                boolArray[i] = intArray[i] != 0;
            }
        }
        return boolArray;
    }


    /**
     * Mutates and returns the same tag it was given, so a caller can pass a tag and chain on the
     * result; enableMotorRot is always written in byte-array form.
     */
    public CompoundTag writeNbt(CompoundTag tag) {
        tag.m_128365_("lowerLimitTrans", AbstractJointDataNBT.writeVector3fToNbt(lowerLimitTrans));
        tag.m_128365_("upperLimitTrans", AbstractJointDataNBT.writeVector3fToNbt(upperLimitTrans));
        tag.m_128365_("accumulatedImpulseTrans", AbstractJointDataNBT.writeVector3fToNbt(accumulatedImpulseTrans));
        tag.m_128350_("limitSoftnessTrans", limitSoftnessTrans);
        tag.m_128350_("dampingTrans", dampingTrans);
        tag.m_128350_("restitutionTrans", restitutionTrans);

        tag.m_128365_("loLimitRot", floatArrayToListTag(this.loLimitRot));
        tag.m_128365_("hiLimitRot", floatArrayToListTag(this.hiLimitRot));
        tag.m_128365_("targetVelocityRot", floatArrayToListTag(this.targetVelocityRot));
        tag.m_128365_("maxMotorForceRot", floatArrayToListTag(this.maxMotorForceRot));
        tag.m_128365_("currentLimitErrorRot", floatArrayToListTag(this.currentLimitErrorRot));
        tag.m_128365_("currentPositionRot", floatArrayToListTag(this.currentPositionRot));
        tag.m_128365_("bounceRot", floatArrayToListTag(this.bounceRot));
        tag.m_128365_("stopERPRot", floatArrayToListTag(this.stopERPRot));
        tag.m_128365_("stopCFMRot", floatArrayToListTag(this.stopCFMRot));
        tag.m_128365_("motorERPRot", floatArrayToListTag(this.motorERPRot));
        tag.m_128365_("motorCFMRot", floatArrayToListTag(this.motorCFMRot));
        tag.m_128382_("enableMotorRot", booleanArrayToByteArray(this.enableMotorRot));

        return tag;
    }

    /**
     * The list keys are guarded with Tag.TAG_LIST and the scalar keys with Tag.TAG_FLOAT, so a key
     * stored under a different type is ignored and its field keeps its prior value.
     */
    public void readNbt(CompoundTag tag) {
        if (tag.m_128425_("lowerLimitTrans", Tag.TAG_LIST))
            lowerLimitTrans = AbstractJointDataNBT.readVector3fFromNbt(tag.m_128437_("lowerLimitTrans", Tag.TAG_FLOAT));
        if (tag.m_128425_("upperLimitTrans", Tag.TAG_LIST))
            upperLimitTrans = AbstractJointDataNBT.readVector3fFromNbt(tag.m_128437_("upperLimitTrans", Tag.TAG_FLOAT));
        if (tag.m_128425_("accumulatedImpulseTrans", Tag.TAG_LIST))
            accumulatedImpulseTrans = AbstractJointDataNBT.readVector3fFromNbt(tag.m_128437_("accumulatedImpulseTrans", Tag.TAG_FLOAT));
        if (tag.m_128425_("limitSoftnessTrans", Tag.TAG_FLOAT))
            limitSoftnessTrans = tag.m_128457_("limitSoftnessTrans");
        if (tag.m_128425_("dampingTrans", Tag.TAG_FLOAT))
            dampingTrans = tag.m_128457_("dampingTrans");
        if (tag.m_128425_("restitutionTrans", Tag.TAG_FLOAT))
            restitutionTrans = tag.m_128457_("restitutionTrans");

        if (tag.m_128425_("loLimitRot", Tag.TAG_LIST))
            this.loLimitRot = listTagToFloatArray(tag.m_128437_("loLimitRot", Tag.TAG_FLOAT), 3);
        if (tag.m_128425_("hiLimitRot", Tag.TAG_LIST))
            this.hiLimitRot = listTagToFloatArray(tag.m_128437_("hiLimitRot", Tag.TAG_FLOAT), 3);
        if (tag.m_128425_("targetVelocityRot", Tag.TAG_LIST))
            this.targetVelocityRot = listTagToFloatArray(tag.m_128437_("targetVelocityRot", Tag.TAG_FLOAT), 3);
        if (tag.m_128425_("maxMotorForceRot", Tag.TAG_LIST))
            this.maxMotorForceRot = listTagToFloatArray(tag.m_128437_("maxMotorForceRot", Tag.TAG_FLOAT), 3);
        if (tag.m_128425_("currentLimitErrorRot", Tag.TAG_LIST))
            this.currentLimitErrorRot = listTagToFloatArray(tag.m_128437_("currentLimitErrorRot", Tag.TAG_FLOAT), 3);
        if (tag.m_128425_("currentPositionRot", Tag.TAG_LIST))
            this.currentPositionRot = listTagToFloatArray(tag.m_128437_("currentPositionRot", Tag.TAG_FLOAT), 3);
        if (tag.m_128425_("bounceRot", Tag.TAG_LIST))
            this.bounceRot = listTagToFloatArray(tag.m_128437_("bounceRot", Tag.TAG_FLOAT), 3);
        if (tag.m_128425_("stopERPRot", Tag.TAG_LIST))
            this.stopERPRot = listTagToFloatArray(tag.m_128437_("stopERPRot", Tag.TAG_FLOAT), 3);
        if (tag.m_128425_("stopCFMRot", Tag.TAG_LIST))
            this.stopCFMRot = listTagToFloatArray(tag.m_128437_("stopCFMRot", Tag.TAG_FLOAT), 3);
        if (tag.m_128425_("motorERPRot", Tag.TAG_LIST))
            this.motorERPRot = listTagToFloatArray(tag.m_128437_("motorERPRot", Tag.TAG_FLOAT), 3);
        if (tag.m_128425_("motorCFMRot", Tag.TAG_LIST))
            this.motorCFMRot = listTagToFloatArray(tag.m_128437_("motorCFMRot", Tag.TAG_FLOAT), 3);
        // Tries the byte-array form written by writeNbt first and falls back to an int array; if
        // neither form is present, enableMotorRot is left unchanged.
        if (tag.m_128425_("enableMotorRot", Tag.TAG_BYTE_ARRAY)) {
            this.enableMotorRot = byteArrayToBooleanArray(tag.m_128463_("enableMotorRot"), 3);
        } else if (tag.m_128425_("enableMotorRot", Tag.TAG_INT_ARRAY)) {
            this.enableMotorRot = intArrayToBooleanArray(tag.m_128465_("enableMotorRot"), 3);
        }
    }
}
