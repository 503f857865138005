package com.calnodor.util;

/**
 * An array of indexed objects that can be renumbered for writing.
 */
public class ObjArray extends CompactArray {

    public void removeUnused(int start) {
        // The same as removeUnusedFrom with the same start.
        removeUnusedFrom(start);
    }
}
