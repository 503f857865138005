/*
 * Maps each of twelve sheet editing permissions (in-cell editing, delete, fill, move, header
 * edits, resize, selection, formatting, arrows, tabs, enter-moves-down, auto-fill) to a checkbox:
 * load copies each flag into its control and store reads each control back into the sheet view
 * info.
 */
package com.f1j.swing.ss;

import com.f1j.spreadsheet.SheetViewInfo;

class ViewFlagsTab extends FormatTab {

   ViewFlagsTab(SheetDialog dlg) {
      super(dlg, 622);
   }

   protected void load()
      throws Throwable
   {
      SheetViewInfo vinfo = bookModel.getSheetViewInfo();
      // Each id here must match the id store reads for the same flag; changing one list without
      // the other swaps settings between checkboxes.
      controls.setChecked(493, vinfo.isAllowInCellEditing());
      controls.setChecked(494, vinfo.isAllowDelete());
      controls.setChecked(495, vinfo.isAllowFillRange());
      controls.setChecked(496, vinfo.isAllowMoveRange());
      controls.setChecked(497, vinfo.isAllowEditHeaders());
      controls.setChecked(498, vinfo.isAllowResize());
      controls.setChecked(499, vinfo.isAllowSelections());
      controls.setChecked(501, vinfo.isAllowFormatting());
      controls.setChecked(502, vinfo.isAllowArrows());
      controls.setChecked(503, vinfo.isAllowTabs());
      controls.setChecked(504, vinfo.isEnterMovesDown());
      controls.setChecked(505, vinfo.isAllowAutoFill());
   }

   protected void store()
      throws Throwable
   {
      final SheetViewInfo si = bookModel.getSheetViewInfo();
      si.setAllowInCellEditing(controls.isChecked(493));
      si.setAllowDelete(controls.isChecked(494));
      si.setAllowFillRange(controls.isChecked(495));
      si.setAllowMoveRange(controls.isChecked(496));
      si.setAllowEditHeaders(controls.isChecked(497));
      si.setAllowResize(controls.isChecked(498));
      si.setAllowSelections(controls.isChecked(499));
      si.setAllowFormatting(controls.isChecked(501));
      si.setAllowArrows(controls.isChecked(502));
      si.setAllowTabs(controls.isChecked(503));
      si.setEnterMovesDown(controls.isChecked(504));
      si.setAllowAutoFill(controls.isChecked(505));
   }
}
