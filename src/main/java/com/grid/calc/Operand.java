/*
 * Holds one value on the formula evaluation stack: a plain value, a reference to a cell, range,
 * list of ranges or span of sheets, an array held in a grid, or a function. The type code decides
 * which fields are in use: sheet and the row and column corners for references, arrayData for
 * lists, grid for arrays and source for sub-arrays. The coerce and check methods reduce a
 * reference or array to one value, or change its kind, in place. They return false after storing
 * an error code, so callers test the result and pass the operand on.
 */
package com.grid.calc;

import com.f1j.addin.Value;
import com.f1j.math.NumberUtil;
import com.f1j.spreadsheet.BookImpl;
import com.f1j.spreadsheet.CellRange;
import com.f1j.spreadsheet.EvalResult;
import com.f1j.spreadsheet.NameExpression;
import com.f1j.spreadsheet.RangeRef;
import com.f1j.spreadsheet.SheetImpl;
import com.calnodor.util.Cell;
import com.calnodor.util.CellGrid;
import com.calnodor.util.Group;
import com.calnodor.util.NumberParser;
import com.calnodor.util.Obj;
import com.calnodor.util.TextBuffer;

// Besides the plain value types, the type code marks 5 a cell, 6 a range, 7 a list of ranges,
// 8 a range over several sheets, 9 a sub-array, 10 an array and 11 a function.
public class Operand extends Cell implements EvalResult, Value {
   public EvalContext context;
   public Group group;
   /**
    * Values of an array (type 10); source holds those of a sub-array (type 9) and may be this same
    * grid object or another operand's grid.
    */
   public CellGrid grid;
   public BookImpl book;
   public SheetImpl sheet;
   /**
    * The ranges of a list of ranges (type 7); clear only empties it, so the same object is reused
    * later.
    */
   public NameExpression arrayData;
   public int row1;
   public int col1;
   public int row2;
   public int col2;
   public int sheetIdx1;
   public int sheetIdx2;
   public Operand owner;
   public Operand link;
   public SpreadsheetFunction extRef;
   ChoosePtg ownerRef;
   public CellGrid source;
   public short extra;


   /**
    * Wraps a single value into a 1x1 array; arrays and multi-cell references are left untouched.
    * The value is resolved first, so a cell reference stores the cell's contents. The type is
    * saved around setArrayCell because that call switches it to 10, and the grid cell must receive
    * the value's own type.
    */
   public void convertToArray() {
      if (this.type != 9 && this.type != 10 && this.type != 6 && this.type != 7 && this.type != 8) {
         this.coerceValue((EvalContext)null);
         short savedType = this.type;
         CellGrid grid = this.setArrayCell(1, 1);
         this.type = (byte)savedType;
         Cell first = grid.getCell(0, 0);
         first.copyValue(this);
         this.type = 10;
      }

   }


   /**
    * Makes this operand an array (type 10), reusing grid when one exists, and resizes that grid to
    * rows by cols.
    */
   public CellGrid setArrayCell(int rows, int cols) {
      this.ensureArray().resize(rows, cols);
      return this.grid;
   }


   /**
    * Orders two values for sorting and matching and returns a negative, zero or positive result.
    * With equal types, numbers compare numerically, text through compareWith using the helpers'
    * group, and logicals and error codes by their stored numeric value.
    */
   public int compareValues(Cell other, EvalContext context) {
      if (this.type == other.type) {
         if (this.isNumber()) {
            return NumberUtil.compare(this.value, other.value);
         } else if (this.isText()) {
            return this.text.compareWith(context.helpers.group, other.text);
         } else if (this.isLogical()) {
            return (int)this.value - (int)other.value;
         } else if (this.isError()) {
            int code = (int)this.value;
            int otherCode = (int)other.value;
            return code < otherCode ? -1 : (code > otherCode ? 1 : 0);
         } else {
            return 0;
         }
      } else {
         // Mixed types in compatibility mode: numbers and logicals compare by value while text and
         // empty count as 0, so the text "abc" against the number 0 gives 0. Any other pairing
         // falls through to ordering by type code.
         boolean compat = context.sheet.compatMode;
         if (compat) {
            double left;
            if (!this.isNumber() && !this.isLogical()) {
               if (!this.isText() && !this.isEmpty()) {
                  return this.type < other.type ? -1 : (this.type > other.type ? 1 : 0);
                }
               left = 0;
            } else {
               left = this.value;
            }

            double right;
            if (other.isNumber() || other.isLogical()) {
               right = other.value;
               return NumberUtil.compare(left, right);
            } else if (other.isText() || other.isEmpty()) {
               right = 0;
               return NumberUtil.compare(left, right);
            }
         }else if (other.isEmpty()) {
            // Outside compatibility mode an empty operand counts as 0 against a number and as
            // equal to empty text; every other pairing ends in the type-code order below.
            if (this.isNumber()) {
               return NumberUtil.compare(this.value, 0);
            }

            if (this.isText() && this.text.length == 0) {
               return 0;
            }
         } else if (this.isEmpty()) {
            if (other.isNumber()) {
               return NumberUtil.compare(0, other.value);
            }

            if (other.isText() && other.text.length == 0) {
               return 0;
            }
         }

         // Values of different kinds order by type code alone, so outside compatibility mode a
         // number (type 1) sorts before text (type 2).
         return this.type < other.type ? -1 : (this.type > other.type ? 1 : 0);
      }
   }

   /**
    * Picks the grid element that lines up with the cell being evaluated. With useOffset the
    * context's offsets are used; otherwise a flagged formula uses the cell's distance from the
    * formula's first row and column. For example, a formula starting at row 10 evaluated in row 12
    * reads grid row 2.
    */
   public void setFromArray(EvalContext context, CellGrid grid) {
      int row = 0;
      int col = 0;
      if (context != null) {
         FormulaCell cell = context.formulaCell;
         if (cell != null) {
            Formula formula = cell.formula;
            if (!context.useOffset) {
               if (formula.isFlagged()) {
                  row = cell.row - formula.getRow1();
                  col = cell.col - formula.getCol1();
               }
            } else {
               row = context.rowOffset;
               col = context.colOffset;
            }
         }
      }

      int rows = grid.getRows();
      // A grid of one row or one column serves every position along that side, so a 1-row grid
      // gives its row-0 value for each row of the formula.
      if (rows == 1) {
         row = 0;
      }

      int cols = grid.getCols();
      if (cols == 1) {
         col = 0;
      }

      // A position past the grid's edge stores error 7, for example a 2x2 grid read at row offset
      // 2.
      if (row < rows && col < cols) {
         this.copyValue(grid.getCell(row, col));
      } else {
         this.setError((short)7);
      }

   }


   /**
    * Appends ranges to this operand's list, first turning a cell or range into a list (type 7). A
    * list stays on one sheet: a different sheet, or an operand that is not a cell, range or list,
    * gives error 3, and running out of memory gives error 7.
    */
   public void setArray(NameExpression ranges) {
      try {
         if (this.type == 7) {
            if (this.arrayData.sheet == ranges.sheet) {
               this.arrayData.appendRanges(ranges);
            } else {
               this.setError((short)3);
            }
         } else {
            if (this.arrayData == null) {
               this.arrayData = new NameExpression();
            }

            // copyRangeTo seeds arrayData with this operand's own cell or range and returns false
            // for values that are not references.
            if (this.copyRangeTo(this.arrayData) && this.arrayData.sheet == ranges.sheet) {
               this.arrayData.appendRanges(ranges);
               this.type = 7;
            } else {
               this.setError((short)3);
            }
         }

      } catch (OutOfMemoryError e) {
         this.setError((short)7);
      }
   }


   // the flags share their storage with row1
   public void setFlags(boolean first, boolean second) {
      // Bit 1 holds first and bit 2 holds second; row1 is reset first, so any row stored there is
      // overwritten.
      this.row1 = 0;
      if (first) {
         this.row1 |= 1;
      }

      if (second) {
         this.row1 |= 2;
      }

   }

   public boolean hasSubflag() {
      return (this.row1 & 2) != 0;
   }

   /**
    * Turns the operand into an array (type 10) held in grid, whatever kind it was; arrays are left
    * as they are, and the result is always true.
    */
   public boolean fillRange() {
      if (this.type != 10) {
         if (this.isRange() && this.sheet != null) {
            int rows = this.getRowCount();
            int cols = this.getColCount();
            // whole-column and whole-row references stop at the used area
            if (rows == 1073741824) {
               rows = this.sheet.getLastRow() + 1;
            }

            if (cols == 32768) {
               cols = this.sheet.getLastCol() + 1;
            }

            // The grid is sized rows by cols and filled up to the inclusive end row1 - 1 + rows;
            // for example row1 2 with 3 rows copies rows 2 to 4.
            this.sheet.copyToArray(this.row1, this.col1, this.row1 - 1 + rows, this.col1 - 1 + cols, this.setArrayCell(rows, cols));
         } else if (this.type == 9) {
            // When the sub-array already shares grid, as after prepareSubarray, only the
            // type changes. Otherwise the grid is copied into a new array.
            if (this.source != this.grid) {
               this.ensureArray().copyFrom(this.source);
            } else {
               this.type = 10;
            }
         } else {
            // Any other value is resolved and wrapped into a 1x1 array, in the same steps as
            // convertToArray.
            this.coerceValue((EvalContext)null);
            short savedType = this.type;
            CellGrid grid = this.setArrayCell(1, 1);
            this.type = (byte)savedType;
            Cell first = grid.getCell(0, 0);
            first.copyValue(this);
            this.type = 10;
         }
      }

      return true;
   }

   /**
    * Makes the operand a sub-array (type 9) whose source holds its values; an operand already of
    * type 9 keeps the source it has.
    */
   public boolean prepareSubarray() {
      if (this.type != 9) {
         this.fillRange();
         // fillRange leaves the data in grid. source then aliases that grid, so nothing
         // is copied twice.
         this.type = 9;
         this.source = this.grid;
      }

      return true;
   }

   /**
    * Coerces to a number and requires it to lie within the int range, -2147483648 to 2147483647;
    * 3e9 fails with error 3. The value itself is not rounded.
    */
   public boolean checkIntRange(EvalContext context) {
      boolean ok = this.coerceNumber(context);
      if (ok && (this.value < -2.147483648E9 || this.value > 2.147483647E9)) {
         this.setError((short)3);
         ok = false;
      }

      return ok;
   }

   /**
    * An empty argument takes defaultValue with no range check; any other value must pass
    * checkIntRange.
    */
   public boolean checkIntegerOr(EvalContext context, int defaultValue) {
      if (!this.isEmpty()) {
         return this.checkIntRange(context);
      } else {
         this.setNumber(defaultValue);
         return true;
      }
   }

   /**
    * Makes the value usable as a logical. A number becomes type 3 and keeps its value unrounded,
    * so 2.5 stays 2.5.
    */
   public boolean coerceLogical(EvalContext context, boolean strict) {
      if (this.isLogical()) {
         return true;
      } else if (this.isNumber()) {
         this.type = 3;
         return true;
      } else {
         this.coerceValue(context);
         boolean result = false;

         // Without strict, text and empty values go through coerceNumber and round the loop again;
         // outside compatibility mode the text "1" becomes the number 1 and then a logical, while
         // unparsable text stops with error 3 and false.
         while(true) {
            switch(this.type) {
            case 1:
               if (!strict) {
                  this.type = 3;
                  result = true;
               }
               break;
            case 3:
               result = true;
               break;
            default:
               if (!this.isError() && !strict) {
                  this.coerceNumber(context);
                  continue;
               }
               break;
            }

            return result;
         }
      }
   }

   /**
    * Non-strict coercion followed by normalising the value to 1 or 0, so 2.5 becomes a logical
    * with value 1.
    */
   public boolean coerceToLogical(EvalContext context) {
      if (this.isLogical()) {
         return true;
      } else {
         boolean ok = this.coerceLogical(context, false);
         if (ok) {
            this.value = this.value != 0 ? 1 : 0;
            this.type = 3;
         }

         return ok;
      }
   }

   public final boolean checkText() {
      return this.coerceText(this.context);
   }

   public final boolean checkNumber() {
      return this.coerceNumber(this.context);
   }

   /**
    * Resolves references and arrays to one value and converts it to a number, returning false with
    * an error code stored when that fails. Logicals and empty values switch to type 1 and keep
    * their stored value.
    */
   public boolean coerceNumber(EvalContext context) {
      if (this.isNumber()) {
         return true;
      } else {
         // For a cell, getNumberAt copies its value in (an empty cell leaves the operand empty,
         // with no sheet); a value that is not a number is converted below.
         if (this.isCell()) {
            if (this.sheet == null) {
               this.setError((short)4);
               return false;
            }

            if (this.sheet.getNumberAt(this.row1, this.col1, this)) {
               return true;
            }
         } else if (this.isRange()) {
            this.clampRange(context);
         } else if (this.isArrayFormula()) {
            this.setFromArray(context, this.grid);
         } else if (this.isTabular()) {
            this.setFromArray(context, this.source);
         }

         if (this.isNumber()) {
            return true;
         } else if (!this.isLogical() && !this.isEmpty()) {
            if (this.isText()) {
               // In compatibility mode every text, even "12", counts as the number 0.
               if (context != null && context.sheet.compatMode) {
                  this.type = 1;
                  this.value = 0;
                  return true;
               }

               // Otherwise the text must parse as a number, for example "12" becomes 12;
               // parseNumber writes only the value, so the type is set here.
               if (this.parseNumber(this.group, this.text, null)) {
                  this.type = 1;
                  return true;
               }
            }

            // An error already present is kept; any other non-number, such as a list of ranges or
            // a function, becomes error 3.
            if (!this.isError()) {
               this.setError((short)3);
            }

            return false;
         } else {
            this.type = 1;
            return true;
         }
      }
   }

   /**
    * A cell becomes a one-cell range and a range passes; anything else fails, keeping an existing
    * error or storing error 7. A reference without a sheet fails with error 4 even after the
    * conversion.
    */
   public boolean toRange() {
      switch(this.type) {
      case 5:
         this.row2 = this.row1;
         this.col2 = this.col1;
         this.type = 6;
         break;
      case 6:
         break;
      default:
         if (!this.isError()) {
            this.setError((short)7);
         }

         return false;
      }

      if (this.sheet != null) {
         return true;
      } else {
         this.setError((short)4);
         return false;
      }
   }

   /**
    * Same as checkIntRange but with the 16-bit range, -32768 to 32767.
    */
   public boolean checkShortRange(EvalContext context) {
      boolean ok = this.coerceNumber(context);
      if (ok && (this.value < -32768.0 || this.value > 32767.0)) {
         this.setError((short)3);
         ok = false;
      }

      return ok;
   }

   /**
    * Resolves references first, then formats any non-text value into text, reusing the existing
    * text buffer. In compatibility mode any non-text result, an error included, is replaced by
    * error 3 instead. Once the value is not text, context must be non-null, because its sheet is
    * read.
    */
   public boolean coerceText(EvalContext context) {
      if (this.isText()) {
         return true;
      } else {
         this.coerceValue(context);
         if (this.isText()) {
            return true;
         } else {
            if (context.sheet.compatMode) {
               this.setError((short)3);
            } else if (!this.isError()) {
               try {
                  if (this.text == null) {
                     this.text = new TextBuffer();
                  }

                  this.text.clear();
                  this.formatText(this.text, this.group);
                  this.type = 2;
                  return true;
               } catch (OutOfMemoryError e) {
                  this.setError((short)7);
               }
            }

            return false;
         }
      }
   }

   /**
    * An empty argument takes defaultValue as its text.
    */
   public boolean coerceTextOr(EvalContext context, String defaultValue) {
      if (!this.isEmpty()) {
         return this.coerceText(context);
      } else {
         this.setText(defaultValue);
         return true;
      }
   }

   /**
    * Reduces a reference or array to the single value it yields for the current cell; plain values
    * stay as they are. A list of ranges or a span of sheets cannot be reduced and gives error 3.
    */
   public void coerceValue(EvalContext context) {
      switch(this.type) {
      case 1:
         // infinite and NaN values become an error
         if (!(this.value > Double.NEGATIVE_INFINITY && this.value < Double.POSITIVE_INFINITY)) {
            this.setError((short)6);
         }
         break;
      case 2:
      case 3:
      case 4:
      default:
         break;
      case 5:
         if (this.sheet == null) {
            this.setError((short)4);
         } else {
            // This operand is passed in to receive the referenced cell's value, replacing the
            // reference.
            this.sheet.getValueAt(this.row1, this.col1, this);
         }
         break;
      case 6:
         this.clampRange(context);
         break;
      case 7:
      case 8:
         this.setError((short)3);
         break;
      case 9:
         this.setFromArray(context, this.source);
         break;
      case 10:
         this.setFromArray(context, this.grid);
      }

   }

   /**
    * Requires a number that is not negative and not above 65535; -1 or 70000 gives error 3.
    */
   public boolean checkIndexRange(EvalContext context) {
      boolean ok = this.coerceNumber(context);
      if (ok && (this.isNegative() || this.value > 65535.0)) {
         this.setError((short)3);
         ok = false;
      }

      return ok;
   }

   public boolean checkIndexOr(EvalContext context, int defaultValue) {
      if (!this.isEmpty()) {
         return this.checkIndexRange(context);
      } else {
         this.setNumber(defaultValue);
         return true;
      }
   }

   /**
    * Drops the book, sheet and both grids; arrayData keeps its object but is emptied, so setArray
    * can reuse it later.
    */
   public void clear() {
      super.clear();
      this.book = null;
      this.sheet = null;
      if (this.arrayData != null) {
         this.arrayData.clear();
      }

      this.source = null;
      this.grid = null;
   }


   public boolean checkLogical() {
      return this.coerceToLogical(this.context);
   }

   public boolean coerceOr(EvalContext context, boolean defaultValue, boolean strict) {
      if (!this.isEmpty()) {
         return this.coerceLogical(context, strict);
      } else {
         this.setLogical(defaultValue);
         return true;
      }
   }

   /**
    * Copies the reference fields, then the value. A list of ranges is copied into this operand's
    * own arrayData. An array is not copied: this operand becomes a sub-array (type 9) whose source
    * is the other operand's active grid, so both share the same cells.
    */
   public void copyFrom(Operand other) {
      this.book = other.book;
      this.sheet = other.sheet;
      this.sheetIdx1 = other.sheetIdx1;
      this.row1 = other.row1;
      this.col1 = other.col1;
      this.sheetIdx2 = other.sheetIdx2;
      this.row2 = other.row2;
      this.col2 = other.col2;
      if (other.isArrayData()) {
         if (this.arrayData != null) {
            this.arrayData.assignRanges(other.arrayData);
         } else {
            this.arrayData = new NameExpression(other.arrayData);
         }
      } else if (other.isArrayLike()) {
         this.type = 9;
         this.source = other.getActiveArray();
         return;
      }

      super.copyValue(other);
   }

   public void copyFrom(EvalResult other) {
      this.copyFrom((Operand)other);
   }

   public void copy(Value value) {
      this.copyFrom((Operand)value);
   }

   /**
    * The grid that holds an array's values: source for a sub-array, grid for every other type.
    */
   public final CellGrid getActiveArray() {
      return this.type == 9 ? this.source : this.grid;
   }

   public final boolean isArrayLike() {
      return this.type >= 9 && this.type <= 10;
   }

   public final boolean isTabular() {
      return this.type == 9;
   }

   public final boolean isArrayFormula() {
      return this.type == 10;
   }

   public final boolean isExtRef() {
      return this.type == 11;
   }

   public final boolean isMultiSheet() {
      return this.type == 8;
   }

   public final boolean isSingleRef() {
      return this.isCell() || this.isRange();
   }

   public final boolean isCell() {
      return this.type == 5;
   }

   public final boolean isRange() {
      return this.type == 6;
   }

   public final boolean isArrayData() {
      return this.type == 7;
   }

   public final CellGrid getArrayValue() {
      return this.grid;
   }

   public final int getRow1() {
      return this.row1;
   }

   public final int getCol1() {
      return this.col1;
   }

   public final int getRow2() {
      return this.row2;
   }

   public final int getCol2() {
      return this.col2;
   }

   public final SheetImpl getSheet() {
      return this.sheet;
   }

   public final Operand getOwner() {
      return this.owner;
   }

   public final void setExtRef(SpreadsheetFunction function) {
      this.type = 11;
      this.extRef = function;
   }

   /**
    * Inclusive counts that are meaningful for ranges; row1 3 and row2 5 give 3 rows.
    */
   public final int getColCount() {
      return this.col2 - this.col1 + 1;
   }

   public final int getRowCount() {
      return this.row2 - this.row1 + 1;
   }

   /**
    * A non-logical value is converted in place to a 1 or 0 logical without a context; a failed
    * conversion gives false.
    */
   public final boolean isTrue() {
      return (this.isLogical() || this.coerceToLogical((EvalContext)null)) && this.booleanValue();
   }

   public final void negate() {
      this.value = -this.value;
   }

   public void setCell(SheetImpl sheet, int row, int col) {
      this.sheet = sheet;
      this.row1 = row;
      this.col1 = col;
      this.type = 5;
   }

   /**
    * Stores the corners ordered so that row1 <= row2 and col1 <= col2; rows 5 and 1 with columns 2
    * and 4 give rows 1 to 5 and columns 2 to 4.
    */
   public void setRange(SheetImpl sheet, int rowA, int colA, int rowB, int colB) {
      this.sheet = sheet;
      if (rowA <= rowB) {
         this.row1 = rowA;
         this.row2 = rowB;
      } else {
         this.row1 = rowB;
         this.row2 = rowA;
      }

      if (colA <= colB) {
         this.col1 = colA;
         this.col2 = colB;
      } else {
         this.col1 = colB;
         this.col2 = colA;
      }

      this.type = 6;
   }

   public void setRangeFrom(SheetImpl sheet, CellRange range) {
      this.setRange(sheet, range.getRow1(), range.getCol1(), range.getRow2(), range.getCol2());
   }

   /**
    * Orders sheets, rows and columns the same way; only book is set, not sheet, so toRangeRef
    * looks the two sheets up in book.
    */
   public void setSheetRange(BookImpl book, int sheetA, int rowA, int colA, int sheetB, int rowB, int colB) {
      this.book = book;
      if (sheetA <= sheetB) {
         this.sheetIdx1 = sheetA;
         this.sheetIdx2 = sheetB;
      } else {
         this.sheetIdx1 = sheetB;
         this.sheetIdx2 = sheetA;
      }

      if (rowA <= rowB) {
         this.row1 = rowA;
         this.row2 = rowB;
      } else {
         this.row1 = rowB;
         this.row2 = rowA;
      }

      if (colA <= colB) {
         this.col1 = colA;
         this.col2 = colB;
      } else {
         this.col1 = colB;
         this.col2 = colA;
      }

      this.type = 8;
   }

   /**
    * Returns the element at index along the operand's longer side, or null when the index is out
    * of bounds or no sheet is attached. A single number or text is its own element 0.
    */
   public Cell getElement(int dimension, int index) {
      Cell element = null;
      switch(this.type) {
      case 1:
      case 2:
         if (index == 0) {
            element = this;
         }
         break;
      case 5:
         if (this.sheet != null && index == 0) {
            element = this.sheet.getCellAt(this.row1, this.col1);
         }
         break;
      case 6:
         if (this.sheet != null) {
            int row;
            int col;
            // A range with at least as many rows as columns is walked down its last column,
            // otherwise along its last row; rows 1 to 4 and columns 1 to 2 give, for index 1, row
            // 2 and column 2.
            if (this.getRowCount() >= this.getColCount()) {
               row = this.row1 + index;
               col = this.col2;
            } else {
               row = this.row2;
               col = this.col1 + index;
            }

            if (row >= this.row1 && row <= this.row2 && col >= this.col1 && col <= this.col2) {
               element = this.sheet.getCellAt(row, col);
            }
         }
         break;
      // The index runs through the ranges in order, each adding the larger of the two counts read
      // from it; with lengths 3 and 4, index 5 is offset 2 in the second range.
      case 7:
         if (this.sheet != null) {
            int count = this.arrayData.size();
            int end = 0;

            for(int i = 0; i < count; ++i) {
               CellRange range = this.arrayData.rangeAt(i);
               int rows = range.getColumnCount();
               int cols = range.getColCount();
               int length = Math.max(rows, cols);
               if (index < (end += length)) {
                  int offset = index - (end - length);
                  int row = range.getRow1();
                  int col = range.getCol1();
                  if (rows >= cols) {
                     row += offset;
                  } else {
                     col += offset;
                  }

                  if (row >= range.getRow1() && row <= range.getRow2() && col >= range.getCol1() && col <= range.getCol2()) {
                     element = this.sheet.getCellAt(row, col);
                  }
                  break;
               }
            }
         }
         break;
      case 9:
      // Arrays are walked down column 0 when they have at least as many rows as columns, otherwise
      // along row 0.
      case 10: {
         int row = 0;
         int col = 0;
         CellGrid grid = this.type == 9 ? this.source : this.grid;
         int rows = grid.getRows();
         int cols = grid.getCols();
         if (rows >= cols) {
            row += index;
         } else {
            col += index;
         }

         if (row >= 0 && row < rows && col >= 0 && col < cols) {
            element = grid.getCell(row, col);
         }
         break;
      }
      default:
         break;
      }

      return element;
   }

   /**
    * Replaces the buffer's whole contents with the formatted value.
    */
   public void getText(StringBuffer buffer) {
      TextBuffer text = new TextBuffer();
      this.writeText(text);
      buffer.setLength(0);
      buffer.append(text.chars, 0, text.length);
   }

   public String getText() {
      TextBuffer text = new TextBuffer();
      this.writeText(text);
      return new String(text.chars, 0, text.length);
   }

   public void setText(String text) {
      this.setString(text);
   }

   public void reset() {
      this.clear();
   }

   /** The cell at row, col of the array or referenced range; this operand for a single value. */
   public Cell getCell(int row, int col) {
      // For a cell or range, row and col are offsets from the top-left corner row1, col1.
      if (this.isArrayLike()) {
         return this.getActiveArray().getCell(row, col);
      } else if (this.isSingleRef()) {
         return this.sheet == null ? null : this.sheet.getCellAt(this.row1 + row, this.col1 + col);
      }
      return this;
   }

   public boolean isInRange(CellRange range) {
      return this.isSingleRef() && this.row1 >= range.getRow1() && this.row2 <= range.getRow2()
         && this.col1 >= range.getCol1() && this.col2 <= range.getCol2();
   }

   public RangeRef getRangeRef() {
      return this.toRangeRef();
   }

   public boolean collectRanges(NameExpression ranges) {
      return this.copyRangeTo(ranges);
   }

   public boolean isCollectable() {
      return this.isSingleRef() || this.isArrayData();
   }

   public boolean isNumericResult() {
      return this.isNumber();
   }

   public void appendText(TextBuffer text) {
      this.writeText(text);
   }

   /** Appends this operand's value as text to buffer. */
   void formatText(TextBuffer buffer, Group group) {
      this.formatGeneral(buffer, group);
   }

   /** Reads text as a number into this operand's value; false when it is no number. */
   boolean parseNumber(Group group, TextBuffer text, Object info) {
      // Parsing goes into a scratch Cell, so a failed parse or a non-number result leaves this
      // operand untouched.
      Cell scratch = new Cell();
      if (scratch.parse(group, new NumberParser(group, text), info) && scratch.isNumber()) {
         this.value = scratch.value;
         return true;
      }
      return false;
   }

   public Operand(EvalContext context, Group group) {
      this.context = context;
      this.group = group;
   }

   public final void writeText(TextBuffer buffer) {
	      this.formatText(buffer, this.group);
	   }
   public int compare(Obj other) {
      return super.compare(other);
   }

   /**
    * Counts the elements getElement can reach: 1 for a number, text or cell, the longer side of a
    * range or array, the sum of those sides over a list of ranges. Logicals, spans of sheets,
    * functions and references without a sheet count 0.
    */
   public int countElements() {
      int count = 0;
      switch(this.type) {
      case 1:
      case 2:
      case 5:
         count = 1;
         break;
      case 6:
         if (this.sheet != null) {
            count = Math.max(this.getRowCount(), this.getColCount());
         }
         break;
      case 7:
         if (this.sheet != null) {
            int size = this.arrayData.size();

            for(int i = 0; i < size; ++i) {
               CellRange range = this.arrayData.rangeAt(i);
               count += Math.max(range.getColumnCount(), range.getColCount());
            }
         }
         break;
      case 8:
      default:
         break;
      case 9:
         count = Math.max(this.source.getRows(), this.source.getCols());
         break;
      case 10:
         count = Math.max(this.grid.getRows(), this.grid.getCols());
      }

      return count;
   }

   /**
    * Writes the cell or range bounds into range; when it returns false, range is left unchanged.
    */
   public boolean fillRef(CellRange range) {
      boolean filled = true;
      if (this.isCell()) {
         range.set(this.row1, this.col1, this.row1, this.col1);
      } else if (this.isRange()) {
         range.set(this.row1, this.col1, this.row2, this.col2);
      } else {
         filled = false;
      }

      return filled;
   }

   /**
    * Null for any operand that is not a reference, or for a cell or range without a sheet; a span
    * of sheets runs from book.sheets[sheetIdx1] to book.sheets[sheetIdx2].
    */
   public RangeRef toRangeRef() {
      RangeRef ref = null;
      if (this.isCell()) {
         if (this.sheet != null) {
            ref = new RangeRef(this.row1, this.col1, this.row1, this.col1, this.sheet);
         }
      } else if (this.isRange()) {
         if (this.sheet != null) {
            ref = new RangeRef(this.row1, this.col1, this.row2, this.col2, this.sheet);
         }
      } else if (this.isMultiSheet() && this.book != null) {
         ref = new RangeRef(this.row1, this.col1, this.row2, this.col2, this.book.sheets[this.sheetIdx1], this.book.sheets[this.sheetIdx2]);
      }

      return ref;
   }

   /**
    * A cell or range is added to ranges and a list is passed to assignRanges; any other value
    * returns false without touching ranges.
    */
   public boolean copyRangeTo(NameExpression ranges) {
      boolean copied = true;
      if (this.isCell()) {
         ranges.addRange(this.sheet, this.row1, this.col1, this.row1, this.col1);
      } else if (this.isRange()) {
         ranges.addRange(this.sheet, this.row1, this.col1, this.row2, this.col2);
      } else if (this.isArrayData()) {
         ranges.assignRanges(this.arrayData);
      } else {
         copied = false;
      }

      return copied;
   }

   /**
    * Creates grid on first use and always switches the type to 10; getOrCreateArray below does the
    * same without changing the type.
    */
   public CellGrid ensureArray() {
      if (this.grid == null) {
         this.grid = new CellGrid();
      }

      this.type = 10;
      return this.grid;
   }

   public CellGrid getOrCreateArray() {
      if (this.grid == null) {
         this.grid = new CellGrid();
      }

      return this.grid;
   }

   /**
    * Reduces a range to the one cell that lines up with the cell being evaluated and reads that
    * cell's value into this operand. For example, rows 1 to 10 of column 3 evaluated in row 4 read
    * row 4, column 3. When no cell matches, the result is error 7 inside a flagged formula and
    * error 3 otherwise.
    */
   public void clampRange(EvalContext context) {
      int row = 0;
      int col = 0;
      FormulaCell cell = null;
      if (context != null) {
         cell = context.formulaCell;
         if (!context.useOffset) {
            // With a caller set and no offsets, row and col stay 0; a one-cell range still
            // matches, while other ranges match only when they contain that position.
            if (context.caller == null) {
               row = context.getCurrentRow();
               col = context.getCurrentCol();
            }
         } else {
            row = this.row1 + context.rowOffset;
            col = this.col1 + context.colOffset;
         }
      }

      // In a flagged formula each side longer than one advances by the cell's place in the
      // formula's range; rows 5 to 9 with the cell two rows in read row 7.
      if (cell != null && cell.formula.isFlagged()) {
         if (!context.useOffset) {
            row = this.row1 == this.row2 ? this.row1 : this.row1 + (cell.row - cell.formula.getRow1());
            col = this.col1 == this.col2 ? this.col1 : this.col1 + (cell.col - cell.formula.getCol1());
         } else {
            row = this.row1 == this.row2 ? this.row1 : this.row1 + context.rowOffset;
            col = this.col1 == this.col2 ? this.col1 : this.col1 + context.colOffset;
         }
      } else if (this.col1 == this.col2 && row >= this.row1 && row <= this.row2) {
         col = this.col1;
      } else if (this.row1 == this.row2 && col >= this.col1 && col <= this.col2) {
         row = this.row1;
      } else if (this.row1 == this.row2 && this.col1 == this.col2) {
         row = this.row1;
         col = this.col1;
      }

      // Any position outside the range fails, such as offset 3 into a range of only two rows.
      if (this.sheet != null && row >= this.row1 && row <= this.row2 && col >= this.col1 && col <= this.col2) {
         this.sheet.getValueAt(row, col, this);
      } else {
         this.setError(cell != null && cell.formula.isFlagged() ? (short)7 : (short)3);
      }

   }

   public String toString() {
      return super.toString();
   }

   /**
    * Frame links of nested evaluations (array formula expansion): the enclosing frame, the first
    * operand slot of the frame and the operand that receives the frame's value.
    */
   public Operand parent;
   public int base;
   public Operand result;

   public final boolean isTop() {
      return this.parent == null;
   }

   /** The operand above this one on the evaluation stack, that is the next argument. */
   public final Operand next() {
      return this.owner;
   }

   /** A cell becomes its one-cell range; true for a reference to cells of one sheet, read in place. */
   public final boolean prepareCell() {
      if (this.isCell()) {
         this.setRange(this.sheet, this.row1, this.col1, this.row1, this.col1);
      }
      return this.isRange();
   }

   public final boolean prepareGrid() {
      return this.prepareSubarray();
   }

   public final boolean checkNumeric(EvalContext context) {
      return this.coerceNumber(context);
   }

   public final CellGrid ensureGrid() {
      return this.ensureArray();
   }

   public final CellGrid allocate(int rows, int cols) {
      return this.setArrayCell(rows, cols);
   }

   /** The operand's values as a grid; a range is copied out of its sheet first. */
   public final CellGrid valuesGrid() {
      // The operand is left as a sub-array, so later coercions read from that same grid.
      this.prepareSubarray();
      return this.source;
   }

   /** The shared error value of names without a formula, which must not be reused as a result. */
   public final boolean isStale() {
      return this == RecalcBook.sharedError;
   }
}
