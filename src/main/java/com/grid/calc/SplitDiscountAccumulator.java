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

   void accumulate(double arg)
   {
      // Negative values are subtracted, so negativeTotal holds their discounted magnitude.
      if (arg < 0)
       negativeTotal -= arg/negativeFactor;
      else
       positiveTotal += arg/positiveFactor;

      // Compute the discount factor for the next iteration
      negativeFactor *= negativeRate;
      positiveFactor *= positiveRate;
      ++count;
   }

   void setResult(Operand op)
   {
   }
}
