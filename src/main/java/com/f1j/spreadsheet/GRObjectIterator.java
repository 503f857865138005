package com.f1j.spreadsheet;

/**
 * Walks the drawing objects of a sheet's object list: current is the object reached. The live
 * steps skip deleted objects; the selectable start skips objects that cannot be selected too.
 */
public class GRObjectIterator {
    public GRObject current;
    /**
     * With a null list, every start finds nothing.
     */
    GRObjectList list;

    /**
     * Until startFirst or startLast is called, list is null and the finders return false.
     */
    public GRObjectIterator() {
    }

    public GRObjectIterator(GRObjectList list) {
        this.list = list;
    }

    /** Starts at the first live object of list; false when there is none. */
    public boolean startFirst(GRObjectList list) {
        this.list = list;
        return findFirstLive();
    }

    /** Starts at the last live object of list, to walk backwards with prevLive. */
    public boolean startLast(GRObjectList list) {
        this.list = list;
        current = list == null ? null : list.lastObject;
        // Deleted objects at the tail are skipped, so current ends live or null.
        while (current != null && current.m_bDeleted) {
            current = current.prevObject;
        }
        return current != null;
    }

    public boolean findFirstLive() {
        current = list == null ? null : list.firstObject;
        while (current != null && current.m_bDeleted) {
            current = current.nextObject;
        }
        return current != null;
    }

    public boolean findFirstSelectable() {
        if (!findFirstLive()) {
            return false;
        }
        // nextLive keeps skipping deleted objects, so the object reached is both live and
        // selectable, or null.
        while (current != null && !current.isSelectable()) {
            nextLive();
        }
        return current != null;
    }

    public boolean nextLive() {
        // Once current is null it stays null, and further steps return false.
        if (current != null) {
            do {
                current = current.nextObject;
            } while (current != null && current.m_bDeleted);
        }
        return current != null;
    }

    public boolean prevLive() {
        if (current != null) {
            do {
                current = current.prevObject;
            } while (current != null && current.m_bDeleted);
        }
        return current != null;
    }

    /**
     * Skips deleted objects but not unselectable ones.
     */
    public boolean next() {
        return nextLive();
    }
}
