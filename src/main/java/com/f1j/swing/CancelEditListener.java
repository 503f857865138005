package com.f1j.swing;

import java.util.EventListener;

/**
 * Receives the CancelEditEvents that a JBook dispatches.
 */
public interface CancelEditListener extends EventListener {
  void cancelEdit(CancelEditEvent e);
}
