// Plain stand-in for the host (game), written from what the mod calls.
package net.minecraft.network;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/** Bytes written by a codec, or bytes to be read by one. */
public class FriendlyByteBuf {
    /**
     * Writes collect here and reads use data, so unlike the game's buffer, which reads and writes
     * one Netty buffer, written bytes can't be read back from this object.
     */
    private final ByteArrayOutputStream written = new ByteArrayOutputStream();
    private final byte[] data;
    private int readerIndex;

    public FriendlyByteBuf() {
        this(new byte[0]);
    }

    public FriendlyByteBuf(byte[] bytes) {
        data = bytes;
    }

    public byte[] toByteArray() {
        return written.toByteArray();
    }

    public FriendlyByteBuf writeVarInt(int value) {
        for (; (value & ~0x7F) != 0; value >>>= 7) written.write((value & 0x7F) | 0x80);
        written.write(value);
        return this;
    }

    public int readVarInt() {
        int value = 0;
        for (int shift = 0; shift < 35; shift += 7) {
            if (readerIndex >= data.length) throw new IndexOutOfBoundsException("No byte left to read");
            byte b = data[readerIndex++];
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return value;
        }
        throw new IllegalStateException("VarInt too big");
    }

    public FriendlyByteBuf writeByteArray(byte[] bytes) {
        writeVarInt(bytes.length);
        written.writeBytes(bytes);
        return this;
    }

    public byte[] readByteArray(int maxSize) {
        int size = readVarInt();
        if (size < 0 || size > maxSize) throw new IllegalStateException("ByteArray with size " + size + " is bigger than allowed " + maxSize);
        if (size > data.length - readerIndex) throw new IndexOutOfBoundsException("ByteArray with size " + size + " but only " + (data.length - readerIndex) + " bytes left");
        readerIndex += size;
        return Arrays.copyOfRange(data, readerIndex - size, readerIndex);
    }
}
