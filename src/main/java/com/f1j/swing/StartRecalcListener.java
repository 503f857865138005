package com.f1j.swing;

import java.util.EventListener;

/**
 * Receives the StartRecalcEvents that a JBook dispatches.
 */
public interface StartRecalcListener extends EventListener {
  /**
   * Called with each StartRecalcEvent, before the recalculation it announces.
   */
  void startRecalc(StartRecalcEvent e);
}
