/*
 * Unary plus token whose evaluation only moves the cursor on, so the value already on the stack
 * passes through unchanged.
 */
package com.f1j.calc.pro;

import com.grid.calc.EvalContext;
import com.grid.calc.ParsedToken;
import com.f1j.spreadsheet.CopyContext;

public class NoOpToken extends ParsedToken {

   public NoOpToken(int position) {
      super(eUPlus, position);
   }

   public ParsedToken copy(CopyContext context) {
      return new NoOpToken(this.position());
   }

   public void pushValue(EvalContext context) {
      context.nextToken = this.next;
   }
}
