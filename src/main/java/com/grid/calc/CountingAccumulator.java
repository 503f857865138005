/*
 * Shared counter for the counting aggregates, whose result is the integer count.
 */
package com.grid.calc;

abstract class CountingAccumulator extends Accumulator
{
   int count;

   void reset()
   {
      count = 0;
   }

   void setResult(Operand op)
   {
      op.setInteger(count);
   }
}
