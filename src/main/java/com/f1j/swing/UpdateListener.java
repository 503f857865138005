package com.f1j.swing;

import java.util.EventListener;

/**
 * Receives the UpdateEvents that a JBook dispatches.
 */
public interface UpdateListener extends EventListener {
  /**
   * Called with each UpdateEvent; getSource() gives the dispatching object.
   */
  void update(UpdateEvent e);
}
