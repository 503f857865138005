/*
 * Tracks the largest value; hasValue lets the first value win even when it is below zero, and with
 * no values the result is 0.
 */
package com.grid.calc;

final class MaxAccumulator extends NumericAccumulator
{
   boolean hasValue;
   double max;

   void reset()
   {
      max = 0.0;
      hasValue = false;
   }

   void accumulate(double value)
   {
      if (!hasValue || value > max)
      {
         max = value;
         hasValue = true;
      }
   }

   void setResult(Operand op)
   {
      op.setNumber(max);
   }
}
