package com.f1j.swing;

import java.util.EventObject;

/**
 * An event dispatched by a JBook when the book has been modified.
 */
public class ModifiedEvent extends EventObject {

  /**
   * Package-private: only this package creates the event. Any object may be its source.
   */
  ModifiedEvent(Object source) {
    super(source);
  }
}
