package com.f1j.mvc;

import com.calnodor.util.Group;

/**
 * The data a view shows; it belongs to a group and is changed under the group's lock.
 */
public interface Model {
    Group getGroup();

    /**
     * Holds may nest: unwindLock returns their count, which rewindLock takes back.
     */
    void getLock();

    boolean hasLock();

    void releaseLock();

    /** Takes the lock again as often as unwindLock gave it up. */
    void rewindLock(int count);

    /** Gives up the lock completely; returns how often it was held. */
    int unwindLock();
}
