/*
 * Holds per-axis limit, motor, servo and spring settings and converts them to and from a
 * CompoundTag. Translational settings live in Vector3f fields, rotational ones in three-element
 * float arrays, and spring settings in six-element arrays. writeNbt stores each field under its
 * own key. readNbt replaces a field only when that key is present with the expected tag id, so
 * keys that are absent keep the constructor defaults. Float lists and boolean flags pass through
 * the private helpers, and the read-side helpers always return arrays of the requested length.
 */
package net.seltera.xbullet.physics.object.physicsobject.joint.motor;

import com.jme3.math.Vector3f;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.ListTag;
import net.seltera.xbullet.physics.object.physicsobject.joint.AbstractJointDataNBT;

public class MotorSettingsDataNBT {
    public Vector3f lowerLimitTrans, upperLimitTrans;
    public Vector3f targetVelocityTrans, maxMotorForceTrans;
    public Vector3f currentPositionTrans;
    public Vector3f bounceTrans, stopERPTrans, stopCFMTrans;
    public Vector3f motorERPTrans, motorCFMTrans;
    /**
     * The translational enable flags are plain three-element boolean arrays, not Vector3f, so they
     * are written and read through the byte-array helpers rather than the vector helpers.
     */
    public boolean[] motorEnabledTrans = new boolean[3];
    public boolean[] servoEnabledTrans = new boolean[3];
    public Vector3f servoTargetTrans;

    public float[] lowerLimitRot = new float[3];
    public float[] upperLimitRot = new float[3];
    public float[] targetVelocityRot = new float[3];
    public float[] maxMotorForceRot = new float[3];
    public float[] currentPositionRot = new float[3];
    public float[] bounceRot = new float[3];
    public float[] stopERPRot = new float[3];
    public float[] stopCFMRot = new float[3];
    public float[] motorERPRot = new float[3];
    public float[] motorCFMRot = new float[3];
    public boolean[] motorEnabledRot = new boolean[3];
    public boolean[] servoEnabledRot = new boolean[3];
    public float[] servoTargetRot = new float[3];

    /**
     * Spring arrays have six slots, twice the per-axis count of the translational and rotational
     * groups, and readNbt sizes them to 6 when loading.
     */
    public boolean[] springEnabled = new boolean[6];
    public float[] stiffness = new float[6];
    public float[] damping = new float[6];
    public float[] equilibriumPoint = new float[6];


    /**
     * Defaults give a stop ERP of 0.2, a motor ERP of 0.9 and a spring damping of 1, and leave
     * every other value at zero and every flag false. The one exception is upperLimitRot, which
     * starts at -1 while lowerLimitRot starts at 0, so the rotational upper limit begins below the
     * lower one. Translation has no such gap, because both of its limits start at 0.
     */
    public MotorSettingsDataNBT() {
        lowerLimitTrans = new Vector3f(0,0,0);
        upperLimitTrans = new Vector3f(0,0,0);
        targetVelocityTrans = new Vector3f(0,0,0);
        maxMotorForceTrans = new Vector3f(0,0,0);
        currentPositionTrans = new Vector3f(0,0,0);
        servoTargetTrans = new Vector3f(0,0,0);
        bounceTrans = new Vector3f(0,0,0);
        stopERPTrans = new Vector3f(0.2f, 0.2f, 0.2f);
        stopCFMTrans = new Vector3f(0,0,0);
        motorERPTrans = new Vector3f(0.9f, 0.9f, 0.9f);
        motorCFMTrans = new Vector3f(0,0,0);

        for (int i = 0; i < 3; i++) {
            motorEnabledTrans[i] = false; servoEnabledTrans[i] = false;
            lowerLimitRot[i] = 0f; upperLimitRot[i] = -1f; targetVelocityRot[i] = 0f;
            maxMotorForceRot[i] = 0f; currentPositionRot[i] = 0f; servoTargetRot[i] = 0f;
            bounceRot[i] = 0f; stopERPRot[i] = 0.2f; stopCFMRot[i] = 0f;
            motorERPRot[i] = 0.9f; motorCFMRot[i] = 0f;
            motorEnabledRot[i] = false; servoEnabledRot[i] = false;
        }
        for (int i = 0; i < 6; i++) {
            springEnabled[i] = false; stiffness[i] = 0f; damping[i] = 1f; equilibriumPoint[i] = 0f;
        }
    }

    /**
     * A null array yields an empty list. When that list is read back, it fails both checks in
     * listTagToFloatArray and loads as all zeros.
     */
    private static ListTag floatArrayToListTag(float[] array) {
        ListTag list = new ListTag();
        if (array != null) {
            for (float f : array) list.add(FloatTag.m_128566_(f));
        }
        return list;
    }
    /**
     * Always returns a fresh array of expectedSize, and anything it cannot fill stays 0. For
     * example, a 4-float list with expectedSize 3 takes the second branch and keeps the first
     * three values. A 2-float list fills slots 0 and 1 and leaves slot 2 at 0. An empty list, a
     * null list, or a list whose element kind is not 5 gives all zeros. That still replaces the
     * field, so a stored empty damping list turns the default 1s into 0s.
     */
    private static float[] listTagToFloatArray(ListTag list, int expectedSize) {
        float[] array = new float[expectedSize];
        if (list != null && list.m_7264_() == 5 && list.size() == expectedSize) {
            for (int i = 0; i < list.size(); i++) array[i] = list.m_128775_(i);
        } else if (list != null && !list.isEmpty() && list.m_7264_() == 5) {
            // Size mismatch: copy as many values as fit
            float[] tempArray = new float[list.size()];
            for (int i = 0; i < list.size(); i++) tempArray[i] = list.m_128775_(i);
            // The copy is bounded by the shorter of the two lengths, so a longer list drops its
            // extra values and a shorter one leaves trailing zeros.
            System.arraycopy(tempArray, 0, array, 0, Math.min(tempArray.length, array.length));
        }
        return array;
    }
    /**
     * Encodes true as 1 and false as 0, one byte per flag. A null array gives a zero-length byte
     * array rather than failing.
     */
    private static byte[] booleanArrayToByteArray(boolean[] array) {
        byte[] byteArray = new byte[array == null ? 0 : array.length];
        if (array != null) {
            for (int i = 0; i < array.length; i++) byteArray[i] = (byte) (array[i] ? 1 : 0);
        }
        return byteArray;
    }
    /**
     * Unlike the float helper, any length mismatch discards everything. A zero-length or six-byte
     * array read with expectedSize 3 gives all false, and so does a null array. Any non-zero byte
     * counts as true.
     */
    private static boolean[] byteArrayToBooleanArray(byte[] byteArray, int expectedSize) {
        boolean[] boolArray = new boolean[expectedSize];
        if (byteArray != null && byteArray.length == expectedSize) {
            for (int i = 0; i < byteArray.length; i++) boolArray[i] = byteArray[i] != 0;
        }
        return boolArray;
    }
    /**
     * Same all-or-nothing length rule as the byte version, here for an int[] source. For example,
     * {0, 2, 0} with expectedSize 3 gives false, true, false.
     */
    private static boolean[] intArrayToBooleanArray(int[] intArray, int expectedSize) {
        boolean[] boolArray = new boolean[expectedSize];
        if (intArray != null && intArray.length == expectedSize) {
            for (int i = 0; i < intArray.length; i++) boolArray[i] = intArray[i] != 0;
        }
        return boolArray;
    }


    /**
     * Writes into the caller's tag and returns that same tag. Vector3f fields are skipped when
     * null, so readNbt then keeps whatever that field held before. Array fields are written even
     * when null, which stores an empty list or empty byte array.
     */
    public CompoundTag writeNbt(CompoundTag tag) {
        if (lowerLimitTrans != null) tag.m_128365_("lowerLimitTrans", AbstractJointDataNBT.writeVector3fToNbt(lowerLimitTrans));
        if (upperLimitTrans != null) tag.m_128365_("upperLimitTrans", AbstractJointDataNBT.writeVector3fToNbt(upperLimitTrans));
        if (targetVelocityTrans != null) tag.m_128365_("targetVelocityTrans", AbstractJointDataNBT.writeVector3fToNbt(targetVelocityTrans));
        if (maxMotorForceTrans != null) tag.m_128365_("maxMotorForceTrans", AbstractJointDataNBT.writeVector3fToNbt(maxMotorForceTrans));
        if (currentPositionTrans != null) tag.m_128365_("currentPositionTrans", AbstractJointDataNBT.writeVector3fToNbt(currentPositionTrans));
        if (bounceTrans != null) tag.m_128365_("bounceTrans", AbstractJointDataNBT.writeVector3fToNbt(bounceTrans));
        if (stopERPTrans != null) tag.m_128365_("stopERPTrans", AbstractJointDataNBT.writeVector3fToNbt(stopERPTrans));
        if (stopCFMTrans != null) tag.m_128365_("stopCFMTrans", AbstractJointDataNBT.writeVector3fToNbt(stopCFMTrans));
        if (motorERPTrans != null) tag.m_128365_("motorERPTrans", AbstractJointDataNBT.writeVector3fToNbt(motorERPTrans));
        if (motorCFMTrans != null) tag.m_128365_("motorCFMTrans", AbstractJointDataNBT.writeVector3fToNbt(motorCFMTrans));
        // The flag arrays are stored through booleanArrayToByteArray. readNbt looks for them under
        // id 7 first and falls back to id 11.
        tag.m_128382_("motorEnabledTrans", booleanArrayToByteArray(motorEnabledTrans));
        tag.m_128382_("servoEnabledTrans", booleanArrayToByteArray(servoEnabledTrans));
        if (servoTargetTrans != null) tag.m_128365_("servoTargetTrans", AbstractJointDataNBT.writeVector3fToNbt(servoTargetTrans));

        // Rotational values go through floatArrayToListTag, while translational ones go through
        // AbstractJointDataNBT.writeVector3fToNbt, so the two groups can differ in stored form.
        tag.m_128365_("lowerLimitRot", floatArrayToListTag(lowerLimitRot));
        tag.m_128365_("upperLimitRot", floatArrayToListTag(upperLimitRot));
        tag.m_128365_("targetVelocityRot", floatArrayToListTag(targetVelocityRot));
        tag.m_128365_("maxMotorForceRot", floatArrayToListTag(maxMotorForceRot));
        tag.m_128365_("currentPositionRot", floatArrayToListTag(currentPositionRot));
        tag.m_128365_("bounceRot", floatArrayToListTag(bounceRot));
        tag.m_128365_("stopERPRot", floatArrayToListTag(stopERPRot));
        tag.m_128365_("stopCFMRot", floatArrayToListTag(stopCFMRot));
        tag.m_128365_("motorERPRot", floatArrayToListTag(motorERPRot));
        tag.m_128365_("motorCFMRot", floatArrayToListTag(motorCFMRot));
        tag.m_128382_("motorEnabledRot", booleanArrayToByteArray(motorEnabledRot));
        tag.m_128382_("servoEnabledRot", booleanArrayToByteArray(servoEnabledRot));
        tag.m_128365_("servoTargetRot", floatArrayToListTag(servoTargetRot));

        // Spring flags and values share the same helpers as the rotational group but hold six
        // entries each.
        tag.m_128382_("springEnabled", booleanArrayToByteArray(springEnabled));
        tag.m_128365_("stiffness", floatArrayToListTag(stiffness));
        tag.m_128365_("damping", floatArrayToListTag(damping));
        tag.m_128365_("equilibriumPoint", floatArrayToListTag(equilibriumPoint));
        return tag;
    }

    /**
     * Each key is checked against a tag id before it is read, so a key that is absent or stored
     * under another id leaves its field unchanged. Array fields are replaced with newly built
     * arrays rather than filled in place. Code that kept a reference to an old array therefore
     * does not see the loaded values.
     */
    public void readNbt(CompoundTag tag) {
        // Translational vectors are read from id 9 with element kind 5 and rebuilt by
        // AbstractJointDataNBT.readVector3fFromNbt.
        if (tag.m_128425_("lowerLimitTrans", 9)) lowerLimitTrans = AbstractJointDataNBT.readVector3fFromNbt(tag.m_128437_("lowerLimitTrans", 5));
        if (tag.m_128425_("upperLimitTrans", 9)) upperLimitTrans = AbstractJointDataNBT.readVector3fFromNbt(tag.m_128437_("upperLimitTrans", 5));
        if (tag.m_128425_("targetVelocityTrans", 9)) targetVelocityTrans = AbstractJointDataNBT.readVector3fFromNbt(tag.m_128437_("targetVelocityTrans", 5));
        if (tag.m_128425_("maxMotorForceTrans", 9)) maxMotorForceTrans = AbstractJointDataNBT.readVector3fFromNbt(tag.m_128437_("maxMotorForceTrans", 5));
        if (tag.m_128425_("currentPositionTrans", 9)) currentPositionTrans = AbstractJointDataNBT.readVector3fFromNbt(tag.m_128437_("currentPositionTrans", 5));
        if (tag.m_128425_("bounceTrans", 9)) bounceTrans = AbstractJointDataNBT.readVector3fFromNbt(tag.m_128437_("bounceTrans", 5));
        if (tag.m_128425_("stopERPTrans", 9)) stopERPTrans = AbstractJointDataNBT.readVector3fFromNbt(tag.m_128437_("stopERPTrans", 5));
        if (tag.m_128425_("stopCFMTrans", 9)) stopCFMTrans = AbstractJointDataNBT.readVector3fFromNbt(tag.m_128437_("stopCFMTrans", 5));
        if (tag.m_128425_("motorERPTrans", 9)) motorERPTrans = AbstractJointDataNBT.readVector3fFromNbt(tag.m_128437_("motorERPTrans", 5));
        if (tag.m_128425_("motorCFMTrans", 9)) motorCFMTrans = AbstractJointDataNBT.readVector3fFromNbt(tag.m_128437_("motorCFMTrans", 5));
        if (tag.m_128425_("servoTargetTrans", 9)) servoTargetTrans = AbstractJointDataNBT.readVector3fFromNbt(tag.m_128437_("servoTargetTrans", 5));
        // Accepts the id 7 form, read as byte[], and falls back to the id 11 form, read as int[].
        // Either way the result is three flags. A length other than 3 gives all false.
        if (tag.m_128425_("motorEnabledTrans", 7)) motorEnabledTrans = byteArrayToBooleanArray(tag.m_128463_("motorEnabledTrans"), 3);
        else if (tag.m_128425_("motorEnabledTrans", 11)) motorEnabledTrans = intArrayToBooleanArray(tag.m_128465_("motorEnabledTrans"), 3);
        if (tag.m_128425_("servoEnabledTrans", 7)) servoEnabledTrans = byteArrayToBooleanArray(tag.m_128463_("servoEnabledTrans"), 3);
        else if (tag.m_128425_("servoEnabledTrans", 11)) servoEnabledTrans = intArrayToBooleanArray(tag.m_128465_("servoEnabledTrans"), 3);

        // Rotational lists are converted with expectedSize 3. A short list keeps its leading
        // values and zero-fills the rest instead of keeping the defaults, so a one-element
        // upperLimitRot loads as {v, 0, 0} rather than {v, -1, -1}.
        if (tag.m_128425_("lowerLimitRot", 9)) lowerLimitRot = listTagToFloatArray(tag.m_128437_("lowerLimitRot", 5), 3);
        if (tag.m_128425_("upperLimitRot", 9)) upperLimitRot = listTagToFloatArray(tag.m_128437_("upperLimitRot", 5), 3);
        if (tag.m_128425_("targetVelocityRot", 9)) targetVelocityRot = listTagToFloatArray(tag.m_128437_("targetVelocityRot", 5), 3);
        if (tag.m_128425_("maxMotorForceRot", 9)) maxMotorForceRot = listTagToFloatArray(tag.m_128437_("maxMotorForceRot", 5), 3);
        if (tag.m_128425_("currentPositionRot", 9)) currentPositionRot = listTagToFloatArray(tag.m_128437_("currentPositionRot", 5), 3);
        if (tag.m_128425_("bounceRot", 9)) bounceRot = listTagToFloatArray(tag.m_128437_("bounceRot", 5), 3);
        if (tag.m_128425_("stopERPRot", 9)) stopERPRot = listTagToFloatArray(tag.m_128437_("stopERPRot", 5), 3);
        if (tag.m_128425_("stopCFMRot", 9)) stopCFMRot = listTagToFloatArray(tag.m_128437_("stopCFMRot", 5), 3);
        if (tag.m_128425_("motorERPRot", 9)) motorERPRot = listTagToFloatArray(tag.m_128437_("motorERPRot", 5), 3);
        if (tag.m_128425_("motorCFMRot", 9)) motorCFMRot = listTagToFloatArray(tag.m_128437_("motorCFMRot", 5), 3);
        if (tag.m_128425_("servoTargetRot", 9)) servoTargetRot = listTagToFloatArray(tag.m_128437_("servoTargetRot", 5), 3);
        if (tag.m_128425_("motorEnabledRot", 7)) motorEnabledRot = byteArrayToBooleanArray(tag.m_128463_("motorEnabledRot"), 3);
        else if (tag.m_128425_("motorEnabledRot", 11)) motorEnabledRot = intArrayToBooleanArray(tag.m_128465_("motorEnabledRot"), 3);
        if (tag.m_128425_("servoEnabledRot", 7)) servoEnabledRot = byteArrayToBooleanArray(tag.m_128463_("servoEnabledRot"), 3);
        else if (tag.m_128425_("servoEnabledRot", 11)) servoEnabledRot = intArrayToBooleanArray(tag.m_128465_("servoEnabledRot"), 3);

        // The spring group uses expectedSize 6 for both the flag fallback chain and the three
        // float lists. A stored three-element spring array therefore loads its values into slots 0
        // to 2 and zeros into slots 3 to 5.
        if (tag.m_128425_("springEnabled", 7)) springEnabled = byteArrayToBooleanArray(tag.m_128463_("springEnabled"), 6);
        else if (tag.m_128425_("springEnabled", 11)) springEnabled = intArrayToBooleanArray(tag.m_128465_("springEnabled"), 6);
        if (tag.m_128425_("stiffness", 9)) stiffness = listTagToFloatArray(tag.m_128437_("stiffness", 5), 6);
        if (tag.m_128425_("damping", 9)) damping = listTagToFloatArray(tag.m_128437_("damping", 5), 6);
        if (tag.m_128425_("equilibriumPoint", 9)) equilibriumPoint = listTagToFloatArray(tag.m_128437_("equilibriumPoint", 5), 6);
    }
}
