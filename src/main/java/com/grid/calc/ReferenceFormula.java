package com.grid.calc;

import com.f1j.spreadsheet.CopyContext;
import com.calnodor.util.Cell;
import com.calnodor.util.CellGrid;

/**
 * Token whose type selects how it picks the next token to evaluate: a column lookup, range
 * expansion or a plain jump to target.
 */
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
    // The target is shared with the original, not copied.
    copy.target = target;
    copy.valueType = valueType;
    return copy;
  }

  public void pushValue(EvalContext eval) throws InterruptedException {
    if (valueType != TYPE_NONE) {
      // Types below TYPE_ROW_BASE carry a column count, with sign ignored, used to find a row
      // operand below the frame base.
      if (valueType < TYPE_ROW_BASE) {
        int col = (valueType < 0) ? -valueType : valueType;
        Operand row = eval.operands[eval.frame.base - col];
        ChoosePtg rowData = row.ownerRef;

        // Scans bits of the row's text from the given column; the first set bit picks that element
        // as the next token, otherwise every cell is loaded.
        while (col++ != rowData.choices.length) {
          if (((Cell)row).text.getBit(col)) {
            eval.nextToken = rowData.choices[col - 1];
            return;
          }
          eval.workspace().advance();
        }
        loadCells(eval, row);
      } else if (valueType <= TYPE_ROW_BEGIN) {
        // TYPE_SELF at the top frame skips expansion and continues with the following token.
        if (valueType == TYPE_SELF && eval.frame.parent.isTop()) {
          eval.nextToken = super.next;
          return;
        }
        expandRange(eval, eval.frame.parent, eval.frame, null);
      } else {
        Operand parent2 = eval.frame.parent;
        expandRange(eval, parent2.parent, parent2, eval.frame);
      }
    }
    eval.nextToken = target;
  }

  /**
   * Fills r1's grid from operands found by index at r1.base plus each cell's number, then makes r1
   * the current frame.
   */
  public void loadCells(EvalContext eval, Operand r1) {
    CellGrid grid = r1.grid;
    int n = grid.getRows();
    int n3 = grid.getCols();
    ChoosePtg values = r1.ownerRef;
    // Array values are detached before the grid is overwritten.
    r1.ownerRef = null;
    // A single cell spreads one operand's whole matrix over a resized grid.
    if (n <= 1 && n3 <= 1) {
      int n4 = (int)grid.getCell(0, 0).value;
      Operand operand = eval.operands[r1.base + n4];
      operand.prepareGrid();
      CellGrid matrix = operand.grid;
      n = matrix.getRows();
      n3 = matrix.getCols();
      grid.resize(n, n3);
      int n5 = n;
      while (n5-- > 0) {
        Cell[] array = grid.getRow(n5);
        Cell[] array2 = matrix.getRow(n5);
        int n6 = n3;
        while (n6-- > 0) {
          array[n6].assign(array2[n6]);
        }
      }
    } else {
      int n7 = n;
      while (n7-- > 0) {
        Cell[] array3 = grid.getRow(n7);
        int n8 = n3;
        while (n8-- > 0) {
          Cell cell = array3[n8];
          int n9 = (int)cell.value;
          Operand operand2 = eval.operands[r1.base + n9];
          operand2.prepareGrid();
          CellGrid matrix2 = operand2.grid;
          int n10 = matrix2.getRows();
          int n11 = matrix2.getCols();
          // A one-row or one-column source is broadcast; other out-of-range positions get error 7.
          int n12 = (n10 == 1) ? 0 : n7;
          int n13 = (n11 == 1) ? 0 : n8;
          if (n12 < n10 && n13 < n11) {
            cell.assign(matrix2.getCell(n12, n13));
          } else {
            cell.setError((short) 7);
          }
        }
      }
    }
    eval.frame = r1;
  }

  /**
   * Merges a condition grid: set cells take values from operand2, unset ones from operand3 or
   * false, and the result grid is swapped into operand.
   */
  public void expandRange(EvalContext eval, Operand operand, Operand operand2, Operand operand3) {
    CellGrid grid = operand.grid;
    int n = grid.getRows();
    int n2 = grid.getCols();
	if (n > 1 || n2 > 1) {
      operand2.ensureGrid();
      CellGrid matrix = operand2.grid;
      int n3 = matrix.getRows();
      int n4 = matrix.getCols();
      int n5 = 0;
      int n6 = 0;
      CellGrid matrix2 = null;
      if (operand3 != null) {
        operand3.prepareGrid();
        matrix2 = operand3.grid;
        n5 = matrix2.getRows();
        n6 = matrix2.getCols();
      }
      matrix.resize(n, n2);
      int n7 = n;
      while (n7-- > 0) {
        Cell[] array = grid.getRow(n7);
        Cell[] array2 = matrix.getRow(n7);
        int n8 = n2;
        while (n8-- > 0) {
          Cell cell = array[n8];
          Cell cell2 = array2[n8];
          if (cell.isSet()) {
            // Cells inside the existing result are kept as they are
            if (n7 >= n3 || n8 >= n4) {
              // A single-row or single-column result broadcasts; positions past a longer result
              // get error 7.
              if (n7 < n3 || n3 == 1) {
                if (n8 >= n4 && n4 != 1) {
                  cell2.setError((short) 7);
                } else {
                  int n9 = (n3 == 1) ? 0 : n7;
                  int n10 = (n4 == 1) ? 0 : n8;
                  cell2.assign(matrix.getCell(n9, n10));
                }
              } else {
                cell2.setError((short) 7);
              }
            }
          } else if (operand3 == null) {
            cell2.setLogical(false);
          } else if (n7 >= n5 || n8 >= n6) {
            if (n7 < n5 || n5 == 1) {
              if (n8 >= n6 && n6 != 1) {
                cell2.setError((short) 7);
              } else {
                int n11 = (n5 == 1) ? 0 : n7;
                int n12 = (n6 == 1) ? 0 : n8;
                cell2.assign(matrix2.getCell(n11, n12));
              }
            } else {
              cell2.setError((short) 7);
            }
          } else {
            cell2.assign(matrix2.getCell(n7, n8));
          }
        }
      }
      // Swaps grids so operand holds the merged result and operand2 keeps the old condition grid.
      operand2.grid = operand.grid;
      operand2.type = (byte)0;
      operand.grid = matrix;
      operand.type = (byte)10;
    } else {
      Cell cell3 = grid.getCell(0, 0);
      // A scalar condition picks the whole of operand2 when set, otherwise operand3.
      Operand operand5 = cell3.isSet() ? operand2 : operand3;
      if (operand5 != null) {
        operand5.prepareGrid();
        CellGrid matrix3 = operand5.grid;
        int n13 = matrix3.getRows();
        int n14 = matrix3.getCols();
        operand.allocate(n13, n14);
        grid = operand.grid;
        int n15 = n13;
        while (n15-- > 0) {
          Cell[] array3 = grid.getRow(n15);
          Cell[] array4 = matrix3.getRow(n15);
          int n16 = n14;
          while (n16-- > 0) {
            array3[n16].assign(array4[n16]);
          }
        }
      } else {
        operand.setLogical(false);
      }
    }
    eval.frame = operand;
  }

  public void remap(ParsedToken t1, ParsedToken t2) {
    super.remap(t1, t2);
    if (target == t1) {
      target = t2;
    }
  }

  public ReferenceFormula() {
    super((short)25, 0);
  }

  public void encodeTo(BiffWriter bw) {
    bw.writeShort(getTokenType());
    bw.writeByte(8);
    bw.writeToken(target, -1);
  }
}
