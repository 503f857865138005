/*
 * Sums the arguments of function 4 in one pass over the evaluation stack, reading referenced cells
 * straight from sheet rows. Arguments are visited from the first slot through each operand's owner
 * link. Numbers are added, referenced logicals are added only when includeLogical is set, and text
 * and empty cells are skipped. The first error stops the sum, writes that error into the result
 * slot and skips the arguments not yet consumed; otherwise the total replaces the first argument.
 */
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

    public ParsedToken copy(CopyContext context)
    {
        return new SumFunc(argCount, position());
    }

    public void pushValue(EvalContext context)
    {
        context.nextToken = next;
        // errorCode is reset so that sumRange's first-error rule starts clean for this call.
        context.errorCode = 0;
        double sum = 0.0D;
        int remaining = argCount;
        // The result slot is the first argument. With argCount 3 and top.extra 9 it is
        // operands[7], and context.top moves there.
        Operand arg = context.top = context.operands[(context.top.extra - remaining) + 1];
        args:
        do
        {
            switch(((Cell)arg).type)
            {
            // Type 1 holds a number, which is added as it is.
            case 1:
                sum += ((Cell)arg).value;
                break;

            // For a single-cell reference, a missing sheet gives error 4 and a missing cell adds
            // nothing.
            case 5:
                SheetImpl sheet = arg.sheet;
                if(sheet == null)
                {
                    context.errorCode = 4;
                    break args;
                }
                Cell cell = sheet.getCell(arg.getRow1(), arg.getCol1());
                if(cell != null)
                {
                    if(cell.isNumber())
                    {
                        sum += cell.value;
                        break;
                    }
                    if(cell.isError())
                    {
                        context.errorCode = cell.getErrorCode();
                        break args;
                    }
                    if(context.includeLogical && cell.isLogical())
                        sum += cell.value;
                }
                break;

            case 6:
                SheetImpl sheet1 = arg.sheet;
                if(sheet1 == null)
                {
                    context.errorCode = 4;
                    break args;
                }
                // For a multi-cell range, sumRange scans the whole rectangle, so an error cell
                // stops the sum only after the range has been read.
                sum += sumRange(context, sheet1, arg.getRow1(), arg.getCol1(), arg.getRow2(), arg.getCol2());
                if(context.errorCode != 0)
                    break args;
                break;

            case 7:
                NameExpression names = arg.arrayData;
                // Every range of the name expression is summed on its sheet before errorCode is
                // checked.
                for(int i = 0; i < names.size(); i++)
                {
                    CellRange range = names.rangeAt(i);
                    sum += sumRange(context, names.sheet, range.getLeft(), range.getTop(), range.getRight(), range.getBottom());
                }

                if(context.errorCode != 0)
                    break args;
                break;

            case 8:
                // The same rectangle is summed on each sheet from sheetIdx1 to sheetIdx2
                // inclusive.
                for(int sheetIdx = arg.sheetIdx1; sheetIdx <= arg.sheetIdx2; sheetIdx++)
                {
                    SheetImpl sheet2 = arg.book.sheets[sheetIdx];
                    sum += sumRange(context, sheet2, arg.getRow1(), arg.getCol1(), arg.getRow2(), arg.getCol2());
                }

                if(context.errorCode != 0)
                    break args;
                break;

            case 9:
            case 10:
                CellGrid array = arg.getActiveArray();
                int rows = array.getRows();
                int cols = array.getCols();
                for(int row = 0; row < rows; row++)
                {
                    Cell cells[] = array.getRow(row);
                    for(int col = 0; col < cols; col++)
                    {
                        Cell element = cells[col];
                        // Array elements are added only when numeric; logical and text elements
                        // are skipped whatever includeLogical says.
                        if(element.isNumber())
                            sum += element.value;
                        else
                        if(element.isError())
                        {
                            context.errorCode = element.getErrorCode();
                            break args;
                        }
                    }

                }

                break;

            default:
                // Any other operand is coerced to a number. On failure the operand's own error
                // code is used, or 3 when it holds no error.
                if(arg.coerceNumber(context))
                {
                    sum += ((Cell)arg).value;
                    break;
                }
                context.errorCode = arg.isError() ? arg.getErrorCode() : (short)3;
                break args;
            }
            // remaining is decremented only after an argument is consumed, so a break leaves it
            // counting the failing argument too. For example, an error in the second of three
            // arguments leaves 2 to skip.
            if(--remaining == 0)
                break;
            arg = arg.owner;
        } while(true);
        if(remaining > 0)
        {
            context.top.setErrorCode(context.errorCode);
            context.skip(remaining);
        } else
        {
            context.top.setNumber(sum);
        }
    }

    public void encodeTo(BiffWriter writer)
    {
        writer.writeOpcode(getTokenType());
        writer.writeCount(argCount);
        writer.writeCode(4);
    }

    /**
     * Sums the numbers in one sheet's rectangle, row1 to row2 and col1 to col2 inclusive. Only the
     * first error found is recorded in ctx.errorCode, and the scan carries on after it.
     */
    private final double sumRange(EvalContext ctx, SheetImpl sheet, int row1, int col1, int row2, int col2)
    {
        double result = 0.0D;
        // The end row is clamped to the sheet's last row, so the scan stops at the last row the
        // sheet reports.
        if(row2 > sheet.getLastRow())
            row2 = sheet.getLastRow();
        RowData rows[] = sheet.rows;
        // When col2 is not above col1, only column col1 is read, and it is checked against each
        // row's maximum column.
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
                                // An earlier error is kept, and later error cells are ignored.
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
                // Columns are read from the lesser of the row's maximum column and col2, down to
                // col1. For example, columns 2 to 10 on a row ending at 5 read columns 5, 4, 3 and
                // 2.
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
