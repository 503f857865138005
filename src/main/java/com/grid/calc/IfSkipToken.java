package com.grid.calc;

import com.f1j.spreadsheet.CopyContext;
import com.calnodor.util.Cell;
import com.calnodor.util.CellGrid;

public class IfSkipToken extends ReferenceFormula
{    
    public ParsedToken copy(CopyContext info)
    {
        IfSkipToken refFmla = new IfSkipToken();
        refFmla.target = super.target;
        refFmla.valueType = valueType;
        refFmla.skipOnFalse = skipOnFalse;
        return refFmla;
    }

    public void pushValue(EvalContext u1) throws InterruptedException
    {
        // array operand?
        if(valueType != TYPE_NONE)
        {
            boolean anyTrue = false;
            boolean anyFalse = false;
            
            Operand operand = u1.top;
            operand.prepareSubarray();
            CellGrid a1 = operand.source;
            int i = a1.getRows();
            box0:
                while(true)
                {
                    if(i-- <= 0)
                    {
                        operand.setFlags(anyTrue, anyFalse);
                        if(anyTrue)
                        {
                            u1.nextToken = next;
                        } else
                        {
                            u1.nextToken = super.target;
                            if(!skipOnFalse)
                                u1.getStack().pushEmpty();
                        }
                        return;
                    }
                    Cell aobj[] = a1.getRow(i);
                    int k = a1.getCols();
                    while(k-- > 0)
                    {
                        Cell cell = aobj[k];
                        if(!cell.isLogical() && !cell.matches(u1.strict))
                        {
                            operand.copyValue(cell);
                            u1.abort();
                            break box0;
                        }
                        if(cell.isFlagged())
                            anyTrue = true;
                        else
                            anyFalse = true;
                    }
                }
        } else
        {
        	Operand operand = u1.peek();
            if(operand.isLogical() || operand.coerceLogical(u1, false))
            {
                if(operand.isFlagged())
                {
                    u1.nextToken = next;
                    return;
                }
                if(skipOnFalse == true)
                    u1.advance();
                u1.nextToken = super.target;
                return;
            }
        }

        u1.advance();
        ParsedToken token;
        for(token = next; token.next != super.target; token = token.next);
        u1.nextToken = (token instanceof ReferenceFormula) ? ((ReferenceFormula)token).target : super.target;
    }

    public void encodeTo(BiffWriter a1)
    {
        a1.writeType(getTokenType());
        a1.writeCount(2);
        ParsedToken token = super.target;
        if(skipOnFalse == true)
        {
            for(token = next; token.next != super.target; token = token.next);
        }
        a1.writeChild(token, 0);
    }

    boolean skipOnFalse;
}
