/*
 * Token of type eRange that holds only its position; evaluation moves the cursor on and hands the
 * range operation to the evaluation context.
 */
package com.f1j.calc.pro;

import com.grid.calc.EvalContext;
import com.grid.calc.ParsedToken;
import com.f1j.spreadsheet.CopyContext;

public class ArrayToken extends ParsedToken {

   public ArrayToken(int position) {
      super(eRange, position);
   }

   public ParsedToken copy(CopyContext context) {
      return new ArrayToken(this.position());
   }

   public void pushValue(EvalContext context) throws InterruptedException {
      context.nextToken = this.next;
      context.range();
   }
}
