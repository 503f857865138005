package com.f1j.swing;

/**
 * Is told when the selection or the view of a chart changes.
 */
public interface ChartViewHandler {
  void selectionChanged(Object source);

  void viewChanged(Object source);
}
