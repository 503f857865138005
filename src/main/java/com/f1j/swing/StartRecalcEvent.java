package com.f1j.swing;

import java.util.EventObject;

/**
 * An event dispatched by a JBook before a recalculation starts.
 */
public class StartRecalcEvent extends EventObject {

  /**
   * Package-private: only this package creates it. It is sent before recalculation begins.
   */
  StartRecalcEvent(Object source) {
    super(source);
  }
}
