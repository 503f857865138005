package com.grid.calc;

final class DiscountedSumAccumulator extends NumericAccumulator
{
   double rate;
   double factor;
   double total;

   void reset()
   {
      // The first value is already divided by one rate: with rate 1.1, values 110 and 121 sum to
      // 100 + 100.
      factor = rate;
      total = 0.0;
   }

   void accumulate(double value)
   {
      total += value/factor;

      // Compute the discount factor for the next iteration
      factor *= rate;
   }

   void setResult(Operand op)
   {
      op.setNumber(total);
   }
}
