/*
 * Implements a workbook model: the sheets live in the inherited item array, aliased as sheets,
 * beside position-indexed tables of fonts, value formats, styles, cell formats, index objects and
 * defined names. Each book joins a Group whose thread-local Cache supplies the shared calc engine,
 * and most edits end by bumping modifiedCount and notifying the registered BookListeners, which
 * hear nothing unless gcPending has been set by finishRecalc. Reading sniffs the first bytes to
 * choose WorkbookReader, BinaryReader or the text loader. Writing dispatches on the file type to
 * WorkbookWriter, DataWriter or a sheet's writeRange. Unused table entries are reclaimed by a
 * mark-and-sweep in collectUnused and markUsed, and undo keeps a linked stack of headless copies
 * through nextBook.
 */
package com.f1j.spreadsheet;

import com.f1j.data.BookOptions;
import com.f1j.data.DataRange;
import com.f1j.data.DataRangeCollection;
import com.f1j.data.DataSourceCollection;
import com.f1j.data.DataSourceCollectionImpl;
import com.f1j.data.DataSourceLoader;
import com.f1j.data.adapter.RangeDispatcher;
import com.f1j.data.query.QueryPool;
import com.f1j.data.query.QueryContext2;
import com.f1j.data.source.Source;
import com.f1j.io.MemoryBuffer;
import com.f1j.io.OleFile;
import com.f1j.io.RandomAccessStream;
import com.f1j.io.SeekableBuffer;
import com.f1j.io.SeekableInput;
import com.f1j.io.SeekableOutput;
import com.f1j.io.StreamInput;
import com.f1j.io.StreamOutput;
import com.f1j.io.TextStreamReader;
import com.f1j.mvc.ModelImpl;
import com.f1j.paint.Font2;
import com.f1j.paint.Palette;
import com.f1j.paint.TextContext;
import com.f1j.ss.report.ReportCallback;
import com.f1j.ss.report.ReportDataRange;
import com.f1j.ss.report.ReportParameterCollection;
import com.f1j.ss.report.ReportParameters;
import com.calnodor.util.Array;
import com.calnodor.util.BasicLocaleInfo;
import com.calnodor.util.Callback;
import com.calnodor.util.CompactArray;
import com.calnodor.util.DateTime;
import com.calnodor.util.ErrorDispatcher;
import com.calnodor.util.ExtendedLocaleInfo;
import com.calnodor.util.F1Exception;
import com.calnodor.util.FormatSpec;
import com.calnodor.util.Group;
import com.calnodor.util.IndexObj;
import com.calnodor.util.Locale;
import com.calnodor.util.Mapper;
import com.calnodor.util.NumberParser;
import com.calnodor.util.Obj;
import com.calnodor.util.TextBuffer;
import com.calnodor.util.UrlStream;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ConcurrentModificationException;
import java.util.Properties;
import java.util.Vector;

/**
 * The inherited Array holds the sheets, and its size is the sheet count that getSheetCount
 * reports; run, from Runnable, does nothing.
 */
public class BookImpl extends ModelImpl implements Book, Constants, Runnable
{
  /**
   * Passed with the group to QueryContext2 each time getQueryPool is called; it stays null until
   * setHandler gives one.
   */
  private Callback handler;
  public static final CopyContext sharedState = new CopyContext();
  /** The shared identity copy context, under the names its users give it. */
  public static final CopyContext defaultCopyContext = sharedState;
  public static final CopyContext defaultContext = sharedState;
  public static final CopyContext cloneContext = sharedState;
  public static final CopyContext cloneOwner = sharedState;
  public static final CopyContext defaultCopyInfo = sharedState;
  public static final CopyContext DEFAULT_CONTEXT = sharedState;
  /**
   * Fetched from the calc engine at the end of the constructor, once joinGroup has run and cache
   * can be reached.
   */
  public RelatedBooks relatedBooks;
  FillListSet autoFiller;
  /**
   * Set by forceRecalc and by afterLoad for books saved with recalculate-on-load; endRecalc2
   * clears it after a completed recalc, or restores the value startRecalc2 saved when the recalc
   * was cancelled.
   */
  public boolean recalcPending;
  boolean savedRecalcPending;
  boolean calcSuspended;
  /**
   * checkRecalc2(true) asks the engine to recalc only while this is set; resetState turns it on
   * and copyFrom takes the source's value.
   */
  boolean autoRecalc;
  /**
   * A headless book skips invalidateRecalc, invalidateOrder and invalidateSupBooks, and passes the
   * flag to every sheet createSheet makes; the snapshots made by pushBookStack are headless.
   */
  public boolean headless;
  boolean calcNeeded;
  public boolean precisionAsDisplayed;
  boolean recalcOnChange;
  public boolean iterationEnabled;
  boolean gcPending;
  /**
   * Set by markRecalcBusy and cleared by finishRecalc; while it is set checkRecalc2 does nothing,
   * so no recalc starts inside a running one.
   */
  boolean recalcInProgress;
  boolean colWidthInTwips;
  /**
   * Incremented by markModified on each change; setModifiedCount keeps only the low 32 bits of the
   * long it is given.
   */
  int modifiedCount;
  /**
   * Counts group references: each addBookListener and each pushBookStack snapshot adds one, and
   * when releaseGroupRef brings it to zero the book calls quitGroup.
   */
  short groupRefCount;
  public int iterationMax;
  private String workingPath = "";
  
  /**
   * The group's Cache, looked up in the group's thread-local store by setGroup; it owns the calc
   * engine and the set of books, and is null while the book has no group.
   */
  public Cache cache;
  
  Group group;
  
  String name;
  private Palette palette;
  /**
   * Only the first listenerCount slots are live; addBookListener doubles the array when it is
   * full, so two listeners fit before the first growth.
   */
  BookListener[] bookListeners = new BookListener[2];
  int listenerCount;
  public double iterationMaxChange;
  BookViewInfo viewInfo;
  /**
   * The same array object as the inherited items; setItems keeps the two in step whenever the
   * array is reallocated.
   */
  public SheetImpl[] sheets;
  public static SheetImpl activeSheet;
  public static SheetImpl scratchSheet;
  CompactArray sheetIndexes;
  /**
   * These tables are indexed by position. collectUnused keeps cell formats 0 to 20 and font slots
   * 0 to 4 in place and compacts the entries after them.
   */
  CompactArray fontList;
  CellFormatArray formatList;
  CompactArray valueFormats;
  CompactArray styleList;
  DefinedNameArray definedNames;
  DataSourceCollection dataSources;
  ReportParameterCollection reportParams;
  /**
   * Each read and write replaces this with a fresh ReadResults built from the old one, and puts
   * the old one back if the read throws or the write throws F1Exception.
   */
  ReadResults readResults;
  private ErrorDispatcher errorDispatcher = new ErrorDispatcher();
  private BookOptions dataAdapterSettings = new BookOptions();
  boolean notifyEnabled;
  boolean loadingFlag;
  boolean readOnlyFlag;
  /**
   * Cleared by finishLoad and set by setModified; markModified leaves it alone and counts changes
   * in modifiedCount instead.
   */
  boolean dirtyFlag;
  boolean locked;
  boolean validationFlag;
  boolean calcFlag;
  boolean gcFlag;
  boolean shrinkFlag;
  /**
   * Format ids handed out by position to the first value formats in setDefaultsForNewBook; the
   * table has 27 entries and any later position gets id 0.
   */
  static final short[] colFormatIds;
  /**
   * Indexed by font slot in setDefaultsForNewBook: bit 0x2 gives the first boolean passed to
   * Font2.set and bit 0x1 the second, so slot 0 gets neither, slot 1 the first, slot 2 the second
   * and slot 3 both.
   */
  static final byte[] fontStyleFlags = { 0, 2, 1, 3, 2 };
  /**
   * Top of the undo stack; each pushed snapshot links to the one below it through its own
   * nextBook, and clear pops them all.
   */
  BookImpl nextBook;
  /**
   * Created on the first addChangeListener; markUsed asks each listener, last first, to restore
   * when its restoreListeners argument is true.
   */
  Vector changeListeners;
  /**
   * The width of the digit 0 in the default font as measured by convertColWidth; -1 means it has
   * not been measured yet.
   */
  int colWidthCache = -1;
  private String hyperlinkBase = null;
  private String reportCallback;
  private String callbackDir;
  private boolean promptForReportParams = true;
  /**
   * Mode 1 is design mode, as isReportModeDesign shows; setReportMode calls each data range's
   * design-mode hook when the mode changes to 1.
   */
  private short reportMode = 1;
  private boolean dataRangeCopyAllowed = true;
  /**
   * A nesting counter: isBusy holds while incrementBusy calls outnumber decrementBusy calls.
   */
  int busyCount = 0;
  /** The file's protection (password hash, user) and encryption, set by the reader. */
  public final SecurityInfo securityInfo = new SecurityInfo();
  /** The option flags of the file's first BOF record (bits 3, 4, 5, 8 and 27 to 31). */
  boolean aq, ar, as, at, au, av, aw, ax, ay;
  /** Set when the book was read from the older (BIFF5) workbook layout. */
  boolean biff5;
  
  public BookImpl()
  {
    this(null, false);
  }
  
  public BookImpl(Group group)
  {
    this(group, false);
  }
  
  /** After the records are read: a book saved with recalculate-on-load is marked for recalc. */
  void afterLoad()
  {
    // Each sheet's default format is refreshed from the format table that the read has just
    // filled, before recalc-on-load is applied.
    for (int i = 0; i < getSheetCount(); i++) {
      sheets[i].resetDefaultFormat();
    }
    if (recalcOnLoad) {
      recalcPending = true;
    }
    finishRecalc(); // as a new book's defaults end: its listeners hear of it again
  }
  
  /** After a compound file is read: the freshly loaded book counts as unchanged. */
  void finishLoad()
  {
    dirtyFlag = false;
  }
  
  public void checkRecalc()
  {
    checkRecalc2(false);
  }
  
  public void copyAll(Book book)
    throws F1Exception
  {
    copyFrom((BookImpl)book);
  }
  
  public void deleteDefinedName(String text)
    throws F1Exception
  {
    // indexOfDefinedName also accepts the "Sheet!name" form and then looks for that sheet's local
    // name; a name that is not found raises error 33.
    int index = indexOfDefinedName(text);
    if (index == -1) {
      Obj.throwF1Exception((short)33);
    }
    // removeDefinedNameAt only clears the name's value and flags; the entry stays in the table
    // until a full markUsed pass sweeps unused names.
    removeDefinedNameAt(index);
  }
  
  public void deleteSheets(int index, int count)
    throws F1Exception
  {
    // Example: index 2 and count 3 give first 2 and last 4; the getSheetCount() - count < 1 test
    // means a book of three sheets can lose at most two of them.
    int first = index;
    int last = index + count - 1;
    if ((first < 0) || (last > 32767) || (count < 1) || (getSheetCount() - count < 1)) {
      Obj.throwF1BadArgument();
    }
    // at least one visible sheet has to remain outside the deleted range
    boolean hasVisible = false;
    for (int i = 0; (i < index) && (!hasVisible); i++) {
      hasVisible = sheets[i].getHiddenState() == 0;
    }
    for (int i = index + count; (i < getSheetCount()) && (!hasVisible); i++) {
      hasVisible = sheets[i].getHiddenState() == 0;
    }
    if (!hasVisible) {
      // Error 55 is raised when every sheet outside the deleted range is hidden, so the book keeps
      // at least one visible sheet.
      throw new F1Exception((short)55);
    }
    // Drawing objects are cleared first and data ranges removed next, while the doomed sheets are
    // still part of the book.
    for (int i = first; i <= last; i++) {
      sheets[i].objects.clearAll();
    }
    for (int i = first; i <= last; i++)
    {
      DataRangeCollection rangeCollection = sheets[i].getDataRangeCollection();
      if (rangeCollection != null)
      {
        DataRange[] ranges = rangeCollection.get();
        if ((ranges != null) && (ranges.length > 0)) {
          for (int j = 0; j < ranges.length; j++) {
            rangeCollection.delete(ranges[j]);
          }
        }
      }
    }
    // The engine's checkEverything runs while the sheets to be deleted are still present;
    // fixupSheets below runs after they are gone.
    CalcEngine engine = getCalcEngine();
    engine.checkEverything();
    
    // super.shrink is Array's own shrink of the item array; BookImpl's shrink, which also compacts
    // every per-book table, is not called here.
    super.delete(index, count);
    super.shrink();
    
    // Names scoped to a deleted sheet are walked backwards, so deleting one does not shift names
    // still to be visited. If a book-wide name with the same text exists, the local name is
    // deleted and fixupRefsTo runs on it; otherwise the name is kept with its value cleared and
    // becomes book-wide.
    int nameIndex = getDefinedNameCount();
    while (--nameIndex >= 0)
    {
      DefinedName definedName = getDefinedNameAt(nameIndex);
      SheetImpl sheet = definedName.sheet;
      if ((sheet != null) && (find(sheet) < 0))
      {
        if (getDefinedNameInSheet(definedName.getName(), null) != null)
        {
          definedNames.delete(nameIndex, 1);
          getCalcEngine().fixupRefsTo(definedName);
          continue;
        }
        definedName.clearValue();
        definedName.sheet = null;
      }
    }
    // validate runs on the book's view state once the sheet count has changed.
    viewInfo.validate();
    
    // A count of -count tells the engine that the sheets after last moved down by count; deleting
    // sheets 2 to 4 makes the old sheet 5 the new sheet 2.
    engine.fixupSheets(this, first, last, -count, null);
    
    // refreshSheets rewrites each sheet's index to its new array position and notifies listeners
    // with mask 256.
    refreshSheets(256);
    
    scheduleGC();
  }
  
  public Book findBook(String bookName)
  {
    return cache.findBook(bookName);
  }
  
  public void forceRecalc()
  {
    recalcPending = true;
    invalidateOrder();
  }
  
  public void gc(boolean collectBook, boolean collectEngine)
  {
    // Only the thread holding the group lock may collect; any other caller gets
    // ConcurrentModificationException. collectBook compacts the book's tables through
    // collectUnused, and collectEngine runs the engine's own gc when an engine exists.
    if (!getGroup().hasLock()) {
      throw new ConcurrentModificationException();
    }
    if (collectBook) {
      collectUnused();
    }
    if ((collectEngine) && (cache.m_calcEngine != null)) {
      cache.m_calcEngine.gc();
    }
  }
  
  public FillListSet getAutoFiller()
  {
    // Built on first use. If the constructor throws anything but OutOfMemoryError, autoFiller
    // stays null, null is returned and the next call tries again.
    if (autoFiller == null)
    {
      try
      {
        autoFiller = new FillListSet(this);
      }
      catch (OutOfMemoryError e)
      {
        throw e;
      }
      catch (Throwable e) {}
    }
    return autoFiller;
  }
  
  public BookViewInfo getBookViewInfo()
  {
    return viewInfo;
  }
  
  public CellFormat getCellFormat(int sheet1, int row1, int col1, int sheet2, int row2, int col2)
    throws F1Exception
  {
    // The group lock is held only while the CellFormat for the range is built, and the finally
    // releases it even when the constructor throws.
    getLock();
    try
    {
      return new CellFormat(this, sheet1, row1, col1, sheet2, row2, col2);
    }
    finally
    {
      releaseLock();
    }
  }
  
  public short getColWidthUnits()
  {
    // Returns 1 when column widths are kept in twips and 0 otherwise.
    return isColWidthInTwips() ? (short)1 : (short)0;
  }
  
  public DataSourceCollection getDataSourceCollection()
  {
    return dataSources;
  }
  
  public String getDefinedName(String text, int row, int col)
    throws F1Exception
  {
    // The locale info comes from the group with the same fixed selector that every public
    // defined-name call here uses.
    return formatDefinedName(text, row, col, getGroup().getBasicLocaleInfo(536870912));
  }
  
  public String getGroupName()
  {
    return getGroup().getName();
  }
  
  /** How many passes a recalc makes: the iteration limit while iteration is on, else one. */
  public int getRecalcLevel()
  {
    return iterationEnabled ? Math.max(iterationMax, 1) : 1;
  }

  public int getIterationMax()
  {
    return iterationMax;
  }
  
  public double getIterationMaxChange()
  {
    return iterationMaxChange;
  }
  
  public long getModifiedCount()
  {
    return modifiedCount;
  }
  
  public void setModifiedCount(long count)
  {
    modifiedCount = ((int)count);
  }
  
  public String getName()
  {
    return name;
  }
  
  public Palette getPalette()
  {
    // Each listener is asked in order for a palette and the first non-null one is kept; with no
    // listeners, or none that supplies one, a plain Palette is made. initialize runs only on a
    // palette obtained here, not on one given to setPalette.
    if (palette == null)
    {
      int i = 0;
      do
      {
        if (i == listenerCount)
        {
          palette = new Palette();
          break;
        }
        Palette created = bookListeners[i].createPalette();
        if (created != null)
        {
          palette = created;
          break;
        }
        i++;
      } while (palette == null);
      palette.initialize();
    }
    return palette;
  }
  
  public ReadResults getReadResults()
  {
    return readResults;
  }
  
  private Region evalToRegion(EvalResult result)
    throws F1Exception
  {
    Region region = new Region();
    // The result must be a single region on a sheet of this book; a formula that yields a value, a
    // region with no sheet or a range in another book raises error 7.
    if ((!result.toRegion(region)) || (region.sheet == null) || (region.sheet.getBook() != this)) {
      Obj.throwF1Exception((short)7);
    }
    return region;
  }
  
  public NameExpression getRegion(String formula, int sheetIndex, int row, int col, BasicLocaleInfo info)
    throws F1Exception
  {
    Region region = evalToRegion(cache.getCalcEngine().evaluate(formula, sheets[sheetIndex], row, col, false, info));
    // The evaluated region is returned as a NameExpression holding just that one range.
    NameExpression ranges = new NameExpression();
    ranges.addRange(region.sheet, region.getRow1(), region.getCol1(), region.getRow2(), region.getCol2());
    return ranges;
  }
  
  public Sheet getSheet(int index)
  {
    // Only an index at or past the sheet count gives null here.
    return index < super.size ? sheets[index] : null;
  }
  
  public int getSheetCount()
  {
    return super.size;
  }
  
  public BookViewInfo getViewInfo()
  {
    // The copy has no listener, so changes made to it reach the book only when setViewInfo copies
    // them back.
    BookViewInfo info = new BookViewInfo(this, null);
    info.copyFrom(viewInfo);
    return info;
  }
  
  public int getVersion()
  {
    return VersionInfo.version();
  }
  
  public String getVersionString()
  {
    return VersionInfo.versionString(getGroup().getApplicationName());
  }
  
  public String getWorkingPath()
  {
    return workingPath;
  }
  
  public void setWorkingPath(String path)
  {
    workingPath = path;
  }
  
  public void initBook()
  {
    reset(true);
  }
  
  /** A book is set up once it holds a sheet; a new BookImpl holds none until initialize. */
  public boolean isInitialized()
  {
    return getSheetCount() > 0;
  }
  
  /** Empties the book and gives it its first sheet, as reset does. */
  public void initialize()
  {
    clear();
    resetState();
  }
  
  /** Fills the fonts and formats of a new book. */
  public void initializeDefaults()
  {
    setDefaultsForNewBook();
    invalidateAllRanges();
  }
  
  public void insertSheets(int index, int count)
    throws F1Exception
  {
    insertSheetsInternal(index, count, null);
  }
  
  public boolean isAutoRecalc()
  {
    return autoRecalc;
  }
  
  public boolean isIterationEnabled()
  {
    return iterationEnabled;
  }
  
  public boolean isPrecisionAsDisplayed()
  {
    return precisionAsDisplayed;
  }
  
  public short read(byte[] data)
    throws F1Exception
  {
    // Reads with default ReadParams and returns only the detected file type, dropping the rest of
    // the results.
    return read(data, new ReadParams()).getFileType();
  }
  
  public ReadResults read(byte[] data, ReadParams params)
    throws F1Exception
  {
    // F1Exception and Error pass through unchanged; any other exception, such as an IOException
    // from the buffer, becomes F1Exception 12 carrying the cause's message.
    try
    {
      return readInternal(new MemoryBuffer(data), params);
    }
    catch (F1Exception e)
    {
      throw e;
    }
    catch (Error e)
    {
      throw e;
    }
    catch (Exception e)
    {
      throw new F1Exception((short)12, e.getMessage());
    }
  }
  
  public short read(InputStream stream)
    throws IOException, F1Exception
  {
    return read(stream, new ReadParams()).getFileType();
  }
  
  public short read(InputStream stream, short codePage)
    throws IOException, F1Exception
  {
    // Masking with 0xFFFF reads the short as unsigned, so a code page above 32767 passed as a
    // negative short survives; (short)-536 becomes 65000.
    return readSeekable(new StreamInput(stream), new ReadParams(codePage & 0xFFFF)).getFileType();
  }
  
  public ReadResults read(InputStream stream, ReadParams params)
    throws IOException, F1Exception
  {
    return readSeekable(new StreamInput(stream), params);
  }
  
  public short read(String path)
    throws IOException, F1Exception
  {
    return read(path, new ReadParams()).getFileType();
  }
  
  public ReadResults read(String path, ReadParams params)
    throws IOException, F1Exception
  {
    File file = new File(path);
    RandomAccessStream input = new RandomAccessStream(file, "r");
    try
    {
      // workingPath becomes the file's absolute parent directory before the read starts, and it
      // stays set even if the read then throws.
      workingPath = new File(file.getAbsolutePath()).getParent();
      
      readSeekable(input, params);
      
      // readResults here is the object the read has just built; readOnly is set from whether the
      // file itself can be written.
      readResults.readOnly = (!file.canWrite());
      
      return readResults;
    }
    finally
    {
      input.close();
    }
  }
  
  public short readFromBlob(byte[] data)
    throws IOException, F1Exception
  {
    return read(data);
  }
  
  public ReadResults readFromBlob(byte[] data, ReadParams params)
    throws IOException, F1Exception
  {
    return read(data, params);
  }
  
  public void recalc()
    throws F1Exception
  {
    try
    {
      // invalidateRecalc marks the whole book for recalculation, except in a headless book, and
      // the engine then recalcs only if it exists; an interruption ends the call quietly.
      invalidateRecalc();
      if (cache.m_calcEngine != null) {
        cache.m_calcEngine.recalc(this, false, true);
      }
    }
    catch (InterruptedException e) {}
  }
  
  public void setAutoRecalc(boolean enabled)
  {
    // markModified(true) notifies listeners before the flag changes; checkRecalc2(true) then
    // recalcs at once only if auto recalc is now on.
    markModified(true);
    autoRecalc = enabled;
    
    checkRecalc2(true);
  }
  
  public void setDefinedName(String name, String formula, int row, int col, boolean report, boolean runTime, short valueType)
    throws F1Exception
  {
    setDefinedNameInternal(null, null, row, col, name, formula, getGroup().getBasicLocaleInfo(536870912), report, runTime, valueType);
  }
  
  public void setDefinedName(String name, String formula, Sheet sheet, int row, int col, boolean report, boolean runTime, short valueType)
    throws F1Exception
  {
    setDefinedNameInternal(null, (SheetImpl)sheet, row, col, name, formula, getGroup().getBasicLocaleInfo(536870912), report, runTime, valueType);
  }
  
  public void setDefinedName(String name, String formula, int row, int col)
    throws F1Exception
  {
    setDefinedNameInternal(null, null, row, col, name, formula, getGroup().getBasicLocaleInfo(536870912));
  }
  
  public void setDefinedName(String name, String formula, int row, int col, short flags)
    throws F1Exception
  {
    setDefinedNameInternal(null, null, row, col, name, formula, getGroup().getBasicLocaleInfo(536870912), flags);
  }
  
  public void setDefinedName(String name, String formula, Sheet sheet, int row, int col)
    throws F1Exception
  {
    setDefinedNameInternal(null, (SheetImpl)sheet, row, col, name, formula, getGroup().getBasicLocaleInfo(536870912));
  }
  
  public void setDefinedName(String name, String formula, Sheet sheet, int row, int col, short flags)
    throws F1Exception
  {
    setDefinedNameInternal(null, (SheetImpl)sheet, row, col, name, formula, getGroup().getBasicLocaleInfo(536870912), flags);
  }
  
  public void setGroupName(String groupName)
    throws F1Exception
  {
    getGroup().setName(groupName, this);
  }
  
  public void setIterationEnabled(boolean enabled)
  {
    iterationEnabled = enabled;
    invalidateRecalc();
  }
  
  public void setIterationMax(int max)
  {
    // Limits of 0 or less are stored as 0; getRecalcLevel still reports at least one pass.
    iterationMax = (max > 0 ? max : 0);
    invalidateRecalc();
  }
  
  public void setIterationMaxChange(double maxChange)
  {
    // The comparison is false for 0, negative values and NaN, so each of them is stored as 0.0.
    iterationMaxChange = (maxChange > 0.0D ? maxChange : 0.0D);
    invalidateRecalc();
  }
  
  public void setNumSheets(int count)
    throws F1Exception
  {
    int difference;
    // Fewer sheets deletes the trailing ones and more appends new ones at the end; an equal count
    // does nothing. Deleting follows deleteSheets's rules, so it fails if only hidden sheets would
    // be left or if count is below 1.
    if (count < getSheetCount())
    {
      difference = getSheetCount() - count;
      deleteSheets(count, difference);
    }
    else if (count > getSheetCount())
    {
      difference = count - getSheetCount();
      insertSheets(getSheetCount(), difference);
    }
  }
  
  public void setPrecisionAsDisplayed(boolean enabled)
  {
    if (precisionAsDisplayed != enabled)
    {
      precisionAsDisplayed = enabled;
      // Turning the option on rewrites every non-empty numeric cell through its format's
      // applyNumber; turning it off changes no cell values and only requests a recalc and a
      // repaint.
      if (enabled)
      {
        SheetIterator iterator = new SheetIterator(this);
        if (iterator.hasFirst()) {
          do
          {
            if ((!iterator.cell.isEmpty()) && (iterator.cell.isNumber())) {
              iterator.cell.getFormat().applyNumber(getGroup(), iterator.cell);
            }
          } while (iterator.hasNext());
        }
      }
      invalidateRecalc();
      invalidateAll(128);
    }
  }
  
  public void setName(String bookName)
  {
    setNameFlag(bookName, true);
  }
  
  public void setViewInfo(BookViewInfo info)
  {
    viewInfo.copyFrom(info);
    
    // markModified(false) counts the change without notifying the book listeners.
    markModified(false);
  }
  
  public byte[] write(Sheet sheet, short fileType)
    throws F1Exception
  {
    return write(sheet, new WriteParams(fileType));
  }
  
  public byte[] write(Sheet sheet, WriteParams params)
    throws F1Exception
  {
    // checkRecalc2(false) brings values up to date even when auto recalc is off. Exceptions other
    // than F1Exception and Error become F1Exception 19, without the cause's message.
    checkRecalc2(false);
    try
    {
      MemoryBuffer buffer = new MemoryBuffer();
      writeInternal(sheet, buffer, params);
      return buffer.toByteArray();
    }
    catch (F1Exception e)
    {
      throw e;
    }
    catch (Error e)
    {
      throw e;
    }
    catch (Exception e)
    {
      throw new F1Exception((short)19);
    }
  }
  
  public boolean write(Sheet sheet, OutputStream stream, short fileType)
    throws IOException, F1Exception
  {
    return write(sheet, stream, new WriteParams(fileType));
  }
  
  public boolean write(Sheet sheet, OutputStream stream, short fileType, short codePage)
    throws IOException, F1Exception
  {
    // The code page is masked to unsigned as in the reading overload.
    return writeChecked(sheet, new StreamOutput(stream), new WriteParams(fileType).setCodePage(codePage & 0xFFFF));
  }
  
  public boolean write(Sheet sheet, OutputStream stream, WriteParams params)
    throws IOException, F1Exception
  {
    return writeChecked(sheet, new StreamOutput(stream), params);
  }
  
  public boolean write(Sheet sheet, String path, short fileType)
    throws IOException, F1Exception
  {
    return write(sheet, path, new WriteParams(fileType));
  }
  
  public boolean write(Sheet sheet, String path, WriteParams params)
    throws IOException, F1Exception
  {
    File file = new File(path);
    // An existing file is deleted first; if it is read-only or cannot be deleted, an IOException
    // with resource message 4 is thrown before anything is written.
    if ((file.exists()) && ((!file.canWrite()) || (!file.delete()))) {
      throw new IOException(Resources.getResources(getGroup()).getFormattedString(4, file.toString()));
    }
    boolean written = false;
    boolean result = false;
    try
    {
      // Types 4, 11 and 14 are written through a read-write RandomAccessStream, which writeChecked
      // can use as seekable output; every other type goes through a plain FileOutputStream.
      if ((params.fileType != 4) && (params.fileType != 11) && (params.fileType != 14))
      {
        FileOutputStream stream = new FileOutputStream(file);
        try
        {
          result = write(sheet, stream, params);
          written = true;
          
          // Only this branch updates workingPath; a write through the RandomAccessStream branch
          // leaves it as it was.
          workingPath = new File(file.getAbsolutePath()).getParent();
        }
        finally
        {
          stream.close();
        }
      }
      else
      {
        RandomAccessStream output = new RandomAccessStream(file, "rw");
        try
        {
          result = writeChecked(sheet, output, params);
          
          written = true;
        }
        finally
        {
          output.close();
        }
      }
    }
    finally
    {
      // written is set only after the write has returned, so any exception deletes the partial
      // file before it propagates.
      if (!written) {
        Obj.deleteFile(path);
      }
    }
    return result;
  }
  
  public byte[] writeToBlob()
    throws F1Exception
  {
    return write(null, new WriteParams());
  }
  
  public byte[] writeToBlob(Sheet sheet, WriteParams params)
    throws F1Exception
  {
    return write(sheet, params);
  }
  
  public void reset(boolean initialize)
  {
    // clear followed by resetState leaves one empty sheet; initialize true also fills the default
    // fonts, value formats and cell formats.
    clear();
    resetState();
    if (initialize)
    {
      setDefaultsForNewBook();
      invalidateAllRanges();
    }
  }
  
  String formatDefinedName(String text, int row, int col, BasicLocaleInfo info)
    throws F1Exception
  {
    // An unknown name raises error 6; row and col are passed on to DefinedName.format as the cell
    // it is rendered for.
    DefinedName definedName = getDefinedNameByText(text);
    if (definedName == null) {
      Obj.throwF1Exception((short)6);
    }
    return definedName.format(this, row, col, info);
  }
  
  public String formatRowRef(SheetImpl sheet, BasicLocaleInfo info)
  {
    // Row and column references are kept as defined names built from types 6 and 7 and scoped to
    // the sheet; a sheet without one formats as the empty string.
    return formatRef(sheet, (short)6, info);
  }
  
  public void setRowRef(SheetImpl sheet, String formula, BasicLocaleInfo info)
    throws F1Exception
  {
    setDefinedNameInternal(sheet, sheet, 0, 0, DefinedName.forType(6), formula, info);
  }
  
  public String formatColRef(SheetImpl sheet, BasicLocaleInfo info)
  {
    return formatRef(sheet, (short)7, info);
  }
  
  public void setColRef(SheetImpl sheet, String formula, BasicLocaleInfo info)
    throws F1Exception
  {
    setDefinedNameInternal(sheet, sheet, 0, 0, DefinedName.forType(7), formula, info);
  }
  
  private String formatRef(SheetImpl sheet, short type, BasicLocaleInfo info)
  {
    // findDefinedName prefers the sheet's own name when it holds a formula, and otherwise falls
    // back to a book-wide name of the same text.
    DefinedName definedName = findDefinedName(DefinedName.forType(type), sheet);
    
    return definedName == null ? "" : definedName.format(this, 0, 0, info);
  }
  
  public void setDefaultFontFace(String fontName, int size)
  {
    setDefaultFontStyle(fontName, size, 0);
  }
  
  public void setDefaultFontStyle(String fontName, int size, int style)
  {
    // Font 0 is changed in place rather than replaced, so everything holding that Font2 object
    // sees the new face, size and style; applyFormats then re-runs onPostRead on every drawing
    // object.
    Font2 font = getFont(0);
    font.setName(fontName);
    font.setSize((short)size);
    font.setStyle(style);
    
    applyFormats();
    
    invalidateAll(144);
  }
  
  public CalcEngine getCalcEngine()
  {
    return cache.getCalcEngine();
  }
  
  /** The engine that evaluates formulas for the book's names and cells. */
  public CalcEngine getEvaluator()
  {
    return getCalcEngine();
  }
  
  public QueryPool getQueryPool()
  {
    return QueryContext2.getQuery(getGroup(), handler);
  }
  
  public void setHandler(Callback handler)
  {
    this.handler = handler;
  }
  
  public BookImpl(Group group, boolean headless)
  {
    // The default locale info factory is set first, before any table or reader asks for locale
    // info.
    Locale.setDefaultLocaleInfoFactory();
    
    this.headless = headless;
    name = "Workbook";
    
    viewInfo = new BookViewInfo(this, viewListener);
    sheetIndexes = new CompactArray();
    fontList = new CompactArray(255);
    formatList = new CellFormatArray();
    valueFormats = new CompactArray(511);
    styleList = new CompactArray(4094);
    definedNames = new DefinedNameArray(16383);
    dataSources = new DataSourceCollectionImpl(this);
    reportParams = new ReportParameters(this);
    readResults = new ReadResults(this);
    joinGroup(group);
    // getCalcEngine goes through cache, so relatedBooks can only be fetched after joinGroup has
    // run.
    relatedBooks = getCalcEngine().getRelatedBooks(this);
  }
  
  public void run() {}
  
  protected Obj[] newItemArray(int length)
  {
    return new SheetImpl[length];
  }
  
  public void setGroup(Group newGroup)
  {
    // A book leaving its group is removed from the old cache. Setting the same group again skips
    // the removal, so the book is added to that cache once more.
    if ((newGroup != group) && (cache != null)) {
      cache.remove(this);
    }
    cache = null;
    group = newGroup;
    super.setGroup(newGroup);
    if (newGroup != null)
    {
      cache = ((Cache)newGroup.getTLS(Mapper.m_strMap[2]));
      cache.group = newGroup;
      cache.add(this);
    }
  }
  
  void releaseGroupRef()
  {
    // Pairs with incrementListeners; the decrement that reaches zero makes the book leave its
    // group.
    if (--groupRefCount == 0) {
      quitGroup();
    }
  }
  
  public void resetState()
  {
    // flushGC first hands any pending collection to the engine. The defaults follow: auto recalc
    // on, iteration off with limit 100 and maximum change 0.001, new data sources and report
    // parameters, and the palette reinitialized if one exists. One sheet is then appended, so this
    // is meant to run after clear.
    flushGC();
    readResults = new ReadResults(this);
    colWidthInTwips = false;
    calcSuspended = false;
    autoRecalc = true;
    calcNeeded = true;
    recalcOnChange = true;
    iterationEnabled = false;
    dataSources = new DataSourceCollectionImpl(this);
    reportParams = new ReportParameters(this);
    iterationMax = 100;
    iterationMaxChange = 0.001D;
    if (palette != null) {
      palette.initialize();
    }
    viewInfo.reset();
    addSheet(false);
    
    invalidateAllRanges();
  }
  
  void refreshSheets(int mask)
  {
    // Each sheet's index is rewritten after any insert or delete so that it equals the sheet's
    // position in the array.
    for (int i = 0; i < getSheetCount(); i++) {
      sheets[i].index = i;
    }
    invalidate(4, mask);
    invalidateOrder();
    markModified(false);
  }
  
  public void clear()
  {
    // flushGC runs before the tables are emptied; every table and the palette are then cleared,
    // the undo stack is popped to the bottom and listeners are told with flags -1.
    flushGC();
    ((CompactArray)dataSources).clear();
    formatList.clear();
    valueFormats.clear();
    styleList.clear();
    sheetIndexes.clear();
    fontList.clear();
    definedNames.clear();
    if (palette != null) {
      palette.clear();
    }
    viewInfo.clear();
    // Each popped snapshot releases the group reference that pushBookStack gave it.
    while (nextBook != null) {
      popBookStack();
    }
    super.clear();
    invalidateAll(-1);
  }
  
  /**
   * Fills default fonts 0 to 3, value formats from the locale, and built-in cell formats 0 to 20,
   * keeping entries already present. Slot 4 stays empty, as the file's font table has no font 4.
   */
  public void setDefaultsForNewBook()
  {
    ExtendedLocaleInfo localeInfo = group.getExtendedLocaleInfo();
    
    flushGC();
    // Growing to 5 reserves font slot 4 although only slots 0 to 3 are filled below.
    fontList.growSize(5);
    for (int i = 0; i < 4; i++)
    {
      Font2 font = getOrCreateFont(i);
      // Only fonts without a name are set, so faces already read from a file are kept; the rest
      // get the UI locale's sans-serif document font.
      if (font.getName() == null) {
        font.set(200, Locale.getDocFontSansSerif(getGroup().getUILocale()), (fontStyleFlags[i] & 0x2) != 0, (fontStyleFlags[i] & 0x1) != 0);
      }
    }
    // Each locale value format i is parsed into a FormatSpec. An existing spec of kind 9 is reused
    // in place and takes the new id and hidden flag; otherwise a new spec is built.
    int formatCount = localeInfo.m_valueFormats.length;
    valueFormats.growSize(formatCount);
    
    TextBuffer buffer = new TextBuffer();
    for (int i = 0; i < formatCount; i++)
    {
      buffer.assignString(localeInfo.m_valueFormats[i]);
      FormatSpec existing = getValueFormat(i);
      
      short formatId = i < colFormatIds.length ? colFormatIds[i] : (short)0;
      
      boolean hidden = localeInfo.m_valueFormatHidden[i];
      FormatSpec format;
      if ((existing != null) && (existing.getKind() == 9))
      {
        format = existing;
        existing.formatId = formatId;
        format.locked = hidden;
      }
      else
      {
        format = new FormatSpec(formatId, hidden);
      }
      format.general = localeInfo.m_valueFormatIsCurrency[i];
      
      format.parseString(group, buffer, null, group.getBasicLocaleInfo(1610612736));
      // When slot i held a different spec that is not equal to the new one, the locale spec takes
      // slot i and the old one is appended at the end of the table; an equal old spec stays in
      // place.
      if (existing != format) {
        if (existing != null)
        {
          if (!existing.equals(format))
          {
            valueFormats.setObject(i, format);
            valueFormats.add(existing);
          }
        }
        else {
          valueFormats.setObject(i, format);
        }
      }
    }
    // Style 0 becomes the default fill that getDefaultFill hands to each built-in cell format.
    if (getStyleCount() < 1)
    {
      styleList.growSize(1);
      styleList.setObject(0, new FormulaCell());
    }
    // Built-in cell formats 0 to 20 are created only where a slot is empty; the i <= 15 and i >=
    // 16 arguments split them into formats 0 to 15 and formats 16 to 20.
    formatList.growSize(21);
    for (int i = 0; i < 21; i++) {
      if (formatList.getFormat(i) == null)
      {
        CellFormat2 format = new CellFormat2();
        format.init(getDefaultFont(), getDefaultValueFormat(), getDefaultFill(), true, false, true, false, 4095, null, (short)0, false, (short)2, (short)0, false, (short)0, i <= 15, i >= 16, true, true, true, true, 0, 1, 0);
        // Format 15 drops wrapping, links to format 0 and then shares format 0's clearing of the
        // has-flags. Formats 1 and 2 take font 1 and formats 3 and 4 take font 2 through setFill;
        // formats 16 to 20 take value formats 43, 41, 44, 42 and 9.
        switch (i)
        {
        case 15: 
          format.wrapped = false;
          // Format 0 exists by now: either it was already there, or the ascending loop made it at
          // i = 0.
          format.linkedFormat = formatList.getFormat(0);
          // falls through to the flag reset of format 0
        case 0: 
          format.hasProtectFlag = false;
          format.hasFillFlag = false;
          format.hasBorderFlag = false;
          format.hasLayoutFlag = false;
          format.hasFontFlag = false;
          break;
        case 1: 
        case 2: 
          format.setFill(getFont(1));
          break;
        case 3: 
        case 4: 
          format.setFill(getFont(2));
          break;
        case 16: 
          format.setStyle(getValueFormat(43));
          break;
        case 17: 
          format.setStyle(getValueFormat(41));
          break;
        case 18: 
          format.setStyle(getValueFormat(44));
          break;
        case 19: 
          format.setStyle(getValueFormat(42));
          break;
        case 20: 
          format.setStyle(getValueFormat(9));
          break;
        default: 
          break;
        }
        formatList.setFormat(i, format);
      }
    }
    // A book emptied by clear gets a sheet here, so the layout pass below has a sheet to work on.
    if (getSheetCount() < 1) {
      addSheet(false);
    }
    for (int i = 0; i < getSheetCount(); i++)
    {
      sheets[i].refreshLayout();
      sheets[i].columnRuns.mergeRuns();
      sheets[i].rowRuns.mergeRuns();
    }
    // finishRecalc sets gcPending, which also turns on the listener notifications gated by
    // isGcPending.
    finishRecalc();
  }
  
  void addSheet(boolean setupDefaults)
  {
    // The new sheet's index is the current count, so it always goes at the end; invalidateSupBooks
    // then runs unless the book is headless.
    SheetImpl sheet = createSheet(getSheetCount());
    sheet.setup(setupDefaults);
    add(sheet);
    
    invalidateSupBooks();
  }
  
  CellFormat2 getDefaultFormat(CellFormat2 format)
    throws F1Exception
  {
    return formatList.getFormat(format);
  }
  
  public String formatRCNr(int row, int col, boolean rowAbsolute, boolean colAbsolute)
  {
    TextBuffer buffer = new TextBuffer(8);
    VersionInfo.formatRc(row, col, rowAbsolute, colAbsolute, buffer);
    return buffer.toString();
  }
  
  public void addBookListener(BookListener listener)
  {
    // Each listener also takes a group reference through incrementListeners, which
    // removeBookListener gives back.
    if (listenerCount == bookListeners.length)
    {
      BookListener[] grown = new BookListener[bookListeners.length * 2];
      System.arraycopy(bookListeners, 0, grown, 0, listenerCount);
      bookListeners = grown;
    }
    bookListeners[(listenerCount++)] = listener;
    incrementListeners();
  }
  
  public void removeBookListener(BookListener listener)
  {
    // Clears the cache's current listener if it is this one. Every occurrence of the listener is
    // dropped and the rest are compacted in place; one group reference is released per dropped
    // entry, so a listener added twice releases two, and reaching zero makes the book leave its
    // group.
    if (cache.currentBookListener == listener) {
      cache.currentBookListener = null;
    }
    int kept = 0;
    for (int i = 0; i < listenerCount; i++) {
      if (bookListeners[i] != listener) {
        bookListeners[(kept++)] = bookListeners[i];
      }
    }
    while (listenerCount > kept)
    {
      listenerCount -= 1;
      releaseGroupRef();
    }
  }
  
  public int getBookListenerCount()
  {
    return listenerCount;
  }
  
  public BookListener getBookListener(int index)
  {
    return bookListeners[index];
  }
  
  /**
   * Every notify method here stays silent while gcPending is false, that is from flushGC until the
   * next finishRecalc. Here the result is threaded through the listeners, each getting the
   * previous one's answer; with no listeners the given result comes back unchanged.
   */
  short notifyValidationFailed(SheetImpl sheet, int row, int col, short result, TextBuffer text, TextBuffer title)
  {
    if (isGcPending()) {
      for (int i = 0; i < listenerCount; i++) {
        result = bookListeners[i].validationFailed(sheet, row, col, result, text, title);
      }
    }
    return result;
  }
  
  void notifyObjectValueChanged(GRObject object)
  {
    if (isGcPending()) {
      for (int i = 0; i < listenerCount; i++) {
        bookListeners[i].objectValueChanged(object);
      }
    }
  }
  
  void notifyModified(int flags, int mask, int sheet1, int row1, int col1, int sheet2, int row2, int col2)
  {
    if (isGcPending()) {
      for (int i = 0; i < listenerCount; i++) {
        bookListeners[i].modified(flags, mask, sheet1, row1, col1, sheet2, row2, col2);
      }
    }
  }
  
  /**
   * The listener of the book's and its sheets' view settings and selections: hands their
   * modified(flags, mask) on to the book listeners.
   */
  final BookListener viewListener = new BookViewListener()
  {
    public void modified(int flags, int mask)
    {
      if (isGcPending()) {
        for (int i = 0; i < listenerCount; i++) {
          bookListeners[i].modified(flags, mask);
        }
      }
    }
  };
  
  void notifyObjectInvalidated(GRObject object, boolean first, boolean second)
  {
    if (isGcPending()) {
      for (int i = 0; i < listenerCount; i++) {
        bookListeners[i].invalidateObject(object, first, second);
      }
    }
  }
  
  void notifyObjectsInvalidated(SheetImpl sheet, boolean first, boolean second)
  {
    if (isGcPending()) {
      for (int i = 0; i < listenerCount; i++) {
        bookListeners[i].invalidateObjects(sheet, first, second);
      }
    }
  }
  
  public void startRecalc2()
  {
    if (isGcPending())
    {
      // The flag is saved so that a cancelled recalc can put it back in endRecalc2.
      savedRecalcPending = recalcPending;
      for (int i = 0; i < listenerCount; i++) {
        bookListeners[i].startRecalc();
      }
    }
  }
  
  public void endRecalc2(boolean cancelled)
  {
    if (isGcPending())
    {
      // A cancelled recalc restores the saved flag; a completed one clears both flags and re-runs
      // onPostRead on every drawing object.
      if (cancelled)
      {
        recalcPending = savedRecalcPending;
      }
      else
      {
        savedRecalcPending = false;
        recalcPending = false;
        applyFormats();
      }
      // Each sheet's pending records are applied after the recalc, sheets last to first and each
      // sheet's records from the last index down.
      for (int i = getSheetCount(); i-- > 0;)
      {
        SheetImpl sheet = sheets[i];
        int j = sheet.pendingCount();
        while (j-- > 0) {
          sheet.applyRecord(sheet.getRecordAt(j));
        }
      }
      // Each listener registered now is told once, though one may remove itself while it is told.
      BookListener[] listeners = bookListeners.clone();
      for (int j = 0, count = listenerCount; j < count; j++) {
        listeners[j].endRecalc(cancelled);
      }
    }
  }
  
  public void markAllSheetsDirty()
  {
    for (int i = 0; i < getSheetCount(); i++) {
      // Each sheet is invalidated from row 0 to 1073741823, the same upper row bound invalidateAll
      // uses.
      sheets[i].invalidateRange(0, 1073741823);
    }
  }
  
  void invalidateFlags(int flags, int mask, int sheet1, int row1, int col1, int sheet2, int row2, int col2)
  {
    // Flag 0x80 invalidates every sheet, flag 0x2 adds 0x40 to the mask and flag 0x8 adds 0x80.
    // For example flags 144 (0x90) mark every sheet and leave mask 63 as it is, while flags -1 set
    // every bit and widen mask 63 to 255.
    if ((flags & 0x80) != 0) {
      markAllSheetsDirty();
    }
    if ((flags & 0x2) != 0) {
      mask |= 0x40;
    }
    if ((flags & 0x8) != 0) {
      mask |= 0x80;
    }
    notifyModified(flags, mask, sheet1, row1, col1, sheet2, row2, col2);
  }
  
  void invalidateAll(int flags)
  {
    // Covers the whole book: sheets 0 to 32767, rows 0 to 1073741823 and columns 0 to 32767.
    invalidateFlags(flags, 63, 0, 0, 0, 32767, 1073741823, 32767);
  }
  
  void invalidate(int flags, int mask)
  {
    invalidateFlags(flags, mask, 0, 0, 0, 32767, 1073741823, 32767);
  }
  
  void invalidateAllRanges()
  {
    invalidate(-1, 255);
  }
  
  public void markModified(boolean notify)
  {
    // Every call counts the change; notify also sends flags 0 with mask 63 to the listeners.
    modifiedCount += 1;
    if (notify) {
      invalidateAll(0);
    }
  }
  
  public String getTitleText()
  {
    // Borrows a parser on the name from the group, moves its start past the last path separator
    // and returns what is left, so a name holding a path gives just its final part.
    NumberParser parser = group.getStringParser(name);
    trimPath(parser);
    group.release(parser);
    return parser.toString();
  }
  
  void setNameFlag(String bookName, boolean notify)
  {
    // The comparison is null-safe: null to null or an equal string changes nothing. notify decides
    // whether invalidateSupBooks runs before the new name is stored.
    if (((name == null) != (bookName == null)) || ((bookName != null) && (!bookName.equals(name))))
    {
      if (notify) {
        invalidateSupBooks();
      }
      name = bookName;
    }
  }
  
  void trimPath(NumberParser parser)
  {
    // Moves start to just after the last separator in start..end and leaves end alone; with no
    // separator, start stays where it was.
    int i = parser.end;
    while ((i > parser.start) && (!Obj.isPathSeparator(parser.text[i - 1]))) {
      i--;
    }
    parser.start = i;
  }
  
  boolean matchWorkingPath(NumberParser parser, boolean matchWholePath)
  {
    boolean matched = false;
    // An empty book name never matches. Otherwise the file names are compared after both paths are
    // trimmed; with matchWholePath, and only when both sides had a path, the full texts are
    // compared instead. The caller's start is restored before returning.
    if (name.length() != 0)
    {
      int start = parser.start;
      NumberParser ownParser = group.getStringParser(name);
      
      trimPath(parser);
      trimPath(ownParser);
      if ((matchWholePath) && (parser.start > start) && (ownParser.start > 0))
      {
        parser.start = start;
        ownParser.start = 0;
      }
      matched = parser.matchesAt(ownParser);
      
      group.release(ownParser);
      parser.start = start;
    }
    return matched;
  }
  
  public SheetImpl getSheetByName(String sheetName)
  {
    // A linear search in sheet order: the first sheet whose matchesName accepts the text is
    // returned, or null.
    for (int i = 0; i < getSheetCount(); i++)
    {
      SheetImpl sheet = sheets[i];
      if ((sheet != null) && (sheet.matchesName(sheetName))) {
        return sheet;
      }
    }
    return null;
  }
  
  public void checkRecalc2(boolean onlyIfAuto)
  {
    // onlyIfAuto false runs the check even with auto recalc off. Nothing happens without an engine
    // or during a recalc, and any Throwable the engine throws is caught here and goes no further.
    if (((!onlyIfAuto) || (autoRecalc)) && (cache.m_calcEngine != null) && (!recalcInProgress)) {
      try
      {
        cache.m_calcEngine.checkRecalc(this, false, onlyIfAuto);
      }
      catch (Throwable e) {}
    }
  }
  
  public DefinedName findDefinedName(String text, SheetImpl sheet)
  {
    int globalIndex = indexOfDefinedNameInSheet(text, null);
    DefinedName found = globalIndex < 0 ? null : getDefinedNameAt(globalIndex);
    // The book-wide name is the default; a local name replaces it when no book-wide name exists or
    // the local one has a formula, so a local name with no value still loses to an existing
    // book-wide one.
    if (sheet != null)
    {
      int localIndex = indexOfDefinedNameInSheet(text, sheet);
      if (localIndex >= 0)
      {
        DefinedName local = getDefinedNameAt(localIndex);
        if ((found == null) || (local.formula != null)) {
          found = local;
        }
      }
    }
    return found;
  }
  
  public DefinedName findDefinedName(String text)
  {
    return getDefinedNameByText(text);
  }
  
  public DefinedName getDefinedNameByText(String text)
  {
    int index = indexOfDefinedName(text);
    return index != -1 ? getDefinedNameAt(index) : null;
  }
  
  public int indexOfDefinedName(String text)
  {
    // Text before the first '!' is tried as a sheet name. If no sheet has that name, the whole
    // text, bang included, is looked up as a book-wide name, and a leading '!' (index 0) is never
    // split off.
    int bang = text.indexOf('!');
    
    SheetImpl sheet = null;
    if ((bang > 0) && ((sheet = getSheetByName(text.substring(0, bang))) != null)) {
      text = text.substring(bang + 1);
    }
    return indexOfDefinedNameInSheet(text, sheet);
  }
  
  public DefinedName getDefinedNameInSheet(String text, SheetImpl sheet)
  {
    int index = indexOfDefinedNameInSheet(text, sheet);
    return index != -1 ? getDefinedNameAt(index) : null;
  }
  
  public int indexOfDefinedNameInSheet(String text, SheetImpl sheet)
  {
    Obj[] items = ((Array)definedNames).items;
    int count = getDefinedNameCount();
    // The first name in table order that matches the text and scope wins; -1 when none does.
    for (int i = 0; i < count; i++) {
      if (((DefinedName)items[i]).matches(text, sheet)) {
        return i;
      }
    }
    return -1;
  }
  
  void applyFormats()
  {
    try
    {
      // Sheets are walked from last to first; an F1Exception from any object's onPostRead ends the
      // whole walk and is not passed on.
      int i = getSheetCount();
      while (i-- > 0)
      {
        GRObjectIterator iterator = sheets[i].getObjectIterator();
        if (iterator.startFirst(sheets[i].objects)) {
          do
          {
            iterator.current.onPostRead();
          } while (iterator.nextLive());
        }
      }
    }
    catch (F1Exception e) {}
  }
  
  void incrementListeners()
  {
    groupRefCount = ((short)(groupRefCount + 1));
  }
  
  public void invalidateRecalc()
  {
    // This and the next two methods do nothing in a headless book; the first two also do nothing
    // while no engine has been created.
    if ((!headless) && (cache.m_calcEngine != null)) {
      cache.m_calcEngine.invalidateRecalc(this);
    }
  }
  
  void invalidateOrder()
  {
    if ((!headless) && (cache.m_calcEngine != null)) {
      cache.m_calcEngine.invalidateOrder(this);
    }
  }
  
  public void invalidateSupBooks()
  {
    if (!headless) {
      cache.invalidateSupBooks();
    }
  }
  
  public int getDefinedNameCount()
  {
    return definedNames.getSize();
  }
  
  public DefinedName getDefinedNameAt(int index)
  {
    return (DefinedName)definedNames.getObject(index);
  }
  
  public DefinedName getOrCreateDefinedName(int index)
  {
    DefinedName definedName = getDefinedNameAt(index);
    if (definedName == null)
    {
      // Only slot index gets a new DefinedName after the table is grown to index + 1.
      definedNames.growSize(index + 1);
      definedName = new DefinedName(this);
      definedNames.setObject(index, definedName);
    }
    return definedName;
  }
  
  /**
   * An existing spec of kind 9 takes the given id and hidden flag; an existing spec of any other
   * kind comes back unchanged.
   */
  public FormatSpec getOrCreateValueFormat(int index, int formatId, boolean hidden)
  {
    FormatSpec format = getValueFormat(index);
    if (format == null)
    {
      valueFormats.growSize(index + 1);
      format = new FormatSpec(formatId, hidden);
      valueFormats.setObject(index, format);
    }
    else if (format.getKind() == 9)
    {
      format.formatId = formatId;
      format.locked = hidden;
    }
    return format;
  }
  
  public FormulaCell getOrCreateStyle(int index)
  {
    FormulaCell style = getStyleAt(index);
    if (style == null)
    {
      styleList.growSize(index + 1);
      style = new FormulaCell();
      styleList.setObject(index, style);
    }
    return style;
  }
  
  public IndexEntry addIndexObj()
  {
    IndexEntry indexObj = SheetImpl.createIndexObj(this);
    sheetIndexes.add(indexObj);
    return indexObj;
  }
  
  public void ensureIndexObjs(int count)
  {
    int size = sheetIndexes.getSize();
    sheetIndexes.growSize(count);
    // Index objects are created only for the slots from the current size up to count - 1; a table
    // already that long is left as it is.
    while (size < count) {
      sheetIndexes.setObject(size++, SheetImpl.createIndexObj(this));
    }
  }
  
  public IndexEntry getIndexObj(int index)
  {
    return (IndexEntry)sheetIndexes.getObject(index);
  }
  
  public IndexEntry copyIndexObj(IndexObj indexObj, CopyContext context)
    throws F1Exception
  {
    // While the context is busy, findOrCopy resolves the object against the source book's index
    // table; otherwise a new entry is appended and copied into.
    if (context.isBusy()) {
      return (IndexEntry)sheetIndexes.findOrCopy(context.source.sheetIndexes, indexObj, context);
    }
    IndexEntry copy = addIndexObj();
    copy.copy(indexObj, context);
    return copy;
  }
  
  public Font2 getOrCreateFont(int index)
  {
    Font2 font = getFont(index);
    if (font == null)
    {
      fontList.growSize(index + 1);
      font = new Font2(getGroup());
      fontList.setObject(index, font);
    }
    return font;
  }
  
  public int getFontCount()
  {
    return fontList.getSize();
  }
  
  public CompactArray getFontList()
  {
    return fontList;
  }
  
  public Font2 getFont(int index)
  {
    return (Font2)fontList.getObject(index);
  }
  
  public int getValueFormatCount()
  {
    return valueFormats.getSize();
  }
  
  public int getStyleCount()
  {
    return styleList.getSize();
  }
  
  public FormatSpec getValueFormat(int index)
  {
    return (FormatSpec)valueFormats.getObject(index);
  }
  
  public String[] getValueFormats(int kind, BasicLocaleInfo info)
  {
    Array formats = new Array();
    int count = getValueFormatCount();
    for (int i = 0; i < count; i++)
    {
      FormatSpec format = getValueFormat(i);
      // Locked specs are left out, and kind 0 selects every kind; each remaining spec is rendered
      // with the given locale info.
      if ((!format.isLocked()) && ((kind == 0) || (kind == format.getKind())))
      {
        TextBuffer buffer = new TextBuffer();
        format.renderInto(getGroup(), info, buffer);
        formats.add(buffer);
      }
    }
    int size = formats.getSize();
    String[] result = new String[size];
    for (int i = 0; i < size; i++) {
      result[i] = ((TextBuffer)formats.getObject(i)).toString();
    }
    return result;
  }
  
  public String[] getValueFormats(int kind, int locale)
  {
    return getValueFormats(kind, Locale.getBasicLocaleInfo(getGroup(), locale));
  }
  
  public FormulaCell getStyleAt(int index)
  {
    return (FormulaCell)styleList.getObject(index);
  }
  
  final int getFormatCount()
  {
    return formatList.getSize();
  }
  
  public final CellFormat2 getFormatAt(int index)
  {
    return formatList.getFormat(index);
  }
  
  public final CellFormat2 getFormatCopyAt(int index)
  {
    return formatList.getFormatSafe(index);
  }
  
  public void markRecalcBusy()
  {
    recalcInProgress = true;
  }
  
  public void finishRecalc()
  {
    // gcPending also gates every listener notification, so notifications resume here; an
    // interruption during the engine's GC check is ignored.
    recalcInProgress = false;
    gcPending = true;
    if (cache.m_calcEngine != null) {
      try
      {
        cache.m_calcEngine.checkGC(false);
      }
      catch (InterruptedException e) {}
    }
  }
  
  void flushGC()
  {
    // Hands any pending collection to the engine, then clears gcPending, which silences the
    // listeners until the next finishRecalc.
    if ((gcPending) && (cache.m_calcEngine != null)) {
      cache.m_calcEngine.scheduleGC();
    }
    gcPending = false;
  }
  
  public boolean isGcPending()
  {
    return gcPending;
  }
  
  public void setPalette(Palette palette)
  {
    this.palette = palette;
  }
  
  public String toString()
  {
    return getName();
  }
  
  protected SheetImpl createSheet(int index)
  {
    return new SheetImpl(this, index, headless);
  }
  
  public ReadResults readInternal(SeekableInput input, ReadParams params)
    throws Exception
  {
    // The previous results are kept so the outer catch can put them back; the new ReadResults is
    // built from them.
    ReadResults saved = readResults;
    readResults = new ReadResults(saved, true);
    try
    {
      // Twenty bytes is the longest probe: the first 5, then up to 7 and 8 more.
      byte[] header = new byte[20];
      boolean invalid = false;
      boolean legacyBof = false;
      int read = input.read(header, 0, 5);
      boolean longBof = false;
      // sniff the header: compound document, binary record stream, or plain text
      detect:
      {
        if (read == 5)
        {
          // A compound document needs random access, so a non-seekable input is wrapped in a
          // MemoryBuffer together with the five bytes already consumed before seeking to 0.
          if (OleFile.matchesSignature(header, 5))
          {
            if (!input.isSeekable()) {
              input = new MemoryBuffer(header, 5, input);
            }
            input.seek(0L);
            String overrideFile = params.getDataPipesOverrideFile();
            Properties overrideProperties = params.getDataPipesOverrideProperties();
            boolean hasOverride = (overrideFile != null) || (overrideProperties != null);
            // WorkbookReader reads the whole book first; override data-source properties are
            // applied afterwards and mark the results as modified.
            short fileType = new WorkbookReader(this, input, params).readWorkbook();
            if (hasOverride)
            {
              // A properties file replaces any properties object given, with its mergefile.dir
              // variable set to the file's directory. If the file cannot be loaded, no overrides
              // apply, even when a properties object was also supplied.
              if (overrideFile != null)
              {
                overrideProperties = null;
                try
                {
                  overrideProperties = DataSourceLoader.loadProperties(overrideFile);
                }
                catch (IOException e) {}
                if (overrideProperties != null)
                {
                  File file = new File(overrideFile);
                  DataSourceLoader.replaceVariable(overrideProperties, new File(file.getAbsolutePath()).getParent(), "mergefile.dir");
                }
              }
              if (overrideProperties != null)
              {
                DataSourceLoader.applyDataSourceProperties(overrideProperties, this);
                readResults.modified = true;
              }
            }
            readResults.fileType = fileType;
            invalidateAllRanges();
            return readResults;
          }
          boolean bofVersion7 = false;
          // A header starting with byte 9 is checked against a few fixed shapes that decide
          // legacyBof, longBof and bofVersion7 for BinaryReader; a header matching none of them
          // falls through to the text path.
          if (header[0] == 9)
          {
            bof:
            {
              if (header[1] == 0)
              {
                boolean version7 = header[2] == 7;
                longBof = version7;
                bofVersion7 = version7;
                // The assignment inside the condition makes longBof true when the third byte is 7
                // or 6, while bofVersion7 is true only for 7.
                if (((version7) || (longBof = header[2] == 6) || (header[2] == 5)) && (header[3] == 5) && (header[4] == 0))
                {
                  legacyBof = true;
                  // A long header needs four more bytes, nine in all; fewer marks the input
                  // invalid.
                  if ((longBof) && ((read += input.read(header, 5, 4)) != 9))
                  {
                    invalid = true;
                    break detect;
                  }
                  break bof;
                }
              }
              if ((header[1] != 8) || ((header[2] != 16) && (header[2] != 8)) || (header[3] != 0) || (header[4] != 0))
              {
                // Headers of another shape have five more bytes read; one fixed ten-byte pattern
                // raises error 12 with resource message 5, and any other falls through to the text
                // path.
                if (((read += input.read(header, 5, 5)) == 10) && (header[0] == 9) && (header[1] == 4) && (header[2] == 6) && (header[3] == 0) && (header[6] == 16)) {
                  throw new F1Exception((short)12, Resources.getResources(getGroup()).getString(5));
                }
                break detect;
              }
              if (input.read(header, read, 7) != 7)
              {
                invalid = true;
                break detect;
              }
              if ((header[read] != (longBof ? 6 : 5)) || (header[(read + 1)] != 5) || (header[(read + 2)] != 0))
              {
                invalid = true;
                break detect;
              }
              read += 7;
              if (longBof)
              {
                if (input.read(header, read, 8) != 8)
                {
                  invalid = true;
                  break detect;
                }
                read += 8;
              }
            }
            // If the binary read throws, the finally resets the book to a new default book, and
            // the fresh results of that reset are what the outer catch restores.
            boolean failed = true;
            try
            {
              // reset(false) empties the book without adding default fonts or formats before
              // BinaryReader fills it.
              reset(false);
              // Only a non-legacy header needs its consumed bytes replayed; with a legacy header
              // on a non-seekable input, the reader goes on from where the probe stopped.
              if ((!legacyBof) && (!input.isSeekable())) {
                input = new MemoryBuffer(header, read, input);
              }
              if (input.isSeekable()) {
                input.seek(0L);
              }
              String overrideFile = params.getDataPipesOverrideFile();
              Properties overrideProperties = params.getDataPipesOverrideProperties();
              boolean hasOverride = (overrideFile != null) || (overrideProperties != null);
              short fileType = new BinaryReader(this, input, legacyBof, longBof, bofVersion7, params).readSheetRecords();
              // Overrides apply on this path only when the third header byte was 7.
              if ((bofVersion7) && (hasOverride))
              {
                if (overrideFile != null)
                {
                  overrideProperties = null;
                  try
                  {
                    overrideProperties = DataSourceLoader.loadProperties(overrideFile);
                  }
                  catch (IOException e) {}
                  if (overrideProperties != null)
                  {
                    File file = new File(overrideFile);
                    DataSourceLoader.replaceVariable(overrideProperties, new File(file.getAbsolutePath()).getParent(), "mergefile.dir");
                  }
                }
                if (overrideProperties != null)
                {
                  DataSourceLoader.applyDataSourceProperties(overrideProperties, this);
                  readResults.modified = true;
                }
              }
              readResults.fileType = fileType;
              invalidateAllRanges();
              failed = false;
              return readResults;
            }
            finally
            {
              if (failed)
              {
                reset(true);
                saved = readResults;
              }
            }
          }
        }
      }
      // anything else is read as text, optionally with a byte order mark
      boolean unicode = true;
      // Bytes 0xFF 0xFE select code page 1200 and 0xFE 0xFF code page 1201, replacing the caller's
      // params. Any other start must be plain text: a byte below space other than tab, newline or
      // carriage return marks the input invalid and raises error 12.
      if ((header[0] == -1) && (header[1] == -2))
      {
        readResults.codePage = 1200;
        params = new ReadParams(1200);
      }
      else if ((header[0] != -2) || (header[1] != -1))
      {
        unicode = false;
        for (int i = 0; i < read; i++)
        {
          char c = (char)(header[i] & 0xFF);
          if (c < ' ') {
            switch (c)
            {
            case '\t': 
            case '\n': 
            case '\r': 
              break;
            default: 
              invalid = true;
              break;
            }
          }
        }
      }
      else
      {
        readResults.codePage = 1201;
        params = new ReadParams(1201);
      }
      if (invalid) {
        Obj.throwF1Exception((short)12);
      }
      // If no bytes were read, the book is left as it was and the results report type 3, since the
      // zeroed header holds no byte order mark.
      if (read > 0)
      {
        if (input.isSeekable()) {
          input.seek(0L);
        } else if (read >= 0) {
          input = new MemoryBuffer(header, read, input);
        }
        TextStreamReader reader = new TextStreamReader();
        // reset(true) gives a new default book, and the text is loaded into its first sheet from
        // row 0, column 0.
        reset(true);
        reader.open(input, (short)params.codePage);
        sheets[0].loadText(new RangeRef(0, 0), reader, false);
      }
      // Type 15 marks text read with a byte order mark and type 3 any other text.
      readResults.fileType = (unicode ? (short)15 : (short)3);
      return readResults;
    }
    catch (Exception e)
    {
      // Restores the results that were current when the read began, or the ones a failed binary
      // read's reset produced.
      readResults = saved;
      throw e;
    }
  }
  
  public ReadResults readSeekable(SeekableInput input, ReadParams params)
    throws IOException, F1Exception
  {
    // IOException, F1Exception, Error and RuntimeException pass through; any other checked
    // exception becomes an IOException with the same message.
    try
    {
      return readInternal(input, params);
    }
    catch (IOException e)
    {
      throw e;
    }
    catch (F1Exception e)
    {
      throw e;
    }
    catch (Error e)
    {
      throw e;
    }
    catch (RuntimeException e)
    {
      throw e;
    }
    catch (Exception e)
    {
      throw new IOException(e.getMessage());
    }
  }
  
  public boolean writeInternal(Sheet sheet, SeekableOutput output, WriteParams params)
    throws Exception
  {
    // An open password is accepted only for types 13, 4, 11 and 14, error 65 otherwise. A save
    // password needs one of those same types, error 45 otherwise, and encryption 2 is also refused
    // with error 45 when the group's format locale matches a fixed mask.
    if ((params.openPassword != null) && (params.openPassword.length() > 0) && (params.fileType != 13) && (params.fileType != 4) && (params.fileType != 11) && (params.fileType != 14)) {
      throw new F1Exception((short)65);
    }
    if ((params.savePassword != null) && (params.savePassword.length() > 0))
    {
      if ((params.fileType != 13) && (params.fileType != 4) && (params.fileType != 11) && (params.fileType != 14)) {
        throw new F1Exception((short)45);
      }
      if ((params.encryption == 2) && ((getGroup().getFormatLocale() & 0x3FF800) == 430080)) {
        throw new F1Exception((short)45);
      }
    }
    // The results are swapped for the write and record its file type; only an F1Exception puts the
    // previous results back.
    ReadResults saved = readResults;
    readResults = new ReadResults(saved, true);
    try
    {
      readResults.fileType = params.fileType;
      
      SheetImpl sheetImpl = (SheetImpl)sheet;
      boolean result = false;
      // With auto recalc or recalc-on-change on, values are brought up to date before they are
      // written.
      if ((isAutoRecalc()) || (recalcOnChange)) {
        checkRecalc2(false);
      }
      boolean formulasOnly = false;
      boolean template = false;
      // Types 3 and 6 write the sheet's full range as text in the requested code page. 4, 11 and
      // 14 go through WorkbookWriter, while 13 falls into 12 and 12 into 5 for DataWriter, so 13
      // sets both template and formulasOnly. 15 and 16 write text in code page 1200 or 1201 only,
      // with 0 taken as 1200; any other type writes nothing and returns false.
      switch (params.fileType)
      {
      case 3: 
      case 6: 
        // These text types call writeRange on the given sheet directly, so they need a non-null
        // sheet.
        sheetImpl.writeRange(0, 0, SheetImpl.MAX_ROW, SheetImpl.MAX_COL, params.fileType == 6, output, null, (short)params.codePage);
        break;
      case 4: 
      case 11: 
      case 14: 
      {
        // Output that is not already a seekable SeekableBuffer is wrapped in a MemoryBuffer so the
        // workbook writer gets one.
        if ((!output.isSeekable()) || (!(output instanceof SeekableBuffer))) {
          output = new MemoryBuffer(output);
        }
        WorkbookWriter writer = new WorkbookWriter(this, (SeekableBuffer)output, params);
        result = writer.writeWorkbook();
        writer.closeStorage();
        break;
      }
      case 13: 
        template = true;
      case 12: 
        formulasOnly = true;
      case 5: 
      {
        DataWriter writer = new DataWriter(this, output, true, formulasOnly, template, false, params);
        writer.writeWorkbook(params.fileType);
        // true unless the DataWriter reports a failure; the text branches leave result false.
        result = !writer.isWriteFailed();
        break;
      }
      case 15: 
      case 16: 
      {
        int codePage = params.codePage == 0 ? 1200 : params.codePage;
        if ((codePage != 1200) && (codePage != 1201)) {
          throw new F1Exception((short)2);
        }
        sheetImpl.writeRange(0, 0, SheetImpl.MAX_ROW, SheetImpl.MAX_COL, params.fileType == 16, output, null, (short)codePage);
        break;
      }
      default: 
        break;
      }
      output.flush();
      return result;
    }
    catch (F1Exception e)
    {
      readResults = saved;
      throw e;
    }
  }
  
  public boolean writeChecked(Sheet sheet, SeekableOutput output, WriteParams params)
    throws IOException, F1Exception
  {
    try
    {
      return writeInternal(sheet, output, params);
    }
    catch (IOException e)
    {
      throw e;
    }
    catch (F1Exception e)
    {
      throw e;
    }
    catch (Error e)
    {
      throw e;
    }
    catch (RuntimeException e)
    {
      throw e;
    }
    catch (Exception e)
    {
      throw new IOException(e.getMessage());
    }
  }
  
  public void setDefinedNameInternal(SheetImpl scope, SheetImpl sheet, int row, int col, String nameText, String value, BasicLocaleInfo info)
    throws F1Exception
  {
    setDefinedNameInternal(scope, sheet, row, col, nameText, value, info, false);
  }
  
  public void setDefinedNameInternal(SheetImpl scope, SheetImpl sheet, int row, int col, String nameText, String value, BasicLocaleInfo info, boolean allowInvalidName)
    throws F1Exception
  {
    boolean report = false;
    boolean runTime = false;
    short valueType = 0;
    
    // An existing report name keeps its run-time flag and value type; otherwise the flags are 0.
    // For example a report name with run time and value type 3 gives 512 | 4096 | 3 = 4611.
    DefinedName definedName = getDefinedNameInSheet(nameText, scope);
    if (definedName != null)
    {
      report = definedName.isReport();
      if (report)
      {
        runTime = definedName.isRunTime();
        valueType = definedName.getValueType();
      }
    }
    short flags = (short)((report ? 512 : 0) | (runTime ? 4096 : 0) | valueType & 0xF);
    
    setDefinedNameInternal(scope, sheet, row, col, nameText, value, info, flags, allowInvalidName);
  }
  
  public void setDefinedNameInternal(SheetImpl scope, SheetImpl sheet, int row, int col, String nameText, String value, BasicLocaleInfo info, short flags)
    throws F1Exception
  {
    setDefinedNameInternal(scope, sheet, row, col, nameText, value, info, flags, false);
  }
  
  public void setDefinedNameInternal(SheetImpl scope, SheetImpl sheet, int row, int col, String nameText, String value, BasicLocaleInfo info, boolean report, boolean runTime, short valueType)
    throws F1Exception
  {
    // The value type is masked to its low four bits, so a type above 15 wraps.
    short flags = (short)((report ? 512 : 0) | (runTime ? 4096 : 0) | valueType & 0xF);
    
    setDefinedNameInternal(scope, sheet, row, col, nameText, value, info, flags, false);
  }
  
  public void setDefinedNameInternal(SheetImpl scope, SheetImpl sheet, int row, int col, String nameText, String value, BasicLocaleInfo info, short flags, boolean allowInvalidName)
    throws F1Exception
  {
    boolean added = false;
    // Flag bits used below: 0x200 report, 0x1000 run time, 0x100 update report, and the low four
    // bits the value type.
    boolean report = (flags & 0x200) > 0;
    boolean runTime = (flags & 0x1000) > 0;
    boolean updateReport = (flags & 0x100) > 0;
    short valueType = (short)(flags & 0xF);
    // report parameters are normalized to the text of their value type
    if (report) {
      if ((value != null) && (value.length() > 0))
      {
        NumberParser parser = null;
        try
        {
          // Type 6 keeps the text as given. Types 3 and 5 must parse as numbers with the locale's
          // separators and are rewritten in a canonical form; type 2 must be an integer, so "42"
          // in quotes becomes 42. Type 4 is stored as the serial number of date-time text, or must
          // be a number that is a valid date and is kept as typed. Type 1 is wrapped in quotes
          // unless already quoted. Failed parses raise error 73 and any other type error 72.
          if (valueType != 6) {
            if ((valueType == 3) || (valueType == 5))
            {
              String text = value.trim();
              if ((text.startsWith("\"")) && (text.endsWith("\""))) {
                text = text.substring(1, text.length() - 1);
              }
              parser = group.getStringParser(text);
              if ((!parser.parseNumber(info.m_ctThousandsSeparator, info.m_ctDecimalSeparator)) || (!parser.isValid())) {
                Obj.throwF1Exception((short)73);
              }
              TextBuffer buffer = new TextBuffer();
              group.append(parser.number, buffer, info.m_ctDecimalSeparator);
              value = buffer.toString();
            }
            else if (valueType == 2)
            {
              String text = value.trim();
              if ((text.startsWith("\"")) && (text.endsWith("\""))) {
                text = text.substring(1, text.length() - 1);
              }
              parser = group.getStringParser(text);
              if ((!parser.isInteger()) || (!parser.isValid())) {
                Obj.throwF1Exception((short)73);
              }
              value = Integer.toString(parser.intValue);
            }
            else if (valueType == 4)
            {
              String text = value.trim();
              if ((text.startsWith("\"")) && (text.endsWith("\""))) {
                text = text.substring(1, text.length() - 1);
              }
              parser = group.getStringParser(text);
              DateTime dateTime = new DateTime();
              if (!dateTime.stringToDateTime(group, parser, null))
              {
                NumberParser numberParser = group.getStringParser(value);
                try
                {
                  if ((!numberParser.parseNumber(info.m_ctThousandsSeparator, info.m_ctDecimalSeparator)) || (!numberParser.isValid()) || (!DateTime.isValidDate(numberParser.number))) {
                    Obj.throwF1Exception((short)73);
                  }
                }
                finally
                {
                  group.release(numberParser);
                }
              }
              else
              {
                if (!dateTime.dateTimeToNumber()) {
                  Obj.throwF1Exception((short)73);
                }
                TextBuffer buffer = new TextBuffer();
                group.append(dateTime.m_nNumber, buffer, info.m_ctDecimalSeparator);
                value = buffer.toString();
              }
            }
            else if (valueType == 1)
            {
              if ((!value.startsWith("\"")) || (!value.endsWith("\""))) {
                value = "\"" + value + "\"";
              }
            }
            else
            {
              Obj.throwF1Exception((short)72);
            }
          }
        }
        finally
        {
          if (parser != null) {
            group.release(parser);
          }
        }
      }
      else
      {
        // An empty or null value for a report name becomes null, which clears the name's formula
        // below.
        value = null;
      }
    }
    // With no scope given, a "Sheet!name" prefix that names an existing sheet scopes the name to
    // that sheet and is stripped off.
    if (scope == null)
    {
      NumberParser parser = group.getStringParser();
      parser.setText(nameText);
      int bang = parser.indexOf((short)'!');
      group.release(parser);
      if ((bang > 0) && ((scope = getSheetByName(nameText.substring(0, bang))) != null)) {
        nameText = nameText.substring(bang + 1);
      }
    }
    DefinedName definedName = getDefinedNameInSheet(nameText, scope);
    CachedRange oldRange = null;
    if (definedName == null)
    {
      // A new name must pass validName unless allowInvalidName is set; an invalid one raises error
      // 31.
      if ((!allowInvalidName) && (!DefinedName.validName(group, nameText)))
      {
        Obj.throwF1Exception((short)31);
      }
      else
      {
        definedName = new DefinedName(this);
        definedName.setName(nameText, true);
        definedName.sheet = scope;
        definedNames.add(definedName);
        added = true;
      }
    }
    else
    {
      oldRange = definedName.formula;
    }
    // If applying the value throws, the finally removes a name that was just added, so a failed
    // call leaves no new entry behind.
    try
    {
      if (value == null) {
        definedName.formula = null;
      } else {
        definedName.apply(this, sheet, row, col, value, info);
      }
      // When a sheet-local name that had no formula gets one, fixupRefsTo runs on a book-wide name
      // of the same text, if one exists.
      if (scope != null)
      {
        int globalIndex = indexOfDefinedNameInSheet(definedName.getName(), null);
        if ((globalIndex >= 0) && (oldRange == null)) {
          getCalcEngine().fixupRefsTo(getDefinedNameAt(globalIndex));
        }
      }
      definedName.flgReport = report;
      definedName.flgUpdateReport = updateReport;
      definedName.valType = valueType;
      definedName.flgRunTime = runTime;
      added = false;
    }
    finally
    {
      if (added) {
        removeDefinedNameAt(indexOfDefinedNameInSheet(nameText, scope));
      }
    }
    // Report names are pushed to the report parameter collection with their current value;
    // fetching the collection refreshes it first when auto-refresh is on.
    if ((!added) && (report)) {
      getReportParameterCollection().setParameter(nameText, definedName.getValue(), false);
    }
    invalidateSupBooks();
    invalidateOrder();
    // A formula range replaced by this call is left for the collector.
    if ((oldRange != null) && (oldRange != definedName.formula)) {
      scheduleGC();
    }
    markModified(true);
  }
  
  void scheduleGC()
  {
    cache.scheduleGC();
  }
  
  void shrinkAndGC()
  {
    // Runs are merged on every sheet before shrink and the collection; gc then requires the group
    // lock or throws.
    for (int i = 0; i < getSheetCount(); i++)
    {
      SheetImpl sheet = sheets[i];
      sheet.columnRuns.mergeRuns();
      sheet.rowRuns.mergeRuns();
    }
    shrink();
    gc(true, true);
  }
  
  void releaseSheetLists()
  {
    int i = getFormatCount();
    while (i-- > 0) {
      getFormatAt(i).clearDirty();
    }
  }
  
  void releaseSheetCaches()
  {
    int i = getFormatCount();
    while (i-- > 0) {
      getFormatAt(i).clearLinked();
    }
  }
  
  void addChangeListener(Restorable listener)
  {
    if (changeListeners == null) {
      changeListeners = new Vector();
    }
    changeListeners.addElement(listener);
  }
  
  void removeChangeListener(Restorable listener)
  {
    Obj.verify(changeListeners.removeElement(listener));
  }
  
  public void markUsed(SheetImpl sheet, boolean all, boolean restoreListeners, boolean flag)
    throws InterruptedException
  {
    // A full pass marks a name unused unless it has a cached range or is a report name, then marks
    // every index object's sheet and every sheet with flag; otherwise only the given sheet is
    // marked.
    if (all)
    {
      for (int i = 0; i < getDefinedNameCount(); i++)
      {
        DefinedName definedName = getDefinedNameAt(i);
        if ((definedName.getCachedRange() == null) && (!definedName.isReport())) {
          definedName.setNewIndexToUnused();
        } else {
          definedName.setNewIndexToUsed();
        }
      }
      int i = sheetIndexes.getSize();
      while (i-- > 0) {
        getIndexObj(i).getSheet().markUsed(flag);
      }
      i = getSheetCount();
      while (i-- > 0) {
        sheets[i].markUsed(flag);
      }
    }
    else if (sheet != null)
    {
      sheet.markUsed(flag);
    }
    // Change listeners are asked to restore, last first, only when restoreListeners is true.
    if ((restoreListeners) && (changeListeners != null))
    {
      int i = changeListeners.size();
      while (i-- > 0) {
        ((Restorable)changeListeners.elementAt(i)).restore(flag);
      }
    }
    // Without a sheet, the cached ranges of every defined name and every style's formula are
    // marked used.
    if (sheet == null)
    {
      int i = getDefinedNameCount();
      while (i-- > 0)
      {
        CachedRange range = getDefinedNameAt(i).getCachedRange();
        if (range != null) {
          range.setUsed();
        }
      }
      i = getStyleCount();
      while (i-- > 0)
      {
        CachedRange range = getStyleAt(i).formula;
        if (range != null) {
          range.setUsed();
        }
      }
    }
    // Only a full pass deletes unused names; every pass renumbers the name table afterwards.
    if (all) {
      definedNames.removeUnusedFrom(0);
    }
    definedNames.renumberAll();
  }
  
  void markSheetUsed(SheetImpl sheet)
  {
    // Marks every cell, clears each live object's state from last to first, and marks the formats
    // of the column and row runs and the sheet's column, row and sheet format usage. The do-while
    // loops visit the run at the cursor before moveNext, so the first run is always marked.
    CellIterator cells = new CellIterator(sheet);
    if (cells.hasFirst()) {
      do
      {
        cells.cell.markUsed();
      } while (cells.hasNext());
    }
    GRObjectIterator objects = sheet.getObjectIterator();
    if (objects.startLast(sheet.objects)) {
      do
      {
        objects.current.clearState();
      } while (objects.prevLive());
    }
    sheet.columnRuns.resetCursor();
    do
    {
      sheet.columnRuns.cursor.getFormat().setUsed();
    } while (sheet.columnRuns.moveNext());
    sheet.rowRuns.resetCursor();
    do
    {
      sheet.rowRuns.cursor.getFormat().setUsed();
    } while (sheet.rowRuns.moveNext());
    sheet.colFormatUsage.setUsed();
    sheet.rowFormatUsage.setUsed();
    sheet.sheetFormatUsage.setUsed();
    // A data range collection that is a ReportDataRange is released as part of the marking.
    DataRangeCollection rangeCollection = sheet.getDataRangeCollection();
    if ((rangeCollection instanceof ReportDataRange)) {
      ((ReportDataRange)rangeCollection).release();
    }
  }
  
  void collectUnused()
  {
    // A mark-and-sweep: the numbers given to retainFirst are the leading entries kept at the
    // front, 21 cell formats and 5 font slots and none for index objects and styles. Every sheet,
    // and the sheet of every used index object, is then marked before the sweeps.
    sheetIndexes.retainFirst(0);
    formatList.retainFirst(21);
    fontList.retainFirst(5);
    styleList.retainFirst(0);
    int i = getSheetCount();
    while (i-- > 0) {
      markSheetUsed(sheets[i]);
    }
    i = sheetIndexes.getSize();
    while (i-- > 0)
    {
      IndexEntry indexObj = getIndexObj(i);
      if (indexObj.isNewIndexUsed()) {
        markSheetUsed(indexObj.getSheet());
      }
    }
    // From each used format the walk follows linkedFormat, marking each unused link, and stops at
    // the first link already in use.
    for (int j = 0; j < getFormatCount(); j++)
    {
      CellFormat2 format = getFormatAt(j);
      if (format.isNewIndexUsed()) {
        while (((format = format.linkedFormat) != null) && (format.isNewIndexUnused())) {
          format.setUsed();
        }
      }
    }
    sheetIndexes.removeUnusedFrom(0);
    if (formatList.isWithin(21)) {
      formatList.removeUnusedFrom(21);
    }
    // Styles and protections are marked only from the formats that survived the sweep, so a style
    // used only by a dropped format is swept as well.
    for (int j = 0; j < getFormatCount(); j++)
    {
      CellFormat2 format = getFormatAt(j);
      format.getStyle().setUsed();
      format.getProtection().setUsed();
    }
    if (fontList.isWithin(5)) {
      fontList.removeUnusedFrom(5);
    }
    styleList.removeUnusedFrom(0);
  }
  
  public void copyFrom(BookImpl source)
    throws F1Exception
  {
    // The source's engine settles the source book before any of its state is read.
    source.getCalcEngine().checkEverything();
    
    flushGC();
    
    name = source.name;
    
    autoRecalc = source.autoRecalc;
    precisionAsDisplayed = source.precisionAsDisplayed;
    recalcOnChange = source.recalcOnChange;
    iterationEnabled = source.iterationEnabled;
    iterationMax = source.iterationMax;
    iterationMaxChange = source.iterationMaxChange;
    reportMode = source.reportMode;
    colWidthInTwips = source.colWidthInTwips;
    
    // getPalette creates this book's palette if needed, so the copy always receives the source's
    // colors.
    palette = getPalette();
    palette.copyFrom(source.getPalette());
    
    // While the context is busy, source.markUsed marks every source table unused; each table is
    // then cloned through the context and the source table renumbered.
    CopyContext context = new CopyContext(this, source);
    context.markChanged();
    source.markUsed(context);
    
    dataAdapterSettings.copy(source.dataAdapterSettings, context);
    // Data sources are copied only when the group allows data-range copying.
    if (getGroup().isAllowDataRangeCopy())
    {
      ((CompactArray)dataSources).copy((CompactArray)source.dataSources, context);
      ((CompactArray)source.dataSources).renumberAll();
    }
    styleList = ((CompactArray)source.styleList.clone(context));
    source.styleList.renumberAll();
    valueFormats = ((CompactArray)source.valueFormats.clone(context));
    source.valueFormats.renumberAll();
    fontList = ((CompactArray)source.fontList.clone(context));
    source.fontList.renumberAll();
    // Font 4, when the source has one, is flagged modified.
    Font2 font = getFont(4);
    if (font != null) {
      font.modified = true;
    }
    source.formatList.finishAll();
    formatList = ((CellFormatArray)source.formatList.clone(context));
    source.formatList.renumberAll();
    // Each copied format whose source format had a link is pointed at the copied format at the
    // source link's new index.
    for (int i = formatList.getSize(); i-- > 0;)
    {
      CellFormat2 format = source.getFormatAt(i);
      if (format.linkedFormat != null) {
        getFormatAt(i).linkedFormat = getFormatAt(format.linkedFormat.getNewIndex());
      }
    }
    sheetIndexes = ((CompactArray)source.sheetIndexes.clone(context));
    sheetIndexes.renumberAll();
    
    // setSize makes the sheet count match the source's; existing sheets are reused, missing ones
    // created, and each takes the source sheet's name and this book's headless flag.
    int sheetCount = source.getSheetCount();
    setSize(sheetCount, true);
    for (int i = 0; i < sheetCount; i++)
    {
      SheetImpl target = sheets[i];
      SheetImpl from = source.sheets[i];
      if (target == null) {
        setObject(i, target = createSheet(i));
      }
      target.name = from.name;
      target.headless = headless;
    }
    viewInfo.copyFrom(source.viewInfo);
    
    // gcPending is copied, so whether this book notifies its listeners follows the source's state.
    gcPending = source.gcPending;
    
    definedNames.copy(source.definedNames, context);
    // Sheet contents are copied after the defined names, with the context told which pair of
    // sheets it is copying.
    for (int i = 0; i < sheetCount; i++)
    {
      SheetImpl target = sheets[i];
      SheetImpl from = source.sheets[i];
      
      context.setSheets(target, from);
      target.copy(from, context);
    }
    invalidateAllRanges();
    invalidateSupBooks();
    
    dataRangeCopyAllowed = source.dataRangeCopyAllowed;
  }
  
  public void removeDefinedNameAt(int index)
    throws F1Exception
  {
    // The report and prompt flags are always cleared; the rest runs only when the name had a
    // formula, and the engine fixes references to a sheet-scoped name.
    DefinedName definedName = getDefinedNameAt(index);
    definedName.flgReport = false;
    definedName.flgPrompt = false;
    if (definedName.formula != null)
    {
      definedName.clearValue();
      
      invalidateSupBooks();
      invalidateOrder();
      
      markModified(true);
      if (definedName.sheet != null) {
        getCalcEngine().fixupRefsTo(definedName);
      }
      scheduleGC();
    }
  }
  
  public void insertSheetsInternal(int index, int count, IndexUpdate update)
    throws F1Exception
  {
    int first = index;
    int last = index + count - 1;
    // Example: in a book of three sheets, index 3 and count 2 append sheets 3 and 4, while index 4
    // fails because first may not exceed the count. The total may reach 32768 sheets.
    if ((first < 0) || (first > getSheetCount()) || (count < 1) || (last > 32767) || (getSheetCount() + count > 32768)) {
      Obj.throwF1BadArgument();
    }
    CalcEngine engine = getCalcEngine();
    engine.checkSupBooks();
    
    super.insert(index, count);
    // New sheets go straight into the slots that super.insert opened, each set up with defaults,
    // before fixupSheets gets +count.
    for (int i = first; i <= last; i++)
    {
      SheetImpl sheet = createSheet(i);
      ((Array)this).items[i] = sheet;
      sheet.setup(true);
    }
    engine.fixupSheets(this, first, last, count, update);
    refreshSheets(512);
  }
  
  CopyContext newDefinedNameCopy(SheetImpl target, SheetImpl source)
  {
    CopyContext context = new CopyContext(target, source);
    markUsed(context);
    return context;
  }
  
  void markUsed(CopyContext context)
  {
    // Marking unused happens only while the context is busy; the data source table is included
    // through its CompactArray form.
    if (context.isBusy())
    {
      definedNames.markAllUnused();
      sheetIndexes.markAllUnused();
      fontList.markAllUnused();
      valueFormats.markAllUnused();
      styleList.markAllUnused();
      formatList.markAllUnused();
      ((CompactArray)dataSources).markAllUnused();
    }
  }
  
  public boolean isColWidthInTwips()
  {
    return colWidthInTwips;
  }
  
  /**
   * Converts each sheet's default column sizes, every column run size and the row heading width in
   * place.
   */
  public void setColWidthInTwips(boolean twips)
  {
    if (twips != colWidthInTwips)
    {
      colWidthInTwips = twips;
      for (int i = 0; i < getSheetCount(); i++)
      {
        SheetImpl sheet = sheets[i];
        // Each sheet gets its own sizer built from its view info and a text layout supplied by the
        // listeners; default width and height are cast back to short after conversion.
        AxisSizer sizer = new AxisSizer(sheet, sheet.viewInfo, sheet.viewInfo, false, createTextLayout2());
        sheet.columnRuns.defaultWidth = ((short)sizer.convertUnits(sheet.columnRuns.defaultWidth, twips));
        sheet.columnRuns.defaultHeight = ((short)sizer.convertUnits(sheet.columnRuns.defaultHeight, twips));
        sheet.headerWidth = sizer.convertUnits(sheet.headerWidth, twips);
        for (FormatRun run = sheet.columnRuns.head; run != null; run = run.next) {
          run.runSize = sizer.convertUnits(run.runSize, twips);
        }
      }
      invalidateAll(128);
    }
  }
  
  public void invalidate(int index, int red, int green, int blue)
  {
    getPalette().setColor(index, red, green, blue);
    // 656 is 0x290, which includes 0x80, so changing one palette color also invalidates every
    // sheet.
    invalidateAll(656);
  }
  
  public void shrink()
  {
    // Each sheet shrinks its arrays first, then every book table, then the item array holding the
    // sheets.
    for (int i = 0; i < getSheetCount(); i++) {
      sheets[i].shrinkArrayOfArrays();
    }
    definedNames.shrink();
    sheetIndexes.shrink();
    fontList.shrink();
    valueFormats.shrink();
    styleList.shrink();
    formatList.shrink();
    ((CompactArray)dataSources).shrink();
    super.shrink();
  }
  
  public boolean writeURL(Sheet sheet, String address, short fileType)
    throws MalformedURLException, IOException, F1Exception
  {
    return writeURL(sheet, address, new WriteParams(fileType));
  }
  
  public boolean writeURL(Sheet sheet, String address, WriteParams params)
    throws MalformedURLException, IOException, F1Exception
  {
    URL url = new URL(address);
    URL servletUrl = null;
    // The URL is not written to directly: its file part is sent to /servlet/f1j_writeurl on the
    // same protocol and host, keeping the port only when the URL names one.
    int port = url.getPort();
    if (port == -1) {
      servletUrl = new URL(url.getProtocol(), url.getHost(), "/servlet/f1j_writeurl?file=" + url.getFile());
    } else {
      servletUrl = new URL(url.getProtocol(), url.getHost(), port, "/servlet/f1j_writeurl?file=" + url.getFile());
    }
    if (writeToStream(sheet, new UrlStream(servletUrl), params))
    {
      // After a successful write, workingPath becomes the URL text up to its last '/'.
      workingPath = url.toString().substring(0, url.toString().lastIndexOf('/'));
      return true;
    }
    return false;
  }
  
  public boolean writeURL(Sheet sheet, String host, int port, String path, String file, short fileType)
    throws MalformedURLException, IOException, F1Exception
  {
    return writeURL(sheet, host, port, path, file, new WriteParams(fileType));
  }
  
  public boolean writeURL(Sheet sheet, String host, int port, String path, String file, WriteParams params)
    throws MalformedURLException, IOException, F1Exception
  {
    return writeToStream(sheet, new UrlStream(host, port, path, "?file=" + file), params);
  }
  
  public boolean writeURL(Sheet sheet, URL url, short fileType)
    throws IOException, F1Exception
  {
    return writeURL(sheet, url, new WriteParams(fileType));
  }
  
  public boolean writeURL(Sheet sheet, URL url, WriteParams params)
    throws IOException, F1Exception
  {
    return writeToStream(sheet, new UrlStream(url), params);
  }
  
  private boolean writeToStream(Sheet sheet, UrlStream stream, WriteParams params)
    throws MalformedURLException, IOException, F1Exception
  {
    boolean result;
    try
    {
      // finish runs only after the write returned; close runs in every case.
      result = write(sheet, stream.open(), params);
      stream.finish();
    }
    finally
    {
      stream.close();
    }
    return result;
  }
  
  public void undoBook()
    throws F1Exception
  {
    // Discards the most recent snapshot without applying it; an empty stack raises error 20.
    if (nextBook != null) {
      popBookStack();
    } else {
      Obj.throwF1Exception((short)20);
    }
  }
  
  /**
   * Lays out the pages of every sheet again, as after a change of page breaks.
   */
  public void paginate()
  {
    for (int i = 0; i < getSheetCount(); i++) {
      if (sheets[i].pageSetup != null) {
        sheets[i].pageSetup.markSheetDirty(true);
      }
    }
  }
  
  public void popBookStack()
  {
    // Unlinks the top snapshot and releases the group reference pushBookStack gave it; nextBook
    // must not be null.
    BookImpl next = nextBook;
    nextBook = next.nextBook;
    next.nextBook = null;
    next.releaseGroupRef();
  }
  
  public void applyUndoBook()
    throws F1Exception
  {
    if (nextBook == null) {
      Obj.throwF1Exception((short)20);
    }
    // The top snapshot is copied back into this book and then dropped from the stack.
    copyFrom(nextBook);
    popBookStack();
  }
  
  public void pushBookStack()
    throws F1Exception
  {
    // The snapshot is a headless book in the same group, reset and then filled by copyFrom; it
    // holds one group reference until it is popped.
    BookImpl copy = new BookImpl(group, true);
    copy.resetState();
    copy.copyFrom(this);
    
    copy.incrementListeners();
    copy.nextBook = nextBook;
    nextBook = copy;
  }
  
  boolean isSheetsValid()
  {
    return true;
  }
  
  public TextContext createTextLayout2()
  {
    TextContext context = null;
    // The first listener that supplies a text context wins; the result is null with no listeners
    // or when none supplies one.
    for (int i = 0; i < listenerCount; i++) {
      if ((context = bookListeners[i].createTextLayout()) != null) {
        break;
      }
    }
    return context;
  }
  
  public CellFormat2 getDefaultFormat()
  {
    return formatList.getDefaultFormat();
  }
  
  public Font2 getDefaultFont()
  {
    return getFont(0);
  }
  
  public FormatSpec getDefaultValueFormat()
  {
    return getValueFormat(0);
  }
  
  public FormulaCell getDefaultFill()
  {
    return getStyleAt(0);
  }
  
  public void setDefaultFill2(int first, int last)
    throws F1Exception
  {
    if ((first < 0) || (last >= getSheetCount()) || (first > last)) {
      Obj.throwF1BadArgument();
    }
  }
  
  /**
   * sheets aliases the inherited items array, so every reallocation has to come through here to
   * keep them the same array. newItemArray returns SheetImpl[], which keeps the cast valid.
   */
  protected void setItems(Obj[] items)
  {
    ((Array)this).items = items;
    sheets = ((SheetImpl[])items);
  }
  
  protected SheetImpl ensureSheet(int index)
  {
    while (getSheetCount() <= index) {
      addSheet(false);
    }
    return sheets[index];
  }
  
  public int convertColWidth(int width, boolean toTwips)
  {
    // The digit width is measured once with the default font at the fixed size 100, or taken from
    // the font's height when no listener supplies a text layout.
    if (colWidthCache == -1)
    {
      Font2 font = getDefaultFont();
      TextContext context = createTextLayout2();
      if (context != null)
      {
        context.init(font, getGroup(), 100);
        colWidthCache = context.width('0');
        context.release();
      }
      else
      {
        colWidthCache = ((int)(font.getHeightPoints() * 0.035D + 0.5D));
      }
    }
    // If SCREEN_XPI were 96 and the measured width 7, converting 2560 to twips gives 7/256 /
    // (96/1440) * 2560 = 1050, and converting 1050 back gives 2560.
    return toTwips ? (int)(colWidthCache / 256.0D / (Obj.SCREEN_XPI / 1440.0D) * width + 0.5D) : (int)(Obj.SCREEN_XPI / 1440.0D / (colWidthCache / 256.0D) * width + 0.5D);
  }
  
  public void setHyperlinkBase(String base)
  {
    // Empty text is stored as null, so getHyperlinkBase never returns an empty string.
    hyperlinkBase = ((base == null) || (base.length() <= 0) ? null : base);
  }
  
  public String getHyperlinkBase()
  {
    return hyperlinkBase;
  }
  
  public ErrorDispatcher getCalcPipeSettings()
  {
    return errorDispatcher;
  }
  
  public void setDataAdapterSettings(BookOptions options)
  {
    // The same options object goes to the book's data-source adapter and to the query adapter of
    // every source.
    dataAdapterSettings = options;
    ((RangeDispatcher)dataSources.getAdapter()).setOptions(options);
    Source[] sources = dataSources.get();
    if (sources != null)
    {
      for (int i = 0; i < sources.length; i++) {
        ((RangeDispatcher)sources[i].getDataQueryCollection().getAdapter()).setOptions(options);
      }
    }
  }
  
  public BookOptions getDataAdapterSettings()
  {
    return dataAdapterSettings;
  }
  
  public void setCallbackDir(String dir)
    throws F1Exception
  {
    // Whitespace-only text becomes null; the change is counted as a modification without notifying
    // listeners.
    if (dir != null)
    {
      dir = dir.trim();
      if (dir.length() < 1) {
        dir = null;
      }
    }
    callbackDir = dir;
    markModified(false);
  }
  
  public String getCallbackDir()
  {
    return callbackDir;
  }
  
  public void setCallbackDirInternal(String callback)
  {
    // Stores the trimmed value in reportCallback without the class check that setReportCallback
    // makes and without counting a modification.
    if (callback != null)
    {
      callback = callback.trim();
      if (callback.length() < 1) {
        callback = null;
      }
    }
    reportCallback = callback;
  }
  
  public void setReportCallback(String callback)
    throws F1Exception
  {
    if (callback != null)
    {
      callback = callback.trim();
      if (callback.length() < 1) {
        callback = null;
      }
    }
    try
    {
      // The class is loaded from callbackDir, either as a file path or as an http, https or file
      // URL, or with an empty URL list when no directory is set.
      if ((callback != null) && (callback.length() != 0))
      {
        URL[] urls = null;
        if ((callbackDir != null) && (callbackDir.length() != 0))
        {
          if ((!callbackDir.startsWith("http:")) && (!callbackDir.startsWith("https:")) && (!callbackDir.startsWith("file:")))
          {
            File file = new File(callbackDir);
            urls = new URL[] { file.toURL() };
          }
          else
          {
            urls = new URL[] { new URL(callbackDir) };
          }
        }
        if (urls == null) {
          urls = new URL[0];
        }
        // getInterfaces lists only the interfaces the class declares directly, so one inherited
        // from a superclass does not count.
        Class[] interfaces = new URLClassLoader(urls).loadClass(callback).getInterfaces();
        
        // the class has to implement one of the callback interfaces
        boolean found = false;
        if (interfaces != null) {
          for (int i = 0; (i < interfaces.length) && (!found); i++) {
            if ((interfaces[i] == BookModelCallback.class) || (interfaces[i] == ReportCallback.class)) {
              found = true;
            }
          }
        }
        if (!found) {
          throw new Exception();
        }
        reportCallback = callback;
      }
      else
      {
        reportCallback = null;
      }
      markModified(false);
    }
    catch (Throwable e)
    {
      // Any failure, including a class that cannot be found or loaded, clears the callback and
      // raises error 2.
      reportCallback = null;
      throw new F1Exception((short)2);
    }
  }
  
  public String getReportCallback()
  {
    return reportCallback;
  }
  
  public ReportParameterCollection getReportParameterCollection()
  {
    return getReportParameterCollection(true);
  }
  
  public ReportParameterCollection getReportParameterCollection(boolean refresh)
  {
    // A refresh failure is logged through dumpDebugInfo and the collection is returned
    // unrefreshed.
    if ((refresh) && (reportParams.isAutoRefresh())) {
      try
      {
        reportParams.refresh(getDataSourceCollection());
      }
      catch (Exception e)
      {
        Obj.dumpDebugInfo(e, "Exception while updating initial parameters");
      }
    }
    return reportParams;
  }
  
  public void setReportParameterCollection(ReportParameters parameters)
    throws F1Exception
  {
    // Stores a new ReportParameters built from the argument rather than the argument itself.
    reportParams = new ReportParameters(parameters);
  }
  
  public void setPromptForReportParameters(boolean prompt)
  {
    promptForReportParams = prompt;
  }
  
  public boolean getPromptForReportParameters()
  {
    return promptForReportParams;
  }
  
  public void setReportMode(short mode)
  {
    if (reportMode != mode)
    {
      reportMode = mode;
      // Only a change into mode 1 visits the data ranges, calling invokeDesignMode on each; any
      // other change just records the mode and notifies.
      if (mode == 1) {
        for (int i = 0; i < getSheetCount(); i++) {
          if (getSheet(i).getDataRangeCollection() != null)
          {
            DataRange[] ranges = getSheet(i).getDataRangeCollection().get();
            if (ranges != null) {
              for (int j = 0; j < ranges.length; j++) {
                if (mode == 1) {
                  ranges[j].invokeDesignMode();
                } else {
                  ranges[j].invokeRunMode();
                }
              }
            }
          }
        }
      }
      invalidateAll(0);
    }
  }
  
  public short getReportMode()
  {
    return reportMode;
  }
  
  public boolean isReportModeDesign()
  {
    return reportMode == 1;
  }
  
  public void releaseSheetsAndIndexes()
  {
    // Index objects' sheets are released first and then the book's own sheets, each from last to
    // first.
    int i = sheetIndexes.getSize();
    while (i-- > 0) {
      getIndexObj(i).getSheet().releaseLists();
    }
    i = getSheetCount();
    while (i-- > 0) {
      ((SheetImpl)getSheet(i)).releaseLists();
    }
  }
  
  public boolean isContainsDataRange()
  {
    // True as soon as the book has a data source or any sheet has a data range.
    if (getDataSourceCollection().getSize() > 0) {
      return true;
    }
    for (int i = 0; i < getSheetCount(); i++) {
      if (getSheet(i).getDataRangeCollection().getSize() > 0) {
        return true;
      }
    }
    return false;
  }
  
  public void releaseDataRanges()
    throws F1Exception
  {
    // Ranges are first marked unused, each sheet's caches are released, and compactRanges then
    // runs on the sources.
    dataSources.makeRangesUnused();
    for (int i = 0; i < getSheetCount(); i++) {
      ((SheetImpl)getSheet(i)).releaseCaches();
    }
    dataSources.compactRanges();
  }
  
  public void setDataRangeCopyAllowed(boolean allowed)
  {
    dataRangeCopyAllowed = allowed;
  }
  
  public boolean isAllowDataRangeCopy2()
  {
    return dataRangeCopyAllowed;
  }
  
  void incrementBusy()
  {
    busyCount += 1;
  }
  
  void decrementBusy()
  {
    busyCount -= 1;
  }
  
  public boolean isBusy()
  {
    return busyCount > 0;
  }
  
  static
  {
    colFormatIds = new short[] { 0, 1, 257, 513, 769, 1025, 1281, 1537, 1793, 2, 258, 514, 770, 5, 261, 7, 6, 262, 3, 259, 515, 771, 4, 260, 516, 772, 1028 };
  }

  // Names other classes use for the members above.

  public SheetImpl getSheetAt(int index)
  {
    return sheets[index];
  }

  /** F1Exception 2 when first to last are not sheets of this book. */
  public void checkSheetRange(int first, int last) throws F1Exception
  {
    if (first < 0 || last >= getSheetCount() || first > last) {
      throw new F1Exception((short)2);
    }
  }

  public CopyContext createCopyContext(SheetImpl target, SheetImpl source)
  {
    return new CopyContext(target, source);
  }

  public CopyContext createCopyInfo(SheetImpl target, SheetImpl source)
  {
    return new CopyContext(target, source);
  }

  public CellFormat2 getFormat(int index)
  {
    return formatList.getFormatSafe(index);
  }

  public CalcEngine getEngine()
  {
    return getCalcEngine();
  }

  /** The book-wide name of that text, or null. */
  public DefinedName findName(String text)
  {
    return findDefinedName(text, null);
  }

  public DefinedName newDefinedName(int index)
  {
    return getOrCreateDefinedName(index);
  }

  public void setModified(boolean modified)
  {
    dirtyFlag = modified;
  }

  public String getWorkbookName()
  {
    return getName();
  }

  /** Whether the book still belongs to a calculation cache. */
  public boolean isOpen()
  {
    return cache != null && cache.contains(this);
  }

  /** Whether the book is not being read. */
  public boolean isLoaded()
  {
    return !loadingFlag;
  }

  /** The distinct formula holders (validation formulas) of this book's formats. */
  private java.util.List<FormulaCell> getFormulaCells()
  {
    // Duplicates are decided by identity, not equals, and the order follows first appearance in
    // the format table. The list is rebuilt on every call, so getFormulaCell(i) in a loop scans
    // the whole table each time.
    java.util.List<FormulaCell> cells = new java.util.ArrayList<FormulaCell>();
    java.util.Map<FormulaCell, Boolean> seen = new java.util.IdentityHashMap<FormulaCell, Boolean>();
    for (int i = 0; i < getFormatCount(); i++) {
      CellFormat2 format = getFormatAt(i);
      FormulaCell cell = format == null ? null : format.getProtection();
      if (cell != null && seen.put(cell, Boolean.TRUE) == null) {
        cells.add(cell);
      }
    }
    return cells;
  }

  public int getFormulaCellCount()
  {
    return getFormulaCells().size();
  }

  public FormulaCell getFormulaCell(int index)
  {
    return getFormulaCells().get(index);
  }

  /** Marks the shared name sources of this book's report ranges as used. */
  public void markSharedSourcesUsed()
  {
    for (int i = 0; i < getSheetCount(); i++) {
      // Sheet slots that are null, and sheets without a data range collection, are skipped.
      DataRangeCollection ranges = sheets[i] == null ? null : sheets[i].dataRanges;
      for (int j = 0; ranges != null && j < ranges.getSize(); j++) {
        DataRange range = ranges.getDataRange(j);
        if (range instanceof ReportDataRange) {
          ((ReportDataRange)range).setCalcExtensionsAsUsed();
        }
      }
    }
  }

  /** Workbook settings read from the file: calculation mode, refresh, date system. */
  public boolean manualCalc;
  public boolean recalcOnLoad;
  public boolean refreshAll;
  public boolean date1904;
  public boolean hasFormulas;

  /** Set on books that name lookups across the group skip. */
  boolean excludedFromSearch;

  public CellFormat2 getStyleOrDefault(CellFormat2 format)
    throws F1Exception
  {
    return getDefaultFormat(format);
  }

  /** Whether the parser's text names this book. */
  boolean matchesName(NumberParser parser, boolean wholePath)
  {
    return matchWorkingPath(parser, wholePath);
  }
}
