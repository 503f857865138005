package com.calnodor.util;

/**
 * An array that starts with room for a given number of objects and grows as needed.
 */
public class GrowableArray extends Array {
    public GrowableArray(int capacity) {
        // Reserves room for capacity objects up front, so early adds need not grow it.
        preAllocate(capacity);
    }
}
