package com.calnodor.util;

/**
 * A list of indexed objects, each value held once, that can drop the ones no longer used.
 */
public class IndexObjList extends CompactArray {
    /** The object equal to obj already in the list, or obj, which is added. */
    public Obj findOrAdd(IndexObj obj) {
        // findOrAdd, intern and lookupOrAdd all call getEquivalent and behave alike.
        return getEquivalent(obj);
    }

    public void setAllToUnused() {
        // Pairs with removeUnused: any object not marked used again in between is dropped.
        markAllUnused();
    }

    /** Drops the objects from start on that are marked unused. */
    public void removeUnused(int start) {
        removeUnusedFrom(start);
    }

    /** Sets each object's new index to its position. */
    public void reindex() {
        renumberAll();
    }

    /** The object equal to obj already in the list, or obj, which is added. */
    public Obj intern(IndexObj obj) {
        return getEquivalent(obj);
    }

    public Obj lookupOrAdd(IndexObj obj) {
        return getEquivalent(obj);
    }
}
