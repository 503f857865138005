/*
 * Token of type eUnion; evaluation moves the cursor on and applies the context's union operation
 * to the stack.
 */
package com.f1j.calc.pro;

import com.grid.calc.EvalContext;
import com.grid.calc.ParsedToken;
import com.f1j.spreadsheet.CopyContext;

public class UnionToken extends ParsedToken {

   public UnionToken(int position) {
      super(eUnion, position);
   }

   public ParsedToken copy(CopyContext context) {
      return new UnionToken(this.position());
   }

   public void pushValue(EvalContext context) {
      context.nextToken = this.next;
      context.union();
   }
}
