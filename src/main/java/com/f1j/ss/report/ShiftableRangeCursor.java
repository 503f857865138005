/*
 * Follows the top-left cell of a reference through sheet edits. The row and column are parsed once
 * from the reference text. When a range moves, a cursor inside the moved area points to a shifted
 * copy, which current returns in its place, and a cursor in a removed area points to null.
 */
package com.f1j.ss.report;

import com.f1j.spreadsheet.CellPoint;
import com.f1j.spreadsheet.CellRange;
import com.f1j.spreadsheet.CellRefParser;
import com.f1j.spreadsheet.TextSerializable;
import com.f1j.spreadsheet.VersionInfo;
import com.calnodor.util.CellReference;
import com.calnodor.util.NumberParser;
import com.calnodor.util.TextBuffer;

class ShiftableRangeCursor extends ReferenceTarget
{ private final ReportVirtualNameSource owner;
  private final CellPoint position;
  private ShiftableRangeCursor replacement;

  public ShiftableRangeCursor(ReportVirtualNameSource source, CellReference ref)
  { super(ref);
    owner= source;
    replacement= this;
    CellRefParser parser= new CellRefParser();
    parser.parseRange(ReportVirtualNameSource.getReportSheet(source).getSheet().getBook().getGroup().getStringParser(super.reference.toString()), true);
    position= new CellPoint(parser.getLeft(), parser.getTop()); }

  public ShiftableRangeCursor(ReportVirtualNameSource source, NumberParser parser)
  { this(source, new CellReference(parser)); } 

  private ShiftableRangeCursor(ReportVirtualNameSource source, ShiftableRangeCursor original)
  { super((( ReferenceTarget)original).reference);
    owner= source;
    replacement= this;
    // The copy takes the original's reference and its own copy of the position, so shifting it
    // leaves the original unchanged.
    position= new CellPoint(original.position); }
    
  public TextSerializable current()
  { return replacement; }

  public CellReference getReference()
  { return super.reference; }

  private void shift(int i, int j)
  { if (i != 0 || j != 0)
    { position.offsetBy(i, j);
      TextBuffer buffer= new TextBuffer();
      VersionInfo.formatRange(position.getRow(),
                        position.getCol(),
                        position.getRow(),
                        position.getCol(), false, false, false, false, false,
                        buffer);
      super.reference= new CellReference(ReportVirtualNameSource.getReportSheet(owner).getSheet().getBook().getGroup(), buffer.copyChars());
    }
  }
    
  // A cursor inside the moved area is replaced by a shifted copy; one inside a removed area is dropped.
  public boolean shiftRange(CellRange from, CellRange to, int flags, CellRange removed)
  { boolean flag32= (flags & 32) != 0;
    boolean flag16= (flags & 16) != 0;
    boolean removing= (flags & 1) != 0;
    // The offset is the difference of the two areas' left and top edges: moving an area from left
    // 5 to left 7 gives i = 2, j = 0.
    int i= to.getLeft() - from.getLeft();
    int j= to.getTop() - from.getTop();
    int col= position.getCol();
    int row= position.getRow();
    if (from.contains(col, row))
    { ShiftableRangeCursor shifted= new ShiftableRangeCursor(owner, this);
      shifted.shift(i, j);
      replacement= shifted; }
    else if (removing && removed.contains(col, row))
      replacement= null;
    // replacement is never set back to this, so once a cursor has been replaced this stays true on
    // later calls.
    return replacement != this; }

  static ShiftableRangeCursor getReplacement(ShiftableRangeCursor cursor)
  { return cursor.replacement; }
}
