package com.calnodor.util;

import java.util.Vector;

/**
 * A set of named codes, such as the values of a style attribute.
 */
public class Enumerator {
    private final Vector names = new Vector();
    private final Vector codes = new Vector();

    protected void add(String name, int code) {
        names.addElement(name);
        codes.addElement(Integer.valueOf(code));
    }

    /** The name of code, or null when no name has that code. */
    public String nameOf(int code) {
        // names and codes are filled in step by add, so index i pairs them. With a duplicate code,
        // the first name added wins.
        int i = codes.indexOf(Integer.valueOf(code));
        return i < 0 ? null : (String) names.elementAt(i);
    }
}
