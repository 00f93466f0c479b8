// Stand-in for Minecraft's FloatTag, written from the mod's calls.
package net.minecraft.nbt;

public final class FloatTag extends NumericTag {
    private FloatTag(float value) {
        super(value, TAG_FLOAT);
    }

    /** valueOf(float). */
    public static FloatTag m_128566_(float value) {
        return new FloatTag(value);
    }
}
