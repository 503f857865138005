/*
 * Token of type eMissArg for an omitted argument. Evaluation pushes a cell marked missing.
 * Rendering claims the next output slot without appending text, so the argument takes a position
 * but adds no characters.
 */
package com.f1j.calc.pro;

import com.grid.calc.EvalContext;
import com.grid.calc.FormatContext;
import com.grid.calc.ParsedToken;
import com.f1j.spreadsheet.CopyContext;
import com.calnodor.util.Cell;

public class SkipToken extends ParsedToken {

   public SkipToken(int position) {
      super(eMissArg, position);
   }

   public ParsedToken copy(CopyContext context) {
      return new SkipToken(this.position());
   }

   public void pushValue(EvalContext context) {
      context.nextToken = this.next;
      Cell cell = context.pushCell();
      cell.setMissing();
   }

   public void renderTo(FormatContext context) {
      ++context.top;
   }
}
