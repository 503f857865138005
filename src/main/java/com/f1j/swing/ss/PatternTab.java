/*
 * A tab whose single custom control, id 75, is a font panel. load copies the dialog's Format into
 * the panel and store writes the panel back, so both need createCustomControl to have built the
 * panel first.
 */
package com.f1j.swing.ss;

import com.f1j.swing.tools.FontPanel;
import com.calnodor.util.ControlInfo;

import javax.swing.JComponent;

class PatternTab extends FormatTab {
   FontPanel panel;

   PatternTab(SheetDialog dialog) {
      super(dialog, 105);
   }

   public JComponent createCustomControl(ControlInfo info) {
      if(info.id == 75) {
         this.panel = this.createFontPanel(65535);
         return this.panel;
      } else {
         return super.createCustomControl(info);
      }
   }

   protected void load() throws Throwable {
      this.panel.loadFormat(this.getFormat());
   }

   protected void store() throws Throwable {
      this.panel.writeFormat(this.getFormat());
   }
}
