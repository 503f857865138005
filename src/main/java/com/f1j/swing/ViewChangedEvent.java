package com.f1j.swing;

import java.util.EventObject;

/**
 * An event dispatched by a JBook when the view has changed.
 */
public class ViewChangedEvent extends EventObject {

  /**
   * Package-private: only this package creates it. Any object may be the source.
   */
  ViewChangedEvent(Object source) {
    super(source);
  }
}
