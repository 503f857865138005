/*
 * Multiplies the values together; with no values the result is 0 rather than the empty product 1.
 */
package com.grid.calc;

final class ProductAccumulator extends NumericAccumulator
{
   boolean hasValue;
   double product;

   void reset()
   {
      product = 1.0;
      hasValue = false;
   }

   void accumulate(double value)
   {
      product *= value;
      hasValue = true;
   }

   void setResult(Operand op)
   {
      op.setNumber(hasValue ? product : 0.0);
   }
}
