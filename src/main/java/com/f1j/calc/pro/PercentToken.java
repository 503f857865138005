/*
 * Token of type ePercent; evaluation moves the cursor on and applies the context's percent
 * operation to the stack top.
 */
package com.f1j.calc.pro;

import com.grid.calc.EvalContext;
import com.grid.calc.ParsedToken;
import com.f1j.spreadsheet.CopyContext;

public class PercentToken extends ParsedToken {

   public PercentToken(int position) {
      super(ePercent, position);
   }

   public ParsedToken copy(CopyContext context) {
      return new PercentToken(this.position());
   }

   public void pushValue(EvalContext context) {
      context.nextToken = this.next;
      context.percent();
   }
}
