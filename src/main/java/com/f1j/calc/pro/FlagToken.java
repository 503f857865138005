/*
 * Function-call token built with type 33; copies keep the same function, and evaluation moves the
 * cursor on before delegating to the context's evalFlag.
 */
package com.f1j.calc.pro;

import com.grid.calc.SpreadsheetFunction;
import com.grid.calc.EvalContext;
import com.grid.calc.FunctionToken;
import com.grid.calc.ParsedToken;
import com.f1j.spreadsheet.CopyContext;

public class FlagToken extends FunctionToken {

   public FlagToken(SpreadsheetFunction function, int position) {
      super(function, (short)33, position);
   }

   public ParsedToken copy(CopyContext context) {
      return new FlagToken(this.func, this.position());
   }

   public void pushValue(EvalContext context) {
      context.nextToken = this.next;
      context.evalFlag();
   }
}
