package com.grid.calc;

import com.f1j.spreadsheet.CopyContext;
import com.calnodor.util.Cell;
import com.calnodor.util.CellGrid;
import com.calnodor.util.TextBuffer;

public class ArrayToken extends ParsedToken
{

   /**
      The grid of values of this array constant.
   */
   public CellGrid array;

   /*
    * see ParsedToken.copy
    */
   public ParsedToken copy(CopyContext context)
   {
      // The copy shares the same grid.
      return new ArrayToken(this.array, false, getTokenType(), position());
   }

   /*
    * see ParsedToken.isEqual
    */
   public boolean isEqual(ParsedToken other)
   {
      boolean result = super.isEqual(other);
      if (result)
      {
         ArrayToken array2 = (ArrayToken)other;
         result = this.array.sameCells(array2.array);
      }
      return result;
   }

   /*
    * see ParsedToken.evaluate
    */
   public void pushValue(EvalContext context)
   {
      context.nextToken = this.next;
      Operand result = context.pushCell();
      result.source = this.array;
      ((Cell)result).type = 9;
   }

   /** see ParsedToken.writeTo */
   public void writeTo(Formula formula)
   {
      super.writeTo(formula);
      // Writes columns plus rows, so 2x3 and 3x2 write the same 5.
      formula.mixHash(this.array.getCols() + this.array.getRows());
   }

   /**
      Initializes an ArrayToken for a block of read-only values.

      @param array         the grid of values of the array constant
      @param copy      true to keep a copy of the grid instead of the grid itself
      @param type      the token type
      @param constFlags      the token flags
   */
   public ArrayToken(CellGrid array, boolean copy, short type, int constFlags)
   {
      super(type, constFlags);
      this.array = array;
      if (copy)
      {
         // With copy set, later changes to the caller's grid do not reach this token.
         this.array = new CellGrid();
         this.array.copyFrom(array);
      }
   }

   /* see ParsedToken.renderTo */
   public void renderTo(FormatContext context)
   {
      // Renders into a new buffer on top of the buffer stack.
      TextBuffer buf = context.buffers[++context.top];
      buf.assignChar('{');
      int row = 0;
      // Cells are written row by row with column and row separators; text is quoted; at least one
      // cell is assumed.
      for (int col = 0;;)
      {
         Cell cell = array.getCell(row, col);

         boolean isText = cell.isText();
         if (isText)
            buf.appendChar('"');
         cell.format(buf, context.group, context.settings);
         if (isText)
            buf.appendChar('"');
         if (++col < array.getCols())
         {
            buf.appendChar(context.colSeparator);
            continue;
         }
         if (++row >= array.getRows())
            break;
         buf.appendChar(context.rowSeparator);
         col = 0;
      }
      buf.appendChar('}');
   }

   /** see ParsedToken.encodeTo */
   public void encodeTo(BiffWriter writer)
   {
      short type = getTokenType();
      // Type 32 is written as 0x60; other types as they are.
      int token = type == 32 ? 0x60 : (int)type;
      writer.writeToken(token);
      // Seven bytes are reserved in the token stream while the array values go to a separate
      // writer.
      writer.writeZeros(7);
      if (writer.arrayWriter == null)
      {
         // The array writer is created once and shares the extended setting.
         writer.arrayWriter = new BiffWriter(new byte[128]);
         writer.arrayWriter.extended = writer.extended;
      }
      writer.arrayWriter.writeArray(array);
   }
}
