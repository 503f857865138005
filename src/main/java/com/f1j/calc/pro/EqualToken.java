/*
 * Token of type eEQ; evaluation moves the cursor on and applies the context's equal comparison to
 * the stack.
 */
package com.f1j.calc.pro;

import com.grid.calc.EvalContext;
import com.grid.calc.ParsedToken;
import com.f1j.spreadsheet.CopyContext;

public class EqualToken extends ParsedToken {

   public EqualToken(int position) {
      super(eEQ, position);
   }

   public ParsedToken copy(CopyContext context) {
      return new EqualToken(this.position());
   }

   public void pushValue(EvalContext context) {
      context.nextToken = this.next;
      context.equal();
   }
}
