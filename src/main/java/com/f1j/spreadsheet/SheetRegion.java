/*
 * Keeps a sheet region as a Rgn of half-open rectangles in x-then-y order, tied to its sheet
 * through an owner list. getRanges formats each rectangle with inclusive bounds. applyTextToCells,
 * reset and onUpdate are empty hooks for subclasses.
 */
package com.f1j.spreadsheet;

import com.f1j.paint.Bounds;
import com.f1j.paint.Rgn;
import com.calnodor.util.F1Exception;
import com.calnodor.util.Obj;
import com.calnodor.util.TextBuffer;

abstract class SheetRegion extends Rgn {
   private SheetRegionList owner;

   SheetRegion() {
   }

   /**
    * Example: inclusive rows 2–4 and columns 1–3 become x 1 to 4 and y 2 to 5, exclusive at the
    * far end.
    */
   SheetRegion(int row, int col, int endRow, int endCol) {
      this.add(col, row, endCol + 1, endRow + 1);
   }

   void setOwner(SheetRegionList owner) {
      this.owner = owner;
   }

   void copyFrom(Obj source, CopyContext copyInfo) throws F1Exception {
      super.copy(source, copyInfo);
      this.copy((Rgn)source);
      this.setOwner(((SheetRegion)source).owner);
   }

   /**
    * Null until setOwner or copyFrom supplies an owner.
    */
   SheetImpl getSheet() {
      return this.owner == null ? null : this.owner.getSheet();
   }

   public String[] getRanges() {
      int nrRanges = this.getNrRects();
      if (nrRanges == 0) {
         return null;
      } else {
         String[] res = new String[nrRanges];
         TextBuffer str = new TextBuffer();

         for(int i = 0; i < nrRanges; ++i) {
            str.clear();
            Bounds rect = this.getRect(i);
            VersionInfo.formatRange(this.getSheet(), rect.top, rect.left, rect.bottom - 1, rect.right - 1, true, true, true, true, false, str);
            res[i] = str.toString();
         }

         return res;
      }
   }

   void applyTextToCells() {
   }

   void reset() {
   }

   /** Called when the region changes; subclasses refresh what they derive from it. */
   protected void onUpdate() {
   }
}
