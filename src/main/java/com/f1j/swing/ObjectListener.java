package com.f1j.swing;

import java.util.EventListener;

/**
 * Receives the ObjectEvents that a JBook dispatches.
 */
public interface ObjectListener extends EventListener {
  /**
   * An implementer must provide all five callbacks, even those it ignores.
   */
  void objectClicked(ObjectEvent e);
  void objectDblClicked(ObjectEvent e);
  void objectGotFocus(ObjectEvent e);
  void objectLostFocus(ObjectEvent e);
  void objectValueChanged(ObjectEvent e);
}
