package com.f1j.swing;

import com.f1j.spreadsheet.GRObject;

import java.util.EventObject;

/**
 * An event dispatched by a JBook when a graphical object is clicked, gains or
 * loses focus, or changes its value.
 */
public class ObjectEvent extends EventObject {
  private GRObject object;

  /**
   * Gets the graphical object the event is about.
   * @return The object
   */
  public GRObject getObject() {
    return object;
  }

  /**
   * The source is always the book. The object is stored as given, without a null check.
   */
  ObjectEvent(JBook book, GRObject object) {
    super(book);
    this.object = object;
  }
}
