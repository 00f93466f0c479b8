// Stand-in for Minecraft's Tag, written from the mod's calls.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/** One NBT value. Type ids follow the literals the mod passes (5 float, 7 byte array, 8 string, 9 list, 10 compound, 11 int array; 99 = any number). */
public interface Tag {
    byte TAG_END = 0;
    byte TAG_BYTE = 1;
    byte TAG_INT = 3;
    byte TAG_FLOAT = 5;
    byte TAG_BYTE_ARRAY = 7;
    byte TAG_STRING = 8;
    byte TAG_LIST = 9;
    byte TAG_COMPOUND = 10;
    byte TAG_INT_ARRAY = 11;
    int TAG_ANY_NUMERIC = 99;

    byte getId();

    /** copy(): a deep copy. */
    Tag m_6426_();

    void write(DataOutput out) throws IOException;

    /**
     * Type ids 2, 4, 6 and 12, which Minecraft reads as short, long, double and long array, fail
     * here as unknown, and no byte quota is charged as Minecraft's NbtAccounter does.
     */
    static Tag read(byte type, DataInput in, int depth) throws IOException {
        if (depth > 512) throw new IOException("NBT nested too deeply");
        switch (type) {
            case TAG_BYTE: return new ByteTag(in.readByte());
            case TAG_INT: return IntTag.valueOf(in.readInt());
            case TAG_FLOAT: return FloatTag.m_128566_(in.readFloat());
            case TAG_BYTE_ARRAY: {
                byte[] b = new byte[checkedLength(in.readInt())];
                in.readFully(b);
                return new ByteArrayTag(b);
            }
            case TAG_STRING: return StringTag.valueOf(in.readUTF());
            case TAG_LIST: return ListTag.readPayload(in, depth);
            case TAG_COMPOUND: return CompoundTag.readPayload(in, depth);
            case TAG_INT_ARRAY: {
                int[] a = new int[checkedLength(in.readInt())];
                for (int i = 0; i < a.length; i++) a[i] = in.readInt();
                return new IntArrayTag(a);
            }
            default: throw new IOException("Unknown NBT tag type " + type);
        }
    }

    private static int checkedLength(int n) throws IOException {
        if (n < 0 || n > (1 << 26)) throw new IOException("Bad NBT array length " + n);
        return n;
    }
}
