/*
 * Token of type eConcat; evaluation moves the cursor on and applies the context's concat operation
 * to the stack.
 */
package com.f1j.calc.pro;

import com.grid.calc.EvalContext;
import com.grid.calc.ParsedToken;
import com.f1j.spreadsheet.CopyContext;

public class ConcatToken extends ParsedToken {

   public ConcatToken(int position) {
      super(eConcat, position);
   }

   public ParsedToken copy(CopyContext context) {
      return new ConcatToken(this.position());
   }

   public void pushValue(EvalContext context) {
      context.nextToken = this.next;
      context.concat();
   }
}
