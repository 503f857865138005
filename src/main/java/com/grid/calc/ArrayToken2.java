package com.grid.calc;

import com.f1j.spreadsheet.CopyContext;
import com.calnodor.util.CellGrid;

public class ArrayToken2 extends ParsedToken
{
    public ParsedToken copy(CopyContext info)
    {
        return new ArrayToken2(count);
    }

    public ArrayToken2(int c)
    {
        super((short)0, 0);
        count = c;
    }

    public void pushValue(EvalContext u1) throws InterruptedException
    {
        Operand args[] = u1.operands;
        Operand clones[] = u1.argSlots;
        int n = count;
        int i = u1.top.extra;
        int dst = u1.top.extra - (n - 1);
        Operand u = args[dst];
        boolean isArray = false;  // an operand is an array
        int maxRows = 1;
        int maxCols = 1;
        for(int i1 = 0; i1 < n; i1++)
        {
            Operand src = clones[i1];
            src.copyFrom(args[dst + i1]);
            switch(src.getKind())
            {
            case 6:
                int rows = src.row2 - src.row1 + 1;
                int cols = src.col2 - src.col1 + 1;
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
                CellGrid a = src.getActiveArray();
                rows = a.getRows();
                cols = a.getCols();
                if(rows > maxRows)
                    maxRows = rows;
                if(cols > maxCols)
                    maxCols = cols;
                break;
            }
        }

        if(isArray)
        {
            boolean saveArrayMode = u1.useOffset;
            u1.useOffset = true;
            boolean saveIgnoreNulls = u1.ignoreNulls;
            u1.ignoreNulls = false;
            int r = u1.rowOffset;
            int c = u1.colOffset;
            CellGrid va = u1.resultGrid;
            va.resize(maxRows, maxCols);
            for(int x = 0; x < maxRows; x++)
            {
                u1.rowOffset = x;
                for(int y = 0; y < maxCols; y++)
                {
                    u1.colOffset = y;
                    if(x != 0 || y != 0)
                    {
                        for(int z = 0; z < n; z++)
                            args[dst + z].copyFrom(clones[z]);

                        u1.top = args[i];
                    }
                    u1.nextToken = next.next;
                    next.pushValue(u1);
                    u.coerceValue(u1);
                    va.getCell(x, y).copyValue(u);
                }

            }
            u1.ignoreNulls = saveIgnoreNulls;
            u1.useOffset = saveArrayMode;
            u1.rowOffset = r;
            u1.colOffset = c;
            u.ensureArray().copyFrom(va);
        } else
        {
            u1.nextToken = next.next;
            next.pushValue(u1);
        }
    }

    public void encodeTo(BiffWriter a)
    {
        // nothing to write
    }

    int count;
}
