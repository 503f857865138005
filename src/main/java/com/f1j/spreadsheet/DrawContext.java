/*
 * Paints one sheet's visible region on a Painter and keeps the row and column layout that maps
 * sheet indices to pixels. attach binds the sheet, view info and the two AxisLayouts, and
 * setGraphics supplies the painter, with updateScale deriving zoomed resolutions, line widths and
 * axis sizers from it. paintSheet lays out pending axes, rebuilds per-cell states and fills
 * headers and outline controls. It then seeds gridlines into borderCache and calls paintRange for
 * the four frozen/scrolling panes; each pane paints its rows through paintCells before borderCache
 * draws all edges at once. Drawing objects live in the overlays chain of ControlNodes, which
 * refreshObjects rebuilds whenever markDirty has flagged them. invalidateOverflow first records
 * formula cells in a reusable ChainNode chain and, on a later compare pass, invalidates the pixel
 * spans whose values changed.
 */
package com.f1j.spreadsheet;

import com.f1j.data.DataRange;
import com.f1j.data.DataRangeCollection;
import com.f1j.mvc.Adapter;
import com.f1j.spreadsheet.BorderFormat;
import com.f1j.paint.BorderGrid;
import com.f1j.paint.Bounds;
import com.f1j.paint.BoundsRect;
import com.f1j.paint.Font2;
import com.f1j.paint.FontSet;
import com.f1j.paint.Painter;
import com.f1j.paint.Palette;
import com.f1j.paint.Point2;
import com.f1j.paint.TextExtent;
import com.f1j.ss.report.ReportRange;
import com.f1j.ui.LightWeightComponent;
import com.calnodor.util.Cell;
import com.calnodor.util.FormatBuffer;
import com.calnodor.util.FormatSpec;
import com.calnodor.util.Obj;
import com.calnodor.util.TextBuffer;

/**
 * Paints a sheet's cells, headers, outline controls and drawing objects and keeps
 * the row and column layout used for it.
 */
public class DrawContext extends Obj {
  /**
   * Set by updateScale from the painter's X resolution; it is the base that cellSpacingX is zoomed
   * from.
   */
  int heightTwips;
  /**
   * Set by updateScale from the painter's Y resolution; it is the base that cellSpacingY is zoomed
   * from.
   */
  int widthTwips;
  /**
   * Pixel width of a vertical grid line, used as gridX in paintCells. It is 1 unless isSplit is
   * true, where it grows with the zoomed resolution and is never below 1.
   */
  int scaledWidth;
  int scaledHeight;
  /**
   * Text and header margin in pixels (lineX in paintCells), set by updateScale; it is 1 unless
   * isSplit is true, and never below 1.
   */
  int horizontalMargin;
  int verticalMargin;
  /**
   * Zoomed horizontal resolution, (resolution * zoomPercent + 50) / 100. attach sets it to 0, so
   * the next setGraphics always recomputes the scale unless the painter reports a resolution of 0.
   */
  int cellSpacingX;
  int cellSpacingY;
  Book book;
  Sheet sheet;
  SheetViewInfo viewInfo;
  BookViewInfo layoutInfo;
  View view;
  Palette palette;
  ControlNode overlays;
  /**
   * When set, text is drawn in colour 4 and pattern fills are skipped. attach clears it.
   */
  boolean frozenRowsFlag;
  /**
   * Set by markDirty and cleared at the end of refreshObjects; flushUpdates and needsRepaint read
   * it through isDirty.
   */
  boolean objectsDirty;
  /**
   * Taken from the options' isAutoFilter in setGraphics. paintSheet reads it through isMirrored to
   * choose whether gridline slots get a negative style.
   */
  boolean mirrored;
  /**
   * Taken from the options' isShowTitles; isFrozenCols returns it, and paintSheet shows column
   * headers only when it is true.
   */
  boolean frozenColsFlag;
  /**
   * Taken from the options' isFullScreen; isFrozenRows returns it, and paintSheet shows row
   * headers only when it is true.
   */
  boolean frozenRowsPane;
  boolean reportMode;
  /**
   * Checked between columns in paintCells, between rows in paintRange, and in the header and
   * object loops; once set, painting stops where it is.
   */
  boolean aborted;
  boolean enabled = true;
  /**
   * Copied from the sheet's isWriteProtected in refreshObjects. While true, paintSheet paints
   * nothing and every object gets the whole viewport as its bounds.
   */
  boolean hasObjects;
  int zoomPercent;
  /**
   * The last rectangle accepted by updateBounds; the edges equal the viewport start and end of
   * both layouts.
   */
  Bounds clipRect;
  AxisSizer rowMap;
  AxisSizer colMap;
  AxisLayout rowLayout;
  AxisLayout colLayout;
  /**
   * The painter is null until setGraphics and again after releaseGraphics, and every painting
   * method needs it set.
   */
  Painter painter;
  /** The device context that drawing objects and controls paint on. */
  com.f1j.paint.DrawContext graphics;
  /**
   * One buffer shared by every cell and header text; each use clears or rewrites it first, so
   * nothing in it survives between cells.
   */
  FormatBuffer formatBuffer;
  /**
   * Reused as the output of fillBounds in invalidateOverflow, where it carries a pane's visible
   * index range and pixel span.
   */
  EntryBounds shapeCache;
  GRObjectIterator objectIterator;
  /**
   * Edge styles and colours indexed by visible row and column, with one slot more on each axis for
   * the far edges. paintSheet sizes it, gridlines and cells write into it, and paintRange paints
   * it after the cells so fills never cover borders.
   */
  BorderGrid borderCache = new BorderGrid();

  /**
   * A singly linked list of ChainNodes that is reused across passes. storeCell writes into the
   * node at cellChainCurrent and appends a new node only when the chain runs out. Nodes are
   * recycled rather than reallocated, and invalidateOverflow rewinds Current to the head and Tail
   * to null before each pass.
   */
  ChainNode cellChainHead;
  ChainNode cellChainTail;
  ChainNode cellChainCurrent;

  private Adapter adapter;

  /**
   * Scratch rectangles for paintCells: A holds the current row's vertical span, B the cell being
   * painted, and C the text rectangle derived from it.
   */
  private Bounds scratchRectA = new Bounds();
  private Bounds scratchRectB = new Bounds();
  private Bounds scratchRectC = new Bounds();
  /**
   * textExtent accumulates the measured size of the whole text; textExtentTmp receives each
   * measured segment.
   */
  private TextExtent textExtent = new TextExtent();
  private TextExtent textExtentTmp = new TextExtent();
  /**
   * In paintCells, D is the clip for text running on into following cells. E is the drawing clip
   * and also receives measured extents from drawFormatted.
   */
  private Bounds scratchRectD = new Bounds();
  private Bounds scratchRectE = new Bounds();

  /**
   * Filled with the top-left cell of a merged area, so painting a merged area never changes the
   * row's CellState in shapeList.
   */
  CellState cellDraw = new CellState();
  /**
   * F is paintRange's clip, G the object-local clip passed to drawing objects, and H a header
   * cell's rectangle.
   */
  Bounds scratchRectF = new Bounds();
  Bounds scratchRectG = new Bounds();
  Bounds scratchRectH = new Bounds();
  /**
   * Per-visible-cell states rebuilt by refreshShapes; rowEntries and hasReportFlag are indexed by
   * visible row and column.
   */
  CellGrid shapeList = new CellGrid();

  /**
   * Header font at zoom 100; drawHeaders divides its size by the zoom so it keeps its on-screen
   * size after applyFont zooms it again.
   */
  static Font2 defaultFont = new Font2("SansSerif", 140, false, false);

  /**
   * Text rectangle used by drawTextRow.
   */
  private Bounds scratchRectI = new Bounds();

  /**
   * While a backward scroll is pending, reports the scroll target instead of the current index.
   */
  int getRowExtent() {
    return rowLayout.pendingBackward ? rowLayout.targetIndex : rowLayout.currentIndex;
  }

  int getColExtent() {
    return colLayout.pendingBackward ? colLayout.targetIndex : colLayout.currentIndex;
  }

  /**
   * Only a changed rectangle does any work. Both layouts then get the new edges as their viewport
   * and scroll pixel, and their layout is redone, so an unchanged rectangle costs nothing.
   */
  void updateBounds(BoundsRect rect) {
    int right = rect.getRight();
    int bottom = rect.getBottom();
    if (clipRect.left != rect.left || clipRect.right != right || clipRect.top != rect.top || clipRect.bottom != bottom) {
      colLayout.scrollPixel = colLayout.viewportStart = clipRect.left = rect.left;
      colLayout.viewportEnd = clipRect.right = right;
      rowLayout.scrollPixel = rowLayout.viewportStart = clipRect.top = rect.top;
      rowLayout.viewportEnd = clipRect.bottom = bottom;
      resetLayout();
    }
  }

  void resetLayout() {
    rowLayout.ensureLayout();
    colLayout.ensureLayout();
  }

  /**
   * Creates the per-context helpers only. book, sheet, viewInfo and painter stay null until attach
   * and setGraphics run.
   */
  DrawContext() {
    rowMap = new AxisSizer();
    colMap = new AxisSizer();
    rowLayout = new AxisLayout();
    colLayout = new AxisLayout();
    clipRect = new Bounds();
    formatBuffer = new FormatBuffer();
    shapeCache = new EntryBounds();
    objectIterator = new GRObjectIterator();
  }

  public Adapter getAdapter() {
    return adapter;
  }

  /**
   * Binds this context to a sheet and its view state, and must run before setGraphics or any
   * painting. Rows are limited to 0x3FFFFFFF (1073741823, the last row index markRightBorder stops
   * at) and columns to 0x7FFF (32767, the limit markBottomBorder stops at). Margins and line
   * widths start at 1 until updateScale sets them.
   */
  void attach(Sheet sheet, BookViewInfo layoutInfo, SheetViewInfo viewInfo, View view, Adapter adapter, boolean split, boolean reportMode) {
    this.sheet = sheet;
    book = sheet.getBook();
    this.layoutInfo = layoutInfo;
    this.viewInfo = viewInfo;
    this.view = view;
    this.adapter = adapter;
    palette = book.getPalette();
    rowLayout.init(this, false, split, 0x3FFFFFFF, reportMode);
    colLayout.init(this, true, split, 0x7FFF, reportMode);
    this.reportMode = reportMode;
    horizontalMargin = 1;
    verticalMargin = 1;
    scaledWidth = 1;
    scaledHeight = 1;
    objectsDirty = false;
    frozenRowsFlag = false;
    // The view info holds columns under its row names and rows under its column names, as
    // BookModelImpl's setMinCol, setFixedCols and setMaxCol set them.
    colLayout.setScrollOffset(this.viewInfo.scrollRow);
    rowLayout.setScrollOffset(this.viewInfo.scrollCol);
    colLayout.setFrozen(this.viewInfo.frozenRowTop, this.viewInfo.frozenRowCount);
    rowLayout.setFrozen(this.viewInfo.frozenColLeft, this.viewInfo.frozenColCount);
    colLayout.setExtent(this.viewInfo.maxRow);
    rowLayout.setExtent(this.viewInfo.maxCol);
    // Each axis is scrolled only after its offset, frozen area and extent are set.
    colLayout.scrollTo(this.viewInfo.scrollRow);
    rowLayout.scrollTo(this.viewInfo.scrollCol);
    zoomPercent = this.viewInfo.zoom;
    // Zeroing this makes the next setGraphics call updateScale.
    cellSpacingX = 0;
  }

  /**
   * For example, an object whose computed top is 40000 fails this test, and refreshObjects then
   * gives it no overlay.
   */
  boolean isInRange(int val) {
    return val >= -32000 && val <= 32000;
  }

  /**
   * In report mode the sheet's format table supplies the display options, otherwise the view info
   * does. The scale is recomputed only when cellSpacingX differs from the painter's X resolution.
   * At a zoom other than 100 the two differ, so each call recomputes.
   */
  void setGraphics(Painter painter) {
    SheetOptionsView options = reportMode ? sheet.getFormatTable() : viewInfo;
    mirrored = options.isAutoFilter();
    frozenRowsPane = options.isFullScreen();
    frozenColsFlag = options.isShowTitles();
    this.painter = painter;
    if (cellSpacingX != painter.getResolutionX())
      updateScale();
  }

  /** The cells are painted on g through a painter that passes each call on to it. */
  void setGraphics(com.f1j.paint.DrawContext g) {
    // A null g only records the null device and leaves the current painter in place.
    graphics = g;
    if (g != null)
      setGraphics(new GraphicsPainter(g));
  }

  /**
   * Clears the painter's font before dropping it; painting needs a fresh setGraphics afterwards.
   */
  void releaseGraphics() {
    painter.setFont((Font2) null);
    painter = null;
  }

  /**
   * Derives every device-dependent size from the painter. At resolution 96 and zoom 150,
   * cellSpacingX is (14400 + 50) / 100 = 144. When isSplit is true, horizontalMargin becomes (144
   * + 36) / 72 = 2 and scaledWidth (144 + 72) / 144 = 1. The book's default font is then applied
   * so charWidth('0') is measured at zoom, and that width goes to both sizers.
   */
  void updateScale() {
    heightTwips = painter.getResolutionX();
    widthTwips = painter.getResolutionY();
    cellSpacingX = (heightTwips * zoomPercent + 50) / 100;
    cellSpacingY = (widthTwips * zoomPercent + 50) / 100;

    scaledHeight = 1;
    scaledWidth = 1;
    verticalMargin = 1;
    horizontalMargin = 1;

    if (isSplit()) {
      horizontalMargin = (cellSpacingX + 36) / 72;
      if (horizontalMargin == 0)
        ++horizontalMargin;
      verticalMargin = (cellSpacingY + 36) / 72;
      if (verticalMargin == 0)
        ++verticalMargin;
      scaledWidth = (cellSpacingX + 72) / 144;
      if (scaledWidth == 0)
        ++scaledWidth;
      scaledHeight = (cellSpacingY + 72) / 144;
      if (scaledHeight == 0)
        ++scaledHeight;
    }

    applyFont(book.getDefaultFont());
    int zeroWidth = painter.charWidth('0');

    // Unlike setGraphics, the choice here follows isSplit: the sheet's format table when it is
    // true, the view info otherwise.
    SheetOptionsView options = (isSplit()) ? sheet.getFormatTable() : viewInfo;

    rowMap.setup(sheet, viewInfo, options, cellSpacingX, cellSpacingY, zeroWidth, true);
    colMap.setup(sheet, viewInfo, options, cellSpacingX, cellSpacingY, zeroWidth, false);
  }

  /**
   * Passes the zoom and the zoomed vertical resolution, so a font's size maps to device pixels at
   * the current zoom.
   */
  void applyFont(Font2 font) {
    painter.applyFontState(font, zoomPercent, cellSpacingY);
  }

  /**
   * Sizes (flag 0x200) or draws text through the painter's text layout, clipped to clip when it is
   * set. The layout sizes its fonts by the painter's scale, set to zoomPercent meanwhile so wrapped,
   * multi-line, turned and rich text zooms and prints at scale as applyFont sizes plain text.
   */
  void drawFormatted(FormatBuffer text, Bounds bounds, Bounds clip, int flags, FontSet runs) {
    int scale = painter.getScale();
    painter.setScale(zoomPercent);
    if (clip != null)
      painter.drawFormattedClipped(text, bounds, clip, runs);
    else
      painter.drawFormatted(text, bounds, flags, runs);
    // Restoring the caller's scale leaves the painter as it was found for the next drawing call.
    painter.setScale(scale);
  }

  /**
   * row and col are visible indices into shapeList. A report-flagged formula cell stores only its
   * XF index, and any other cell stores a copy of its value. Tail then moves to the written node
   * and Current to its successor, so successive calls fill the chain in order.
   */
  void storeCell(int row, int col, FormulaCell2 cell) {
    if (cellChainCurrent == null) {
      cellChainCurrent = new ChainNode();
      if (cellChainTail != null)
        cellChainTail.next = cellChainCurrent;
      else
        cellChainHead = cellChainCurrent;
    }
    if (shapeList.hasReportFlag(row, col) && cell.isFormula()) {
      cellChainCurrent.index = cell.getXfIndex();
    } else {
      cellChainCurrent.value.set(cell);
    }
    cellChainTail = cellChainCurrent;
    cellChainCurrent = cellChainCurrent.next;
  }

  /**
   * For a merged cell on a SheetImpl, returns the merged area's top-left cell, so every cell of
   * the area reports the anchor's content. It returns null where the sheet has no cell.
   */
  FormulaCell2 getCell(int row, int col) {
    FormulaCell2 cell = sheet.getCell(row, col);
    if (cell != null && cell.formulaRef.merged && (sheet instanceof SheetImpl)) {
      CellRange range = sheet.getMergedArea(row, col);
      cell = sheet.getCell(range.getFirstRow(), range.getFirstCol());
    }
    return cell;
  }

  /**
   * Runs in two passes over the same visible cells. With compare false, each formula cell is
   * stored in the chain. With compare true, each formula cell is checked against the next node,
   * and every changed value invalidates a pixel span on target, widened over cells its text may
   * overflow into. Because the chain advances only at formula cells, both passes must see the same
   * cells in the same order. An empty viewport does nothing.
   */
  void invalidateOverflow(View target, boolean compare, boolean rowsScrollable, boolean colsScrollable) {
    if (rowLayout.viewportStart < rowLayout.viewportEnd && colLayout.viewportStart < colLayout.viewportEnd) {
      ChainNode chain = cellChainHead;
      cellChainCurrent = cellChainHead;
      cellChainTail = null;
      // With the full row range, fillBounds reports which visible entries of the requested pane
      // lie in the viewport.
      rowLayout.fillBounds(shapeCache, 0, 1073741823, rowsScrollable);
      int firstRowInRange = shapeCache.firstIndex;
      int lastRowInRange = shapeCache.lastIndex;
      int lastRow = sheet.getLastRow();
      colLayout.fillBounds(shapeCache, 0, 1073741823, colsScrollable);
      int colStart = shapeCache.startPixel;
      int colEnd = shapeCache.endPixel;
      int firstColInRange = shapeCache.firstIndex;
      int lastColInRange = shapeCache.lastIndex;
      for (int visRow = firstRowInRange; visRow <= lastRowInRange; visRow++) {
        int row = rowLayout.entries[visRow].index;
        // No row past the sheet's last row holds cells, so the rest of the pane is skipped.
        if (row > lastRow)
          break;

        int lastCol = sheet.getLastColForRow(row);
        // A negative last column means the row has no cells.
        if (lastCol >= 0) {
          // startOverride means the row's span has a start; endOverride means changed text is
          // still running right and the span's end is open.
          boolean startOverride = false;
          boolean endOverride = false;
          int overrideStart = colStart;
          int overrideEnd = 0;
          for (int visCol = firstColInRange; visCol <= lastColInRange; visCol++) {
            int col = colLayout.entries[visCol].index;
            int spillCol = col;
            FormulaCell2 cell = getCell(row, col);
            searchLeft: {
              // Only in the first visible column can text spill in from unseen columns to the
              // left. The search starts at lastCol + 1 because nothing beyond lastCol has content,
              // and it skips empty and zero-width columns. The first real neighbour counts only if
              // its format spills right, and running past column 0 leaves cell null.
              if ((cell == null || cell.isEmpty() && !cell.isFormula() && !cell.formulaRef.merged) && visCol == firstColInRange) {
                cell = null;
                if (spillCol > lastCol + 1)
                  spillCol = lastCol + 1;
                FormulaCell2 neighbour;
                do {
                  if (--spillCol < 0)
                    break searchLeft;
                  neighbour = getCell(row, spillCol);
                } while (neighbour == null || neighbour.isEmpty() && !neighbour.isFormula() || colMap.getSizeInPixels(spillCol) == 0);
                if (neighbour.getFormulaRef().spillsRight())
                  cell = neighbour;
              }
            }
            searchRight: {
              // This mirrors the left search at the last visible column, stopping past lastCol and
              // accepting a neighbour only if it spills left.
              if ((cell == null || cell.isEmpty() && !cell.isFormula() && !cell.formulaRef.merged) && visCol == lastColInRange) {
                cell = null;
                spillCol = col;
                FormulaCell2 neighbour;
                do {
                  if (++spillCol > lastCol)
                    break searchRight;
                  neighbour = getCell(row, spillCol);
                } while (neighbour == null || neighbour.isEmpty() && !neighbour.isFormula() || colMap.getSizeInPixels(spillCol) == 0);
                if (neighbour.getFormulaRef().spillsLeft())
                  cell = neighbour;
              }
            }
            if (cell != null) {
              // Only formula cells are stored and compared; other non-empty cells still bound the
              // invalidated span below.
              FormulaCell2 formulaCell = cell.isFormula() ? cell : null;
              if (!compare) {
                if (formulaCell != null) {
                  storeCell(visRow, visCol, formulaCell);
                }
              } else {
                CellFormat2 format = cell.getFormulaRef();
                boolean changed = false;
                if (formulaCell != null) {
                  // Report-flagged cells compare XF indices, matching what storeCell stored for
                  // them.
                  if (shapeList.hasReportFlag(visRow, visCol)
                      ? chain.index != cell.getXfIndex()
                      : !chain.value.sameAs(formulaCell)) {
                    // A change between two non-text values stays in its own cell, unless the
                    // alignment is 6 (centred across cells in paintCells). It counts only when the
                    // cell is in its own column. Any text involvement, or alignment 6, marks the
                    // change as possibly overflowing.
                    if (!chain.value.isText() && !formulaCell.isText() && format.fontSize != 6) {
                      if (spillCol == col) {
                        changed = true;
                        endOverride = false;
                      }
                    } else {
                      endOverride = true;
                      changed = true;
                    }
                  }
                  // The chain moves on at every formula cell, changed or not, which keeps it in
                  // step with the store pass.
                  chain = chain.next;
                }
                if (changed) {
                  // An overflowing change starts the span at this cell unless the text spills
                  // left, in which case the earlier start, by default the pane's left pixel, is
                  // kept. It ends the span here only if the text cannot spill right.
                  if (endOverride) {
                    if (!startOverride && !format.spillsLeft())
                      overrideStart = colLayout.entries[visCol].start;
                    if (!format.spillsRight()) {
                      overrideEnd = colLayout.entries[visCol].end + 1;
                      endOverride = false;
                    }
                  } else {
                    if (!startOverride)
                      overrideStart = colLayout.entries[visCol].start;
                    overrideEnd = colLayout.entries[visCol].end + 1;
                  }
                  startOverride = true;
                } else if (!cell.isEmpty()) {
                  if (endOverride) {
                    overrideEnd = colLayout.entries[visCol].start;
                    endOverride = false;
                  } else if (!startOverride) {
                    overrideStart = colLayout.entries[visCol].end + 1;
                  }
                }
              }
            }
            // Columns past the row's last used column cannot change, so the scan ends.
            if (col >= lastCol)
              break;
          }
          // A span still open at the end runs to the right edge of the visible columns.
          if (endOverride) {
            overrideEnd = colEnd + 1;
          }
          if (startOverride) {
            int top = rowLayout.entries[visRow].start;
            // The extra pixel in width and two in height cover the edges of the span. For example,
            // a span from 100 to an end of 181 on a row from 20 to 39 invalidates 82 by 21 pixels.
            target.invalidate(overrideStart, top, overrideEnd - overrideStart + 1, rowLayout.entries[visRow].end - top + 2);
          }
        }
      }
      return;
    }
  }

  /**
   * Bit 1 lays out rows, bit 2 columns and bit 4 rebuilds drawing objects if they are dirty. The
   * result is true only when an axis was laid out; flushing objects does not count.
   */
  boolean invalidateFlagged(int flags) {
    boolean result = false;
    if (rowLayout.needsLayout() && (flags & 1) != 0) {
      rowLayout.layout();
      result = true;
    }
    if (colLayout.needsLayout() && (flags & 2) != 0) {
      colLayout.layout();
      result = true;
    }
    if ((flags & 4) != 0) {
      flushUpdates();
    }
    return result;
  }

  /**
   * Moves a cell's start pixel by a fraction of the cell's size, in units of unit, rounded. For a
   * 20-pixel row and 128/256, it gives pixel + (2560 + 128) / 256 = pixel + 10.
   */
  int scaleStart(AxisLayout layout, int idx, short scale, int pixel, short unit) {
    return pixel + (layout.getSizes().getSize(idx) * scale + unit / 2) / unit;
  }

  /**
   * Measures from the cell's end back to the fraction. For end 119, size 20 and 64/256, it gives
   * 119 - 20 + (1280 + 128) / 256 = 104.
   */
  int scaleEnd(AxisLayout layout, int idx, short scale, int pixel, short unit) {
    int size = layout.getSizes().getSize(idx);
    return pixel - size + (size * scale + unit / 2) / unit;
  }

  /**
   * Rows use fractions of 256 and columns fractions of 1024, matching setObjectBounds. The
   * returned code is mapRect's, taken before the fractions shift the edges.
   */
  int computeRect(int firstRow, short topFrac, int firstCol, short leftFrac, int lastRow, short bottomFrac, int lastCol, short rightFrac, Bounds out) {
    int result = mapRect(firstRow, firstCol, lastRow, lastCol, out, true, true);
    out.top = scaleStart(rowLayout, firstRow, topFrac, out.top, (short) 256);
    out.bottom = scaleEnd(rowLayout, lastRow, bottomFrac, out.bottom, (short) 256);
    out.left = scaleStart(colLayout, firstCol, leftFrac, out.left, (short) 1024);
    out.right = scaleEnd(colLayout, lastCol, rightFrac, out.right, (short) 1024);
    return result;
  }

  /**
   * Maps a drawing object's anchor, cell indices plus fractional offsets, to pixels.
   */
  int computeObjectRect(AnchorWriter anchor, Bounds out) {
    return computeRect(anchor.getFirstRow(), anchor.fracTop, anchor.getFirstCol(), anchor.fracLeft, anchor.getLastRow(), anchor.fracBottom, anchor.getLastCol(), anchor.fracRight, out);
  }

  /**
   * Gets each axis's pixel range for the cell span; the Bounds edges are inclusive.
   */
  int mapRect(int firstRow, int firstCol, int lastRow, int lastCol, Bounds out, boolean rowsScrollable, boolean colsScrollable) {
    rowLayout.computeRange(firstRow, lastRow, rowsScrollable);
    out.top = rowLayout.getRangeFirst();
    out.bottom = rowLayout.getRangeLast();
    colLayout.computeRange(firstCol, lastCol, colsScrollable);
    out.left = colLayout.getRangeFirst();
    out.right = colLayout.getRangeLast();

    // 1: inside the scrolling area, 2: partly outside it, 0: not in it at all
    int result = 1;
    if (out.left < colLayout.endPixel || out.right > colLayout.lastPixel || out.right >= colLayout.viewportEnd ||
          out.top < rowLayout.endPixel || out.bottom > rowLayout.lastPixel || out.bottom >= rowLayout.viewportEnd) {
      result = 2;
    }
    if (out.right <= colLayout.endPixel || out.left > colLayout.lastPixel ||
          out.bottom <= rowLayout.endPixel || out.top > rowLayout.lastPixel) {
      result = 0;
    }
    // Top and left move one pixel out after classification, so the tests above see the range's own
    // first pixels; callers such as paintCells add the grid line width back.
    --out.top;
    --out.left;

    return result;
  }

  /**
   * The inverse of computeRect: each pixel is turned into a cell index plus a fraction of that
   * cell. Rows use 256ths and columns 1024ths, and x2 and y2 are inclusive pixels.
   */
  void setObjectBounds(AnchorWriter anchor, int x1, int y1, int x2, int y2) {
    rowLayout.locateCell(y1, (short) 256);
    anchor.setRow1(rowLayout.getCellOffset());
    anchor.fracTop = rowLayout.getCellSpan();
    rowLayout.locateCell(y2, (short) 256);
    anchor.setRow2(rowLayout.getCellOffset());
    anchor.fracBottom = rowLayout.getCellSpan();
    colLayout.locateCell(x1, (short) 1024);
    anchor.setCol1(colLayout.getCellOffset());
    anchor.fracLeft = colLayout.getCellSpan();
    colLayout.locateCell(x2, (short) 1024);
    anchor.setCol2(colLayout.getCellOffset());
    anchor.fracRight = colLayout.getCellSpan();
  }

  /**
   * Snaps a point to the nearest cell edge on each axis, using the same fraction units.
   */
  void scaleOffsets(Point2 point) {
    point.y = rowLayout.nearestEdge(point.y, (short) 256);
    point.x = colLayout.nearestEdge(point.x, (short) 1024);
  }

  /**
   * Overlays are chained through previous, starting at the newest node.
   */
  void setEnabled(boolean enable) {
    enabled = enable;
    for (ControlNode node = overlays; node != null; node = node.previous)
      node.setActive(enable);
  }

  /**
   * Returns the first node in the chain that reports a match, or null.
   */
  ControlNode findByComponent(LightWeightComponent component) {
    for (ControlNode node = overlays; node != null; node = node.previous) {
      ControlNode found = node.findByComponent(component);
      if (found != null)
        return found;
    }
    return null;
  }

  /**
   * Rebuilds the overlay chain from the sheet's visible objects and updates the view's last scroll
   * row. Objects are visited from startLast through prevLive, and each kept object's node is
   * pushed on the head of overlays. The last scroll row is the sheet's row count, or the first
   * scroll row if larger. It is raised by 40 and by any object's last row, and capped at the row
   * layout's extent.
   */
  void refreshObjects() {
    ControlNode oldList = overlays;
    overlays = null;
    int lastNeededRow = sheet.getRowCount();
    if (view != null && lastNeededRow < view.getFirstScrollRow()) {
      lastNeededRow = view.getFirstScrollRow();
    }
    lastNeededRow += 40;
    if (sheet instanceof SheetImpl) {
      SheetImpl sheetImpl = (SheetImpl) sheet;
      hasObjects = sheetImpl.isWriteProtected();
      try {
        if (objectIterator.startLast(sheetImpl.objects)) {
          Bounds viewBounds = new Bounds(colLayout.endPixel + 1, rowLayout.endPixel + 1, colLayout.lastPixel + 1, rowLayout.lastPixel + 1);
          Bounds objectBounds = new Bounds();
          Bounds hitBounds = new Bounds();
          do {
            // Hidden objects and objects being edited get no overlay.
            if (objectIterator.current.visible && !objectIterator.current.isEditing()) {
              if (objectIterator.current.getType() == GRObject.eBandingGuide)
                ((ControlObject) objectIterator.current).prepare(this);
              AnchorWriter pos = objectIterator.current.m_pos;
              // With hasObjects set, every object covers the whole viewport and the view bounds
              // are set to the same rectangle.
              if (hasObjects) {
                objectBounds.set(colLayout.viewportStart, rowLayout.viewportStart, colLayout.viewportEnd - 1, rowLayout.viewportEnd - 1);
                viewBounds.copyFrom(objectBounds);
              } else {
                if (pos.getLastRow() > lastNeededRow)
                  lastNeededRow = pos.getLastRow();
                computeRect(pos.getFirstRow(), pos.fracTop, pos.getFirstCol(), pos.fracLeft, pos.getLastRow(), pos.fracBottom, pos.getLastCol(), pos.fracRight, objectBounds);
              }
              // Objects with any edge outside ±32000 are skipped; right and bottom then become one
              // past the last pixel.
              if (isInRange(objectBounds.left) && isInRange(objectBounds.top) && isInRange(objectBounds.right) && isInRange(objectBounds.bottom)) {
                objectBounds.right++;
                objectBounds.bottom++;
                // An object one pixel high or wide is kept only if its anchored span has a visible
                // part on that axis.
                if ((objectBounds.getHeight() > 1 || rowLayout.hasVisibleIn(pos.getFirstRow(), pos.fracTop, pos.getLastRow(), pos.fracBottom))
                    && (objectBounds.getWidth() > 1 || colLayout.hasVisibleIn(pos.getFirstCol(), pos.fracLeft, pos.getLastCol(), pos.fracRight))) {
                  objectIterator.current.computeHitBounds(this, objectBounds, hitBounds);
                  if (hitBounds.intersects(viewBounds)) {
                    ControlNode prevNode = null;
                    ControlNode node = oldList;
                    while (node != null) {
                      // Only the tail of oldList can be reused, and only when it holds this
                      // object; it is cut off the tail. When objects arrive in the same order as
                      // the last pass, each finds its old node in turn.
                      if (node.object != objectIterator.current || node.previous != null) {
                        prevNode = node;
                        node = node.previous;
                        continue;
                      }
                      if (prevNode != null)
                        prevNode.previous = null;
                      else
                        oldList = null;
                      break;
                    }
                    if (node != null) {
                      node.updateBounds(objectBounds.left, objectBounds.top, objectBounds.right, objectBounds.bottom);
                    } else {
                      // The first object without a reusable node disposes every remaining old
                      // node, so all later objects get fresh links.
                      if (oldList != null) {
                        disposeOverlays(oldList);
                        oldList = null;
                      }
                      node = objectIterator.current.createLink(this, objectBounds.left, objectBounds.top, objectBounds.right, objectBounds.bottom);
                    }
                    if (!hasObjects)
                      node.setScale(zoomPercent);
                    node.setClipBounds(hitBounds);
                    node.previous = overlays;
                    overlays = node;
                  }
                }
              }
            }
          } while (objectIterator.prevLive());
        }
      } catch (OutOfMemoryError e) {}
      disposeOverlays(oldList);
    }
    if (view != null) {
      if (lastNeededRow > rowLayout.getExtent())
        lastNeededRow = rowLayout.getExtent();
      view.invalidateSelection();
      // The scroll position is invalidated only when the last scroll row actually changed.
      if (view.m_nLastScrollRow != lastNeededRow) {
        view.m_nLastScrollRow = lastNeededRow;
        view.invalidateScrollPos(false);
      }
    }
    objectsDirty = false;
  }

  /**
   * A linear walk along previous; returns null when no node holds the object.
   */
  ControlNode findObjectOverlay(ControlNode node, GRObject object) {
    for (; node != null && node.object != object; node = node.previous) {}
    return node;
  }

  final boolean hasContent(Cell cell) {
    return cell != null && !cell.isEmpty();
  }

  /**
   * For a merged cell, note holds the merged area, which paintCells uses to find the area's edges.
   */
  private static void fillCellStyle(FormulaCell2 cell, int rowIdx, int colIdx, CellState out) {
    out.loadFromCell(cell);
    out.note = cell.formulaRef.merged ? cell.sheet.getMergedArea(rowIdx, colIdx) : null;
    out.hyperlink = cell.sheet.isHyperlink(rowIdx, colIdx);
  }

  /**
   * Paints one visible row from firstCol to lastCol, all visible indices: backgrounds, formatted
   * text and each cell's borders in borderCache. The borders themselves are drawn later by
   * paintRange. It handles merged areas, text spilling in from either side, text running on into
   * empty cells, '#' for values that do not fit, and wrapped, rotated or rich text. The column
   * index is also advanced inside the body, and the shared scratch rectangles and formatBuffer
   * make the method non-reentrant.
   */
  void paintCells(int row, int lastRow, int firstCol, int lastCol, boolean rowsScrollable, boolean colsScrollable) {
    int lineX = this.horizontalMargin;
    int gridX = scaledWidth;
    int gridY = scaledHeight;
    scratchRectA.top = rowLayout.entries[row].start;
    scratchRectA.bottom = rowLayout.entries[row].end;
    int rowIndex = rowLayout.entries[row].index;
    RowCells cellRow = shapeList.rowEntries[row];
    // The last sheet column text may run into: the layout extent in a scrolling pane, or the last
    // frozen column in a fixed one.
    int maxCol = colsScrollable ? colLayout.getExtent() : colLayout.frozenStart + colLayout.frozenCount - 1;
    int textColor = 4;
    boolean leftSpillFound = false;
    // Showing formulas turns off both spill searches; a report-flagged cell met during a search
    // also turns them off for the rest of the row.
    boolean noOverflow = this.viewInfo.isShowFormulas();
    boolean hyperlink = false;
    CellState[] cells = cellRow.cells;
    columns:
    for (int col = firstCol; col <= lastCol; col++) {
      if (aborted) {
        return;
      }
      scratchRectB.set(colLayout.entries[col].start, scratchRectA.top, colLayout.entries[col].end, scratchRectA.bottom);
      int colIndex = colLayout.entries[col].index;
      int textCol = colIndex;
      CellState source = cells[col];
      scratchRectC.copyFrom(scratchRectB);
      CellFormat2 cellFormat = source.format;
      boolean applyBorders = true;
      // The row's left edge takes the right border of the column before it.
      if (col == firstCol) {
        markTopBorder(row, rowIndex, col, colsScrollable);
      }
      // Finds the merged area's first and last visible rows and columns, skipping hidden ones.
      // Inner edges are cleared, while outer edges take this cell's borders when a border is set
      // or the top-left cell has a pattern. A pattern is a non-zero alignment value, the value
      // fillCellBackground passes as the pattern.
      if (source.note != null) {
        CellRange merged = source.note;
        int mergeRow = merged.getFirstRow();
        int mergeCol = merged.getFirstCol();
        FormulaCell2 topLeft = this.sheet.getCell(mergeRow, mergeCol);
        int firstVisRow;
        for (firstVisRow = merged.getFirstRow(); firstVisRow < merged.getLastRow() && !rowLayout.isVisible(firstVisRow); firstVisRow++) {}
        int lastVisRow;
        for (lastVisRow = merged.getLastRow(); lastVisRow > firstVisRow && !rowLayout.isVisible(lastVisRow); lastVisRow--) {}
        int firstVisCol;
        for (firstVisCol = merged.getFirstCol(); firstVisCol < merged.getLastCol() && !colLayout.isVisible(firstVisCol); firstVisCol++) {}
        int lastVisCol;
        for (lastVisCol = merged.getLastCol(); lastVisCol > firstVisCol && !colLayout.isVisible(lastVisCol); lastVisCol--) {}
        boolean filled = topLeft.formulaRef.alignment != 0;
        if (colIndex > firstVisCol) {
          borderCache.verticalStyles[row][col] = 0;
        } else if (cellFormat.borders.leftStyle != 0 || filled) {
          borderCache.verticalStyles[row][col] = cellFormat.borders.leftStyle;
          borderCache.verticalColors[row][col] = cellFormat.borders.leftColor;
        }
        if (rowIndex > firstVisRow) {
          borderCache.horizontalStyles[row][col] = 0;
        } else if (cellFormat.borders.topStyle != 0 || filled) {
          borderCache.horizontalStyles[row][col] = cellFormat.borders.topStyle;
          borderCache.horizontalColors[row][col] = cellFormat.borders.topColor;
        }
        if (colIndex < lastVisCol) {
          borderCache.verticalStyles[row][col + 1] = 0;
        } else if (cellFormat.borders.rightStyle != 0 || filled) {
          borderCache.verticalStyles[row][col + 1] = cellFormat.borders.rightStyle;
          borderCache.verticalColors[row][col + 1] = cellFormat.borders.rightColor;
        }
        if (rowIndex < lastVisRow) {
          borderCache.horizontalStyles[row + 1][col] = 0;
        } else if (cellFormat.borders.bottomStyle != 0 || filled) {
          borderCache.horizontalStyles[row + 1][col] = cellFormat.borders.bottomStyle;
          borderCache.horizontalColors[row + 1][col] = cellFormat.borders.bottomColor;
        }
        // the merged area is drawn once, at its last visible cell
        if (lastVisRow != rowIndex && row != lastRow || lastVisCol != colIndex && col != lastCol) {
          continue;
        }
        // The text comes from the top-left cell and its rectangle spans the whole merged area. The
        // left and top are inset by the grid line width so fills and text stay off the lines, and
        // applyBorders is false because the edges were set above.
        colIndex = textCol = merged.getFirstCol();
        int topRow = merged.getFirstRow();
        mapRect(merged.getFirstRow(), merged.getFirstCol(), merged.getLastRow(), merged.getLastCol(), scratchRectB, rowsScrollable, colsScrollable);
        source = cellDraw;
        fillCellStyle(topLeft, topRow, colIndex, cellDraw);
        // Report-flagged cells show the formula text instead of the value.
        if (topLeft.isFormula() && shapeList.hasReportFlag(row, col)) {
          SheetImpl sheetImpl = (SheetImpl) this.sheet;
          source.loadFromCellWith(topLeft, sheetImpl.getFormulaText(topLeft, mergeRow, mergeCol, sheetImpl.book.getGroup().getBasicLocaleInfo()));
        }
        source.shared = topLeft.isFormula();
        source.format = ((SheetImpl) this.sheet).resolveFormat(topLeft, topRow, colIndex, source.format);
        cellFormat = source.format;
        scratchRectC.copyFrom(scratchRectB);
        scratchRectC.left += gridX;
        scratchRectC.top += gridY;
        applyBorders = false;
      } else {
        // an empty first column may show text spilling in from the left
        if (col == firstCol && !hasContent(source)) {
          source = null;
          if (!leftSpillFound && !noOverflow) {
            // Scans visible columns leftward from col. When the scan passes column 0, scan becomes
            // -1 and the row's leftOverflow, a cell left of the visible ones, is tried once. The
            // next step stops the search. Empty candidates are skipped, and the first non-empty
            // one decides.
            int scan = col;
            while (true) {
              CellState candidate;
              int candidateCol;
              if (scan-- > 0) {
                if (shapeList.hasReportFlag(row, scan)) {
                  noOverflow = true;
                  break;
                }
                candidate = cells[scan];
                candidateCol = colLayout.entries[scan].index;
              } else {
                if (scan != -1) {
                  break;
                }
                candidate = cellRow.leftOverflow;
                candidateCol = cellRow.leftOverflowCol;
              }
              CellFormat2 candidateFormat = candidate.format;
              boolean candidateMerged = candidateFormat != null ? candidateFormat.merged : false;
              if (!candidateMerged && candidate.isEmpty()) {
                continue;
              }
              // A candidate counts when it is text that spills right, or a value with alignment 6,
              // and its column lies within reach (first pixel at least -30000). Only one left
              // spill is taken per row.
              if (!candidateMerged && (candidate.isText() ? candidateFormat.spillsRight() : candidateFormat.fontSize == 6)) {
                colLayout.computeRange(candidateCol, candidateCol, colsScrollable);
                if (colLayout.getRangeFirst() >= -30000) {
                  scratchRectC.left = colLayout.getRangeFirst();
                  scratchRectC.right = colLayout.getRangeLast();
                  source = candidate;
                  textCol = candidateCol;
                  leftSpillFound = true;
                }
              }
              break;
            }
          }
        }
        // otherwise look right for text spilling in from there
        if (!hasContent(source) && !noOverflow) {
          source = null;
          int scan = col;
          while (true) {
            scan++;
            CellState candidate;
            // Past the visible columns, the row's rightOverflow is tried once. If that too is
            // empty, scan moves beyond visibleCount and every remaining column is painted blank,
            // since all of them were empty.
            if (scan < colLayout.visibleCount) {
              if (shapeList.hasReportFlag(row, scan)) {
                noOverflow = true;
                break;
              }
              candidate = cells[scan];
              textCol = colLayout.entries[scan].index;
            } else {
              if (scan != colLayout.visibleCount) {
                while (true) {
                  CellFormat2 format = cells[col].format;
                  fillCellBackground(row, col, scratchRectB.left, scratchRectB.top, scratchRectB.right, scratchRectB.bottom, format);
                  borderCache.setCellBorders(col, row, format.borders);
                  if (col == lastCol) {
                    break columns;
                  }
                  col++;
                  scratchRectB.left = colLayout.entries[col].start;
                  scratchRectB.right = colLayout.entries[col].end;
                }
              }
              candidate = cellRow.rightOverflow;
              textCol = cellRow.rightOverflowCol;
            }
            CellFormat2 candidateFormat = candidate.format;
            boolean candidateMerged = candidateFormat != null ? candidateFormat.merged : false;
            if (!candidateMerged && candidate.isEmpty()) {
              continue;
            }
            // A right-hand candidate counts when it is text that spills left, or a value with
            // alignment 6, and its last pixel is within 30000.
            if (!candidateMerged && (candidate.isText() ? candidateFormat.spillsLeft() : candidateFormat.fontSize == 6)) {
              colLayout.computeRange(textCol, textCol, colsScrollable);
              if (colLayout.getRangeLast() <= 30000) {
                scratchRectC.left = colLayout.getRangeFirst();
                scratchRectC.right = colLayout.getRangeLast();
                source = candidate;
              }
            }
            // With no spill, cells are painted blank until the column of the found non-empty cell,
            // textCol, which then becomes the source with its own rectangle. A merged cell met on
            // the way backs col up one so the outer loop handles it.
            while (source == null) {
              fillCellBackground(row, col, scratchRectB.left, scratchRectB.top, scratchRectB.right, scratchRectB.bottom, cellFormat);
              borderCache.setCellBorders(col, row, cellFormat.borders);
              if (col == lastCol) {
                break columns;
              }
              col++;
              scratchRectB.left = colLayout.entries[col].start;
              scratchRectB.right = colLayout.entries[col].end;
              colIndex = colLayout.entries[col].index;
              CellState nextState = cells[col];
              cellFormat = nextState.format;
              if (cellFormat.merged) {
                col--;
                continue columns;
              }
              if (colIndex == textCol) {
                scratchRectC.left = scratchRectB.left;
                scratchRectC.right = scratchRectB.right;
                source = nextState;
              }
            }
            break;
          }
        }
      }
      boolean textFormat = false;
      CellFormat2 drawFormat;
      boolean isValue;
      boolean isText;
      boolean isNumeric;
      if (source != null) {
        drawFormat = source.format;
        if (shapeList.hasReportFlag(row, col)) {
          isValue = false;
          isText = true;
          isNumeric = false;
          // A shared cell, whose source was a formula, is shown as '=' followed by its text.
          if (source.isShared()) {
            formatBuffer.resetFormat();
            formatBuffer.append('=');
            formatBuffer.append(source.text);
          } else {
            FormatSpec spec = drawFormat.style;
            textFormat = spec.getType() == 8;
            spec.formatValue(this.book.getGroup(), source, formatBuffer);
          }
        } else {
          // A hyperlink whose font colour index matches the palette index found for colour 64 gets
          // a linked format. That format uses an interned font copy in the palette entry found for
          // rgb(128, 0, 128), and it is built once and cached on linkedFormat. Any other
          // hyperlink, or any exception, links the format to itself, and the text colour is then
          // taken from the linked format's font.
          if (hyperlink = source.hyperlink) {
            try {
              if (source.format.fill.colorIndex == palette.findColor(palette.getColor(64), 8) && this.sheet instanceof SheetImpl) {
                int visitedColor = palette.findColor(Palette.rgb(128, 0, 128), 8);
                if (source.format.linkedFormat == null || source.format.linkedFormat.fill.colorIndex != visitedColor) {
                  SheetImpl sheetImpl = (SheetImpl) this.sheet;
                  Font2 visitedFont = (Font2) source.format.fill.clone(BookImpl.cloneOwner);
                  CellFormat2 visitedFormat = (CellFormat2) source.format.clone(BookImpl.cloneOwner);
                  visitedFont.colorIndex = visitedColor;
                  visitedFormat.fill = (Font2) sheetImpl.book.fontList.getObject(sheetImpl.book.fontList.intern(visitedFont));
                  source.format.linkedFormat = sheetImpl.book.formatList.intern(visitedFormat);
                }
              } else {
                source.format.linkedFormat = source.format;
              }
            } catch (Exception e1) {
              source.format.linkedFormat = source.format;
            }
            if (source.format.linkedFormat != null) {
              textColor = source.format.linkedFormat.fill.colorIndex;
            }
          }
          isValue = true;
          isText = source.isText();
          // Logical values count as numbers under Lotus evaluation.
          isNumeric = source.isNumber() || source.isLogical() && this.sheet.isLotusEvaluation();
          // A zero is shown as empty when the view hides zeros.
          if (isNumeric && !this.viewInfo.isShowZeros() && source.isZero()) {
            isText = true;
            isNumeric = false;
            formatBuffer.resetFormat();
          } else {
            FormatSpec spec = drawFormat.style;
            textFormat = spec.getType() == 8;
            spec.formatValue(this.book.getGroup(), source, formatBuffer);
          }
        }
      } else {
        drawFormat = cellFormat;
        isValue = false;
        isText = true;
        isNumeric = false;
        formatBuffer.resetFormat();
      }
      // Only text or a fill character leads to drawing; otherwise just the background is painted.
      if (formatBuffer.length() != 0 || formatBuffer.m_cFillChar != '\0') {
        Font2 font = drawFormat.fill;
        applyFont(font);
        int alignFlags = 0;
        int spanLeft = scratchRectC.left;
        int spanRight = scratchRectC.right;
        short rotation = drawFormat.indent;
        FontSet runs = source != null ? source.fill : null;
        // The fontSize field acts as the horizontal alignment code, and flags 1, 2 and 4 place
        // text left, centred and right in the placement switch below. Code 0 puts numbers right,
        // other non-text values centred and text or text formats left, and code 5 sets flag 8.
        switch (drawFormat.fontSize) {
          case 0:
            if (!isText && !textFormat) {
              if (isNumeric) {
                alignFlags |= 4;
                break;
              }
              alignFlags |= 2;
              break;
            }
            alignFlags |= 1;
            break;
          case 1:
            alignFlags |= 1;
            break;
          case 2:
            alignFlags |= 2;
            break;
          case 3:
            alignFlags |= 4;
            break;
          case 4:
            alignFlags |= 2;
            break;
          case 5:
            alignFlags |= 8;
            break;
          case 6:
            {
              // centered across the following empty cells that share this alignment
              int spanEnd;
              // Walks right while the next cell is empty and also has alignment 6, using the range
              // format where no cell exists, up to column 32767. The text is then centred over
              // that span.
              for (spanEnd = textCol; spanEnd < 32767; spanEnd++) {
                FormulaCell2 next = this.sheet.getCell(rowIndex, spanEnd + 1);
                if (hasContent(next) || (next != null ? next.formulaRef : this.sheet.getRangeIterator(rowIndex, spanEnd + 1, 1)).fontSize != 6) {
                  break;
                }
              }
              if (spanEnd > textCol) {
                colLayout.computeRange(textCol, spanEnd, colsScrollable);
                spanLeft = colLayout.getRangeFirst();
                spanRight = colLayout.getRangeLast();
              }
              alignFlags |= 2;
              break;
            }
          default:
            break;
        }
        if (rotation != 0) {
          alignFlags |= Painter.rotationFlags(rotation);
        }
        // The usable width is the span, capped at 30000, less four margins and one space. For a
        // span from 0 to 63, lineX 1 and a 3-pixel space, that is 64 - 4 - 3 = 57.
        int available = (spanRight - spanLeft > 30000 ? 30000 : spanRight - spanLeft) + 1 - lineX * 4 - painter.charWidth(' ');
        int originalLength = formatBuffer.length();
        int originalSpaceCount = formatBuffer.m_nSpaceChars;
        int fillWidth = -1;
        boolean general = formatBuffer.m_bIsGeneral;
        while (true) {
          int pos = 0;
          textExtent.height = 0;
          textExtent.width = 0;
          // Plain unrotated text is measured in segments between the buffer's space characters,
          // recording each one's offset and width. Rotated or rich text is measured by a sizing
          // call to drawFormatted. Each change to the buffer loops back to re-measure, until
          // nothing more changes.
          if (rotation == 0 && runs == null) {
            for (int s = 0; s < formatBuffer.m_nSpaceChars; s++) {
              int spacePos = formatBuffer.m_spaceChars[s].position;
              if (spacePos > pos) {
                painter.measureChars(formatBuffer, pos, spacePos - pos, textExtentTmp);
                formatBuffer.m_spaceChars[s].offset = textExtentTmp.width;
                textExtent.width += textExtentTmp.width;
                textExtent.height = textExtentTmp.height;
              } else {
                formatBuffer.m_spaceChars[s].offset = 0;
              }
              textExtent.width += formatBuffer.m_spaceChars[s].width = painter.charWidth(formatBuffer.m_spaceChars[s].ch);
              pos = formatBuffer.m_spaceChars[s].position;
            }
            if (formatBuffer.length() > pos) {
              painter.measureChars(formatBuffer, pos, formatBuffer.length() - pos, textExtentTmp);
              textExtent.height = textExtentTmp.height;
              textExtent.width += textExtentTmp.width;
            }
            if (textExtent.width > available) {
              // Text in the General format that is too wide is shortened and measured again; once
              // it fits, general is cleared so it is never shortened later.
              if (general && formatBuffer.shrinkGeneralFormattedString()) {
                continue;
              }
            } else {
              general = false;
              if (runs == null) {
                int fillCharWidth = painter.charWidth(formatBuffer.m_cFillChar);
                if (fillCharWidth < 1) {
                  fillCharWidth = 1;
                }
                int fillCount;
                // The fill character is inserted (available - width) / charWidth times. For 57
                // available, width 30 and a 6-pixel fill character, 4 are inserted, and the
                // re-measure then finds room for 0 more.
                if (formatBuffer.m_cFillChar != '\0' && formatBuffer.length() < 255 && (fillCount = (available - textExtent.width) / fillCharWidth) > 0) {
                  formatBuffer.insertFillChar(fillCount);
                  continue;
                }
                // fill alignment repeats the text as long as it fits
                if (drawFormat.fontSize == 4 && formatBuffer.length() != 0 && formatBuffer.length() + originalLength <= 255) {
                  if (fillWidth == -1) {
                    fillWidth = textExtent.width;
                  }
                  if (textExtent.width + fillWidth <= available) {
                    formatBuffer.repeat(0, originalLength);
                    for (int s = 0; s < originalSpaceCount; s++) {
                      formatBuffer.addSpaceChar(formatBuffer.m_spaceChars[s].ch,
                          formatBuffer.m_spaceChars[s].position + (formatBuffer.length() - originalLength));
                    }
                    continue;
                  }
                }
              }
            }
          } else {
            drawFormatted(formatBuffer, scratchRectE, null, alignFlags | 0x200 | 0x800, runs);
            textExtent.width = scratchRectE.getWidth();
            textExtent.height = scratchRectE.getHeight();
            // Rotated or rich text in the General format is shortened when it is as tall as the
            // cell or wider than the space.
            if ((textExtent.height >= scratchRectB.getHeight() || textExtent.width > available) && general
                && formatBuffer.shrinkGeneralFormattedString()) {
              continue;
            }
          }
          break;
        }
        // The rotation field acts as the vertical alignment: 1 centres the text, 2 puts it at the
        // bottom, and anything else at the top.
        switch (drawFormat.rotation) {
          case 1:
            scratchRectC.top = (scratchRectB.top + scratchRectB.bottom) / 2 - textExtent.height / 2;
            // falls through to set the bottom edge
          default:
            scratchRectC.bottom = scratchRectC.top + textExtent.height;
            break;
          case 2:
            scratchRectC.top = scratchRectC.bottom - textExtent.height;
            break;
        }
        int textLeft;
        int textRight;
        switch (alignFlags & 7) {
          case 2:
            // Centring across a span can make the text wider than the span; textLeft and textRight
            // then widen to the text itself.
            if (drawFormat.fontSize == 6) {
              textLeft = spanLeft;
              textRight = spanRight;
              int start = spanLeft + ((spanRight - spanLeft + 1) / 2 - textExtent.width / 2);
              scratchRectC.left = start;
              scratchRectC.right = start + textExtent.width;
              if (scratchRectC.left < textLeft) {
                textLeft = scratchRectC.left;
              }
              if (scratchRectC.right - 1 > textRight) {
                textRight = scratchRectC.right - 1;
              }
              break;
            }
            textLeft = scratchRectC.left = scratchRectC.left + (scratchRectC.right - scratchRectC.left + 1) / 2 - textExtent.width / 2;
            textRight = scratchRectC.right = scratchRectC.left + textExtent.width;
            // Fill alignment covers the whole cell even though the text rectangle is centred.
            if (drawFormat.fontSize == 4) {
              textLeft = scratchRectB.left;
              textRight = scratchRectB.right - 1;
            }
            break;
          case 4:
            textLeft = scratchRectC.left = scratchRectC.right - textExtent.width - lineX * 2;
            textRight = (scratchRectC.right = scratchRectC.left + textExtent.width) - 1;
            break;
          default:
            textLeft = scratchRectC.left += lineX * 2;
            textRight = (scratchRectC.right = scratchRectC.left + textExtent.width) - 1;
            break;
        }
        if (!hyperlink) {
          // A colour from the number format overrides the font's colour, and frozenRowsFlag forces
          // colour 4.
          textColor = frozenRowsFlag ? 4 : formatBuffer.m_bIsColorIndex ? formatBuffer.m_iColor : font.colorIndex;
        }
        // Text that starts right of this cell leaves the cell blank, and painting moves on to the
        // column where the text begins.
        while (textLeft > scratchRectB.right) {
          fillCellBackground(row, col, scratchRectB.left, scratchRectB.top, scratchRectB.right, scratchRectB.bottom, cellFormat);
          borderCache.setCellBorders(col, row, cellFormat.borders);
          if (col == lastCol) {
            break columns;
          }
          col++;
          scratchRectB.left = colLayout.entries[col].start;
          scratchRectB.right = colLayout.entries[col].end;
          colIndex = colLayout.entries[col].index;
          cellFormat = cells[col].format;
        }
        boolean multiLine = isText && formatBuffer.findLineBreak(0) >= 0;
        // Multi-line text is drawn only at its own column.
        if (textRight >= scratchRectB.left && (!multiLine || textCol == colIndex)) {
          // Single-line plain text that fits the cell, or content that is not the cell's own
          // value, is drawn clipped to the cell minus its grid lines.
          if ((textLeft >= scratchRectB.left && textRight <= scratchRectB.right || !isValue) && !multiLine && rotation == 0 && runs == null) {
            fillCellBackground(row, col, scratchRectB.left, scratchRectB.top, scratchRectB.right, scratchRectB.bottom, cellFormat);
            painter.setColor(textColor);
            scratchRectE.set(scratchRectB.left, scratchRectB.top, scratchRectB.right - gridX + 1, scratchRectB.bottom - gridY + 1);
            painter.drawClipped(formatBuffer, scratchRectC, scratchRectE);
          } else if (!isText && (textLeft < spanLeft || textRight > spanRight) && rotation == 0 && runs == null) {
            // a value that does not fit is shown as a row of '#'
            formatBuffer.resetFormat();
            // '#' marks are added until the run plus 4 reaches the cell width, one is dropped if
            // the run minus 4 still reaches it, and the count never exceeds 255. For a 40-pixel
            // cell and 7-pixel marks, six marks (42 pixels) are kept, since 42 - 4 is less than
            // 40.
            while (true) {
              formatBuffer.append('#');
              if (formatBuffer.length() == 255) {
                break;
              }
              int width = painter.textWidth(formatBuffer);
              if (width + 4 < scratchRectB.right - scratchRectB.left) {
                continue;
              }
              if (width - 4 >= scratchRectB.right - scratchRectB.left) {
                formatBuffer.removeLast();
              }
              break;
            }
            fillCellBackground(row, col, scratchRectB.left, scratchRectB.top, scratchRectB.right, scratchRectB.bottom, cellFormat);
            painter.setColor(textColor);
            painter.drawTextAt((scratchRectB.left + scratchRectB.right) / 2 - painter.textWidth(formatBuffer) / 2, scratchRectC.top, true, scratchRectB, formatBuffer);
          } else {
            boolean wrap = drawFormat.wrapped || multiLine || drawFormat.fontSize == 5;
            // Each crossed cell gets its background, has its inner vertical edge cleared and
            // extends the clip D by one cell plus a grid line. This continues while the text
            // reaches past the current cell, has not hit maxCol, is not merged, and the next cell
            // is empty and unmerged. The text is then drawn once inside D, and the loop resumes
            // after the last column used.
            if (!wrap && rotation == 0) {
              // text runs on into the following empty cells
              scratchRectD.set(scratchRectB.left, scratchRectB.top, scratchRectB.right - gridX + 1, scratchRectB.bottom - gridY + 1);
              int spanCol = colIndex;
              AxisEntry nextEntry = null;
              int nextCol = col + 1;
              while (true) {
                fillCellBackground(row, nextCol - 1, scratchRectB.left, scratchRectB.top, scratchRectB.right, scratchRectB.bottom, cellFormat);
                CellState next = null;
                boolean stop = !(textRight > scratchRectB.right && spanCol != maxCol && !drawFormat.merged);
                if (!stop) {
                  if (nextCol < colLayout.visibleCount) {
                    nextEntry = colLayout.entries[nextCol];
                    next = cells[nextCol];
                  } else {
                    next = cellRow.rightOverflow;
                  }
                  if (next != null && next != source && (next.note != null || !next.isEmpty())) {
                    stop = true;
                  }
                }
                if (applyBorders) {
                  borderCache.setCellBorders(nextCol - 1, row, cellFormat.borders);
                }
                // The left edge of a cell the text enters from the left gets no border. Past the
                // first painted column, the text's first cell is where a filled cell cut it, and
                // that edge keeps its line as an edge the text is cut at on the right does.
                if (textLeft < scratchRectB.left && (nextCol - 1 > col || col == firstCol)) {
                  borderCache.verticalStyles[row][nextCol - 1] = (byte) BorderFormat.NONE;
                }
                if (!stop) {
                  scratchRectD.right += gridX;
                  borderCache.verticalStyles[row][nextCol] = (byte) BorderFormat.NONE;
                }
                if (stop || nextCol > lastCol) {
                  break;
                }
                scratchRectB.left = nextEntry.start;
                scratchRectD.right = (scratchRectB.right = nextEntry.end) - gridX + 1;
                // Past the visible row's states, the format comes from the sheet's range format
                // for that column.
                cellFormat = next != null ? next.format : this.sheet.getRangeIterator(rowIndex, nextEntry.index, 0);
                spanCol = nextEntry.index;
                nextCol++;
              }
              painter.setColor(textColor);
              drawFormatted(formatBuffer, scratchRectC, scratchRectD, 0, runs);
              col = nextCol - 1;
              // Reaching the last painted column ends the column loop.
              if (nextCol > lastCol) {
                if (textRight <= scratchRectB.right) {
                  break;
                }
                return;
              }
              continue;
            }
            // Wrapped, rotated or rich text is drawn in the cell with flags 0x20 (middle), 0x40
            // (bottom) or 0x10 (top), plus 0x100 to wrap. The cell is inset by two margins on the
            // left and one on the right.
            fillCellBackground(row, col, scratchRectB.left, scratchRectB.top, scratchRectB.right, scratchRectB.bottom, cellFormat);
            int flags;
            switch (drawFormat.rotation) {
              case 1:
                flags = alignFlags | 0x20;
                break;
              case 2:
                flags = alignFlags | 0x40;
                break;
              default:
                flags = alignFlags | 0x10;
                break;
            }
            painter.setColor(textColor);
            scratchRectC.copyFrom(scratchRectB);
            scratchRectC.left += lineX * 2;
            scratchRectC.right -= lineX;
            if (wrap) {
              flags |= 0x100;
            }
            drawFormatted(formatBuffer, scratchRectC, null, flags, runs);
          }
        } else {
          if (textCol < colIndex) {
            // col-- followed by continue makes the loop handle this same column again.
            col--;
            continue;
          }
          fillCellBackground(row, col, scratchRectB.left, scratchRectB.top, scratchRectB.right, scratchRectB.bottom, cellFormat);
        }
      } else {
        fillCellBackground(row, col, scratchRectB.left, scratchRectB.top, scratchRectB.right, scratchRectB.bottom, cellFormat);
      }
      if (applyBorders) {
        borderCache.setCellBorders(col, row, cellFormat.borders);
      }
    }
    // The row's right edge takes the left border of the column after lastCol.
    markBottomBorder(row, rowIndex, lastCol, colsScrollable);
    // Outlines each non-empty cell: colour 6 for shared cells, 7 for other content and 64
    // otherwise. A merged area is outlined once over its whole rectangle.
    if (layoutInfo.drawCellOutlines) {
      scratchRectA.top++;
      scratchRectA.bottom--;
      for (int col = firstCol; col <= lastCol; col++) {
        scratchRectB.set(colLayout.entries[col].start + 1, scratchRectA.top, colLayout.entries[col].end - 1, scratchRectA.bottom);
        int colIndex = colLayout.entries[col].index;
        CellState state = cells[col];
        if (!state.empty) {
          if (state.note != null) {
            CellRange merged = state.note;
            if (merged.getLastRow() != rowIndex && row != lastRow || merged.getLastCol() != colIndex && col != lastCol) {
              continue;
            }
            mapRect(merged.getFirstRow(), merged.getFirstCol(), merged.getLastRow(), merged.getLastCol(), scratchRectB, rowsScrollable, colsScrollable);
            scratchRectB.left += gridX;
            scratchRectB.top += gridY;
          }
          int color = 64;
          if (state.isShared()) {
            color = 6;
          } else if (!state.isEmpty()) {
            color = 7;
          }
          painter.setPen(1, color);
          painter.moveTo(scratchRectB.left, scratchRectB.top);
          painter.lineTo(scratchRectB.right, scratchRectB.top);
          painter.lineTo(scratchRectB.right, scratchRectB.bottom);
          painter.lineTo(scratchRectB.left, scratchRectB.bottom);
          painter.lineTo(scratchRectB.left, scratchRectB.top);
        }
      }
      return;
    }
  }

  /**
   * Missing cells take the sheet's range format for that position.
   */
  CellFormat2 getCellFormat(int rowIdx, int colIdx) {
    FormulaCell2 cell;
    return (cell = sheet.getCell(rowIdx, colIdx)) != null ? cell.getFormulaRef() : sheet.getRangeIterator(rowIdx, colIdx, 0);
  }

  /**
   * Sets the left edge of the first painted column from the right border of the sheet column
   * before it. Inside a pane, that is the previous visible entry. At a pane's first column, the
   * sheet is scanned leftward past zero-width columns and gives up at column 0. Only a neighbour
   * with a border overwrites the edge.
   */
  void markTopBorder(int visRowIdx, int rowIdx, int visColIdx, boolean scrollable) {
    int col;
    if (visColIdx > (scrollable ? colLayout.entryCount : 0)) {
      col = colLayout.entries[visColIdx - 1].index;
    } else {
      col = colLayout.entries[visColIdx].index;
      do {
        if (col == 0)
          return;
      } while (colMap.getSizeInPixels(--col) == 0);
    }
    com.f1j.paint.Borders border = getCellFormat(rowIdx, col).borders;
    if (border.rightStyle != BorderFormat.NONE) {
      borderCache.verticalStyles[visRowIdx][visColIdx] = border.rightStyle;
      borderCache.verticalColors[visRowIdx][visColIdx] = border.rightColor;
    }
  }

  /**
   * Sets the right edge after visColIdx from the left border of the next sheet column. Past the
   * pane's last entry, the scan skips zero-width columns and gives up at 32767.
   */
  void markBottomBorder(int visRowIdx, int rowIdx, int visColIdx, boolean scrollable) {
    int col;
    if (visColIdx + 1 < (scrollable ? colLayout.visibleCount : colLayout.entryCount)) {
      col = colLayout.entries[visColIdx + 1].index;
    } else {
      col = colLayout.entries[visColIdx].index;
      do {
        if (col == 32767)
          return;
      } while (colMap.getSizeInPixels(++col) == 0);
    }
    com.f1j.paint.Borders border = getCellFormat(rowIdx, col).borders;
    if (border.leftStyle != BorderFormat.NONE) {
      borderCache.verticalStyles[visRowIdx][visColIdx + 1] = border.leftStyle;
      borderCache.verticalColors[visRowIdx][visColIdx + 1] = border.leftColor;
    }
  }

  /**
   * Sets the top edge of the first painted row from the bottom borders of the sheet row above, one
   * slot per column. At a pane's first row, hidden rows are skipped and the search stops at row 0.
   */
  void markLeftBorder(int visRowIdx, int firstVisCol, int lastVisCol, boolean scrollable) {
    int row;
    if (visRowIdx > (scrollable ? rowLayout.entryCount : 0)) {
      row = rowLayout.entries[visRowIdx - 1].index;
    } else {
      row = rowLayout.entries[visRowIdx].index;
      do {
        if (row == 0)
          return;
      } while (rowMap.getSizeInPixels(--row) == 0);
    }
    for (int i = firstVisCol; i <= lastVisCol; ++i) {
      com.f1j.paint.Borders border = getCellFormat(row, colLayout.entries[i].index).borders;
      if (border.bottomStyle != BorderFormat.NONE) {
        borderCache.horizontalStyles[visRowIdx][i] = border.bottomStyle;
        borderCache.horizontalColors[visRowIdx][i] = border.bottomColor;
      }
    }
  }

  /**
   * Sets the bottom edge of the last painted row from the top borders of the next sheet row,
   * skipping hidden rows and stopping at row 1073741823.
   */
  void markRightBorder(int visRowIdx, int firstVisCol, int lastVisCol, boolean scrollable) {
    int row;
    if (visRowIdx + 1 < (scrollable ? rowLayout.visibleCount : rowLayout.entryCount)) {
      row = rowLayout.entries[visRowIdx + 1].index;
    } else {
      row = rowLayout.entries[visRowIdx].index;
      do {
        if (row == 1073741823)
          return;
      } while (rowMap.getSizeInPixels(++row) == 0);
    }
    for (int i = firstVisCol; i <= lastVisCol; ++i) {
      com.f1j.paint.Borders border = getCellFormat(row, colLayout.entries[i].index).borders;
      if (border.topStyle != BorderFormat.NONE) {
        borderCache.horizontalStyles[visRowIdx + 1][i] = border.topStyle;
        borderCache.horizontalColors[visRowIdx + 1][i] = border.topColor;
      }
    }
  }

  /**
   * Paints one pane. A scrolling axis starts after its frozen entries (entryCount), and a fixed
   * axis stops at its last frozen entry, so an empty pane paints nothing.
   */
  void paintRange(int left, int top, int right, int bottom, int firstRow, int lastRow,
                  int firstCol, int lastCol, boolean rowsScrollable, boolean colsScrollable) {
    if (rowsScrollable) {
      if (firstRow < rowLayout.entryCount)
        firstRow = rowLayout.entryCount;
    } else if (lastRow > rowLayout.entryCount - 1) {
      lastRow = rowLayout.entryCount - 1;
    }
    if (colsScrollable) {
      if (firstCol < colLayout.entryCount)
        firstCol = colLayout.entryCount;
    } else if (lastCol > colLayout.entryCount - 1) {
      lastCol = colLayout.entryCount - 1;
    }
    if (firstRow <= lastRow && firstCol <= lastCol) {
      scratchRectF.set(left, top, right + 1, bottom + 1);
      // When isSplit is true the clip grows to hold thicker edge lines. With margin 2 and line
      // width 1, the right edge moves to right + 1 - 2 + 0 + 4 = right + 3. The left moves out by
      // 4 only at column 0 when row headers are not shown.
      if (isSplit()) {
        int m1 = horizontalMargin;
        int m2 = verticalMargin;
        if (firstCol == 0 && !isFrozenRows())
          scratchRectF.left = scratchRectF.left - m1 + (m1 - scaledWidth) / 2 - m1;
        if (firstRow == 0 && !isFrozenCols())
          scratchRectF.top = scratchRectF.top - m2 + (m2 - scaledHeight) / 2 - m2;
        scratchRectF.right = scratchRectF.right - m1 + (m1 - scaledWidth) / 2 + m1 * 2;
        scratchRectF.bottom = scratchRectF.bottom - m2 + (m2 - scaledHeight) / 2 + m2 * 2;
      }
      painter.save();
      // Edges are marked before and after the rows, cells are painted, report frames are marked,
      // and then all borders are drawn. The borders come last so the cell fills cannot cover them.
      if (painter.clip(scratchRectF) != 2) {
        markLeftBorder(firstRow, firstCol, lastCol, rowsScrollable);
        int row = firstRow;
        do {
          paintCells(row, lastRow, firstCol, lastCol, rowsScrollable, colsScrollable);
        } while (!aborted && ++row <= lastRow);
        markRightBorder(lastRow, firstCol, lastCol, rowsScrollable);
        invalidateOverflowBorders();
        borderCache.paint(painter, palette, firstCol, firstRow, lastCol + 1, lastRow + 1);
      }
      painter.restore();
    }
  }

  /**
   * Only in book report mode 1, each framed report range gets a frame of style 5 in colour 75. The
   * visible index of its first and last column and row is found, and an index stays -1 when that
   * edge lies off screen. For visible columns 3, 4, 5, 6 and a range over columns 4 to 5, the
   * first is 1 and the last is 2.
   */
  void invalidateOverflowBorders() {
    if (book.getReportMode() != 1) {
      return;
    }
    int[] visRowIndices = rowLayout.rowIndexes;
    int[] visColIndices = colLayout.rowIndexes;
    int visibleRowCount = rowLayout.visibleCount;
    int visibleColCount = colLayout.visibleCount;
    DataRangeCollection dataRanges = sheet.getDataRangeCollection();
    if (dataRanges != null && visibleRowCount > 0 && visibleColCount > 0) {
      for (int i = 0; i < dataRanges.getSize(); ++i) {
        DataRange dataRange = dataRanges.getDataRange(i);
        if (dataRange.isReportRange() && ((ReportRange) dataRange).hasFrame()) {
          CellRange cellRange = dataRange.getRange();
          int firstVisCol = -1;
          int lastVisCol = -1;
          int j = 0;
          if (visColIndices[0] <= cellRange.getFirstCol()) {
            while (j < visibleColCount) {
              if (visColIndices[j] >= cellRange.getFirstCol()) {
                firstVisCol = j;
                break;
              }
              ++j;
            }
          }
          if (visColIndices[0] <= cellRange.getLastCol()) {
            while (j < visibleColCount) {
              if (visColIndices[j] > cellRange.getLastCol() && j > 0) {
                lastVisCol = j - 1;
                break;
              }
              ++j;
            }
          }
          int firstVisRow = -1;
          int lastVisRow = -1;
          j = 0;
          if (visRowIndices[0] <= cellRange.getFirstRow()) {
            while (j < visibleRowCount) {
              if (visRowIndices[j] >= cellRange.getFirstRow()) {
                firstVisRow = j;
                break;
              }
              ++j;
            }
          }
          if (visRowIndices[0] <= cellRange.getLastRow()) {
            while (j < visibleRowCount) {
              if (visRowIndices[j] > cellRange.getLastRow() && j > 0) {
                lastVisRow = j - 1;
                break;
              }
              ++j;
            }
          }
          // A missing row bound makes the vertical frame lines run over all visible rows, and only
          // ranges that overlap the visible rows are marked.
          if ((firstVisCol >= 0 || lastVisCol >= 0) && visRowIndices[0] <= cellRange.getLastRow() &&
                  visRowIndices[visibleRowCount - 1] >= cellRange.getFirstRow()) {
            markVerticalEdges(firstVisCol, lastVisCol, firstVisRow < 0 ? 0 : firstVisRow, lastVisRow < 0 ? visibleRowCount - 1 : lastVisRow);
          }
          if ((firstVisRow >= 0 || lastVisRow >= 0) && visColIndices[0] <= cellRange.getLastCol() &&
                  visColIndices[visibleColCount - 1] >= cellRange.getFirstCol()) {
            markHorizontalEdges(firstVisRow, lastVisRow, firstVisCol < 0 ? 0 : firstVisCol, lastVisCol < 0 ? visibleColCount - 1 : lastVisCol);
          }
        }
      }
      return;
    }
  }

  /**
   * Sets the left frame on slot leftVis and the right frame on slot rightVis + 1 in each row from
   * start to end; a negative index leaves that side alone.
   */
  void markVerticalEdges(int leftVis, int rightVis, int start, int end) {
    for (int i = start; i <= end; ++i) {
      int[] styles = borderCache.verticalStyles[i];
      int[] colors = borderCache.verticalColors[i];
      if (leftVis >= 0) {
        styles[leftVis] = 5;
        colors[leftVis] = 75;
      }
      if (rightVis >= 0) {
        styles[rightVis + 1] = 5;
        colors[rightVis + 1] = 75;
      }
    }
  }

  /**
   * Marks the top frame at row slot topVis and the bottom frame at bottomVis + 1, across columns
   * start to end.
   */
  void markHorizontalEdges(int topVis, int bottomVis, int start, int end) {
    if (topVis >= 0) {
      int[] styles = borderCache.horizontalStyles[topVis];
      int[] colors = borderCache.horizontalColors[topVis];
      for (int i = start; i <= end; ++i) {
        styles[i] = 5;
        colors[i] = 75;
      }
    }
    if (bottomVis >= 0) {
      int[] styles = borderCache.horizontalStyles[bottomVis + 1];
      int[] colors = borderCache.horizontalColors[bottomVis + 1];
      for (int i = start; i <= end; ++i) {
        styles[i] = 5;
        colors[i] = 75;
      }
      return;
    }
  }

  /**
   * Replaces the per-cell state grid with the sheet's, built for the currently visible row and
   * column indexes.
   */
  void refreshShapes() {
    shapeList = sheet.filterRange(shapeList, rowLayout.rowIndexes, colLayout.rowIndexes,
        isFrozenRows(), isFrozenCols(), viewInfo.isShowFormulas());
  }

  /**
   * Draws outline bracket lines two pixels thick: colour 67 on the outer pixel and 71 on the inner
   * one. A line along the width is drawn only when w > 2. In the horizontal style, a box wider
   * than tall gets a top line and a right-end tick, and otherwise a bottom tick and a left line.
   * The other style always draws a top line and a left line.
   */
  void drawBox(int x, int y, int w, int h, boolean horizontal) {
    if (horizontal) {
      if (w > h) {
        if (w > 2) {
          painter.fillRect(x, y, w, 1, 67);
          painter.fillRect(x, y + 1, w, 1, 71);
          ++y;
          --h;
        }
        if (h > 0) {
          painter.fillRect(x + w - 1, y, 1, h, 67);
          painter.fillRect(x + w - 2, y, 1, h, 71);
        }
      } else {
        if (w > 2) {
          painter.fillRect(x, y + h - 1, w, 1, 67);
          painter.fillRect(x, y + h - 2, w, 1, 71);
          --h;
        }
        if (h > 0) {
          painter.fillRect(x, y, 1, h, 67);
          painter.fillRect(x + 1, y, 1, h, 71);
        }
      }
    } else {
      if (w > 2) {
        painter.fillRect(x, y, w, 1, 67);
        painter.fillRect(x, y + 1, w, 1, 71);
        ++y;
        --h;
      }
      if (h > 0) {
        painter.fillRect(x, y, 1, h, 67);
        painter.fillRect(x + 1, y, 1, h, 71);
      }
    }
  }

  /**
   * Button 0 shows a small dot for entries at a level above 0. Any other button is a 13-pixel
   * header-style box with the marks named below.
   */
  void drawHeaderCorner(int x, int y, AxisEntry entry, CellFormat2 format) {
    int centerX = x + 6 - 1;
    int centerY = y + 6 - 1;
    if (entry.button == 0) {
      if (entry.level > 0) {
        painter.fillRect(centerX - 1, centerY - 1, 3, 3, 67);
        painter.fillRect(centerX, centerY, 2, 2, 71);
      }
    } else {
      formatBuffer.clear();
      drawTextRow(format, formatBuffer, x, y, x + 13 - 1, y + 13 - 1, true, false);
      // button 1 shows a minus sign, button 2 a plus sign
      switch (entry.button) {
      case 1:
        break;
      case 2:
        painter.fillRect(centerX, centerY - 2, 2, 6, 3);
        break;
      default:
        return;
      }
      painter.fillRect(centerX - 2, centerY, 6, 2, 3);
    }
  }

  /**
   * Draws outline brackets for each level, deepest first, and the level buttons when drawText is
   * set. Levels sit 13 pixels apart in the outline strip. The font size is divided by the zoom so
   * applyFont restores it: at zoom 200, (14000 + 100) / 200 = 70, drawn at 200% as 140.
   */
  void drawHeaders(boolean isRowHeader, boolean drawText, int firstRow, int lastRow) {
    CellFormat2 headerFormat = isRowHeader ? sheet.getRowHeaderFormat() : sheet.getColHeaderFormat();
    AxisLayout layout = isRowHeader ? rowLayout : colLayout;
    OutlineInfo outline = isRowHeader ? ((SheetImpl) sheet).rowOutlines : ((SheetImpl) sheet).colOutlines;
    Font2 font = DrawContext.defaultFont;
    if (zoomPercent != 100) {
      font = new Font2(font.name, (font.size * 100 + zoomPercent / 2) / zoomPercent, font.bold, font.italic);
    }
    applyFont(font);
    painter.setColor(3);
    int y = (rowLayout.beginPixel + rowLayout.fixedEnd) / 2 - 6;
    int x = (colLayout.beginPixel + colLayout.fixedEnd) / 2 - 6;
    int level = isRowHeader ? colLayout.outlineLevels : rowLayout.outlineLevels;
    while (--level >= 0) {
      if (isRowHeader)
        x = colLayout.outlineStart + 2 + level * 13;
      else
        y = rowLayout.outlineStart + 2 + level * 13;
      if (firstRow <= lastRow) {
        AxisEntry first = layout.entries[firstRow];
        // With summaries below, the scan first checks whether the first visible entry lies inside
        // a group of exactly this level, so a bracket opened above the view continues. A bracket
        // opens at an entry of this level followed by a deeper group and closes when the following
        // level drops back or the view ends. A closed end gets an 8-pixel tick and stops 2 pixels
        // short.
        if (outline.summaryBelow) {
          boolean open = false;
          int start = first.start;
          if (first.level > level) {
            int group;
            OutlineGroup outlineGroup;
            for (int index = first.index; (group = outline.findGroup(index)) >= 0; index = outlineGroup.start) {
              outlineGroup = outline.getGroup(group);
              if (outlineGroup.level <= level) {
                if (outlineGroup.level == level) {
                  open = true;
                }
                break;
              }
            }
          }
          for (int i = firstRow; i <= lastRow; i++) {
            AxisEntry entry = layout.entries[i];
            int entryLevel = entry.level;
            int next = outline.findNextGroup(entry.index);
            if (next <= outline.lastGroup)
              entryLevel = outline.getGroupLevel(next);
            if (!open && entry.level == level && entryLevel > level) {
              open = true;
              start = (entry.start + entry.end) / 2;
            }
            if ((entryLevel <= level || i == lastRow) && open) {
              int width = 0;
              int height = 0;
              int boxX = x + 2;
              int boxY = y + 2;
              if (isRowHeader) {
                boxY = start;
                int end = entry.end;
                if (entryLevel <= level) {
                  width = 8;
                  end = entry.end - 2;
                }
                height = end - boxY + 1;
              } else {
                boxX = start;
                int end = entry.end;
                if (entryLevel <= level) {
                  height = 8;
                  end = entry.end - 2;
                }
                width = end - boxX + 1;
              }
              drawBox(boxX, boxY, width, height, true);
              open = false;
            }
          }
        } else {
          // With summaries above, a bracket opens at the first deeper entry and closes at an entry
          // of this level or at the last visible entry. It is drawn only if the following groups
          // lead back to this level, and it gets a start tick when its group begins at or above
          // this level.
          boolean open = first.level > level;
          int group = outline.findGroup(first.index);
          boolean bracket = group >= 0 && outline.getGroupLevel(group) <= level;
          int start = first.start;
          for (int i = firstRow; i <= lastRow; i++) {
            AxisEntry entry = layout.entries[i];
            if (!open && entry.level > level) {
              open = true;
              bracket = true;
              start = entry.start;
            }
            if ((entry.level == level || i == lastRow) && open) {
              int width = 0;
              int height = 0;
              int boxX = x + 2;
              int boxY = y + 2;
              int entryLevel = entry.level;
              int index = entry.index;
              int next;
              OutlineGroup outlineGroup;
              for (; entryLevel > level && (next = outline.findNextGroup(index)) <= outline.lastGroup; entryLevel = outlineGroup.level, index = outlineGroup.end) {
                outlineGroup = outline.getGroup(next);
              }
              if (entryLevel == level) {
                if (isRowHeader) {
                  boxY = start;
                  if (bracket)
                    width = 8;
                  height = (entry.level == level ? (entry.start + entry.end) / 2 : entry.end) - boxY + 1;
                } else {
                  boxX = start;
                  if (bracket)
                    height = 8;
                  width = (entry.level == level ? (entry.start + entry.end) / 2 : entry.end) - boxX + 1;
                }
                drawBox(boxX, boxY, width, height, false);
              }
              open = false;
            }
          }
        }
      }
      if (drawText) {
        formatBuffer.clear();
        VersionInfo.formatRowName(level, formatBuffer);
        drawTextRow(headerFormat, formatBuffer, x, y, x + 13 - 2, y + 13 - 2, true, false);
      }
    }
  }

  /**
   * Paints everything in the clip: outside area, outline strips, corner, headers, cells and then
   * objects. Layout and objects are flushed first with all three flag bits. Visible entries are
   * trimmed to those the clip touches, and borderCache gets two extra slots per axis for the far
   * edges. Nothing is painted while hasObjects is set.
   */
  void paintSheet(int clipX, int clipY, int clipW, int clipH) {
    if (hasObjects)
      return;

    invalidateFlagged(7);
    refreshShapes();

    int clipRight = clipX + clipW;
    int clipBottom = clipY + clipH;
    if (!isSplit() && !hasObjects) {
      if (colLayout.lastPixel + 1 < clipRect.right) {
        painter.fillRect(colLayout.lastPixel + 1, clipRect.top, clipRect.right - colLayout.lastPixel, clipRect.bottom - clipRect.top + 1, viewInfo.getOutsideColor());
      }
      if (rowLayout.lastPixel + 1 < clipRect.bottom) {
        painter.fillRect(clipRect.left, rowLayout.lastPixel + 1, colLayout.lastPixel - clipRect.left + 3, clipRect.bottom - rowLayout.lastPixel, viewInfo.getOutsideColor());
      }
    }

    boolean showRowOutline = colLayout.outlineLevels > 0 && clipX < colLayout.outlineEnd;
    boolean showColOutline = rowLayout.outlineLevels > 0 && clipY < rowLayout.outlineEnd;
    boolean showRowHeaders = isFrozenRows() && clipX <= colLayout.fixedEnd;
    boolean showColHeaders = isFrozenCols() && clipY <= rowLayout.fixedEnd;
    int firstRowIdx = 0;
    int firstColIdx = 0;
    int lastRowIdx = rowLayout.visibleCount - 1;
    int lastColIdx = colLayout.visibleCount - 1;
    borderCache.allocate(lastColIdx + 2, lastRowIdx + 2);
    for (; firstRowIdx <= lastRowIdx && clipY > rowLayout.entries[firstRowIdx].end; firstRowIdx++) {}
    for (; lastRowIdx >= firstRowIdx && clipBottom <= rowLayout.entries[lastRowIdx].start; lastRowIdx--) {}
    for (; firstColIdx <= lastColIdx && clipX > colLayout.entries[firstColIdx].end; firstColIdx++) {}
    for (; lastColIdx >= firstColIdx && clipRight <= colLayout.entries[lastColIdx].start; lastColIdx--) {}
    int lineX = horizontalMargin;
    int lineY = verticalMargin;
    int rowHeaderBottom = rowLayout.fixedEnd;
    int colHeaderRight = colLayout.fixedEnd;
    if (!hasObjects) {
      if (showRowOutline) {
        painter.fillRect(colLayout.outlineStart, rowLayout.outlineStart, colLayout.outlineEnd - colLayout.outlineStart - 1, rowLayout.viewportEnd - rowLayout.outlineStart + 1, 2);
        painter.fillRect(colLayout.outlineEnd - 1, rowLayout.outlineStart, 1, rowLayout.viewportEnd - rowLayout.outlineStart + 1, 72);
        painter.fillRect(colLayout.outlineStart, rowLayout.fixedEnd, colLayout.outlineEnd - colLayout.outlineStart, 1, 72);
      }
      if (showColOutline) {
        painter.fillRect(colLayout.outlineEnd, rowLayout.outlineStart, colLayout.viewportEnd - colLayout.outlineEnd + 1, rowLayout.outlineEnd - rowLayout.outlineStart - 1, 2);
        painter.fillRect(colLayout.outlineStart, rowLayout.outlineEnd - 1, colLayout.viewportEnd - colLayout.outlineStart + 1, 1, 72);
        painter.fillRect(colLayout.fixedEnd, rowLayout.outlineStart, 1, rowLayout.outlineEnd - rowLayout.outlineStart, 72);
      }
      if (showColHeaders && showRowHeaders) {
        formatBuffer.clear();
        CellFormat2 cornerFormat = sheet.getCornerFormat();
        String topLeftText = sheet.getTopLeftText();
        if (topLeftText != null) {
          formatBuffer.setText(topLeftText);
          Font2 font = cornerFormat.fill;
          applyFont(font);
          painter.setColor(frozenRowsFlag ? 4 : font.colorIndex);
        }
        drawTextRow(cornerFormat, formatBuffer, colLayout.beginPixel, rowLayout.beginPixel, colHeaderRight,
            rowHeaderBottom, viewInfo.isFlatHeaders(), true);
      }
      // Header edges shift by half the difference between margin and line width so they line up
      // with the grid lines; the first header keeps its left or top edge.
      int offsetX = (lineX - scaledWidth) / 2;
      int offsetY = (lineY - scaledHeight) / 2;
      if (showColOutline) {
        drawHeaders(false, showRowHeaders, firstColIdx, lastColIdx);
      }
      if (showRowOutline) {
        drawHeaders(true, showColHeaders, firstRowIdx, lastRowIdx);
      }
      if (showColHeaders | showColOutline) {
        CellFormat2 colFormat = sheet.getColHeaderFormat();
        if (showColHeaders) {
          Font2 font = colFormat.fill;
          applyFont(font);
          painter.setColor(frozenRowsFlag ? 4 : font.colorIndex);
        }
        for (int i = firstColIdx; i <= lastColIdx; i++) {
          AxisEntry entry = colLayout.entries[i];
          scratchRectH.set(entry.start, rowLayout.beginPixel, entry.end, rowLayout.fixedEnd);
          int right = entry.end + offsetX;
          if (i != 0) {
            scratchRectH.left += offsetX;
          }
          if (showColHeaders) {
            String colText = sheet.getColText(entry.index);
            if (colText != null) {
              formatBuffer.setText(colText);
            } else {
              formatBuffer.clear();
              VersionInfo.formatColumnName(entry.index, formatBuffer);
            }
            drawTextRow(colFormat, formatBuffer, scratchRectH.left, scratchRectH.top, right, rowHeaderBottom,
                viewInfo.isFlatHeaders(), true);
          }
          if (showColOutline) {
            drawHeaderCorner((scratchRectH.left + scratchRectH.right) / 2 - 6, rowLayout.outlineStart + 2 + entry.level * 13, entry, colFormat);
          }
        }
      }
      if (showRowHeaders | showRowOutline) {
        CellFormat2 rowFormat = sheet.getRowHeaderFormat();
        if (showRowHeaders) {
          Font2 font = rowFormat.fill;
          applyFont(font);
          painter.setColor(frozenRowsFlag ? 4 : font.colorIndex);
        }
        for (int i = firstRowIdx; i <= lastRowIdx; i++) {
          if (aborted)
            return;
          AxisEntry entry = rowLayout.entries[i];
          scratchRectH.set(colLayout.beginPixel, entry.start, colLayout.fixedEnd, entry.end);
          int bottom = entry.end + offsetY;
          if (i != 0) {
            scratchRectH.top += offsetY;
          }
          if (showRowHeaders) {
            String rowText = sheet.getRowText(entry.index);
            if (rowText != null) {
              formatBuffer.setText(rowText);
            } else {
              formatBuffer.clear();
              VersionInfo.formatRowName(entry.index, formatBuffer);
            }
            drawTextRow(rowFormat, formatBuffer, scratchRectH.left, scratchRectH.top, colHeaderRight, bottom, viewInfo.isFlatHeaders(), true);
          }
          if (showRowOutline) {
            drawHeaderCorner(colLayout.outlineStart + 2 + entry.level * 13, (scratchRectH.top + scratchRectH.bottom) / 2 - 6, entry, rowFormat);
          }
        }
      }
    }
    if (firstColIdx <= lastColIdx && firstRowIdx <= lastRowIdx) {
      int left = colLayout.entries[firstColIdx].start;
      int right = colLayout.entries[lastColIdx].end;
      int top = rowLayout.entries[firstRowIdx].start;
      int bottom = rowLayout.entries[lastRowIdx].end;
      if (!hasObjects) {
        if (!isSplit() || !frozenRowsFlag && viewInfo.getBackgroundColor() != 1) {
          painter.fillRect(left, top, right - left + 1, bottom - top + 1, viewInfo.getBackgroundColor());
        }
        boolean mirror = isMirrored();
        int lineStyle = isSplit() ? 65 : 66;
        // When mirrored, gridline slots get the negative -GRIDLINE style, which fillCellBackground
        // clears under filled cells. Entries marked skipGridline get style 0.
        short borderFmt = mirror ? (short) -BorderFormat.GRIDLINE : BorderFormat.NONE;
        for (int i = firstColIdx; i <= lastColIdx + 1; i++) {
          borderCache.setVerticalGridlines(i, firstRowIdx, lastRowIdx, i == 0 ? colLayout.entries[0].start - 1 : colLayout.entries[i - 1].end, borderFmt,
              i > 0 && colLayout.entries[i - 1].skipGridline ? 0 : lineStyle);
        }
        for (int i = firstRowIdx; i <= lastRowIdx + 1; i++) {
          borderCache.setHorizontalGridlines(i, firstColIdx, lastColIdx, i == 0 ? rowLayout.entries[0].start - 1 : rowLayout.entries[i - 1].end, borderFmt,
              i > 0 && rowLayout.entries[i - 1].skipGridline ? 0 : lineStyle);
        }
        // The four panes are fixed rows with fixed columns, fixed rows with scrolling columns,
        // scrolling rows with fixed columns, and scrolling in both. Each one is clipped to its own
        // pixel box, with endPixel dividing frozen from scrolling.
        paintRange(colLayout.fixedEnd + 1, rowLayout.fixedEnd + 1, colLayout.endPixel, rowLayout.endPixel, firstRowIdx, lastRowIdx, firstColIdx, lastColIdx, false, false);
        paintRange(colLayout.endPixel + 1, rowLayout.fixedEnd + 1, colLayout.lastPixel, rowLayout.endPixel, firstRowIdx, lastRowIdx, firstColIdx, lastColIdx, false, true);
        paintRange(colLayout.fixedEnd + 1, rowLayout.endPixel + 1, colLayout.endPixel, rowLayout.lastPixel, firstRowIdx, lastRowIdx, firstColIdx, lastColIdx, true, false);
        paintRange(colLayout.endPixel + 1, rowLayout.endPixel + 1, colLayout.lastPixel, rowLayout.lastPixel, firstRowIdx, lastRowIdx, firstColIdx, lastColIdx, true, true);
      } else if (!isSplit() || !frozenRowsFlag && viewInfo.getBackgroundColor() != 1) {
        painter.fillRect(clipX, clipY, clipW, clipH, viewInfo.getBackgroundColor());
      }
      // Objects are drawn after the cells, only when isSplit is true. Each is translated to its
      // node's origin, clipped to the scrolling area and drawn at the zoom scale, and the
      // painter's scale and origin are restored after each one.
      if (isSplit() && overlays != null) {
        painter.save();
        painter.clipRect(colLayout.endPixel + 1, rowLayout.endPixel + 1, colLayout.lastPixel + 1, rowLayout.lastPixel + 1);
        for (ControlNode node = overlays; node != null && !aborted; node = node.previous) {
          painter.translate(node.bounds.left, node.bounds.top);
          scratchRectG.setLocation(-node.bounds.left, -node.bounds.top);
          int scale = painter.getScale();
          painter.setScale(zoomPercent);
          node.object.draw(this, node, node.bounds.getWidth(), node.bounds.getHeight(), scratchRectG);
          painter.setScale(scale);
          painter.translate(-node.bounds.left, -node.bounds.top);
        }
        painter.restore();
        return;
      }
    }
  }

  /**
   * Draws a header-style box and its text. A pattern-filled cell is filled with its pattern when
   * fill is set. Otherwise a bevel is drawn: light 67 on the top and left unless flat, dark 72 on
   * the bottom and right, and face 2. When isSplit is true, margin-thick lines in colour 4 go on
   * the bottom and right instead. Text is centred for alignment codes 0, 2, 4 and 6, put right for
   * 3 and left otherwise, and wraps if the format wraps or the text has a line break.
   */
  void drawTextRow(CellFormat2 cellFormat, TextBuffer textBuffer, int left, int top, int right, int bottom,
                   boolean flat, boolean fill) {
    if (fill && cellFormat.alignment != 0 && !frozenRowsFlag) {
      fillRect(left, top, right, bottom, cellFormat);
    } else if (!isSplit()) {
      if (!flat) {
        painter.fillRect(left, top, right - left, 1, 67);
        painter.fillRect(left, top, 1, bottom - top, 67);
      }
      painter.fillRect(left, bottom, right - left + 1, 1, 72);
      painter.fillRect(right, top, 1, bottom - top, 72);
      if (!flat) {
        left++;
        top++;
      }
      right--;
      bottom--;
      painter.fillRect(left, top, right - left + 1, bottom - top + 1, 2);
    } else {
      int marginX = horizontalMargin;
      int marginY = verticalMargin;
      painter.fillRect(left, bottom - marginY + 1, right - left + 1, marginY, 4);
      painter.fillRect(right - marginX + 1, top, marginX, bottom - top - marginY + 1, 4);
      right -= marginX;
      bottom -= marginY;
    }

    if (fill) {
      cellFormat.borders.paint(painter, left, top, right, bottom, true, true);
    }
    if (textBuffer.length() > 0) {
      int align = 1;
      switch (cellFormat.fontSize) {
        case 0:
        case 2:
        case 4:
        case 6:
          align = 2;
          break;
        case 3:
          align = 4;
          break;
        default:
          break;
      }
      int flags;
      switch (cellFormat.rotation) {
        case 1:
          flags = align | 0x20;
          break;
        case 2:
          flags = align | 0x40;
          break;
        default:
          flags = align | 0x10;
          break;
      }
      if (cellFormat.wrapped || textBuffer.findLineBreak(0) != -1) {
        flags |= 0x100;
      }
      if (flat) {
        left++;
        top++;
      }
      scratchRectI.set(left, top, right, bottom);
      painter.drawText(textBuffer, scratchRectI, flags);
    }
  }

  /**
   * Only patterned cells paint. An unmerged one also clears any negative gridline style on its
   * four edges, so gridlines do not show through the fill. The fill starts one grid line early: at
   * left 100 and line width 1, it covers from 99 to right.
   */
  void fillCellBackground(int visRow, int visCol, int left, int top, int right, int bottom,
                          CellFormat2 cellFormat) {
    if (cellFormat.alignment != 0) {
      if (!cellFormat.merged) {
        if (borderCache.verticalStyles[visRow][visCol] < 0) {
          borderCache.verticalStyles[visRow][visCol] = (byte) BorderFormat.NONE;
        }
        if (borderCache.horizontalStyles[visRow][visCol] < 0) {
          borderCache.horizontalStyles[visRow][visCol] = (byte) BorderFormat.NONE;
        }
        if (borderCache.verticalStyles[visRow][visCol + 1] < 0) {
          borderCache.verticalStyles[visRow][visCol + 1] = (byte) BorderFormat.NONE;
        }
        if (borderCache.horizontalStyles[visRow + 1][visCol] < 0) {
          borderCache.horizontalStyles[visRow + 1][visCol] = (byte) BorderFormat.NONE;
        }
      }
      if (!frozenRowsFlag) {
        painter.setPattern(cellFormat.alignment, cellFormat.fillColor, cellFormat.patternColor);
        int x = left - scaledWidth;
        int y = top - scaledHeight;
        painter.fillPattern(x, y, right - x + 1, bottom - y + 1);
      }
    }
  }

  /**
   * Paints the format's pattern, or the view's background colour when there is none; nothing is
   * drawn while frozenRowsFlag is set.
   */
  void fillRect(int left, int top, int right, int bottom, CellFormat2 cellFormat) {
    int width = right - left + 1;
    int height = bottom - top + 1;
    if (!frozenRowsFlag) {
      if (cellFormat.alignment != 0) {
        painter.setPattern(cellFormat.alignment, cellFormat.fillColor, cellFormat.patternColor);
        painter.fillPattern(left, top, width, height);
      } else {
        painter.fillRect(left, top, width, height, viewInfo.getBackgroundColor());
      }
    }
  }

  boolean hasPendingUpdates() {
    return rowLayout.needsLayout() || colLayout.needsLayout() || isDirty();
  }

  /**
   * Uses the same bit meanings as invalidateFlagged, so a caller can test before flushing.
   */
  boolean needsRepaint(int flags) {
    return rowLayout.needsLayout() && (flags & 1) != 0 || colLayout.needsLayout() && (flags & 2) != 0 || isDirty() && (flags & 4) != 0;
  }

  void flushUpdates() {
    if (isDirty()) {
      refreshObjects();
    }
  }

  void markDirty() {
    objectsDirty = true;
  }

  boolean isDirty() {
    return objectsDirty;
  }

  ControlNode findNode(GRObject object) {
    return findOverlayFor(object);
  }

  ControlNode findOverlayFor(GRObject object) {
    return findObjectOverlay(overlays, object);
  }

  /**
   * Bounds right and bottom are one past the last pixel, and setObjectBounds takes inclusive
   * edges.
   */
  void setObjectBoundsFrom(AnchorWriter anchor, Bounds bounds) {
    setObjectBounds(anchor, bounds.left, bounds.top, bounds.right - 1, bounds.bottom - 1);
  }

  void invalidateLayout() {
    // a pending scroll (setTopRow, showCell) keeps its target
    colLayout.ensureLayout();
    rowLayout.ensureLayout();
  }

  boolean isMirrored() {
    return mirrored;
  }

  boolean isFrozenRows() {
    return frozenRowsPane;
  }

  boolean isFrozenCols() {
    return frozenColsFlag;
  }

  /**
   * Follows the row layout's print mode, which selects scaled line widths and margins throughout.
   */
  boolean isSplit() {
    return rowLayout.isPrintMode();
  }

  void clearOverlays() {
    disposeOverlays(overlays);
    overlays = null;
  }

  /**
   * next is read before detaching, so the walk continues whatever detach does to the node.
   */
  void disposeOverlays(ControlNode node) {
    while (node != null) {
      ControlNode next = node.previous;
      node.detach();
      node.object.removeLink(node);
      node = next;
    }
  }

  /**
   * Columns are computed only if the rows succeed, and out is written only when both do.
   */
  boolean computeVisibleRange(int row, int col, int lastRow, int lastCol, Bounds out, boolean peekRow, boolean peekCol) {
    if (rowLayout.computeSpan(row, lastRow, peekRow) && colLayout.computeSpan(col, lastCol, peekCol)) {
      out.set(colLayout.rangeStart, rowLayout.rangeStart, colLayout.rangeEnd, rowLayout.rangeEnd);
      return true;
    }
    return false;
  }

  /**
   * Returns the corner box where the header row and header column meet; true when it has area.
   */
  boolean getVisibleCells(Bounds out) {
    out.left = colLayout.beginPixel;
    out.right = colLayout.fixedEnd;
    out.top = rowLayout.beginPixel;
    out.bottom = rowLayout.fixedEnd;
    return out.right > out.left && out.bottom > out.top;
  }

  /**
   * The row header strip: the header column's width, from the header row's bottom to the last row
   * pixel.
   */
  boolean getVisibleRowsCols(Bounds out) {
    out.left = colLayout.beginPixel;
    out.right = colLayout.fixedEnd;
    out.top = rowLayout.fixedEnd;
    out.bottom = rowLayout.lastPixel;
    return out.right > out.left && out.bottom > out.top;
  }

  /**
   * The column header strip: from the header column's right edge to the last column pixel, across
   * the header row's height.
   */
  boolean getVisibleColsRows(Bounds out) {
    out.left = colLayout.fixedEnd;
    out.right = colLayout.lastPixel;
    out.top = rowLayout.beginPixel;
    out.bottom = rowLayout.fixedEnd;
    return out.right > out.left && out.bottom > out.top;
  }

  /**
   * Hit-tests the row then the column into the same CellPoint.
   */
  void scrollTo(int col, int row, CellPoint state, boolean peekRow, boolean peekCol) {
    rowLayout.hitTest(row, state, peekRow);
    colLayout.hitTest(col, state, peekCol);
  }

  public AxisSizer getColMap() {
    return colMap;
  }

  /**
   * True only when the shown rows stay within 0xFFFF and the shown columns within 0xFF.
   */
  boolean canUseCompactLayout() {
    return rowLayout.lastIndex <= 0xffff && colLayout.lastIndex <= 0xff;
  }
}
