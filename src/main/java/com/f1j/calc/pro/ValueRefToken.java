/*
 * Base cell-reference token of type eRefV. Evaluation moves the cursor on and loads the cell using
 * the row, the column and both relative flags, and copies carry all four fields. Subclasses here
 * replace evaluation to transform the loaded value.
 */
package com.f1j.calc.pro;

import com.grid.calc.EvalContext;
import com.grid.calc.CellRefToken;
import com.grid.calc.ParsedToken;
import com.f1j.spreadsheet.CopyContext;

public class ValueRefToken extends CellRefToken {

   public ValueRefToken(int position) {
      super(eRefV, position);
   }

   public ParsedToken copy(CopyContext context) {
      CellRefToken token = new ValueRefToken(this.position());
      token.setAll(this.row, this.col, this.rowRelative, this.colRelative);
      return token;
   }

   public void pushValue(EvalContext context) throws InterruptedException {
      context.nextToken = this.next;
      context.loadRef(this.row, this.rowRelative, this.col, this.colRelative);
   }
}
