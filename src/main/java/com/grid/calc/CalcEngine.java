package com.grid.calc;

import com.f1j.paint.Bounds;
import com.f1j.paint.Rgn;
import com.f1j.spreadsheet.AnchorWriter;
import com.f1j.spreadsheet.BookImpl;
import com.f1j.spreadsheet.Cache;
import com.f1j.spreadsheet.CachedRange;
import com.f1j.spreadsheet.CellFormat2;
import com.f1j.spreadsheet.CellRange;
import com.f1j.spreadsheet.ConditionalFormat;
import com.f1j.spreadsheet.ConditionalFormatSet;
import com.f1j.spreadsheet.DefinedName;
import com.f1j.spreadsheet.EvalResult;
import com.f1j.spreadsheet.FixupContext;
import com.f1j.spreadsheet.FormulaCell2;
import com.f1j.spreadsheet.FormulaCellContainer;
import com.f1j.spreadsheet.FormulaCellIterator;
import com.f1j.spreadsheet.FormulaContainer;
import com.f1j.spreadsheet.GRObject;
import com.f1j.spreadsheet.NameExpression;
import com.f1j.spreadsheet.NameSource;
import com.f1j.spreadsheet.GRObjectIterator;
import com.f1j.spreadsheet.Reader2;
import com.f1j.spreadsheet.RelatedBooks;
import com.f1j.spreadsheet.SheetImpl;
import com.f1j.spreadsheet.TextSerializable;
import com.f1j.spreadsheet.VirtualReference;
import com.f1j.spreadsheet.Writer;
import com.calnodor.util.BasicLocaleInfo;
import com.calnodor.util.Cell;
import com.calnodor.util.F1Exception;
import com.calnodor.util.Group;
import com.calnodor.util.IndexObj;
import com.calnodor.util.IndexObjList;
import com.calnodor.util.Obj;
import com.calnodor.util.StringParser;
import com.calnodor.util.TextBuffer;
import com.calnodor.util.ThreadPool;
import com.calnodor.util.WeightTableBase;

public class CalcEngine extends Base implements com.f1j.spreadsheet.CalcEngine, Runnable
{
  /**
   * Raised when externalBooks gains an entry or an entry gains a referencing book, and through
   * invalidateSupBooks; checkSupBooks then calls rebuildSupBooks, which clears it at its end.
   */
  boolean supBooksDirty;
  /**
   * Each of these three flags marks one family of shared keys as out of step with its sources; the
   * matching check method re-resolves the keys through runCopy, but not while inDataExtensionFixup
   * is set, so the flag stays raised until that ends.
   */
  boolean sharedFieldsDirty;
  boolean sharedGroupingsDirty;
  boolean sharedVirtualNamesDirty;
  /**
   * Keeps scheduleGC from queuing more than once; runGc clears it only at the end of a full pass,
   * so a pass interrupted partway stays scheduled.
   */
  boolean gcScheduled;
  /**
   * True between beginDataExtensionFixup and endDataExtensionFixup.
   */
  boolean inDataExtensionFixup = false;
  /**
   * Non-null only during a virtual reference resolution session; checkRecalc, checkInvokeLater,
   * checkGC and runGc hold back while it is set.
   */
  CalcEngineCallback virtualRefResolver = null;
  NameSource dataExtFieldSource = null;
  NameSource fieldSource = null;
  NameSource groupSource = null;
  public Group group;
  CellReference scratchRecord;
  /**
   * taskQueued tells requestRun the engine is already in the pool's queue; rerunRequested and
   * retryPending, guarded by this object's monitor, let run schedule one retry after an interrupt
   * and drop it when a newer request has already queued the engine.
   */
  private boolean taskQueued;
  private boolean rerunRequested;
  private boolean retryPending;
  /**
   * Created lazily by getCellIterator and discarded by runGc; fixup and fixupRef also read its
   * book and sheet as the home of references that carry no external part.
   */
  FormulaCellIterator cellIterator;
  EvalContext evalContext;
  FormulaCell lastCell;
  FormulaCell lastFormulaCell;
  Cache cache;
  IndexObjList externalBooks;
  boolean reserved;
  IndexObjList externalRefs;
  IndexObjList sharedFieldSources;
  IndexObjList sharedFieldKeys;
  IndexObjList sharedGroupKeys;
  IndexObjList sharedNameKeys;
  IndexObjList sharedGroupingSources;
  IndexObjList virtualNameSources;
  IndexObjList virtualRefs;
  /**
   * Interns formulas so that rewritten formulas that are equal share one instance; runGc removes
   * entries that no book marks as used.
   */
  FormulaTable objectTable;
  SplitDiscountAccumulator splitDiscount;
  LogicalAccumulator and;
  LogicalAccumulator or;
  CountNumbers count;
  CountA countA;
  AverageAccumulator average;
  GeoMeanAccumulator irr;
  MaxAccumulator max;
  MinAccumulator min;
  DiscountedSumAccumulator npv;
  ProductAccumulator product;
  StdDevAccumulator stdev;
  StdDevAccumulator variance;
  StdDevAccumulator stdevp;
  StdDevAccumulator varp;
  SumSquaresAccumulator sumSquares;
  /**
   * Source area of the current fixup. As fixupRef reads them, rows run fixRow1..fixCol2, columns
   * fixCol1..fixLimit and sheets fixSheet..fixRow2; a row span 0..1073741823 or column span
   * 0..32767 means the whole axis.
   */
  BookImpl fixBook;
  int fixSheet;
  int fixRow1;
  int fixCol1;
  int fixRow2;
  int fixCol2;
  int fixLimit;
  /**
   * Destination area of the current fixup: rows fixRowA..fixColB, columns fixColA..fixLimit2 and
   * sheets fixSheet2..fixRowB, as containsCell and fixupRef read them.
   */
  BookImpl fixBook2;
  int fixSheet2;
  int fixRowA;
  int fixColA;
  int fixRowB;
  int fixColB;
  int fixLimit2;
  /**
   * Decoded from the fixup flags: bit 1 lets references and drawing objects be trimmed against the
   * destination, bit 4 skips a leading eExp token, and the row and column modes change how
   * expandable references at the source edge are classified.
   */
  boolean fixFlagOne;
  boolean fixFlagFour;
  boolean fixRowMode;
  boolean fixColMode;
  boolean fixNotRowMode;
  /**
   * When set, fixupFormula only re-resolves name tokens that point at this name instead of moving
   * references.
   */
  DefinedName definedNameFixup;
  /**
   * Position of the formula cell being fixed; relative coordinates are made absolute by adding it
   * and relative again by subtracting it, and it is zero outside the cell loop.
   */
  int fixDeltaRow;
  int fixDeltaCol;
  /**
   * Displacement from source to destination, fixRowA - fixRow1 and fixColA - fixCol1; moving rows
   * that start at 8 to row 5 gives -3.
   */
  int fixRowDeltaB;
  int fixColDeltaB;
  /**
   * True while names and holders are fixed, which leaves their relative coordinates unmoved;
   * cleared again for drawing objects.
   */
  boolean fixSkip;
  /**
   * True only during the formula cell loop, so the edge tests in fixupRef can take the cell's own
   * position into account.
   */
  boolean fixActive;
  /**
   * True while formulaFixup is still the shared original; the first change copies it through
   * commitFormula and clears this. Set false before scratchRecord is fixed so the record itself is
   * written.
   */
  boolean fixCheck;
  /**
   * True when the cell being fixed lies in the destination, which makes adjustRow and adjustCol
   * subtract the displacement from its position when resolving relative references.
   */
  boolean fixOuter;
  /**
   * Token currently visited by fixupFormula; after a copy it points into the copy, and the walk
   * leaves it null at the end, so scratchRecord and region fixes never reach commitFormula.
   */
  ParsedToken nameFixup;
  /**
   * Set by fixupRef when a reference is shifted off the sheet or wholly covered by the
   * destination.
   */
  boolean refDeleted;
  /**
   * Formula being fixed; replaced by its copy on the first change, which is how fixupFormula tells
   * whether anything changed.
   */
  Formula formulaFixup;
  /**
   * Head of a free list of parsers chained through next.
   */
  private FormulaParser formulaParserPool;
  /**
   * Free lists of evaluation and format contexts, also chained through next and cleared by runGc.
   */
  EvalContext evalStack;
  FormatContext formatStack;
  /**
   * Text buffers shared by every FormatContext this engine creates, made on first use.
   */
  TextBuffer[] formatBuffers;
  /**
   * Head of the free list of formula writers used by acquireBuilder.
   */
  protected FormulaWriter formulaWriter;
  /** State of Formula.evaluate: the formula being rewritten, its result and the current token. */
  Formula resultFormula;
  boolean rewriting;
  ParsedToken currentToken;
  /** Set while writing a book when a shared formula needs the extra sheet entry. */
  boolean sharedFlag;

  public CalcEngine()
  {
    // One reusable cell reference; drawing-object and region bounds are copied into it so fixupRef
    // can move them like any area reference.
    scratchRecord = new CellReference(0, 0, 0, 0, false, false, false, false, (short)37, 0);
  }

  /**
   * Must run before use: it installs the cache and group most methods rely on and creates the
   * aggregate accumulators and empty shared tables; calling it again replaces all of them with
   * empty ones.
   */
  public void init(Cache cache, Group group)
  {
    this.cache = cache;
    this.group = group;
    splitDiscount = new SplitDiscountAccumulator();
    and = new LogicalAccumulator(true);
    or = new LogicalAccumulator(false);
    count = new CountNumbers();
    countA = new CountA();
    average = new AverageAccumulator();
    irr = new GeoMeanAccumulator();
    max = new MaxAccumulator();
    min = new MinAccumulator();
    npv = new DiscountedSumAccumulator();
    product = new ProductAccumulator();
    stdev = new StdDevAccumulator(true, false);
    variance = new StdDevAccumulator(true, true);
    stdevp = new StdDevAccumulator(false, false);
    varp = new StdDevAccumulator(false, true);
    sumSquares = new SumSquaresAccumulator();
    externalBooks = new IndexObjList();
    externalRefs = new IndexObjList();
    sharedFieldSources = new IndexObjList();
    sharedFieldKeys = new IndexObjList();
    sharedGroupKeys = new IndexObjList();
    sharedNameKeys = new IndexObjList();
    sharedGroupingSources = new IndexObjList();
    virtualNameSources = new IndexObjList();
    virtualRefs = new IndexObjList();
    objectTable = new FormulaTable();
  }

  static final boolean alwaysTrue()
  {
    return true;
  }

  /**
   * Recalculates at most one book of the related group per call, scanning from the end of its
   * list, and passes the book's recalcPending as full. Nothing is recalculated while a virtual
   * reference resolution is running.
   */
  public void checkRecalc(BookImpl book, boolean interruptible, boolean autoOnly) throws InterruptedException
  {
    checkEverything();
    RelatedBooks related = book.relatedBooks;

    if (related.recalcNeeded && virtualRefResolver == null)
    {
      BookImpl[] books = related.books;
      int index = books.length;

      BookImpl candidate;

      // recalculate the first book that needs it; manual books are skipped when autoOnly is set
      do
      {
        // Post-decrement walks index from length-1 down to 0 and returns when no book qualifies.
        if (index-- <= 0)
        {
          return;
        }

        candidate = books[index];
      }
      while (!candidate.recalcPending && autoOnly && !candidate.isAutoRecalc());

      recalc(candidate, interruptible, candidate.recalcPending);
    }
  }

  public void checkSupBooks()
  {
    if (supBooksDirty)
    {
      rebuildSupBooks();
    }
  }

  /**
   * Re-resolves every shared field key against the current field sources and only then clears the
   * flag.
   */
  public void checkSharedFields()
  {
    if (sharedFieldsDirty && !inDataExtensionFixup)
    {
      runCopy(sharedFieldKeys, sharedFieldSources);
      sharedFieldsDirty = false;
    }
  }

  public void checkSharedGroupings()
  {
    if (sharedGroupingsDirty && !inDataExtensionFixup)
    {
      runCopy(sharedGroupKeys, sharedGroupingSources);
      sharedGroupingsDirty = false;
    }
  }

  public void checkSharedVirtualNames()
  {
    if (sharedVirtualNamesDirty && !inDataExtensionFixup)
    {
      runCopy(sharedNameKeys, virtualNameSources);
      sharedVirtualNamesDirty = false;
    }
  }

  /**
   * Each step does nothing when its flag is clear, so entry points call this before parsing,
   * evaluating or recalculating without much cost.
   */
  public void checkEverything()
  {
    checkSupBooks();
    checkSharedFields();
    checkSharedGroupings();
    checkSharedVirtualNames();
  }

  /**
   * Queues a background run instead of recalculating now; run later recalculates through
   * checkRecalc.
   */
  public void checkInvokeLater(BookImpl book)
  {
    if (book.relatedBooks.recalcNeeded && virtualRefResolver == null)
    {
      requestRun();
    }
  }

  public EvalResult evaluate(CachedRange formula, SheetImpl sheet, int row, int col, boolean asArray)
  {
    return evaluate(formula, sheet, row, col, asArray, false);
  }

  /**
   * Rebuilds shared state, then lets the book's RecalcBook evaluate; the casts require a Formula
   * and a RecalcBook made by this engine.
   */
  public EvalResult evaluate(CachedRange formula, SheetImpl sheet, int row, int col, boolean asArray, boolean keepReference)
  {
    checkEverything();
    return ((RecalcBook)sheet.book.relatedBooks).evaluate((Formula)formula, sheet, row, col, asArray, keepReference);
  }

  /**
   * Parses text at the given cell and evaluates it there; empty or null text makes parse return
   * null, which is reported as F1Exception code 4.
   */
  public EvalResult evaluate(String text, SheetImpl sheet, int row, int col, boolean asArray, BasicLocaleInfo locale) throws F1Exception
  {
    CachedRange formula = parse(text, (BookImpl)sheet.getBook(), sheet, row, col, 0, locale);

    if (formula == null)
    {
      throw new F1Exception((short)4);
    }

    return evaluate(formula, sheet, row, col, asArray);
  }

  // a defined name or other formula holder, as the undo record takes it
  FormulaContainer holderOf(final com.f1j.spreadsheet.FormulaCell holder)
  {
    return new FormulaContainer()
    {
      public CachedRange getFormula()
      {
        return holder.getFormula();
      }

      public CachedRange setFormula(CachedRange formula)
      {
        return holder.setFormula(formula);
      }

      public SheetImpl getSheet()
      {
        return holder.getSheet();
      }
    };
  }

  // cells inside the destination area are reported with their position before the move
  FormulaContainer wrapCell(final FormulaCell source)
  {
    // Uses the destination rows fixRowA..fixColB and columns fixColA..fixLimit2; with fixRowDeltaB
    // 4 a cell now at row 9 inside them is reported at row 5, while a cell outside keeps its
    // position.
    final boolean moved = source.col >= fixColA && source.col <= fixLimit2 && source.row >= fixRowA && source.row <= fixColB;
    {
      return new FormulaCellContainer()
      {
        int row;
        int col;
        FormulaCell cell;

        {
          cell = source;
          row = moved ? source.row - fixRowDeltaB : source.row;
          col = moved ? source.col - fixColDeltaB : source.col;
        }

        public int getCol()
        {
          return col;
        }

        public int getRow()
        {
          return row;
        }

        public CachedRange getFormula()
        {
          return cell.getFormula();
        }

        public SheetImpl getSheet()
        {
          return cell.getSheet();
        }

        public CachedRange setFormula(CachedRange formula)
        {
          return cell.swapFormula(formula);
        }
      };
    }
  }

  /**
   * Rewrites every reference affected by moving the source area to the destination, in two phases:
   * formula cells first, then per open book its defined names, formula holders, conditional
   * formats, regions and drawing objects. A non-null context receives each container before its
   * formula is replaced, so the edit can be undone. The parameters are copied into fields because
   * fixupRef and the adjust helpers read them while tokens are visited.
   */
  public void fixup(BookImpl fixBook, int fixSheet, int fixRow1, int fixCol1, int fixRow2, int fixCol2, int fixLimit, BookImpl fixBook2, int fixSheet2, int fixRowA, int fixColA, int fixRowB, int fixColB, int fixLimit2, int flags, FixupContext context)
  {
    this.fixBook = fixBook;
    this.fixSheet = fixSheet;
    this.fixRow1 = fixRow1;
    this.fixCol1 = fixCol1;
    this.fixRow2 = fixRow2;
    this.fixCol2 = fixCol2;
    this.fixLimit = fixLimit;
    this.fixBook2 = fixBook2;
    this.fixSheet2 = fixSheet2;
    this.fixRowA = fixRowA;
    this.fixColA = fixColA;
    this.fixRowB = fixRowB;
    this.fixColB = fixColB;
    this.fixLimit2 = fixLimit2;
    // For example flags 0x10 gives column mode and 0x20 row mode, while 0x50 or 0x60 give neither
    // because bit 0x40 must be clear; fixNotRowMode is true when neither mode is on.
    this.fixFlagOne = (flags & 1) != 0;
    this.fixFlagFour = (flags & 4) != 0;
    this.fixColMode = (flags & 0x50) == 16;
    this.fixRowMode = (flags & 0x60) == 32;
    this.fixNotRowMode = !(this.fixColMode | this.fixRowMode);
    this.fixRowDeltaB = fixRowA - fixRow1;
    this.fixColDeltaB = fixColA - fixCol1;
    FormulaCellIterator iterator = getCellIterator();
    this.fixSkip = false;
    this.fixActive = true;

    if (iterator.first())
    {
      do
      {
        FormulaCell cell = (FormulaCell)iterator.cell;
        // The iterator's position becomes the cell's stored position and also fixDeltaRow and
        // fixDeltaCol, so relative references in this formula resolve against it.
        cell.setPosition(this.fixDeltaRow = iterator.row, this.fixDeltaCol = iterator.col);
        Formula formula = cell.formula;
        boolean shared = formula.isShared();

        if (shared)
        {
          // a shared formula is fixed once, at its top left cell
          int row = iterator.row;
          int col = iterator.col;

          // A neighbour above or to the left holding the very same formula object means this cell
          // is not the block's top left, so it is skipped here.
          if (row > 0)
          {
            FormulaCell2 above = iterator.sheetCells.getCell(row - 1, col);

            if (above != null && above.getFormula() == formula)
            {
              continue;
            }
          }

          if (col > 0)
          {
            FormulaCell2 left = iterator.sheetCells.getCell(row, col - 1);

            if (left != null && left.getFormula() == formula)
            {
              continue;
            }
          }
        }

        // Computed per cell: the cell must be in the destination book, within the destination
        // sheets and inside containsCell.
        this.fixOuter = iterator.book == this.fixBook2 && iterator.sheet >= this.fixSheet2 && iterator.sheet <= this.fixRowB && containsCell(this.fixDeltaRow, this.fixDeltaCol);
        // fixupFormula returns the same object when no reference changed, so identity tells
        // whether anything must be stored.
        Formula fixed = fixupFormula(((FormulaCell2)cell).sheet, formula);

        if (fixed != formula)
        {
          // Each changed cell passes the related books' recalc id to setXfIndex.
          int recalcId = iterator.book.relatedBooks.getRecalcId();

          if (shared)
          {
            // For a shared formula the head token is a RangeToken giving the block it covers; each
            // cell in that block is recorded for undo and then given the new formula.
            RangeToken range = (RangeToken)fixed.head;

            for (int row = range.row1; row <= range.row2; row++)
            {
              for (int col = range.col1; col <= range.col2; col++)
              {
                FormulaCell member = (FormulaCell)iterator.sheetCells.getCell(row, col);

                if (context != null)
                {
                  context.recordFormula(wrapCell(member), fixed);
                }

                member.formula = fixed;
                member.setXfIndex(recalcId);
              }
            }

            // Skips the single-cell store below, which would repeat the work for the top-left
            // cell.
            continue;
          }

          if (context != null)
          {
            context.recordFormula(wrapCell(cell), fixed);
          }

          cell.formula = fixed;
          cell.setXfIndex(recalcId);
        }
      }
      while (iterator.next());
    }

    // Reset so names, holders, formats and objects in the second phase are fixed without a cell
    // position or destination offset.
    this.fixDeltaCol = 0;
    this.fixDeltaRow = 0;
    this.fixOuter = false;
    this.fixActive = false;
    Cache cache = this.cache;

    for (int bookIndex = 0; bookIndex < cache.getSize(); bookIndex++)
    {
      BookImpl book = cache.getBook(bookIndex);

      if (book.isOpen())
      {
        // fixSkip keeps relative parts of names and holders where they are; the iterator's sheet
        // is switched to each name's own sheet, or kept for book-level names, and restored after
        // the name loop.
        this.fixSkip = true;
        int savedSheet = cellIterator.sheet;
        int nameIndex = book.getDefinedNameCount();

        while (nameIndex-- > 0)
        {
          DefinedName name = book.getDefinedNameAt(nameIndex);
          Formula formula = (Formula)name.getFormula();

          if (formula != null)
          {
            cellIterator.sheet = name.sheet != null ? name.sheet.getSheetNumber() : savedSheet;
            Formula fixed = fixupFormula(null, formula);

            if (fixed != formula)
            {
              if (context != null)
              {
                context.recordFormula(holderOf(name), fixed);
              }

              name.formula = fixed;
            }
          }
        }

        cellIterator.sheet = savedSheet;
        int cellIndex = book.getFormulaCellCount();

        while (cellIndex-- > 0)
        {
          com.f1j.spreadsheet.FormulaCell holder = book.getFormulaCell(cellIndex);
          Formula formula = (Formula)holder.formula;

          if (formula != null)
          {
            Formula fixed = fixupFormula(null, formula);

            if (fixed != formula)
            {
              if (context != null)
              {
                context.recordFormula(holderOf(holder), fixed);
              }

              holder.formula = fixed;
            }
          }
        }

        this.nameFixup = null;
        int sheetIndex = book.getSheetCount();

        while (sheetIndex-- > 0)
        {
          SheetImpl sheet = book.sheets[sheetIndex];
          int formatIndex = sheet.getConditionalFormatCount();

          while (formatIndex-- > 0)
          {
            ConditionalFormatSet range = sheet.getConditionalFormat(formatIndex);
            int entryIndex = range.getFormatCount();

            while (entryIndex-- > 0)
            {
              ConditionalFormat format = range.getFormat(entryIndex);
              Formula formula1 = (Formula)format.m_formula1;

              if (formula1 != null)
              {
                Formula fixed = fixupFormula(sheet, formula1);

                if (fixed != formula1)
                {
                  format.m_formula1 = fixed;
                }
              }

              Formula formula2 = (Formula)format.m_formula2;

              if (formula2 != null)
              {
                Formula fixed = fixupFormula(sheet, formula2);

                if (fixed != formula2)
                {
                  format.m_formula2 = fixed;
                }
              }
            }

            // Bit 8 of flags leaves regions alone; when a conditional format's region changes, its
            // bounding box in fillInfo is recomputed from the region.
            if ((flags & 8) == 0 && fixupRegion(book, sheetIndex, range.region))
            {
              range.region.getRgnBox(range.fillInfo);
            }
          }

          if ((flags & 8) == 0)
          {
            int regionIndex = sheet.getRegionCount();

            while (regionIndex-- > 0)
            {
              fixupRegion(book, sheetIndex, sheet.getRegion(regionIndex));
            }
          }

          // Drawing objects are fixed with fixSkip clear, so relative parts of their formulas move
          // as for cells.
          GRObjectIterator objects = sheet.getObjectIterator();
          this.fixSkip = false;

          if (objects.findFirstLive())
          {
            do
            {
              GRObject object = objects.current;
              boolean recorded = false;

              // Each break out of this labelled block ends the object's position handling but
              // still runs the formula loop below; bit 2 of flags skips position handling
              // altogether.
              adjustPosition:
              {
                if ((flags & 2) == 0)
                {
                  cellIterator.book = book;
                  cellIterator.sheet = sheetIndex;
                  // fixCheck false makes fixupRef write straight into scratchRecord rather than
                  // copy a formula.
                  this.fixCheck = false;
                  AnchorWriter anchor = object.m_pos;
                  CellRange area = (CellRange)anchor;
                  boolean adjust = true;

                  // On the source sheet with bit 1 set, the strip firstRow..lastRow by
                  // firstCol..lastCol is the band between destination start and source start: rows
                  // moving from 8 up to 5 give fixRowDeltaB -3 and lastRow 5 + 3 - 1 = 7, so rows
                  // 5..7; with no row shift the strip spans the destination rows.
                  if (this.fixFlagOne && book == fixBook && sheetIndex == fixSheet)
                  {
                    int firstRow = fixRowA;
                    int lastRow = this.fixRowDeltaB == 0 ? fixColB : fixRowA - this.fixRowDeltaB - 1;
                    int firstCol = fixColA;
                    int lastCol = this.fixColDeltaB == 0 ? fixLimit2 : fixColA - this.fixColDeltaB - 1;
                    boolean rowsWithin = area.getFirstRow() >= firstRow && area.getLastRow() <= lastRow;
                    boolean colsWithin = area.getFirstCol() >= firstCol && area.getLastCol() <= lastCol;
                    boolean rowsOverlap = area.getFirstRow() <= lastRow && area.getLastRow() >= firstRow;
                    boolean colsOverlap = area.getFirstCol() <= lastCol && area.getLastCol() >= firstCol;

                    // An object reaching outside the source that overlaps a destination starting
                    // before the source gets only the strip handling and skips the general
                    // adjustment below.
                    if (area.getFirstRow() < fixRow1 || area.getLastRow() > fixCol2 || area.getFirstCol() < fixCol1 || area.getLastCol() > fixLimit)
                    {
                      adjust = !(fixColA < fixCol1 && area.getFirstCol() <= fixLimit2 && area.getLastCol() >= fixColA || fixRowA < fixRow1 && area.getFirstRow() <= fixColB && area.getLastRow() >= fixRowA);
                    }

                    // An object lying within the strip on one axis and overlapping it on the
                    // shifting axis is clipped or deleted here; it is recorded for undo once, and
                    // its formulas are then not recorded again.
                    if (rowsWithin && colsOverlap && this.fixColDeltaB != 0 || colsWithin && rowsOverlap && this.fixRowDeltaB != 0)
                    {
                      if (context != null)
                      {
                        context.recordObject(object);
                        recorded = true;
                      }

                      if (rowsWithin)
                      {
                        if (colsWithin)
                        {
                          // An object lying wholly inside the strip is deleted.
                          object.delete();
                          break adjustPosition;
                        }

                        Obj.acassert(this.fixColDeltaB != 0 && colsOverlap);

                        // Object starts inside the strip: the part past the strip is kept and
                        // moved to the strip start, so columns 6..12 with strip 5..7 become 5 to 5
                        // + (12 - 7) - 1 = 9, and the left fraction is reset to 0.
                        if (firstCol <= area.getFirstCol())
                        {
                          anchor.fracLeft = 0;
                          area.setCol1(firstCol);
                          area.setCol2(firstCol + (area.getLastCol() - lastCol) - 1);
                          break adjustPosition;
                        }

                        // Object ends inside the strip: it is cut back to the column before the
                        // strip and its right fraction is moved to the cell's far edge.
                        if (lastCol >= area.getLastCol())
                        {
                          anchor.fracRight = 1023;
                          area.setCol2(firstCol - 1);
                          break adjustPosition;
                        }

                        // The strip lies inside the object, which shrinks by the strip's width:
                        // columns 2..12 with a shift of -3 become 2..9.
                        area.setCol2(area.getLastCol() + this.fixColDeltaB);
                        break adjustPosition;
                      }

                      // The same three cases for rows, using the row shift and the top and bottom
                      // fractions.
                      if (firstRow <= area.getFirstRow())
                      {
                        anchor.fracTop = 0;
                        area.setRow1(firstRow);
                        area.setRow2(firstRow + (area.getLastRow() - lastRow) - 1);
                        break adjustPosition;
                      }

                      if (lastRow >= area.getLastRow())
                      {
                        anchor.fracBottom = 255;
                        area.setRow2(firstRow - 1);
                        break adjustPosition;
                      }

                      area.setRow2(area.getLastRow() + this.fixRowDeltaB);
                      break adjustPosition;
                    }
                  }

                  // General case: the object's cell bounds go through fixupRef like an area
                  // reference; a deletion removes the object, any other change rewrites its four
                  // bounds.
                  if (adjust)
                  {
                    scratchRecord.row1 = area.getFirstRow();
                    scratchRecord.col1 = (short)area.getFirstCol();
                    scratchRecord.row2 = area.getLastRow();
                    scratchRecord.col2 = (short)area.getLastCol();
                    this.refDeleted = false;
                    fixupRef(scratchRecord);

                    if (this.refDeleted || area.getFirstRow() != scratchRecord.row1 || area.getFirstCol() != scratchRecord.col1 || area.getLastRow() != scratchRecord.row2 || area.getLastCol() != scratchRecord.col2)
                    {
                      if (context != null)
                      {
                        context.recordObject(object);
                        recorded = true;
                      }

                      if (this.refDeleted)
                      {
                        object.delete();
                      }
                      else
                      {
                        area.setRow1(scratchRecord.row1);
                        area.setCol1(scratchRecord.col1);
                        area.setRow2(scratchRecord.row2);
                        area.setCol2(scratchRecord.col2);
                      }
                    }
                  }
                }
              }

              // Formulas attached to an object are fixed whether or not its position changed; they
              // are not recorded separately when the whole object was already recorded.
              int formulaIndex = object.getFormulaCount();

              while (formulaIndex-- > 0)
              {
                Formula formula = (Formula)object.getFormula(formulaIndex);
                Formula fixed = fixupFormula(sheet, formula);

                if (fixed != formula)
                {
                  FormulaContainer container = object.getFormulaContainer(formulaIndex);

                  if (context != null && !recorded)
                  {
                    context.recordFormula(container, fixed);
                  }

                  container.setFormula(fixed);
                }
              }
            }
            while (objects.nextLive());
          }
        }
      }
    }

    // Cleared so the last formula fixed is not kept alive by the engine.
    this.formulaFixup = null;
  }

  /**
   * Moves each rectangle of a region like an area reference. Bounds are half-open, so left 2 and
   * right 5 become columns 2..4 in scratchRecord and are added back with right col2 + 1; a moved
   * rectangle is subtracted and re-added at its new place, a deleted one only subtracted. Returns
   * whether any rectangle changed.
   */
  private boolean fixupRegion(BookImpl book, int sheet, Rgn region)
  {
    boolean changed = false;

    for (int index = 0; index < region.getNrRects(); index++)
    {
      Bounds rect = region.getRect(index);
      cellIterator.book = book;
      cellIterator.sheet = sheet;
      fixCheck = false;
      scratchRecord.row1 = rect.top;
      scratchRecord.col1 = (short)rect.left;
      scratchRecord.row2 = rect.bottom - 1;
      scratchRecord.col2 = (short)(rect.right - 1);
      refDeleted = false;
      fixupRef(scratchRecord);

      if (refDeleted || rect.top != scratchRecord.row1 || rect.left != scratchRecord.col1 || rect.bottom - 1 != scratchRecord.row2 || rect.right - 1 != scratchRecord.col2)
      {
        region.subtract(rect);

        if (!refDeleted)
        {
          region.add(scratchRecord.col1, scratchRecord.row1, scratchRecord.col2 + 1, scratchRecord.row2 + 1);
        }

        changed = true;
      }
    }

    return changed;
  }

  /**
   * Runs fixup with all bounds, flags and context zero or null while definedNameFixup is set, so
   * name tokens that refer to this name are re-resolved for their sheet; the finally block clears
   * the field even when fixup throws.
   */
  public void fixupRefsTo(DefinedName name)
  {
    this.definedNameFixup = name;

    try
    {
      BookImpl book = name.getBook();
      fixup(book, 0, 0, 0, 0, 0, 0, book, 0, 0, 0, 0, 0, 0, 0, null);
    }
    finally
    {
      this.definedNameFixup = null;
    }
  }

  /**
   * Only sheet removals, a negative delta in the given book, change anything. A span overlapping
   * the removed sheets with an end inside them is trimmed to the surviving side: 2..6 with 4..8
   * removed becomes 2..3, 5..9 with 3..6 removed becomes 7..9, and a span wholly removed becomes
   * -1..-1. A span enclosing the removed sheets on both sides is left as it is, and book links are
   * rebuilt afterwards.
   */
  public void fixupSheets(BookImpl book, int firstSheet, int lastSheet, int delta, FixupContext context)
  {
    int index = externalRefs.getSize();

    while (index-- > 0)
    {
      ExternalRef ref = getRefAt(index);

      if (ref.bookRef.book == book && delta < 0)
      {
        int first = ref.firstSheet;
        int last = ref.lastSheet;

        if (last >= firstSheet && first <= lastSheet && (first >= firstSheet || last <= lastSheet))
        {
          if (context != null)
          {
            context.recordObject(ref.bookRef);
            context.recordObject(ref);
          }

          if (first < firstSheet)
          {
            last = firstSheet - 1;
          }
          else if (last > lastSheet)
          {
            first = lastSheet + 1;
          }
          else
          {
            last = -1;
            first = -1;
          }

          ref.firstSheet = (short)first;
          ref.lastSheet = (short)last;
        }
      }
    }

    invalidateSupBooks();
  }

  /**
   * Wraps a parsed formula in a new formula cell at the given position; the cast requires a
   * Formula from this engine.
   */
  public FormulaCell2 getFormulaCell(SheetImpl sheet, CellFormat2 format, int row, int col, CachedRange formula)
  {
    FormulaCell cell = new FormulaCell(sheet, format, row, col);
    cell.formula = (Formula)formula;
    return cell;
  }

  /**
   * Reading and writing both go through SheetLinkWriter bound to this engine and book.
   */
  public Reader2 getReader(BookImpl book, short version)
  {
    return new SheetLinkWriter(this, book, version);
  }

  public RelatedBooks getRelatedBooks(BookImpl book)
  {
    // Each book starts in a related-books group of its own; rebuildSupBooks later merges linked
    // books into shared groups.
    return new RecalcBook(book);
  }

  public EvalResult getValue()
  {
    return new Operand(null, group);
  }

  public Writer getWriter(BookImpl book, short version)
  {
    return new SheetLinkWriter(this, book, version);
  }

  /**
   * Clears the stored order of the book's group, then invalidates the group and queues a run.
   */
  public void invalidateOrder(BookImpl book)
  {
    ((RecalcBook)book.relatedBooks).order = 0;
    invalidateRecalc(book);
  }

  public void invalidateRecalc(BookImpl book)
  {
    book.relatedBooks.invalidate();
    requestRun();
  }

  /**
   * Marks links stale and queues a run; the rebuild itself happens in checkSupBooks.
   */
  public void invalidateSupBooks()
  {
    supBooksDirty = true;
    requestRun();
  }

  public void invalidateSharedFields()
  {
    sharedFieldsDirty = true;
    requestRun();
  }

  public void invalidateSharedGroupings()
  {
    sharedGroupingsDirty = true;
    requestRun();
  }

  /**
   * Unlike the field and grouping variants this only raises the flag; the copy happens at the next
   * checkEverything.
   */
  public void invalidateSharedVirtualNames()
  {
    sharedVirtualNamesDirty = true;
  }

  public void invalidateAllDataExtensions()
  {
    invalidateSharedFields();
    invalidateSharedGroupings();
    invalidateSharedVirtualNames();
  }

  /**
   * Clears the used marks on the formula table, external books and references, shared keys and
   * virtual references, as runGc does before its own marking; shared sources are not touched.
   */
  public void setEverythingToUnused()
  {
    objectTable.setAllToUnused();
    externalBooks.setAllToUnused();
    externalRefs.setAllToUnused();
    sharedFieldKeys.setAllToUnused();
    sharedGroupKeys.setAllToUnused();
    sharedNameKeys.setAllToUnused();
    virtualRefs.setAllToUnused();
  }

  /**
   * Two passes over virtualRefs: the first counts entries whose new index is marked used, the
   * second copies them in list order until the array is full, so none used gives an empty array.
   */
  public VirtualReference[] getUsedVirtualReferences()
  {
    int count = 0;

    for (int index = 0; index < virtualRefs.getSize(); index++)
    {
      if (((IndexObj)virtualRefs.getObject(index)).isNewIndexUsed())
      {
        count++;
      }
    }

    VirtualReference[] refs = new VirtualReference[count];
    int index = 0;
    int filled = 0;

    while (filled < count)
    {
      SharedNameRef ref = (SharedNameRef)virtualRefs.getObject(index);

      if (ref.isNewIndexUsed())
      {
        refs[filled++] = ref;
      }

      index++;
    }

    return refs;
  }

  /**
   * gcScheduled keeps repeated requests from queuing more runs.
   */
  public void scheduleGC()
  {
    if (!gcScheduled)
    {
      gcScheduled = true;
      requestRun();
    }
  }

  // queues this engine on the group's thread pool unless it is already queued
  private boolean requestRun()
  {
    // taskQueued is set before invokeLater so a nested call does not queue twice, and
    // rerunRequested is cleared under the monitor so a pending retry in run sees a newer run is
    // queued. Without a thread pool nothing is queued and false is returned unless a run was
    // queued earlier.
    if (!taskQueued)
    {
      ThreadPool pool = group.getThreadPool();

      if (pool != null)
      {
        taskQueued = true;

        synchronized (this)
        {
          rerunRequested = false;
        }

        pool.invokeLater(this);
      }
    }

    return taskQueued;
  }

  /**
   * Held back during virtual reference resolution; cacheEmpty is passed as true when no books are
   * cached.
   */
  public void checkGC(boolean interruptible) throws InterruptedException
  {
    if (gcScheduled && virtualRefResolver == null)
    {
      checkEverything();
      runGc(interruptible, cache.getSize() == 0);
    }
  }

  /**
   * Runs on a pool thread under the group lock: rebuild shared state, recalculate each open book
   * that needs it, then collect garbage, all interruptible. An InterruptedException ends the pass.
   */
  public void run()
  {
    boolean recalcDone = false;
    boolean retry = false;
    group.getLock();

    try
    {
      checkEverything();

      for (int index = 0; index < cache.getSize(); index++)
      {
        BookImpl book = cache.getBook(index);

        if (book.isOpen())
        {
          checkRecalc(book, true, true);
        }
      }

      recalcDone = true;
      checkGC(true);
    }
    catch (InterruptedException e)
    {
      // Only the first interrupt schedules a retry; while one is pending, later interrupts just
      // record that a rerun is wanted.
      synchronized (this)
      {
        retry = !retryPending;
        rerunRequested = true;
        retryPending = true;
      }
    }
    finally
    {
      // Cleared before the lock is released so requestRun can queue the engine again.
      taskQueued = false;
      group.releaseLock();
    }

    if (retry)
    {
      // An interrupt during recalculation retries after a yield; one during garbage collection
      // waits a second first.
      if (!recalcDone)
      {
        Thread.yield();
      }
      else
      {
        try
        {
          Thread.sleep(1000L);
        }
        catch (Throwable e)
        {
        }
      }

      synchronized (this)
      {
        // If requestRun has cleared rerunRequested meanwhile, a newer run is already queued and
        // this retry is dropped.
        if (!rerunRequested)
        {
          retryPending = false;
          return;
        }
      }

      // The flag is checked again under the group lock, because another request may have arrived
      // while waiting for the lock.
      group.getLock();

      try
      {
        synchronized (this)
        {
          retryPending = false;

          if (!rerunRequested)
          {
            return;
          }
        }

        requestRun();
      }
      finally
      {
        group.releaseLock();
      }
    }
  }

  /**
   * Builds a one-token formula holding the number with a pooled writer; the writer goes back to
   * the pool even when writing throws.
   */
  public CachedRange numberToFormula(double value) throws F1Exception
  {
    Cell number = new Cell();
    number.setNumber(value);
    FormulaWriter writer = acquireBuilder();

    try
    {
      writer.begin(false, false);
      writer.writeCell(number, 0);
      return writer.finish();
    }
    finally
    {
      releaseBuilder(writer);
    }
  }

  /**
   * The reference is an external one to the sheet's own book, limited to that one sheet and made
   * from book; a single cell is written as a cell reference, anything larger as an area.
   */
  public CachedRange rangeToFormula(SheetImpl sheet, BookImpl book, CellRange range) throws F1Exception
  {
    FormulaWriter writer = acquireBuilder();

    try
    {
      ExternalRef ref = getRef(sheet.book, sheet.getSheetNumber(), sheet.getSheetNumber(), book);
      writer.begin(false, false);

      if (range.isSingleCell())
      {
        writer.writeExtRef(ref, range.getFirstRow(), range.getFirstCol(), false, false, (short)58, 0);
      }
      else
      {
        writer.writeExtArea(ref, range.getFirstRow(), range.getFirstCol(), range.getLastRow(), range.getLastCol(), false, false, false, false, (short)59, 0);
      }

      return writer.finish();
    }
    finally
    {
      releaseBuilder(writer);
    }
  }

  /**
   * Writes one reference per range; after each range past the first an operator joins it with what
   * came before, so three ranges give two operators.
   */
  public CachedRange regionToFormula(SheetImpl sheet, BookImpl book, NameExpression region) throws F1Exception
  {
    FormulaWriter writer = acquireBuilder();

    try
    {
      ExternalRef ref = getRef(sheet.book, sheet.getSheetNumber(), sheet.getSheetNumber(), book);
      writer.begin(false, false);

      for (int index = 0; index < region.getRangeCount(); index++)
      {
        CellRange range = region.getRange(index);

        if (range.isSingleCell())
        {
          writer.writeExtRef(ref, range.getFirstRow(), range.getFirstCol(), false, false, (short)58, 0);
        }
        else
        {
          writer.writeExtArea(ref, range.getFirstRow(), range.getFirstCol(), range.getLastRow(), range.getLastCol(), false, false, false, false, (short)59, 0);
        }

        if (index > 0)
        {
          writer.writeOp((short)16, 0, 1);
        }
      }

      return writer.finish();
    }
    finally
    {
      releaseBuilder(writer);
    }
  }

  /**
   * Null or empty text returns null without parsing; the string parser is borrowed from the group
   * and given back in the finally block.
   */
  public CachedRange parse(String text, BookImpl book, SheetImpl sheet, int row, int col, int flags, BasicLocaleInfo locale) throws F1Exception
  {
    if (text != null && text.length() != 0)
    {
      StringParser parser = group.getStringParser(text);

      try
      {
        return parse(parser, book, sheet, row, col, flags, locale);
      }
      finally
      {
        group.release(parser);
      }
    }

    return null;
  }

  /**
   * Splits flags: bits 1 and 0x20 configure the parser, while (flags & 0x12) == 0 and bits 4, 8
   * and 0x80 go to parseFormula; flags 0x10 makes that first parseFormula argument false.
   */
  public CachedRange parse(StringParser input, BookImpl book, SheetImpl sheet, int row, int col, int flags, BasicLocaleInfo locale) throws F1Exception
  {
    checkEverything();
    FormulaParser parser = acquireParser(book, sheet, row, col, (flags & 1) != 0, (flags & 0x20) != 0);

    try
    {
      return parser.parseFormula(input, (flags & 0x12) == 0, (flags & 4) != 0, (flags & 8) != 0, (flags & 0x80) != 0, locale);
    }
    finally
    {
      releaseParser(parser);
    }
  }

  public CachedRange parse(TextBuffer text, BookImpl book, SheetImpl sheet, int row, int col, int flags, BasicLocaleInfo locale) throws F1Exception
  {
    StringParser parser = group.getStringParser(text);

    try
    {
      return parse(parser, book, sheet, row, col, flags, locale);
    }
    finally
    {
      group.release(parser);
    }
  }

  public void recalc(BookImpl book, boolean interruptible, boolean full) throws InterruptedException
  {
    checkEverything();
    ((RecalcBook)book.relatedBooks).recalc(interruptible, full);
  }

  /**
   * Recalculates one cell through its book's RecalcBook after rebuilding shared state.
   */
  public void recalc(SheetImpl sheet, int row, int col)
  {
    checkEverything();
    ((RecalcBook)sheet.book.relatedBooks).calculateCell(sheet, row, col);
  }

  public TextBuffer unparse(CachedRange formula, BookImpl book, SheetImpl sheet, int row, int col, BasicLocaleInfo locale)
  {
    return unparseWith(formula, book, sheet, row, col, locale, 0);
  }

  /**
   * Borrows a FormatContext set up for this formula and position and unparses from it with -1 as
   * the first argument.
   */
  public TextBuffer unparseWith(CachedRange formula, BookImpl book, SheetImpl sheet, int row, int col, BasicLocaleInfo locale, int options)
  {
    return acquireFormatContext(book, sheet, (Formula)formula, row, col).unparse(-1, locale, options, null);
  }

  public TextBuffer unparse(CachedRange formula, BookImpl book, SheetImpl sheet, int row, int col, BasicLocaleInfo locale, int options, TextSerializable target)
  {
    return acquireFormatContext(book, sheet, (Formula)formula, row, col).unparse(-1, locale, options, target);
  }

  /**
   * Turns a relative row absolute by adding the cell's row, minus the displacement when fixOuter
   * is set. The mask keeps 30 bits, so offsets wrap: a stored 1073741823 added to row 10 gives
   * 1073741833, which masks to 9.
   */
  int adjustRow(int row)
  {
    return (!fixOuter ? row + fixDeltaRow : row + fixDeltaRow - fixRowDeltaB) & 0x3fffffff;
  }

  /**
   * The same for columns with a 15-bit mask wrapping at 32768: 32767 added to column 4 masks to 3.
   */
  int adjustCol(int col)
  {
    return (!fixOuter ? col + fixDeltaCol : col + fixDeltaCol - fixColDeltaB) & 0x7fff;
  }

  // returns the formula itself when nothing changed, otherwise an interned fixed copy
  Formula fixupFormula(SheetImpl sheet, Formula formula)
  {
    // formulaFixup starts as the original and fixCheck true means no copy exists yet; each token
    // is visited with accept(this), and the walk stops when next is null, leaving nameFixup null.
    this.formulaFixup = formula;
    fixCheck = true;
    nameFixup = formula.head;

    if (definedNameFixup == null)
    {
      // With bit 4 of flags a leading eExp token is passed over and not visited.
      if (nameFixup.getTokenType() == eExp && fixFlagFour)
      {
        nameFixup = nameFixup.next;
      }

      do
      {
        nameFixup.accept(this);
      }
      while ((nameFixup = nameFixup.next) != null);
    }
    else
    {
      // Name-only mode: other tokens are passed over, and a name token pointing at
      // definedNameFixup takes what it resolves to for the sheet.
      do
      {
        if (nameFixup.getTokenType() == eName)
        {
          DefinedName name = ((NameToken)nameFixup).name;
          DefinedName resolved = resolveName(sheet, name);

          // resolveName may have copied the formula and moved nameFixup to the copy's token, so
          // this write lands in the copy, not the shared original.
          if (resolved != name)
          {
            ((NameToken)nameFixup).name = resolved;
          }
        }
      }
      while ((nameFixup = nameFixup.next) != null);
    }

    // Interning may return an existing equal formula from objectTable rather than the copy itself.
    return formula == this.formulaFixup ? formula : internFormula(this.formulaFixup);
  }

  /**
   * Only the name being fixed is resolved; when resolution changes it and the formula is still the
   * original, the formula is copied first so the caller writes into the copy.
   */
  private DefinedName resolveName(SheetImpl sheet, DefinedName name)
  {
    if (name == definedNameFixup)
    {
      name = name.resolve(sheet);

      if (name != definedNameFixup && fixCheck)
      {
        commitFormula(false);
      }
    }

    return name;
  }

  // copies the formula before its first change; optionally replaces the current token by an error
  void commitFormula(boolean insertError)
  {
    // The copy is walked in step with the original up to the current token, so nameFixup lands on
    // the copy's token at the same place and the walk continues inside the copy.
    if (fixCheck)
    {
      Formula copy = formulaFixup.copyFor(BookImpl.defaultContext);
      ParsedToken original = formulaFixup.head;
      ParsedToken copied = copy.head;

      for (; original != nameFixup; original = original.next)
      {
        copied = copied.next;
      }

      nameFixup = copied;
      formulaFixup = copy;
      fixCheck = false;
    }

    // On deletion the current token is replaced in the copy by an error constant at the same text
    // position, and nameFixup moves to it so the walk resumes after it.
    if (insertError)
    {
      ConstantToken error = new ConstantToken((short)28, nameFixup.position());
      error.type = 4;
      error.number = 4.0;
      formulaFixup.head = FormulaWriter.replaceToken(formulaFixup.head, nameFixup, error);
      nameFixup = error;
    }
  }

  /**
   * Moves one reference, or the bounds in scratchRecord, for the current fixup. Relative ends are
   * made absolute, tested against the source and destination areas, moved or trimmed, then made
   * relative again; the token is written only when a coordinate or its external reference changed,
   * and a reference with no place left becomes an error token or is reported through refDeleted.
   */
  void fixupRef(ParsedToken token)
  {
    ExternalRef ref = token.getExternalRef();
    ExternalRef newRef = ref;
    BookImpl book;
    int firstSheet;
    int lastSheet;

    if (ref != null)
    {
      book = ref.bookRef.book;

      // An external sheet span stored backwards is put in order; a negative last sheet is left as
      // it is.
      if ((firstSheet = ref.firstSheet) > (lastSheet = ref.lastSheet) && lastSheet >= 0)
      {
        int swap = firstSheet;
        firstSheet = lastSheet;
        lastSheet = swap;
      }
    }
    else
    {
      // A reference without an external part belongs to the sheet the iterator points at.
      book = cellIterator.book;
      firstSheet = lastSheet = cellIterator.sheet;
    }

    // inSource and inDest require the whole sheet span inside the source or destination sheets; a
    // reference touching neither is left alone unless the cell itself is in the destination.
    boolean inSource = book == fixBook && firstSheet >= fixSheet && lastSheet <= fixRow2;
    boolean inDest = book == fixBook2 && firstSheet >= fixSheet2 && lastSheet <= fixRowB;
    // Relative ends may only move when fixSkip is clear, so name and holder formulas keep their
    // relative coordinates.
    boolean adjustRelative = !fixSkip;

    if (!inSource && !inDest && !fixOuter)
    {
      return;
    }

    // sameArea means source and destination share book and sheets, the only case in which an area
    // may grow or shrink instead of moving whole.
    boolean sameArea = fixBook == fixBook2 && fixSheet == fixSheet2 && fixRow2 == fixRowB;
    int row1 = token.getRow1();
    int oldRow1 = row1;
    boolean row1Movable = true;
    boolean row1Relative = token.isRow1Relative();

    if (row1Relative)
    {
      row1Movable = adjustRelative;
      row1 = adjustRow(row1);
    }

    int col1 = token.getCol1();
    int oldCol1 = col1;
    boolean col1Movable = true;
    boolean col1Relative = token.isCol1Relative();

    if (col1Relative)
    {
      col1Movable = adjustRelative;
      col1 = adjustCol(col1);
    }

    int row2 = token.getRow2();
    int oldRow2 = row2;
    boolean row2Movable = true;
    boolean row2Relative = token.isRow2Relative();

    if (row2Relative)
    {
      row2Movable = adjustRelative;
      row2 = adjustRow(row2);
    }

    // After adjustment a range can come out backwards; it is swapped only when both ends are of
    // the same kind and both may move.
    if (row1 > row2 && row1Relative == row2Relative && row1Movable && row2Movable)
    {
      int swap = row1;
      row1 = row2;
      row2 = swap;
    }

    int col2 = token.getCol2();
    int oldCol2 = col2;
    boolean col2Movable = true;
    boolean col2Relative = token.isCol2Relative();

    if (col2Relative)
    {
      col2Movable = adjustRelative;
      col2 = adjustCol(col2);
    }

    if (col1 > col2 && col1Relative == col2Relative && col1Movable && col2Movable)
    {
      int swap = col1;
      col1 = col2;
      col2 = swap;
    }

    // Whole-column and whole-row references are remembered so their bounds are restored after the
    // move instead of being shifted.
    boolean allCols = col1 == 0 && col2 == 32767;
    boolean allRows = row1 == 0 && row2 == 1073741823;
    // A source spanning every row counts every row end as inside without testing.
    boolean rowsInside = fixRow1 == 0 && fixCol2 == 1073741823;
    boolean row1Inside = rowsInside;
    boolean row2Inside = rowsInside;

    if (!rowsInside && row1Movable && row2Movable)
    {
      row1Inside = row1 >= fixRow1 && row1 <= fixCol2;
      row2Inside = row2 >= fixRow1 && row2 <= fixCol2;

      // For expandable references with a row shift, an end at the source edge is reclassified: in
      // row mode a last row just above fixRow1 counts as inside, so it moves with the block; in
      // column mode a first row exactly at fixRow1 counts as outside, so it stays. The remaining
      // terms, on fixActive, inSource, inDest and the cell position, decide when the rule does not
      // apply.
      if (!fixNotRowMode && fixRowDeltaB != 0 && token.isExpandable())
      {
        if (fixRowMode)
        {
          if (row2 == fixRow1 - 1 && (!fixActive || !inSource || row2 > row1 || row1 != fixDeltaRow || !inDest || fixDeltaCol < fixCol1 || fixDeltaCol > fixLimit))
          {
            row2Inside = true;
          }
        }
        else if (row1 == fixRow1 && (!fixActive || !inDest || row2 > row1 || row1 != fixDeltaRow - fixRowDeltaB || !inDest || fixDeltaCol < fixCol1 || fixDeltaCol > fixLimit))
        {
          row1Inside = false;
        }
      }

      rowsInside = row1Inside && row2Inside;
    }

    boolean rowsTouched = row1Inside || row2Inside;
    boolean colsInside = fixCol1 == 0 && fixLimit == 32767;
    boolean col1Inside = colsInside;
    boolean col2Inside = colsInside;

    if (!colsInside && col1Movable && col2Movable)
    {
      col1Inside = col1 >= fixCol1 && col1 <= fixLimit;
      col2Inside = col2 >= fixCol1 && col2 <= fixLimit;

      // The same reclassification for column ends when there is a column shift.
      if (!fixNotRowMode && fixColDeltaB != 0 && token.isExpandable())
      {
        if (fixRowMode)
        {
          if (col2 == fixCol1 - 1 && (!fixActive || !inSource || col2 > col1 || col1 != fixDeltaCol || !inDest || fixDeltaRow < fixRow1 || fixDeltaRow > fixCol2))
          {
            col2Inside = true;
          }
        }
        else if (col1 == fixCol1 && (!fixActive || !inDest || col2 > col1 || col1 != fixDeltaCol - fixColDeltaB || !inDest || fixDeltaRow < fixRow1 || fixDeltaRow > fixCol2))
        {
          col1Inside = false;
        }
      }

      colsInside = col1Inside && col2Inside;
    }

    boolean colsTouched = col1Inside || col2Inside;
    refDeleted = false;
    int movedRow1 = row1;
    int movedCol1 = col1;
    int movedRow2 = row2;
    int movedCol2 = col2;

    move:
    {
      // Reference wholly inside the source: each movable end is shifted by the displacement, and
      // when the areas differ an external reference is pointed at the destination sheet, unless
      // either spans several sheets, in which case nothing moves. A shift taking any end below 0
      // or past the limit, such as row 2 shifted by -5, deletes the reference.
      if (inSource)
      {
        if (rowsInside && colsInside)
        {
          if (!sameArea && ref != null)
          {
            if (firstSheet != lastSheet || fixSheet2 != fixRowB)
            {
              break move;
            }

            newRef = getRef(fixBook2, fixSheet2, fixSheet2, cellIterator.book);
          }

          if (row1Movable && ((row1 += fixRowDeltaB) < 0 || row1 > 1073741823) || row2Movable && ((row2 += fixRowDeltaB) < 0 || row2 > 1073741823)
              || col1Movable && ((col1 += fixColDeltaB) < 0 || col1 > 32767) || col2Movable && ((col2 += fixColDeltaB) < 0 || col2 > 32767))
          {
            refDeleted = true;
          }
        }
        else if (rowsInside && colsTouched && fixRowDeltaB == 0 && !allCols && sameArea)
        {
          // Rows inside but columns only partly: within one area and with a pure column shift, the
          // inside end moves unless it would pass the other end, so columns 2..8 with source
          // columns from 5 and a shift of -2 become 2..6.
          if (col1Inside)
          {
            if (col1Movable && col1 + fixColDeltaB <= col2)
            {
              col1 += fixColDeltaB;
            }
          }
          else if (col2Movable && col2 + fixColDeltaB >= col1)
          {
            col2 += fixColDeltaB;
          }
        }
        else if (colsInside && rowsTouched && fixColDeltaB == 0 && !allRows && sameArea)
        {
          // The same for rows under a pure row shift.
          if (row1Inside)
          {
            if (row1Movable && row1 + fixRowDeltaB <= row2)
            {
              row1 += fixRowDeltaB;
            }
          }
          else if (row2Movable && row2 + fixRowDeltaB >= row1)
          {
            row2 += fixRowDeltaB;
          }
        }
      }
    }

    // A reference the move left untouched that lies in the destination is about to be overwritten:
    // wholly covered means deleted, and with bit 1 a reference sticking out on one side is cut
    // back to the part outside, so columns 1..6 against destination columns 4..9 become 1..3.
    // Fixed ends only qualify when the destination spans the whole axis.
    if (inDest && row1 == movedRow1 && row2 == movedRow2 && col1 == movedCol1 && col2 == movedCol2 && (row1Movable && row2Movable || fixRowA == 0 && fixColB == 1073741823)
        && (col1Movable && col2Movable || fixColA == 0 && fixLimit2 == 32767))
    {
      if (row1 >= fixRowA && row2 <= fixColB)
      {
        if (col1 >= fixColA && col2 <= fixLimit2)
        {
          refDeleted = true;
        }
        else if (fixFlagOne)
        {
          if (col1 < fixColA)
          {
            if (col2 >= fixColA && col2 <= fixLimit2)
            {
              col2 = fixColA - 1;
            }
          }
          else if (col2 > fixLimit2 && col1 <= fixLimit2)
          {
            col1 = fixLimit2 + 1;
          }
        }
      }
      else if (col1 >= fixColA && col2 <= fixLimit2 && fixFlagOne)
      {
        if (row1 < fixRowA)
        {
          if (row2 >= fixRowA && row2 <= fixColB)
          {
            row2 = fixRowA - 1;
          }
        }
        else if (row2 > fixColB && row1 <= fixColB)
        {
          row1 = fixColB + 1;
        }
      }
    }

    // A deleted formula reference becomes an error token; for scratchRecord nameFixup is null and
    // the caller reads refDeleted instead.
    if (refDeleted && nameFixup != null)
    {
      commitFormula(true);
    }
    else
    {
      // Whole rows or columns get their full span back, whatever the shift did to them.
      if (allCols)
      {
        col1 = 0;
        col2 = 32767;
      }

      if (allRows)
      {
        row1 = 0;
        row2 = 1073741823;
      }

      // Relative ends become offsets from the cell again, and all four are then masked into the
      // coordinate ranges.
      if (row1Relative)
      {
        row1 -= fixDeltaRow;
      }

      if (col1Relative)
      {
        col1 -= fixDeltaCol;
      }

      if (row2Relative)
      {
        row2 -= fixDeltaRow;
      }

      if (col2Relative)
      {
        col2 -= fixDeltaCol;
      }

      int newRow1 = row1 & 0x3fffffff;
      int newCol1 = col1 & 0x7fff;
      int newRow2 = row2 & 0x3fffffff;
      int newCol2 = col2 & 0x7fff;

      // The first real change copies the formula and the write goes to the matching token in the
      // copy; scratchRecord is written directly because fixCheck is false for it.
      if (newRow1 != oldRow1 || newCol1 != oldCol1 || newRow2 != oldRow2 || newCol2 != oldCol2 || newRef != ref)
      {
        if (fixCheck)
        {
          commitFormula(false);
          token = nameFixup;
        }

        token.setRow1(newRow1);
        token.setCol1(newCol1);
        token.setRow2(newRow2);
        token.setCol2(newCol2);

        if (newRef != ref)
        {
          token.setExternalRef(newRef);
        }
      }
    }
  }

  /**
   * Destination test used for fixOuter: rows fixRowA..fixColB and columns fixColA..fixLimit2,
   * bounds included.
   */
  boolean containsCell(int row, int col)
  {
    return row >= fixRowA && row <= fixColB && col >= fixColA && col <= fixLimit2;
  }

  /**
   * Rebuilds related-books groups from external book entries in four steps: drop referencing books
   * that left the cache and let each entry find its book again, split every linked group into one
   * group per book, merge each open target with the open books referring to it, and pull sheet
   * spans within each book's sheet count. It queues a run and clears supBooksDirty at the end.
   */
  void rebuildSupBooks()
  {
    int sourceIndex = externalBooks.getSize();

    while (sourceIndex-- > 0)
    {
      ExternalBookRef supBook = getSourceAt(sourceIndex);

      for (int index = 0; index < supBook.getBookCount(); index++)
      {
        BookImpl book = supBook.getBook(index);

        if (!cache.contains(book))
        {
          supBook.removeBook(book);
        }
      }

      supBook.resolveBook(group);
    }

    for (int index = 0; index < cache.getSize(); index++)
    {
      BookImpl book = cache.getBook(index);

      // Every book that was linked is reset to its own group. The groups are then rebuilt from the
      // ExternalBookRef entries.
      if (book.relatedBooks.books.length != 1)
      {
        book.relatedBooks = new RecalcBook(book);
      }
    }

    sourceIndex = externalBooks.getSize();

    while (sourceIndex-- > 0)
    {
      ExternalBookRef supBook = getSourceAt(sourceIndex);
      BookImpl target = supBook.book;

      if (target != null && target.isOpen())
      {
        int index = supBook.getBookCount();

        while (index-- > 0)
        {
          BookImpl book = supBook.getBook(index);

          if (book.isOpen() && !target.relatedBooks.contains(book))
          {
            ((RecalcBook)target.relatedBooks).addBook(book);
          }
        }
      }
    }

    // With 3 sheets, span 1..5 becomes 1..2 and 4..5 becomes 2..2; a reversed span is swapped, and
    // a negative end makes the span -1..-1 unless both ends are -2, which is kept. Spans into
    // closed books are left alone.
    for (int index = 0; index < getRefCount(); index++)
    {
      ExternalRef ref = getRefAt(index);
      int first = ref.firstSheet;
      int last = ref.lastSheet;
      ExternalBookRef supBook = ref.bookRef;
      BookImpl book = supBook.book;

      if (book == null || book.isOpen())
      {
        int sheetCount = supBook.getSheetCount();

        if (first >= sheetCount)
        {
          first = sheetCount - 1;
        }

        if (last >= sheetCount)
        {
          last = sheetCount - 1;
        }

        if (first >= 0 && last >= 0)
        {
          if (first > last)
          {
            int swap = first;
            first = last;
            last = swap;
          }
        }
        else if (first != -2 || last != -2)
        {
          last = -1;
          first = -1;
        }

        ref.firstSheet = (short)first;
        ref.lastSheet = (short)last;
      }
    }

    requestRun();
    supBooksDirty = false;
  }

  public void gc()
  {
    // Non-interruptible collection for callers outside the background run.
    try
    {
      checkEverything();
      runGc(false, false);
    }
    catch (Throwable e)
    {
      // failures during collection are ignored
    }
  }

  /**
   * Mark and sweep over the shared tables. During virtual reference resolution it only schedules
   * itself and returns false; otherwise it drops pooled parsers, contexts and the iterator, marks
   * everything unused, lets each cached book mark what it uses and removes the rest. Returns true
   * when the formula table, external books or external references shrank.
   */
  public boolean runGc(boolean interruptible, boolean cacheEmpty) throws InterruptedException
  {
    if (virtualRefResolver != null)
    {
      scheduleGC();
      return false;
    }

    cellIterator = null;
    evalContext = null;
    lastCell = null;
    lastFormulaCell = null;
    fixBook2 = null;
    fixBook = null;
    nameFixup = null;
    formulaFixup = null;
    formulaParserPool = null;
    evalStack = null;
    formatStack = null;
    formatBuffers = null;
    boolean changed = false;
    int formulaCount = objectTable.getSize();
    int sourceCount = externalBooks.getSize();
    int refCount = externalRefs.getSize();
    objectTable.setAllToUnused();
    externalBooks.setAllToUnused();
    externalRefs.setAllToUnused();
    sharedFieldKeys.setAllToUnused();
    sharedGroupKeys.setAllToUnused();
    sharedNameKeys.setAllToUnused();
    virtualRefs.setAllToUnused();

    for (int index = 0; index < cache.getSize(); index++)
    {
      if (interruptible)
      {
        group.checkForInterrupt();
      }

      cache.getBook(index).markUsed(null, true, true, interruptible);
    }

    if (interruptible)
    {
      group.checkForInterrupt();
    }

    virtualRefs.removeUnused(0);
    sharedNameKeys.removeUnused(0);
    sharedGroupKeys.removeUnused(0);
    sharedFieldKeys.removeUnused(0);
    externalRefs.removeUnused(0);
    // Each surviving external reference marks its book entry used before unused book entries are
    // removed, so a book kept only through a reference is not dropped.
    int index = getRefCount();

    while (index-- > 0)
    {
      getRefAt(index).bookRef.setNewIndexToUsed();
    }

    externalBooks.removeUnused(0);
    index = getSourceCount();

    while (index-- > 0)
    {
      getSourceAt(index).names.removeUnused(0);
    }

    objectTable.removeUnused();

    if (formulaCount != objectTable.getSize() || sourceCount != externalBooks.getSize() || refCount != externalRefs.getSize())
    {
      changed = true;
    }

    // Shared sources are swept separately; when their number drops, reindex changes positions, so
    // the keys that index into them are invalidated.
    sharedFieldSources.setAllToUnused();
    sharedGroupingSources.setAllToUnused();
    virtualNameSources.setAllToUnused();

    for (int bookIndex = 0; bookIndex < cache.getSize(); bookIndex++)
    {
      if (interruptible)
      {
        group.checkForInterrupt();
      }

      cache.getBook(bookIndex).markSharedSourcesUsed();
    }

    int fieldCount = sharedFieldSources.getSize();
    int groupingCount = sharedGroupingSources.getSize();
    int virtualNameCount = virtualNameSources.getSize();
    sharedFieldSources.removeUnused(0);
    sharedGroupingSources.removeUnused(0);
    virtualNameSources.removeUnused(0);
    sharedFieldSources.reindex();
    sharedGroupingSources.reindex();
    virtualNameSources.reindex();

    if (fieldCount != sharedFieldSources.getSize())
    {
      invalidateSharedFields();
    }

    if (groupingCount != sharedGroupingSources.getSize())
    {
      invalidateSharedGroupings();
    }

    if (virtualNameCount != virtualNameSources.getSize())
    {
      invalidateSharedVirtualNames();
    }

    group.gc();
    gcScheduled = false;
    return changed;
  }

  FormulaCellIterator getCellIterator()
  {
    if (cellIterator == null)
    {
      cellIterator = new FormulaCellIterator(cache);
    }

    return cellIterator;
  }

  /**
   * Takes a parser from the free list or makes one and sets it up for the position; during virtual
   * reference resolution it parses against the session's sources and collects virtual references.
   * Callers hand it back through releaseParser.
   */
  FormulaParser acquireParser(BookImpl book, SheetImpl sheet, int row, int col, boolean parseFlag1, boolean parseFlag32)
  {
    FormulaParser parser = formulaParserPool;

    if (parser != null)
    {
      formulaParserPool = parser.next;
      parser.next = null;
    }
    else
    {
      parser = new FormulaParser(this);
    }

    parser.init(book, sheet, null, row, col);

    if (isVirtualResolving())
    {
      parser.fieldSource = fieldSource;
      parser.groupSource = groupSource;
      parser.virtualMode = true;
      parser.collectVirtualRefs = true;
    }

    parser.parseFlag1 = parseFlag1;
    parser.parseFlag32 = parseFlag32;
    return parser;
  }

  void releaseParser(FormulaParser parser)
  {
    parser.next = formulaParserPool;
    formulaParserPool = parser;
  }

  /**
   * Takes an evaluation context from evalStack or creates one and binds it to the book group;
   * releaseTask resets it before pushing it back.
   */
  EvalContext acquireTask(RecalcBook books)
  {
    EvalContext context = evalStack;

    if (context != null)
    {
      evalStack = context.next;
      context.next = null;
    }
    else
    {
      context = new EvalContext(this);
    }

    context.relatedBooks = books;
    return context;
  }

  void releaseTask(EvalContext context)
  {
    context.reset();
    context.next = evalStack;
    evalStack = context;
  }

  /**
   * The 51 buffers are created once and passed to every new format context, so all contexts from
   * this engine share them.
   */
  FormatContext acquireFormatContext(BookImpl book, SheetImpl sheet, Formula formula, int row, int col)
  {
    if (formatBuffers == null)
    {
      TextBuffer[] buffers = new TextBuffer[51];

      for (int index = 0; index < 51; index++)
      {
        buffers[index] = new TextBuffer();
      }

      formatBuffers = buffers;
    }

    FormatContext context = formatStack;

    if (context != null)
    {
      formatStack = context.next;
      context.next = null;
    }
    else
    {
      context = new FormatContext(this, formatBuffers);
    }

    context.init(book, sheet, formula, row, col);
    return context;
  }

  final ExternalRef getRefAt(int index)
  {
    return (ExternalRef)externalRefs.getObject(index);
  }

  final int getRefCount()
  {
    return externalRefs.getSize();
  }

  /**
   * Finds or adds the book entry, which also records referencingBook as referring to it, and then
   * the sheet-span entry.
   */
  ExternalRef getRef(BookImpl book, int firstSheet, int lastSheet, BookImpl referencingBook)
  {
    return getOrAddRef(findSource(book, false, null, referencingBook), firstSheet, lastSheet);
  }

  /**
   * Linear search over externalRefs; a match is marked used through setNewIndex, otherwise a new
   * entry takes the next index and is appended.
   */
  ExternalRef getOrAddRef(ExternalBookRef supBook, int firstSheet, int lastSheet)
  {
    for (int index = 0; index < externalRefs.getSize(); index++)
    {
      ExternalRef ref = getRefAt(index);

      if (ref.bookRef == supBook && ref.firstSheet == firstSheet && ref.lastSheet == lastSheet)
      {
        ref.setNewIndex(index);
        return ref;
      }
    }

    ExternalRef ref = new ExternalRef(supBook, firstSheet, lastSheet);
    ref.setNewIndex(externalRefs.getSize());
    externalRefs.add(ref);
    return ref;
  }

  /** The reference to sheets firstSheet..lastSheet of book, made from referencingBook. */
  ExternalRef findSourceRange(BookImpl book, int firstSheet, int lastSheet, BookImpl referencingBook)
  {
    return getOrAddRef(findSource(book, false, null, referencingBook), firstSheet, lastSheet);
  }

  /**
   * Like getOrAddRef but neither adds nor marks anything, and returns null when no entry matches.
   */
  ExternalRef findRef(ExternalBookRef supBook, int firstSheet, int lastSheet)
  {
    for (int index = 0; index < externalRefs.getSize(); index++)
    {
      ExternalRef ref = getRefAt(index);

      if (ref.bookRef == supBook && ref.firstSheet == firstSheet && ref.lastSheet == lastSheet)
      {
        return ref;
      }
    }

    return null;
  }

  final int getSourceCount()
  {
    return externalBooks.getSize();
  }

  final ExternalBookRef getSourceAt(int index)
  {
    return (ExternalBookRef)externalBooks.getObject(index);
  }

  final int getFieldCount()
  {
    return sharedFieldKeys.getSize();
  }

  final GroupingKey getFieldAt(int index)
  {
    return (GroupingKey)sharedFieldKeys.getObject(index);
  }

  final int getGroupCount()
  {
    return sharedGroupKeys.getSize();
  }

  final GroupingKey getGroupAt(int index)
  {
    return (GroupingKey)sharedGroupKeys.getObject(index);
  }

  final int getNameCount()
  {
    return sharedNameKeys.getSize();
  }

  final GroupingKey getNameAt(int index)
  {
    return (GroupingKey)sharedNameKeys.getObject(index);
  }

  final int getVirtualRefCount()
  {
    return virtualRefs.getSize();
  }

  final SharedNameRef getVirtualRefAt(int index)
  {
    return (SharedNameRef)virtualRefs.getObject(index);
  }

  /**
   * A match is marked used, and when referencingBook is new to it supBooksDirty is raised so
   * groups are rebuilt. A new entry takes its name from the book, or from name when book is null.
   */
  ExternalBookRef findSource(BookImpl book, boolean special, String name, BookImpl referencingBook)
  {
    for (int index = 0; index < externalBooks.getSize(); index++)
    {
      ExternalBookRef supBook = getSourceAt(index);

      if (supBook.matches(book, special, name))
      {
        supBook.setNewIndex(index);

        if (supBook.addBook(referencingBook))
        {
          supBooksDirty = true;
        }

        return supBook;
      }
    }

    ExternalBookRef supBook = new ExternalBookRef(this);
    supBook.book = book;
    supBook.isAddIn = special;
    supBook.setName(book != null ? book.getName() : name);
    supBook.setNewIndex(externalBooks.getSize());
    supBook.addBook(referencingBook);
    externalBooks.add(supBook);
    supBooksDirty = true;
    return supBook;
  }

  /**
   * Lookup only, without marks or additions.
   */
  ExternalBookRef findExistingSource(BookImpl book)
  {
    for (int index = 0; index < externalBooks.getSize(); index++)
    {
      ExternalBookRef supBook = getSourceAt(index);

      if (supBook.matches(book, false, null))
      {
        return supBook;
      }
    }

    return null;
  }

  /**
   * findOrAdd returns an equal registered source or registers this one; only a new registration
   * reindexes the list and invalidates the keys.
   */
  public NameSource makeNewFieldSource(NameSource source)
  {
    NameSource shared = (NameSource)sharedFieldSources.findOrAdd(source);

    if (shared == source)
    {
      sharedFieldSources.reindex();
      invalidateSharedFields();
    }

    return shared;
  }

  public NameSource makeNewGroupingSource(NameSource source)
  {
    NameSource shared = (NameSource)sharedGroupingSources.findOrAdd(source);

    if (shared == source)
    {
      sharedGroupingSources.reindex();
      invalidateSharedGroupings();
    }

    return shared;
  }

  public NameSource makeNewVirtualNameSource(NameSource source)
  {
    NameSource shared = (NameSource)virtualNameSources.findOrAdd(source);

    if (shared == source)
    {
      virtualNameSources.reindex();
      invalidateSharedVirtualNames();
    }

    return shared;
  }

  /**
   * Re-resolves each key against all sources, then queues a run.
   */
  protected void runCopy(IndexObjList keys, IndexObjList sources)
  {
    int index = keys.getSize();

    while (index-- > 0)
    {
      syncKey((GroupingKey)keys.getObject(index), sources);
    }

    requestRun();
  }

  /**
   * tables is indexed like sources and reallocated only when too short, so with 3 sources and a
   * 5-slot array slots 3 and 4 keep their old entries.
   */
  protected void syncKey(GroupingKey key, IndexObjList sources)
  {
    if (key.tables == null || key.tables.length < sources.getSize())
    {
      key.tables = new TextSerializable[sources.getSize()];
    }

    int index = sources.getSize();

    while (index-- > 0)
    {
      key.tables[index] = ((NameSource)sources.getObject(index)).resolve(key.key);
    }
  }

  /**
   * Starts a session in which parsers use the given sources and recalculation and collection hold
   * back; each virtual reference is marked unreported so notifyVirtualRef reports it once.
   */
  public void beginVirtualRefResolution(CalcEngineCallback resolver, NameSource fieldSource, NameSource groupSource)
  {
    checkEverything();
    virtualRefResolver = resolver;
    this.fieldSource = fieldSource;
    this.groupSource = groupSource;
    int index = virtualRefs.getSize();

    while (index-- > 0)
    {
      ((SharedNameRef)virtualRefs.getObject(index)).reported = false;
    }
  }

  /**
   * Each reference finishes its resolution before the resolver and sources are cleared.
   */
  public void endVirtualRefResolution()
  {
    int index = virtualRefs.getSize();

    while (index-- > 0)
    {
      ((SharedNameRef)virtualRefs.getObject(index)).endResolution();
    }

    virtualRefResolver = null;
    groupSource = null;
    fieldSource = null;
  }

  public boolean isVirtualResolving()
  {
    return virtualRefResolver != null;
  }

  /**
   * Holds back shared key copies until endDataExtensionFixup; the three sources stay in fields for
   * the duration.
   */
  public void beginDataExtensionFixup(NameSource dataExtFieldSource, NameSource fieldSource, NameSource groupSource)
  {
    inDataExtensionFixup = true;
    this.dataExtFieldSource = dataExtFieldSource;
    this.fieldSource = fieldSource;
    this.groupSource = groupSource;
  }

  public void endDataExtensionFixup()
  {
    inDataExtensionFixup = false;
    groupSource = null;
    fieldSource = null;
    dataExtFieldSource = null;
  }

  /**
   * Forwards a reference to the resolver at most once per session.
   */
  public void notifyVirtualRef(SharedNameRef ref)
  {
    if (!ref.reported && virtualRefResolver != null)
    {
      virtualRefResolver.onResult(ref);
      ref.reported = true;
    }
  }

  Formula internFormula(Formula formula)
  {
    return objectTable.intern(formula);
  }

  /**
   * Pops a writer from the free list, making one when it is empty; releaseBuilder pushes it back.
   */
  public FormulaWriter acquireBuilder()
  {
    if (this.formulaWriter == null)
    {
      this.formulaWriter = new FormulaWriter(this);
    }

    FormulaWriter writer = this.formulaWriter;
    this.formulaWriter = writer.next;
    writer.next = null;
    return writer;
  }

  public void releaseBuilder(FormulaWriter writer)
  {
    writer.next = this.formulaWriter;
    this.formulaWriter = writer;
  }

  /**
   * Letters, underscore and backslash may start a name, along with the two negative codes listed.
   */
  public final boolean isValidNameFirstChar(WeightTableBase table, short ch)
  {
    return table.isLetter(ch) || ch == 95 || ch == 92 || ch == -4 || ch == -3;
  }

  /**
   * Later characters also allow digits, the period, the question mark and combining characters.
   */
  public final boolean isValidNameChar(WeightTableBase table, short ch)
  {
    return table.isLetterOrDigit(ch) || ch == 95 || ch == 46 || ch == 92 || ch == 63 || ch == -4 || ch == -3 || table.isCombiningChar(ch);
  }
}
