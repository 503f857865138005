/*
 * Sums the squares of the values, so 3 and 4 give 25 and no values give 0.
 */
package com.grid.calc;

final class SumSquaresAccumulator extends NumericAccumulator
{
   double sumSquares;

   void reset()
   {
      sumSquares = 0.0;
   }

   void accumulate(double value)
   {
      sumSquares += value*value;
   }

   void setResult(Operand op)
   {
      op.setNumber(sumSquares);
   }
}
