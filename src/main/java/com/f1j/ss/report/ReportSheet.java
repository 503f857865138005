/*
 * ReportSheet holds the state of a report on a sheet: the query binding, the layout bands, the
 * cell model that maps report cells to records, and an optional RefreshTask whose presence alone
 * marks the report as busy. The calc engine's field, grouping and virtual name sources are built
 * lazily from that state and cached until invalidateSources drops them, so they are rebuilt from
 * the current query and bands. A refresh runs from startRefresh to endRefresh, pausing and
 * finishing the model around the task's fill. writeState and the reading constructor share one
 * record layout. The inner DefinedNameSet holds computed defined names together with the ranges
 * they evaluate to.
 */
package com.f1j.ss.report;

import com.f1j.data.query.DataQuery;
import com.f1j.spreadsheet.BookImpl;
import com.f1j.spreadsheet.CalcEngine;
import com.f1j.spreadsheet.Constants;
import com.f1j.spreadsheet.Sheet;
import com.f1j.spreadsheet.SheetImpl;
import com.f1j.spreadsheet.DefinedName;
import com.f1j.spreadsheet.NameExpression;
import com.f1j.spreadsheet.BinaryReader;
import com.f1j.spreadsheet.CellRange;
import com.f1j.spreadsheet.DataWriter;
import com.f1j.spreadsheet.FixupContext;
import com.f1j.ss.report.xsl.XslExporter;
import com.f1j.spreadsheet.NameSource;
import com.f1j.spreadsheet.VirtualReference;
import com.f1j.spreadsheet.EvalResult;
import com.calnodor.util.CellReference;
import com.calnodor.util.CopyInfo;
import com.calnodor.util.F1Exception;
import com.calnodor.util.Group;
import com.calnodor.util.Obj;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The object model behind a report on a sheet.  This keeps the query binding,
 * the layout bands and the binding state of the report.
 */
public class ReportSheet extends Obj implements Constants
{
  /**
   * Only the sheet and range are set here; the model, bands and query binding stay null until the
   * reading constructor, copy or setQuery fills them, which is why containsRange checks getBinding
   * for null.
   */
  public ReportSheet(ReportRange range)
  {
    sheet = range.getSheet();
    this.range = range;
  }

  /**
   * Reads the layout writeState produces: the flags int, a marker int, the query binding, the band
   * labels when FBands is set, the model, and a refresh task when FRefreshing is set; the read
   * order must match writeState exactly.
   */
  ReportSheet(ReportDataRange range, BinaryReader state, int[] rangeInfo)
    throws Exception
  {
    this(range);

    flags = state.readInt();
    // writeState always writes -1 here, so any other marker on a report flagged as refreshing is
    // rejected.
    if (state.readInt() != -1) {
      if ((flags & FRefreshing) != 0) {
        // a report saved in the middle of a refresh cannot be restored
        throw new F1Exception((short)12);
      }
    }

    querySource = new QueryBinding(getBookGroup(), range.getQuery(), state, rangeInfo);

    // Passing null when FBands is clear builds the bands without reading saved labels.
    layout = new ReportBands(querySource,
      ((flags & FBands) == 0) ? null : state);
    binding = new ReportModel(this, state);

    if ((flags&FRefreshing) != 0)
      refresher = new RefreshTask(this, state);

    // Builds the field source now, from a cursor over the restored query binding.
    getFieldSource(); // create the field source
  }

  public void copy(Obj obj, CopyInfo info) throws F1Exception
  {
    super.copy(obj, info);
    ReportSheet other = (ReportSheet) obj;

    // The query binding and bands are rebuilt from the other report's data rather than shared, and
    // the other report's labels are copied as a list.
    querySource = new QueryBinding(getBookGroup(), range.getQuery());
    querySource.copy(other.querySource, info);

    layout = new ReportBands(getBookGroup(),
      Arrays.asList(other.layout.getLabels(false)), false);
    binding = new ReportModel(this);
    binding.copy(other.binding, info);

    // Drops any cached sources so the ones created next reflect the copied query binding and
    // bands; the other report's field and grouping sources, and this report's own, are then forced
    // into existence before the virtual name source is copied.
    invalidateSources();
    
    other.getFieldSource(); // create sources
    other.getGroupingSource();
    getFieldSource(); // create sources
    getGroupingSource();    
    
    getVirtualNameSource().copy(other.getVirtualNameSource(), info);

    // A copy of a refreshing report gets its own RefreshTask; otherwise the copy is idle.
    if (other.refresher != null) {
      refresher = new RefreshTask(this);
      refresher.copy(other.refresher, info);
    }
    else
      refresher = null;
  }

  /**
   * Pauses realtime binding.
   */
  public void pauseBinding()
  {
    getBinding().pause();
  }

  /**
   * Stops binding to the source data.
   */
  public CellRange finishBinding()
  {
    getBinding().finish();

    return getTargetSelection();
  }

  /**
   * Rebuilds this report for a new query, preserving existing formatting as
   * much as possible.
   */
  protected void setQuery(DataQuery newQuery)
  {
    // Taken before invalidateSources nulls the cached source, so the old virtual names can still
    // be copied into the new one.
    NameSource copySource = getVirtualNameSource();

    invalidateSources();

    ReportBands oldLayout = getLayout();
    ReportModel oldSelect = getBinding();

    querySource = new QueryBinding(getBookGroup(), newQuery);
    layout = new ReportBands(querySource);
    binding = new ReportModel(this);

    // The old model, sources and virtual names carry over only when the new bands have the same
    // labels as the old ones; otherwise the report starts from an empty model. A failed copy is
    // only logged.
    if (oldSelect != null && layout.sameLabels(oldLayout)) {
      try {
        binding.copy(oldSelect, BookImpl.defaultCopyInfo);
        getFieldSource();
        getGroupingSource();

        getVirtualNameSource().copy(copySource, BookImpl.defaultCopyInfo);
        getBookImpl().getCalcEngine().checkEverything();
        ((SheetImpl)getSheet()).updateReportRange(getReportRange(), null);
      }
      catch (F1Exception ignore) {
        dumpDebugInfo(ignore, "copy failed");
      }
    }

    // The new model is started whether or not the old state was carried over.
    binding.start();
  }

  public void exportXslt()
  {
    // Renders the report with XslExporter into memory, decodes it as UTF-8 and stores it as the
    // range's XSLT document. F1Exception and IOException are both swallowed, so the caller gets no
    // signal of failure.
    XslExporter exp = new XslExporter();
    exp.write(this);

    try {
      ByteArrayOutputStream buffer = new ByteArrayOutputStream();
      exp.writeTo(buffer);

      range.setCellFormattingMode((short)5);
      range.getXSLTDocument().setDocument(new String(buffer.toByteArray(),
        "UTF-8"));
      range.getXSLTDocument().setSourceType((short)3);
    }
    catch (F1Exception ignore) { }
    catch (IOException ignore) { }
  }

  /**
   * Streams the same XSL export straight to the caller; write simply delegates here.
   */
  public void writeTo(OutputStream out) throws IOException
  {
    XslExporter exp = new XslExporter();
    exp.write(this);
    exp.writeTo(out);
  }

  public void write(OutputStream out) throws IOException
  {
    writeTo(out);
  }

  public ReportModel getBinding()
  {
    return binding;
  }

  public ReportCursor createCursor()
  {
    return new ReportCursor(this);
  }

  public ReportIterator createIterator()
  {
    return new ReportIterator(this);
  }

  public CellView getCell(int row, int col)
  {
    // Returns null when the model has no record at that cell.
    CellRecord r = getBinding().getRecord(row, col);

    return (r == null) ? null : r.getView();
  }

  public boolean containsRange(int c0, int r0, int c1, int r1)
  {
    return (getBinding() != null && getBinding().contains(c0, r0, c1, r1));
  }

  public boolean containsSelection(CellRange range)
  {
    return containsRange(range.getLeft(), range.getTop(),
      range.getRight(), range.getBottom());
  }

  public Sheet getSheet()
  {
    return sheet;
  }

  public BookImpl getBookImpl()
  {
    return (BookImpl) getSheet().getBook();
  }

  public Group getBookGroup()
  {
    return getBookImpl().getGroup();
  }

  public ReportStyleSet createRangeView()
  {
    return new ReportStyleSet(this);
  }

  public void startRefresh() throws F1Exception
  {
    // Does nothing when a refresh is already running.
    if (isIdle()) {
      pauseBinding();

      // The snapshot is kept in pendingNames so that any collectDefinedNames call made during this
      // start returns it instead of evaluating the names again; the finally block clears it even
      // if starting throws.
      pendingNames = collectDefinedNames();

      try {
        if (Obj.isDesignerRunning())
          exportXslt();

        // Assigning refresher makes isIdle false until endRefresh or release clears it.
        refresher = new RefreshTask(this);
        refresher.start();

        reset();
      }
      finally
      {
        pendingNames = null;
      }
    }
  }

  public void endRefresh() throws F1Exception
  {
    // The order matters: finish binding, move the model origin to the top-left of the report
    // range, let the task fill the resulting target, pause, finish the task, finish again, then
    // clear refresher so the report is idle and resize the range to the filled target.
    if (isIdle() == false) {
      finishBinding();
      getBinding().setOrigin(getReportRange().getRange().getLeft(),
        getReportRange().getRange().getTop());

      CellRange target = getBinding().getTarget();

      refresher.fill(target);
      pauseBinding();
      refresher.finish();
      finishBinding();

      refresher = null; // done with that

      getReportRange().updateRangeSize(target);
    }
  }

  public void cancelRefresh() throws F1Exception
  {
    // Only asks the task to cancel; refresher stays set, so the report is still not idle until
    // endRefresh runs.
    if (isIdle() == false)
      refresher.cancel();
  }

  public void lockGroup(Group group, boolean nonTrivial)
    throws InterruptedException
  {
    // With no refresh running no locks are taken.
    if (refresher != null)
      refresher.lockGroup(group, nonTrivial);
  }

  public void releaseLocks()
  {
    if (refresher != null)
      refresher.releaseLocks();
  }

  public boolean isIdle()
  {
    return (refresher == null);
  }

  public boolean matches(ReportVisitor visitor)
  {
    // Walks the cells of the model's current target.
    CellWalker walk = new CellWalker(sheet, binding.getTarget());

    return walk.visit(visitor);
  }

  public void syncVirtualNames()
  {
    removeVirtualNames((SheetImpl) getSheet());
  }

  /**
   * Compiles the sheet's references for this range and removes from the virtual name source the
   * alternate resolution of each virtual reference in use. The guard means this runs only while no
   * virtual name source is cached, that is, on first use or after invalidateSources.
   */
  public void removeVirtualNames(SheetImpl sheet)
  {
    // only done while no virtual name source exists yet
    if (virtualNameSource != null)
      return;

    getGroupingSource();

    ReportVirtualNameSource virtuals = (ReportVirtualNameSource)
      getVirtualNameSource();

    sheet.compileReferences(range);

    VirtualReference[] refs = sheet.
      book.getCalcEngine().getUsedVirtualReferences();

    // Any used reference marks the shared virtual names dirty; with none, nothing is invalidated.
    boolean isDirty = false;

    for (int index = 0; index < refs.length; index++) {
      virtuals.removeReference(refs[index].resolveAlt(null));

      isDirty = true;
    }

    if (isDirty)
      sheet.book.getCalcEngine().invalidateSharedVirtualNames();
  }

  // passes every data reference/extension reference pair in use on the
  // sheet to the predicate; stops at the first pair it rejects
  public boolean allReferencesMatch(ReferencePairPredicate visitor)
  {
    SheetImpl sheet = (SheetImpl) getSheet();

    sheet.compileReferences(getReportRange());

    VirtualReference[] refs = sheet.
      book.getCalcEngine().getUsedVirtualReferences();

    for (int index = 0; index < refs.length; index++) {
      VirtualReference ref = refs[index];

      // The data side resolves against the grouping source and the extension side against the
      // virtual name source; references with no extension are skipped, and a missing data side
      // reaches the predicate as null. With no references, or all accepted, the result is true.
      CellReference dataRef =
        ref.resolve(getGroupingSource());
      CellReference extnRef =
        ref.resolveAlt(getVirtualNameSource());

      if (extnRef == null)
        continue;

      if (visitor.accept(dataRef==null ? null : dataRef.toString(),
          extnRef.toString()) == false) {
        return false;
      }
    }

    return true;
  }

  private CalcEngine getCalcEngine()
  {
    return ((BookImpl) sheet.getBook()).getCalcEngine();
  }

  public NameSource getFieldSource()
  {
    // Built from a new cursor over the query binding; after invalidateSources the next call
    // rebuilds it.
    if (fieldSource == null) {
      fieldSource = getCalcEngine().
        makeNewFieldSource(getQuerySource().createCursor());
    }

    return fieldSource;
  }

  public NameSource getGroupingSource()
  {
    // Built from the bands' format; rebuilt after invalidateSources like the other sources.
    if (groupingSource == null) {
      groupingSource = getCalcEngine().
        makeNewGroupingSource(getLayout().toFormat());
    }

    return groupingSource;
  }

  public NameSource getVirtualNameSource()
  {
    if (virtualNameSource == null) {
      virtualNameSource = getCalcEngine().
        makeNewVirtualNameSource(new ReportVirtualNameSource(this));
    }

    return virtualNameSource;
  }

  public QueryBinding getQuerySource()
  {
    return querySource;
  }

  public ReportBands getLayout()
  {
    return layout;
  }

  public CellRange getTargetSelection()
  {
    return binding.getTarget();
  }

  public ReportRange getReportRange()
  {
    return range;
  }

  public ReportSnapshot createSnapshot()
  {
    return new ReportSnapshot(this);
  }

  void writeState(DataWriter state) throws Exception
  {
    // FRefreshing is recomputed from whether a task exists rather than taken from the stored
    // flags, and FBands is always set because the labels are always written.
    int flags = (this.flags & ~FRefreshing) | FBands;

    if (refresher != null)
      flags |= FRefreshing;

    state.writeInt(flags);
    state.writeInt(-1);

    querySource.write(state);
    layout.writeLabels(state);
    binding.write(state);

    if (refresher != null)
      refresher.write(state);
  }

  void writeData(DataWriter state) throws Exception
  {
    querySource.writeData(state);
  }

  public void updateRange(CellRange dirtyArea, CellRange selectArea,
    int flags, FixupContext fixupContext) throws F1Exception
  {
    // Edits made while a refresh runs leave the sources and range untouched.
    if (isIdle()) {
      if (((ReportVirtualNameSource) getVirtualNameSource()).update(dirtyArea,
          selectArea, flags))
        getCalcEngine().invalidateSharedVirtualNames();

      ((SheetImpl) getSheet()).updateReportRange(getReportRange(), fixupContext);

      getCalcEngine().invalidateSharedFields();
      getReportRange().markChanged();
    }
  }

  public void reset()
  {
    getBinding().reset();
  }

  public void invalidateSources()
  {
    // The calc engine's data extensions are invalidated first; the nulled fields make each getter
    // rebuild its source.
    getCalcEngine().invalidateAllDataExtensions();
    fieldSource      = null;
    groupingSource   = null;
    virtualNameSource = null;
  }

  public void markSourcesUsed()
  {
    // Only sources already created are marked.
    if (fieldSource != null)
      fieldSource.setUsed();

    if (groupingSource != null)
      groupingSource.setUsed();

    if (virtualNameSource != null)
      virtualNameSource.setUsed();
  }

  /**
   * Defined names of the book, each with the expression it evaluates to.
   */
  public class DefinedNameSet extends Obj
  {
    /**
     * Keyed by name; defining an existing name replaces its expression, and iteration order is
     * unspecified.
     */
    private final Map names = new HashMap();

    public void define(String name, NameExpression expr)
    {
      names.put(name, expr);
    }

    /**
     * Returns the names whose expression contains the cell; with no hits the array is empty.
     */
    public String[] namesAt(int column, int row)
    {
      List hits = new ArrayList();

      for (Iterator iter = names.keySet().iterator(); iter.hasNext(); ) {
        String name = (String) iter.next();

        if (((NameExpression) names.get(name)).containsCell(column, row))
          hits.add(name);
      }

      String[] list = new String[hits.size()];
      int index = 0;

      // The loop body is empty; each name is stored in the array by the update clause.
      for (Iterator iter = hits.iterator(); iter.hasNext(); list[index++] =
          (String) iter.next()) ;

      return list;
    }

    /**
     * Defines every collected name in the book, with its expression as text.
     */
    public void apply()
    {
      // Each failure is swallowed per name, so one bad name does not stop the rest; the
      // description of each defined name is cleared after setting it.
      BookImpl book = getBookImpl();

      for (Iterator iter = names.keySet().iterator(); iter.hasNext(); ) {
        try {
          String name = (String) iter.next();

          book.setDefinedName(name,
            ((NameExpression) names.get(name)).
            toText(book.getGroup().getBasicLocaleInfo(
              536870912), true, true, null).toString(),
            sheetOf(ReportSheet.this), 0, 0, (short) 4096);

          DefinedName dn = book.findDefinedName(name);
          dn.setDescription((String) null);
        }
        catch (F1Exception ignore) { }
      }
    }

    /**
     * Adds clones of the other set's expressions into this set, replacing same-named entries.
     */
    public void copy(Obj obj, CopyInfo info) throws F1Exception
    {
      super.copy(obj, info);

      DefinedNameSet q = (DefinedNameSet) obj;

      for (Iterator iter = q.names.keySet().iterator(); iter.hasNext(); ) {
        String name = (String) iter.next();

        define(name,
          (NameExpression) ((NameExpression) q.names.get(name)).clone(info));
      }
    }

    /**
     * Removes each entry through the iterator before deleting it from the book, so the entry is
     * gone from the set even if the book deletion fails.
     */
    public void deleteAll()
    {
      for (Iterator iter = names.keySet().iterator(); iter.hasNext(); ) {
        try {
          String name = (String) iter.next();

          iter.remove();

          getBookImpl().deleteDefinedName(name);
        }
        catch (F1Exception ignore) { }
      }
    }

    /**
     * Writes the count and then each name with its ranges; createDefinedNames reads the same
     * layout back.
     */
    public void write(DataWriter out) throws Exception
    {
      Iterator iter = names.keySet().iterator();

      out.writeInt(names.size());

      while (iter.hasNext()) {
        try {
          String name = (String) iter.next();
          out.writeString(name);

          ((NameExpression) names.get(name)).writeRanges(out);
        }
        catch (F1Exception ignore) {
          throw ignore;
        }
      }
    }
  }

  /**
   * Builds an independent set by cloning every expression of the given one.
   */
  public DefinedNameSet copyDefinedNames(DefinedNameSet beginWith, CopyInfo ci)
    throws F1Exception
  {
    DefinedNameSet spriteBook = new DefinedNameSet();

    spriteBook.copy(beginWith, ci);

    return spriteBook;
  }

  public DefinedNameSet createDefinedNames(BinaryReader state) throws Exception
  {
    DefinedNameSet names = new DefinedNameSet();

    // reads what DefinedNameSet.write wrote: the count, then each name and its ranges
    for (int count = state.readInt(); count > 0; count--)
      names.define(state.readString(), new NameExpression(getBookImpl(), state));

    return names;
  }

  /**
   * During startRefresh this returns the pending snapshot. Otherwise every computed defined name
   * is evaluated on this sheet at the first cell, and only names whose result yields ranges are
   * kept, sheet-scoped ones keyed as the sheet name, an exclamation mark and the local name,
   * book-level ones by the local name alone.
   */
  public DefinedNameSet collectDefinedNames()
  {
    if (pendingNames != null)
      return pendingNames;

    BookImpl book = getBookImpl();

    DefinedNameSet spriteBook = new DefinedNameSet();

    for (int index = 0; index < book.getDefinedNameCount(); index++) {
      DefinedName define = book.getDefinedNameAt(index);

      if (define.isComputed()) {
        boolean variable = false;
        EvalResult result = getCalcEngine().
          evaluate(define.getFormula(), (SheetImpl) sheet, 0, 0, variable);

        NameExpression expr = new NameExpression();
        if (result.collectRanges(expr)) {
          spriteBook.define(((define.sheet == null) ? "" :
            (define.sheet.getName() + "!")) + define.getLocalName(), expr);
        }
      }
    }

    return spriteBook;
  }

  public void release()
  {
    // Releases the model, disposes a running task, deletes pending names from the book and drops
    // the bands and query binding; the cached sources are left as they are.
    if (binding != null) {
      binding.release();
      binding = null;
    }

    if (refresher != null) {
      refresher.dispose();
      refresher = null;
    }

    if (pendingNames != null) {
      pendingNames.deleteAll();
      pendingNames = null;
    }

    layout = null;
    querySource = null;
  }

  public void resetAll()
  {
    // Resetting between a pause and a finish leaves the model reset and no longer bound.
    pauseBinding();
    reset();
    finishBinding();
  }

  protected void onDispose() throws F1Exception
  {
    // Clears the refreshing bit and stops a running task; the refresher reference itself stays
    // set.
    finishBinding();

    // stop a refresh that is still in progress
    if (refresher != null) {
      flags &= ~FRefreshing;

      refresher.stop();
    }
  }

  public int[] getHiddenIndexes()
  {
    return getBinding().getHiddenIndexes();
  }

  public void setHiddenIndexes(int[] hiddenIndexes) throws F1Exception
  {
    getBinding().setHiddenIndexes(hiddenIndexes);
  }

  /**
   * Gives DefinedNameSet.apply the sheet that each defined name is set on.
   */
  static Sheet sheetOf(ReportSheet sheet)
  {
    return sheet.sheet;
  }

  /**
   * Cached calc engine sources, null until first requested and after invalidateSources.
   */
  private NameSource fieldSource;
  private NameSource groupingSource;
  private NameSource virtualNameSource;

  private ReportRange range;

  /**
   * The sheet on which this report exists.
   */
  private Sheet sheet;

  /**
   * The refresh in progress, or null when the report is idle.
   */
  private RefreshTask refresher;

  private ReportBands layout;
  private ReportModel binding;

  /**
   * The binding information of the query.
   */
  private QueryBinding querySource;
  /**
   * Non-null only while startRefresh is running, unless release finds it set.
   */
  private DefinedNameSet pendingNames = null;

  /**
   * State flags saved with the report.
   */
  private int flags = 0;
  /**
   * Bits of flags; FRefreshing means a refresh task follows in the saved state, FBands means band
   * labels do.
   */
  private static final int FRefreshing = 1;
  private static final int FBands = 2;
}
