/*
 * Token of type eUMinus; evaluation moves the cursor on and has the context negate the value on
 * the stack.
 */
package com.f1j.calc.pro;

import com.grid.calc.EvalContext;
import com.grid.calc.ParsedToken;
import com.f1j.spreadsheet.CopyContext;

public class CollapseToken extends ParsedToken {

   public CollapseToken(int position) {
      super(eUMinus, position);
   }

   public ParsedToken copy(CopyContext context) {
      return new CollapseToken(this.position());
   }

   public void pushValue(EvalContext context) {
      context.nextToken = this.next;
      context.negate();
   }
}
