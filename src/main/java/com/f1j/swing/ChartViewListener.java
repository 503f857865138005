package com.f1j.swing;

import java.util.EventListener;

/**
 * Receives the ChartViewEvents that a JBook dispatches.
 */
public interface ChartViewListener extends EventListener {
  /**
   * Both methods take the same event; which one is called tells what changed.
   */
  void selectionChanged(ChartViewEvent e);
  void viewChanged(ChartViewEvent e);
}
