package com.f1j.swing;

import com.calnodor.util.TextBuffer;

import java.util.EventObject;

/**
 * An event dispatched by a JBook when an editor has been activated
 * but before editing has started.  If this event is canceled,
 * editing will not start.
 *
 * The editString is the string that will be pushed into the editor.
 * The startEdit listener may choose to use this string or it may
 * choose to change the edit string.  The program may alter
 * the content using setEditString.
 */

public class StartEditEvent extends EventObject {
  /**
   * The caller's buffer is kept as given, so setEditString writes into it and the new text reaches
   * the editor.
   */
  private TextBuffer editValue;
  /**
   * Editing starts unless a listener sets this to true.
   */
  private boolean canceled = false;

  /**
   * Gets the current edit string.
   * @return The editString
   */
  public String getEditString() {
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
   * Cancels the event preventing the framework from entering edit mode.
   * Set the value to false allows the framework to continue.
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


  StartEditEvent(JBook book, TextBuffer editValue) {
    super(book);
    this.editValue = editValue;
  }


}
