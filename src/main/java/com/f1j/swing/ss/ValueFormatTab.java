/*
 * A format tab whose custom control 115 is a number format list filled with nine value-format
 * entries from the book. load and store move the dialog's format, cast to CellFormat, into and out
 * of that list, so the list must be built first.
 */
package com.f1j.swing.ss;

import com.f1j.swing.tools.NumberFormatDialog;
import com.calnodor.util.ControlInfo;

import javax.swing.JComponent;

class ValueFormatTab extends FormatTab {
   private NumberFormatDialog formatList;

   ValueFormatTab(SheetDialog dialog) {
      super(dialog, 111);
   }

   public JComponent createCustomControl(ControlInfo info) {
      if(info.id == 115) {
         this.formatList = this.createFormatList(65534, this.buildValueFormats());
         return this.formatList;
      } else {
         return super.createCustomControl(info);
      }
   }

   protected void load() throws Throwable {
      this.formatList.loadFormat(this.getCellFormat());
   }

   protected void store() throws Throwable {
      this.formatList.saveFormat(this.getCellFormat());
   }

   private Object[] buildValueFormats() {
      Object[] formats = new Object[9];

      for(int index = 0; index < formats.length; ++index) {
         // The index runs from 0 to 8. Each entry is whatever getValueFormats returns for that
         // index and the book group's basic locale info.
         formats[index] = this.bookModel.getBook().getValueFormats(index, this.bookModel.getBook().getGroup().getBasicLocaleInfo());
      }

      return formats;
   }
}
