package com.f1j.swing;

import java.util.EventObject;

/**
 * An event dispatched by a JBook when editing has been canceled.
 */
public class CancelEditEvent extends EventObject {

  /**
   * Package-private, so only this package creates these events.
   */
  CancelEditEvent(Object source) {
    super(source);
  }
}
