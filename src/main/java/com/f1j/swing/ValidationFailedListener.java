package com.f1j.swing;

import java.util.EventListener;

/**
 * Receives the ValidationFailedEvents that a JBook dispatches.
 */
public interface ValidationFailedListener extends EventListener {
  /**
   * Called with each ValidationFailedEvent that the book dispatches to its listeners.
   */
  void validationFailed(ValidationFailedEvent e);
}
