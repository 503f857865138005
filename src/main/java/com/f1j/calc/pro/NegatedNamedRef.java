/*
 * Variant of NegatedRangeRef that loads its cell by row and column alone, without the relative
 * flags, and negates the number. Hashing, rendering and encoding are inherited, so it is written
 * as the reference followed by operator 19.
 */
package com.f1j.calc.pro;

import com.grid.calc.EvalContext;
import com.grid.calc.CellRefToken;
import com.grid.calc.ParsedToken;
import com.f1j.spreadsheet.CopyContext;
import com.calnodor.util.Cell;

public class NegatedNamedRef extends NegatedRangeRef {

   public NegatedNamedRef(int position) {
      super(position);
   }

   public ParsedToken copy(CopyContext context) {
      CellRefToken token = new NegatedNamedRef(this.position());
      token.setAll(this.row, this.col, this.rowRelative, this.colRelative);
      return token;
   }

   public void pushValue(EvalContext context) throws InterruptedException {
      Cell cell = context.loadCellNumber(this.row, this.col);
      if(cell != null) {
         ((Cell)context.top).value = -cell.value;
      }

   }
}
