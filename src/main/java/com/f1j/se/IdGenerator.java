package com.f1j.se;

/**
 * Sizes the identity bytes that unique ids are made from.
 */
public class IdGenerator {
    /** Bytes needed to hold count identity bytes, rounded up to whole 16-byte blocks. */
    public static int size(int count) {
        // Rounds up to the next multiple of 16; for example 0 gives 0, 16 gives 16 and 17 gives
        // 32. Near Integer.MAX_VALUE, count + 15 overflows to a negative result.
        return (count + 15) / 16 * 16;
    }
}
