/*
 * Discounts negative and positive values separately, each with its own rate, into two totals.
 */
package com.grid.calc;

final class SplitDiscountAccumulator extends NumericAccumulator
{
   double positiveRate;
   double positiveFactor;
   double positiveTotal;
   double negativeRate;
   double negativeFactor;
   double negativeTotal;
   int count;

   void reset()
   {
      positiveFactor = positiveRate;
      negativeFactor = negativeRate;
      positiveTotal = 0.0;
      negativeTotal = 0.0;
      count = 0;
   }

   void accumulate(double value)
   {
      // Negative values are added as magnitudes; with a negativeRate of 1.1, a first value of -11
      // adds 10.
      if (value < 0)
       negativeTotal -= value/negativeFactor;
      else
       positiveTotal += value/positiveFactor;

      // Compute the discount factor for the next iteration
      negativeFactor *= negativeRate;
      // Both factors advance on every value, so the divisor for a value depends on its position,
      // not on its sign.
      positiveFactor *= positiveRate;
      ++count;
   }

   void setResult(Operand op)
   {
   }
}
