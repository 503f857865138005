package com.calnodor.util;

/**
 * An array that owns its indexed objects and holds each value once.
 */
public class IndexObjArray extends CompactArray {
    /** Adds a copy of obj unless an equal object is there; returns the one held. */
    public Obj copyOwned(IndexObj obj, CopyInfo info) throws F1Exception {
        // The returned object may be a different instance from obj. Later code should hold the
        // returned one.
        return addCopy(obj, info);
    }

    /** The index of an object equal to obj, storing obj when there is none. */
    public int indexOwned(IndexObj obj) {
        return indexOf(obj);
    }
}
