/*
 * Represents a rectangular cell reference from (row1, col1) to (row2, col2) inside a parsed
 * formula, with one flag per coordinate. When a flag is set, that coordinate is added to the
 * context's base row or column before use; when it is clear, the stored value is used as is.
 * pushValue and pushPosition hand the resolved area to the EvalContext, and renderTo formats it as
 * text. encodeTo and writeTo serialize or hash the raw stored values. needsRelocation caches
 * whether any flag is set, and the constructor and setFlags both recompute it.
 */
package com.grid.calc;

import com.f1j.spreadsheet.CopyContext;
import com.f1j.spreadsheet.VersionInfo;
import com.calnodor.util.TextBuffer;

public class CellReference extends ParsedToken {
  public short col1;
  public short col2;
  public int row2;
  public int row1;
  /**
   * Cached result of isRelocatable(); it decides which EvalContext call pushValue and pushPosition
   * make.
   */
  public boolean needsRelocation;
  public boolean absCol2;
  public boolean absCol1;
  public boolean absRow2;
  public boolean absRow1;

  public ParsedToken copy(CopyContext context) {
    // The copy keeps the token type and position, and the coordinates are carried over exactly as
    // stored; the CopyContext is not consulted.
    return new CellReference(row1, col1, row2, col2, absRow1, absCol1, absRow2, absCol2, getTokenType(), position());
  }

  public boolean isEqual(ParsedToken other) {
    if (!super.isEqual(other)) {
      return false;
    }
    // Reached only after super.isEqual has accepted other.
    CellReference cr = (CellReference)other;

    return (row1 == cr.row1 && col1 == cr.col1 && row2 == cr.row2 && col2 == cr.col2 &&
            absRow1 == cr.absRow1 && absCol1 == cr.absCol1 && absRow2 == cr.absRow2 &&
            absCol2 == cr.absCol2);
  }

  public void pushValue(EvalContext context) throws InterruptedException {
    context.nextToken = super.next;

    if (needsRelocation) {
      // A flagged coordinate is added to the base and masked, rows to 30 bits and columns to 15
      // bits, so a negative sum wraps to a high index; e.g. row1 -1 with baseRow 5 gives 4, while
      // with baseRow 0 it gives 0x3fffffff.
      context.setArea(((absRow1) ? (row1 + context.baseRow)  & 0x3fffffff : row1),
                   ((absCol1) ? ((int)col1 + context.baseCol) & 0x7fff : col1),
                   ((absRow2) ? (row2 + context.baseRow)  & 0x3fffffff : row2),
                   ((absCol2) ? ((int)col2 + context.baseCol) & 0x7fff : col2));
    } else {
      context.pushArea(((absRow1) ? (row1 + context.baseRow)  & 0x3fffffff : row1),
                    ((absCol1) ? ((int)col1 + context.baseCol) & 0x7fff : col1),
                    ((absRow2) ? (row2 + context.baseRow)  & 0x3fffffff : row2),
                    ((absCol2) ? ((int)col2 + context.baseCol) & 0x7fff : col2));
    }
  }

  public void accept(CalcEngine engine) {
    engine.fixupRef(this);
  }

  public int getFlags() {
    // All four flags set yields 32, none set yields 16, and any mix yields 48.
    return ((absRow1 & absCol1 & absRow2 & absCol2) ? 32 :
            !(absRow1 | absCol1 | absRow2 | absCol2) ? 16 : 48);
  }

  public void writeTo(Formula formula) {
    super.writeTo(formula);
    // Only the raw stored coordinates go into the hash, not the resolved ones, so equal tokens at
    // different bases hash alike here.
    formula.mixHash(col1);
    formula.mixHash(col2);
    formula.mixHash(row1);
    formula.mixHash(row2);
  }

  public void pushPosition(EvalContext context) throws InterruptedException {
    context.positionCursor = super.next;

    // The choice is the reverse of pushValue: a relocatable reference goes to pushArea here but to
    // setArea there.
    if (needsRelocation) {
      context.pushArea((absRow1 ? (row1 + context.baseRow)  & 0x3fffffff : row1),
                               (absCol1 ? ((int)col1 + context.baseCol) & 0x7fff : col1),
                               (absRow2 ? (row2 + context.baseRow)  & 0x3fffffff : row2),
                               (absCol2 ? ((int)col2 + context.baseCol) & 0x7fff : col2));
    } else {
      context.setAreaAt(((absRow1) ? (row1 + context.baseRow)  & 0x3fffffff : row1),
                     ((absCol1) ? ((int)col1 + context.baseCol) & 0x7fff : col1),
                     ((absRow2) ? (row2 + context.baseRow)  & 0x3fffffff : row2),
                     ((absCol2) ? ((int)col2 + context.baseCol) & 0x7fff : col2));
    }
  }

  public void setFlags(short flags) {
    super.setFlags(flags);
    // Re-derives needsRelocation from the four flags after the superclass has applied the new
    // flags.
    needsRelocation = isRelocatable();
  }

  public CellReference(int rowin1, int colin1, int rowin2, int colin2, boolean absrow1,
                       boolean abscol1, boolean absrow2, boolean abscol2, short opcode, int cat) {
    super(opcode, cat);
    row1 = rowin1;
    // Columns are narrowed to short, so values above 32767 wrap; column sums are later masked to
    // 15 bits.
    col1 = (short)colin1;
    row2 = rowin2;
    col2 = (short)colin2;
    absRow1 = absrow1;
    absCol1 = abscol1;
    absRow2 = absrow2;
    absCol2 = abscol2;
    needsRelocation = isRelocatable();
  }

  public void renderTo(FormatContext context) {
    // Each render takes the next buffer in the context, advancing its index.
    TextBuffer text = context.buffers[++context.top];
    // The formatter receives the resolved coordinates plus the negated flags, one per coordinate,
    // and writes into the buffer taken above.
    VersionInfo.formatRef(absRow1 ? row1 + context.getBaseRow() & 0x3fffffff : row1,
                           absCol1 ? col1 + context.getBaseCol() & 0x7fff : col1,
                           absRow2 ? row2 + context.getBaseRow() & 0x3fffffff : row2,
                           absCol2 ? col2 + context.getBaseCol() & 0x7fff : col2,
                           !absRow1,
                           !absCol1,
                           !absRow2,
                           !absCol2,
                           true, text);
  }

  public void encodeTo(BiffWriter writer) {
    short word = getTokenType();

    // With bit 2 of writer.flags clear, the opcode is written shifted by 8; in both cases the
    // reference is written from the stored, unresolved coordinates.
    if ((writer.flags & 2) != 0) {
      writer.writeOpcode(word);
    } else {
      writer.writeOpcode(word + 8);
    }
    writer.writeRef(row1, col1, row2, col2, absRow1, absCol1, absRow2, absCol2, -1, (short)0x2b);
  }

  public int getCol1() {
    return col1;
  }

  public int getCol2() {
    return col2;
  }

  public int getRow1() {
    return row1;
  }

  public int getRow2() {
    return row2;
  }

  boolean isFixed() {
    return true;
  }

  public boolean isCol1Relative() {
    // Returns the raw flag; true means col1 is offset by the base column during evaluation.
    return absCol1;
  }

  public boolean isCol2Relative() {
    return absCol2;
  }

  public boolean isRow1Relative() {
    return absRow1;
  }

  public boolean isRow2Relative() {
    return absRow2;
  }

  public boolean isMovable() {
    return true;
  }

  void setCol1(int col) {
    col1 = (short)col;
  }

  void setCol2(int col) {
    col2 = (short)col;
  }

  void setRow1(int row) {
    row1 = row;
  }

  void setRow2(int row) {
    row2 = row;
  }

  /** The reference moves with the formula when any of its parts is relative. */
  boolean isRelocatable() {
    return absRow1 | absCol1 | absRow2 | absCol2;
  }
}
