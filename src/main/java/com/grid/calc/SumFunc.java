package com.grid.calc;

import com.f1j.spreadsheet.CellRange;
import com.f1j.spreadsheet.CopyContext;
import com.f1j.spreadsheet.FormulaCell2;
import com.f1j.spreadsheet.NameExpression;
import com.f1j.spreadsheet.RowData;
import com.f1j.spreadsheet.SheetImpl;
import com.calnodor.util.Cell;
import com.calnodor.util.CellGrid;

public class SumFunc extends FunctionToken
{
    public SumFunc(int argCnt, int delta)
    {
        super(SpreadsheetFunction.getFunction(4), argCnt, (short)66, delta);
    }

    public ParsedToken copy(CopyContext info)
    {
        return new SumFunc(argCount, position());
    }

    public void pushValue(EvalContext u1)
    {
        u1.nextToken = next;
        u1.errorCode = 0;
        double sum = 0.0D;
        int i = argCount;
        Operand u = u1.top = u1.operands[(u1.top.extra - i) + 1];
        args:
        do
        {
            switch(((Cell)u).type)
            {
            case 1:
                sum += ((Cell)u).value;
                break;

            case 5:
                SheetImpl sheet = u.sheet;
                if(sheet == null)
                {
                    u1.errorCode = 4;
                    break args;
                }
                Cell c = sheet.getCell(u.getRow1(), u.getCol1());
                if(c != null)
                {
                    if(c.isNumber())
                    {
                        sum += c.value;
                        break;
                    }
                    if(c.isError())
                    {
                        u1.errorCode = c.getErrorCode();
                        break args;
                    }
                    if(u1.includeLogical && c.isLogical())
                        sum += c.value;
                }
                break;

            case 6:
                SheetImpl sheet1 = u.sheet;
                if(sheet1 == null)
                {
                    u1.errorCode = 4;
                    break args;
                }
                sum += sumRange(u1, sheet1, u.getRow1(), u.getCol1(), u.getRow2(), u.getCol2());
                if(u1.errorCode != 0)
                    break args;
                break;

            case 7:
                NameExpression names = u.arrayData;
                for(int i1 = 0; i1 < names.size(); i1++)
                {
                    CellRange range = names.rangeAt(i1);
                    sum += sumRange(u1, names.sheet, range.getLeft(), range.getTop(), range.getRight(), range.getBottom());
                }

                if(u1.errorCode != 0)
                    break args;
                break;

            case 8:
                for(int i2 = u.sheetIdx1; i2 <= u.sheetIdx2; i2++)
                {
                    SheetImpl sheet2 = u.book.sheets[i2];
                    sum += sumRange(u1, sheet2, u.getRow1(), u.getCol1(), u.getRow2(), u.getCol2());
                }

                if(u1.errorCode != 0)
                    break args;
                break;

            case 9:
            case 10:
                CellGrid v = u.getActiveArray();
                int i3 = v.getRows();
                int i5 = v.getCols();
                for(int i8 = 0; i8 < i3; i8++)
                {
                    Cell aobj1[] = v.getRow(i8);
                    for(int i11 = 0; i11 < i5; i11++)
                    {
                        Cell c1 = aobj1[i11];
                        if(c1.isNumber())
                            sum += c1.value;
                        else
                        if(c1.isError())
                        {
                            u1.errorCode = c1.getErrorCode();
                            break args;
                        }
                    }

                }

                break;

            default:
                if(u.coerceNumber(u1))
                {
                    sum += ((Cell)u).value;
                    break;
                }
                u1.errorCode = u.isError() ? u.getErrorCode() : (short)3;
                break args;
            }
            if(--i == 0)
                break;
            u = u.owner;
        } while(true);
        if(i > 0)
        {
            u1.top.setErrorCode(u1.errorCode);
            u1.skip(i);
        } else
        {
            u1.top.setNumber(sum);
        }
    }

    public void encodeTo(BiffWriter a)
    {
        a.writeOpcode(getTokenType());
        a.writeCount(argCount);
        a.writeCode(4);
    }

    private final double sumRange(EvalContext ctx, SheetImpl sheet, int row1, int col1, int row2, int col2)
    {
        double result = 0.0D;
        if(row2 > sheet.getLastRow())
            row2 = sheet.getLastRow();
        RowData rows[] = sheet.rows;
        if(col2 <= col1)
        {
            while(row1 <= row2) 
            {
                RowData row = rows[row1++];
                if(row != null && col1 <= row.getMaxCol())
                {
                    Cell c = row.cells[col1];
                    if(c != null)
                    {
                        if(c.isNumber())
                        {
                            result += c.value;
                        } else
                        {
                            if(c.isError())
                            {
                                if(ctx.errorCode != 0)
                                    continue;
                                ctx.errorCode = c.getErrorCode();
                                continue;
                            }
                            if(ctx.includeLogical && c.isLogical())
                                result += c.value;
                        }
                    }
                }
            }
            return result;
        }
        while(row1 <= row2) 
        {
            RowData row = rows[row1++];
            if(row != null)
            {
                int maxCol = row.getMaxCol();
                if(maxCol > col2)
                    maxCol = col2;
                FormulaCell2 cells[] = row.cells;
                int col = maxCol;
                while(col >= col1) 
                {
                    Cell c = cells[col--];
                    if(c == null)
                        continue;
                    if(c.isNumber())
                    {
                        result += c.value;
                    } else
                    {
                        if(c.isError())
                        {
                            if(ctx.errorCode != 0)
                                continue;
                            ctx.errorCode = c.getErrorCode();
                            continue;
                        }
                        if(ctx.includeLogical && c.isLogical())
                            result += c.value;
                    }
                }
            }
        }
        return result;
    }
}
