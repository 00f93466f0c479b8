// Stand-in for Minecraft's NumericTag, written from the mod's calls.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

/** A number tag (byte, int or float); CompoundTag's number getters read any of them. */
public abstract class NumericTag implements Tag {
    private final Number value;
    private final byte id;

    protected NumericTag(Number value, byte id) {
        this.value = value;
        this.id = id;
    }

    public Number getAsNumber() {
        return value;
    }

    @Override
    public byte getId() {
        return id;
    }

    @Override
    public NumericTag m_6426_() {
        return this;
    }

    @Override
    public void write(DataOutput out) throws IOException {
        switch (id) {
            case TAG_BYTE -> out.writeByte(value.byteValue());
            case TAG_INT -> out.writeInt(value.intValue());
            default -> out.writeFloat(value.floatValue());
        }
    }

    @Override
    public boolean equals(Object o) {
        // Float.equals treats NaN as equal to itself and 0.0 as unlike -0.0, where Minecraft's
        // FloatTag compares with ==.
        return o != null && o.getClass() == getClass() && value.equals(((NumericTag) o).value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }

    @Override
    public String toString() {
        return value + (id == TAG_BYTE ? "b" : id == TAG_FLOAT ? "f" : "");
    }
}
