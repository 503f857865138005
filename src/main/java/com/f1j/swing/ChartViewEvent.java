package com.f1j.swing;

import java.util.EventObject;

/**
 * An event dispatched by a JBook when the selection or the view of a chart has changed.
 * The source is the chart that changed.
 */
public class ChartViewEvent extends EventObject {

  /**
   * Public, unlike the edit events, so code outside the package can create it.
   */
  public ChartViewEvent(Object source) {
    super(source);
  }
}
