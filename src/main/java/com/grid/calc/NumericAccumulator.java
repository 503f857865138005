/*
 * Aggregate contract over plain doubles: reset, accumulate each number, then write the result.
 */
package com.grid.calc;

import com.calnodor.util.Obj;

abstract class NumericAccumulator extends Obj
{
   abstract void reset();
   abstract void accumulate(double value);
   abstract void setResult(Operand op);
}
