/*
 * A format dialog tab that holds one alignment panel and moves settings between it and the
 * dialog's shared Format. The panel is built when the dialog asks for custom control 17, using the
 * three ids kept in fields. load and store both use alignmentControl, so createCustomControl must
 * run before either of them. load first sets which panel options are allowed, based on whether the
 * format is a CellFormat, and then loads the format. store writes the shrink state, when the panel
 * reports it active, before the panel saves everything else.
 */
package com.f1j.swing.ss;

import com.f1j.spreadsheet.CellFormat;
import com.f1j.swing.tools.AlignmentPanel;
import com.calnodor.util.ControlInfo;
import com.calnodor.util.Format;

import javax.swing.JComponent;

class AlignmentTab extends FormatTab {
   private AlignmentPanel alignmentControl;
   /**
    * These defaults serve the one-argument constructor; the four-argument constructor replaces all
    * three.
    */
   private int controlId = 65534;
   private int labelId = 656;
   private int checkId = 657;

   AlignmentTab(SheetDialog dialog) {
      super(dialog, 92);
   }

   AlignmentTab(SheetDialog dialog, int controlId, int labelId, int checkId) {
      super(dialog, 92);
      this.controlId = controlId;
      this.labelId = labelId;
      this.checkId = checkId;
   }

   public JComponent createCustomControl(ControlInfo info) {
      if(info.id == 17) {
         this.alignmentControl = this.createAlignmentPanel(this.controlId, this.labelId, this.checkId);
         return this.alignmentControl;
      } else {
         return super.createCustomControl(info);
      }
   }

   protected void load() throws Throwable {
      Format format = this.getFormat();
      boolean isCellFormat = format instanceof CellFormat;
      this.alignmentControl.setAllowDirection(isCellFormat);
      // For a format that is not a CellFormat, both options are forced off. For a CellFormat, wrap
      // is allowed only when attribute 34 is defined, and align follows the format's merge-cells
      // flag.
      this.alignmentControl.setAllowWrap(isCellFormat?!format.isUndefined((short)34):false);
      this.alignmentControl.setAllowAlign(isCellFormat?((CellFormat)format).isMergeCells():false);
      if(isCellFormat) {
         // For formats that are not CellFormats, the panel's wrap-enabled state is left as it was.
         this.alignmentControl.setWrapEnabled(super.bookModel.getSSView().canMergeCells());
      }

      this.alignmentControl.loadFormat(format);
   }

   protected void store() throws Throwable {
      Format format = this.getFormat();
      if(this.alignmentControl.isShrinkActive()) {
         // The cast expects a CellFormat whenever shrink is active and checked. When shrink is
         // active but unchecked, attribute 34 is marked undefined instead of being set.
         if(this.alignmentControl.isShrinkChecked()) {
            ((CellFormat)format).setMergeCells(this.alignmentControl.isShrinkSelected());
         } else {
            format.setUndefined((short)34, true);
         }
      }

      this.alignmentControl.saveFormat(format);
   }
}
