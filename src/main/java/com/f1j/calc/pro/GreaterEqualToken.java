/*
 * Token of type eGE; evaluation moves the cursor on and applies the context's greater-or-equal
 * comparison to the stack.
 */
package com.f1j.calc.pro;

import com.grid.calc.EvalContext;
import com.grid.calc.ParsedToken;
import com.f1j.spreadsheet.CopyContext;

public class GreaterEqualToken extends ParsedToken {

   public GreaterEqualToken(int position) {
      super(eGE, position);
   }

   public ParsedToken copy(CopyContext context) {
      return new GreaterEqualToken(this.position());
   }

   public void pushValue(EvalContext context) {
      context.nextToken = this.next;
      context.greaterEqual();
   }
}
