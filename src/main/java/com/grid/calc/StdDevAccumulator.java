/*
 * Keeps a running count, sum and sum of squares, and at the end derives the variance or the
 * standard deviation from them.
 */
package com.grid.calc;

import com.calnodor.util.Cell;

// Computes the variance of the accumulated values, or the standard
// deviation when isVariance is false.
final class StdDevAccumulator extends NumericAccumulator
{
   int count;
   double sum;
   double sumSquares;
   int dofOffset;
   boolean isVariance;

   StdDevAccumulator(boolean useNMinus1, boolean isVariance)
   {
      this.dofOffset = useNMinus1 ? 1 : 0;
      this.isVariance = isVariance;
   }

   void reset()
   {
      count = 0;
      sum = 0.0;
      sumSquares = 0.0;
   }

   void accumulate(double value)
   {
      sum += value;
      sumSquares += value*value;
      ++count;
   }

   void setResult(Operand op)
   {
      // Requires more values than the offset, so the n-1 form needs at least two; otherwise the
      // result is error code 2.
      if (count > dofOffset)
      {
         // Applies (n*sumSquares - sum^2)/(n*(n-d)); for 1, 2 and 3 that gives 6/6 = 1 with n-1,
         // or 6/9 with n.
         op.setNumber(((double)count*sumSquares - sum*sum) /
                  (count*(count-dofOffset)));

         if (!isVariance)
            ((Cell)op).value = Math.sqrt(((Cell)op).value);
      }
      else
         op.setError((short)0x2);
   }
}
