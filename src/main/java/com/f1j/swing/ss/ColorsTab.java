/*
 * Shows the sheet's grid and background colors as two palette selections: load sets each palette's
 * index from the sheet view info and store writes the chosen indexes back.
 */
package com.f1j.swing.ss;

import com.f1j.spreadsheet.SheetViewInfo;
import com.f1j.swing.tools.ColorPalettePanel;

class ColorsTab extends FormatTab {

   private ColorPalettePanel  firstPanel;
   private ColorPalettePanel  secondPanel;

   ColorsTab(SheetDialog dlg) {
      super(dlg, 617);
   }

   protected void initControls() {
      super.initControls();
      // The first palette holds the grid color and the second the background color; load and store
      // both rely on this pairing.
      firstPanel  = getColorPanel(462);
      secondPanel = getColorPanel(464);
   }

   protected void load()
      throws Throwable
   {
      final SheetViewInfo vinfo = bookModel.getSheetViewInfo();
      firstPanel.selectIndex(vinfo.getGridColor());
      secondPanel.selectIndex(vinfo.getBackgroundColor());
   }

   protected void store()
      throws Throwable
   {
      final SheetViewInfo vinfo = bookModel.getSheetViewInfo();
      vinfo.setGridColor(firstPanel.getIndex());
      vinfo.setBackgroundColor(secondPanel.getIndex());
   }
}
