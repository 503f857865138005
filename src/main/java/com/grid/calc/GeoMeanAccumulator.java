/*
 * Sums each value divided by the growth factor raised to the value's position, and counts the
 * values as it goes.
 */
package com.grid.calc;

class GeoMeanAccumulator extends NumericAccumulator
{
   int count;
   double sumOfRatios;
   double product;
   double growthFactor;

   /**
    * Sets the factor to 1 plus growth, runs the arguments through this accumulator, and reports
    * whether more than one value arrived.
    */
   boolean computeGrowth(final EvalContext context,
                         final double growth, final int reserved_stack)
   {
      growthFactor = growth + 1.0;
      context.accumulateArgs(this, 1, reserved_stack);
      return count > 1;
   }

   void reset()
   {
      count = 0;
      product = 1.0;
      sumOfRatios = 0.0;
   }

   void accumulate(double value)
   {
      // Accumulate a ratio of the current value to the current product
      sumOfRatios += value/product;
      // With growth 0.1 the third value is divided by 1.21.
      product *= growthFactor;
      ++count;
   }

   void setResult(Operand op)
   {
   }
}
