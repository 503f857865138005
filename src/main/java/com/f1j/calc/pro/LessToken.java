/*
 * Token of type eLT; evaluation moves the cursor on and applies the context's less-than
 * comparison.
 */
package com.f1j.calc.pro;

import com.grid.calc.EvalContext;
import com.grid.calc.ParsedToken;
import com.f1j.spreadsheet.CopyContext;

public class LessToken extends ParsedToken {

   public LessToken(int position) {
      super(eLT, position);
   }

   public ParsedToken copy(CopyContext context) {
      return new LessToken(this.position());
   }

   public void pushValue(EvalContext context) {
      context.nextToken = this.next;
      context.less();
   }
}
