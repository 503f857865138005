/*
 * Function-call token built with type 33; evaluation moves the cursor on and calls the context's
 * evalRound, and copies stay bound to the same function object.
 */
package com.f1j.calc.pro;

import com.grid.calc.SpreadsheetFunction;
import com.grid.calc.EvalContext;
import com.grid.calc.FunctionToken;
import com.grid.calc.ParsedToken;
import com.f1j.spreadsheet.CopyContext;

public class RoundToken extends FunctionToken {

   public RoundToken(SpreadsheetFunction function, int position) {
      super(function, (short)33, position);
   }

   public ParsedToken copy(CopyContext context) {
      return new RoundToken(this.func, this.position());
   }

   public void pushValue(EvalContext context) {
      context.nextToken = this.next;
      context.evalRound();
   }
}
