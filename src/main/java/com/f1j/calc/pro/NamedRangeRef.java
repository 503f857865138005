/*
 * Cell reference whose evaluation loads the stored row and column through loadCell, which gets no
 * relative flags. Copies still carry all four reference fields.
 */
package com.f1j.calc.pro;

import com.grid.calc.EvalContext;
import com.grid.calc.CellRefToken;
import com.grid.calc.ParsedToken;
import com.f1j.spreadsheet.CopyContext;

public class NamedRangeRef extends ValueRefToken {

   public NamedRangeRef(int position) {
      super(position);
   }

   public ParsedToken copy(CopyContext context) {
      CellRefToken token = new NamedRangeRef(this.position());
      token.setAll(this.row, this.col, this.rowRelative, this.colRelative);
      return token;
   }

   public void pushValue(EvalContext context) throws InterruptedException {
      context.nextToken = this.next;
      context.loadCell(this.row, this.col);
   }
}
