package com.f1j.swing;

import java.util.EventObject;

/**
 * An event dispatched by a JBook when the view has been updated.
 */
public class UpdateEvent extends EventObject {

  /**
   * Package-private: only this package creates it. Any object may be the source.
   */
  UpdateEvent(Object source) {
    super(source);
  }
}
