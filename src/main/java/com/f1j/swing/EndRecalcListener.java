package com.f1j.swing;

import java.util.EventListener;

/**
 * Receives the EndRecalcEvents that a JBook dispatches.
 */
public interface EndRecalcListener extends EventListener {
  /**
   * Called whether or not errors occurred; the event tells which.
   */
  void endRecalc(EndRecalcEvent e);
}
