package com.calnodor.util;

/**
 * Reads little-endian numbers and bytes from a byte array, from a position up to a limit.
 */
public class ByteStream {
    private byte[] data;
    private int position;
    private int limit;

    public ByteStream(byte[] data) {
        this(data, 0, data.length);
    }

    public ByteStream(byte[] data, int offset, int length) {
        this.data = data;
        this.position = offset;
        // The limit is not clipped to the array here, unlike setLimit, so a length running past
        // the data fails only when reading reaches the end.
        this.limit = offset + length;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    /** Reading stops at limit (never past the end of the data). */
    public void setLimit(int limit) {
        this.limit = Math.min(limit, data.length);
    }

    public int remaining() {
        // Clamped at 0 because skip and the read methods can move the position past the limit.
        return Math.max(0, limit - position);
    }

    public void skip(int count) {
        position += count;
    }

    /** Reads a little-endian unsigned number of count bytes (1 to 4). */
    public int readInt(int count) {
        int v = 0;
        for (int i = 0; i < count; i++)
            v |= (data[position++] & 0xFF) << (8 * i);
        return v;
    }

    public void read(byte[] dst, int count) {
        System.arraycopy(data, position, dst, 0, count);
        position += count;
    }

    /** Makes dst read the next count bytes, and moves past them. */
    public void read(ByteStream dst, int count) {
        // dst shares this array rather than a copy, so its bytes are the same bytes seen here.
        dst.data = data;
        dst.position = position;
        dst.limit = position + count;
        position += count;
    }
}
