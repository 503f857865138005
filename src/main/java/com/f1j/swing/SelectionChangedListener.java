package com.f1j.swing;

import java.util.EventListener;

/**
 * Receives the SelectionChangedEvents that a JBook dispatches.
 */
public interface SelectionChangedListener extends EventListener {
  /**
   * Called with each SelectionChangedEvent; getSource() gives the dispatching object.
   */
  void selectionChanged(SelectionChangedEvent e);
}
