/*
 * Keeps a report's cells aside during a refresh and puts them back if the refresh is called off.
 * start collects the defined names, moves the range's cells onto a scratch sheet added to the book
 * and sets the range's outline levels to zero; fill clears the report's data area and shifts what
 * follows it when the width changes; finish drops the scratch sheet, while cancel and stop copy it
 * back. write and the reading constructor carry the kept names and sheet entry across a save, in
 * the same order.
 */
package com.f1j.ss.report;

import com.f1j.data.DataRangeImpl;
import com.f1j.spreadsheet.BinaryReader;
import com.f1j.spreadsheet.BookImpl;
import com.f1j.spreadsheet.CellRange;
import com.f1j.spreadsheet.Constants;
import com.f1j.spreadsheet.CopyContext;
import com.f1j.spreadsheet.DataWriter;
import com.f1j.spreadsheet.IndexEntry;
import com.f1j.spreadsheet.RowData;
import com.f1j.spreadsheet.SheetImpl;
import com.calnodor.util.Array;
import com.calnodor.util.CopyInfo;
import com.calnodor.util.F1Exception;
import com.calnodor.util.Group;
import com.calnodor.util.Obj;

public class RefreshTask extends Obj implements Constants
{ private final ReportSheet host;
  /**
   * Starts as the host's target selection; after fill it is the refresh target, and copying and
   * shifting use whichever value is current.
   */
  private CellRange range;
  private ReportSheet.DefinedNameSet outlineState;
  private IndexEntry sheetRef;
    
  public RefreshTask(ReportSheet reportSheet)
  { host= reportSheet;
    range= host.getTargetSelection(); }

  public RefreshTask(ReportSheet reportSheet, BinaryReader reader) throws Exception
  { this(reportSheet);
    // Mirrors write: a flag byte, the name set only when that byte is nonzero, then a sheet index
    // where -1 means none.
    if (reader.readUByte() != 0)
      outlineState= reportSheet.createDefinedNames(reader);
    short index= reader.readShort();
    if (index != -1)
      sheetRef= (( BookImpl)host.getSheet().getBook()).getIndexObj(index); }
    
  public void setRange(CellRange newRange)
  { range= newRange; }

  public void copy(Obj obj, CopyInfo info) throws F1Exception
  { super.copy(obj, info);
    // info must be a CopyContext or the cast fails; a part that is null in the other task stays
    // null here.
    CopyContext context= (CopyContext)info;
    RefreshTask other= (RefreshTask)obj;
    outlineState= null;
    if (other.outlineState != null)
      outlineState= host.copyDefinedNames(other.outlineState, info);
    sheetRef= other.sheetRef == null ? null : context.srcBook.copyIndexObj(other.sheetRef, context); }

  private int getOutlineLevel()
  { return getRange().getColumnCount(); }
    
  private CellRange getRange()
  { return range; }
    
  private SheetImpl getSheet()
  { return sheetRef == null ? null : sheetRef.getSheet(); }

  protected void saveState() throws F1Exception
  { outlineState= host.collectDefinedNames();
    // The scratch sheet must exist before copyRange moves the cells into it.
    sheetRef= (( BookImpl)host.getSheet().getBook()).addIndexObj();
    SheetImpl sheet= (SheetImpl)host.getSheet();
    copyRange(sheet, sheetRef.getSheet());
    sheet.setRowOutlineLevel(getRange().getLeft(), getRange().getRight(), 0, false);
    sheet.setColOutlineLevel(getRange().getTop(), getRange().getBottom(), 0, false); }
    
  protected void restoreState() throws F1Exception
  { // A task read back with nothing kept (0 and -1) has nothing to put back.
    if (outlineState == null)
      return;
    outlineState.apply();
    copyRange(sheetRef.getSheet(), (SheetImpl)host.getSheet());
    sheetRef= null;
    outlineState= null; }

  protected void clearAndShift() throws F1Exception
  { DataRangeImpl dataRange= (ReportDataRange)host.getReportRange();
    CellRange cells= dataRange.getRange();
    int i= cells.getColumnCount();
    SheetImpl sheet= (SheetImpl)host.getSheet();
    dataRange.clearCache();
    dataRange.clearBindings();
    sheet.clearRange(cells.getLeft(), cells.getTop(), cells.getRight(), cells.getBottom(), (short)7);
    short insertMode= host.getReportRange().getInsertMode();
    int j= getOutlineLevel();
    // Mode 3 never shifts. The amount is j − i either way, so a width going from 3 to 5 shifts by
    // 2 and from 5 to 3 by −2; the next two flags are i < j and i >= j. Mode 2 spans 0 to 32767
    // across instead of the data range's top to bottom.
    if (i != j && insertMode != 3)
      sheet.shiftCells(cells.getRight() + 1, insertMode != 2 ? cells.getTop() : 0, 1073741823, insertMode != 2 ? cells.getBottom() : 32767, i < j ? j - i : -(i - j), 0, i < j, i >= j, true, 0, null); }
    
  private void copyRange(SheetImpl from, SheetImpl to) throws F1Exception
  { CellRange area= getRange();
    // An invalid range copies nothing, not even formats or row info.
    if (area.isInvalid())
      return;
    for (int i= area.getLeft(); i <= area.getRight(); i++)
    { RowData array= from.getRow(i);
      RowData row= to.getRow(i);
      if (row == null)
        row= to.createRow(i);
      row.ensureCapacity(area.getBottom());
      for (int j= area.getTop(); j <= area.getBottom(); j++)
      { row.setCell(j, from.getCell(i, j));
        // Clearing the source cell makes this a move, not a copy.
        if (array != null)
          array.clear(j);
        // Shared hyperlinks are skipped; the others are set again as one-cell links.
        if (from.isHyperlink(i, j) && !from.isSharedHyperlink(i, j))
          to.setHyperlink(i, j, i, j, from.getHyperlinkText(i, j), from.getHyperlinkType(i, j), from.getHyperlinkToolTipText(i, j)); } }
    to.copyFrom(from);
    to.copyFormats(from, area);
    // Both sheets belong to the same book and so share its style list; there is nothing to merge.
    // to.getFormatTable().getStyleList().mergeFrom(to.getFormatTable().getStyleList());
    to.copyRowInfo(from, area.getLeft(), area.getRight()); }

  /**
   * Empty, so lockGroup does nothing.
   */
  public void initGroup(Group group, boolean flag) throws InterruptedException
  { }

  public void markUsed()
  { if (sheetRef != null)
      sheetRef.setNewIndexToUsed(); }

  public void clearSheet()
  { sheetRef= null; }

  /** Keeps the report's cells aside before a refresh changes them. */
  public void start() throws F1Exception
  { saveState(); }

  /** Makes room for the refreshed report in the target area. */
  public void fill(CellRange target) throws F1Exception
  { setRange(target);
    clearAndShift(); }

  public void finish() throws F1Exception
  { detachSheet();
    clearSheet(); }

  /** Puts the kept cells back. */
  public void cancel() throws F1Exception
  { restoreState(); }

  public void stop() throws F1Exception
  { restoreState(); }

  public void lockGroup(Group group, boolean nonTrivial) throws InterruptedException
  { initGroup(group, nonTrivial); }

  public void releaseLocks()
  { markUsed(); }

  public void dispose()
  { clearSheet(); }
    
  public void write(DataWriter writer) throws Exception
  { if (outlineState != null)
    { writer.writeByte((byte)1);
      outlineState.write(writer); }
    else
      writer.writeByte((byte)0);
    writer.writeShort(sheetRef == null ? (short)-1 : (short)sheetRef.getNewIndex()); }

  public void detachSheet() throws F1Exception
  { SheetImpl sheet= getSheet();
    if (sheet != null)
      host.removeVirtualNames(sheet); }

}
