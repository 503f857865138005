package com.f1j.swing;

import java.util.EventObject;

/**
 * An event dispatched by a JBook when the selection has changed.
 */
public class SelectionChangedEvent extends EventObject {

  /**
   * Package-private: only this package creates it. The source is the dispatcher.
   */
  SelectionChangedEvent(Object source) {
    super(source);
  }
}
