/*
 * Token for a TRUE or FALSE literal. Evaluation pushes it as a boolean cell. Both the hash and the
 * binary byte use 1 for true and 0 for false, and rendering writes the value through the context's
 * grouping settings.
 */
package com.f1j.calc.pro;

import com.grid.calc.EvalContext;
import com.grid.calc.BiffWriter;
import com.grid.calc.FormatContext;
import com.grid.calc.ParsedToken;
import com.grid.calc.Formula;
import com.f1j.spreadsheet.CopyContext;
import com.calnodor.util.Cell;
import com.calnodor.util.TextBuffer;

public class BooleanConstant extends ParsedToken {

   public boolean flag;


   public BooleanConstant(boolean flag, int position) {
      super(eBool, position);
      this.flag = flag;
   }

   public ParsedToken copy(CopyContext context) {
      return new BooleanConstant(this.flag, this.position());
   }

   /**
    * The cast runs only once super.isEqual has accepted other, so only the flag is left to
    * compare.
    */
   public boolean isEqual(ParsedToken other) {
      if(!super.isEqual(other)) {
         return false;
      } else {
         BooleanConstant constant = (BooleanConstant)other;
         return this.flag == constant.flag;
      }
   }

   public void pushValue(EvalContext context) {
      context.nextToken = this.next;
      Cell cell = context.pushCell();
      cell.setBoolean(this.flag);
   }

   public void writeTo(Formula formula) {
      super.writeTo(formula);
      formula.mixHash(this.flag?1:0);
   }

   public void renderTo(FormatContext context) {
      TextBuffer buffer = context.buffers[++context.top];
      buffer.appendBoolean(this.flag, context.group);
   }

   public void encodeTo(BiffWriter writer) {
      writer.writeToken(this.getTokenType());
      writer.writeByte(this.flag?1:0);
   }
}
