// Stand-in for Minecraft's VertexFormatElement, written from the mod's calls.
package com.mojang.blaze3d.vertex;

/** One attribute of a vertex: what it means (usage, index), its component type and how many components. */
public class VertexFormatElement {
    public enum Usage { POSITION, NORMAL, COLOR, UV, PADDING, GENERIC }

    public enum Type {
        FLOAT(4), UBYTE(1), BYTE(1), USHORT(2), SHORT(2), UINT(4), INT(4);

        private final int size;

        Type(int size) {
            this.size = size;
        }

        public int size() {
            return size;
        }
    }

    private final int index;
    private final Type type;
    private final Usage usage;
    private final int count;

    public VertexFormatElement(int index, Type type, Usage usage, int count) {
        this.index = index;
        this.type = type;
        this.usage = usage;
        this.count = count;
    }

    /** usage */
    public Usage m_86048_() {
        return usage;
    }

    /** type */
    public Type m_86041_() {
        return type;
    }

    /** component count */
    public int m_166969_() {
        return count;
    }

    /** size in bytes */
    public int m_86050_() {
        return type.size() * count;
    }

    /** index (UV 0 = texture, UV 2 = light) */
    public int m_86049_() {
        return index;
    }

    @Override
    public String toString() {
        return count + "," + usage + index + "," + type;
    }
}
