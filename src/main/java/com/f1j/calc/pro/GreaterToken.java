/*
 * Token of type eGT; evaluation moves the cursor on and applies the context's greater-than
 * comparison to the stack.
 */
package com.f1j.calc.pro;

import com.grid.calc.EvalContext;
import com.grid.calc.ParsedToken;
import com.f1j.spreadsheet.CopyContext;

public class GreaterToken extends ParsedToken {

   public GreaterToken(int position) {
      super(eGT, position);
   }

   public ParsedToken copy(CopyContext context) {
      return new GreaterToken(this.position());
   }

   public void pushValue(EvalContext context) {
      context.nextToken = this.next;
      context.greater();
   }
}
