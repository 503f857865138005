/*
 * Counts non-empty arguments: every referenced operand counts, while a literal cell counts only
 * when it is not empty.
 */
package com.grid.calc;

import com.calnodor.util.Cell;
import com.calnodor.util.Group;

class CountA extends CountingAccumulator
{
   void accumulateRef(EvalContext context, Operand op)
   {
      ++count;
   }

   void accumulateValue(Group g, Cell op)
   {
      if (!op.isEmpty())
         ++count;
   }
}
