/*
 * A formula token that sends evaluation on to target, first reshaping operands in the EvalContext
 * when valueType asks for it. valueType 0 jumps straight to target. Values below TYPE_ROW_BASE
 * pick an operand below the frame base and step through its owner's choices. TYPE_SELF and
 * TYPE_ROW_BEGIN merge the current frame into its parent. Larger values merge the parent into the
 * grandparent, with the current frame as the false branch. loadCells and expandRange write their
 * result into an operand and make it the new context.frame.
 */
package com.grid.calc;

import com.f1j.spreadsheet.CopyContext;
import com.calnodor.util.Cell;
import com.calnodor.util.CellGrid;

public class ReferenceFormula extends ParsedToken {
  public ParsedToken target;
  short valueType;
  static short TYPE_NONE = 0;
  static short TYPE_ROW_BASE = (short)0x7D01;
  static short TYPE_SELF = (short)0x7D02;
  static short TYPE_ROW_BEGIN = (short)0x7D03;
  static short TYPE_ROW_END = (short)0x7D04;
  static short TYPE_OFFSET = (short)0x7D05;

  public ParsedToken copy(CopyContext context) {
    ReferenceFormula copy = new ReferenceFormula();
    // The copy shares target with this token and is built with the no-argument constructor.
    copy.target = target;
    copy.valueType = valueType;
    return copy;
  }

  public void pushValue(EvalContext context) throws InterruptedException {
    if (valueType != TYPE_NONE) {
      if (valueType < TYPE_ROW_BASE) {
        // Negative values are all below TYPE_ROW_BASE, so they land here too and are used by
        // magnitude.
        int col = (valueType < 0) ? -valueType : valueType;
        Operand row = context.operands[context.frame.base - col];
        ChoosePtg rowData = row.ownerRef;

        // col is compared before it is incremented, so the bits tested are col+1 through
        // choices.length; e.g. col 2 with 4 choices tests bits 3 and 4, and if bit 3 is set
        // evaluation jumps to choices[2].
        while (col++ != rowData.choices.length) {
          if (((Cell)row).text.getBit(col)) {
            context.nextToken = rowData.choices[col - 1];
            return;
          }
          // Each skipped choice advances the workspace once.
          context.workspace().advance();
        }
        // With no bit set, the operand's grid is filled by loadCells instead.
        loadCells(context, row);
      } else if (valueType <= TYPE_ROW_BEGIN) {
        // When the parent frame is the top one, evaluation skips target and continues at the next
        // token.
        if (valueType == TYPE_SELF && context.frame.parent.isTop()) {
          context.nextToken = super.next;
          return;
        }
        expandRange(context, context.frame.parent, context.frame, null);
      } else {
        Operand parent = context.frame.parent;
        expandRange(context, parent.parent, parent, context.frame);
      }
    }
    // Reached for TYPE_NONE and after either merge; the early returns above bypass it.
    context.nextToken = target;
  }

  /**
   * Fills frame's grid from operands found by index at frame.base plus each cell's number, then
   * makes it the current frame.
   */
  public void loadCells(EvalContext context, Operand frame) {
    CellGrid grid = frame.grid;
    int rows = grid.getRows();
    int cols = grid.getCols();
    ChoosePtg values = frame.ownerRef;
    // ownerRef is cleared before the grid is rewritten.
    frame.ownerRef = null;
    // A single-cell grid names one source, whose whole grid is copied in after resizing to the
    // source's size.
    if (rows <= 1 && cols <= 1) {
      int index = (int)grid.getCell(0, 0).value;
      Operand source = context.operands[frame.base + index];
      source.prepareGrid();
      CellGrid srcGrid = source.grid;
      rows = srcGrid.getRows();
      cols = srcGrid.getCols();
      grid.resize(rows, cols);
      int row = rows;
      while (row-- > 0) {
        Cell[] cells = grid.getRow(row);
        Cell[] srcCells = srcGrid.getRow(row);
        int col = cols;
        while (col-- > 0) {
          cells[col].assign(srcCells[col]);
        }
      }
    } else {
      int row = rows;
      while (row-- > 0) {
        Cell[] cells = grid.getRow(row);
        int col = cols;
        while (col-- > 0) {
          Cell cell = cells[col];
          int index = (int)cell.value;
          Operand source = context.operands[frame.base + index];
          source.prepareGrid();
          CellGrid srcGrid = source.grid;
          int srcRows = srcGrid.getRows();
          int srcCols = srcGrid.getCols();
          // A source with one row or column is broadcast; e.g. cell (1, 2) reads (0, 2) from a 1x3
          // source, while a 2x2 source gives error 7 there.
          int srcRow = (srcRows == 1) ? 0 : row;
          int srcCol = (srcCols == 1) ? 0 : col;
          if (srcRow < srcRows && srcCol < srcCols) {
            cell.assign(srcGrid.getCell(srcRow, srcCol));
          } else {
            cell.setError((short) 7);
          }
        }
      }
    }
    context.frame = frame;
  }

  /**
   * Merges a condition grid: set cells take values from whenTrue, unset ones from whenFalse or
   * false, and the result grid is swapped into condition.
   */
  public void expandRange(EvalContext context, Operand condition, Operand whenTrue, Operand whenFalse) {
    CellGrid grid = condition.grid;
    int rows = grid.getRows();
    int cols = grid.getCols();
	if (rows > 1 || cols > 1) {
      whenTrue.ensureGrid();
      CellGrid trueGrid = whenTrue.grid;
      int trueRows = trueGrid.getRows();
      int trueCols = trueGrid.getCols();
      int falseRows = 0;
      int falseCols = 0;
      CellGrid falseGrid = null;
      if (whenFalse != null) {
        whenFalse.prepareGrid();
        falseGrid = whenFalse.grid;
        falseRows = falseGrid.getRows();
        falseCols = falseGrid.getCols();
      }
      // Sizes captured before the resize decide which cells belong to the old result; set cells
      // inside it are left untouched.
      trueGrid.resize(rows, cols);
      int row = rows;
      // Walking back from the last row and column means row 0 and column 0 of the old result are
      // overwritten only after every cell that copies from them has been filled.
      while (row-- > 0) {
        Cell[] condCells = grid.getRow(row);
        Cell[] resultCells = trueGrid.getRow(row);
        int col = cols;
        while (col-- > 0) {
          Cell condCell = condCells[col];
          Cell resultCell = resultCells[col];
          if (condCell.isSet()) {
            // Cells inside the existing result are kept as they are
            if (row >= trueRows || col >= trueCols) {
              // Outside the old result, a one-row or one-column result is broadcast; otherwise the
              // cell gets error 7.
              if (row < trueRows || trueRows == 1) {
                if (col >= trueCols && trueCols != 1) {
                  resultCell.setError((short) 7);
                } else {
                  int srcRow = (trueRows == 1) ? 0 : row;
                  int srcCol = (trueCols == 1) ? 0 : col;
                  resultCell.assign(trueGrid.getCell(srcRow, srcCol));
                }
              } else {
                resultCell.setError((short) 7);
              }
            }
          } else if (whenFalse == null) {
            // Without a false branch, unset condition cells become false.
            resultCell.setLogical(false);
          } else if (row >= falseRows || col >= falseCols) {
            if (row < falseRows || falseRows == 1) {
              if (col >= falseCols && falseCols != 1) {
                resultCell.setError((short) 7);
              } else {
                int srcRow = (falseRows == 1) ? 0 : row;
                int srcCol = (falseCols == 1) ? 0 : col;
                resultCell.assign(falseGrid.getCell(srcRow, srcCol));
              }
            } else {
              resultCell.setError((short) 7);
            }
          } else {
            // Inside whenFalse's bounds, the cell is copied directly.
            resultCell.assign(falseGrid.getCell(row, col));
          }
        }
      }
      // Swaps grids so condition holds the merged result and whenTrue keeps the old condition grid.
      whenTrue.grid = condition.grid;
      whenTrue.type = (byte)0;
      condition.grid = trueGrid;
      condition.type = (byte)10;
    } else {
      Cell condCell = grid.getCell(0, 0);
      // A scalar condition picks the whole of whenTrue when set, otherwise whenFalse.
      Operand chosen = condCell.isSet() ? whenTrue : whenFalse;
      if (chosen != null) {
        chosen.prepareGrid();
        CellGrid srcGrid = chosen.grid;
        int srcRows = srcGrid.getRows();
        int srcCols = srcGrid.getCols();
        // condition is reallocated to the chosen operand's size and receives a full copy.
        condition.allocate(srcRows, srcCols);
        grid = condition.grid;
        int row = srcRows;
        while (row-- > 0) {
          Cell[] cells = grid.getRow(row);
          Cell[] srcCells = srcGrid.getRow(row);
          int col = srcCols;
          while (col-- > 0) {
            cells[col].assign(srcCells[col]);
          }
        }
      } else {
        condition.setLogical(false);
      }
    }
    // Both branches leave the merged result in condition and make it the current frame.
    context.frame = condition;
  }

  public void remap(ParsedToken from, ParsedToken to) {
    // Besides the superclass links, target is redirected when it points at the replaced token.
    super.remap(from, to);
    if (target == from) {
      target = to;
    }
  }

  public ReferenceFormula() {
    super(eAttr, 0);
  }

  public void encodeTo(BiffWriter writer) {
    writer.writeShort(getTokenType());
    writer.writeByte(8);
    writer.writeToken(target, -1);
  }
}
