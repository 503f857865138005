package com.grid.calc;

import com.f1j.spreadsheet.CopyContext;
import com.calnodor.util.Cell;
import com.calnodor.util.CellGrid;
import com.calnodor.util.TextBuffer;

public class ChoosePtg extends ReferenceFormula
{
    public ParsedToken copy(CopyContext info)
    {
        ChoosePtg sk1 = new ChoosePtg();
        sk1.target = super.target;
        int count = choices.length;
        sk1.choices = new ParsedToken[count];
        for(int i = 0; i < count; i++)
            sk1.choices[i] = choices[i];
        sk1.jumpOffset = jumpOffset;
        return sk1;
    }

    public void pushValue(EvalContext u1) throws InterruptedException
    {
        // array?
        if (jumpOffset != TYPE_NONE)
        {
        	Operand operand = u1.top;
            operand.fillRange();
            CellGrid arr = operand.grid;
            TextBuffer useTable = operand.text;
            if (useTable==null)
                useTable = operand.text = new TextBuffer();
            useTable.initBitSet(choices.length+1);
            int i = arr.getRows();
            box0:
            while (true)
            {
                if (i-- <= 0)
                {
                    int i11;
                    for (i11 = 1; !useTable.getBit(i11); i11++)
                        u1.getStack().pushEmpty();
                    operand.ownerRef = this;
                    u1.nextToken = choices[i11 - 1];
                    return;
                }
                Cell aobj[] = arr.getRow(i);
                int k = arr.getCols();
                while (k-- > 0)
                {
                    Cell cell = aobj[k];
                    if (!cell.matches(u1.strict))
                    {
                        operand.copyValue(cell);
                        break box0;
                    }
                    int tok = (int)cell.value;
                    if (tok > 0 && tok <= choices.length)
                    {
                        useTable.setBit(tok, true);
                        continue;
                    }
                    operand.setErrorCode((short)3);
                    break box0;
                }
            }
        }

        Operand operand2 = u1.peek();
        if (operand2.checkIntRange(u1))
        {
            int i1 = (int)((Cell)operand2).value;
            if (i1 > 0 && i1 <= choices.length)
            {
                u1.nextToken = choices[i1-1];
                return;
            }
            operand2.setErrorCode((short)3);
        }

        u1.nextToken = target;
        u1.advance();
    }

    public void remap(ParsedToken a1, ParsedToken a2)
    {
        super.remap(a1, a2);
        if(choices != null)
        {
            for(int i1 = choices.length; i1-- > 0; )
                if(choices[i1] == a1)
                    choices[i1] = a2;

        }
    }

    public void encodeTo(BiffWriter a1)
    {
        a1.writeType(getTokenType());
        a1.writeCount(4);
        int i1 = choices.length;
        a1.writeCode(i1);
        for(int i = 0; i < i1; i++)
            a1.writeChild(choices[i], (i + 1) * 2);

        a1.writeChild(super.target, (i1 + 1) * 2);
    }

    public ParsedToken choices[];
    short jumpOffset;
}
