/*
 * Token of type eLE; evaluation moves the cursor on and applies the context's less-or-equal
 * comparison to the stack.
 */
package com.f1j.calc.pro;

import com.grid.calc.EvalContext;
import com.grid.calc.ParsedToken;
import com.f1j.spreadsheet.CopyContext;

public class LessEqualToken extends ParsedToken {

   public LessEqualToken(int position) {
      super(eLE, position);
   }

   public ParsedToken copy(CopyContext context) {
      return new LessEqualToken(this.position());
   }

   public void pushValue(EvalContext context) {
      context.nextToken = this.next;
      context.lessEqual();
   }
}
