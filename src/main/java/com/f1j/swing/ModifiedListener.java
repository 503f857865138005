package com.f1j.swing;

import java.util.EventListener;

/**
 * Receives the ModifiedEvents that a JBook dispatches.
 */
public interface ModifiedListener extends EventListener {
  /**
   * Called with each ModifiedEvent; getSource() gives the object that dispatched it.
   */
  void modified(ModifiedEvent e);
}
