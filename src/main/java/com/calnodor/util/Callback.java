/*
 * Adds per-item delivery of Marker2 objects and a completion call to QueueProgressListener.
 */
package com.calnodor.util;

public
interface Callback extends QueueProgressListener {
   public void onItem(Marker2 item);
   public void onDone();
}
