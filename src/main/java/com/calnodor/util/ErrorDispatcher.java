/*
 * Passes each reported CodeMessage to every listener, in the order they were added. The list is
 * made on the first add, and with no listeners fireError does nothing.
 */
package com.calnodor.util;

import java.util.Vector;

public class ErrorDispatcher {
  Vector listeners;

  public void addListener(ErrorListener2 listener) {
    if (listeners == null) {
      listeners = new Vector(1);
    }
    listeners.addElement(listener);
  }

  public void fireError(CodeMessage error) {
    if (listeners != null) {
      for (int i = 0; i < listeners.size(); i++) {
        ((ErrorListener2)listeners.elementAt(i)).handleError(error);
      }

    }
  }
}
