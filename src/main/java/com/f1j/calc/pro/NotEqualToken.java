/*
 * Token of type eNE; evaluation moves the cursor on and applies the context's not-equal comparison
 * to the stack.
 */
package com.f1j.calc.pro;

import com.grid.calc.EvalContext;
import com.grid.calc.ParsedToken;
import com.f1j.spreadsheet.CopyContext;

public class NotEqualToken extends ParsedToken {

   public NotEqualToken(int position) {
      super(eNE, position);
   }

   public ParsedToken copy(CopyContext context) {
      return new NotEqualToken(this.position());
   }

   public void pushValue(EvalContext context) {
      context.nextToken = this.next;
      context.notEqual();
   }
}
