/*
 * Command sent through ListenerList to EditSink listeners; execute and rollback may throw
 * F1Exception.
 */
package com.f1j.mvc;

import com.calnodor.util.F1Exception;

public abstract interface Edit
{
  public abstract void cancel();
  
  public abstract String getName();
  
  public abstract void execute()
    throws F1Exception;
  
  public abstract void rollback()
    throws F1Exception;
}
