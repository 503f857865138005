/*
 * Holds one database criterion and tests sheet rows against it. There are three kinds. A constant
 * is set by setValue, and its text may start with a comparison prefix. A formula is set by
 * setRange; it is evaluated for each row and its result is then matched as a constant. The third
 * is the mode from setMatchAll. matches reads the cell at the given row in column valueType and
 * compares it with the evaluator's value under the chosen operator. Text comparators live in the
 * shared Database.comparators array at comparatorIndex, with slots handed out from
 * Database.savedState.
 */
package com.grid.calc;

import com.f1j.spreadsheet.CachedRange;
import com.f1j.spreadsheet.SheetImpl;
import com.calnodor.util.Cell;
import com.calnodor.util.Group;
import com.calnodor.util.GroupTextBuffer;
import com.calnodor.util.Locale;
import com.calnodor.util.Obj;
import com.calnodor.util.StringComparator;

final class Criteria extends Obj {
  Database database;
  boolean matchBlank;
  /**
   * Index into OPERATOR_CODES for a prefix, 4 for plain equality, 6 for a formula range, 7 for
   * match-all, or -1 after clear.
   */
  short operator;
  short valueType;
  ValueComparator evaluator;
  Cell comparisonKey;
  GroupTextBuffer criteriaText;
  boolean hasComparator;
  int comparatorIndex;
  Formula rangeRef;
  /**
   * The saved fields let matches restore the formula criterion after it has briefly turned it into
   * a constant.
   */
  Formula savedRangeRef;
  short savedOperator;
  int savedComparatorIndex;
  FormulaCell savedDatabase;

  Group group;

  // Comparison prefixes: <=, >=, <>, <, =, >
  static final short OPERATOR_CODES[][] = {{ '<', '=' }, { '>', '=' }, { '<', '>' }, { '<' }, { '=' }, { '>' }};

  Criteria(Database d, Group _group) {
    database = d;
    group = _group;
    operator = -1;
    evaluator = new ValueComparator(this);
    comparisonKey = new Cell();
    criteriaText = new GroupTextBuffer(group);
    rangeRef = null;
    savedRangeRef = null;
    savedOperator = 0;
    comparatorIndex = -1;
    savedDatabase = null;
  }

  public void clear() {
    operator = -1;
    evaluator.clear();
    criteriaText.clear();
    rangeRef = null;
  }

  void setValue(boolean blank, SheetImpl sheet, Cell c, short type) {
    matchBlank = blank;
    // Equality is the default; a matching text prefix below replaces it.
    operator = 4;
    valueType = type;
    rangeRef = null;

    if (c.isNumber()) {
      evaluator.setNumber(c.value);
    } else if (c.isLogical()) {
      evaluator.setLogical(c.value != 0.0);
    } else if (!c.isText()) {
      evaluator.setError((short)c.value);
    } else {
      boolean found = false;

      criteriaText.set(c.text);

      // Two-character prefixes are tried first, so '<=5' yields operator 0 rather than 3 for '<'.
      for (short i = 0; i < 6; i++) {
        if (criteriaText.matchPrefix(OPERATOR_CODES[i])) {
          operator = i;
          found = true;
          break;
        }
      }
      // This reads as (recalc and no prefix) or matchText failed; in either case a string
      // comparator slot is prepared for the text.
      if (sheet.recalc && !found || !evaluator.matchText(sheet.book.getGroup(), criteriaText, null)) {
        // The array grows to savedState + 1 entries, keeping the first savedState entries and
        // filling the new last slot.
        if (database.comparators == null || database.comparators.length <= database.savedState) {
          StringComparator[] sca = new StringComparator[database.savedState + 1];
          if (database.comparators != null && database.savedState >= 0) {
            System.arraycopy(database.comparators, 0, sca, 0, database.savedState);
          }
          sca[database.savedState] = Locale.getStringComparator(null, group.getFormatLocale(), group.getUILocale());
          database.comparators = sca;
        }
        // This criterion takes the slot at savedState, and the counter advances so the next
        // criterion gets its own slot.
        comparatorIndex = database.savedState++;

        // The text is copied from the buffer's backing array starting at its offset, so preparse
        // sees only this criterion's characters.
        char[] ca = new char[criteriaText.length()];
        if (criteriaText.length() > 0) {
          System.arraycopy(criteriaText.chars, criteriaText.offset, ca, 0, criteriaText.length());
        }
        hasComparator = database.comparators[comparatorIndex].preparse(ca, ca.length, true);
        evaluator.setText(criteriaText);
      }
    }
  }

  void setRange(boolean blank, CachedRange r, short type) {
    matchBlank = blank;
    operator = 6;
    rangeRef = (Formula)r;
    valueType = type;
  }

  void setMatchAll() {
    operator = 7;
  }

  boolean matches(short row, short col, SheetImpl sheet) {
    boolean recalc = sheet.recalc;

    // Cleared so that the finally block restores state only if this call saved it.
    savedRangeRef = null;

    try {
      if (operator == 6) {
        Operand criteria;
        RecalcBook calculator = (RecalcBook)sheet.book.relatedBooks;

        // While the calculator is busy, its own context evaluates the formula and the result is
        // coerced to a value; an interruption is ignored and the current result is used.
        if (calculator.busy) {
          EvalContext context = calculator.calcContext;
          try {
            context.evaluateCriteria(rangeRef, sheet, row, col);
          } catch (InterruptedException e) {
          }
          criteria = context.resultOperand();
          criteria.coerceValue(context);
        } else {
          criteria = (Operand)sheet.book.getCalcEngine().evaluate(rangeRef, sheet, row, col, true);
        }
        if (matchBlank) {
          // In blank mode the formula result alone decides. During recalc, a valueType of -1 or a
          // nonzero number or logical passes. Otherwise any nonzero value that is neither text nor
          // blank passes.
          return recalc ? (valueType == -1 || (criteria.isLogical() || criteria.isNumber()) && ((Cell)criteria).value != 0.0) : (!criteria.isText() && !criteria.isBlankCell() && ((Cell)criteria).value != 0.0);
        } else if (criteria.isLogical()) {
          return criteria.isTrue();
        }
        if (!criteria.isNumber() && !criteria.isText()) {
          return false;
        }

        // Match against the computed value, then restore the formula criterion afterwards
        evaluator.copyValue(criteria);
        // The formula result becomes a constant criterion for this row: the formula, operator,
        // comparator slot and the engine's pendingCell are saved, and then setValue reparses the
        // value.
        savedRangeRef = rangeRef;
        savedOperator = operator;
        savedComparatorIndex = comparatorIndex;
        comparatorIndex = -1;
        if (database.engine != null) {
          savedDatabase = database.engine.pendingCell;
          database.engine.pendingCell = null;
        }
        setValue(matchBlank, sheet, evaluator, valueType);
      }
      if (operator == 7) {
        // Match-all mode returns false here for every row.
        return false;
      }
      Cell cell = sheet.getCell(row, valueType);

      if (cell == null || cell.isEmpty()) {
        return false;
      } else if (recalc) {
        // During recalc, cell types 1 and 3 accept evaluator type 1 or 3, types 2 and 4 need the
        // same type, and any other type passes; outside recalc the types must be equal.
        switch (cell.getType()) {
          case 1:
          case 3:
            if (evaluator.getType() != 1 && evaluator.getType() != 3) return false;
            break;
          case 2:
            if (evaluator.getType() != 2) return false;
            break;
          case 4:
            if (evaluator.getType() != 4) return false;
        }
      } else if (cell.getType() != evaluator.getType()) {
        return false;
      }

      int n = evaluator.compareValues(cell, group);

      // Operator 0 ('<=') needs n >= 0, 1 ('>=') needs n <= 0, 2 ('<>') needs n != 0, 3 ('<')
      // needs n > 0, 4 needs n == 0, and 5 ('>') needs n < 0.
      switch (operator) {
        case 0:
          return n >= 0;
        case 1:
          return n <= 0;
        case 2:
          return n != 0;
        case 3:
          return n  > 0;
        case 4:
        case 6:
          return n == 0;
        case 5:
        default:
          return n < 0;
      }
    } finally {
      // Puts the formula criterion back, so the next row evaluates the formula again instead of
      // reusing this row's constant.
      if (savedRangeRef != null) {
        rangeRef = savedRangeRef;
        operator = savedOperator;
        savedRangeRef = null;
        comparatorIndex = savedComparatorIndex;

        if (database.engine != null)
          database.engine.pendingCell = savedDatabase;
      }
    }
  }
}
