/*
 * Evaluates the token that follows it once per element when any of its count operands is a
 * multi-cell range (kind 6) or an array (kinds 9 and 10), and collects the results into a grid;
 * otherwise the following token is evaluated once. pushValue saves the operands into
 * context.argSlots and switches the context into offset mode. For each row and column offset it
 * restores the operands and reruns next.pushValue, so the following token reads one element per
 * pass. The finished grid replaces the value in the first operand's slot.
 */
package com.grid.calc;

import com.f1j.spreadsheet.CopyContext;
import com.calnodor.util.CellGrid;

public class ArrayToken2 extends ParsedToken
{
    /**
     * Only count is carried over, so the copy gets the same zero type and delta that the
     * constructor always gives.
     */
    public ParsedToken copy(CopyContext context)
    {
        return new ArrayToken2(count);
    }

    public ArrayToken2(int count)
    {
        super((short)0, 0);
        this.count = count;
    }

    public void pushValue(EvalContext context) throws InterruptedException
    {
        Operand args[] = context.operands;
        Operand clones[] = context.argSlots;
        int n = count;
        int topIndex = context.top.extra;
        // This is the index of the first of the count operands, which sit in consecutive slots
        // ending at the top. For example, top.extra 7 and count 3 give slots 5, 6 and 7, and the
        // result is written back into slot 5.
        int dst = context.top.extra - (n - 1);
        Operand result = args[dst];
        boolean isArray = false;  // an operand is an array
        int maxRows = 1;
        int maxCols = 1;
        for(int i = 0; i < n; i++)
        {
            // Each operand is saved here because every evaluation of the following token
            // overwrites the stack slots, and later passes must start from the original values.
            Operand src = clones[i];
            src.copyFrom(args[dst + i]);
            switch(src.getKind())
            {
            case 6:
                int rows = src.row2 - src.row1 + 1;
                int cols = src.col2 - src.col1 + 1;
                // A single-cell range stays scalar and does not widen the grid.
                if(rows > 1 || cols > 1)
                {
                    isArray = true;
                    if(rows > maxRows)
                        maxRows = rows;
                    if(cols > maxCols)
                        maxCols = cols;
                }
                break;

            case 9:
            case 10:
                isArray = true;
                CellGrid array = src.getActiveArray();
                rows = array.getRows();
                cols = array.getCols();
                if(rows > maxRows)
                    maxRows = rows;
                if(cols > maxCols)
                    maxCols = cols;
                break;
            }
        }

        if(isArray)
        {
            boolean saveArrayMode = context.useOffset;
            context.useOffset = true;
            boolean saveIgnoreNulls = context.ignoreNulls;
            context.ignoreNulls = false;
            int saveRowOffset = context.rowOffset;
            int saveColOffset = context.colOffset;
            CellGrid grid = context.resultGrid;
            // The grid takes the largest row and column counts found among the operands. For
            // example, a 2x3 range and a 4x1 array give a 4x3 grid and twelve evaluations.
            grid.resize(maxRows, maxCols);
            for(int x = 0; x < maxRows; x++)
            {
                context.rowOffset = x;
                for(int y = 0; y < maxCols; y++)
                {
                    context.colOffset = y;
                    // The first pass still sees the untouched operands, so the operands are
                    // restored and top is reset only from the second pass on.
                    if(x != 0 || y != 0)
                    {
                        for(int z = 0; z < n; z++)
                            args[dst + z].copyFrom(clones[z]);

                        context.top = args[topIndex];
                    }
                    // The following token is run here directly and evaluation resumes after it, so
                    // the caller does not evaluate it a second time.
                    context.nextToken = next.next;
                    next.pushValue(context);
                    result.coerceValue(context);
                    grid.getCell(x, y).copyValue(result);
                }

            }
            // The caller's offset mode, null handling and offsets are restored before the grid is
            // stored, so later tokens evaluate as scalars again.
            context.ignoreNulls = saveIgnoreNulls;
            context.useOffset = saveArrayMode;
            context.rowOffset = saveRowOffset;
            context.colOffset = saveColOffset;
            result.ensureArray().copyFrom(grid);
        } else
        {
            context.nextToken = next.next;
            next.pushValue(context);
        }
    }

    public void encodeTo(BiffWriter writer)
    {
        // nothing to write
    }

    int count;
}
