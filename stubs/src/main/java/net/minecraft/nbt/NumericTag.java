// Stand-in for Minecraft's NumericTag, written from the mod's calls.
package net.minecraft.nbt;

/** A number tag; CompoundTag's number getters read any of them. */
public abstract class NumericTag implements Tag {
    public abstract Number getAsNumber();

    @Override
    public boolean equals(Object o) {
        return o != null && o.getClass() == getClass() && getAsNumber().equals(((NumericTag) o).getAsNumber());
    }

    @Override
    public int hashCode() {
        return getAsNumber().hashCode();
    }

    @Override
    public String toString() {
        return getAsNumber().toString();
    }
}
