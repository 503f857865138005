package com.grid.calc;

import com.f1j.spreadsheet.BookImpl;
import com.f1j.spreadsheet.CopyContext;
import com.f1j.spreadsheet.SheetImpl;
import com.f1j.spreadsheet.VersionInfo;
import com.calnodor.util.TextBuffer;

public class AreaToken extends RefBase
{

   /**
    The first row of the area.
    */
   public int firstRow;
   /**
      The first column of the area.
   */
   public short firstCol;
   /**
      The last row of the area.
   */
   public int lastRow;
   /**
      The last column of the area.
   */
   public short lastCol;
   /**
      Indicates whether the first row of the area is interpreted
   relative to the formula's location.
   */
   public boolean firstRowRelative;
   /**
      Indicates whether the last row of the area is interpreted
   relative to the formula's location.
   */
   public boolean lastRowRelative;
   /**
      Indicates whether the first column of the area is interpreted
   relative to the formula's location.
   */
   public boolean firstColRelative;
   /**
      Indicates whether the last column of the area is interpreted
   relative to the formula's location.
   */
   public boolean lastColRelative;
   /**
      Cached result of isSingleSheet()
   */
   public boolean singleSheet;

   public boolean isArea()
   {
      return true;
   }

   void setExternalRef(ExternalRef ref)
   {
      this.rangeRef = ref;
   }

   void setCol1(int col)
   {
      this.firstCol = (short)col;
   }

   void setCol2(int col)
   {
      this.lastCol = (short)col;
   }

   void setRow1(int row)
   {
      this.firstRow = row;
   }

   void setRow2(int row)
   {
      this.lastRow = row;
   }

   /*
    * see ParsedToken.copy
    */
   public ParsedToken copy(CopyContext context)
   {
      return new AreaToken(resolveBook(context), this.firstRow, this.firstCol,
       this.lastRow, this.lastCol,
       this.firstRowRelative, this.firstColRelative,
       this.lastRowRelative, this.lastColRelative, getTokenType(), position());
   }

   /*
    * see ParsedToken.isEqual
    */
   public boolean isEqual(ParsedToken other)
   {
      boolean result = super.isEqual(other);
      if (result)
      {
         AreaToken area2 = (AreaToken)other;
         result =
          (this.firstRow == area2.firstRow && this.firstCol == area2.firstCol &&
           this.lastRow == area2.lastRow && this.lastCol == area2.lastCol &&
           this.firstRowRelative == area2.firstRowRelative &&
           this.firstColRelative == area2.firstColRelative &&
           this.lastRowRelative == area2.lastRowRelative &&
           this.lastColRelative == area2.lastColRelative);
      }
      return result;
   }

   /*
    * see ParsedToken.evaluate
    */
   public void pushValue(EvalContext context) throws InterruptedException
   {
      context.nextToken = this.next;
      short firstSheet = this.rangeRef.firstSheet;
      short lastSheet = this.rangeRef.lastSheet;
      BookImpl book = this.rangeRef.bookRef.book;
      // An unresolved book or negative sheet index pushes error code 4.
      if (book != null && firstSheet >= 0 && lastSheet >= 0)
      {
         // Relative rows wrap within 30 bits and columns within 15, so offsets past the edge wrap
         // around.
         int rawFirstRow = this.firstRowRelative ? this.firstRow + context.baseRow &
          0x3fffffff : this.firstRow;
         int rawFirstColumn = this.firstColRelative ? this.firstCol + context.
          baseCol & 0x7fff : this.firstCol;
         int rawLastRow = this.lastRowRelative ? this.lastRow + context.baseRow &
          0x3fffffff : this.lastRow;
         int rawLastColumn = this.lastColRelative ? this.lastCol + context.baseCol &
          0x7fff : this.lastCol;

         if (firstSheet == lastSheet)
         {
            SheetImpl sheet = book.sheets[firstSheet];
            // singleSheet chooses a plain area push over an area reference.
            if (this.singleSheet)
               context.pushArea(sheet, rawFirstRow, rawFirstColumn,
                rawLastRow, rawLastColumn);
            else
               context.pushArea(sheet, rawFirstRow, rawFirstColumn,
                rawLastRow, rawLastColumn);
         }
         else
         {
            // Different first and last sheets give a 3D area across the book.
            context.push3dArea(book, firstSheet, rawFirstRow, rawFirstColumn,
             lastSheet, rawLastRow, rawLastColumn);
         }
      }
      else
         context.pushCell().setError((short)0x4);
   }

   /*
    * see ParsedToken.accept
    */
   public void accept(CalcEngine engine)
   {
      engine.fixupRef(this);
   }

   /*
    * see ParsedToken.getTypeFlags
    */
   public int getFlags()
   {
      int flags = 0x40;
      // All four relative gives 0x80, some give 0x80|0x40, none 0x40.
      if (this.firstRowRelative & this.firstColRelative & this.lastRowRelative &
       this.lastColRelative)
      {
         flags = 0x80;
      }
      else if (this.firstRowRelative | this.firstColRelative |
       this.lastRowRelative | this.lastColRelative)
      {
         flags = 0x80 | 0x40;
      }
      return flags;
   }

   /*
    * see ParsedToken.writeTo
    */
   public void writeTo(Formula formula)
   {
      super.writeTo(formula);
      // Columns are written as shorts, then rows as ints; readers must use this order.
      formula.mixHash(this.firstCol);
      formula.mixHash(this.lastCol);
      formula.mixHash(this.firstRow);
      formula.mixHash(this.lastRow);
   }

   /*
    * see ParsedToken.evaluateAlternate
    */
   public void pushPosition(EvalContext context) throws InterruptedException
   {
      context.positionCursor = this.next;
      short firstSheet = this.rangeRef.firstSheet;
      short lastSheet = this.rangeRef.lastSheet;
      BookImpl book = this.rangeRef.bookRef.book;
      if (book != null && firstSheet >= 0 && lastSheet >= 0)
      {
         int rawFirstRow = this.firstRowRelative ? this.firstRow + context.baseRow &
          0x3fffffff : this.firstRow;
         int rawFirstColumn = this.firstColRelative ? this.firstCol + context.
          baseCol & 0x7fff : this.firstCol;
         int rawLastRow = this.lastRowRelative ? this.lastRow + context.baseRow &
          0x3fffffff : this.lastRow;
         int rawLastColumn = this.lastColRelative ? this.lastCol + context.baseCol &
          0x7fff : this.lastCol;

         if (firstSheet == lastSheet)
         {
            SheetImpl sheet = book.sheets[firstSheet];
            if (this.singleSheet)
               context.pushAltArea(sheet, rawFirstRow, rawFirstColumn,
                rawLastRow, rawLastColumn);
            else
               context.pushAltAreaRef(sheet, rawFirstRow, rawFirstColumn,
                rawLastRow, rawLastColumn);
         }
         else
         {
            context.pushAlt3dArea(book, firstSheet, rawFirstRow, rawFirstColumn,
             lastSheet, rawLastRow, rawLastColumn);
         }
      }
   }

   /**
      Sets the default sheet for this area
   */
   public void setSheet(short sheet)
   {
      super.setSheet(sheet);
      // singleSheet caches isSingleSheet and must be refreshed whenever the sheet changes.
      this.singleSheet = isSingleSheet();
   }

   /**
      Initializes an AreaToken for reference to a range of cells in a spread-sheet.

      @param rangeRef      The ExternalRef that holds the book and sheets of the area
      @param firstRow      The first row of the area.
      @param firstCol      The first column of the area.
      @param lastRow      The last row of the area.
      @param lastCol      The last column of the area.
      @param firstRowRelative      controls how the first row is interpreted.
      @param firstColRelative      controls how the first column is interpreted.
      @param lastRowRelative      controls how the last row is interpreted.
      @param lastColRelative      controls how the last column is interpreted.
      @param type      the token type
      @param flags      the token flags
   */
   public AreaToken(ExternalRef rangeRef, int firstRow, int firstCol,
    int lastRow, int lastCol, boolean firstRowRelative,
    boolean firstColRelative, boolean lastRowRelative, boolean lastColRelative,
    short type, int flags)
   {
      super(rangeRef, type, flags);
      this.firstRow = firstRow;
      this.firstCol = (short)firstCol;
      this.lastRow = lastRow;
      this.lastCol = (short)lastCol;
      this.firstRowRelative = firstRowRelative;
      this.firstColRelative = firstColRelative;
      this.lastRowRelative = lastRowRelative;
      this.lastColRelative = lastColRelative;
      // Computed last, after all fields are set.
      this.singleSheet = isSingleSheet();
   }

   /* see ParsedToken.renderTo
    * writes a text representation of this area to the current buffer of
    * the FormatContext.
    */

   public void renderTo(FormatContext context)
   {
      super.renderTo(context);
      // Relative parts are shown resolved against the base cell and rendered without the absolute
      // marker.
      int row1 = firstRowRelative ? firstRow + context.getBaseRow() & 0x3fffffff : firstRow;
      int col1 = firstColRelative ? firstCol + context.getBaseCol() & 0x7fff : firstCol;
      int row2 = lastRowRelative ? lastRow + context.getBaseRow() & 0x3fffffff : lastRow;
      int col2 = lastColRelative ? lastCol + context.getBaseCol() & 0x7fff : lastCol;
      TextBuffer buf = context.buffers[context.top];
      VersionInfo.formatArea(row1, col1, row2, col2, !firstRowRelative,
       !firstColRelative, !lastRowRelative, !lastColRelative, true, buf);
   }

   /** see ParsedToken.encodeTo */
   public void encodeTo(BiffWriter writer)
   {
      super.encodeTo(writer);
      short area = 0x3d;

      writer.writeArea(firstRow, firstCol, lastRow, lastCol, firstRowRelative, firstColRelative,
       lastRowRelative, lastColRelative, writer.extended ? -3 : -15, area);
   }

   /*
    * see ParsedToken#isVolatile
    */
   boolean isVolatile()
   {
      // Areas always count as volatile.
      return true;
   }

   /**
      Returns a reference to an external book
   */
   ExternalRef getExternRef()
   {
      return this.rangeRef;
   }

   /**
      Returns the first column of the area.
   */
   public int getCol1()
   {
      return firstCol;
   }

   /**
      Returns the last column of the area.
   */
   public int getCol2()
   {
      return lastCol;
   }

   /**
      Determines whether the first column is relative or absolute.
   */
   public boolean isCol1Relative()
   {
      return firstColRelative;
   }

   /**
      Determines whether the last column is relative or absolute.
   */
   public boolean isCol2Relative()
   {
      return lastColRelative;
   }

   /**
      Returns the first row of the area.
   */
   public int getRow1()
   {
      return firstRow;
   }

   /**
      Returns the last row of the area.
   */
   public int getRow2()
   {
      return lastRow;
   }

   /**
      Determines whether the first row is relative or absolute.
   */
   public boolean isRow1Relative()
   {
      return firstRowRelative;
   }

   /**
      Determines whether the last row is relative or absolute.
   */
   public boolean isRow2Relative()
   {
      return lastRowRelative;
   }

}
