/*
 * Holds a FormatSpec that applyCell sets as a cell format's style, also setting that format's
 * hasFontFlag.
 */
package com.f1j.spreadsheet;

import com.calnodor.util.FormatSpec;

class ColorUpdater extends SheetObjectBase {
  FormatSpec value;
  
  void applyCell(CellFormat2 targetFmt) {
    targetFmt.style = value;
    targetFmt.hasFontFlag = true;
  }
  
  ColorUpdater(SheetImpl sheet,CellRange range,FormatSpec input) {
    super(sheet,range);
    value = input;
  }
}
