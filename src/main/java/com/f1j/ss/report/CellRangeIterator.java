/*
 * Walks each cell of a private copy of a range, row after row, giving each position through the
 * caller's CellPoint or a new one. Advancing is lazy: next only sets pending, and the following
 * hasNext call moves on, so getRow and getCol keep the returned cell until then.
 */
package com.f1j.ss.report;

import com.f1j.spreadsheet.CellPoint;
import com.f1j.spreadsheet.CellRange;

import java.util.NoSuchElementException;

class CellRangeIterator
{ private final CellRange range;
  private int row;
  private int col;
  private boolean pending= false;
    
  public CellRangeIterator(CellRange source)
  { range= new CellRange(source);
    row= range.getLeft();
    col= range.getTop(); }
    
  public boolean hasNext()
  { if (pending)
      advance();
    return !range.isInvalid() && range.contains(row, col); }

  protected boolean isFirstRow()
  { return !range.isInvalid() && row == range.getLeft(); }
    
  protected int getRow()
  { return row; }
    
  protected int getCol()
  { return col; }

  protected void nextCol()
  { col++; }

  protected void nextRow()
  { row++;
    col= range.getTop(); }
    
  protected void advance()
  { pending= false;
    nextCol();
    // pending is already false here, so this hasNext cannot recurse; once the column runs past the
    // range, it starts the next row at getTop.
    if (!hasNext()) nextRow(); }
    
  public CellPoint next(CellPoint point)
      throws NoSuchElementException
  { if (!hasNext())
      throw new NoSuchElementException();
    CellPoint result= point != null ? point : new CellPoint(row, col);
    result.setPosition(row, col);
    pending= true;
    return result; }
}
