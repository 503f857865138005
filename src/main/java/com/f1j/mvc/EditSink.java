/*
 * Receives dispatched Edit commands and answers tryHandle for ListenerList.anyHandled.
 */
package com.f1j.mvc;

public abstract interface EditSink
{
  public abstract void onCommand(Edit edit);
  
  public abstract boolean tryHandle();
}
