package com.calnodor.util;

import java.util.Vector;

/**
 * The most recently used strings, newest first, at most maxCount of them; the ones pushed out are
 * kept until asked for.
 */
public class RecentList {
    private final Vector items = new Vector();
    private final Vector evicted = new Vector();
    private int maxCount;

    public RecentList(int maxCount) {
        this.maxCount = maxCount;
    }

    public void addRecent(String s) {
        // Any existing copy is removed first, so each string appears once and adding it again
        // moves it to the front.
        items.removeElement(s);
        items.insertElementAt(s, 0);
        trim();
    }

    private void trim() {
        // The oldest are dropped first. With maxCount 0 or less, every item goes to evicted.
        while (items.size() > maxCount) {
            evicted.addElement(items.lastElement());
            items.removeElementAt(items.size() - 1);
        }
    }

    public boolean includes(String s) {
        return items.contains(s);
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }

    public void clear() {
        // Clearing does not add anything to evicted.
        items.removeAllElements();
    }

    public int getMaxCount() {
        return maxCount;
    }

    public void setMaxCount(int maxCount) {
        this.maxCount = maxCount;
        trim();
    }

    public Object[] copyToArray(Object[] a) {
        return items.toArray(a);
    }

    public boolean hasEvicted() {
        return !evicted.isEmpty();
    }

    /** The strings pushed out since the last call. */
    public Object[] getEvicted() {
        // Drained on read, so a second call returns an empty array.
        Object[] r = evicted.toArray();
        evicted.removeAllElements();
        return r;
    }
}
