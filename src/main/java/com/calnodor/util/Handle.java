package com.calnodor.util;

/**
 * A reference to a shared object, such as a format or font, held by index.
 */
public class Handle {
    /**
     * Starts at -1, before the handle refers to any object.
     */
    public int index = -1;
}
