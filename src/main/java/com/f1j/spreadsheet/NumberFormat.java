/*
 * Holds a value-format index for a view and writes that format out as text for a chosen locale.
 * formatIndex starts at -1.
 */
package com.f1j.spreadsheet;

import com.calnodor.util.BasicLocaleInfo;
import com.calnodor.util.Obj;
import com.calnodor.util.TextBuffer;

public class NumberFormat extends Obj {
  public TextBuffer formatBuffer = new TextBuffer();
  public short type;
  public int formatIndex;
  public View view;

  public String getNumberFormat() {
    return this.getNumberFormat(this.view.getGroup().getBasicLocaleInfo(536870912));
  }

  /**
   * Looks up the book's value format at formatIndex and writes it into formatBuffer, which each
   * call overwrites, then returns its text.
   */
  public String getNumberFormat(BasicLocaleInfo info) {
    ((BookImpl) this.view.getBook()).getValueFormat(this.formatIndex).writeFormat(this.view.getGroup(), info, this.formatBuffer);
    return this.formatBuffer.toString();
  }

  public String getNumberFormatLocal() {
    // Uses the adapter's locale info instead of the group's.
    return this.getNumberFormat(this.view.getAdapter().getBasicLocaleInfo());
  }

  public short getType() {
    return this.type;
  }

  public NumberFormat(View view) {
    this.view = view;
    this.formatIndex = -1;
  }
}
