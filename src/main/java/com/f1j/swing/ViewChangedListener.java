package com.f1j.swing;

import java.util.EventListener;

/**
 * Receives the ViewChangedEvents that a JBook dispatches.
 */
public interface ViewChangedListener extends EventListener {
  /**
   * Called with each ViewChangedEvent; getSource() gives the dispatching object.
   */
  void viewChanged(ViewChangedEvent e);
}
