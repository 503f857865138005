package com.calnodor.util;

/**
 * Holds a string of a resource table. The tables here are kept as they are: decode hands its
 * input back unchanged.
 */
public class StringDecoder {
    private final String text;

    private StringDecoder(String text) {
        this.text = text;
    }

    public static StringDecoder decode(String text) {
        // A new holder on each call; a null text makes toString return null.
        return new StringDecoder(text);
    }

    public String toString() {
        return text;
    }
}
