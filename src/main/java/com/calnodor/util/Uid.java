package com.calnodor.util;

/**
 * The bytes that identify a stored picture.
 */
public class Uid {
    /**
     * The array is kept as given, not copied.
     */
    public final byte[] bytes;

    public Uid(byte[] bytes) {
        this.bytes = bytes;
    }
}
