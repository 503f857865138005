package com.f1j.swing.ss;

import com.f1j.spreadsheet.SheetViewInfo;

import javax.swing.JComboBox;

/**
 * Tab for edit bar, type markers, page breaks and tab mode.
 */
class ViewOptionsTab extends FormatTab {

   private JComboBox   choiceCombo;

   ViewOptionsTab(SheetDialog dlg) {
      super(dlg, 637);
   }

   protected void initControls() {
      super.initControls();
      choiceCombo = getComboBox(540);
      controls.setComboWidth(choiceCombo, 32);
   }

   protected void load()
      throws Throwable
   {
      final SheetViewInfo info = bookModel.getSheetViewInfo();
      controls.setChecked(536, info.isShowEditBar());
      controls.setChecked(537, info.isShowTypeMarkers());
      controls.setChecked(538, info.isShowPageBreaks());
      // The combo index is the tab mode value itself, so the item order must match those mode
      // values; the book's tab mode is the one the tab bar follows.
      choiceCombo.setSelectedIndex(bookModel.getShowTabs());
   }

   protected void store()
      throws Throwable
   {
      final SheetViewInfo info = bookModel.getSheetViewInfo();
      info.setShowEditBar(controls.isChecked(536));
      info.setShowTypeMarkers(controls.isChecked(537));
      info.setShowPageBreaks(controls.isChecked(538));
      bookModel.setShowTabs((short)choiceCombo.getSelectedIndex());
   }
}
