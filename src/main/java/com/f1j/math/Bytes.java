package com.f1j.math;

/**
 * Reads numbers from bytes in little-endian order, as workbook files store them.
 */
public class Bytes {
    /**
     * Takes the highest byte first and shifts each one up, so bytes 01 02 00 00 00 00 00 00 give
     * 0x0201. The & 0xFF stops sign extension, and pos + 7 must be in range.
     */
    public static long toLong(byte[] b, int pos) {
        long v = 0;
        for (int i = 7; i >= 0; i--)
            v = v << 8 | (b[pos + i] & 0xFF);
        return v;
    }

    public static double toDouble(byte[] b, int pos) {
        return Double.longBitsToDouble(toLong(b, pos));
    }
}
