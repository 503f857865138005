/*
 * Tracks the smallest value; hasValue lets the first value win even when it is above zero, and
 * with no values the result is 0.
 */
package com.grid.calc;

final class MinAccumulator extends NumericAccumulator
{
   boolean hasValue;
   double min;

   void reset()
   {
      min = 0.0;
      hasValue = false;
   }

   void accumulate(double value)
   {
      if (!hasValue || value < min)
      {
         min = value;
         hasValue = true;
      }
   }

   void setResult(Operand op)
   {
      op.setNumber(min);
   }
}
