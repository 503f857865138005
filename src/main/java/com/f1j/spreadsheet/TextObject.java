/*
 * Implements a spreadsheet drawing object that holds multi-font text in a TextLayout and can be
 * linked to a worksheet cell. Public getters and setters take the object lock and read or change
 * fonts and alignment, either on the layout directly or through a PropertyStream built from its
 * fonts. They then call update(), which also pushes the text and runs into the linked cell through
 * syncText. onPostRead pulls the cell's text and styles the other way, guarded by a flag against
 * the resulting update loop. An in-place editor can be opened over the object; read and
 * writeHeader convert it to and from binary records in which the text is followed by a table of
 * 8-byte run entries.
 */
package com.f1j.spreadsheet;

import com.f1j.mvc.Adapter;
import com.f1j.mvc.MouseInteraction;
import com.f1j.paint.Bounds;
import com.f1j.paint.BoundsRect;
import com.f1j.paint.Font2;
import com.f1j.paint.FontSet;
import com.f1j.paint.TextFormat;
import com.f1j.paint.TextLayout;
import com.f1j.paint.TextLayoutPainter;
import com.f1j.ui.LightWeightComponent;
import com.f1j.ui.MultiFontTextAreaControl;
import com.calnodor.util.CopyInfo;
import com.calnodor.util.F1Exception;
import com.calnodor.util.FormatImpl;
import com.calnodor.util.Locale;
import com.calnodor.util.Obj;
import com.calnodor.util.TextBuffer;
import com.calnodor.util.TextConverter;

/**
 * Several paths (closeEditor, loadFormat, releaseStyles) replace the layout's fonts with the
 * book's interned instances; writeRuns saves fonts as indexes into the book's font list and writes
 * 0 for a font it cannot find there.
 */
public class TextObject extends ControlBase {
   /**
    * Holds the text, its font runs, alignment and orientation; painting, editing and the binary
    * record all read from it.
    */
   private TextLayout richText;
   /**
    * Non-null only while the in-place editor is open; openEditor and closeEditor test it to avoid
    * opening twice or closing nothing.
    */
   private MultiFontTextAreaControl textArea = null;
   /**
    * The view the editor component was added to, kept so closeEditor can remove the component and
    * give focus back to it.
    */
   private View host = null;
   /**
    * Set while onPostRead() copies the linked cell into this object, so a nested call does nothing.
    */
   private boolean refreshing;

   /**
    * Defaults: pen style 1, weight 20, color 0; brush pattern 1, color 1; text wraps, spans lines
    * and is editable, in the UI locale's sans-serif document font at size 200 with color index 0.
    */
   public TextObject(SheetImpl sheet) {
      super(sheet);
      this.getPen().setStyle(1);
      this.getPen().setWeight(20);
      this.getPen().setColor(0);
      this.getBrush().setPattern(1);
      this.getBrush().setColor(1);
      this.richText = new TextLayout();
      this.richText.setWordWrap(true);
      this.richText.setMultiline(true);
      this.richText.setEditable(true);
      Font2 font = new Font2(Locale.getDocFontSansSerif(sheet.getBook().getGroup().getUILocale()), 200, false, false);
      font.colorIndex = 0;
      this.richText.setFont(font);
   }

   /**
    * Copies the layout's text into a new String while holding the object lock.
    */
   public String getText() throws F1Exception {
      String text;
      this.lock();

      try {
         text = this.richText.getTextContent().toString();
      } finally {
         this.unlock();
      }

      return text;
   }

   public short getType() {
      return 6;
   }

   public int getHorizontalAlignment() throws F1Exception {
      int alignment;
      this.lock();

      try {
         alignment = TextFormat.toHorizontalAlignment(this.richText.getHorizontalAlignment());
      } finally {
         this.unlock();
      }

      return alignment;
   }

   /**
    * Values outside 1..4 throw a bad-argument exception before the layout is touched; update()
    * then repaints and syncs the linked cell.
    */
   public void setHorizontalAlignment(int alignment) throws F1Exception {
      this.lock();

      try {
         if (alignment < 1 || alignment > 4) {
            Obj.throwF1BadArgument();
         }

         this.richText.setHorizontalAlignment(TextFormat.toInternalHorizontal(alignment));
         this.update();
      } finally {
         this.unlock();
      }

   }

   public int getVerticalAlignment() throws F1Exception {
      int alignment;
      this.lock();

      try {
         alignment = TextFormat.toVerticalAlignment(this.richText.getVerticalAlignment());
      } finally {
         this.unlock();
      }

      return alignment;
   }

   public void setVerticalAlignment(int alignment) throws F1Exception {
      this.lock();

      try {
         if (alignment < 1 || alignment > 4) {
            Obj.throwF1BadArgument();
         }

         this.richText.setVerticalAlignment(TextFormat.toInternalVertical(alignment));
         this.update();
      } finally {
         this.unlock();
      }

   }

   // Returns the font shared by the whole text, or null when the text has several runs.
   private Font2 getUniformFont() {
      FontSet fonts = this.richText.getFonts();
      // A null font set and an empty one both mean the text uses only the default font.
      if (fonts == null) {
         return FontSet.defaultFont;
      } else {
         switch (fonts.getCount()) {
            case 0:
               return FontSet.defaultFont;
            case 1:
               return fonts.getFont(0);
            default:
               return null;
         }
      }
   }

   /**
    * With one font its name is returned directly; with several runs a format is built from all
    * runs and its name is returned only if that format reports the property as defined, otherwise
    * null.
    */
   public String getFontName() throws F1Exception {
      String name;
      this.lock();

      try {
         Font2 font = this.getUniformFont();
         if (font != null) {
            name = font.getName();
         } else {
            FormatImpl format = this.createFormat();
            name = format.isDefined((short)0) ? format.getFontName() : null;
         }
      } finally {
         this.unlock();
      }

      return name;
   }

   /**
    * An index must lie between 0 and the text buffer length minus one, or error code 2 is thrown;
    * range ends are therefore inclusive, so a buffer of length 5 accepts start 0 and end 4.
    */
   private void checkIndex(int index) throws F1Exception {
      if (index < 0 || index >= this.richText.getTextBuffer().length) {
         Obj.throwF1Exception((short)2);
      }

   }

   private void checkRange(int start, int end) throws F1Exception {
      this.checkIndex(start);
      this.checkIndex(end);
      if (start > end) {
         Obj.throwF1Exception((short)2);
      }

   }

   /**
    * The range is validated first, but a single-font text still answers from that font without
    * looking at the range.
    */
   public String getFontName(int start, int end) throws F1Exception {
      String name;
      this.lock();

      try {
         this.checkRange(start, end);
         Font2 font = this.getUniformFont();
         if (font != null) {
            name = font.getName();
         } else {
            FormatImpl format = this.createRangeFormat(start, end);
            name = format.isDefined((short)0) ? format.getFontName() : null;
         }
      } finally {
         this.unlock();
      }

      return name;
   }

   public void setFontName(String name) throws F1Exception {
      this.lock();

      try {
         PropertyStream format = this.createFormat();
         format.setFontName(name);
         this.loadFormat(format);
         this.update();
      } finally {
         this.unlock();
      }

   }

   public void setFontName(String name, int start, int end) throws F1Exception {
      this.lock();

      try {
         this.checkRange(start, end);
         PropertyStream format = this.createRangeFormat(start, end);
         format.setFontName(name);
         this.storeFormat(format, start, end);
         this.update();
      } finally {
         this.unlock();
      }

   }

   /**
    * Same three-way result as the other getters: the uniform font's size, or the merged format's
    * size, or -1 when the format does not define it.
    */
   public int getFontSize() throws F1Exception {
      int size;
      this.lock();

      try {
         Font2 font = this.getUniformFont();
         if (font != null) {
            size = font.getSize();
         } else {
            FormatImpl format = this.createFormat();
            size = format.isDefined((short)1) ? format.getFontSize() : -1;
         }
      } finally {
         this.unlock();
      }

      return size;
   }

   public int getFontSize(int start, int end) throws F1Exception {
      int size;
      this.lock();

      try {
         this.checkRange(start, end);
         Font2 font = this.getUniformFont();
         if (font != null) {
            size = font.getSize();
         } else {
            FormatImpl format = this.createRangeFormat(start, end);
            size = format.isDefined((short)1) ? format.getFontSize() : -1;
         }
      } finally {
         this.unlock();
      }

      return size;
   }

   /**
    * The uniform font's color index is mapped through getPaletteIndex; with several runs -1 means
    * the color is undefined.
    */
   public int getFontColor() throws F1Exception {
      int color;
      this.lock();

      try {
         Font2 font = this.getUniformFont();
         if (font != null) {
            color = this.getPaletteIndex(font.getColorIndex());
         } else {
            FormatImpl format = this.createFormat();
            color = format.isDefined((short)6) ? format.getFontColor() : -1;
         }
      } finally {
         this.unlock();
      }

      return color;
   }

   public int getFontColor(int start, int end) throws F1Exception {
      int color;
      this.lock();

      try {
         this.checkRange(start, end);
         Font2 font = this.getUniformFont();
         if (font != null) {
            color = this.getPaletteIndex(font.getColorIndex());
         } else {
            FormatImpl format = this.createRangeFormat(start, end);
            color = format.isDefined((short)6) ? format.getFontColor() : -1;
         }
      } finally {
         this.unlock();
      }

      return color;
   }

   /**
    * Whole-text setters share one sequence: capture the current state in a PropertyStream, change
    * one property, apply it with loadFormat, then update(), which also writes the result to a
    * linked cell.
    */
   public void setFontColor(int color) throws F1Exception {
      this.lock();

      try {
         PropertyStream format = this.createFormat();
         format.setFontColor(color);
         this.loadFormat(format);
         this.update();
      } finally {
         this.unlock();
      }

   }

   /**
    * Range setters instead build the format from the fonts in start..end and write it back one
    * character at a time with storeFormat.
    */
   public void setFontColor(int color, int start, int end) throws F1Exception {
      this.lock();

      try {
         this.checkRange(start, end);
         PropertyStream format = this.createRangeFormat(start, end);
         format.setFontColor(color);
         this.storeFormat(format, start, end);
         this.update();
      } finally {
         this.unlock();
      }

   }

   public void setFontSize(int size) throws F1Exception {
      this.lock();

      try {
         PropertyStream format = this.createFormat();
         format.setFontSize(size);
         this.loadFormat(format);
         this.update();
      } finally {
         this.unlock();
      }

   }

   public void setFontSize(int size, int start, int end) throws F1Exception {
      this.lock();

      try {
         this.checkRange(start, end);
         PropertyStream format = this.createRangeFormat(start, end);
         format.setFontSize(size);
         this.storeFormat(format, start, end);
         this.update();
      } finally {
         this.unlock();
      }

   }

   /**
    * Returns 1 or 0 for a known bold state, and -1 when the merged format leaves it undefined.
    */
   public int getFontBold() throws F1Exception {
      int bold;
      this.lock();

      try {
         Font2 font = this.getUniformFont();
         if (font != null) {
            bold = font.isBold() ? 1 : 0;
         } else {
            FormatImpl format = this.createFormat();
            bold = format.isDefined((short)2) ? (format.isFontBold() ? 1 : 0) : -1;
         }
      } finally {
         this.unlock();
      }

      return bold;
   }

   public int getFontBold(int start, int end) throws F1Exception {
      int bold;
      this.lock();

      try {
         this.checkRange(start, end);
         Font2 font = this.getUniformFont();
         if (font != null) {
            bold = font.isBold() ? 1 : 0;
         } else {
            FormatImpl format = this.createRangeFormat(start, end);
            bold = format.isDefined((short)2) ? (format.isFontBold() ? 1 : 0) : -1;
         }
      } finally {
         this.unlock();
      }

      return bold;
   }

   public void setFontBold(boolean bold) throws F1Exception {
      this.lock();

      try {
         PropertyStream format = this.createFormat();
         format.setFontBold(bold);
         this.loadFormat(format);
         this.update();
      } finally {
         this.unlock();
      }

   }

   /**
    * Bold is applied to positions start..end inclusive through storeFormat.
    */
   public void setFontBold(boolean bold, int start, int end) throws F1Exception {
      this.lock();

      try {
         PropertyStream format = this.createRangeFormat(start, end);
         format.setFontBold(bold);
         this.storeFormat(format, start, end);
         this.update();
      } finally {
         this.unlock();
      }

   }

   public int getFontItalic() throws F1Exception {
      int italic;
      this.lock();

      try {
         Font2 font = this.getUniformFont();
         if (font != null) {
            italic = font.isItalic() ? 1 : 0;
         } else {
            FormatImpl format = this.createFormat();
            italic = format.isDefined((short)3) ? (format.isFontItalic() ? 1 : 0) : -1;
         }
      } finally {
         this.unlock();
      }

      return italic;
   }

   public int getFontItalic(int start, int end) throws F1Exception {
      int italic;
      this.lock();

      try {
         this.checkRange(start, end);
         Font2 font = this.getUniformFont();
         if (font != null) {
            italic = font.isItalic() ? 1 : 0;
         } else {
            FormatImpl format = this.createRangeFormat(start, end);
            italic = format.isDefined((short)3) ? (format.isFontItalic() ? 1 : 0) : -1;
         }
      } finally {
         this.unlock();
      }

      return italic;
   }

   public void setFontItalic(boolean italic) throws F1Exception {
      this.lock();

      try {
         PropertyStream format = this.createFormat();
         format.setFontItalic(italic);
         this.loadFormat(format);
         this.update();
      } finally {
         this.unlock();
      }

   }

   public void setFontItalic(boolean italic, int start, int end) throws F1Exception {
      this.lock();

      try {
         PropertyStream format = this.createRangeFormat(start, end);
         format.setFontItalic(italic);
         this.storeFormat(format, start, end);
         this.update();
      } finally {
         this.unlock();
      }

   }

   public int getFontUnderline() throws F1Exception {
      int underline;
      this.lock();

      try {
         Font2 font = this.getUniformFont();
         if (font != null) {
            underline = font.isUnderline() ? 1 : 0;
         } else {
            FormatImpl format = this.createFormat();
            underline = format.isDefined((short)4) ? (format.isFontUnderline() ? 1 : 0) : -1;
         }
      } finally {
         this.unlock();
      }

      return underline;
   }

   public int getFontUnderline(int start, int end) throws F1Exception {
      int underline;
      this.lock();

      try {
         this.checkRange(start, end);
         Font2 font = this.getUniformFont();
         if (font != null) {
            underline = font.isUnderline() ? 1 : 0;
         } else {
            FormatImpl format = this.createRangeFormat(start, end);
            underline = format.isDefined((short)4) ? (format.isFontUnderline() ? 1 : 0) : -1;
         }
      } finally {
         this.unlock();
      }

      return underline;
   }

   public void setFontUnderline(boolean underline) throws F1Exception {
      this.lock();

      try {
         PropertyStream format = this.createFormat();
         format.setFontUnderline(underline);
         this.loadFormat(format);
         this.update();
      } finally {
         this.unlock();
      }

   }

   public void setFontUnderline(boolean underline, int start, int end) throws F1Exception {
      this.lock();

      try {
         PropertyStream format = this.createRangeFormat(start, end);
         format.setFontUnderline(underline);
         this.storeFormat(format, start, end);
         this.update();
      } finally {
         this.unlock();
      }

   }

   /**
    * Replaces the whole text in the layout; update() then pushes it to the linked cell.
    */
   public void setText(String text) throws F1Exception {
      this.lock();

      try {
         this.richText.setText(text);
         this.update();
      } finally {
         this.unlock();
      }

   }

   /**
    * Replaces the text and gives it a single font; setRuns passes null here when it receives empty
    * arrays.
    */
   public void setTextWithFont(String text, Font2 font) throws F1Exception {
      this.lock();

      try {
         this.richText.setTextWithStyle(text, font);
         this.update();
      } finally {
         this.unlock();
      }

   }

   /**
    * All three arguments null clears the text; otherwise all three must be non-null and fonts and
    * starts of equal length, or a bad-argument exception is thrown.
    */
   public void setRuns(String text, Font2[] fonts, int[] starts) throws F1Exception {
      if (text == null && fonts == null && starts == null) {
         this.setText((String)null);
      } else if (text != null && fonts != null && starts != null && fonts.length == starts.length) {
         if (fonts.length == 0) {
            this.setTextWithFont(text, (Font2)null);
         } else {
            // Run starts must rise strictly: {0, 5, 9} passes, {0, 5, 5} throws.
            for(int index = 0; index < fonts.length - 1; ++index) {
               if (starts[index] >= starts[index + 1]) {
                  Obj.throwF1BadArgument();
               }
            }

            int length = text.length();

            // Each start must fall inside the text and each font be non-null; for an 11-character
            // text, start 10 passes and start 11 throws.
            for(int index = 0; index < fonts.length; ++index) {
               if (starts[index] < 0 || starts[index] >= length || fonts[index] == null) {
                  Obj.throwF1BadArgument();
               }
            }

            // The lock is taken only after validation, so a rejected call never locks.
            this.lock();

            try {
               this.richText.setTextWithStyles(text, fonts, starts);
               this.update();
            } finally {
               this.unlock();
            }

         }
      } else {
         Obj.throwF1BadArgument();
      }
   }

   /**
    * Builds a fresh object on the target sheet, so constructor defaults are set first and copy()
    * then overwrites them with the source's state.
    */
   GRObject copyObject(SheetImpl sheet, CopyInfo info) throws F1Exception {
      TextObject copy = new TextObject(sheet);
      copy.copy(this, info);
      return copy;
   }

   /**
    * Base-class state is copied before the text layout; the cast requires the source to be a
    * TextObject.
    */
   void copy(GRObject object, CopyInfo info) throws F1Exception {
      super.copy(object, info);
      TextObject source = (TextObject)object;
      this.richText.copy(source.richText, info);
   }

   /**
    * The component's view data is a painter for this layout at scale 20; draw later reuses it from
    * the node.
    */
   LightWeightComponent createComponent(Adapter adapter) {
      LightWeightComponent component = super.createComponent(adapter);
      TextLayoutPainter painter = this.richText.createPainter();
      painter.setScale(20);
      component.setViewData(painter);
      return component;
   }

   /**
    * Returns the existing editor when one is open; when the node has no bounds, no editor is made
    * and null is returned.
    */
   LightWeightComponent openEditor(ControlNode node) {
      if (this.textArea == null) {
         BoundsRect bounds = node.getBounds();
         if (bounds != null) {
            // The sheet selection is cleared and repainted before the editor appears.
            node.view.view.getSelection().clear();
            node.view.view.invalidateSelection();
            // Background defaults to color 1; a brush that is neither automatic nor filled
            // supplies its own color instead.
            int background = 1;
            if (!this.getBrush().isAutomatic() && !this.getBrush().isFilled()) {
               background = this.getBrush().getColor();
            }

            this.textArea = node.view.getAdapter().createMultiFontTextArea(background);
            this.textArea.setWantsMouseEvents(false);
            ((Controller)node.view.view.getController()).setTextAreaEditor(this);
            node.view.view.add(this.textArea.getComponent(), true, 3);
            // The editor starts with a copy of the current runs and fonts from richText.
            this.textArea.loadText(this.richText);
            // inset the editor by half the pen width
            double weight = this.getPen().getWeight() / 20.0;
            // With the constructor's weight of 20, weight is 1.0, so 1.0 * 72 / 96 + 0.5 = 1.25
            // truncates to 1, halves to 0 and is raised to the minimum of 1.
            int insetX = (int)(weight * 72.0 / 96.0 + 0.5);
            insetX /= 2;
            if (insetX < 1) {
               insetX = 1;
            }

            int insetY = insetX;
            bounds.left += insetX;
            bounds.top += insetY;
            bounds.width -= insetX * 2;
            bounds.height -= insetY * 2;
            // The area's own insets are added back, so its text region, not its outer frame, lands
            // inside the pen inset.
            Bounds insets = this.textArea.getInsets();
            bounds.left -= insets.left;
            bounds.top -= insets.top;
            bounds.width += insets.left + insets.right;
            bounds.height += insets.top + insets.bottom;
            // For orientations 2 and 3, alignedX and alignedY swap width and height.
            this.textArea.setBounds(bounds.left, bounds.top, this.alignedX(bounds.width, bounds.height), this.alignedY(bounds.width, bounds.height));
            this.textArea.requestFocus();
            // All text is selected on opening, so the first keystroke replaces it.
            this.textArea.select(0, this.richText.getTextBuffer().length);
            // host is recorded last; closeEditor removes the component only when host is set.
            this.host = node.view.view;
         }
      }

      return this.textArea;
   }

   MultiFontTextAreaControl getEditor() {
      return this.textArea;
   }

   /**
    * Stores the font runs on the linked cell and refreshes the sheet layout; any exception is
    * swallowed.
    */
   private void applyStyles(FontSet fonts) {
      try {
         FormulaCell2 cell = this.sheet.getCell(this.cellRow, this.cellCol);
         if (cell != null) {
            cell.setArray(fonts);
         }

         this.sheet.refreshLayout(true, true);
      } catch (Exception e) {
      }

   }

   // Writes the text and its fonts back to the linked cell when they differ.
   private void syncText() {
      // cellType 0 means no linked cell, so nothing is written.
      if (this.cellType != 0) {
         this.lock();

         try {
            FontSet fonts = this.richText.getFonts();
            String text = this.getText();
            FormulaCell2 cell = this.sheet.getCell(this.cellRow, this.cellCol);
            // A missing or empty cell always receives the text and fonts; otherwise the text is
            // compared first.
            if (cell != null && !cell.isEmpty()) {
               if (!text.equals(this.sheet.getText(this.cellRow, this.cellCol))) {
                  this.sheet.setText(this.cellRow, this.cellCol, text);
                  this.applyStyles(fonts);
               } else {
                  // When the text is the same, styles are written only if they differ from the
                  // cell's.
                  FontSet cellFonts = cell.getRichText();
                  if (cellFonts == null) {
                     // With at most one font, the cell's plain format is turned into a Font2 and
                     // compared with the object's first font; a mismatch rewrites the styles.
                     if (fonts.getCount() <= 1) {
                        CellFormat format = this.sheet.book.getCellFormat(this.sheet.getSheetNumber(), this.cellRow, this.cellCol, this.sheet.getSheetNumber(), this.cellRow, this.cellCol);
                        Font2 cellFont = this.toFont(format);
                        Font2 font = fonts.getFont(0);
                        if (!font.equals(cellFont)) {
                           this.applyStyles(fonts);
                        }
                     } else {
                        // Several runs in the object against a cell with no runs always rewrite
                        // the styles.
                        this.applyStyles(fonts);
                     }
                  } else if (!fonts.matches(cellFonts)) {
                     this.applyStyles(fonts);
                  }
               }
            } else {
               this.sheet.setText(this.cellRow, this.cellCol, text);
               this.applyStyles(fonts);
            }
         } catch (Exception e) {
            return;
         } finally {
            this.unlock();
         }

      }
   }

   /**
    * With save false the edited text is dropped and richText keeps its earlier content.
    */
   void closeEditor(boolean save) {
      if (this.textArea != null) {
         if (save) {
            this.textArea.storeText(this.richText);
            FontSet fonts = this.richText.getFonts();

            // Each font the editor produced is replaced by the book's interned instance, so
            // writeRuns can later find it in the book's font list.
            for(int index = 0; index < fonts.getCount(); ++index) {
               fonts.setFont(index, this.sheet.book.getFont(this.sheet.book.fontList.intern(fonts.getFont(index))));
            }

            this.syncText();
         }

         if (this.host != null) {
            this.host.remove(this.textArea.getComponent(), true);
            this.host.requestFocus();
            this.host = null;
         }

         this.textArea = null;
         // update(true) repaints the object and also runs syncText again.
         this.update(true);
      }

   }

   /**
    * Orientations 2 and 3 swap the axes: width 100 and height 40 yield 40 here and 100 from
    * alignedY; other orientations pass them through unchanged.
    */
   int alignedX(int width, int height) {
      int orientation = this.richText.getOrientation();
      return orientation != 3 && orientation != 2 ? width : height;
   }

   int alignedY(int width, int height) {
      int orientation = this.richText.getOrientation();
      return orientation != 3 && orientation != 2 ? height : width;
   }

   /**
    * Tells the controller this object was clicked when a node attaches to it.
    */
   void onAttach(ControlNode node) {
      ((Controller)node.view.view.getController()).notifyObjectClicked(this);
   }

   /**
    * Resolves a font index stored in a record against the book's font table.
    */
   private Font2 getFontAt(int index) {
      return this.sheet.book.getFont(index);
   }

   /**
    * Each run entry is 8 bytes: start, font index, then 4 skipped bytes; one more 8-byte entry
    * follows the last run and is skipped, matching the closing entry writeRuns emits.
    */
   private void readRuns(BinaryReader reader, String text, int count) throws Exception {
      Font2[] fonts = new Font2[count];
      int[] starts = new int[count];

      for(int index = 0; index < count; ++index) {
         starts[index] = reader.readShort();
         int fontIndex = reader.readShort();
         fonts[index] = this.getFontAt(fontIndex);
         reader.skipBytes(4);
      }

      reader.skipBytes(8);
      this.richText.setTextWithStyles(text, fonts, starts);
   }

   /**
    * Reads length bytes into a temporary array and copies them into target starting at offset.
    */
   private void readBytes(BinaryReader reader, byte[] target, int offset, int length) throws Exception {
      byte[] bytes = new byte[length];
      reader.readBytes(bytes, length);
      System.arraycopy(bytes, 0, target, offset, length);
   }

   /**
    * Reads code-page text that may be split around the run table: the bytes that fit in the
    * current record before runBytes and extraBytes come first, then the runs, then the rest of the
    * text.
    */
   private void readText(BinaryReader reader, int length, int runBytes, int fontIndex, int extraBytes) throws Exception {
      byte[] bytes = new byte[length];
      // Example: recordLength 80, pos 20, runBytes 24, extraBytes 0 gives 36 available; for a
      // length of 100, 64 bytes are left to read after the runs.
      int available = ((BinaryStream)reader).recordLength - ((BinaryStream)reader).pos - runBytes - extraBytes;
      available = Math.min(available, length);
      reader.readBytes(bytes, available);
      int remaining = length - available;
      // When the whole text fit, the padding to an even position and the extra bytes come before
      // the runs.
      if (remaining <= 0) {
         if (((BinaryStream)reader).pos % 2 != 0) {
            reader.skipBytes(1);
         }

         reader.skipBytes(extraBytes);
      }

      Font2[] fonts = null;
      int[] starts = null;
      int runCount;
      if (runBytes != 0) {
         // runBytes includes one closing entry, so 32 bytes hold 32 / 8 - 1 = 3 runs.
         runCount = runBytes / 8 - 1;
         fonts = new Font2[runCount];
         starts = new int[runCount];

         for(int index = 0; index < fonts.length; ++index) {
            starts[index] = reader.readShort();
            int runFont = reader.readShort();
            fonts[index] = this.getFontAt(runFont);
            reader.skipBytes(4);
         }

         reader.skipBytes(8);
      }

      // Leftover text is read after the runs, then padded and followed by the extra bytes.
      if (remaining > 0) {
         this.readBytes(reader, bytes, available, remaining);
         if (((BinaryStream)reader).pos % 2 != 0) {
            reader.skipBytes(1);
         }

         reader.skipBytes(extraBytes);
      }

      // Bytes are converted to Unicode with the converter for the workbook group's code page.
      int codePage = this.sheet.getBook().getGroup().getCodePage();
      TextConverter converter = Locale.getTextConverter(codePage);
      TextBuffer buffer = new TextBuffer();
      converter.toUnicode(buffer, bytes, 0, bytes.length);
      // Without run bytes, the whole text takes the single font at fontIndex.
      if (runBytes == 0) {
         this.richText.setTextWithStyle(buffer.toString(), this.getFontAt(fontIndex));
      } else {
         this.richText.setTextWithStyles(buffer.toString(), fonts, starts);
      }

   }

   /**
    * Reads the text as a string of length characters, pads to an even position, skips extraBytes,
    * then reads the run table that follows.
    */
   private void readPlainText(BinaryReader reader, int length, int runBytes, int fontIndex, int extraBytes) throws Exception {
      String text = reader.readStringOfLength(length);
      if (((BinaryStream)reader).pos % 2 != 0) {
         reader.skipBytes(1);
      }

      reader.skipBytes(extraBytes);
      if (runBytes == 0) {
         this.richText.setTextWithStyle(text, this.getFontAt(fontIndex));
      } else {
         int runCount = runBytes / 8 - 1;
         this.readRuns(reader, text, runCount);
      }

   }

   /**
    * usesUnicodeText chooses between a string read and a code-page byte read.
    */
   private void readTextRecord(BinaryReader reader, int length, int runBytes, int fontIndex, int extraBytes) throws Exception {
      if (this.usesUnicodeText((BinaryStream)reader)) {
         this.readPlainText(reader, length, runBytes, fontIndex, extraBytes);
      } else {
         this.readText(reader, length, runBytes, fontIndex, extraBytes);
      }

   }

   /**
    * Two layouts are handled: when isVersion11 holds and the reader is busy, alignment and text
    * come from the following records; otherwise a fixed header precedes the data block, text and
    * cell data.
    */
   protected int read(BinaryReader reader) throws Exception {
      int result = super.read(reader);
      if (this.isVersion11((BinaryStream)reader) && reader.busy) {
         // Records whose low id byte equals 236 are skipped until a different record arrives.
         do {
            reader.readNextRecord();
         } while((((BinaryStream)reader).recordId & 255) == (236 & 255));

         int options = reader.readShort();
         // options packs horizontal alignment in bits 1 to 3 and vertical in bits 4 to 6: options
         // 52 gives (52 >> 1) & 7 = 2 and (52 >> 4) & 7 = 3.
         this.richText.setHorizontalAlignment(TextFormat.toInternalHorizontal(options >> 1 & 7));
         this.richText.setVerticalAlignment(TextFormat.toInternalVertical(options >> 4 & 7));
         int orientation = reader.readShort();
         this.richText.setOrientation(orientation);
         reader.skipBytes(6);
         int length = reader.readShort();
         // A length of 0 leaves the text and its runs as they were.
         if (length > 0) {
            int runBytes = reader.readShort();
            int runCount = 0;
            if (runBytes > 0) {
               runCount = runBytes / 8 - 1;
            }

            reader.skipBytes(4);
            // The text sits in its own record and the runs in the record after it.
            reader.readNextRecord();
            String text = reader.readStringOfLength(length);
            reader.readNextRecord();
            // runCount is 0 both when there are no run bytes and when the value is just the
            // terminator, and then the text read here is applied in the current font.
            if (runCount > 0) {
               this.readRuns(reader, text, runCount);
            } else {
               this.richText.setText(text);
            }
         }
      } else {
         // Header order: length, 2 skipped, runBytes, fontIndex, 2 skipped, options, orientation,
         // 2 skipped, extraBytes, 8 skipped; writeHeader matches this field for field.
         int length = reader.readShort();
         reader.skipBytes(2);
         int runBytes = reader.readShort();
         int runCount = 0;
         if (runBytes > 0) {
            runCount = runBytes / 8 - 1;
         }

         int fontIndex = reader.readShort();
         reader.skipBytes(2);
         int options = reader.readShort();
         this.richText.setHorizontalAlignment(TextFormat.toInternalHorizontal(options >> 1 & 7));
         this.richText.setVerticalAlignment(TextFormat.toInternalVertical(options >> 4 & 7));
         int orientation = reader.readShort();
         this.richText.setOrientation(orientation);
         reader.skipBytes(2);
         int extraBytes = reader.readShort();
         reader.skipBytes(8);
         // The data block comes between the header and the text, so this order must match
         // writeHeader.
         this.readDataBlock(reader);
         this.readTextRecord(reader, length, runBytes, fontIndex, extraBytes);
         this.readCellData(reader, true);
      }

      return result;
   }

   /**
    * Writes 8 bytes per run (start, font index, two zero shorts), then a closing entry whose first
    * short is the text length, (runs + 1) * 8 bytes in all.
    */
   private void writeRuns(DataWriter writer, int length) throws Exception {
      for(int index = 0; index < this.richText.getRunCount(); ++index) {
         writer.writeShort((short)this.richText.getRunStart(index));
         // The file's fonts are the book's, in order; a run without a font of its own takes font 0.
         writer.writeShort((short)DataWriter.indexIn(this.sheet.book.getFontList(), this.richText.getRunFont(index), 0));
         writer.writeShort((short)0);
         writer.writeShort((short)0);
      }

      writer.writeShort((short)length);
      writer.writeShort((short)0);
      writer.writeShort((short)0);
      writer.writeShort((short)0);
   }

   /**
    * Returns 0 without encoding for null or empty text; otherwise it returns the encoded length.
    */
   private int writeString(DataWriter writer, String text) {
      if (text != null && text.length() >= 1) {
         // When isBiff5Flag is set but usesUnicodeText is false, the flag is cleared and another
         // converter is switched in for the encoding; both are restored in finally even if
         // encoding fails.
         if (((BinaryStream)writer).isBiff5Flag && !this.usesUnicodeText((BinaryStream)writer)) {
            boolean unicodeStrings = ((BinaryStream)writer).isBiff5Flag;
            TextConverter converter = this.switchTextConverter((BinaryStream)writer);

            int length;
            try {
               if (!this.usesUnicodeText((BinaryStream)writer)) {
                  ((BinaryStream)writer).isBiff5Flag = false;
               }

               length = writer.encodeString(text);
            } finally {
               this.restoreTextConverter((BinaryStream)writer, converter);
               ((BinaryStream)writer).isBiff5Flag = unicodeStrings;
            }

            return length;
         } else {
            return writer.encodeString(text);
         }
      } else {
         return 0;
      }
   }

   /**
    * Counterpart of readText: bytes from writer.buffer that fit in the current record, with room
    * kept for runBytes, are written first, then the run table, then the rest in records of type
    * 60.
    */
   private void writeBytes(DataWriter writer, int length, int runBytes) throws Exception {
      int total = length;
      // Example: capacity 100, pos 40, runBytes 24 leaves room for 36 bytes; for a 50-byte text
      // the other 14 go into the next record.
      int count = writer.capacity - ((BinaryStream)writer).pos - runBytes;
      count = Math.min(count, length);
      writer.write(writer.buffer, 0, count);
      int remaining = length - count;
      // Padding to an even position comes before the runs only when the whole text fit.
      if (remaining <= 0 && ((BinaryStream)writer).pos % 2 != 0) {
         writer.writeByte((byte)0);
      }

      // total keeps the full length for the closing run entry even when the text is split.
      this.writeRuns(writer, total);
      if (remaining > 0) {
         int offset = count;

         // the rest of the text goes into CONTINUE records
         while(remaining > 0) {
            writer.endRecord();
            writer.beginRecord((short)60);
            int chunk = Math.min(writer.capacity - ((BinaryStream)writer).pos, remaining);
            writer.write(writer.buffer, offset, chunk);
            remaining -= chunk;
            offset += chunk;
         }

         if (((BinaryStream)writer).pos % 2 != 0) {
            writer.writeByte((byte)0);
         }
      }

      // pendingText is cleared once the bytes have been written.
      writer.pendingText = null;
   }

   /**
    * Unicode path: the pending string data is written in one piece and padded to an even position,
    * then the run table follows.
    */
   private void writeHeader(DataWriter writer, int length) throws Exception {
      writer.writeStringData();
      if (((BinaryStream)writer).pos % 2 != 0) {
         writer.writeByte((byte)0);
      }

      this.writeRuns(writer, length);
   }

   /**
    * Encodes the text again after the header, then writes it by the Unicode or the byte-splitting
    * path; empty text writes nothing here.
    */
   private void writeRunsRecord(DataWriter writer, String text, int runBytes) throws Exception {
      int length = this.writeString(writer, text);
      if (length > 0) {
         if (this.usesUnicodeText((BinaryStream)writer)) {
            this.writeHeader(writer, length);
         } else {
            this.writeBytes(writer, length, runBytes);
         }
      }

   }

   /**
    * Returns false without writing anything of its own when the base header declines; maxLength is
    * raised to 32767 while the object is written and restored in finally.
    */
   protected boolean writeHeader(DataWriter writer) throws Exception {
      if (!super.writeHeader(writer)) {
         return false;
      } else {
         int savedLength = writer.maxLength;
         writer.maxLength = 32767;

         try {
            String text = this.richText.getTextContent().toString();
            // The text is encoded here to learn its length for the header; pendingText is cleared
            // right after.
            int length = this.writeString(writer, text);
            writer.pendingText = null;
            writer.writeShort((short)length);
            // The zero short and the 4 zero bytes fill the fields read back as skipped, fontIndex
            // and skipped, so fontIndex reads back as 0.
            writer.writeShort((short)0);
            // Two runs give (2 + 1) * 8 = 24, which is what writeRuns emits.
            int runBytes = (this.richText.getRunCount() + 1) * 8;
            writer.writeShort((short)runBytes);
            writer.writeZeros(4);
            // Horizontal 2 and vertical 3 pack to 2 << 1 | 3 << 4 = 52, the inverse of the shifts
            // in read.
            writer.writeShort((short)(TextFormat.toHorizontalAlignment(this.richText.getHorizontalAlignment()) << 1 | TextFormat.toVerticalAlignment(this.richText.getVerticalAlignment()) << 4));
            writer.writeShort((short)this.richText.getOrientation());
            // 12 zero bytes cover the skipped short, extraBytes (read back as 0) and the 8 skipped
            // bytes.
            writer.writeZeros(12);
            this.writeDataBlock(writer);
            if (length > 0) {
               this.writeRunsRecord(writer, text, runBytes);
            } else {
               // Empty text still writes the run table and its closing entry.
               this.writeRuns(writer, length);
            }

            this.writeCellData(writer, true);
         } finally {
            writer.maxLength = savedLength;
         }

         return true;
      }
   }

   /**
    * Paints the base shape, then the text inside a margin of half the pen weight. An attached
    * node's painter is reused; otherwise a painter at scale 20 is made for this call.
    */
   void draw(DrawContext context, ControlNode node, int width, int height, Bounds bounds) {
      super.draw(context, node, width, height, bounds);
      TextLayoutPainter painter;
      if (node != null && node.component != null) {
         painter = (TextLayoutPainter)node.component.getViewData();
      } else {
         painter = this.richText.createPainter();
         painter.setScale(20);
      }

      int marginX = context.graphics.scaleX(this.getPen().getWeight() / 2);
      int marginY = context.graphics.scaleY(this.getPen().getWeight() / 2);
      // The margins are scaled to the device and kept at least 1 on each axis.
      if (marginX < 1) {
         marginX = 1;
      }

      if (marginY < 1) {
         marginY = 1;
      }

      painter.paint(context.graphics, marginX, marginY, width - marginX * 2, height - marginY * 2);
   }

   void setPainter(Controller controller) {
      this.activePanel = controller.painter();
   }

   /**
    * For 0 or 1 fonts the range does not matter; otherwise the font at start is loaded and the
    * font at each later position through end inclusive is merged in.
    */
   private void loadFormat(PropertyStream format, int start, int end) {
      format.setAllUsed(false);
      FontSet fonts = this.richText.getFonts();
      int count = fonts.getCount();
      if (count == 0) {
         format.loadFont(FontSet.defaultFont);
      } else if (count == 1) {
         Font2 font = fonts.getFont(0);
         format.loadFont(font);
      } else {
         int runIndex = fonts.getRunIndex(start);
         Font2 font = fonts.getFont(runIndex);
         format.loadFont(font);

         for(int position = start + 1; position <= end; ++position) {
            runIndex = fonts.getRunIndex(position);
            font = fonts.getFont(runIndex);
            format.mergeFont(font);
         }
      }

      format.indexes2Values();
   }

   /**
    * Does nothing unless the format changed. Each position in start..end inclusive gets its own
    * one-character range: a copy of the font there with the changes applied. Start 2 and end 4
    * make three setFontRange calls.
    */
   private void storeFormat(PropertyStream format, int start, int end) {
      if (format.isAnythingChanged()) {
         try {
            // An exception here is ignored and the fonts are still updated.
            format.values2Indexes();
         } catch (Exception e) {
         }

         FontSet fonts = this.richText.getFonts();
         int position = start;

         while(true) {
            while(position <= end) {
               Font2 font = new Font2();
               int runIndex = fonts.getRunIndex(position);
               Font2 current = fonts.getFont(runIndex);
               font.copyFrom(current);
               format.applyTo(font);
               this.richText.setFontRange(font, position, 1);
               ++position;
            }

            return;
         }
      }
   }

   private PropertyStream createRangeFormat(int start, int end) {
      PropertyStream format = new PropertyStream(this);
      this.loadFormat(format, start, end);
      return format;
   }

   /**
    * A snapshot of the whole object: base-class properties, alignment and all font runs.
    */
   private PropertyStream createFormat() {
      PropertyStream format = new PropertyStream(this);
      this.saveFormat(format);
      return format;
   }

   /**
    * Adds alignment from the layout options and the font runs, measured against the default font,
    * to the base properties; conversion errors in indexes2Values are ignored.
    */
   protected void saveFormat(PropertyStream properties) {
      super.saveFormat(properties);
      properties.loadAlignment(this.richText.getOptions());
      properties.loadFontRuns(FontSet.defaultFont, this.richText.getFonts());

      try {
         properties.indexes2Values();
      } catch (Exception e) {
      }

   }

   /**
    * Applies a changed format under the lock. A partial font change is applied to each existing
    * font, keeping each run's other attributes; a full definition, or no fonts yet, gives the
    * whole text one interned font. Any Throwable ends the call silently after unlocking.
    */
   protected void loadFormat(PropertyStream properties) {
      if (properties.isAnythingChanged()) {
         this.lock();

         try {
            this.update(true);
            super.loadFormat(properties);
            properties.storeAlignment(this.richText.getOptions());
            if (properties.hasChangedFont()) {
               Font2 font = new Font2();
               FontSet fonts = this.richText.getFonts();
               int count = fonts.getCount();
               if (!properties.isFontFullyDefined() && count >= 1) {
                  for(int index = 0; index < count; ++index) {
                     Font2 current = fonts.getFont(index);
                     font.copyFrom(current);
                     properties.applyTo(font);
                     fonts.setFont(index, this.sheet.book.getFont(this.sheet.book.fontList.intern(font)));
                  }

                  // Fonts were replaced inside the set, so the layout is told explicitly with flag
                  // 32.
                  this.richText.markChanged(32);
               } else {
                  properties.writeFont(font);
                  this.richText.setFont(this.sheet.book.getFont(this.sheet.book.fontList.intern(font)));
               }
            }

            this.update(true);
         } catch (Throwable e) {
            return;
         } finally {
            this.unlock();
         }

      }
   }

   /**
    * Replaces each font with the book's interned instance and marks it used, so every font the
    * layout refers to is in the book's font list.
    */
   void releaseStyles() {
      if (this.richText != null) {
         FontSet fonts = this.richText.getFonts();
         if (fonts != null) {
            int count = fonts.getCount();

            for(int index = 0; index < count; ++index) {
               fonts.setFont(index, this.sheet.book.getFont(this.sheet.book.fontList.intern(fonts.getFont(index))));
               fonts.getFont(index).setUsed();
            }

         }
      }
   }

   /**
    * Outside the base hit test, a filled brush makes the box near the object count as a hit too.
    */
   boolean hit(Controller controller, int width, int height, int x, int y, boolean checkHandles, MouseInteraction interaction) {
      if (super.hit(controller, width, height, x, y, checkHandles, interaction)) {
         return true;
      } else {
         if (this.getBrush().isFilled()) {
            if (super.isNearBox(x, y, width, height, false)) {
               return true;
            }
         }

         return false;
      }
   }

   /**
    * Chooses the text-setting path by font count: none gives plain text, one gives a single-font
    * text, several go through setRuns.
    */
   private void setTextWithStyles(String text, FontSet fonts) throws F1Exception {
      if (text == null) {
         this.setText((String)null);
      } else if (fonts == null) {
         this.setText(text);
      } else if (fonts.getCount() < 1) {
         this.setText(text);
      } else if (fonts.getCount() == 1) {
         this.setTextWithFont(text, fonts.getFont(0));
      } else {
         Font2[] runFonts = new Font2[fonts.getCount()];
         int[] runStarts = new int[fonts.getCount()];

         for(int index = 0; index < fonts.getCount(); ++index) {
            runFonts[index] = fonts.getFont(index);
            runStarts[index] = fonts.getRunStart(index);
         }

         // Multiple runs go through setRuns, so run starts taken from a cell must pass its
         // validation or a bad-argument exception results.
         this.setRuns(text, runFonts, runStarts);
      }

   }

   private void setTextWithFormat(String text, CellFormat format) throws F1Exception {
      if (text == null) {
         this.setText((String)null);
      } else if (format == null) {
         this.setText(text);
      } else {
         Font2 font = this.toFont(format);
         this.setTextWithFont(text, font);
      }

   }

   /**
    * Builds a Font2 field by field from the cell format's font properties.
    */
   private Font2 toFont(CellFormat format) {
      Font2 font = new Font2();
      font.name = format.getFontName();
      font.size = format.getFontSize();
      font.colorIndex = format.getFontColorIndex();
      font.bold = format.isFontBold();
      font.italic = format.isFontItalic();
      font.underline = format.isFontUnderline();
      font.strikeout = format.isFontStrikeout();
      font.outline = format.isFontOutline();
      font.shadow = format.isFontShadow();
      // The format carries no character set, so the book's default font gives it.
      font.charSet = this.sheet.book.getFont(0).charSet;
      return font;
   }

   /**
    * Pulls from a linked, non-empty cell: a text cell with runs supplies them, otherwise the
    * cell's format gives one font. With an empty or missing cell, the object's own text is pushed
    * into the cell instead.
    */
   void onPostRead() throws F1Exception {
      // Setting the text calls update(), which calls syncText back into the cell. This flag keeps
      // that from re-entering onPostRead.
      if (!this.refreshing) {
         this.refreshing = true;
         if (this.cellType != 0) {
            // The base read hook runs only for a linked object.
            super.onPostRead();
            FormulaCell2 cell = this.sheet.getCell(this.cellRow, this.cellCol);
            if (cell != null && !cell.isEmpty()) {
               String text = this.sheet.getText(this.cellRow, this.cellCol);
               if (cell.isText()) {
                  FontSet fonts = cell.getRichText();
                  if (fonts == null) {
                     CellFormat format = this.sheet.book.getCellFormat(this.sheet.getSheetNumber(), this.cellRow, this.cellCol, this.sheet.getSheetNumber(), this.cellRow, this.cellCol);
                     this.setTextWithFormat(text, format);
                  } else {
                     this.setTextWithStyles(text, fonts);
                  }
               } else {
                  CellFormat format = this.sheet.book.getCellFormat(this.sheet.getSheetNumber(), this.cellRow, this.cellCol, this.sheet.getSheetNumber(), this.cellRow, this.cellCol);
                  this.setTextWithFormat(text, format);
               }
            } else {
               this.syncText();
            }
         }

         this.refreshing = false;
      }
   }

   /**
    * Every update, including the one at the end of each setter, ends with syncText, so changes
    * reach the linked cell at once.
    */
   public void update(boolean repaint) {
      super.update(repaint);
      this.syncText();
   }
}
