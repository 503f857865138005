package com.calnodor.util;

public
interface Callback {
   public void onItem(Marker2 item);
   public void onDone();
}
