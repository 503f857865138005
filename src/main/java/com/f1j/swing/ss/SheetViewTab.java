/*
 * Edits the sheet's display settings: shown elements, scroll bar modes, view scale and the visible
 * range. load reads from the sheet view info and formats the min and max cells as one reference,
 * or as first:last when they differ. store writes the view scale first, then parses the range text
 * through the view and requires exactly one range, setting the bounds before the display flags, so
 * an invalid range throws before any flag changes.
 */
package com.f1j.swing.ss;

import com.f1j.spreadsheet.CellRange;
import com.f1j.spreadsheet.NameExpression;
import com.f1j.spreadsheet.SheetViewInfo;
import com.f1j.spreadsheet.VersionInfo;
import com.calnodor.util.F1Exception;
import com.calnodor.util.TextBuffer;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JTextField;

class SheetViewTab extends FormatTab {

   private JCheckBox   showFormulasBox;
   private JCheckBox   gridLinesBox;
   private JCheckBox   zeroValuesBox;
   private JCheckBox   rowHeadingsBox;
   private JCheckBox   colHeadingsBox;
   private JCheckBox   outlinesBox;
   private JTextField  scaleField;
   private JTextField  rangeField;
   private JComboBox   hScrollCombo;
   private JComboBox   vScrollCombo;

   SheetViewTab(SheetDialog dlg) {
      super(dlg, 640);
   }

   protected void initControls() {
      super.initControls();
      showFormulasBox = getCheckBox(423);
      gridLinesBox    = getCheckBox(542);
      zeroValuesBox   = getCheckBox(551);
      rowHeadingsBox  = getCheckBox(543);
      colHeadingsBox  = getCheckBox(552);
      outlinesBox     = getCheckBox(553);
      scaleField      = getTextField(560);
      rangeField      = getTextField(562);
      hScrollCombo    = getComboBox(556);
      vScrollCombo    = getComboBox(558);
      controls.setComboWidth(hScrollCombo, 32);
      controls.setComboWidth(vScrollCombo, 32);
   }

   protected void load()
      throws Throwable
   {
      final SheetViewInfo vinfo = bookModel.getSheetViewInfo();
      showFormulasBox.setSelected(vinfo.isShowFormulas());
      gridLinesBox.setSelected(vinfo.isShowGridLines());
      zeroValuesBox.setSelected(vinfo.isShowZeroValues());
      rowHeadingsBox.setSelected(vinfo.isShowRowHeading());
      colHeadingsBox.setSelected(vinfo.isShowColHeading());
      // store writes the selected index back as the scroll bar mode, so the combo's item order
      // must follow the mode values.
      hScrollCombo.setSelectedIndex(vinfo.getShowHScrollBar());
      vScrollCombo.setSelectedIndex(vinfo.getShowVScrollBar());
      scaleField.setText(Integer.toString(vinfo.getViewScale()));

      TextBuffer buff = new TextBuffer();
      VersionInfo.formatCellRef(vinfo.getMinRow(), vinfo.getMinCol(),
         false, false, buff);
      String colRef1 = buff.toString();
      // Clearing lets the buffer be reused; without it the second reference would be appended to
      // the first.
      buff.clear();
      VersionInfo.formatCellRef(vinfo.getMaxRow(), vinfo.getMaxCol(),
         false, false, buff);
      String colRef2 = buff.toString();
      // When min and max are the same cell the field shows that single reference instead of a
      // range of one cell.
      if( colRef1.equals(colRef2) )
         rangeField.setText(colRef1);
      else
         rangeField.setText(colRef1 + ":" + colRef2);
      outlinesBox.setSelected(bookModel.isShowOutlines());
   }

   protected void store()
      throws Throwable
   {
      try {
      // A failure reading or setting the scale is reported on scaleField through setFieldError
      // with message 528.
      bookModel.setViewScale(getIntValue(scaleField));
      } catch (F1Exception ex) {
         setFieldError(scaleField, 528);
      }
      // Range
      NameExpression rangeExpr = bookModel.getSSView().getRegion(
         rangeField.getText(), bookModel.getBook().getGroup().getBasicLocaleInfo());
      // No range or more than one area fails with error 14.
      if (rangeExpr.getRangeCount() != 1) {
         throwError( (short)14 );
      }
      final CellRange rangeList = rangeExpr.getRange(0);

      // Row range; the order of the calls keeps the minimum below the maximum
      int left = rangeList.getLeft();
      int right = rangeList.getRight();
      // For current rows 0..10 and a new range 20..30, 20 is above 10, so max becomes 30 before
      // min becomes 20 and min never passes max.
      if (left <= bookModel.getMaxRow()) {
         bookModel.setMinRow(left);
         bookModel.setMaxRow(right);
      } else {
         bookModel.setMaxRow(right);
         bookModel.setMinRow(left);
      }

      // Column range
      final int top = rangeList.getTop();
      final int bottom = rangeList.getBottom();
      // Same ordering for columns, comparing the new first column with the current maximum column.
      if (top <= bookModel.getMaxCol()) {
         bookModel.setMinCol(top);
         bookModel.setMaxCol(bottom);
      } else {
         bookModel.setMaxCol(bottom);
         bookModel.setMinCol(top);
      }

      bookModel.setShowFormulas(showFormulasBox.isSelected());
      bookModel.setShowGridLines(gridLinesBox.isSelected());
      bookModel.setShowZeroValues(zeroValuesBox.isSelected());
      bookModel.setShowRowHeading(rowHeadingsBox.isSelected());
      bookModel.setShowColHeading(colHeadingsBox.isSelected());
      bookModel.setShowHScrollBar((short)hScrollCombo.getSelectedIndex());
      bookModel.setShowVScrollBar((short)vScrollCombo.getSelectedIndex());
      bookModel.setShowOutlines(outlinesBox.isSelected());
   }
}
