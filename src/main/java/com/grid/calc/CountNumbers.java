/*
 * Counts numeric arguments: a referenced operand counts when it coerces to a number, and a literal
 * cell only when it already is one.
 */
package com.grid.calc;

import com.calnodor.util.Cell;
import com.calnodor.util.Group;

class CountNumbers extends CountingAccumulator
{
   void accumulateRef(EvalContext context, Operand op)
   {
      if (op.coerceNumber(context))
         ++count;
   }

   void accumulateValue(Group g, Cell op)
   {
      if (op.isNumber())
         ++count;
   }
}
