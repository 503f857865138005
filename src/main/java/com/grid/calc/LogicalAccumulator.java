/*
 * Combines arguments as a logical AND or OR, chosen at construction; any error, or no usable value
 * at all, makes the result error code 3.
 */
package com.grid.calc;

import com.calnodor.util.Cell;
import com.calnodor.util.Group;

class LogicalAccumulator extends Accumulator
{
   boolean allTrue;
   boolean anyTrue;
   boolean hasValue;
   boolean hasError;
   boolean useAnd;

   LogicalAccumulator(boolean useAnd)
   {
      this.useAnd = useAnd;
   }

   void reset()
   {
      allTrue = true;
      anyTrue = false;
      hasValue = false;
      hasError = false;
   }

   void accumulateRef(EvalContext context, Operand op)
   {
      // An operand that cannot become a logical marks an error instead of being skipped.
      if (op.coerceToLogical(context))
      {
         boolean bool = op.booleanValue();
         allTrue &= bool;
         anyTrue |= bool;
         hasValue = true;
      }
      else
         hasError = true;
   }

   void accumulateValue(Group g, Cell op)
   {
      // Text and empty cells are skipped, and numbers count as logicals.
      if (op.isLogical() || op.isNumber())
      {
         boolean bool = op.booleanValue();
         allTrue &= bool;
         anyTrue |= bool;
         hasValue = true;
      }
      else if (op.isError())
         hasError = true;
   }

   void setResult(Operand op)
   {
      // For example, TRUE and 0 give FALSE under AND and TRUE under OR.
      if (hasValue && !hasError)
         op.setBoolean(useAnd ? allTrue : anyTrue);
      else
         op.setError((short)0x3);
   }
}
