package com.f1j.swing;

/**
 * Is told when the selection or the view of a chart changes; JChart finds it as the ViewPeer among
 * its ancestors.
 */
public interface ChartViewHandler extends ViewPeer {
  /**
   * Gets the changed chart itself, not an event wrapping it.
   */
  void selectionChanged(Object source);

  void viewChanged(Object source);
}
