package com.calnodor.util;

/**
 * A piece of queued work; notifyDone is called once the queue's work is finished.
 */
public interface Job extends Runnable {
    /**
     * Called once the queue's work is finished. JobBase leaves it empty.
     */
    void notifyDone();
}
