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

   void accumulate(double arg)
   {
      // The first value always replaces the 0.0 placeholder.
      if (!hasValue || arg < min)
      {
         min = arg;
         hasValue = true;
      }
   }

   void setResult(Operand op)
   {
      op.setNumber(min);
   }
}
