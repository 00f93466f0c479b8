// Stand-in for Minecraft's ListTag, written from the mod's calls.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

/** A list of tags that all have one type (fixed by the first element). */
public class ListTag extends AbstractList<Tag> implements Tag {
    private final List<Tag> items = new ArrayList<>();
    private byte elementType = TAG_END;

    public ListTag() {
    }

    /** getElementType(): the id of the elements' type, 0 while empty. */
    public int m_7264_() {
        return elementType;
    }

    /** getFloat(index): the float at index, 0 if it is not a float. */
    public float m_128775_(int index) {
        if (index >= 0 && index < items.size() && items.get(index) instanceof FloatTag f) return f.getAsNumber().floatValue();
        return 0.0F;
    }

    @Override
    public Tag get(int index) {
        return items.get(index);
    }

    @Override
    public int size() {
        return items.size();
    }

    @Override
    public Tag set(int index, Tag tag) {
        checkType(tag);
        return items.set(index, tag);
    }

    @Override
    public void add(int index, Tag tag) {
        checkType(tag);
        items.add(index, tag);
    }

    @Override
    public Tag remove(int index) {
        Tag old = items.remove(index);
        if (items.isEmpty()) elementType = TAG_END;
        return old;
    }

    /**
     * A tag of type 0 (TAG_END) is accepted here as the first element and leaves the list still
     * counted as untyped, unlike Minecraft's ListTag, which rejects end tags.
     */
    private void checkType(Tag tag) {
        if (tag == null) throw new NullPointerException("null tag in ListTag");
        if (items.isEmpty() || elementType == TAG_END) {
            elementType = tag.getId();
        } else if (tag.getId() != elementType) {
            throw new UnsupportedOperationException("ListTag of type " + elementType + " cannot hold type " + tag.getId());
        }
    }

    @Override
    public byte getId() {
        return TAG_LIST;
    }

    @Override
    public ListTag m_6426_() {
        ListTag copy = new ListTag();
        for (Tag t : items) copy.add(t.m_6426_());
        return copy;
    }

    @Override
    public void write(DataOutput out) throws IOException {
        out.writeByte(elementType);
        out.writeInt(items.size());
        for (Tag t : items) t.write(out);
    }

    static ListTag readPayload(DataInput in, int depth) throws IOException {
        byte type = in.readByte();
        int n = in.readInt();
        if (n < 0) throw new IOException("Bad NBT list length " + n);
        ListTag list = new ListTag();
        for (int i = 0; i < n; i++) list.add(Tag.read(type, in, depth + 1));
        return list;
    }
}
