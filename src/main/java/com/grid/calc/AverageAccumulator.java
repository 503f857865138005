/*
 * Computes the arithmetic mean by summing values and counting them; with no values the result is
 * error code 2 instead of a division by zero.
 */
package com.grid.calc;

class AverageAccumulator extends NumericAccumulator
{
   int count;
   double sum;

   void reset()
   {
      count = 0;
      sum = 0.0;
   }

   void accumulate(double value)
   {
      sum += value;
      ++count;
   }

   void setResult(Operand op)
   {
      if (count != 0)
         op.setNumber(sum / (double)count);
      else
         op.setError((short)2);
   }
}
