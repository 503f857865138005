/*
 * Cell reference that evaluates to the negation of the referenced number. Hashing, display and
 * binary output write it as the reference followed by operator 19. The base class writes the
 * reference part and each override adds the operator, so the three overrides must agree.
 */
package com.f1j.calc.pro;

import com.grid.calc.EvalContext;
import com.grid.calc.CellRefToken;
import com.grid.calc.BiffWriter;
import com.grid.calc.FormatContext;
import com.grid.calc.Formula;
import com.grid.calc.ParseFrame;
import com.grid.calc.ParsedToken;
import com.f1j.spreadsheet.CopyContext;
import com.calnodor.util.Cell;

public class NegatedRangeRef extends ValueRefToken {

   public NegatedRangeRef(int position) {
      super(position);
   }

   public ParsedToken copy(CopyContext context) {
      CellRefToken token = new NegatedRangeRef(this.position());
      token.setAll(this.row, this.col, this.rowRelative, this.colRelative);
      return token;
   }

   /**
    * A referenced 7 leaves -7 on the stack top. A null from loadRefNumber leaves the stack as that
    * call left it.
    */
   public void pushValue(EvalContext context) throws InterruptedException {
      Cell cell = context.loadRefNumber(this.row, this.rowRelative, this.col, this.colRelative);
      if(cell != null) {
         ((Cell)context.top).value = -cell.value;
      }

   }

   public void writeTo(Formula formula) {
      super.writeTo(formula);
      formula.mixHash(19);
   }

   public void renderTo(FormatContext context) {
      super.renderTo(context);
      ParseFrame.appendOperator((short)19, context);
   }

   public void encodeTo(BiffWriter writer) {
      super.encodeTo(writer);
      writer.writeToken(19);
   }
}
