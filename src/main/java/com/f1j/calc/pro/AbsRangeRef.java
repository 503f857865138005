/*
 * Evaluates one cell reference and replaces its number with its absolute value. Hashing, display
 * and binary output write it as that reference followed by a one-argument call of function 24. The
 * base class writes the reference part of each output, and each override here adds the call part.
 */
package com.f1j.calc.pro;

import com.grid.calc.SpreadsheetFunction;
import com.grid.calc.EvalContext;
import com.grid.calc.CellRefToken;
import com.grid.calc.BiffWriter;
import com.grid.calc.FormatContext;
import com.grid.calc.Formula;
import com.grid.calc.ParsedToken;
import com.f1j.spreadsheet.CopyContext;
import com.calnodor.util.Cell;

public class AbsRangeRef extends ValueRefToken {

   public AbsRangeRef(int position) {
      super(position);
   }

   public ParsedToken copy(CopyContext context) {
      CellRefToken token = new AbsRangeRef(this.position());
      token.setAll(this.row, this.col, this.rowRelative, this.colRelative);
      return token;
   }

   /**
    * loadRefNumber leaves the loaded number on the stack top, so a referenced -3.5 becomes 3.5
    * there. A null result changes nothing here.
    */
   public void pushValue(EvalContext context) throws InterruptedException {
      Cell cell = context.loadRefNumber(this.row, this.rowRelative, this.col, this.colRelative);
      if(cell != null) {
         ((Cell)context.top).value = Math.abs(cell.value);
      }

   }

   public void writeTo(Formula formula) {
      super.writeTo(formula);
      formula.mixHash(33);
      formula.mixHash(20);
   }

   public void renderTo(FormatContext context) {
      super.renderTo(context);
      context.top = SpreadsheetFunction.functions[24].appendFormula(context, 1, context.top);
   }

   /**
    * Function token 33 with id 24 is the binary form of the same call that renderTo appends.
    */
   public void encodeTo(BiffWriter writer) {
      super.encodeTo(writer);
      writer.writeFunctionToken(33);
      writer.writeShort(24);
   }
}
