/*
 * Branches on a logical condition at the top of the stack: true continues at next, and false jumps
 * to target. skipOnFalse decides whether the false path advances the context in the scalar case or
 * pushes an empty value in the array case. A condition that cannot be read as logical goes to a
 * fallback that advances the context and jumps past the true branch.
 */
package com.grid.calc;

import com.f1j.spreadsheet.CopyContext;
import com.calnodor.util.Cell;
import com.calnodor.util.CellGrid;

public class IfSkipToken extends ReferenceFormula
{    
    public ParsedToken copy(CopyContext context)
    {
        IfSkipToken refFmla = new IfSkipToken();
        refFmla.target = super.target;
        refFmla.valueType = valueType;
        refFmla.skipOnFalse = skipOnFalse;
        return refFmla;
    }

    public void pushValue(EvalContext context) throws InterruptedException
    {
        // array operand?
        if(valueType != TYPE_NONE)
        {
            boolean anyTrue = false;
            boolean anyFalse = false;
            
            Operand operand = context.top;
            operand.prepareSubarray();
            CellGrid grid = operand.source;
            // Every cell is scanned, starting from the last row. An empty grid counts as all-false
            // and jumps to target.
            int i = grid.getRows();
            scan:
                while(true)
                {
                    if(i-- <= 0)
                    {
                        operand.setFlags(anyTrue, anyFalse);
                        if(anyTrue)
                        {
                            // One true cell is enough to run the true branch, and the mix of true
                            // and false cells found is kept on the operand through setFlags.
                            context.nextToken = next;
                        } else
                        {
                            context.nextToken = super.target;
                            if(!skipOnFalse)
                                context.getStack().pushEmpty();
                        }
                        return;
                    }
                    Cell cells[] = grid.getRow(i);
                    int k = grid.getCols();
                    while(k-- > 0)
                    {
                        Cell cell = cells[k];
                        // A cell that is neither logical nor a strict match stops the scan. Its
                        // value replaces the operand and the context is aborted before the
                        // fallback below runs.
                        if(!cell.isLogical() && !cell.matches(context.strict))
                        {
                            operand.copyValue(cell);
                            context.abort();
                            break scan;
                        }
                        if(cell.isFlagged())
                            anyTrue = true;
                        else
                            anyFalse = true;
                    }
                }
        } else
        {
        	Operand operand = context.peek();
            if(operand.isLogical() || operand.coerceLogical(context, false))
            {
                if(operand.isFlagged())
                {
                    context.nextToken = next;
                    return;
                }
                if(skipOnFalse == true)
                    context.advance();
                context.nextToken = super.target;
                return;
            }
        }

        context.advance();
        ParsedToken token;
        // This walks from next to the token just before target, so target must be reachable along
        // the next chain. If that last token is itself a ReferenceFormula, evaluation jumps to its
        // target instead.
        for(token = next; token.next != super.target; token = token.next);
        context.nextToken = (token instanceof ReferenceFormula) ? ((ReferenceFormula)token).target : super.target;
    }

    public void encodeTo(BiffWriter writer)
    {
        writer.writeType(getTokenType());
        writer.writeCount(2);
        ParsedToken token = super.target;
        // With skipOnFalse, the child written is the token just before target, found by the same
        // walk as in pushValue.
        if(skipOnFalse == true)
        {
            for(token = next; token.next != super.target; token = token.next);
        }
        writer.writeChild(token, 0);
    }

    boolean skipOnFalse;
}
