package com.f1j.swing;

import java.util.EventObject;

/**
 * An event dispatched by a JBook when a recalculation has ended.
 */
public class EndRecalcEvent extends EventObject {
  private boolean errorsOccurred;

  /**
   * Tells whether errors occurred during the recalculation.
   * @return true if errors occurred
   */
  public boolean getErrorsOccurred() {
    return errorsOccurred;
  }

  /**
   * Package-private; the source is always the book.
   */
  EndRecalcEvent(JBook book, boolean errorsOccurred) {
    super(book);
    this.errorsOccurred = errorsOccurred;
  }
}
