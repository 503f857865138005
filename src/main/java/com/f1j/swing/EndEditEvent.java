package com.f1j.swing;

import com.calnodor.util.TextBuffer;

import java.util.EventObject;

/**
 * An event dispatched by a JBook when editing ends, before the entry is stored.
 * If this event is canceled, the editor stays active.
 *
 * The editString is the entry that will be stored; the program may alter it
 * using setEditString.
 */
public class EndEditEvent extends EventObject {
  /**
   * The caller's buffer is kept as given, so setEditString writes into it.
   */
  private TextBuffer editValue;
  private boolean canceled = false;

  /**
   * Gets the current edit string.
   * @return The editString
   */
  public String getEditString() {
    // The buffer is read on each call, so this shows what an earlier listener set with
    // setEditString.
    return editValue.toString();
  }

  /**
   * Indicates if event has been canceled.
   * @return The state of the event as a boolean
   */
  public boolean isCanceled() {
    return canceled;
  }

  /**
   * Cancels the event, keeping the editor active.
   * @param v The new state of the event
   */
  public void setCanceled(boolean v) {
    canceled = v;
  }

  /**
   * Sets the edit string.
   * @param v The new string
   */
  public void setEditString(String v) {
    editValue.assignString(v);
  }

  EndEditEvent(JBook book, TextBuffer editValue) {
    super(book);
    this.editValue = editValue;
  }
}
