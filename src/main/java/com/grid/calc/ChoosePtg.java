/*
 * Picks which of its choice tokens evaluation jumps to, using an index operand on the stack. A
 * scalar integer index from 1 to choices.length jumps to that choice. An integer outside that
 * range gets error code 3, and that case, like an index failing the range check, sends evaluation
 * to target with the context advanced. When jumpOffset is not TYPE_NONE, the index is a grid:
 * every valid index in it is recorded in a bit set, and evaluation starts at the lowest choice
 * used.
 */
package com.grid.calc;

import com.f1j.spreadsheet.CopyContext;
import com.calnodor.util.Cell;
import com.calnodor.util.CellGrid;
import com.calnodor.util.TextBuffer;

public class ChoosePtg extends ReferenceFormula
{
    public ParsedToken copy(CopyContext context)
    {
        // The new choices array holds the same token references as this one; only the array itself
        // is new.
        ChoosePtg copy = new ChoosePtg();
        copy.target = super.target;
        int count = choices.length;
        copy.choices = new ParsedToken[count];
        for(int i = 0; i < count; i++)
            copy.choices[i] = choices[i];
        copy.jumpOffset = jumpOffset;
        return copy;
    }

    public void pushValue(EvalContext context) throws InterruptedException
    {
        // array?
        if (jumpOffset != TYPE_NONE)
        {
        	Operand operand = context.top;
            operand.fillRange();
            CellGrid arr = operand.grid;
            TextBuffer useTable = operand.text;
            if (useTable==null)
                useTable = operand.text = new TextBuffer();
            // There is one bit per choice number, and slot zero is unused so that a choice number
            // can index the bits directly.
            useTable.initBitSet(choices.length+1);
            int i = arr.getRows();
            scan:
            while (true)
            {
                // Cells are read from the last row and column backwards, and once all of them are
                // read this branch picks the starting choice.
                if (i-- <= 0)
                {
                    int choice;
                    // One empty value is pushed for each unused choice below the lowest used one.
                    // For example, with three choices and indexes {2, 3}, one empty is pushed and
                    // evaluation starts at choices[1].
                    for (choice = 1; !useTable.getBit(choice); choice++)
                        context.getStack().pushEmpty();
                    operand.ownerRef = this;
                    context.nextToken = choices[choice - 1];
                    return;
                }
                Cell cells[] = arr.getRow(i);
                int k = arr.getCols();
                while (k-- > 0)
                {
                    Cell cell = cells[k];
                    // A cell that fails the strict match stops the scan, and its value is copied
                    // into the operand before falling through to the scalar check below.
                    if (!cell.matches(context.strict))
                    {
                        operand.copyValue(cell);
                        break scan;
                    }
                    // The cast truncates, so a value of 2.7 selects choice 2.
                    int tok = (int)cell.value;
                    if (tok > 0 && tok <= choices.length)
                    {
                        useTable.setBit(tok, true);
                        continue;
                    }
                    operand.setErrorCode((short)3);
                    break scan;
                }
            }
        }

        Operand index = context.peek();
        if (index.checkIntRange(context))
        {
            int choice = (int)((Cell)index).value;
            if (choice > 0 && choice <= choices.length)
            {
                context.nextToken = choices[choice-1];
                return;
            }
            index.setErrorCode((short)3);
        }

        context.nextToken = target;
        context.advance();
    }

    public void remap(ParsedToken from, ParsedToken to)
    {
        super.remap(from, to);
        if(choices != null)
        {
            for(int i = choices.length; i-- > 0; )
                if(choices[i] == from)
                    choices[i] = to;

        }
    }

    public void encodeTo(BiffWriter writer)
    {
        writer.writeType(getTokenType());
        writer.writeCount(4);
        int count = choices.length;
        writer.writeCode(count);
        for(int i = 0; i < count; i++)
            writer.writeChild(choices[i], (i + 1) * 2);

        writer.writeChild(super.target, (count + 1) * 2);
    }

    public ParsedToken choices[];
    short jumpOffset;
}
