package com.f1j.swing.ss;

import com.calnodor.util.ControlInfo;

import javax.swing.JComponent;

/**
 * The chart dialog's options page: the preview of the chart as it will look.
 */
class OptionsTab extends ChartTabBase {

   OptionsTab(SheetDialog dlg) {
      super(dlg, 534);
   }

   public JComponent createCustomControl(ControlInfo ci) {
      // The shared preview goes on this page only while it has no parent, since a Swing component
      // lives in one container at a time.
      return preview != null && preview.getParent() == null ? (JComponent) preview : super.createCustomControl(ci);
   }

   protected boolean activate() {
      if (!super.activate()) {
         return false;
      }
      // Only reached once the base page has activated.
      makeCurrent();
      return true;
   }
}
