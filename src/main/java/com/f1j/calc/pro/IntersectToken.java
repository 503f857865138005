/*
 * Token of type eISect that only this package can construct; evaluation moves the cursor on and
 * applies the context's intersect operation.
 */
package com.f1j.calc.pro;

import com.grid.calc.EvalContext;
import com.grid.calc.ParsedToken;
import com.f1j.spreadsheet.CopyContext;

public class IntersectToken extends ParsedToken {

   IntersectToken(int position) {
      super(eISect, position);
   }

   public ParsedToken copy(CopyContext context) {
      return new IntersectToken(this.position());
   }

   public void pushValue(EvalContext context) {
      context.nextToken = this.next;
      context.intersect();
   }
}
