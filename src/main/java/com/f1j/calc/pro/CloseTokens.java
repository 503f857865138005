/*
 * Token of type eDiv; evaluation moves the cursor on and applies the context's divide operation to
 * the stack.
 */
package com.f1j.calc.pro;

import com.grid.calc.EvalContext;
import com.grid.calc.ParsedToken;
import com.f1j.spreadsheet.CopyContext;

public class CloseTokens extends ParsedToken {

   public CloseTokens(int position) {
      super(eDiv, position);
   }

   public ParsedToken copy(CopyContext context) {
      return new CloseTokens(this.position());
   }

   public void pushValue(EvalContext context) {
      context.nextToken = this.next;
      context.divide();
   }
}
