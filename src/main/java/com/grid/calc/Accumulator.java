/*
 * Contract for aggregate functions: reset, feed in referenced operands or literal cells, then
 * write the result into an operand.
 */
package com.grid.calc;

import com.calnodor.util.Cell;
import com.calnodor.util.Group;
import com.calnodor.util.Obj;

abstract class Accumulator extends Obj
{
   abstract void reset();
   abstract void accumulateRef(EvalContext context, Operand op);
   abstract void accumulateValue(Group g, Cell op);
   abstract void setResult(Operand op);
}
