// Stand-in for Minecraft's ByteTag, written from the mod's calls.
package net.minecraft.nbt;

public final class ByteTag extends NumericTag {
    public ByteTag(byte value) {
        super(value, TAG_BYTE);
    }
}
