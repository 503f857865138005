package com.f1j.swing;

import java.util.EventListener;

/**
 * Receives the EndEditEvents that a JBook dispatches.
 */
public interface EndEditListener extends EventListener {
  /**
   * A listener may change the entry or cancel the event here.
   */
  void endEdit(EndEditEvent e);
}
