/*
 * Numeric constant that divides the value already on the stack instead of pushing itself, folding
 * a constant and a divide into one token. Hashing, rendering and encoding write the constant
 * followed by operator 6.
 */
package com.f1j.calc.pro;

import com.grid.calc.EvalContext;
import com.grid.calc.ParseFrame;
import com.grid.calc.BiffWriter;
import com.grid.calc.FormatContext;
import com.grid.calc.Formula;
import com.grid.calc.ParsedToken;
import com.f1j.spreadsheet.CopyContext;
import com.calnodor.util.Cell;

public class DivideByConstant extends DoubleConstant {

   public DivideByConstant(int position) {
      super(position);
   }

   public ParsedToken copy(CopyContext context) {
      DoubleConstant constant = new DivideByConstant(this.position());
      constant.value = this.value;
      return constant;
   }

   /**
    * Divides the stack top in place, so a top of 10 with value 4 becomes 2.5. A null from
    * topNumber leaves the stack untouched.
    */
   public void pushValue(EvalContext context) {
      context.nextToken = this.next;
      Cell cell = context.topNumber();
      if(cell != null) {
         cell.value /= this.value;
      }

   }

   public void writeTo(Formula formula) {
      super.writeTo(formula);
      formula.mixHash(6);
   }

   public void renderTo(FormatContext context) {
      super.renderTo(context);
      ParseFrame.appendOperator((short)6, context);
   }

   public void encodeTo(BiffWriter writer) {
      super.encodeTo(writer);
      writer.writeToken(6);
   }
}
