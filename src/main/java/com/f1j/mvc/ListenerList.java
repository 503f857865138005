/*
 * Vector of EditSink listeners used to broadcast Edit commands. Null listeners are ignored on add
 * and remove; duplicates are kept and each copy is notified.
 */
package com.f1j.mvc;

import com.calnodor.util.Obj;

import java.util.Vector;

public class ListenerList
  extends Obj
{
  public ListenerList()
  {
    listeners = new Vector();
  }
  
  public void addListener(EditSink l)
  {
    if (l != null) listeners.addElement(l);
  }
  
  public void notifyAll(Edit cmd)
  {
    // A null command reaches no listener; the others run newest first.
    if (cmd != null)
    {
      int i = listeners.size();
      while (i-- > 0) ((EditSink)listeners.elementAt(i)).onCommand(cmd);
    }
  }
  
  public void removeListener(EditSink l)
  {
    if (l != null) listeners.removeElement(l);
  }
  
  public boolean anyHandled()
  {
    // Newest first, stopping at the first true.
    int i = listeners.size();
    while (i-- > 0) if (((EditSink)listeners.elementAt(i)).tryHandle()) return true;
    return false;
  }
  
  private Vector listeners;
}
