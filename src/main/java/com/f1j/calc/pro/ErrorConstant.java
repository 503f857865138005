/*
 * Token for an error literal given by a short code. Evaluation pushes an error cell, and rendering
 * formats the code through a scratch cell so the text matches how cells display that error.
 * Encoding converts the code to its BIFF byte, and equality and hashing use the code.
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

public class ErrorConstant extends ParsedToken {

   public short code;

   public ErrorConstant(short code, int position) {
      super(eErr, position);
      this.code = code;
   }

   public ParsedToken copy(CopyContext context) {
      return new ErrorConstant(this.code, this.position());
   }

   public boolean isEqual(ParsedToken other) {
      if(!super.isEqual(other)) {
         return false;
      } else {
         ErrorConstant constant = (ErrorConstant)other;
         return this.code == constant.code;
      }
   }

   public void pushValue(EvalContext context) {
      context.nextToken = this.next;
      Cell cell = context.pushCell();
      cell.setError(this.code);
   }

   public void writeTo(Formula formula) {
      super.writeTo(formula);
      formula.mixHash((int)this.code);
   }

   public void renderTo(FormatContext context) {
      // The context's scratch cell is overwritten on each call, and the slot's buffer is cleared
      // first so no earlier text stays in it.
      Cell scratch = context.scratchCell;
      scratch.setError(this.code);
      TextBuffer buffer = context.buffers[++context.top];
      buffer.clear();
      scratch.format(buffer, context.group, context.settings);
   }

   public void encodeTo(BiffWriter writer) {
      writer.writeToken(this.getTokenType());
      writer.writeByte(Cell.toBiffError(this.code));
   }
}
