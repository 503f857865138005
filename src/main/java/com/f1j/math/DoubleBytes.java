package com.f1j.math;

/**
 * Reads a double stored as eight little-endian bytes.
 */
public class DoubleBytes {
    /**
     * Needs the eight bytes from pos to pos + 7.
     */
    public static double toDouble(byte[] b, int pos) {
        return Bytes.toDouble(b, pos);
    }
}
