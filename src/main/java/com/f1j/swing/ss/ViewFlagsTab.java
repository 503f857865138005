package com.f1j.swing.ss;

import com.f1j.spreadsheet.SheetViewInfo;

/**
 * Tab of checkboxes for the editing permissions held in the sheet's view info.
 */
class ViewFlagsTab extends FormatTab {

   ViewFlagsTab(SheetDialog dlg) {
      super(dlg, 622);
   }

   protected void load()
      throws Throwable
   {
      SheetViewInfo vinfo = bookModel.getSheetViewInfo();
      // Each control ID must be used by both load and store; ID 500 is not used in this tab.
      format.setChecked(493, vinfo.isAllowInCellEditing());
      format.setChecked(494, vinfo.isAllowDelete());
      format.setChecked(495, vinfo.isAllowFillRange());
      format.setChecked(496, vinfo.isAllowMoveRange());
      format.setChecked(497, vinfo.isAllowEditHeaders());
      format.setChecked(498, vinfo.isAllowResize());
      format.setChecked(499, vinfo.isAllowSelections());
      format.setChecked(501, vinfo.isAllowFormatting());
      format.setChecked(502, vinfo.isAllowArrows());
      format.setChecked(503, vinfo.isAllowTabs());
      format.setChecked(504, vinfo.isEnterMovesDown());
      format.setChecked(505, vinfo.isAllowAutoFill());
   }

   protected void store()
      throws Throwable
   {
      // The setters change the view info object directly; no separate book call follows.
      final SheetViewInfo si = bookModel.getSheetViewInfo();
      si.setAllowInCellEditing(format.isChecked(493));
      si.setAllowDelete(format.isChecked(494));
      si.setAllowFillRange(format.isChecked(495));
      si.setAllowMoveRange(format.isChecked(496));
      si.setAllowEditHeaders(format.isChecked(497));
      si.setAllowResize(format.isChecked(498));
      si.setAllowSelections(format.isChecked(499));
      si.setAllowFormatting(format.isChecked(501));
      si.setAllowArrows(format.isChecked(502));
      si.setAllowTabs(format.isChecked(503));
      si.setEnterMovesDown(format.isChecked(504));
      si.setAllowAutoFill(format.isChecked(505));
   }
}
