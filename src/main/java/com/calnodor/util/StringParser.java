package com.calnodor.util;

/**
 * The text scanner a group hands out and takes back (Group.getStringParser and release).
 */
public class StringParser extends NumberParser {
    public StringParser(Group group) {
        // With a null group there is no weight table, and each character is its own code.
        super(group);
    }
}
