package com.calnodor.util;

/**
 * Told when a queue has an item to hand over and when all of its work is done.
 */
public interface QueueProgressListener {
    void onItem(Marker2 source);

    void onDone();
}
