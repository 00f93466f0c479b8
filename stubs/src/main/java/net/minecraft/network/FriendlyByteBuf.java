// Stand-in for Minecraft's FriendlyByteBuf, written from the mod's calls.
package net.minecraft.network;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;
import javax.annotation.Nullable;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;

/** A growable big-endian byte buffer: writes append, reads consume from the reader index. Reading past the end throws IndexOutOfBoundsException. */
public class FriendlyByteBuf {
    private static final int MAX_STRING_BYTES = 32767 * 3;

    private byte[] data = new byte[64];
    private int writerIndex;
    private int readerIndex;

    public FriendlyByteBuf() {
    }

    /** A buffer to read the given bytes from. */
    public FriendlyByteBuf(byte[] bytes) {
        this.data = bytes.clone();
        this.writerIndex = bytes.length;
    }

    public int readableBytes() {
        return writerIndex - readerIndex;
    }

    /** The bytes not read yet. */
    public byte[] toByteArray() {
        return Arrays.copyOfRange(data, readerIndex, writerIndex);
    }

    // ---- raw bytes ----

    private void ensure(int extra) {
        if (writerIndex + extra > data.length) data = Arrays.copyOf(data, Math.max(data.length * 2, writerIndex + extra));
    }

    public FriendlyByteBuf writeByte(int b) {
        ensure(1);
        data[writerIndex++] = (byte) b;
        return this;
    }

    public FriendlyByteBuf writeBytes(byte[] bytes) {
        ensure(bytes.length);
        System.arraycopy(bytes, 0, data, writerIndex, bytes.length);
        writerIndex += bytes.length;
        return this;
    }

    public byte readByte() {
        if (readableBytes() < 1) throw new IndexOutOfBoundsException("FriendlyByteBuf: no byte left to read");
        return data[readerIndex++];
    }

    public byte[] readBytes(int n) {
        if (n < 0 || readableBytes() < n) throw new IndexOutOfBoundsException("FriendlyByteBuf: " + n + " bytes wanted, " + readableBytes() + " left");
        byte[] out = Arrays.copyOfRange(data, readerIndex, readerIndex + n);
        readerIndex += n;
        return out;
    }

    // ---- numbers ----

    public FriendlyByteBuf writeBoolean(boolean v) {
        return writeByte(v ? 1 : 0);
    }

    public boolean readBoolean() {
        return readByte() != 0;
    }

    public FriendlyByteBuf writeInt(int v) {
        return writeByte(v >>> 24).writeByte(v >>> 16).writeByte(v >>> 8).writeByte(v);
    }

    public int readInt() {
        return (readByte() & 0xFF) << 24 | (readByte() & 0xFF) << 16 | (readByte() & 0xFF) << 8 | (readByte() & 0xFF);
    }

    public FriendlyByteBuf writeLong(long v) {
        return writeInt((int) (v >>> 32)).writeInt((int) v);
    }

    public long readLong() {
        return (long) readInt() << 32 | (readInt() & 0xFFFFFFFFL);
    }

    public FriendlyByteBuf writeFloat(float v) {
        return writeInt(Float.floatToIntBits(v));
    }

    public float readFloat() {
        return Float.intBitsToFloat(readInt());
    }

    // ---- Minecraft types ----

    /** writeUUID */
    public FriendlyByteBuf m_130077_(UUID id) {
        return writeLong(id.getMostSignificantBits()).writeLong(id.getLeastSignificantBits());
    }

    /** readUUID */
    public UUID m_130259_() {
        return new UUID(readLong(), readLong());
    }

    /** writeUtf: UTF-8 bytes after their length. */
    public FriendlyByteBuf m_130070_(String s) {
        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        if (bytes.length > MAX_STRING_BYTES) throw new IllegalArgumentException("String too long for FriendlyByteBuf: " + bytes.length + " bytes");
        // The length goes out as a four-byte int, where Minecraft writes a VarInt, and only the
        // byte cap is checked, not Minecraft's 32767-character limit.
        return writeInt(bytes.length).writeBytes(bytes);
    }

    /** readUtf */
    public String m_130277_() {
        int n = readInt();
        // Bad lengths throw IllegalStateException here, where Minecraft throws DecoderException.
        if (n < 0 || n > MAX_STRING_BYTES) throw new IllegalStateException("Bad string length in FriendlyByteBuf: " + n);
        return new String(readBytes(n), StandardCharsets.UTF_8);
    }

    /** writeNbt(tag or null) */
    public FriendlyByteBuf m_130079_(@Nullable CompoundTag tag) {
        // A boolean byte comes before every tag, so null is written as a single false byte, where
        // Minecraft writes no flag and gives null as a lone 0 byte.
        writeBoolean(tag != null);
        if (tag != null) {
            OutputStream sink = new OutputStream() {
                @Override
                public void write(int b) {
                    writeByte(b);
                }

                @Override
                public void write(byte[] b, int off, int len) {
                    writeBytes(Arrays.copyOfRange(b, off, off + len));
                }
            };
            try {
                NbtIo.write(tag, new DataOutputStream(sink));
            } catch (IOException e) {
                throw new IllegalStateException("Could not write NBT to FriendlyByteBuf", e);
            }
        }
        return this;
    }

    /** readNbt(): the tag, or null if null was written. */
    @Nullable
    public CompoundTag m_130260_() {
        if (!readBoolean()) return null;
        ByteArrayInputStream in = new ByteArrayInputStream(data, readerIndex, writerIndex - readerIndex);
        try {
            // No size quota is charged, unlike Minecraft's readNbt, which limits a tag to 2 MiB.
            CompoundTag tag = NbtIo.read(new DataInputStream(in));
            readerIndex = writerIndex - in.available();
            return tag;
        } catch (IOException e) {
            throw new IllegalStateException("Could not read NBT from FriendlyByteBuf", e);
        }
    }
}
