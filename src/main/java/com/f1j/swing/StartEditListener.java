package com.f1j.swing;

import java.util.EventListener;

/**
 * Receives the StartEditEvents that a JBook dispatches.
 */
public interface StartEditListener extends EventListener {
  /**
   * Called with each StartEditEvent that the book dispatches to registered listeners.
   */
  void startEdit(StartEditEvent e);
}
