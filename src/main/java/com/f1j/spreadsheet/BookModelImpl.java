/*
 * Turns API calls on a workbook into calls on the View that shows it, its Controller and
 * ActionHandler, the active SheetImpl with its PageSetup, and the sheet and book view-info
 * objects. The View supplies the book, the active sheet, the selection and the lock, so every
 * accessor follows whatever the view currently shows. Many edits of the active cell or selection
 * go through the ActionHandler, while calls that take a sheet index first check the index and then
 * work on that sheet directly. Beyond cell, format, print and view settings, it reads and writes
 * books by path, stream, URL or blob, writes tab-separated text, parameter files and archives, and
 * loads report callback classes by name. It also keeps a per-model snapshot of view state across
 * report-mode switches, and reports errors as F1Exception with numeric codes through throwError.
 */
package com.f1j.spreadsheet;

import com.actuate.ers.util.AcReportParameters;
import com.calnodor.util.BasicLocaleInfo;
import com.calnodor.util.Callback;
import com.calnodor.util.DateTime;
import com.calnodor.util.F1Exception;
import com.calnodor.util.FormatBuffer;
import com.calnodor.util.FormatSpec;
import com.calnodor.util.Group;
import com.calnodor.util.Locale;
import com.calnodor.util.Obj;
import com.calnodor.util.ParameterFileWriter;
import com.calnodor.util.RscBase;
import com.calnodor.util.StringList;
import com.calnodor.util.TextBuffer;
import com.calnodor.util.URLOutput;
import com.calnodor.util.UrlSink;
import com.f1j.data.DataQueryCollection;
import com.f1j.data.DataRange;
import com.f1j.data.DataRangeCollection;
import com.f1j.data.DataSourceCollection;
import com.f1j.data.query.DataQuery;
import com.f1j.data.source.Source;
import com.f1j.io.ArchiveWriter;
import com.f1j.paint.Bounds;
import com.f1j.ss.report.ReportCallback;

import java.awt.Point;
import java.awt.Rectangle;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Date;

/**
 * Model of a workbook as seen through a view and its controller: a facade over the book, its
 * active sheet, view, print and selection objects, and the concrete implementation of the API
 * commands.
 * <p>
 * Nearly every public method brackets its work with getLock() and releaseLock() in try/finally.
 * This releases the lock even when an F1Exception escapes. Many methods call other locking methods
 * while holding the lock, so the lock is re-entered. Where arguments can be checked without the
 * model, that check comes before getLock. getBook, getBookModelImpl, getFileName, getClip and
 * getClipValues do not lock.
 * <p>
 * The transient fields are left out of Java serialization; after deserialization they are null
 * until set again. They include selection, which sheetViewInfo and the anchor fields are not.
 */
public class BookModelImpl extends Obj implements BookModel
{

  /**
   * The View this model wraps. It supplies the book, the active sheet, the selection model and the
   * sheet view info, and getLock and releaseLock delegate to it, so it must be set before any
   * locking method runs.
   */
  transient View view;

  /**
   * Controller paired with view. initViews assigns the same object to f1JController, and mode,
   * poly-edit, format-paint and edit calls go through it.
   */
  transient Controller controller;

  /**
   * Name recorded by setFileName and returned by getFileName without locking. attachMatchingBook
   * compares the names of other models against it.
   */
  transient String fileName;

  /**
   * Shared scratch buffer handed out by getFormatBuffer, which clears it first. formatRCNr,
   * setEntry, setPrintArea and setPrintTitles all borrow it, so its text must be copied out before
   * the next borrower clears it.
   */
  transient FormatBuffer formatBuffer = new FormatBuffer();

  transient CellRange selection = new CellRange();

  /**
   * Snapshot of the live sheet view info taken when setReportMode last left a mode. It is null
   * until the first successful switch and is copied back into the live view info on the next one.
   */
  private SheetViewInfo sheetViewInfo = null;

  /**
   * Top row saved with sheetViewInfo by setReportMode and restored through setTopRow on the next
   * switch; -1 until the first switch.
   */
  private int cachedRow    = -1;

  /**
   * Left column saved alongside cachedRow and restored through setLeftCol on the next report-mode
   * switch.
   */
  private int cachedCol    = -1;

  /**
   * Creates a model over a new book; the null passed on makes the book constructor build a
   * BookImpl with a null Group.
   */
  public BookModelImpl()
  {
    this(null);
  }

  /**
   * Wraps the given book, or a new one when c is null, with no explicit Group.
   */
  public BookModelImpl(Book c)
  {
    this(c, (Group)null);
  }

  /**
   * Builds a View and a Controller for the book and wires them to each other before initViews
   * stores them.
   */
  public BookModelImpl(Book c, Group g)
  {
    // A missing book is replaced by a new BookImpl in group g, so the model always has a book
    // whose lock can be taken.
    if (c == null)
    {
      c = new BookImpl(g);
    }

    // The book's own lock is used here because this model's getLock needs view, which is not
    // assigned yet.
    c.getLock();
    try
    {
      View v = new View(c, null);
      Controller con = new Controller(v);
      // The controller is created from the view and then registered back on it, so each can reach
      // the other before the model keeps them.
      v.setController(con);

      initViews(v, con);
    }
    finally
    {
      c.releaseLock();
    }
  }

  /**
   * Adopts an existing View and Controller pair as it is; unlike the book constructor it takes no
   * lock and creates nothing except the scratch objects.
   */
  public BookModelImpl(View view, Controller controller)
  {
    initViews(view, controller);
  }

  /**
   * Stores the view and controller and allocates fresh scratch objects. Because the transient
   * fields are null after deserialization, this is the call that gives a model its view,
   * controller and buffers back.
   */
  protected void initViews(View v, Controller ctl)
  {
    this.view = v;
    // controller and f1JController refer to the same Controller once this runs; startEdit reads
    // the second, most other methods the first.
    this.controller = this.f1JController = ctl;

    formatBuffer = new FormatBuffer();
    selection = new CellRange();
  }

  /**
   * Installs c as the book's handler through setHandler. setDeferredTask uses the same setter, so
   * whichever of the two runs last replaces the other's callback.
   */
  public void notifyEvent(Callback c)
  {
    getLock();
    try
    {
      bookImpl().setHandler(c);
    }
    finally
    {
      releaseLock();
    }
  }

  /**
   * The column is validated before locking, then the break is added to the active sheet.
   */
  public void addColPageBreak(int col) throws F1Exception
  {
    VersionInfo.checkCol(col);
    
    getLock();
    try
    {
      activeSheet().addColPageBreak(col);
    }
    finally
    {
      releaseLock();
    }
  }

  /**
   * Adds a drawing object of the given type to the active sheet at the given position and returns
   * it.
   */
  public GRObject addObject(short type,
                            double left,
                            double top,
                            double right,
                            double bottom)
    throws F1Exception
  {
    getLock();
    try
    {
      // Types 8 and 9 are refused here even when GRObject accepts them; addPicture creates type 8
      // objects with their image and addPolygon creates type 9 objects with their points.
      if (!GRObject.isValidObjectType(type) || type == 9 || type == 8)
      {
        raiseError((short)37);
      }

      return activeSheet().addGRObject(type, left, top, right, bottom);
    }
    finally
    {
      releaseLock();
    }
  }

  /**
   * Adds a row break at the active row and a column break at the active column, skipping whichever
   * index is 0. At (0, 0) nothing is added; at row 5, column 0 only a row break at 5 is added.
   */
  public void addPageBreak() throws F1Exception
  {
    getLock();
    try
    {
      checkActiveCell();

      // Each inner add call validates its index again and re-enters the lock already held here.
      if (getActiveRow() > 0)
      {
        addRowPageBreak(getActiveRow());
      }
      if (getActiveCol() > 0)
      {
        addColPageBreak(getActiveCol());
      }
    }
    finally
    {
      releaseLock();
    }
  }

  
  /**
   * Creates a type 8 object on the active sheet and gives it the image bytes.
   */
  public GRObject addPicture(double left, double top, double right, double bottom, byte[] imageData) throws F1Exception
  {
    getLock();
    try
    {
      GRObject go = activeSheet().addGRObject((short)8, left, top, right, bottom);
      go.setImage(imageData);
      return go;
    }
    finally
    {
      releaseLock();
    }
  }

  /**
   * Creates a type 8 object and stores the URL's string form as its image location.
   */
  public GRObject addPicture(double left, double top, double right, double bottom, URL url) throws F1Exception
  {
    getLock();
    try
    {
      GRObject go = activeSheet().addGRObject((short)8, left, top, right, bottom);
      go.setImageURL(url.toString());
      return go;
    }
    finally
    {
      releaseLock();
    }
  }

  /**
   * Creates a type 9 object and gives it the points; if setting them fails, the object is removed
   * again before the exception propagates.
   */
  public GRObject addPolygon(double left,
                           double top,
                           double right,
                           double bottom,
                           Point[] points,
                           boolean isClosed) throws F1Exception
  {
    getLock();
    try
    {
      GRObject go = null;
      go = activeSheet().addGRObject((short)9, left, top, right, bottom);
      // success turns true only after setPoints returns, so any exception, unchecked ones
      // included, leaves it false for the finally block.
      boolean success = false;
      try
      {
        go.setPoints(points, isClosed);
        success = true;
      }
      finally
      {
        // backout if failure
        if (!success)
          activeSheet().removeGRObject(go);
      }
      return go;
    }
    finally
    {
      releaseLock();
    }
  }

  /**
   * The row is validated before locking, then the break is added to the active sheet.
   */
  public void addRowPageBreak(int row) throws F1Exception
  {
    VersionInfo.checkRow(row);
    
    getLock();
    try
    {
      activeSheet().addRowPageBreak(row);
    }
    finally
    {
      releaseLock();
    }
  }

  /**
   * The four bounds are checked before locking; the range is then added to the view's selection
   * model.
   */
  public void addSelection(int row1,
                           int col1,
                           int row2,
                           int col2) throws F1Exception
  {
    VersionInfo.checkRange(row1, col1, row2, col2);
    
    getLock();
    try
    {
      currentSelection().addRange(row1, col1, row2, col2);
    }
    finally
    {
      releaseLock();
    }
  }

  public void addSelection(GRObject grObject)
  {
    getLock();
    try
    {
      currentSelection().addObject(grObject);
    }
    finally
    {
      releaseLock();
    }
  }

  /**
   * The current book's view info is stored before the view switches to the other book.
   */
  public void attach(Book book)
  {
    getLock();
    try
    {
      // Save ViewInfo on current book
      view.saveViewInfo();

      // Attach the new book
      view.attach(book);
    }
    finally
    {
      releaseLock();
    }
  }

  /**
   * Same as attach(Book), taking the book out of another model; only that model's book is used,
   * not its view or controller.
   */
  public void attach(BookModel book)
  {
    getLock();
    try
    {
      // Save ViewInfo on current book
      view.saveViewInfo();

      // Attach the new book
      view.attach(book.getBook());
    }
    finally
    {
      releaseLock();
    }
  }

  /**
   * Hands the name straight to the view's attach; no saveViewInfo call comes before it in this
   * overload.
   */
  public void attach(String fileName) throws F1Exception
  {
    getLock();
    try
    {
      view.attach(fileName);
    }
    finally
    {
      releaseLock();
    }
  }

  public void cancelEdit()
  {
    getLock();
    try
    {
      currentController().cancelEdit();
    }
    finally
    {
      releaseLock();
    }
  }

  /**
   * Converts a width in characters to twips through the book; twipsToCharWidth calls the same
   * converter with false for the other direction.
   */
  public int charWidthToTwips(int chars) throws F1Exception
  {
    getLock();
    try
    {
      return getBookImpl().convertColWidth(chars, true);
    }
    finally
    {
      releaseLock();
    }
  }

  /**
   * Delegates to the book's checkRecalc; getTabbedText makes the same call before reading values.
   */
  public void checkRecalc()
  {
    getLock();
    try
    {
      currentBook().checkRecalc();
    }
    finally
    {
      releaseLock();
    }
  }

  /**
   * Clears the range on the active sheet through the action handler, with type selecting what is
   * cleared.
   */
  public void clearRange(int row1, int col1, int row2, int col2,
      short type) throws F1Exception
  {
    VersionInfo.checkRange(row1, col1, row2, col2);
    
    getLock();
    try
    {
      // at least one of the two low bits must be set, and no other bit
      if ((type & 3) == 0 || (type & ~3) != 0)
      {
        // Worked values: type 1, 2 or 3 pass; 0 fails the first test and 4 or 5 fail the second,
        // so they raise error 2 here.
        raiseError((short)2);
      }
      currentEditor().clearRange(row1, col1, row2, col2, false, (short)6, type, true);
    }
    finally
    {
      releaseLock();
    }
  }

  /**
   * src must be backed by a BookModelImpl: its getBookModelImpl result is cast so that its view
   * can be handed to this view's copyAll.
   */
  public void copyAll(BookModel src) throws F1Exception
  {
    getLock();
    try
    {
      //--- There are two views involved, so special handling here
      view.copyAll(((BookModelImpl)src.getBookModelImpl()).view);
    }
    finally
    {
      releaseLock();
    }
  }

  /**
   * Copy contents of this BookModel to a target Book, together with its view info.
   */
  public void copyAllToBook(Book toBook) throws F1Exception
  {
    getLock();
    try
    {
      // The book is copied first, then its book view info, then the active sheet's view info onto
      // the target sheet with the same index, which must exist in toBook once copyAll has run.
      toBook.copyAll(currentBook());

      toBook.getBookViewInfo().copyFrom(getBookViewInfo());
      toBook.getSheet(getSheet()).setViewInfo(getSheetViewInfo());
    }
    finally
    {
      releaseLock();
    }
  }

  /**
   * Fills a block of the indexed sheet from a two-dimensional double array; the range is checked
   * before locking and the sheet index under the lock.
   */
  public void copyDataFromArray(int sheetIndex,
                                int row1,
                                int col1,
                                int row2,
                                int col2,
                                double[][] data) throws F1Exception
  {
    VersionInfo.checkRange(row1, col1, row2, col2);
    
    getLock();
    try
    {
      checkSheet(sheetIndex).copyDataFromArray(row1, col1, row2, col2, data);
    }
    finally
    {
      releaseLock();
    }
  }

  /**
   * Copies a block of the indexed sheet into data, with the same checks as copyDataFromArray.
   */
  public void copyDataToArray(int sheetIndex,
                              int row1,
                              int col1,
                              int row2,
                              int col2,
                              double[][] data) throws F1Exception
  {
    VersionInfo.checkRange(row1, col1, row2, col2);
    
    getLock();
    try
    {
      checkSheet(sheetIndex).copyDataToArray(row1, col1, row2, col2, data);
    }
    finally
    {
      releaseLock();
    }
  }

  /**
   * Sheet-indexed copy that supplies copyMode 7 to the full overload.
   */
  public void copyRange(int srcSheet,
                        int srcTop, int srcLeft, int srcBottom, int srcRight,
                        BookModel dstBook,
                        int dstSheet,
                        int dstTop, int dstLeft, int dstBottom, int dstRight) throws F1Exception
  {
    copyRange(srcSheet, srcTop, srcLeft, srcBottom, srcRight,
              dstBook,
              dstSheet, dstTop, dstLeft, dstBottom, dstRight, (short)7);
  }

  /**
   * Active-sheet copy that supplies copyMode 7 to the full overload.
   */
  public void copyRange(int srcTop, int srcLeft, int srcBottom, int srcRight,
                        BookModel dstBook, int dstTop,
                        int dstLeft, int dstBottom, int dstRight) throws F1Exception
  {
    copyRange(srcTop, srcLeft, srcBottom, srcRight, dstBook, dstTop, dstLeft, dstBottom, dstRight, (short)7);
  }

  /**
   * Copies from the active sheet of this model to the active sheet of dstBook. When dstBook is
   * this model the copy goes through the action handler; otherwise the destination model's lock is
   * taken inside this one's and copyRangeTo writes into its sheet.
   */
  public void copyRange(int srcTop, int srcLeft, int srcBottom, int srcRight,
                        BookModel dstBook, int dstTop,
                        int dstLeft, int dstBottom, int dstRight, short copyMode) throws F1Exception
  {
    getLock();
    try
    {
      // Here the ranges are checked after the lock is taken, so a bad range still releases it
      // through the finally block.
      VersionInfo.checkRange(srcTop, srcLeft, srcBottom, srcRight);
      VersionInfo.checkRange(dstTop, dstLeft, dstBottom, dstRight);
      CellRange crSrc = new CellRange(srcTop, srcLeft, srcBottom, srcRight);
      CellRange crDst = new CellRange(dstTop, dstLeft, dstBottom, dstRight);

      if (this == dstBook)
      {
        currentEditor().copyRange(crSrc, crDst, (short)6, false, copyMode);
      }
      else
      {
        dstBook.getLock();
        try
        {
          // The destination is whichever sheet dstBook currently shows.
          Sheet dSheet = dstBook.getBook().getSheet(dstBook.getSheet());

          // bring the destination book up to date first for this copy type
          if ((copyMode & 3) == 2)
          {
            // With copyMode 6, 6 & 3 is 2, so an auto-recalc destination book is recalculated
            // first; with the default 7, 7 & 3 is 3 and no check is made.
            Book book = dSheet.getBook();
            if (book.isAutoRecalc())
              book.checkRecalc();
          }

          activeSheet().copyRangeTo(crSrc, dSheet, crDst, null, (short)7, false, copyMode);
        }
        finally
        {
          dstBook.releaseLock();
        }
      }
    }
    finally
    {
      releaseLock();
    }
  }

  /**
   * Copies a range of a sheet of this BookModel to a range of a sheet of the
   * destination BookModel.
   * 
   * @param srcSheet the source sheet
   * @param srcTop the top of the source range
   * @param srcLeft the left of the source range
   * @param srcBottom the bottom of the source range
   * @param srcRight the right of the source range
   * @param dstBook the destination BookModel
   * @param dstSheet the destination sheet
   * @param dstTop the top of destination
   * @param dstLeft the left of destination
   * @param dstBottom the bottom of destination
   * @param dstRight the right of destination
   * @param copyMode the type of the operation
   * @throws F1Exception if failure
   */
  public void copyRange(int srcSheet, 
                        int srcTop, 
                        int srcLeft, 
                        int srcBottom, 
                        int srcRight, 
                        BookModel dstBook, 
                        int dstSheet, 
                        int dstTop, 
                        int dstLeft, 
                        int dstBottom, 
                        int dstRight, short copyMode) throws F1Exception
  {
    // Both models' locks are held for the whole copy, this model's first and the destination's
    // second, and the nested finally blocks release them in reverse order.
    getLock();
    try
    {
      dstBook.getLock();
      try
      {
        // Both sheet indexes are checked against their own books before the ranges are looked at,
        // so a bad index raises error 2 first.
        Sheet srcSh = checkSheet(srcSheet);
        Sheet dstSh = dstBook.checkSheet(dstSheet);

        // Check Rows and Columns
        VersionInfo.checkRange(srcTop, srcLeft, srcBottom, srcRight);
        VersionInfo.checkRange(dstTop, dstLeft, dstBottom, dstRight);
        
        CellRange crSrc = new CellRange(srcTop, srcLeft, srcBottom, srcRight);
        CellRange crDst = new CellRange(dstTop, dstLeft, dstBottom, dstRight);

        // bring the destination book up to date first for this copy type
        if ((copyMode & 3) == 2)
        {
          // Same rule as in the active-sheet overload: only a copyMode whose low two bits equal 2
          // triggers the destination check.
          Book book = dstSh.getBook();
          if (book.isAutoRecalc())
            book.checkRecalc();
        }

        srcSh.copyRangeTo(crSrc, dstSh, crDst, null, (short)6, false, copyMode);

      }
      finally
      {
        dstBook.releaseLock();
      }
    }
    finally
    {
      releaseLock();
    }
  }

  /**
   * Removes the user fill list at a zero-based index, which must be below getAutoFillItemsCount.
   */
  public void deleteAutoFillItems(int userListIndex) throws F1Exception
  {
    getLock();
    try
    {
      checkAutoFillListIndex(userListIndex);
      currentBook().getAutoFiller().removeFillList(userListIndex);
    }
    finally
    {
      releaseLock();
    }
  }

  public void deleteDefinedName(String name) throws F1Exception
  {
    getLock();
    try
    {
      currentBook().deleteDefinedName(name);
    }
    finally
    {
      releaseLock();
    }
  }

  /**
   * Deletes the range on the active sheet through the action handler, shifting as the checked
   * shift type says.
   */
  public void deleteRange(int row1, int col1, int row2,int col2, short shift)
      throws F1Exception
  {
    VersionInfo.checkRange(row1, col1, row2, col2);
    VersionInfo.checkShiftType(shift);
    
    getLock();
    try
    {
      currentEditor().deleteRange(row1, col1, row2, col2, shift, null);
    }
    finally
    {
      releaseLock();
    }
  }

  /**
   * Deletes count sheets starting at start. checkSheetRange sees the last index start + count - 1,
   * so count 0 gives a last index below start and fails; start 1 with count 3 deletes sheets 1 to
   * 3 when at least four exist.
   */
  public void deleteSheets(int start, int count) throws F1Exception
  {
    getLock();
    try
    {
      checkSheetRange(start, start + count - 1);
      currentBook().deleteSheets(start, count);
    }
    finally
    {
      releaseLock();
    }
  }

  /**
   * Destroys the view while holding the lock taken through it.
   */
  public void destroy()
  {
    getLock();
    Group group = getBook().getGroup();
    try
    {
      view.destroy();
    }
    finally
    {
      // Use the group retrieved from the book before it gets
      // destroyed to safely release the lock.
      group.releaseLock();
    }
  }

  
  public void editCopyDown() throws F1Exception
  {
    getLock();
    try
    {
      currentEditor().copyDown();
    }
    finally
    {
      releaseLock();
    }
  }

  public void editCopyRight() throws F1Exception
  {
    getLock();
    try
    {
      currentEditor().copyRight();
    }
    finally
    {
      releaseLock();
    }
  }

  /**
   * Deletes the single selected range on the active sheet, shifting cells as shift says.
   */
  public void editDelete(short shift) throws F1Exception
  {
    VersionInfo.checkShiftType(shift);
    
    getLock();
    try
    {
      // A protected selected sheet raises error 30 before the selection is examined.
      if (currentController().isSelectedSheetProtected())
      {
        raiseError((short)30);
      }
      else if (currentSelection().getRangeCount() == 1)
      {
        CellRange r = currentSelection().getRange(0);
        currentEditor().deleteRange(r.getLeft(), r.getTop(), r.getRight(), r.getBottom(), shift,
               null);
      }
      else // Require only a single area to delete a range.
      {
        // An empty selection also ends here, since the test above asks for exactly one range; two
        // or more ranges raise the same error 14.
        raiseError((short)14);
      }
    }
    finally
    {
      releaseLock();
    }
  }

  /**
   * Deletes the span of sheets the controller reports as selected. For a span of 2 to 4, range
   * holds {2, 4} and 4 - 2 + 1 = 3 sheets starting at index 2 are deleted.
   */
  public void editDeleteSheets() throws F1Exception
  {
    getLock();
    try
    {
      int[] range = new int[2];
      currentController().getSingleSheetSelection(range);
      deleteSheets(range[0], range[1] - range[0] + 1);
    }
    finally
    {
      releaseLock();
    }
  }

  /**
   * Inserts a range at the single selected area, with the same protection and single-range rules
   * as editDelete.
   */
  public void editInsert(short shift) throws F1Exception
  {
    // the 0x30 bits are not part of the checked shift type
    VersionInfo.checkShiftType((short)(shift & ~0x30));
    // Example: shift 0x31 is checked as 1, but the full 0x31 is still passed on to insertRange.
    getLock();
    try
    {
      if (currentController().isSelectedSheetProtected())
      {
        raiseError((short)30);
      }
      else if (currentSelection().getRangeCount() == 1)
      {
        CellRange r = currentSelection().getRange(0);
        currentEditor().insertRange(r.getLeft(), r.getTop(), r.getRight(), r.getBottom(),shift, null);
      }
      else // Require only a single area to insert a range.
      {
        raiseError((short)14);
      }
    }
    finally
    {
      releaseLock();
    }
  }

  /**
   * Inserts as many sheets as the selected span holds, at its first index, then makes the first
   * inserted sheet active. A span {1, 2} inserts two sheets at index 1 and then calls setSheet(1).
   */
  public void editInsertSheets() throws F1Exception
  {
    getLock();
    try
    {
      int[] range = new int[2];
      currentController().getSingleSheetSelection(range);
      currentBook().insertSheets(range[0], range[1] - range[0] + 1);
      setSheet(range[0]);
    }
    finally
    {
      releaseLock();
    }
  }

  public void endEdit() throws F1Exception
  {
    getLock();
    try
    {
      currentController().endEdit(true, false);
    }
    finally
    {
      releaseLock();
    }
  }

  /**
   * Looks up the text for errorNumber in the group's user-interface locale.
   */
  public String errorNumberToText(short errorNumber) throws F1Exception
  {
    return getErrorMessage(errorNumber, getBook().getGroup().getUILocale());
  }

  /**
   * Accepts error numbers 0 to 90 inclusive; -1 or 91 raises error 2 before any lookup.
   */
  public String getErrorMessage(short errno, int uiLocale)
       throws F1Exception
  {
    if ((errno < 0) || (errno > 90))
    {
      raiseError((short)2);
    }

    return F1Exception.getMessage(errno, getBook().getGroup(), uiLocale);
  }

  /**
   * Prints with no context object.
   */
  public void filePrint(boolean interactive)
        throws F1Exception
  {
    filePrint(interactive, null);
  }

  /**
   * Prints the active sheet: an object sheet prints its first drawing object, any other sheet goes
   * through a HeaderFooterPrinter over the view.
   */
  public void filePrint(boolean interactive, Object context)
        throws F1Exception
  {
    SheetImpl sheet = activeSheetImpl();
    // an object sheet prints its first graphic object
    if (sheet.isObjectSheet())
    {
      GRObject obj = sheet.getFirstGRObject();
      if (obj != null)
      {
        printObject(obj, interactive, context);
      }
      else
      {
        // An object sheet holding no drawing objects raises error 21.
        Obj.throwF1Exception((short)21);
      }
    }
    else
    {
      // false asks for printing rather than preview; filePrintPreview builds the same printer with
      // true.
      HeaderFooterPrinter pr = new HeaderFooterPrinter(view, false, context);
      pr.print(interactive);
    }
  }

  public void printObject(GRObject obj, boolean interactive) throws F1Exception
  {
    printObject(obj, interactive, null);
  }

  /**
   * The object prints itself through the view's adapter with the given context.
   */
  public void printObject(GRObject grObject, boolean interactive, Object context)
    throws F1Exception
  {
    grObject.filePrint(view.getAdapter(), interactive, context);
  }

  /**
   * Builds a preview printer, true, with no context and calls print with false.
   */
  public void filePrintPreview() throws F1Exception
  {
    HeaderFooterPrinter pr = new HeaderFooterPrinter(view, true, null);
    pr.print(false);
  }

  /**
   * Searches the current selection, building a new FindReplaceInfo from it on each call; a
   * selection with no ranges raises error 35 first.
   */
  public FindReplaceInfo find(String findValue, int searchOptions) throws F1Exception
  {
    getLock();
    try
    {
      checkSelection();

      FindReplaceInfo findR = null;
      findR = (new FindReplaceInfo(currentSelection())).find(findValue,
                                              searchOptions,
                                              false,
                                              false);
      return findR;
    }
    finally
    {
      releaseLock();
    }
  }

  /**
   * Searches a block of cells across the inclusive sheet span; rows and columns are checked before
   * the lock, the sheet span under it by checkSheetRange.
   */
  public FindReplaceInfo findFirst(int startSheet,
                                   int startTopRow,
                                   int startLeftCol,
                                   int stopSheet,
                                   int stopBottomRow,
                                   int stopRightCol,
                                   String inFindStr,
                                   int inLook)
                                   throws F1Exception
  {
    VersionInfo.checkRange(startTopRow, startLeftCol, stopBottomRow, stopRightCol);
    
    getLock();
    try
    {
      checkSheetRange(startSheet, stopSheet);

      FindReplaceInfo findR = null;
      // This FindReplaceInfo is built from the book and explicit bounds instead of from the
      // selection; the third argument to find is true, as in findFirst(String, int).
      findR = new FindReplaceInfo(bookImpl(),
                                  startSheet,
                                  startTopRow,
                                  startLeftCol,
                                  stopSheet,
                                  stopBottomRow,
                                  stopRightCol)
              .find(inFindStr, inLook, true,false);
      return findR;
    }
    finally
    {
      releaseLock();
    }
  }

  /**
   * Like find, but passes true as the third argument to FindReplaceInfo.find.
   */
  public FindReplaceInfo findFirst(String findValue, int searchOptions)
                           throws F1Exception
  {
    getLock();
    try
    {
      checkSelection();

      FindReplaceInfo findR = null;
      findR = (new FindReplaceInfo(currentSelection())).find(findValue,
                                              searchOptions,
                                              true,
                                              false);
      return findR;
    }
    finally
    {
      releaseLock();
    }
  }

  /**
   * Searches a block of the active sheet by calling the sheet-span findFirst with the active
   * sheet's number as both start and stop; that overload does the validation.
   */
  public FindReplaceInfo findFirst(int row1,
                                   int col1,
                                   int row2,
                                   int col2,
                                   String findValue,
                                   int searchOptions)
                  throws F1Exception
  {
    getLock();
    try
    {
      FindReplaceInfo findR = findFirst(getSheet(), row1,
              col1, getSheet(),  row2, col2,
              findValue, searchOptions);
      return findR;
    }
    finally
    {
      releaseLock();
    }
  }

  /**
   * Continues a search from an earlier result; unlike the other find methods it makes no selection
   * check.
   */
  public FindReplaceInfo findNext(String findValue, int searchOptions,
                                  FindReplaceInfo prevInfo)
  {
    getLock();
    try
    {
      FindReplaceInfo findR = null;

      boolean res;
      // prevInfo must not be null. It is advanced in place, and the same instance is returned on
      // success. null is returned when nothing more is found.
      res = prevInfo.find(findValue, searchOptions, false, true) == null;
      findR = res ? null : prevInfo;

      return findR;
    }
    finally
    {
      releaseLock();
    }
  }

  /**
   * Passes true as the fourth argument to find, as the three-argument findNext does, but with a
   * FindReplaceInfo freshly built from the selection on each call instead of a saved one.
   */
  public FindReplaceInfo findNext(String findValue, int searchOptions)
                  throws F1Exception
  {
    getLock();
    try
    {
      checkSelection();

      FindReplaceInfo findR = null;
      findR = (new FindReplaceInfo(currentSelection())).find(findValue,
                                              searchOptions,
                                              false,
                                              true);
      return findR;
    }
    finally
    {
      releaseLock();
    }
  }

  public void flushModifiedEvents()
  {
    getLock();
    try
    {
      view.flushModifiedEvents();
    }
    finally
    {
      releaseLock();
    }
  }

  
  /**
   * Returns the text of one cell reference; abs makes both the row and the column part absolute.
   */
  public String formatRCNr(int row, int col, boolean abs) throws F1Exception
  {
    VersionInfo.checkCell(row, col);

    getLock();
    try
    {
      // getFormatBuffer clears the shared buffer, and toString takes the text out before the lock
      // is released and another caller can reuse it.
      TextBuffer tb = getFormatBuffer();

      VersionInfo.formatCellRef(row, col, abs, abs, tb);
      return tb.toString();
    }
    finally
    {
      releaseLock();
    }
  }

  /**
   * Evaluates the formula relative to the active cell and returns the range reference it yields; a
   * result with no range reference raises error 7.
   */
  public RangeRef formulaToRangeRef(String formula) throws F1Exception
  {
    getLock();
    try
    {
      BookImpl book = bookImpl();
      // The locale info comes from getBasicLocaleInfo(536870912), the same call the non-Local
      // methods here use; formulaToRangeRefLocal uses the no-argument form instead.
      RangeRef ref = book.getCalcEngine()
              .evaluate(formula, activeSheetImpl(), getActiveRow(),
                        getActiveCol(), false,
                        book.getGroup().getBasicLocaleInfo(536870912))
              .getRangeRef();
      if (ref == null)
      {
        Obj.throwF1Exception((short)7);
      }
      return ref;
    }
    finally
    {
      releaseLock();
    }
  }

  /**
   * Same as formulaToRangeRef, but the formula is read with the group's default locale info from
   * the no-argument getBasicLocaleInfo.
   */
  public RangeRef formulaToRangeRefLocal(String formula) throws F1Exception
  {
    getLock();
    try
    {
      BookImpl book = bookImpl();
      RangeRef ref = book.getCalcEngine()
              .evaluate(formula, activeSheetImpl(),
                        getActiveRow(), getActiveCol(), false,
                        book.getGroup().getBasicLocaleInfo())
              .getRangeRef();
      if (ref == null)
      {
        Obj.throwF1Exception((short)7);
      }
      return ref;
    }
    finally
    {
      releaseLock();
    }
  }

  /**
   * Returns the active cell as a CellRef; raises error 35 when the selection holds no ranges.
   */
  public CellRef getActiveCell() throws F1Exception
  {
    getLock();
    try
    {
      checkActiveCell();

      return new CellRef(getActiveRow(), getActiveCol());
    }
    finally
    {
      releaseLock();
    }
  }

  /**
   * Reads the view's active column; most active-cell methods here call this and getActiveRow,
   * re-entering the lock they already hold.
   */
  public int getActiveCol()
  {
    getLock();
    try
    {
      return view.getActiveCol();
    }
    finally
    {
      releaseLock();
    }
  }

  public int getActiveRow()
  {
    getLock();
    try
    {
      return view.getActiveRow();
    }
    finally
    {
      releaseLock();
    }
  }

  /**
   * The application name is stored on the view's group, not on this model.
   */
  public String getApplicationName()
  {
    getLock();
    try
    {
      return view.getGroup().getApplicationName();
    }
    finally
    {
      releaseLock();
    }
  }

  /**
   * Returns the text of the fill list at a zero-based index. checkAutoFillIndex requires 0 <=
   * index < count, so with three lists index 3 raises error 2.
   */
  public String getAutoFillItems(final int index) throws F1Exception {
    getLock();
    try {

      checkAutoFillIndex(index);

      return this.currentBook().getAutoFiller().getFillListText(index);
    } finally {
      releaseLock();
    }
  }

  public int getAutoFillItemsCount() {
    getLock();
    try {

      return this.currentBook().getAutoFiller().getSize();
    } finally {
      releaseLock();
    }
  }

  /**
   * Takes no lock and returns whatever book the view holds at this moment.
   */
  public Book getBook() {
    return this.view.getBook();
  }

  /**
   * Returns this model itself; copyAll casts the result back to BookModelImpl to reach the other
   * model's view.
   */
  public BookModel getBookModelImpl() {
    return this;
  }

  public BookViewInfo getBookViewInfo() {
    getLock();
    try {

      return this.view.getBookViewInfo();

    } finally {
      releaseLock();
    }
  }

  /**
   * Fills the caller's CellFormat from the action handler.
   */
  public void getCellFormat(final CellFormat cellFormat) {
    getLock();
    try {

      cellFormat.getCellFormats(this.currentFormatSource());

    } finally {
      releaseLock();
    }
  }

  /**
   * Reads the formats of a block on the active sheet into cellFormat.
   */
  public void getCellFormat(final CellFormat cellFormat, final int row1, final int col1, final int row2, final int col2) throws F1Exception {
    getLock();
    try {

      cellFormat.getCellFormats(this.currentSheetImpl(), row1, col1, row2, col2);

    } finally {
      releaseLock();
    }
  }

  public void getCellFormat(final CellFormat cellFormat, final int sheet1, final int row1, final int col1, final int sheet2, final int row2, final int col2) throws F1Exception {
    getLock();
    try {

      cellFormat.getCellFormats(this.currentBook(), sheet1, row1, col1, sheet2, row2, col2);

    } finally {
      releaseLock();
    }
  }

  /**
   * Returns a new CellFormat built from the action handler.
   */
  public CellFormat getCellFormat() {
    getLock();
    try {

      return new CellFormat(this.currentFormatSource());

    } finally {
      releaseLock();
    }
  }

  public CellFormat getCellFormat(final int sheet1, final int row1, final int col1, final int sheet2, final int row2, final int col2) throws F1Exception {
    getLock();
    try {

      return this.currentBook().getCellFormat(sheet1, row1, col1, sheet2, row2, col2);

    } finally {
      releaseLock();
    }
  }

  /**
   * The active sheet's number is used as both first and last sheet, so the book-wide query covers
   * that one sheet.
   */
  public CellFormat getCellFormat(final int row1, final int col1, final int row2, final int col2) throws F1Exception {
    getLock();
    try {

      final Sheet sheet =
                this.currentSheet();

      final int sheetNumber =
                sheet.getSheetNumber();

      return this.currentBook().getCellFormat(sheetNumber, row1, col1, sheetNumber, row2, col2);

    } finally {
      releaseLock();
    }
  }

  /**
   * Returns the active cell's text; at least one range must be selected.
   */
  public String getCellText() throws F1Exception {
    getLock();
    try {

      this.validateSelection();

      return this.currentSheet().getText(this.getActiveRow(), this.getActiveCol());

    } finally {
      releaseLock();
    }
  }

  /**
   * Neither clip getter locks here; getSelectionTabbedText takes the lock.
   */
  public String getClip() throws F1Exception {
    return this.getClipText(false);
  }

  public String getClipValues() throws F1Exception {
    return this.getClipText(true);
  }

  /**
   * Returns the active column after checking that a selection exists.
   */
  public int getCol() throws F1Exception {
    getLock();
    try {

      this.validateActiveCell();
      return this.getActiveCol();

    } finally {
      releaseLock();
    }
  }

  public int getColOutlineLevel(final int col) throws F1Exception {
    VersionInfo.checkCol(col);
    getLock();
    try {

      return this.currentSheet().getColOutlineLevel(col);
    } finally {
      releaseLock();
    }
  }

  public String getColText(final int col) throws F1Exception {
    VersionInfo.checkCol(col);
    getLock();
    try {

      return this.currentSheet().getColText(col);
    } finally {
      releaseLock();
    }
  }

  public int getColWidth(final int col) throws F1Exception {
    VersionInfo.checkCol(col);
    getLock();
    try {

      return this.currentSheet().getColWidth(col);
    } finally {
      releaseLock();
    }
  }

  /**
   * Reads the stored width and converts it only when the book keeps widths in characters;
   * setColWidthTwips converts in the opposite direction.
   */
  public int getColWidthTwips(final int col) throws F1Exception {
    VersionInfo.checkCol(col);
    getLock();
    try {

      final Sheet sheet =
                this.currentSheet();

      int width =
         sheet.getColWidth(col);
      // widths kept in character units are converted to twips
      if (!this.currentBook().isColWidthInTwips()) {
        // charWidthToTwips re-enters the lock already held here.
        width = this.charWidthToTwips(width);
      }
      return width;
    } finally {
      releaseLock();
    }
  }

  public short getColWidthUnits() {
    getLock();
    try {

      return this.currentBook().getColWidthUnits();
    } finally {
      releaseLock();
    }
  }

  /**
   * Returns the conditional formats that apply to the selected ranges; a selection is required.
   */
  public ConditionalFormat[] getConditionalFormats() throws F1Exception {
    getLock();
    try {

      this.validateSelection();

      // The selection model is cast to NameExpression to reach its ranges field, so at run time it
      // must be a NameExpression.
      return this.currentSheet().getConditionalFormats(((NameExpression) this.currentSelection()).ranges);
    } finally {
      releaseLock();
    }
  }

  public DataRangeCollection getDataRangeCollection(final int sheetIndex) throws F1Exception {
    getLock();
    try {

      return this.checkSheet(sheetIndex).getDataRangeCollection();
    } finally {
      releaseLock();
    }
  }

  public DataSourceCollection getDataSourceCollection() {
    getLock();
    try {

      return this.currentBook().getDataSourceCollection();
    } finally {
      releaseLock();
    }
  }

  public int getDefaultColWidth() {
    getLock();
    try {

      return this.currentSheet().getDefaultColWidth();
    } finally {
      releaseLock();
    }
  }

  /**
   * The default font is a book-wide value; this getter and the size and style getters below each
   * read one part of it.
   */
  public String getDefaultFontName() {
    getLock();
    try {
      return this.currentBook().getDefaultFont().name;
    } finally {
      releaseLock();
    }
  }

  public int getDefaultFontSize() {
    getLock();
    try {
      return this.currentBook().getDefaultFont().size;
    } finally {
      releaseLock();
    }
  }

  public int getDefaultFontStyle() {
    getLock();
    try {
      return this.currentBook().getDefaultFont().getStyle();
    } finally {
      releaseLock();
    }
  }

  public int getDefaultRowHeight() {
    getLock();
    try {
      return this.currentSheet().getDefaultRowHeight();
    } finally {
      releaseLock();
    }
  }

  /**
   * Resolves the name relative to the active cell.
   */
  public String getDefinedName(final String name) throws F1Exception {
    getLock();
    try {
      return this.currentBook().getDefinedName(name, this.getActiveRow(), this.getActiveCol());
    } finally {
      releaseLock();
    }
  }

  /**
   * The index is one-based: 1 reads the name stored at position 0, and 0 or anything above
   * getDefinedNameCount raises error 2.
   */
  public String getDefinedName(final int index) throws F1Exception {
    getLock();
    try {
      final Book book =
                this.currentBook();

      if (index <= 0 || index > book.getDefinedNameCount()) {
        this.raiseError((short) 2);
      }

      final DefinedName definedName =
                  this.currentBookImpl().getDefinedNameAt(index - 1);
      String name =
           definedName.getName();
      final SheetImpl scopeSheet =
                 definedName.sheet;

      // A name scoped to a sheet comes back prefixed with the sheet name and "!", so name Total on
      // sheet Q1 reads as Q1!Total; book-level names have no prefix.
      if (scopeSheet != null) {
        name = new StringBuffer().append(scopeSheet.getName()).append("!").append(name).toString();
      }
      return name;
    } finally {
      releaseLock();
    }
  }

  public int getDefinedNameCount() {
    getLock();
    try {

      return this.currentBook().getDefinedNameCount();
    } finally {
      releaseLock();
    }
  }

  /**
   * Finds the name and formats its definition in the group's default locale, relative to the
   * active cell; an unknown name raises error 6.
   */
  public String getDefinedNameLocal(final String name) throws F1Exception {
    getLock();
    try {
      final DefinedName definedName =
                  this.currentBookImpl().findDefinedName(name);
      if (definedName == null) {
        this.raiseError((short) 6);
      }

      final BasicLocaleInfo info =
                     this.currentBookImpl().getGroup().getBasicLocaleInfo();

      return definedName.format(this.currentBookImpl(), this.getActiveRow(), this.getActiveCol(), info);
    } finally {
      releaseLock();
    }
  }

  /**
   * Returns the entry text of a cell on the active sheet; entryText checks the coordinates first.
   */
  public String getEntry(final int row, final int col) throws F1Exception {
    getLock();
    try {
      return this.entryText(this.currentSheet(), row, col);
    } finally {
      releaseLock();
    }
  }

  public String getEntry() throws F1Exception {
    getLock();
    try {
      this.validateSelection();

      return this.entryText(this.currentSheet(), this.getActiveRow(), this.getActiveCol());
    } finally {
      releaseLock();
    }
  }

  public String getEntry(final int sheetIndex, final int row, final int col) throws F1Exception {
    getLock();
    try {
      return this.entryText(this.checkSheet(sheetIndex), row, col);
    } finally {
      releaseLock();
    }
  }

  /**
   * The reference string is parsed by the active sheet itself; no coordinate check is made here.
   */
  public String getEntry(final String ref) throws F1Exception {
    getLock();
    try {
      final Sheet sheet =
                this.currentSheet();

      return sheet.getEntry(ref);
    } finally {
      releaseLock();
    }
  }

  /**
   * Takes no lock; returns the name last given to setFileName, or null.
   */
  public String getFileName() {
    return this.fileName;
  }

  /**
   * Returns the first format that getNextNumberFormat yields from a new NumberFormat over the
   * view; with no view it raises error 47. No lock is taken here.
   */
  public NumberFormat getFirstNumberFormat() throws F1Exception {
    if (!this.canListNumberFormats()) {
      this.raiseError((short) 47);
    }

    NumberFormat format =
             new NumberFormat(this.view);

    format = this.getNextNumberFormat(format);
    return format;
  }

  public GRObject getFirstObject() {
    getLock();
    try {
      return this.currentSheet().getFirstGRObject();
    } finally {
      releaseLock();
    }
  }

  public int getFixedCol() {
    getLock();
    try {

      return this.currentSheetViewInfo().getFrozenRowTop();
    } finally {
      releaseLock();
    }
  }

  public int getFixedCols() {
    getLock();
    try {

      return this.currentSheetViewInfo().getFrozenRowCount();
    } finally {
      releaseLock();
    }
  }

  public int getFixedRow() {
    getLock();
    try {

      return this.currentSheetViewInfo().getFrozenColLeft();
    } finally {
      releaseLock();
    }
  }

  public int getFixedRows() {
    getLock();
    try {

      return this.currentSheetViewInfo().getFrozenColCount();
    } finally {
      releaseLock();
    }
  }

  /**
   * formattedText brings the book up to date before formatting.
   */
  public String getFormattedText(final int row, final int col) throws F1Exception {
    getLock();
    try {
      return this.formattedText(this.currentSheet(), row, col);
    } finally {
      releaseLock();
    }
  }

  public String getFormattedText(final int sheetIndex, final int row, final int col) throws F1Exception {
    getLock();
    try {
      return this.formattedText(this.checkSheet(sheetIndex), row, col);
    } finally {
      releaseLock();
    }
  }

  public String getFormattedText() throws F1Exception {
    getLock();
    try {
      this.validateActiveCell();

      return this.formattedText(this.currentSheet(), this.getActiveRow(), this.getActiveCol());
    } finally {
      releaseLock();
    }
  }

  /**
   * Returns the active cell's formula with the 536870912 locale info; getFormulaLocal() does the
   * same read with the group's default locale info.
   */
  public String getFormula() throws F1Exception {
    getLock();
    try {
      this.validateActiveCell();

      return this.currentSheetImpl().getFormulaText(this.getActiveRow(), this.getActiveCol(), this.getBook().getGroup().getBasicLocaleInfo(536870912));
    } finally {
      releaseLock();
    }
  }

  public String getFormula(final int row, final int col) throws F1Exception {
    getLock();
    try {
      return this.formulaText(this.currentSheet(), row, col, this.getBook().getGroup().getBasicLocaleInfo(536870912));
    } finally {
      releaseLock();
    }
  }

  public String getFormula(int sheetIndex, int row, int col)
      throws F1Exception {
    String formulaString;
    getLock();
    try {
      formulaString = formulaText(checkSheet(sheetIndex), row, col,
          getBook().getGroup().getBasicLocaleInfo(536870912));
    }
    finally {
      releaseLock();
    }
    return formulaString;
  }

  /**
   * Get formula string in local format.
   */
  public String getFormulaLocal(int row, int col) throws F1Exception {
    String formulaString;
    getLock();
    try {
      formulaString = formulaText(getActiveSheet(), row, col,
          getBook().getGroup().getBasicLocaleInfo());
    }
    finally {
      releaseLock();
    }
    return formulaString;
  }

  /**
   * Get formula string for any cell in local format.
   */
  public String getFormulaLocal(int sheetIndex, int row, int col)
      throws F1Exception {
    String formulaString;
    getLock();
    try {
      formulaString = formulaText(checkSheet(sheetIndex), row, col,
          getBook().getGroup().getBasicLocaleInfo());
    }
    finally {
      releaseLock();
    }
    return formulaString;
  }

  /**
   * Get formula string for the active cell in local format.
   */
  public String getFormulaLocal() throws F1Exception {
    String formulaString;
    getLock();
    try {
      checkActive();
      SheetImpl sheet = getSheetImpl();
      formulaString = sheet.getFormulaText(getActiveRow(), getActiveCol(),
          getBook().getGroup().getBasicLocaleInfo());
    }
    finally {
      releaseLock();
    }
    return formulaString;
  }

  /**
   * Return the current group name for this book.
   */
  public String getGroup() {
    getLock();
    try {
      return getWorkbook().getGroupName();
    }
    finally {
      releaseLock();
    }
  }

  public int getHeaderHeight() {
    getLock();
    try {
      return getActiveSheet().getHeaderHeight();
    }
    finally {
      releaseLock();
    }
  }

  /**
   * Returns header bar width for the active sheet of this book.
   */
  public int getHeaderWidth() {
    getLock();
    try {
      return getActiveSheet().getHeaderWidth();
    }
    finally {
      releaseLock();
    }
  }

  /**
   * Returns maximum number of iterations for the book.
   */
  public int getIterationMax() {
    getLock();
    try {
      return getWorkbook().getIterationMax();
    }
    finally {
      releaseLock();
    }
  }

  /**
   * Returns maximum percentage change value for iterations.
   */
  public double getIterationMaxChange() {
    getLock();
    try {
      return getWorkbook().getIterationMaxChange();
    }
    finally {
      releaseLock();
    }
  }

  /**
   * Returns index of last non-empty cell in current sheet.
   */
  public int getLastCol() {
    getLock();
    try {
      return getActiveSheet().getLastCol();
    }
    finally {
      releaseLock();
    }
  }

  /**
   * Returns index of the last column in the given row.
   */
  public int getLastColForRow(int row) throws F1Exception {
    VersionInfo.checkRow(row);
    getLock();
    try {
      return getActiveSheet().getLastColForRow(row);
    }
    finally {
      releaseLock();
    }
  }

  /**
   * Returns index of last non-empty row.
   */
  public int getLastRow() {
    getLock();
    try {
      return getActiveSheet().getLastRow();
    }
    finally {
      releaseLock();
    }
  }

  /**
   * Get current viewable Left Column of the active sheet in the view.
   */
  public int getLeftCol() throws F1Exception {
    getLock();
    try {
      return view.getLeftCol();
    }
    finally {
      releaseLock();
    }
  }

  // Acquires the view's lock.
  public void getLock() {
    view.getLock();
  }

  /**
   * Returns the greatest number of views in which a column is visible.
   */
  public int getMaxCol() {
    getLock();
    try {
      return getSheetViewInfo().getMaxRow();
    }
    finally {
      releaseLock();
    }
  }

  /**
   * Returns the greatest number of views in which a row is visible.
   */
  public int getMaxRow() {
    getLock();
    try {
      return getSheetViewInfo().getMaxCol();
    }
    finally {
      releaseLock();
    }
  }

  /**
   * Returns the least number of views in which a column is visible.
   */
  public int getMinCol() {
    getLock();
    try {
      return getSheetViewInfo().getScrollRow();
    }
    finally {
      releaseLock();
    }
  }

  /**
   * Returns the least number of views in which a row is visible.
   */
  public int getMinRow() {
    getLock();
    try {
      return getSheetViewInfo().getScrollCol();
    }
    finally {
      releaseLock();
    }
  }

  /**
   * Returns current application mode (Ready, Entry, Command, etc.)
   */
  public short getMode() {
    getLock();
    try {
      return controller.getMode();
    }
    finally {
      releaseLock();
    }
  }

  /**
   * Returns next column page break. <br>
   * Search is performed starting from the <i>startCol </i> index. <br>
   * If break is set at the <i>startCol </i> index, it is returned.
   * 
   * @param startCol
   *            Starting column index.
   * @return Value that represents next break.
   * @exception com.calnodor.util.F1Exception
   *                Illegal column index.
   */
  public int getNextColPageBreak(int startCol) throws F1Exception {
    // Searches the active sheet's column breaks from startCol onward.
    VersionInfo.checkCol(startCol);
    getLock();
    try {
      return getPageSetup().getColBreaks().nextBreak(startCol);
    }
    finally {
      releaseLock();
    }
  }

  /**
   * Returns next number format.
   * 
   * @param prevFormat
   *            Number format previously retrieved
   */
  public NumberFormat getNextNumberFormat(NumberFormat prevFormat) throws F1Exception {
    // Advances prevFormat's index to the next format that is not locked and returns prevFormat
    // updated in place, or null once the index runs past the last format.
    if (!isReady())
      throwError((short) 47);
    FormatSpec fmt = null;
    do {
      // Example: with five formats and index 2 the loop tries 3; if 3 is locked it tries 4; if 4
      // is locked too, index 5 equals the count and null is returned.
      prevFormat.formatIndex++;
      if (prevFormat.formatIndex >= getBookImpl().getValueFormatCount()) {
        prevFormat = null;
        // break leaves the loop before the while condition, which would otherwise read through the
        // null prevFormat.
        break;
      }
      else {
        fmt = getBookImpl().getValueFormat (prevFormat.formatIndex);
      }
    } while (getBookImpl().getValueFormat(prevFormat.formatIndex).isLocked());
    if (prevFormat != null) {
      // fmt is the last format fetched in the loop, the one at the final index, so its kind
      // becomes the result's type.
      prevFormat.type = fmt.getKind();
    }
    return prevFormat;
  }

  /**
   * Returns import filter read results, if any; otherwise null.
   */
  public ReadResults getReadResults() {
    getLock();
    try {
      return getBookImpl().getReadResults();
    }
    finally {
      releaseLock();
    }
  }

  /**
   * Returns next row page break. <br>
   * Search is performed starting from the <i>startRow </i> index. <br>
   * If break is set at the <i>startRow </i> index, it is returned.
   * 
   * @param startRow
   *            Starting row index.
   * @return Value that represents next break.
   * @exception com.calnodor.util.F1Exception
   *                Illegal row index.
   */
  public int getNextRowPageBreak(int startRow) throws F1Exception {
    VersionInfo.checkRow(startRow);
    getLock();
    try {
      return getPageSetup().getRowBreaks().nextBreak(startRow);
    }
    finally {
      releaseLock();
    }
  }

  /**
   * Returns the numeric value of the cell. In case the cell doesn't hold a
   * numeric value, returns <i>Empty.value </i>.
   * 
   * @param row
   *            Row index.
   * @param col
   *            Column index.
   * @return Numeric value of the cell.
   * @exception com.calnodor.util.F1Exception
   * @see com.f1j.spreadsheet.Empty
   */
  public double getNumber(int sheetIndex, int row, int col)
      throws F1Exception {
    // The cell is checked before the lock and the sheet index under it; numberAt is called with
    // true.
    VersionInfo.checkCell(row, col);
    double result;
    getLock();
    try {
      Sheet sheet = checkSheet(sheetIndex);
      result = ((SheetImpl) sheet).numberAt(row, col, true);
    }
    finally {
      releaseLock();
    }
    return result;
  }

  /**
   * Returns the numeric value of the cell on the active sheet.
   */
  public double getNumber(int row, int col) throws F1Exception {
    VersionInfo.checkCell(row, col);
    double result;
    getLock();
    try {
      SheetImpl sheet = getSheetImpl();
      result = sheet.numberAt(row, col, true);
    }
    finally {
      releaseLock();
    }
    return result;
  }

  /**
   * Returns the numeric value of the cell that the cursor points to. In case
   * the cell doesn't hold a numeric value, returns
   * <i>Empty.value</i>.
   * 
   * @see #getNumber(int,int)
   */
  public double getNumber() throws F1Exception {
    // Reads the active cell's number; a selection with no ranges raises error 35.
    double result;
    getLock();
    try {
      checkActive();
      SheetImpl sheet = getSheetImpl();
      result = sheet.numberAt(getActiveRow(), getActiveCol(), true);
    }
    finally {
      releaseLock();
    }
    return result;
  }

  /**
   * Returns number of sheets in the book.
   */
  public int getNumSheets() {
    getLock();
    try {
      return getWorkbook().getSheetCount();
    }
    finally {
      releaseLock();
    }
  }

  public GRObject getObject(String name) {
    getLock();
    try {
      return getActiveSheet().getGRObject(name);
    }
    finally {
      releaseLock();
    }
  }

  public GRObject getObject(int index) {
    getLock();
    try {
      return getActiveSheet().getGRObject(index);
    }
    finally {
      releaseLock();
    }
  }

  /**
   * Returns the RGB color from the palette, with the given color number.
   * Color number 0 corresponds to color PALETTE(8).
   */
  public int getPaletteRGB(int index) throws F1Exception {
    getLock();
    try {
      return getBookImpl().getPalette().getColor(8 + index);
    }
    finally {
      releaseLock();
    }
  }

  /**
   * Returns the function type of the argument with the given index within
   * function arguments. Index starts with 1 for all arguments.
   */
  public short getParameterType(int index) throws F1Exception {
    // The index is one-based, so 1 reads the name at position 0; an index above the name count
    // raises error 2.
    getLock();
    try {
      if (index > getWorkbook().getDefinedNameCount())
        throwError((short) 2);
      return getBookImpl().getDefinedNameAt(index - 1).getParamKind();
    }
    finally {
      releaseLock();
    }
  }

  public short getPolyEditMode() {
    getLock();
    try {
      return controller.getPolyEditMode();
    }
    finally {
      releaseLock();
    }
  }

  /**
   * Returns current print area.
   */
  public String getPrintArea() throws F1Exception {
    getLock();
    try {
      return getBookImpl().formatRowRef(
        getSheetImpl(), 
        getBook().getGroup().getBasicLocaleInfo(536870912)
        );
    }
    finally {
      releaseLock();
    }
  }

  /**
   * Returns current print area, formatted in the language and country
   * specified by the current Group for this book.
   */
  public String getPrintAreaLocal() throws F1Exception {
    getLock();
    try {
      return getBookImpl().formatRowRef(
        getSheetImpl(), 
        getBook().getGroup().getBasicLocaleInfo()
        );
    }
    finally {
      releaseLock();
    }
  }

  /**
   * Returns bottom margin in inches.
   */
  public double getPrintBottomMargin() {
    getLock();
    try {
      return getPageSetup().getBottomMargin();
    }
    finally {
      releaseLock();
    }
  }

  /**
   * Returns footer string uninterpreted. Example: "Page &P of &N".
   */
  public String getPrintFooter() {
    getLock();
    try {
      return getPageSetup().getFooter();
    }
    finally {
      releaseLock();
    }
  }

  /**
   * Returns footer margin in inches.
   */
  public double getPrintFooterMargin() {
    getLock();
    try {
      return getPageSetup().getFooterMargin();
    }
    finally {
      releaseLock();
    }
  }

  /**
   * Returns header string uninterpreted. Example: "Page &P of &N".
   */
  public String getPrintHeader() {
    getLock();
    try {
      return getPageSetup().getHeader();
    }
    finally {
      releaseLock();
    }
  }

  /**
   * Returns header margin in inches.
   */
  public double getPrintHeaderMargin() {
    getLock();
    try {
      return getPageSetup().getHeaderMargin();
    }
    finally {
      releaseLock();
    }
  }

  /**
   * Returns left margin in inches.
   */
  public double getPrintLeftMargin() {
    getLock();
    try {
      return getPageSetup().getLeftMargin();
    }
    finally {
      releaseLock();
    }
  }

  /**
   * Returns number of copies.
   */
  public int getPrintNumberOfCopies() {
    getLock();
    try {
      return getPageSetup().getCopies();
    }
    finally {
      releaseLock();
    }
  }

  /**
   * Returns paper size.
   */
  public short getPrintPaperSize() {
    getLock();
    try {
      return (short) getPageSetup().getPaperSize();
    }
    finally {
      releaseLock();
    }
  }

  /**
   * Returns paper height.
   */
  public int getPrintPaperHeight() {
    // The cast drops any fraction of the page setup's paper height.
    getLock();
    try {
      return (int) getPageSetup().getPaperHeight();
    }
    finally {
      releaseLock();
    }
  }

  /**
   * Returns paper width.
   */
  public int getPrintPaperWidth() {
    getLock();
    try {
      return (int) getPageSetup().getPaperWidth();
    }
    finally {
      releaseLock();
    }
  }

  /**
   * Returns right margin in inches.
   */
  public double getPrintRightMargin() {
    getLock();
    try {
      return getPageSetup().getRightMargin();
    }
    finally {
      releaseLock();
    }
  }

  /**
   * Returns print scale factor in percents (i.e. 200 means that the scale
   * factor is 200%).
   */
  public int getPrintScale() {
    getLock();
    try {
      return getPageSetup().getScale();
    }
    finally {
      releaseLock();
    }
  }

  private int anchorRow = -1;

  private int anchorCol = -1;

   public int getPrintScaleFitHPages() {
    int hPages = 0;

    this.getLock();

    try {
      hPages = printSetup().getScaleFitHPages();
    } finally {
      this.releaseLock();
    }

    return hPages;
  }

   public int getPrintScaleFitVPages() {
    int vPages = 0;

    this.getLock();

    try {
      vPages = printSetup().getScaleFitVPages();
    } finally {
      this.releaseLock();
    }

    return vPages;
  }

   public int getPrintStartPageNumber() {
    int startPage = 0;

    this.getLock();

    try {
      startPage = printSetup().getStartPageNumber();
    } finally {
      this.releaseLock();
    }

    return startPage;
  }

   public void setPrintStartPageNumber(int pageNumber) throws F1Exception {
    this.getLock();

    try {
      printSetup().setStartPageNumber(pageNumber);
    } finally {
      this.releaseLock();
    }
  }

   public String getPrintTitles() throws F1Exception {
    String titles = "";

    this.getLock();

    try {
      titles = bookImpl().formatColRef(currentSheetImpl(), this.getBook().getGroup().getBasicLocaleInfo(536870912));
    } finally {
      this.releaseLock();
    }

    return titles;
  }

   public String getPrintTitlesLocal() throws F1Exception {
    String titles = "";

    this.getLock();

    try {
      titles = bookImpl().formatColRef(currentSheetImpl(), this.getBook().getGroup().getBasicLocaleInfo());
    } finally {
      this.releaseLock();
    }

    return titles;
  }

   public double getPrintTopMargin() {
    double topMargin = 0.0D;

    this.getLock();

    try {
      topMargin = printSetup().getTopMargin();
    } finally {
      this.releaseLock();
    }

    return topMargin;
  }

   /**
    * Returns the active row after checking that a selection exists.
    */
   public int getRow() throws F1Exception {
    int row = 0;

    this.getLock();

    try {
      this.checkActiveCell();
      row = this.getActiveRow();
    } finally {
      this.releaseLock();
    }

    return row;
  }

   public int getRowHeight(int row) throws F1Exception {
    int rowHeight = 0;

    VersionInfo.checkRow(row);
    this.getLock();

    try {
      SheetImpl sheetImpl = this.currentSheetImpl();

      if (row >= sheetImpl.firstRow && row <= sheetImpl.lastRow) {
        this.view.getPainter(40);
      }

      rowHeight = this.currentSheet().getRowHeight(row);
    } finally {
      this.releaseLock();
    }

    return rowHeight;
  }

   public int getRowOutlineLevel(int row) throws F1Exception {
    int outlineLevel = 0;

    VersionInfo.checkRow(row);
    this.getLock();

    try {
      outlineLevel = this.currentSheet().getRowOutlineLevel(row);
    } finally {
      this.releaseLock();
    }

    return outlineLevel;
  }

   public String getRowText(int row) throws F1Exception {
    String rowText = "";

    VersionInfo.checkRow(row);
    this.getLock();

    try {
      rowText = this.currentSheet().getRowText(row);
    } finally {
      this.releaseLock();
    }

    return rowText;
  }

   /**
    * Returns the selected object at index; a null result raises error 38.
    */
   public GRObject getSelectedObject(int index) throws F1Exception {
    GRObject object = null;

    this.getLock();

    try {
      object = this.currentSelection().getObject(index);

      if (object == null) {
        this.throwError((short) 38);
      }
    } finally {
      this.releaseLock();
    }

    return object;
  }

   public int getSelectedObjectCount() {
    int count = 0;

    this.getLock();

    try {
      count = this.currentSelection().getObjectCount();
    } finally {
      this.releaseLock();
    }

    return count;
  }

   /**
    * The index is zero-based: with two ranges, 0 and 1 are valid and 2 raises error 2. The
    * RangeRef carries the selection's sheet.
    */
   public RangeRef getSelection(int index) throws F1Exception {
    RangeRef ref = null;

    this.getLock();

    try {
      NameExpression ranges = this.currentSelection();

      if (index < 0 || index >= ranges.getRangeCount()) {
        this.throwError((short) 2);
      }

      ref = new RangeRef(ranges.getRange(index), ranges.sheet);
    } finally {
      this.releaseLock();
    }

    return ref;
  }

   /**
    * Formats every selected range into one string with the 536870912 locale info;
    * getSelectionLocal uses the group's default locale info.
    */
   public String getSelection() {
    String text = "";

    this.getLock();

    try {
      text = this.currentSelection().format(this.bookImpl().getGroup().getBasicLocaleInfo(536870912)).toString();
    } finally {
      this.releaseLock();
    }

    return text;
  }

   public int getSelectionCount() {
    int count = 0;

    this.getLock();

    try {
      count = this.currentSelection().getRangeCount();
    } finally {
      this.releaseLock();
    }

    return count;
  }

   public String getSelectionLocal() {
    String text = "";

    this.getLock();

    try {
      text = this.currentSelection().format(this.bookImpl().getGroup().getBasicLocaleInfo()).toString();
    } finally {
      this.releaseLock();
    }

    return text;
  }

   /**
    * This and the three getters below read only the first selected range; further ranges are
    * ignored. An empty selection raises error 35.
    */
   public int getSelEndCol() throws F1Exception {
    int col = 0;

    this.getLock();

    try {
      this.checkSelection();
      col = this.currentSelection().getRange(0).getEndCol();
    } finally {
      this.releaseLock();
    }

    return col;
  }

   public int getSelEndRow() throws F1Exception {
    int row = 0;

    this.getLock();

    try {
      this.checkSelection();
      row = this.currentSelection().getRange(0).getEndRow();
    } finally {
      this.releaseLock();
    }

    return row;
  }

   public int getSelStartCol() throws F1Exception {
    int col = 0;

    this.getLock();

    try {
      this.checkSelection();
      col = this.currentSelection().getRange(0).getStartCol();
    } finally {
      this.releaseLock();
    }

    return col;
  }

   public int getSelStartRow() throws F1Exception {
    int row = 0;

    this.getLock();

    try {
      this.checkSelection();
      row = this.currentSelection().getRange(0).getStartRow();
    } finally {
      this.releaseLock();
    }

    return row;
  }

   /**
    * Returns the active sheet's number, the same value copyAllToBook and findFirst use as a sheet
    * index.
    */
   public int getSheet() {
    int sheetNumber = 0;

    this.getLock();

    try {
      sheetNumber = this.currentSheet().getSheetNumber();
    } finally {
      this.releaseLock();
    }

    return sheetNumber;
  }

   public String getSheetName(int sheetIndex) throws F1Exception {
    String name;
    this.getLock();

    try {
      name = this.checkSheet(sheetIndex).getName();
    } finally {
      this.releaseLock();
    }

    return name;
  }

   /**
    * Reads the sheet view info from the view on each call; the private sheetViewInfo field is a
    * separate snapshot used only by setReportMode.
    */
   public SheetViewInfo getSheetViewInfo() {
    SheetViewInfo viewInfo = null;

    this.getLock();

    try {
      viewInfo = this.view.getSheetViewInfo();
    } finally {
      this.releaseLock();
    }

    return viewInfo;
  }

   public short getShowHScrollBar() {
    short show = 0;

    this.getLock();

    try {
      show = this.currentViewInfo().getShowHScrollBar();
    } finally {
      this.releaseLock();
    }

    return show;
  }

   public short getShowSelections() {
    short show = 0;

    this.getLock();

    try {
      show = this.currentViewInfo().getShowSelections();
    } finally {
      this.releaseLock();
    }

    return show;
  }

   public short getShowTabs() {
    short show = 0;

    this.getLock();

    try {
      show = this.workbookView().getShowTabs();
    } finally {
      this.releaseLock();
    }

    return show;
  }

   public short getShowVScrollBar() {
    short show = 0;

    this.getLock();

    try {
      show = this.currentViewInfo().getShowVScrollBar();
    } finally {
      this.releaseLock();
    }

    return show;
  }

   public Controller getSSController() {
    return this.controller;
  }

   public View getSSView() {
    return this.view;
  }

   /**
    * Recalculates the book first so values are current, then reads the block as text. getRangeText
    * receives !valuesOnly, so valuesOnly true passes false.
    */
   public String getTabbedText(int row1, int col1, int row2, int col2, boolean valuesOnly) throws F1Exception {
    String text = "";

    this.getLock();

    try {
      VersionInfo.checkRange(row1, col1, row2, col2);
      this.currentBook().checkRecalc();
      text = this.currentSheetImpl().getRangeText(row1, col1, row2, col2, !valuesOnly);
    } finally {
      this.releaseLock();
    }

    return text;
  }

   /**
    * Formats the cell into a new TextBuffer from textBuffer, so, unlike getFormatBuffer, no buffer
    * is shared between calls.
    */
   public String getText(int row, int col) throws F1Exception {
    String text = "";

    VersionInfo.checkCell(row, col);
    this.getLock();

    try {
      TextBuffer buffer = this.textBuffer();
      this.currentSheetImpl().formatText(row, col, true, buffer);
      text = buffer.toString();
    } finally {
      this.releaseLock();
    }

    return text;
  }

   public String getText(int sheetIndex, int row, int col) throws F1Exception {
    String text = "";

    VersionInfo.checkCell(row, col);
    this.getLock();

    try {
      TextBuffer buffer = this.textBuffer();
      SheetImpl sheetImpl = (SheetImpl) this.checkSheet(sheetIndex);
      sheetImpl.formatText(row, col, true, buffer);
      text = buffer.toString();
    } finally {
      this.releaseLock();
    }

    return text;
  }

   /**
    * Uses the length of the active cell's text, so a selection is required; getCellText re-enters
    * the lock.
    */
   public CellFormat[] getTextFormats() throws F1Exception {
    CellFormat[] formats = null;

    this.getLock();

    try {
      formats = CellFormat.getTextFormats(this.currentSheetData(), this.getCellText().length());
    } finally {
      this.releaseLock();
    }

    return formats;
  }

   public int[] getTextFormatPositions() throws F1Exception {
    int[] positions = null;

    this.getLock();

    try {
      positions = CellFormat.getTextFormatPositions(this.currentSheetData(), this.getCellText().length());
    } finally {
      this.releaseLock();
    }

    return positions;
  }

   public int getTextSelectionEnd() throws F1Exception {
    int end = 0;

    this.getLock();

    try {
      end = this.view.getTextSelectionEnd();
    } finally {
      this.releaseLock();
    }

    return end;
  }

   public int getTextSelectionStart() throws F1Exception {
    int start = 0;

    this.getLock();

    try {
      start = this.view.getTextSelectionStart();
    } finally {
      this.releaseLock();
    }

    return start;
  }

   /**
    * Reads the active sheet's top-left text without taking the lock.
    */
   public String getTopLeftText() {
    return this.currentSheet().getTopLeftText();
  }

   public int getTopRow() throws F1Exception {
    int topRow = 0;

    this.getLock();

    try {
      topRow = this.view.getTopRow();
    } finally {
      this.releaseLock();
    }

    return topRow;
  }

   public short getType(int row, int col) throws F1Exception {
    short type = 0;

    this.getLock();

    try {
      type = this.currentSheet().getType(row, col);
    } finally {
      this.releaseLock();
    }

    return type;
  }

   public short getType(int sheetIndex, int row, int col) throws F1Exception {
    short type = 0;

    this.getLock();

    try {
      Sheet sheet = this.checkSheet(sheetIndex);
      type = sheet.getType(row, col);
    } finally {
      this.releaseLock();
    }

    return type;
  }

   public short getType() throws F1Exception {
    short type = 0;

    this.getLock();

    try {
      this.checkActiveCell();
      type = this.currentSheet().getType(this.getActiveRow(), this.getActiveCol());
    } finally {
      this.releaseLock();
    }

    return type;
  }

   public int getViewScale() {
    int scale = 0;

    this.getLock();

    try {
      scale = this.currentViewInfo().getViewScale();
    } finally {
      this.releaseLock();
    }

    return scale;
  }

   public String getWorkbookName() {
    String name = "";

    this.getLock();

    try {
      name = this.currentBook().getName();
    } finally {
      this.releaseLock();
    }

    return name;
  }

   public void initWorkbook() throws F1Exception, OutOfMemoryError {
    this.getLock();

    try {
      this.currentBook().initBook();
    } finally {
      this.releaseLock();
    }

  }

   /**
    * -49 equals ~48, the same mask as ~0x30 in editInsert: insertType 0x22 is checked as 2, while
    * all of 0x22 goes on to insertRange.
    */
   public void insertRange(int row1, int col1, int row2, int col2, short insertType) throws F1Exception {
    VersionInfo.checkRange(row1, col1, row2, col2);
    VersionInfo.checkInsertType((short) (insertType & -49));
    this.getLock();

    try {
      this.currentSheetData().insertRange(row1, col1, row2, col2, insertType, null);
    } finally {
      this.releaseLock();
    }

  }

   /**
    * Inserts count sheets at sheetIndex and then makes the sheet at that index active.
    */
   public void insertSheets(int sheetIndex, int count) throws F1Exception {
    this.getLock();

    try {
      Book book = this.currentBook();
      book.insertSheets(sheetIndex, count);
      this.setSheet(sheetIndex);
    } finally {
      this.releaseLock();
    }

  }

   public boolean isAllowArrows() {
    boolean allow = false;

    this.getLock();

    try {
      allow = this.currentViewInfo().isAllowArrows();
    } finally {
      this.releaseLock();
    }

    return allow;
  }

  /**
   * checks if autofill is allowed
   */
  @Override
  public boolean isAllowAutoFill() {
    this.getLock();

    try {
      return this.getViewOptions().isShowRowHeaders();
    } finally {
      this.releaseLock();
    }
  }

  @Override
  public boolean isAllowCellTextDlg() {
    this.getLock();

    try {
      return this.getViewOptions().isShowColumnHeaders();
    } finally {
      this.releaseLock();
    }
  }

  @Override
  public boolean isAllowDelete() {
    this.getLock();

    try {
      return this.getViewOptions().isShowSheetTabs();
    } finally {
      this.releaseLock();
    }
  }

  @Override
  public boolean isAllowDesigner() {
    this.getLock();

    try {
      return this.getBookOptions().isShowTabs();
    } finally {
      this.releaseLock();
    }
  }

  @Override
  public boolean isAllowEditHeaders() {
    this.getLock();

    try {
      return this.getViewOptions().isShowHScrollBar();
    } finally {
      this.releaseLock();
    }
  }

  @Override
  public boolean isAllowFillRange() {
    this.getLock();

    try {
      return this.getViewOptions().isShowVScrollBar();
    } finally {
      this.releaseLock();
    }
  }

  @Override
  public boolean isAllowFormulas() {
    this.getLock();

    try {
      return this.getViewOptions().isShowComments();
    } finally {
      this.releaseLock();
    }
  }

  @Override
  public boolean isAllowInCellEditing() {
    this.getLock();

    try {
      return this.getViewOptions().isShowObjects();
    } finally {
      this.releaseLock();
    }
  }

  @Override
  public boolean isAllowLockedCellsErrMsg() {
    this.getLock();

    try {
      return this.getViewOptions().isShowPageBreaks();
    } finally {
      this.releaseLock();
    }
  }

  @Override
  public boolean isAllowMoveRange() {
    this.getLock();

    try {
      return this.getViewOptions().isShowOutlines();
    } finally {
      this.releaseLock();
    }
  }

  @Override
  public boolean isAllowObjSelections() {
    this.getLock();

    try {
      // showZeroValues holds the zeros the painter shows
      return this.getViewOptions().allowObjectSelection;
    } finally {
      this.releaseLock();
    }
  }

  @Override
  public boolean isAllowResize() {
    this.getLock();

    try {
      return this.getViewOptions().isAllowResize();
    } finally {
      this.releaseLock();
    }
  }

  @Override
  public boolean isAllowSelections() {
    this.getLock();

    try {
      return this.getViewOptions().isShowSelection();
    } finally {
      this.releaseLock();
    }
  }

  @Override
  public boolean isAllowShortcutMenus() {
    this.getLock();

    try {
      return this.getBookOptions().isShowRuler();
    } finally {
      this.releaseLock();
    }
  }

  @Override
  public boolean isAllowTabs() {
    this.getLock();

    try {
      return this.getViewOptions().isProtectedCells();
    } finally {
      this.releaseLock();
    }
  }

  @Override
  public boolean isAutoRecalc() {
    this.getLock();

    try {
      return this.getBook().isAutoRecalc();
    } finally {
      this.releaseLock();
    }
  }

  @Override
  public boolean isBorder() {
    this.getLock();

    try {
      return this.getBookOptions().isShowHeaders();
    } finally {
      this.releaseLock();
    }
  }

  @Override
  public boolean isColHeaderSelected() {
    this.getLock();

    try {
      return this.getSelectionModel().isAllSelected();
    } finally {
      this.releaseLock();
    }
  }

  @Override
  public boolean isColHidden(int col) throws F1Exception {
    VersionInfo.checkCol(col);

    this.getLock();

    try {
      return this.getSheetImpl().isColHidden(col);
    } finally {
      this.releaseLock();
    }
  }

  @Override
  public boolean isColSummaryBeforeDetail() {
    this.getLock();

    try {
      return this.getSheetImpl().outlineSettings.colSummaryBeforeDetail;
    } finally {
      this.releaseLock();
    }
  }

  @Override
  public boolean isDefaultRowHeightAutomatic() {
    this.getLock();

    try {
      return this.getSheetImpl().isDefaultRowHeightAutomatic();
    } finally {
      this.releaseLock();
    }
  }

  @Override
  public boolean isEnableProtection(int sheetIndex) throws F1Exception {
    this.getLock();

    try {
      return this.checkSheet(sheetIndex).isEnableProtection();
    } finally {
      this.releaseLock();
    }
  }

  public boolean isEnableProtection() {
    this.getLock();

    try {
      return this.currentSheetImpl().isEnableProtection();
    } finally {
      this.releaseLock();
    }
  }

  @Override
  public boolean isEnterMovesDown() {
    this.getLock();

    try {
      return this.getViewOptions().isAllowEdit();
    } finally {
      this.releaseLock();
    }
  }

  @Override
  public boolean isFormatPaintMode() {
    this.getLock();

    try {
      return this.getController().isFormatPaintMode();
    } finally {
      this.releaseLock();
    }
  }

  @Override
  public boolean isIterationEnabled() {
    this.getLock();

    try {
      return this.getBook().isIterationEnabled();
    } finally {
      this.releaseLock();
    }
  }

  @Override
  public boolean isLogical() throws F1Exception {
    this.getLock();
    try {
      this.validateActiveCell();

      return this.getSheetImpl().isLogicalAt(this.getActiveRow(), this.getActiveCol(), true);
    } finally {
      this.releaseLock();
    }
  }

  @Override
  public boolean isLogical(int row, int col) throws F1Exception {
    VersionInfo.checkCell(row, col);

    this.getLock();

    try {
      return this.getSheetImpl().isLogicalAt(row, col, true);
    } finally {
      this.releaseLock();
    }
  }

  /**
   * getCheckedSheet checks the sheet index, error 2, and the cell bounds, error 7, before the
   * cast.
   */
  @Override
  public boolean isLogical(int sheetIndex, int row, int col) throws F1Exception {
    this.getLock();

    try {
      return ((SheetImpl) this.getCheckedSheet(sheetIndex, row, col)).isLogicalAt(row, col, true);
    } finally {
      this.releaseLock();
    }
  }

  @Override
  public boolean isLotusEvaluation() {
    this.getLock();

    try {
      return this.currentSheetImpl().isLotusEvaluation();
    } finally {
      this.releaseLock();
    }
  }

  /**
   * The index is one-based, like getDefinedName(int): 1 reads the name at position 0.
   */
  public boolean isParameter(int index) throws F1Exception {
    this.getLock();

    try {
      if (index > this.getBook().getDefinedNameCount()) {
        this.raiseError((short) 2);
      }

      return this.getBookImpl().getDefinedNameAt(index - 1).isParameter();
    } finally {
      this.releaseLock();
    }
  }

  public boolean isSystemParameter(int index) throws F1Exception {
    this.getLock();

    try {
      if (index > this.getBook().getDefinedNameCount()) {
        this.raiseError((short) 2);
      }

      return this.getBookImpl().getDefinedNameAt(index - 1).isSystemParameter();
    } finally {
      this.releaseLock();
    }
  }

  public boolean isParameterStripped(int index) throws F1Exception {
    this.getLock();

    try {
      if (index > this.getBook().getDefinedNameCount()) {
        this.raiseError((short) 2);
      }

      return this.getBookImpl().getDefinedNameAt(index - 1).isParameterStripped();
    } finally {
      this.releaseLock();
    }
  }

  @Override
  public boolean isPasswordProtected(int sheetIndex) throws F1Exception {
    this.getLock();

    try {
      return this.checkSheet(sheetIndex).isPasswordProtected();
    } finally {
      this.releaseLock();
    }
  }

  @Override
  public boolean isPrecisionAsDisplayed() {
    this.getLock();

    try {
      return this.getBook().isPrecisionAsDisplayed();
    } finally {
      this.releaseLock();
    }
  }

  @Override
  public boolean isPrintAutoPageNumbering() {
    this.getLock();

    try {
      return this.getPrintSetup().isAutoPageNumbering();
    } finally {
      this.releaseLock();
    }
  }

  @Override
  public void setPrintAutoPageNumbering(boolean printAutoPageNumbering) {
    this.getLock();

    try {
      this.getPrintSetup().setAutoPageNumbering(printAutoPageNumbering);
    } finally {
      this.releaseLock();
    }
  }

  @Override
  public boolean isPrintColHeading() {
    this.getLock();

    try {
      return this.getPrintSetup().isShowTitles();
    } finally {
      this.releaseLock();
    }
  }

  @Override
  public boolean isPrintGridLines() {
    this.getLock();

    try {
      return this.getPrintSetup().isAutoFilter();
    } finally {
      this.releaseLock();
    }
  }

  @Override
  public boolean isPrintHCenter() {
    this.getLock();

    try {
      return this.getPrintSetup().isHCenter();
    } finally {
      this.releaseLock();
    }
  }

  @Override
  public boolean isPrintLandscape() {
    this.getLock();

    try {
      return this.getPrintSetup().isLandscape();
    } finally {
      this.releaseLock();
    }
  }

  @Override
  public boolean isPrintLeftToRight() {
    this.getLock();

    try {
      return this.getPrintSetup().isLeftToRight();
    } finally {
      this.releaseLock();
    }
  }

  @Override
  public boolean isPrintNoColor() {
    this.getLock();

    try {
      return this.getPrintSetup().isNoColor();
    } finally {
      this.releaseLock();
    }
  }

  @Override
  public boolean isPrintRowHeading() {
    this.getLock();

    try {
      return this.getPrintSetup().isFullScreen();
    } finally {
      this.releaseLock();
    }
  }

  public boolean isPrintScaleFitToPage() {
    this.getLock();

    boolean result;
    try {
      result = this.printSettings().fitToPage;
    } finally {
      this.releaseLock();
    }

    return result;
  }

  public boolean isPrintVCenter() {
    this.getLock();

    boolean result;
    try {
      result = this.printSettings().isVCenter();
    } finally {
      this.releaseLock();
    }

    return result;
  }

  public boolean isRepaint() {
    this.getLock();

    boolean result;
    try {
      result = this.view.isRepaint();
    } finally {
      this.releaseLock();
    }

    return result;
  }

  public boolean isRightToLeft() {
    this.getLock();

    boolean result;
    try {
      result = this.viewInfo().isHideBorders();
    } finally {
      this.releaseLock();
    }

    return result;
  }

  public boolean isRowHeaderSelected() {
    this.getLock();

    boolean result;
    try {
      result = this.headerSelection().isColsSelected();
    } finally {
      this.releaseLock();
    }

    return result;
  }

  public boolean isRowHeightAutomatic(int row) throws F1Exception {
    VersionInfo.validateRow(row);
    this.getLock();

    boolean result;
    try {
      result = this.activeSheetImpl().isRowHeightAutomatic(row);
    } finally {
      this.releaseLock();
    }

    return result;
  }

  public boolean isRowHidden(int row) throws F1Exception {
    VersionInfo.validateRow(row);
    this.getLock();

    boolean result;
    try {
      result = this.activeSheetImpl().isRowHidden(row);
    } finally {
      this.releaseLock();
    }

    return result;
  }

  public boolean isRowMode() {
    this.getLock();

    boolean result;
    try {
      result = this.viewInfo().isRecalcOnOpen();
    } finally {
      this.releaseLock();
    }

    return result;
  }

  public boolean isRowSummaryBeforeDetail() {
    this.getLock();

    boolean result;
    try {
      result = this.activeSheetImpl().rowDefaults.summaryAfter;
    } finally {
      this.releaseLock();
    }

    return result;
  }

  public boolean isScrollToLastRC() {
    this.getLock();

    boolean result;
    try {
      result = this.workbookView().isScrollToLastRC();
    } finally {
      this.releaseLock();
    }

    return result;
  }

  /**
   * Checks the index, then asks the book view info whether that sheet is selected.
   */
  public boolean isSheetSelected(int sheetIndex) throws F1Exception {
    this.getLock();

    boolean result;
    try {
      this.checkSheet(sheetIndex);
      result = this.workbookView().isSelected(sheetIndex);
    } finally {
      this.releaseLock();
    }

    return result;
  }

  public boolean isShowColHeading() {
    this.getLock();

    boolean result;
    try {
      result = this.viewInfo().isShowColHeading();
    } finally {
      this.releaseLock();
    }

    return result;
  }

  /**
   * Returns true unless the name at the one-based index is marked hidden.
   */
  public boolean isShowDefinedNameInDlg(int index) throws F1Exception {
    this.getLock();

    boolean result;
    try {
      if (index > this.activeBook().getDefinedNameCount()) {
        signalError((short)2);
      }

      result = !this.bookImpl().getDefinedNameAt(index - 1).hidden;
    } finally {
      this.releaseLock();
    }

    return result;
  }

  public boolean isShowEditBar() {
    this.getLock();

    boolean result;
    try {
      result = this.workbookView().isShowFormulaBar();
    } finally {
      this.releaseLock();
    }

    return result;
  }

  public boolean isShowEditBarCellRef() {
    this.getLock();

    boolean result;
    try {
      result = this.workbookView().showEditBarCellRef;
    } finally {
      this.releaseLock();
    }

    return result;
  }

  public boolean isShowFlatHeaders() {
    this.getLock();

    boolean result;
    try {
      result = this.viewInfo().isFlatHeaders();
    } finally {
      this.releaseLock();
    }

    return result;
  }

  public boolean isShowFormulas() {
    this.getLock();

    boolean result;
    try {
      result = this.viewInfo().isShowFormulas();
    } finally {
      this.releaseLock();
    }

    return result;
  }

  public boolean isShowGridLines() {
    this.getLock();

    boolean result;
    try {
      result = this.viewInfo().isShowGridLines();
    } finally {
      this.releaseLock();
    }

    return result;
  }

  public boolean isShowOutlines() {
    this.getLock();

    boolean result;
    try {
      result = this.viewInfo().isShowOutlines();
    } finally {
      this.releaseLock();
    }

    return result;
  }

  public boolean isShowRowHeading() {
    this.getLock();

    boolean result;
    try {
      result = this.viewInfo().isShowRowHeading();
    } finally {
      this.releaseLock();
    }

    return result;
  }

  public boolean isShowTypeMarkers() {
    this.getLock();

    boolean result;
    try {
      result = this.workbookView().showTypeMarkers;
    } finally {
      this.releaseLock();
    }

    return result;
  }

  public boolean isShowZeroValues() {
    this.getLock();

    boolean result;
    try {
      result = this.viewInfo().isShowZeroValues();
    } finally {
      this.releaseLock();
    }

    return result;
  }

  public boolean isTopLeftHeaderSelected() {
    this.getLock();

    boolean result;
    try {
      result = this.headerSelection().isRowsSelected();
    } finally {
      this.releaseLock();
    }

    return result;
  }

  /**
   * Reports the runtime flag of the name at the one-based index.
   */
  public boolean isVirtualDefinedName(int index) throws F1Exception {
    this.getLock();

    boolean result;
    try {
      if (index > this.activeBook().getDefinedNameCount()) {
        signalError((short)2);
      }

      result = this.bookImpl().getDefinedNameAt(index - 1).isRunTime();
    } finally {
      this.releaseLock();
    }

    return result;
  }

  /**
   * Prints the text of resource 195 for the default locale and exits.
   *
   * @param args Command line arguments.
   */
  public static void main(String[] args) {
    // Installs the default locale-info factory before the resources are fetched for the default
    // locale.
    com.calnodor.util.Locale.setDefaultLocaleInfoFactory();
    RscBase rsc = com.calnodor.util.Resources.getResources(null, com.calnodor.util.Locale.getDefault());
    System.out.println(VersionInfo.toDisplayText(rsc.getResourceText(195)));
    // Ends the JVM with status 0 once the text is printed.
    System.exit(0);
  }

  /**
   * Moves a block by deltaRow rows and deltaCol columns through the action handler; both checks
   * run before the lock.
   */
  public void moveRange(int srcTopRow, int srcLeftCol, int srcBottomRow, int srcRightCol, int deltaRow, int deltaCol) throws F1Exception {
    VersionInfo.validateRange(srcTopRow, srcLeftCol, srcBottomRow, srcRightCol);
    // The moved block must stay on the sheet: rows 2 to 4 with deltaRow -3 would start at -1 and
    // raise error 2, as would an end past MAX_ROW or MAX_COL.
    if (srcTopRow + deltaRow < 0 || srcBottomRow + deltaRow > SheetImpl.MAX_ROW || srcLeftCol + deltaCol < 0 || srcRightCol + deltaCol > SheetImpl.MAX_COL) {
      signalError((short)2);
    }
    this.getLock();

    try {
      this.sheetEditor().moveRange(srcTopRow, srcLeftCol, srcBottomRow, srcRightCol, deltaRow, deltaCol, false, false, 0, null);
    } finally {
      this.releaseLock();
    }
  }

  public void objectBringToFront() {
    this.getLock();

    try {
      this.sheetEditor().bringToFront();
    } finally {
      this.releaseLock();
    }

  }

  /**
   * Converts an object position to pixels in the view and copies the resulting bounds into the
   * caller's rectangle; the view's numeric result is returned as a short.
   */
  public short objectPosToPixels(double left, double top, double width, double height, Rectangle bounds) throws F1Exception {
    this.getLock();

    short result;
    try {
      Bounds area = new Bounds();
      result = (short) this.view.objectPosToPixels(left, top, width, height, area);
      bounds.setBounds(area.left, area.top, area.getWidth(), area.getHeight());
    } finally {
      this.releaseLock();
    }

    return result;
  }

  /**
   * Same as objectPosToPixels, with the bounds in twips.
   */
  public short objectPosToTwips(double left, double top, double width, double height, Rectangle bounds) throws F1Exception {
    this.getLock();

    short result;
    try {
      Bounds area = new Bounds();
      result = (short) this.view.objectPosToTwips(left, top, width, height, area);
      bounds.setBounds(area.left, area.top, area.getWidth(), area.getHeight());
    } finally {
      this.releaseLock();
    }

    return result;
  }

  public void objectSendToBack() {
    this.getLock();

    try {
      this.sheetEditor().sendToBack();
    } finally {
      this.releaseLock();
    }

  }

  /**
   * Converts a cell range to a pixel rectangle written into the caller's bounds; rangeToTwips does
   * the same in twips.
   */
  public short rangeToPixels(int row1, int col1, int row2, int col2, Rectangle bounds) throws F1Exception {
    this.getLock();

    short result;
    try {
      Bounds b = new Bounds();
      result = (short) this.view.rangeToPixels(row1, col1, row2, col2, b);
      bounds.setBounds(b.left, b.top, b.getWidth(), b.getHeight());
    } finally {
      this.releaseLock();
    }

    return result;
  }

  public short rangeToTwips(int row1, int col1, int row2, int col2, Rectangle bounds) throws F1Exception {
    this.getLock();

    short result;
    try {
      Bounds b = new Bounds();
      result = (short) this.view.rangeToTwips(row1, col1, row2, col2, b);
      bounds.setBounds(b.left, b.top, b.getWidth(), b.getHeight());
    } finally {
      this.releaseLock();
    }

    return result;
  }

  /**
   * Reads the stream into the active book; the short result is whatever the book's read returns.
   */
  public short read(InputStream in) throws IOException, F1Exception {
    this.getLock();

    short result;
    try {
      result = this.activeBook().read(in);
    } finally {
      this.releaseLock();
    }

    return result;
  }

  public ReadResults read(InputStream in, ReadParams readParams) throws IOException, F1Exception {
    this.getLock();

    ReadResults result;
    try {
      result = this.activeBook().read(in, readParams);
    } finally {
      this.releaseLock();
    }

    return result;
  }

  public short read(String path) throws IOException, F1Exception {
    this.getLock();

    short result;
    try {
      // http, https and file locations are opened as URLs
      if (!path.startsWith("http:") && !path.startsWith("https:") && !path.startsWith("file:")) {
        // A path without one of these prefixes is read as a file by the book. The test is
        // case-sensitive, so "HTTP:" also goes this way.
        result = this.activeBook().read(path);
      } else {
        result = this.readURL(path);
      }
    } finally {
      this.releaseLock();
    }

    return result;
  }

  public ReadResults read(String path, ReadParams readParams) throws IOException, F1Exception {
    this.getLock();

    ReadResults result;
    try {
      if (!path.startsWith("http:") && !path.startsWith("https:") && !path.startsWith("file:")) {
        result = this.activeBook().read(path, readParams);
      } else {
        result = this.readURL(path, readParams);
      }
    } finally {
      this.releaseLock();
    }

    return result;
  }

  public short readFromBlob(byte[] blob) throws F1Exception, IOException {
    this.getLock();

    short result;
    try {
      result = this.activeBook().readFromBlob(blob);
    } finally {
      this.releaseLock();
    }

    return result;
  }

  public ReadResults readFromBlob(byte[] blob, ReadParams readParams) throws F1Exception, IOException {
    this.getLock();

    ReadResults result;
    try {
      result = this.activeBook().readFromBlob(blob, readParams);
    } finally {
      this.releaseLock();
    }

    return result;
  }

  /**
   * Builds a URL from the string and returns only the file type from the read results.
   */
  public short readURL(String url) throws MalformedURLException, IOException, F1Exception {
    return this.readURL(new URL(url), new ReadParams()).getFileType();
  }

  public ReadResults readURL(String url, ReadParams readParams) throws MalformedURLException, IOException, F1Exception {
    return this.readURL(new URL(url), readParams);
  }

  /**
   * The host, port and file form always use the http protocol.
   */
  public short readURL(String host, int port, String file) throws MalformedURLException, IOException, F1Exception {
    return this.readURL(new URL("http", host, port, file), new ReadParams()).getFileType();
  }

  public ReadResults readURL(String host, int port, String file, ReadParams readParams) throws MalformedURLException, IOException, F1Exception {
    return this.readURL(new URL("http", host, port, file), readParams);
  }

  /**
   * Sets the book's working path from the URL, opens the URL's stream and reads from it, closing
   * the stream even when the read fails.
   */
  public ReadResults readURL(URL url, ReadParams readParams) throws IOException, F1Exception {
    this.getLock();

    ReadResults result;
    try {
      // the working path is the URL up to its last '/'
      int pos = url.toString().lastIndexOf('/');
      String workingPath = url.toString().substring(0, pos);
      this.bookImpl().setWorkingPath(workingPath);
      InputStream in = url.openStream();
      try {
        result = this.getBook().read(in, readParams);
      } finally {
        in.close();
      }
    } finally {
      this.releaseLock();
    }

    return result;
  }

  public void recalc() throws F1Exception {
    this.getLock();

    try {
      this.activeBook().recalc();
    } finally {
      this.releaseLock();
    }

  }

  public void releaseLock() {
    this.view.releaseLock();
  }

  /**
   * Removes the column break from the active sheet's page setup.
   */
  public void removeColPageBreak(int col) throws F1Exception {
    VersionInfo.validateCol(col);
    this.getLock();

    try {
      this.printSettings().getColBreaks().removeBreak(col);
    } finally {
      this.releaseLock();
    }

  }

  public void removeObject(GRObject grObject) throws F1Exception {
    this.getLock();

    try {
      this.activeSheet().removeGRObject(grObject);
    } finally {
      this.releaseLock();
    }

  }

  /**
   * Removes both the column break and the row break at the active cell; a selection is required.
   */
  public void removePageBreak() throws F1Exception {
    this.getLock();

    try {
      this.checkState();
      this.printSettings().getColBreaks().removeBreak(this.getActiveCol());
      this.printSettings().getRowBreaks().removeBreak(this.getActiveRow());
    } finally {
      this.releaseLock();
    }

  }

  public void removeRowPageBreak(int row) throws F1Exception {
    VersionInfo.validateRow(row);
    this.getLock();

    try {
      this.printSettings().getRowBreaks().removeBreak(row);
    } finally {
      this.releaseLock();
    }

  }

  /**
   * Replaces through the FindReplaceInfo passed in, not through the selection.
   */
  public boolean replace(String findValue, String replaceValue, int searchOptions, FindReplaceInfo findReplaceInfo) throws F1Exception {
    this.getLock();

    boolean result;
    try {
      result = findReplaceInfo.replace(findValue, replaceValue, searchOptions);
    } finally {
      this.releaseLock();
    }

    return result;
  }

  public void saveViewInfo() {
    this.getLock();

    try {
      this.view.saveViewInfo();
    } finally {
      this.releaseLock();
    }

  }

  /**
   * Checks the cell, then calls moveTo on the selection model.
   */
  public void setActiveCell(int row, int col) throws F1Exception {
    VersionInfo.checkCell(row, col);
    this.getLock();

    try {
      this.getSelectionModel().moveTo(row, col);
    } finally {
      this.releaseLock();
    }

  }

  public void setAllowArrows(boolean allow) {
    this.getLock();
    try {
      getSheetViewInfo().setShowGridlines(allow);
    }
    finally {
      this.releaseLock();
    }
  }

  public void setAllowAutoFill(boolean allow) {
    this.getLock();

    try {
      this.getSheetViewInfo().setShowRowHeaders(allow);
    } finally {
      this.releaseLock();
    }

  }

  public void setAllowCellTextDlg(boolean allow) {
    this.getLock();

    try {
      this.getSheetViewInfo().setShowColumnHeaders(allow);
    } finally {
      this.releaseLock();
    }

  }

  public void setAllowDelete(boolean allow) {
    this.getLock();

    try {
      this.getSheetViewInfo().setShowSheetTabs(allow);
    } finally {
      this.releaseLock();
    }

  }

  public void setAllowDesigner(boolean allow) {
    this.getLock();

    try {
      this.getBookViewInfo().setShowTabs(allow);
    } finally {
      this.releaseLock();
    }

  }

  public void setAllowEditHeaders(boolean allow) {
    this.getLock();

    try {
      this.getSheetViewInfo().setShowHScrollBar(allow);
    } finally {
      this.releaseLock();
    }

  }

  public void setAllowFillRange(boolean allow) {
    this.getLock();

    try {
      this.getSheetViewInfo().setShowVScrollBar(allow);
    } finally {
      this.releaseLock();
    }

  }

  public void setAllowFormulas(boolean allow) {
    this.getLock();

    try {
      this.getSheetViewInfo().setShowComments(allow);
    } finally {
      this.releaseLock();
    }

  }

  public void setAllowInCellEditing(boolean allow) {
    this.getLock();

    try {
      this.getSheetViewInfo().setShowObjects(allow);
    } finally {
      this.releaseLock();
    }

  }

  public void setAllowLockedCellsErrMsg(boolean allow) {
    this.getLock();

    try {
      this.getSheetViewInfo().setShowPageBreaks(allow);
    } finally {
      this.releaseLock();
    }

  }

  public void setAllowMoveRange(boolean allow) {
    this.getLock();

    try {
      this.getSheetViewInfo().setShowOutlines(allow);
    } finally {
      this.releaseLock();
    }

  }

  public void setAllowObjectSelections(boolean allow) {
    this.getLock();

    try {
      this.getSheetViewInfo().allowObjectSelection = allow;
    } finally {
      this.releaseLock();
    }

  }

  public void setAllowResize(boolean allow) {
    this.getLock();

    try {
      this.getSheetViewInfo().setAllowResize(allow);
    } finally {
      this.releaseLock();
    }

  }

  public void setAllowSelections(boolean allow) {
    this.getLock();

    try {
      this.getSheetViewInfo().setShowSelection(allow);
    } finally {
      this.releaseLock();
    }

  }

  public void setAllowShortcutMenus(boolean allow) {
    this.getLock();

    try {
      this.getBookViewInfo().setShowRuler(allow);
    } finally {
      this.releaseLock();
    }

  }

  public void setAllowTabs(boolean allow) {
    this.getLock();

    try {
      this.getSheetViewInfo().setProtectedCells(allow);
    } finally {
      this.releaseLock();
    }

  }

  /**
   * Stores the name on the view's group.
   */
  public void setApplicationName(String name) {
    this.getLock();

    try {
      this.view.getGroup().setApplicationName(name);
    } finally {
      this.releaseLock();
    }

  }

  /**
   * Accepts index 0 up to and including the current count, one more than checkAutoFillIndex
   * allows, so with three lists index 3 is accepted here. getAutoFillItemsCount re-enters the
   * lock.
   */
  public void setAutoFillItems(int index, String items) throws F1Exception {
    this.getLock();

    try {
      if (index < 0 || index > this.getAutoFillItemsCount()) {
        this.throwError((short) 2);
      }

      this.getBookRef().getAutoFiller().setFillList(index, items);
    } finally {
      this.releaseLock();
    }

  }

  public void setAutoRecalc(boolean enabled) {
    this.getLock();

    try {
      this.getBookRef().setAutoRecalc(enabled);
    } finally {
      this.releaseLock();
    }

  }

  public void setBorder(boolean border) {
    this.getLock();

    try {
      this.getBookViewInfo().setShowHeaders(border);
    } finally {
      this.releaseLock();
    }

  }

  public void setCellFormat(CellFormat cellFormat, int row1, int col1, int row2, int col2) throws F1Exception {
    this.getLock();

    try {
      cellFormat.setCellFormats(this.getSheetImpl(), row1, col1, row2, col2);
    } finally {
      this.releaseLock();
    }

  }

  public void setCellFormat(CellFormat cellFormat, int sheet1, int row1, int col1, int sheet2, int row2, int col2) throws F1Exception {
    this.getLock();

    try {
      cellFormat.setCellFormats(this.getBookRef(), sheet1, row1, col1, sheet2, row2, col2);
    } finally {
      this.releaseLock();
    }

  }

  /**
   * Applies cellFormat through the action handler.
   */
  public void setCellFormat(CellFormat cellFormat) throws F1Exception {
    this.getLock();

    try {
      cellFormat.setCellFormats(this.getActionHandler());
    } finally {
      this.releaseLock();
    }

  }

  /**
   * Requires a selection and an unlocked active cell, error 35 otherwise, before the action
   * handler writes the text there.
   */
  public void setCellText(String text) throws F1Exception {
    this.getLock();

    try {
      this.checkCellEditable();
      this.getActionHandler().setCellText(this.getActiveRow(), this.getActiveCol(), text);
    } finally {
      this.releaseLock();
    }

  }

  public void setClip(int row1, int col1, int row2, int col2) {
  }

  /**
   * Pastes tabbed text at the active cell through pasteClip, which selects the pasted range;
   * setClipValues does the same with true.
   */
  public void setClip(String text) throws F1Exception {
    this.pasteClip(text, false);
  }

  public void setClipValues(String text) throws F1Exception {
    this.pasteClip(text, true);
  }

  /**
   * col -1 replaces the selection through selectRange, built from the first range and passing 0
   * and 32767 as bounds. Any other value is checked and moves the active cell to that column on
   * the same row.
   */
  public void setCol(int col) throws F1Exception {
    this.getLock();

    try {
      this.ensureActiveCell();
      if (col == -1) {
        CellRange range = this.getSelectionModel().getRange(0);
        this.selectRange(range.getLeft(), 0, range.getRight(), 32767, range.getLeft(), 0, true);
      } else {    // move selected cell to col
        // checkCol runs only on this branch, so -1 never reaches it.
        VersionInfo.checkCol(col);
        this.setActiveCell(this.getActiveRow(), col);
      }
    } finally {
      this.releaseLock();
    }

  }

  public void setColHeaderSelected(boolean selected) {
    this.getLock();

    try {
      this.getSelectionModel().setAllSelected(selected);
    } finally {
      this.releaseLock();
    }

  }

  public void setColHidden(int col1, int col2, boolean hidden) throws F1Exception {
    VersionInfo.checkColRange(col1, col2);
    this.getLock();

    try {
      this.getActionHandler().setColHidden(col1, col2, hidden);
    } finally {
      this.releaseLock();
    }

  }

  /**
   * Single-column form; it delegates as a range whose first and last column are both col.
   */
  public void setColHidden(int col, boolean hidden) throws F1Exception {
    this.setColHidden(col, col, hidden);
  }

  /**
   * level and collapsed are checked together before locking.
   */
  public void setColOutlineLevel(int col1, int col2, int level, boolean collapsed) throws F1Exception {
    VersionInfo.checkColRange(col1, col2);
    VersionInfo.checkOutlineLevel(level, collapsed);
    this.getLock();

    try {
      this.getActiveSheet().setColOutlineLevel(col1, col2, level, collapsed);
    } finally {
      this.releaseLock();
    }

  }

  public void setColSummaryBeforeDetail(boolean summaryFirst) {
    this.getLock();

    try {
      this.getSheetImpl().applyColSummaryBeforeDetail(summaryFirst);
    } finally {
      this.releaseLock();
    }

  }

  /**
   * Text longer than 255 characters raises error 25 before locking; null passes.
   */
  public void setColText(int col, String text) throws F1Exception {
    VersionInfo.checkCol(col);
    if (text != null && text.length() > 255) {
      this.throwError((short) 25);
    }

    this.getLock();

    try {
      this.getActionHandler().setColText(col, text);
    } finally {
      this.releaseLock();
    }

  }

  public void setColWidth(int col1, int col2, int width, boolean setDefault) throws F1Exception {
    VersionInfo.checkColRange(col1, col2);
    this.getLock();

    try {
      this.getActionHandler().setColWidth(col1, col2, width, setDefault);
    } finally {
      this.releaseLock();
    }

  }

  public void setColWidth(int col, int width) throws F1Exception {
    this.setColWidth(col, col, width, false);
  }

  public void setColWidthAuto(int row1, int col1, int row2, int col2, boolean setDefault) throws F1Exception {
    this.getLock();

    try {
      this.view.setColWidthAuto(row1, col1, row2, col2, setDefault);
    } finally {
      this.releaseLock();
    }

  }

  /**
   * width arrives in twips. It is converted only when the book does not store widths in twips, so
   * the action handler always receives the book's own unit.
   */
  public void setColWidthTwips(int col1, int col2, int width, boolean setDefault) throws F1Exception {
    VersionInfo.checkColRange(col1, col2);
    this.getLock();

    try {
      if (!this.getBookRef().isColWidthInTwips()) {
        width = this.twipsToCharWidth(width);
      }

      this.getActionHandler().setColWidth(col1, col2, width, setDefault);
    } finally {
      this.releaseLock();
    }

  }

  public void setColWidthTwips(int col, int width) throws F1Exception {
    this.setColWidthTwips(col, col, width, false);
  }

  /**
   * units 1 stores widths in twips; any other value, 0 included, stores them in character units.
   */
  public void setColWidthUnits(short units) throws F1Exception {
    this.getLock();

    try {
      this.getBookImpl().setColWidthInTwips(units == 1);
    } finally {
      this.releaseLock();
    }

  }

  /**
   * Requires an editable active cell and applies the formats to the selection's ranges, reached
   * through the same NameExpression cast as in getConditionalFormats.
   */
  public void setConditionalFormats(ConditionalFormat[] formats) throws F1Exception {
    this.getLock();

    try {
      this.checkCellEditable();
      this.getActiveSheet().setConditionalFormats(formats, ((NameExpression) this.getSelectionModel()).ranges);
    } finally {
      this.releaseLock();
    }

  }

  public void setDefaultColWidth(int width) throws F1Exception {
    this.getLock();

    try {
      this.getActionHandler().setDefaultColWidth(width);
    } finally {
      this.releaseLock();
    }

  }

  /**
   * Sets the name and size with style 0.
   */
  public void setDefaultFont(String name, int size) {
    this.applyDefaultFont(name, size, 0);
  }

  public void applyDefaultFont(String name, int size, int style) {
    this.getLock();

    try {
      this.getBookImpl().setDefaultFontStyle(name, size, style);
    } finally {
      this.releaseLock();
    }

  }

  /**
   * Keeps the current size and style; their getters re-enter the lock held here.
   */
  public void setDefaultFontName(String name) {
    this.getLock();

    try {
      this.applyDefaultFont(name, this.getDefaultFontSize(), this.getDefaultFontStyle());
    } finally {
      this.releaseLock();
    }

  }

  /**
   * Keeps the current name and style; only the size changes.
   */
  public void setDefaultFontSize(int size) {
    this.getLock();

    try {
      this.applyDefaultFont(this.getDefaultFontName(), size, this.getDefaultFontStyle());
    } finally {
      this.releaseLock();
    }

  }

  public void setDefaultRowHeight(int height) throws F1Exception {
    this.getLock();
    try {
      this.getActionHandler().setDefaultRowHeight(height, false);
    }
    finally {
      this.releaseLock();
    }

  }

  /**
   * Passes -1 as the height together with the automatic flag.
   */
  public void setDefaultRowHeightAutomatic(boolean automatic) throws F1Exception {
    this.getLock();

    try {
      this.getActionHandler().setDefaultRowHeight(-1, automatic);
    } finally {
      this.releaseLock();
    }

  }

  /**
   * The name is defined relative to the active sheet and active cell.
   */
  public void setDefinedName(String name, String formula) throws F1Exception {
    this.getLock();

    try {
      this.getBookRef().setDefinedName(name, formula, this.getActiveSheet(), this.getActiveRow(), this.getActiveCol());
    } finally {
      this.releaseLock();
    }

  }

  public void setDefinedName(String name, String formula, short flags) throws F1Exception {
    this.getLock();

    try {
      this.getBookRef().setDefinedName(name, formula, this.getActiveSheet(), this.getActiveRow(), this.getActiveCol(), flags);
    } finally {
      this.releaseLock();
    }

  }

  public void setDefinedName(String name, String formula, boolean report, boolean runTime, short valueType) throws F1Exception {
    this.getLock();

    try {
      this.getBookRef().setDefinedName(name, formula, this.getActiveSheet(), this.getActiveRow(), this.getActiveCol(), report, runTime, valueType);
    } finally {
      this.releaseLock();
    }

  }

  /**
   * The Local forms parse the formula with the group's default locale info and call
   * setDefinedNameInternal with null as its first argument.
   */
  public void setDefinedNameLocal(String name, String formula) throws F1Exception {
    this.getLock();

    try {
      this.getBookImpl().setDefinedNameInternal(null, this.getSheetImpl(), this.getActiveRow(), this.getActiveCol(), name, formula, this.getBook().getGroup().getBasicLocaleInfo());
    } finally {
      this.releaseLock();
    }

  }

  public void setDefinedNameLocal(String name, String formula, short flags) throws F1Exception {
    this.getLock();

    try {
      this.getBookImpl().setDefinedNameInternal(null, this.getSheetImpl(), this.getActiveRow(), this.getActiveCol(), name, formula, this.getBook().getGroup().getBasicLocaleInfo(), flags);
    } finally {
      this.releaseLock();
    }

  }

  public void setDefinedNameLocal(String name, String formula, boolean report, boolean runTime, short valueType) throws F1Exception {
    this.getLock();

    try {
      this.getBookImpl().setDefinedNameInternal(null, this.getSheetImpl(), this.getActiveRow(), this.getActiveCol(), name, formula, this.getBook().getGroup().getBasicLocaleInfo(), report, runTime, valueType);
    } finally {
      this.releaseLock();
    }

  }

  public void setEnableProtection(boolean enable) {
    this.getLock();

    try {
      this.getActionHandler().setEnableProtection(enable);
    } finally {
      this.releaseLock();
    }

  }

  public void setEnableProtection(int sheetIndex, boolean enable, String password) throws F1Exception {
    this.getLock();

    try {
      this.checkSheet(sheetIndex).setEnableProtection(enable, password);
    } finally {
      this.releaseLock();
    }

  }

  public void setEnterMovesDown(boolean movesDown) {
    this.getLock();

    try {
      this.getSheetViewInfo().setAllowEdit(movesDown);
    } finally {
      this.releaseLock();
    }

  }

  /**
   * The entry text is normalized through the shared format buffer before the action handler enters
   * it at the cell, parsed with the group's default locale info.
   */
  public void setEntry(int row, int col, String text) throws F1Exception {
    VersionInfo.checkCell(row, col);
    this.getLock();

    try {
      this.getActionHandler().enterValue(this.view, this.getBook().getGroup().getBasicLocaleInfo(), row, col, this.getFormatBuffer().normalizeEntry(text));
    } finally {
      this.releaseLock();
    }

  }

  public void setEntry(String text) throws F1Exception {
    this.getLock();

    try {
      this.checkCellEditable();
      this.getActionHandler().enterValue(this.view, this.getBook().getGroup().getBasicLocaleInfo(), this.getActiveRow(), this.getActiveCol(), this.getFormatBuffer().normalizeEntry(text));
    } finally {
      this.releaseLock();
    }

  }

  /**
   * Writes to the indexed sheet directly instead of through the action handler; checkSheetCell
   * checks the sheet, error 2, and the cell, error 7.
   */
  public void setEntry(int sheetIndex, int row, int col, String text) throws F1Exception {
    this.getLock();

    try {
      ((SheetImpl) checkSheetCell(sheetIndex, row, col)).enterValue(this.view, this.getBook().getGroup().getBasicLocaleInfo(), row, col, this.getFormatBuffer().normalizeEntry(text));
    } finally {
      this.releaseLock();
    }

  }

  public void setEntry(String ref, String text) throws F1Exception {
    this.getLock();

    try {
      this.getActiveSheet().setEntry(ref, text);
    } finally {
      this.releaseLock();
    }

  }

  /**
   * Records the name first, then reads the file only if the name is non-empty and no book of that
   * name is open in the group. An F1Exception from the read is discarded, so the name stays set
   * even when nothing was loaded; an IOException still propagates.
   */
  public void setFileName(String fileName) throws IOException {
    this.getLock();

    try {
      this.fileName = fileName;
      if (fileName != null && fileName.length() > 0 && !this.isFileOpen(fileName)) {
        this.read(fileName);
      }
    } catch (F1Exception e) {
    } finally {
      this.releaseLock();
    }

  }

  /**
   * Keeps the current count and changes only the start.
   */
  public void setFixedCol(int start) throws F1Exception {
    this.setFixedCols(start, this.getFixedCols());
  }

  /**
   * start and count must not be negative and their sum may be at most 32768: start 32760 with
   * count 8 passes, with count 9 it raises error 7.
   */
  public void setFixedCols(int start, int count) throws F1Exception {
    this.getLock();

    try {
      if (start < 0 || count < 0 || start + count > 32768) {
        this.throwError((short) 7);
      }

      this.getSheetViewInfo().setFrozenRowTop(start);
      this.getSheetViewInfo().setFrozenRowCount(count);
    } finally {
      this.releaseLock();
    }

  }

  /**
   * Keeps the current start and changes only the count.
   */
  public void setFixedCols(int count) throws F1Exception {
    this.setFixedCols(this.getFixedCol(), count);
  }

  public void setFixedRow(int start) throws F1Exception {
    this.setFixedRows(start, this.getFixedRows());
  }

  /**
   * Same checks, with a limit of 1073741824 on start + count.
   */
  public void setFixedRows(int start, int count) throws F1Exception {
    this.getLock();

    try {
      if (start < 0 || count < 0 || start + count > 1073741824) {
        this.throwError((short) 7);
      }
      this.getSheetViewInfo().setFrozenColLeft(start);
      this.getSheetViewInfo().setFrozenColCount(count);
    } finally {
      this.releaseLock();
    }

  }

  public void setFixedRows(int count) throws F1Exception {
    this.setFixedRows(this.getFixedRow(), count);
  }

  public void setFormatPaintMode(boolean on) throws F1Exception {
    this.getLock();

    try {
      if (on) {
        this.controller.startFormatPaint();
      } else {
        this.controller.cancelFormatPaint();
      }
    } finally {
      this.releaseLock();
    }

  }

  /**
   * Uses the 536870912 locale info and the action handler; the setFormulaLocal forms use the
   * group's default locale info.
   */
  public void setFormula(int row, int col, String formula) throws F1Exception {
    VersionInfo.checkCell(row, col);
    this.getLock();

    try {
      this.getActionHandler().applyFormula(row, col, false, formula, this.getBook().getGroup().getBasicLocaleInfo(536870912));
    } finally {
      this.releaseLock();
    }

  }

  /**
   * Writes the formula directly to the indexed sheet after checking the cell and the index.
   */
  public void setFormula(int sheetIndex, int row, int col, String formula) throws F1Exception {
    VersionInfo.checkCell(row, col);
    this.getLock();

    try {
      ((SheetImpl) this.checkSheet(sheetIndex)).setFormula(row, col, formula);
    } finally {
      this.releaseLock();
    }

  }

  public void setFormula(String formula) throws F1Exception {
    this.getLock();

    try {
      this.ensureActiveCell();
      this.getActionHandler().applyFormula(this.getActiveRow(), this.getActiveCol(), false, formula, this.getBook().getGroup().getBasicLocaleInfo(536870912));
    } finally {
      this.releaseLock();
    }

  }

  public void setFormulaLocal(int row, int col, String formula) throws F1Exception {
    VersionInfo.checkCell(row, col);
    this.getLock();

    try {
      this.getActionHandler().applyFormula(row, col, false, formula, this.getBook().getGroup().getBasicLocaleInfo());
    } finally {
      this.releaseLock();
    }

  }

  public void setFormulaLocal(int sheetIndex, int row, int col, String formula) throws F1Exception {
    VersionInfo.checkCell(row, col);
    this.getLock();

    try {
      ((SheetImpl) this.checkSheet(sheetIndex)).setFormula(row, col, formula, this.getBook().getGroup().getBasicLocaleInfo());
    } finally {
      this.releaseLock();
    }

  }

  public void setFormulaLocal(String formula) throws F1Exception {
    this.getLock();

    try {
      this.ensureActiveCell();
      this.getActionHandler().applyFormula(this.getActiveRow(), this.getActiveCol(), false, formula, this.getBook().getGroup().getBasicLocaleInfo());
    } finally {
      this.releaseLock();
    }

  }

  public void setGroup(String groupName) throws F1Exception {
    this.getLock();

    try {
      this.getBookRef().setGroupName(groupName);
    } finally {
      this.releaseLock();
    }

  }

  public void setHeaderHeight(int height) throws F1Exception {
    this.getLock();

    try {
      this.getActionHandler().setHeaderHeight(height);
    } finally {
      this.releaseLock();
    }

  }

  public void setHeaderSelection(boolean rows, boolean cols, boolean all) {
    this.getLock();

    try {
      this.getSelectionModel().setFlags(rows, cols, all);
    } finally {
      this.releaseLock();
    }

  }

  public void setHeaderWidth(int width) throws F1Exception {
    this.getLock();

    try {
      this.getActionHandler().setHeaderWidth(width);
    } finally {
      this.releaseLock();
    }

  }

  public void setIterationEnabled(boolean enabled) {
    this.getLock();

    try {
      this.getBookRef().setIterationEnabled(enabled);
    } finally {
      this.releaseLock();
    }

  }

  public void setIterationMax(int max) {
    this.getLock();

    try {
      this.getBookRef().setIterationMax(max);
    } finally {
      this.releaseLock();
    }

  }

  public void setIterationMaxChange(double maxChange) {
    this.getLock();

    try {
      this.getBookRef().setIterationMaxChange(maxChange);
    } finally {
      this.releaseLock();
    }

  }

  public void setLeftCol(int col) throws F1Exception {
    VersionInfo.checkCol(col);
    this.getLock();

    try {
      this.view.setLeftCol(col);
    } finally {
      this.releaseLock();
    }

  }

  public void setLogical(int row, int col, boolean value) throws F1Exception {
    VersionInfo.checkCell(row, col);
    this.getLock();

    try {
      this.getActionHandler().setLogical(row, col, value);
    } finally {
      this.releaseLock();
    }

  }

  public void setLogical(int sheetIndex, int row, int col, boolean value) throws F1Exception {
    this.getLock();

    try {
      this.checkSheetCell(sheetIndex, row, col).setLogical(row, col, value);
    } finally {
      this.releaseLock();
    }

  }

  public void setLogical(boolean value) throws F1Exception {
    this.getLock();

    try {
      this.ensureActiveCell();
      this.getActionHandler().setLogical(this.getActiveRow(), this.getActiveCol(), value);
    } finally {
      this.releaseLock();
    }

  }

  public void setLotusEvaluation(boolean on) {
    this.getLock();

    try {
      this.getActiveSheet().setLotusEvaluation(on);
    } finally {
      this.releaseLock();
    }

  }

  /**
   * The bounds are checked before locking, with getMinCol taking the lock for its own read; col
   * must lie between the current minimum and SheetImpl.MAX_COL, otherwise error 2.
   */
  public void setMaxCol(int col) throws F1Exception {
    if (col < this.getMinCol() || col > SheetImpl.MAX_COL) {
      this.throwError((short) 2);
    }
    this.getLock();

    try {
      this.getSheetViewInfo().setMaxRow(col);
    } finally {
      this.releaseLock();
    }
  }

  /**
   * Same rule as setMaxCol, against the current minimum row and SheetImpl.MAX_ROW.
   */
  public void setMaxRow(int row) throws F1Exception {
    if (row < this.getMinRow() || row > SheetImpl.MAX_ROW) {
      this.throwError((short) 2);
    }
    this.getLock();

    try {
      this.getSheetViewInfo().setMaxCol(row);
    } finally {
      this.releaseLock();
    }
  }

  public void setMinCol(int start) throws F1Exception {
    VersionInfo.checkCol(start);
    this.getLock();

    try {
      this.getSheetViewInfo().setScrollRow(start);
    } finally {
      this.releaseLock();
    }

  }

  public void setMinRow(int start) throws F1Exception {
    VersionInfo.checkRow(start);
    this.getLock();

    try {
      this.getSheetViewInfo().setScrollCol(start);
    } finally {
      this.releaseLock();
    }

  }

  /**
   * Accepts what isValidMode allows, mode 0 or a valid object type; anything else raises error 2.
   */
  public void setMode(short mode) throws F1Exception {
    this.getLock();

    try {
      if (this.isValidMode(mode)) {
        this.controller.setMode(mode);
      } else {
        this.throwError((short) 2);
      }
    } finally {
      this.releaseLock();
    }

  }

  public void setNumber(int row, int col, double value) throws F1Exception {
    VersionInfo.checkCell(row, col);
    this.getLock();

    try {
      this.getActionHandler().setNumber(row, col, value);
    } finally {
      this.releaseLock();
    }

  }

  public void setNumber(int sheetIndex, int row, int col, double value) throws F1Exception {
    this.getLock();

    try {
      this.checkSheetCell(sheetIndex, row, col).setNumber(row, col, value);
    } finally {
      this.releaseLock();
    }

  }

  public void setNumber(double value) throws F1Exception {
    this.getLock();

    try {
      this.ensureActiveCell();
      this.getActionHandler().setNumber(this.getActiveRow(), this.getActiveCol(), value);
    } finally {
      this.releaseLock();
    }

  }

  public void setNumSheets(int count) throws F1Exception {
    this.getLock();

    try {
      this.getBookRef().setNumSheets(count);
    } finally {
      this.releaseLock();
    }

  }

  /**
   * index is offset by 8 before it is used as the palette index, so index = 0 writes palette slot
   * 8.
   */
  public void setPaletteRGB(int index, int red, int green, int blue) throws F1Exception {
    this.getLock();

    try {
      this.getBookImpl().getPalette().setColor(8 + index, red, green, blue);
    } finally {
      this.releaseLock();
    }

  }

  public void setPaletteRGB(int index, int rgb) throws F1Exception {
    this.getLock();

    try {
      // rgb is a packed 0xRRGGBB value. For 0x336699 this gives red 0x33, green 0x66 and
      // blue 0x99, and bits above bit 23 are ignored.
      this.getBookImpl().getPalette().setColor(8 + index, rgb >> 16 & 255, rgb >> 8 & 255, rgb & 255);
    } finally {
      this.releaseLock();
    }

  }

  /**
   * Only modes 0 and 1 are accepted; 2 raises error 2 before locking.
   */
  public void setPolyEditMode(short mode) throws F1Exception {
    if (mode != 0 && mode != 1) {
      this.throwError((short) 2);
    }
    this.getLock();

    try {
      this.controller.setPolyEditMode(mode);
    } finally {
      this.releaseLock();
    }
  }

  public void setPrecisionAsDisplayed(boolean enabled) {
    this.getLock();

    try {
      this.getBookRef().setPrecisionAsDisplayed(enabled);
    } finally {
      this.releaseLock();
    }

  }

  public void setPrintArea(String printArea) throws F1Exception {
    this.getLock();

    try {
      this.getBookImpl().setRowRef(this.getSheetImpl(), printArea, this.getBook().getGroup().getBasicLocaleInfo(536870912));
    } finally {
      this.releaseLock();
    }

  }

  public void setPrintAreaLocal(String printArea) throws F1Exception {
    this.getLock();

    try {
      this.getBookImpl().setRowRef(this.getSheetImpl(), printArea, this.getBook().getGroup().getBasicLocaleInfo());
    } finally {
      this.releaseLock();
    }

  }

  /**
   * Builds a comma-separated list of absolute references from the selected ranges in the cleared
   * format buffer, skipping empty ranges, and stores it through setPrintArea(String).
   */
  public void setPrintArea() throws F1Exception {
    this.getLock();

    try {
      TextBuffer buffer = this.getFormatBuffer();

      for (int i = 0; i < this.getSelectionModel().getRangeCount(); ++i) {
        CellRange range = this.getSelectionModel().getRange(i);
        if (!range.isEmpty()) {
          // The comma goes in only once the buffer already holds text, so the list has separators
          // only between entries.
          if (buffer.length > 0) {
            buffer.append(',');
          }

          VersionInfo.appendCellRef(range.getLeft(), range.getTop(), true, true, buffer);
          buffer.append(':');
          VersionInfo.appendCellRef(range.getRight(), range.getBottom(), true, true, buffer);
        }
      }

      this.setPrintArea(buffer.toString());
    } finally {
      this.releaseLock();
    }

  }

  public void setPrintBottomMargin(double margin) {
    this.getLock();

    try {
      this.getPageSetup().setBottomMargin(margin);
    } finally {
      this.releaseLock();
    }

  }

  public void setPrintColHeading(boolean colHeading) {
    this.getLock();
    try {
      this.getPageSetup().setPrintGridLines(colHeading);
    }
    finally {
      this.releaseLock();
    }
  }

  public void setPrintFooter(String footer) {
    this.getLock();

    try {
      this.getPageSetup().setFooter(footer);
    } finally {
      this.releaseLock();
    }

  }

  public void setPrintFooterMargin(double margin) {
    this.getLock();

    try {
      this.getPageSetup().setFooterMargin(margin);
    } finally {
      this.releaseLock();
    }

  }

  public void setPrintGridLines(boolean gridLines) {
    this.getLock();
    try {
      this.getPageSetup().setHeaderFooterEnabled(gridLines);
    }
    finally {
      this.releaseLock();
    }
  }

  public void setPrintHCenter(boolean hCenter) {
    this.getLock();

    try {
      this.getPageSetup().setHCenter(hCenter);
    } finally {
      this.releaseLock();
    }

  }

  public void setPrintHeader(String header) {
    this.getLock();
    try {
      this.getPageSetup().setHeader(header);
    }
    finally {
      this.releaseLock();
    }
  }

  public void setPrintHeaderMargin(double margin) {
    this.getLock();

    try {
      this.getPageSetup().setHeaderMargin(margin);
    } finally {
      this.releaseLock();
    }

  }

  public void setPrintLandscape(boolean landscape) {
    this.getLock();

    try {
      this.getPageSetup().setLandscape(landscape);
    } finally {
      this.releaseLock();
    }

  }

  public void setPrintLeftMargin(double margin) {
    this.getLock();

    try {
      this.getPageSetup().setLeftMargin(margin);
    } finally {
      this.releaseLock();
    }

  }

  transient View v;

  /**
   * The same Controller as controller, assigned together in initViews; startEdit calls it.
   */
  transient Controller f1JController;

  transient String title;

  transient CellRange workRange = new CellRange();

  private int savedRow = -1;

  private int savedCol = -1;

  public void setPrintLeftToRight(boolean leftToRight)
  {
    getLock();
    try {
      getPageSetup().setLeftToRight(leftToRight);
    } finally {
      releaseLock();
    }
  }

  public void setPrintNoColor(boolean noColor)
  {
    getLock();
    try {
      getPageSetup().setNoColor(noColor);
    } finally {
      releaseLock();
    }
  }

  public void setPrintNumberOfCopies(int copies)
  {
    getLock();
    try {
      getPageSetup().setNumberOfCopies(copies);
    } finally {
      releaseLock();
    }
  }

  public void setPrintPaperSize(short paperSize)
    throws F1Exception
  {
    getLock();
    try {
      getPageSetup().setPaperSize(paperSize);
    } finally {
      releaseLock();
    }
  }

  public void setPrintPaperSize(int width, int height)
    throws F1Exception
  {
    getLock();

    try {
      getPageSetup().setPaperSize(width, height);
    } finally {
      releaseLock();
    }
  }

  public void setPrintRightMargin(double margin)
  {
    getLock();

    try {
      getPageSetup().setRightMargin(margin);
    } finally {
      releaseLock();
    }
  }

  public void setPrintRowHeading(boolean rowHeading)
  {
    getLock();
    try {
      getPageSetup().setRowHeading(rowHeading);
    } finally {
      releaseLock();
    }
  }

  /**
   * The scale must lie between 10 and 400 percent inclusive; 5 or 401 raises error 2 before
   * locking.
   */
  public void setPrintScale(int scale)
    throws F1Exception
  {
    if (scale < 10 || scale > 400) {
      raiseError((short) 2);
    }

    getLock();

    try {
      getPageSetup().setScale(scale);
    } finally {
      releaseLock();
    }
  }

  /**
   * Page counts are checked only when fitToPage is true: scale 100 with fitToPage false and vPages
   * 0 passes, while fitToPage true with vPages 0 raises error 2. All four values are then stored.
   */
  public void setPrintScale(int scale, boolean fitToPage, int vPages, int hPages)
    throws F1Exception
  {
    if (scale < 10 || scale > 400 || (fitToPage && (vPages < 1 || hPages < 1))) {
      raiseError((short) 2);
    }

    getLock();
    try {
      getPageSetup().setScale(scale);
      getPageSetup().setFitToPage(fitToPage);
      getPageSetup().setFitVPages(vPages);
      getPageSetup().setFitHPages(hPages);
    } finally {
      releaseLock();
    }
  }

  public void setPrintScaleFitHPages(int hPages)
    throws F1Exception
  {
    // At least one page is required; 0 raises error 2 before locking.
    if (hPages < 1) {
      raiseError((short) 2);
    }

    getLock();
    try {
      getPageSetup().setFitHPages(hPages);
    } finally {
      releaseLock();
    }
  }

  public void setPrintScaleFitToPage(boolean fitToPage)
  {
    getLock();

    try {
      getPageSetup().setFitToPage(fitToPage);
    } finally {
      releaseLock();
    }
  }

  public void setPrintScaleFitVPages(int vPages)
    throws F1Exception
  {
    if (vPages < 1) {
      raiseError((short) 2);
    }

    getLock();
    try {
      getPageSetup().setFitVPages(vPages);
    } finally {
      releaseLock();
    }
  }

  public void setPrintTitles(String titles)
    throws F1Exception
  {
    getLock();

    try {
      getBookImpl().setColRef(getSheetImpl(), titles,
                     getBook().getGroup().getBasicLocaleInfo(536870912));
    } finally {
      releaseLock();
    }
  }

  public void setPrintTitlesLocal(String titles)
    throws F1Exception
  {
    getLock();

    try {
      getBookImpl().setColRef(getSheetImpl(), titles,
                     getBook().getGroup().getBasicLocaleInfo());
    } finally {
      releaseLock();
    }
  }

  /**
   * Builds a comma-separated list of absolute references from the qualifying selected ranges in
   * the cleared format buffer and stores it through setPrintTitles(String).
   */
  public void setPrintTitles()
    throws F1Exception
  {
    getLock();

    try {
      TextBuffer buffer = getFormatBuffer();
      for (int index = 0; index < getSelectionModel().getRangeCount(); ++index) {
        CellRange range = getSelectionModel().getRange(index);

        // Example: a range of whole rows qualifies; a range that is both, the whole sheet, or
        // neither, an ordinary block, is left out.
        boolean entireRows = range.isEntireRows();
        boolean entireCols = range.isEntireCols();

        // only ranges spanning whole rows or whole columns, not both
        if ((entireRows || entireCols) && entireRows != entireCols) {
          if (buffer.length > 0) {
            buffer.append(',');
          }

          VersionInfo.appendCellRef(range.getRow1(), range.getCol1(), true, true, buffer);
          buffer.append(':');
          VersionInfo.appendCellRef(range.getRow2(), range.getCol2(), true, true, buffer);
        }
      }

      setPrintTitles(buffer.toString());
    } finally {
      releaseLock();
    }
  }

  public void setPrintTopMargin(double margin)
  {
    getLock();

    try {
      getPageSetup().setTopMargin(margin);
    } finally {
      releaseLock();
    }
  }

  public void setPrintVCenter(boolean vCenter)
  {
    getLock();

    try {
      getPageSetup().setVCenter(vCenter);
    } finally {
      releaseLock();
    }
  }

  public void setRepaint(boolean repaint)
  {
    getLock();

    try {
      view.setRepaint(repaint);
    } finally {
      releaseLock();
    }
  }

  public void setRightToLeft(boolean rightToLeft)
  {
    getLock();

    try {
      getSheetViewInfo().setRightToLeft(rightToLeft);
    } finally {
      releaseLock();
    }
  }

  /**
   * A selection is required. With row -1 the anchor is row 0 of the first range's first column and
   * toScroll is true; any other row is checked and becomes the active row on the current column.
   */
  public void setRow(int row)
    throws F1Exception
  {
    getLock();

    try {
      prepareRowSelection();

      if (row == -1) {
        // select the whole columns of the current selection
        CellRange range = getSelectionModel().getRange(0);
        applySelection(0, range.getCol1(), 1073741823, range.getCol2(), 0,
                 range.getCol1(), true);
      } else {
        VersionInfo.checkRow(row);
        setActiveCell(row, getActiveCol());
      }
    } finally {
      releaseLock();
    }
  }

  public void setRowHeaderSelected(boolean selected)
  {
    getLock();

    try {
      getSelectionModel().setRowHeaderSelected(selected);
    } finally {
      releaseLock();
    }
  }

  /**
   * height, defaultHeight and automatic go unchanged to the action handler after the row span is
   * checked.
   */
  public void setRowHeight(int row1, int row2, int height,
               boolean defaultHeight, boolean automatic)
    throws F1Exception
  {
    VersionInfo.checkRows(row1, row2);
    getLock();
    try {
      getActionHandler().setRowHeight(row1, row2, height, defaultHeight, automatic);
    } finally {
      releaseLock();
    }
  }

  public void setRowHeight(int row, int height)
    throws F1Exception
  {
    setRowHeight(row, row, height, false, false);
  }

  /**
   * Marks the book modified, then delegates to the view's setRowHeightAuto with false as its last
   * argument.
   */
  public void setRowHeightAuto(int row1, int col1, int row2,
                 int col2, boolean keepDefault)
    throws F1Exception
  {
    getLock();

    try {
      getBookImpl().setModified(true);
      view.setRowHeightAuto(row1, col1, row2, col2, keepDefault, false);
    } finally {
      releaseLock();
    }
  }

  /**
   * Passes -1 as the height with the automatic flag, for a single row.
   */
  public void setRowHeightAutomatic(int row, boolean automatic)
    throws F1Exception
  {
    setRowHeight(row, row, -1, false, automatic);
  }

  public void setRowHidden(int row1, int row2, boolean hidden)
    throws F1Exception
  {
    VersionInfo.checkRows(row1, row2);
    getLock();
    try {
      getActionHandler().setRowHidden(row1, row2, hidden);
    } finally {
      releaseLock();
    }
  }

  public void setRowHidden(int row, boolean hidden)
    throws F1Exception
  {
    setRowHidden(row, row, hidden);
  }

  public void setRowMode(boolean rowMode)
  {
    getLock();
    try {
      getSheetViewInfo().setRowMode(rowMode);
    } finally {
      releaseLock();
    }
  }

  public void setRowOutlineLevel(int row1, int row2, int level,
                   boolean collapsed)
    throws F1Exception
  {
    VersionInfo.checkRows(row1, row2);
    VersionInfo.checkOutlineLevel(level, collapsed);
    getLock();

    try {
      getActiveSheet().setRowOutlineLevel(row1, row2, level, collapsed);
    } finally {
      releaseLock();
    }
  }

  public void setRowSummaryBeforeDetail(boolean summaryFirst)
  {
    getLock();

    try {
      getSheetImpl().setRowSummaryFirst(summaryFirst);
    } finally {
      releaseLock();
    }
  }

  /**
   * Text longer than 255 characters raises error 25 before locking; null passes.
   */
  public void setRowText(int row, String text)
    throws F1Exception
  {
    VersionInfo.checkRow(row);

    if (text != null && text.length() > 255) {
      raiseError((short) 25);
    }

    getLock();
    try {
      getActionHandler().setRowText(row, text);
    } finally {
      releaseLock();
    }
  }

  public void setScrollToLastRC(boolean scroll)
  {
    getLock();

    try {
      getBookViewInfo().setScrollToLastRC(scroll);
    } finally {
      releaseLock();
    }
  }

  /**
   * Only rangeRef's row and column bounds are used; they go through setSelection(int, int, int,
   * int), which checks them.
   */
  public void setSelection(RangeRef rangeRef)
    throws F1Exception
  {
    getLock();

    try {
      setSelection(rangeRef.getRow1(), rangeRef.getCol1(),
             rangeRef.getRow2(), rangeRef.getCol2());
    } finally {
      releaseLock();
    }
  }

  public void setSelection(String selection)
    throws F1Exception
  {
    getLock();

    try {
      view.setSelection(selection, getBook().getGroup().getBasicLocaleInfo(536870912));
    } finally {
      releaseLock();
    }
  }

  /**
   * The anchor and active cell are the top-left corner (row1, col1), and toScroll is true.
   */
  public void setSelection(int row1, int col1, int row2,
               int col2)
    throws F1Exception
  {
    VersionInfo.checkRange(row1, col1, row2, col2);
    getLock();

    try {
      applySelection(row1, col1, row2, col2, row1, col1,
               true);
    } finally {
      releaseLock();
    }
  }

  public void setSelection(GRObject grObject)
  {
    getLock();

    try {
      getSelectionModel().select(grObject);
    } finally {
      releaseLock();
    }
  }

  public void setSelectionLocal(String selection)
    throws F1Exception
  {
    getLock();

    try {
      view.setSelection(selection, getBook().getGroup().getBasicLocaleInfo());
    } finally {
      releaseLock();
    }
  }

  /**
   * Moves the end column of the first range and keeps its rows. If col lies left of the start, the
   * start moves too: start 5 with col 3 selects columns 3 to 3.
   */
  public void setSelEndCol(int col)
    throws F1Exception
  {
    VersionInfo.checkCol(col);
    getLock();
    try {
      prepareColSelection();

      CellRange range = getSelectionModel().getRange(0);
      int startCol = range.getCol1();
      setSelection(range.getRow1(),
             startCol > col ? col : startCol,
             range.getRow2(), col);
    } finally {
      releaseLock();
    }
  }

  /**
   * Example: start row 10 with row 4 selects rows 4 to 4; with row 20 it selects rows 10 to 20.
   */
  public void setSelEndRow(int row)
    throws F1Exception
  {
    VersionInfo.checkRow(row);
    getLock();

    try {
      prepareColSelection();

      CellRange range = getSelectionModel().getRange(0);
      int startRow = range.getRow1();
      setSelection(startRow > row ? row : startRow,
             range.getCol1(), row, range.getCol2());
    } finally {
      releaseLock();
    }
  }

  /**
   * If col lies past the end, the end moves too: end 6 with col 8 selects columns 8 to 8.
   */
  public void setSelStartCol(int col)
    throws F1Exception
  {
    VersionInfo.checkCol(col);
    getLock();
    try {
      prepareColSelection();

      CellRange range = getSelectionModel().getRange(0);
      int endCol = range.getCol2();
      setSelection(range.getRow1(),
             col, range.getRow2(), endCol < col ? col : endCol);
    } finally {
      releaseLock();
    }
  }

  /**
   * Example: end row 12 with row 15 selects rows 15 to 15; with row 3 it selects rows 3 to 12.
   */
  public void setSelStartRow(int row)
    throws F1Exception
  {
    VersionInfo.checkRow(row);
    getLock();

    try {
      prepareColSelection();

      CellRange range = getSelectionModel().getRange(0);
      int endRow = range.getRow2();
      setSelection(row,
             range.getCol1(), endRow < row ? row : endRow,
             range.getCol2());
    } finally {
      releaseLock();
    }
  }

  /**
   * Validates the index and makes that sheet the view's active sheet.
   */
  public void setSheet(int sheetIndex)
    throws F1Exception
  {
    getLock();

    try {
      view.setSheet(checkSheet(sheetIndex));
    } finally {
      releaseLock();
    }
  }

  public void setSheetName(int sheetIndex, String name)
    throws F1Exception
  {
    getLock();

    try {
      checkSheet(sheetIndex).setName(name);
    } finally {
      releaseLock();
    }
  }

  public void setSheetSelected(int sheetIndex, boolean selected)
    throws F1Exception
  {
    getLock();

    try {
      getBookViewInfo().setSheetSelected(sheetIndex, selected);
    } finally {
      releaseLock();
    }
  }

  public void setShowColHeading(boolean show)
  {
    getLock();

    try {
      getSheetViewInfo().setShowColHeading(show);
    } finally {
      releaseLock();
    }
  }

  public void setShowEditBar(boolean show)
  {
    getLock();

    try {
      getBookViewInfo().setShowEditBar(show);
    } finally {
      releaseLock();
    }
  }

  public void setShowEditBarCellRef(boolean show)
  {
    getLock();

    try {
      getBookViewInfo().setShowEditBarCellRef(show);
    } finally {
      releaseLock();
    }
  }

  public void setShowFlatHeaders(boolean show)
  {
    getLock();

    try {
      getSheetViewInfo().setShowFlatHeaders(show);
    } finally {
      releaseLock();
    }
  }

  public void setShowFormulas(boolean show)
  {
    getLock();

    try {
      getSheetViewInfo().setShowFormulas(show);
    } finally {
      releaseLock();
    }
  }

  public void setShowGridLines(boolean show)
  {
    getLock();

    try {
      getSheetViewInfo().setShowGridLines(show);
    } finally {
      releaseLock();
    }
  }

  /**
   * mode is checked by checkShowOption before locking.
   */
  public void setShowHScrollBar(short mode)
    throws F1Exception
  {
    VersionInfo.checkShowOption(mode);
    getLock();
    try {
      getSheetViewInfo().setShowHScrollBar(mode);
    } finally {
      releaseLock();
    }
  }

  public void setShowOutlines(boolean show)
  {
    getLock();
    try {
      getSheetViewInfo().setShowOutlines(show);
    } finally {
      releaseLock();
    }
  }

  public void setShowRowHeading(boolean show)
  {
    getLock();

    try {
      getSheetViewInfo().setShowRowHeading(show);
    } finally {
      releaseLock();
    }
  }

  public void setShowSelections(short mode)
    throws F1Exception
  {
    VersionInfo.checkShowOption(mode);
    getLock();

    try {
      getSheetViewInfo().setShowSelections(mode);
    } finally {
      releaseLock();
    }
  }

  public void setShowTabs(short mode)
    throws F1Exception
  {
    VersionInfo.checkShowOption(mode);
    getLock();

    try {
      getBookViewInfo().setShowTabs(mode);
    } finally {
      releaseLock();
    }
  }

  public void setShowTypeMarkers(boolean show)
  {
    getLock();

    try {
      getBookViewInfo().setShowTypeMarkers(show);
    } finally {
      releaseLock();
    }
  }

  public void setShowVScrollBar(short mode)
    throws F1Exception
  {
    VersionInfo.checkShowOption(mode);
    getLock();
    try {
      getSheetViewInfo().setShowVScrollBar(mode);
    } finally {
      releaseLock();
    }
  }

  public void setShowZeroValues(boolean show)
  {
    getLock();

    try {
      getSheetViewInfo().setShowZeroValues(show);
    } finally {
      releaseLock();
    }
  }

  /**
   * Pastes text starting at (row, col) of the active sheet. The RangeRef built here is handed to
   * pasteTabbedText and then returned, so the caller gets the same object the paste used;
   * applyTabbedText selects it.
   */
  public RangeRef setTabbedText(int row, int col, boolean valuesOnly,
                  String text)
    throws F1Exception
  {
    VersionInfo.checkCell(row, col);
    getLock();

    try {
      SheetImpl sheet = getSheetImpl();
      RangeRef range = new RangeRef(row, col, sheet);
      sheet.pasteTabbedText(text, range, valuesOnly);

      return range;
    } finally {
      releaseLock();
    }
  }

  /**
   * sheetAt checks the sheet index, error 2, and the cell bounds, error 7, and the text is written
   * directly to that sheet.
   */
  public void setText(int sheetIndex, int row, int col,
            String text)
    throws F1Exception
  {
    getLock();

    try {
      sheetAt(sheetIndex, row, col).setText(row, col, text);
    } finally {
      releaseLock();
    }
  }

  public void setText(int row, int col, String text)
    throws F1Exception
  {
    VersionInfo.checkCell(row, col);
    getLock();

    try {
      getActionHandler().setText(row, col, text);
    } finally {
      releaseLock();
    }
  }

  public void setTextSelection(int start, int end)
    throws F1Exception
  {
    getLock();

    try {
      view.setTextSelection(start, end);
    } finally {
      releaseLock();
    }
  }

  public void setTopLeftHeaderSelected(boolean selected)
  {
    getLock();

    try {
      getSelectionModel().setTopLeftHeaderSelected(selected);
    } finally {
      releaseLock();
    }
  }

  /**
   * Same 255-character limit as setRowText, checked before locking.
   */
  public void setTopLeftText(String text)
    throws F1Exception
  {
    if (text != null && text.length() > 255) {
      raiseError((short) 25);
    }

    getLock();
    try {
      getActionHandler().setTopLeftText(text);
    } finally {
      releaseLock();
    }
  }

  public void setTopRow(int row)
    throws F1Exception
  {
    VersionInfo.checkRow(row);
    getLock();
    try {
      view.setTopRow(row);
    } finally {
      releaseLock();
    }
  }

  /**
   * The scale must lie between 10 and 400 inclusive, as for setPrintScale.
   */
  public void setViewScale(int scale)
    throws F1Exception
  {
    if (scale < 10 || scale > 400) {
      raiseError((short) 2);
    }

    getLock();
    try {
      getSheetViewInfo().setViewScale(scale);
      ActionHandler handler = getActionHandler();
      // The active sheet's scale was set above, so the loop skips that sheet and writes the scale
      // into each other sheet's viewInfo.
      Sheet sheet = getActiveSheet();

      // apply the scale to the other sheets handled together with the active one
      for (handler.startIteration();
          handler.nextSheet();) {
        if (handler.currentSheet != sheet) {
          handler.currentSheet
          .viewInfo.setViewScale(scale);
        }
      }
    } finally {
      releaseLock();
    }
  }

  public void setWorkbookName(String name)
  {
    getLock();

    try {
      getWorkbook().setName(name);
    } finally {
      releaseLock();
    }
  }

  /**
   * Passes the active cell to view.showCell; getRow and getCol raise error 35 when nothing is
   * selected.
   */
  public void showActiveCell()
    throws F1Exception
  {
    getLock();
    try {
      view.showCell(getRow(), getCol());
    } finally {
      releaseLock();
    }
  }

  public void sort(int row1, int col1, int row2,
           int col2, boolean sortByRows, int[] keys)
    throws F1Exception
  {
    VersionInfo.checkRange(row1, col1, row2, col2);
    getLock();
    try {
      getActiveSheet().sort(row1, col1, row2, col2, sortByRows, keys);
    } finally {
      releaseLock();
    }
  }

  /**
   * Sorts with up to three keys, ending the key list at the first zero.
   */
  public void sort3(int row1, int col1, int row2,
            int col2, boolean sortByRows, int key1, int key2,
            int key3)
    throws F1Exception
  {
    VersionInfo.checkRange(row1, col1, row2, col2);
    getLock();

    try {
      // Example: keys 2, 0, 5 give keyCount 1, so only key 2 is used and 5 is ignored; keys 0, 1,
      // 2 give keyCount 0.
      int[] keys = new int[] { key1, key2, key3 };
      int keyCount;

      // keys are used up to the first zero
      for (keyCount = 0;
          keyCount < 3 && keys[keyCount] != 0;
          ++keyCount)
        ;

      getSheetImpl().sortByKeys(row1, col1, row2, col2, sortByRows, keys,
                    keyCount);
    } finally {
      releaseLock();
    }
  }

  /**
   * Starts the edit through f1JController with 0 and null as its last two arguments.
   */
  public void startEdit(boolean clear, boolean inCell, boolean arrowsExit)
  {
    getLock();

    try {
      f1JController.startEdit(clear, inCell, arrowsExit, 0, null);
    } finally {
      releaseLock();
    }
  }

  public void swapWorkbooks(BookModel model)
  {
  }

  public void transactCommit()
    throws F1Exception
  {
    getLock();

    try {
      getBookImpl().undoBook();
    } finally {
      releaseLock();
    }
  }

  public void transactRollback()
    throws F1Exception
  {
    getLock();

    try {
      getBookImpl().applyUndoBook();
    } finally {
      releaseLock();
    }
  }

  /**
   * Saves the view info before pushBookStack.
   */
  public void transactStart()
    throws F1Exception
  {
    getLock();
    try {
      saveViewInfo();
      getBookImpl().pushBookStack();
    } finally {
      releaseLock();
    }
  }

  public int twipsToCharWidth(int twips)
    throws F1Exception
  {
    getLock();

    try {
      return getBookImpl().convertColWidth(twips,
                    false);
    } finally {
      releaseLock();
    }
  }

  /**
   * Converts a point in twips to the row and column under it through the view.
   */
  public CellRef twipsToRC(int x, int y)
  {
    getLock();

    try {
      CellPoint point = new CellPoint();
      view.twipsToRC(x, y, point);

      return new CellRef(point.getRow(),
                     point.getCol());
    } finally {
      releaseLock();
    }
  }

  public void write(String path, int sheet1, int row1,
            int col1, int sheet2, int row2,
            int col2, short fileType)
    throws IOException, F1Exception
  {
    write(path, sheet1, row1, col1, sheet2, row2, col2,
        new WriteParams(fileType));
  }

  /**
   * Opens the file, writes the block, and closes it. If the write or the close throws, the stream
   * is still non-null in the finally block, so it is closed and deleteFile is called with the
   * path.
   */
  public void write(String path, int sheet1, int row1,
            int col1, int sheet2, int row2,
            int col2, WriteParams writeParams)
    throws IOException, F1Exception
  {
    FileOutputStream stream = new FileOutputStream(path);

    try {
      write(stream, sheet1, row1, col1, sheet2, row2, col2,
          writeParams);
      stream.close();
      stream = null;
    } finally {
      // a stream still open here means the write failed
      if (stream != null) {
        stream.close();

        BookModelImpl.deleteFile(path);
      }
    }
  }

  public void write(String path, short fileType)
    throws IOException, F1Exception
  {
    write(path, new WriteParams(fileType));
  }

  /**
   * Writes the whole book; validateFileType checks the file type before locking.
   */
  public void write(String path, WriteParams writeParams)
    throws IOException, F1Exception
  {
    validateFileType(writeParams.fileType);
    getLock();

    try {
      getWorkbook()
      .write(getActiveSheet(), path, writeParams);
    } finally {
      releaseLock();
    }
  }

  public void write(OutputStream outputStream, short fileType)
    throws IOException, F1Exception
  {
    write(outputStream, new WriteParams(fileType));
  }

  public void write(OutputStream outputStream,
            WriteParams writeParams)
    throws IOException, F1Exception
  {
    validateFileType(writeParams.fileType);
    getLock();
    try {
      getWorkbook()
      .write(getActiveSheet(), outputStream,
           writeParams);
    } finally {
      releaseLock();
    }
  }

  public void write(OutputStream outputStream, int sheet1,
            int row1, int col1, int sheet2,
            int row2, int col2, short fileType)
    throws IOException, F1Exception
  {
    write(outputStream, sheet1, row1, col1, sheet2, row2, col2,
        new WriteParams(fileType));
  }

  /**
   * Writes text from the same cell block of each sheet from sheet1 to sheet2 inclusive. Only types
   * 3, 6, 15 and 16 are accepted, and 6 and 16 write formatted text.
   */
  public void write(OutputStream outputStream, int sheet1,
            int row1, int col1, int sheet2,
            int row2, int col2,
            WriteParams writeParams)
    throws IOException, F1Exception
  {
    if (writeParams.fileType != 3
    && writeParams.fileType != 6 && writeParams.fileType != 15
    && writeParams.fileType != 16) {
      raiseError((short) 2);
    }

    boolean formatted = writeParams.fileType == 6
              || writeParams.fileType == 16;
    // For types 3 and 6 the code page goes through unchanged, 0 included.
    int codePage = writeParams.codePage;

    // types 15 and 16 accept only code pages 1200 and 1201, defaulting to 1200
    if (writeParams.fileType == 15
        || writeParams.fileType == 16) {
      if (codePage == 0) {
        // Example: code page 0 becomes 1200, 1201 stays as it is, and 1252 raises error 2.
        codePage = 1200;
      } else if (codePage != 1200
             && codePage != 1201) {
        raiseError((short) 2);
      }
    }

    VersionInfo.checkRange(row1, col1, row2, col2);
    getLock();
    try {
      checkSheetRange(sheet1, sheet2);

      DataWriter writer = new DataWriter(outputStream);

      // Each sheet is cast to SheetImpl and writes the same row and column bounds to the shared
      // writer.
      for (int sheetIndex = sheet1; sheetIndex <= sheet2; ++sheetIndex) {
        ((SheetImpl)getWorkbook().getSheet(sheetIndex))
        .writeTabbedText(row1, col1, row2, col2, formatted, writer,
              null, (short)codePage);
      }
    } catch (IOException ioException) {
      throw ioException;
    } catch (F1Exception f1Exception) {
      throw f1Exception;
    } catch (Exception exception) {
      // Any other exception is rethrown as an IOException carrying only its message, so callers
      // see just the two declared types.
      throw new IOException(exception.getMessage());
    } finally {
      releaseLock();
    }
  }

  public byte[] writeToBlob()
    throws IOException, F1Exception
  {
    return writeToBlob(new WriteParams());
  }

  /**
   * No validateFileType call is made here, unlike write(String, WriteParams).
   */
  public byte[] writeToBlob(WriteParams writeParams)
    throws IOException, F1Exception
  {
    getLock();
    try {
      return getWorkbook()
             .writeToBlob(getActiveSheet(), writeParams);
    } finally {
      releaseLock();
    }
  }

  public void writeURL(String url, short fileType)
    throws MalformedURLException, IOException,
    F1Exception
  {
    writeURL(url, new WriteParams(fileType));
  }

  public void writeURL(String url,
             WriteParams writeParams)
    throws MalformedURLException, IOException,
    F1Exception
  {
    validateFileType(writeParams.fileType);
    getLock();
    try {
      getBookImpl().writeURL(getActiveSheet(), url,
                   writeParams);
    } finally {
      releaseLock();
    }
  }

  public void writeURL(String host, int port, String path,
             String fileName, short fileType)
    throws MalformedURLException, IOException,
    F1Exception
  {
    writeURL(host, port, path, fileName, new WriteParams(fileType));
  }

  public void writeURL(String host, int port, String path,
             String fileName,
             WriteParams writeParams)
    throws MalformedURLException, IOException,
    F1Exception
  {
    validateFileType(writeParams.fileType);
    getLock();
    try {
      getBookImpl().writeURL(getActiveSheet(), host, port,
                   path, fileName, writeParams);
    } finally {
      releaseLock();
    }
  }

  public void writeURL(URL url, short fileType)
    throws IOException, F1Exception
  {
    writeURL(url, new WriteParams(fileType));
  }

  public void writeURL(URL url,
             WriteParams writeParams)
    throws IOException, F1Exception
  {
    validateFileType(writeParams.fileType);
    getLock();
    try {
      getBookImpl().writeURL(getActiveSheet(), url,
                   writeParams);
    } finally {
      releaseLock();
    }
  }

  public void writeURL(String url, int sheet1, int row1,
             int col1, int sheet2, int row2,
             int col2, short fileType)
    throws MalformedURLException, IOException,
    F1Exception
  {
    writeURL(url, sheet1, row1, col1, sheet2, row2, col2,
         new WriteParams(fileType));
  }

  public void writeURL(String url, int sheet1, int row1,
             int col1, int sheet2, int row2,
             int col2,
             WriteParams writeParams)
    throws MalformedURLException, IOException,
    F1Exception
  {
    // Builds a servlet URL on the target's protocol and host whose path is
    // /servlet/f1j_writeurl?file= followed by the target's file part, and writes through it.
    URL target = new URL(url);
    URL servletUrl = new URL(target.getProtocol(),
                    target.getHost(),
                    "/servlet/f1j_writeurl?file=" +
                    target.getFile());

    writeWith(new UrlSink(servletUrl), row1, col1,
          row2, col2, sheet1, sheet2, writeParams);
    // The working path is set only after writeWith returns, so a failed write leaves it unchanged.
    getBookImpl()
    .setWorkingPath(servletUrl.toString()
                .substring(0, servletUrl.toString()
                       .lastIndexOf('/')));
  }

  // Write Item methods
  /**
   * Writes the current book to a file at the specified url.
   *
   * @param host      the host name
   * @param port      the port number
   * @param cgi       the cgi program used in serving the file
   * @param file      the file name plus any options.
   * @param type      the file type
   * @exception java.net.MalformedURLException - if the url is malformed
   * @exception java.io.IOException - if there was a problem writing
   * @exception F1Exception - if there was a problem with the method arguments
   */
  public void writeURL(String host, int port, String cgi, String file,
      int row1, int col1, int row2, int col2, int sheet1, int sheet2, short type)
      throws MalformedURLException, IOException, F1Exception {
    writeURL(host, port, cgi, file, row1, col1, row2, col2, sheet1, sheet2, new WriteParams(type));
  }

  /**
   * Writes the current book to a file at the specified url.
   *
   * @param host      the host name
   * @param port      the port number
   * @param cgi       the cgi program used in serving the file
   * @param file      the file name plus any options.
   * @param writeParams    the write parameters.
   * @exception java.net.MalformedURLException - if the url is malformed
   * @exception java.io.IOException - if there was a problem writing
   * @exception F1Exception - if there was a problem with the method arguments
   */
  public void writeURL(String host, int port, String cgi, String file,
      int row1, int col1, int row2, int col2, int sheet1, int sheet2,
      WriteParams writeParams)
      throws MalformedURLException, IOException, F1Exception {

    // The cgi path, together with "?file=" and file, forms the request target on host and port.
    URLOutput connection = new URLOutput(host, port, cgi, "?file=" + file);
    writeWith(connection, row1, col1, row2, col2, sheet1, sheet2, writeParams);
  }

  /**
   * Writes the current book to the data stream of the specified URL.
   *
   * @param url       the url to write to
   * @param type      the file type
   * @exception java.io.IOException - if there was a problem writing
   * @exception F1Exception - if there was a problem with the method arguments
   */
  public void writeURL(URL url, int row1, int col1, int row2, int col2, int sheet1, int sheet2,
      short type)
      throws IOException, F1Exception {
    writeURL(url, row1, col1, row2, col2, sheet1, sheet2, new WriteParams(type));
  }

  /**
   * Writes the current book to the data stream of the specified URL.
   *
   * @param url       the url to write to
   * @param writeParams    the write parameters.
   * @exception java.io.IOException - if there was a problem writing
   * @exception F1Exception - if there was a problem with the method arguments
   */
  public void writeURL(URL url, int row1, int col1, int row2, int col2, int sheet1, int sheet2,
      WriteParams writeParams)
      throws IOException, F1Exception {
    URLOutput connection = new URLOutput(url);
    writeWith(connection, row1, col1, row2, col2, sheet1, sheet2, writeParams);
  }

  /**
   * Writes the block to the connection's output stream, finishes the connection only when the
   * write succeeded, and closes it in every case.
   */
  private void writeWith(URLOutput connection, int r1, int c1, int r2, int c2,
      int s1, int s2, WriteParams params)
      throws IOException, F1Exception {
    try {
      write(connection.getOutputStream(), s1, r1, c1, s2, r2, c2, params);
      connection.finish();
    } finally {
      connection.close();
    }
  }

  /**
   * Writes the current book to the specified OutputStream in VTF format.
   * The report mode is switched to view mode while the book is written.
   *
   * @param stream    the stream to write to
   * @param type      the type to store the parameters in
   * @exception Exception
   *                  if the method cannot write to the specified
   *                  stream, or cannot set the report mode
   */
  public void writeVTF(OutputStream stream, int type) throws Exception {
    // Names the archive entries after the book's title text.
    writeArchive(stream, type, ((BookImpl) getBook()).getTitleText());
  }

  /**
   * Writes the parameters to an in-memory blob.
   *
   * @param type      the file type
   *
   * @return  blob data, or null if writing failed
   * @exception  F1Exception
   *                  if the parameters cannot be written
   */
  public byte[] writeParametersFileToBlob(short type) throws F1Exception {
    // An IOException becomes a null result; an F1Exception still propagates.
    ByteArrayOutputStream stream = new ByteArrayOutputStream();

    try {
      writeParametersFile(stream, type);
    } catch (IOException e) {
      return null;
    }
    return stream.toByteArray();
  }

  /**
   * Writes out this book's parameters to the specified file.
   *
   * @param fileName  the name/path of the file to write to.
   * @param type      the file type
   * @exception  F1Exception
   *                  if the parameters cannot be written
   * @exception IOException If an I/O error occurs.
   */
  public void writeParametersFile(String fileName, short type) throws F1Exception, IOException {

    // The file stream is closed even if writing fails.
    FileOutputStream stream = new FileOutputStream(fileName);

    try {
      writeParametersFile(stream, type);
    } finally {
      stream.close();
    }
  }

  /**
   * Writes out this book's parameters to the specified stream.
   * Type 7 writes them as report parameters; any other type uses
   * the parameter file writer.
   * <p>
   * You must close the output stream after you call this method.
   *
   * @param stream    the output stream to write to
   * @param type      the file type
   * @exception F1Exception - if the parameters cannot be written
   * @exception IOException If an I/O error occurs.
   */
  public void writeParametersFile(OutputStream stream, short type) throws F1Exception, IOException {
    // Any type other than 7 is written through ParameterFileWriter.
    if (type != 7) {
      Group group = getBook().getGroup();
      ParameterFileWriter writer = new ParameterFileWriter(group, new OutputStreamWriter(stream), type);

      // reserve the first entry for the LCID, and write that out
      int entryCount = 0;
      int count = getDefinedNameCount();

      for (int i = 1; i <= count; i++) {
        if (isParameter(i) && !isSystemParameter(i)) {
          entryCount++;
        }
      }

      // The count written is one more than the number of user parameters, for the locale entry:
      // three parameter names, one of them a system parameter, give 2 + 1 = 3.
      entryCount++;
      writer.writeCount(entryCount);
      // write out LCID parameter
      writer.writeParameterWithFlags("AC_JDRV_LCID_UI", Integer.toString(group.getUILocale()), (short) 2, true,
            false, false);


      // Defined names are walked with one-based indexes; each user parameter is written under its
      // possibly sheet-prefixed name, with its local-format definition and its parameter type.
      for (int i = 1; i <= count; i++) {
        if (isParameter(i) && !isSystemParameter(i)) {
          writer.writeParameter(getDefinedName(i), getDefinedNameLocal(getDefinedName(i)),
              getParameterType(i));
        }
      }

      writer.finish();
    } else {
      writeReportParameters(stream);
    }
  }

  /**
   * Selects the given range, showing the active cell unless toScroll is set.
   */
  void selectRange(int row1, int col1, int row2, int col2, int activeRow, int activeCol, boolean toScroll) {
    // Replaces the whole selection with the one range, using the given active cell for both the
    // anchor and the active position.
    getSelectionModel().replaceSelection(row1, col1, row2, col2, activeRow, activeCol, activeRow, activeCol);
    if (!toScroll) {
      view.showCell(getActiveRow(), getActiveCol());
    }
  }

  /**
   * Gets the tabbed text of the first selected range.
   */
  String getSelectionTabbedText(boolean showFormula) throws F1Exception {
    // Reads the first selected range; a selection with no ranges raises error 35.
    String tabbedText = null;
    getLock();
    try {
      checkSelectionPresent();
      CellRange selectionRange = getSelectionModel().getRange(0);
      tabbedText =
          getTabbedText(selectionRange.getStartRow(), selectionRange.getStartCol(),
              selectionRange.getEndRow(), selectionRange.getEndCol(), showFormula);
    } finally {
      releaseLock();
    }

    return tabbedText;
  }

  /**
   * Same checks and read as entryText.
   */
  String getEntryText(Sheet sheet, int row, int col) throws F1Exception {
    VersionInfo.checkCell(row, col);
    return sheet.getEntry(row, col);
  }

  /**
   * Resolves the callback class name, loads the class, creates an instance and calls it; begin
   * chooses start or end. A non-empty argument wins, then the book's report callback, and when
   * both are empty nothing runs.
   */
  private void runCallback(String callback, boolean begin) throws F1Exception {
    if (callback == null || callback.length() < 1) {
      callback = getReportCallback();
      if (callback == null || callback.length() < 1) {
        return;
      }
    }

    try {
      Class callbackCls = null;
      ClassLoader loader = null;
      String callbackDir = getCallbackDir();

      URL[] items = null;
      // A callbackDir starting with http:, https: or file: is used as a URL; any other non-empty
      // value is taken as a directory path and converted with File.toURL. A null or empty
      // directory leaves items null.
      if (callbackDir != null && callbackDir.length() != 0) {
        if (callbackDir.startsWith("http:") || callbackDir.startsWith("https:") || callbackDir.startsWith("file:")) {
          items = new URL[1];
          items[0] = new URL(callbackDir);
        } else {
          File dir = new File(callbackDir);
          items = new URL[1];
          items[0] = dir.toURL();
        }
      }

      // Without a directory the thread's context class loader loads the class; with one, a new
      // URLClassLoader over that single location does.
      if (items == null) {
        loader = Thread.currentThread().getContextClassLoader();
      } else {
        loader = new URLClassLoader(items);
      }

      callbackCls = loader.loadClass(callback);
      // newInstance needs an accessible no-argument constructor on the callback class.
      Object callObj = callbackCls.newInstance();
      try {
        ((BookImpl) getBook()).incrementBusy();
        // A BookModelCallback is called only at begin; at end it is skipped without error.
        if (callObj instanceof BookModelCallback) {
          if (begin) {
            ((BookModelCallback) callObj).callback(this);
          }
        } else if (callObj instanceof ReportCallback) {
          if (begin) {
            ((ReportCallback) callObj).start(this, null);
          } else {
            ((ReportCallback) callObj).end(this, null);
          }
        } else {
          // A class implementing neither interface raises an Exception, which the outer catch
          // turns into error 85.
          throw new Exception();
        }
      } finally {
        ((BookImpl) getBook()).decrementBusy();
      }
    } catch (Throwable ex) {
      // Every Throwable, from loading, instantiation or the callback itself, becomes F1Exception
      // 85 with the original's toString as its text.
      throw new F1Exception((short) 85, ex.toString());
    }
  }

  /**
   * Calls the begin report callback. If the specified callback is null or empty,
   * then the Book's report callback is used. If that is null or empty, no callback executes.
   * @param callback  the name of the callback class to execute or, if this is null,
   *                  the class set as the Book's report callback.
   * @exception F1Exception Thrown when the callback class could not be instantiated,
   *                        or implements neither BookModelCallback nor ReportCallback.
   * @see com.f1j.spreadsheet.BookModel#endCallback(String)
   */
  public void startCallback(String callback) throws F1Exception {
    runCallback(callback, true);
  }

  /**
   * Calls the end report callback. If the specified callback is null or empty,
   * then the Book's report callback is used. If that is null or empty, no callback executes.
   * @param callback  the name of the callback class to execute or, if this is null,
   *                  the class set as the Book's report callback.
   * @exception F1Exception Thrown when the callback class could not be instantiated,
   *                        or implements neither BookModelCallback nor ReportCallback.
   * @see com.f1j.spreadsheet.BookModel#startCallback(String)
   */
  public void endCallback(String callback) throws F1Exception {
    runCallback(callback, false);
  }

  /**
   * Sets the report callback for the workbook.
   * @param callback   the name of the callback class
   */
  public void setReportCallback(String callback) throws F1Exception {
    getBook().setReportCallback(callback);
  }

  /**
   * Gets the current report callback for the workbook.
   */
  public String getReportCallback() {
    return getBook().getReportCallback();
  }

  public void setCallbackDir(String directory) throws F1Exception {
    getBook().setCallbackDir(directory);
  }

  public String getCallbackDir() {
    return getBook().getCallbackDir();
  }

  /**
   * Sets whether the user should be prompted for report parameters.
   */
  public void setPromptForReportParameters(boolean prompt) {
    getBook().setPromptForReportParameters(prompt);
  }

  /**
   * Gets whether the user should be prompted for report parameters.
   */
  public boolean getPromptForReportParameters() {
    return getBook().getPromptForReportParameters();
  }

  // ----------------------------------------------------------------------
  // Easy Access
  // ----------------------------------------------------------------------
  public final Sheet getViewSheet() {
    // The accessors from here on reach the view, its book and sheet, and the controller; none of
    // them takes the lock, and many are aliases of one another.
    return view.getSheet();
  }

  public final SheetImpl getSheetImpl() {
    // The active sheet is whatever the view shows, cast to SheetImpl; the activeSheet,
    // currentSheet and getActiveSheet aliases below all return it.
    return (SheetImpl) view.getSheet();
  }

  public final Controller getController() {
    return controller;
  }

  public final SelectionModel getSelectionModel() {
    // The selection model is read from the view on each call.
    return view.getSelection();
  }

  public final ActionHandler getAction() {
    return controller.getAction();
  }

  public final Book getViewBook() {
    return view.getBook();
  }

  public final BookImpl getBookImpl() {
    return (BookImpl) view.getBook();
  }

  public final PageSetup getPageSetup() {
    // The page setup is taken from the active sheet, so the print getters and setters act on the
    // sheet the view shows and follow it when the active sheet changes.
    return getSheetImpl().getPageSetup();
  }

  final BookImpl bookImpl() {
    return getBookImpl();
  }

  final BookImpl currentBook() {
    return getBookImpl();
  }

  final BookImpl getWorkbook() {
    return getBookImpl();
  }

  public final BookImpl getBookInternal() {
    return getBookImpl();
  }

  final SheetImpl activeSheet() {
    return getSheetImpl();
  }

  final SheetImpl activeSheetImpl() {
    return getSheetImpl();
  }

  final SheetImpl currentSheetImpl() {
    return getSheetImpl();
  }

  final SheetImpl getActiveSheet() {
    return getSheetImpl();
  }

  final Controller currentController() {
    return controller;
  }

  final SelectionModel currentSelection() {
    return getSelectionModel();
  }

  public final SelectionModel getSelections() {
    return getSelectionModel();
  }

  /** The handler that makes the undoable edits of the selection. */
  final ActionHandler getActionHandler() {
    return controller.getAction();
  }

  final ActionHandler currentEditor() {
    // currentEditor, getEditor, getRangeEditor, currentSheetData, currentFormatSource and
    // sheetEditor all return this same controller action handler.
    return controller.getAction();
  }

  public final ActionHandler getEditor() {
    return controller.getAction();
  }

  public final ActionHandler getRangeEditor() {
    return controller.getAction();
  }

  final PageSetup printSetup() {
    return getPageSetup();
  }

  final PageSetup getPrintSetup() {
    return getPageSetup();
  }

  final SheetImpl currentSheet() {
    return getSheetImpl();
  }

  final ActionHandler currentSheetData() {
    return controller.getAction();
  }

  final ActionHandler currentFormatSource() {
    return controller.getAction();
  }

  final ActionHandler sheetEditor() {
    return controller.getAction();
  }

  final BookImpl getBookRef() {
    return getBookImpl();
  }

  final BookImpl activeBook() {
    return getBookImpl();
  }

  final BookImpl currentBookImpl() {
    return getBookImpl();
  }

  final SheetViewInfo getViewOptions() {
    // getViewOptions, viewInfo, currentViewInfo and currentSheetViewInfo all return the view's
    // sheet view info through the locking getSheetViewInfo.
    return getSheetViewInfo();
  }

  final SheetViewInfo viewInfo() {
    return getSheetViewInfo();
  }

  final SheetViewInfo currentViewInfo() {
    return getSheetViewInfo();
  }

  final SheetViewInfo currentSheetViewInfo() {
    return getSheetViewInfo();
  }

  final BookViewInfo workbookView() {
    // workbookView and getBookOptions return the book view info through the locking
    // getBookViewInfo.
    return getBookViewInfo();
  }

  final BookViewInfo getBookOptions() {
    return getBookViewInfo();
  }

  final PageSetup printSettings() {
    return getPageSetup();
  }

  final SelectionModel headerSelection() {
    return getSelectionModel();
  }

  /** A scratch buffer for formatting cell text. */
  final TextBuffer textBuffer() {
    return new TextBuffer();
  }

  /**
   * Checks the cell bounds before reading the entry text.
   */
  String entryText(Sheet sheet, int row, int col) throws F1Exception {
    VersionInfo.checkCell(row, col);
    return sheet.getEntry(row, col);
  }

  /**
   * Brings the sheet's book up to date with checkRecalc2(true) before formatting the cell.
   */
  String formattedText(Sheet sheet, int row, int col) throws F1Exception {
    ((SheetImpl) sheet).book.checkRecalc2(true);
    return getFormattedEntry(sheet, row, col);
  }

  /**
   * Checks the cell bounds, then reads the formula text with the given locale info.
   */
  String formulaText(Sheet sheet, int row, int col, BasicLocaleInfo info) throws F1Exception {
    VersionInfo.checkCell(row, col);
    return ((SheetImpl) sheet).getFormulaText(row, col, info);
  }

  /** The selection as tab-separated text: values, or with formulas set the formulas. */
  String getClipText(boolean formulas) throws F1Exception {
    return getSelectionTabbedText(formulas);
  }

  /**
   * Pastes through applyTabbedText, which needs a selection and then selects the pasted range.
   */
  void pasteClip(String text, boolean formulas) throws F1Exception {
    applyTabbedText(text, formulas);
  }

  /**
   * ensureActiveCell, validateActiveCell, validateSelection, checkState, checkActiveCell,
   * checkActive, checkSelection, prepareRowSelection and prepareColSelection all reduce to
   * checkSelectionPresent: error 35 when no range is selected.
   */
  void ensureActiveCell() throws F1Exception {
    checkSelectionPresent();
  }

  void validateActiveCell() throws F1Exception {
    checkSelectionPresent();
  }

  void validateSelection() throws F1Exception {
    checkSelectionPresent();
  }

  /** F1Exception 35 when the active cell is locked on a protected sheet. */
  void checkCellEditable() throws F1Exception {
    // An empty selection fails before the lock test on the active cell.
    checkSelectionPresent();
    if (getSheetImpl().isCellLocked(getActiveRow(), getActiveCol())) {
      throwError((short) 35);
    }
  }

  /** Mode 0 selects; modes 1 to 19 draw an object of that type (GRObject types). */
  final boolean isValidMode(short mode) {
    return mode == 0 || GRObject.isValidObjectType(mode);
  }

  /** Whether a book of that name is open in this book's group. */
  final boolean isFileOpen(String fileName) {
    return getBookImpl().findBook(fileName) != null;
  }

  void checkState() throws F1Exception {
    checkSelectionPresent();
  }

  /** Number formats can be listed once a view is attached. */
  final boolean canListNumberFormats() {
    return view != null;
  }

  Sheet getCheckedSheet(int sheetIdx, int row, int col) throws F1Exception {
    return getSheetChecked(sheetIdx, row, col);
  }

  final boolean isReady() {
    // Both view and controller must be set; getNextNumberFormat raises error 47 otherwise.
    return view != null && controller != null;
  }

  /** The print settings and the state of the edit, selection and objects, for drawing a page. */
  public DrawSettings getDrawSettings() {
    // Each getter called here takes and releases the lock on its own.
    return new DrawSettings(isPrintGridLines(), isPrintRowHeading(), isPrintColHeading(), isPrintNoColor(),
        controller.isEditing(), getSelectionModel().getRangeCount() > 0, getSelectedObjectCount() > 0);
  }

  /** The task run once the component is ready; the controller runs it. */
  public void setDeferredTask(Callback task) {
    // Uses the same setHandler slot as notifyEvent.
    bookImpl().setHandler(task);
  }

  /** Attaches the book of that name when it is open in this group; false when it is not. */
  public boolean attachIfOpen(String fileName) {
    // Looks the name up among the books open in this book's group before attaching.
    Book book = getBookImpl().findBook(fileName);
    if (book == null) {
      return false;
    }
    attach(book);
    return true;
  }

  /**
   * raiseError and signalError are alias entry points for throwError, which always throws a new
   * F1Exception with the code.
   */
  static void raiseError(short errorCode) throws F1Exception {
    throwError(errorCode);
  }

  static void signalError(short errorCode) throws F1Exception {
    throwError(errorCode);
  }

  void checkActiveCell() throws F1Exception {
    checkSelectionPresent();
  }

  void checkActive() throws F1Exception {
    checkSelectionPresent();
  }

  void checkSelection() throws F1Exception {
    checkSelectionPresent();
  }

  void prepareRowSelection() throws F1Exception {
    checkSelectionPresent();
  }

  void prepareColSelection() throws F1Exception {
    checkSelectionPresent();
  }

  void checkAutoFillListIndex(int index) throws F1Exception {
    checkAutoFillIndex(index);
  }

  Sheet checkSheetCell(int sheetIdx, int row, int col) throws F1Exception {
    return getSheetChecked(sheetIdx, row, col);
  }

  SheetImpl sheetAt(int sheetIdx, int row, int col) throws F1Exception {
    return (SheetImpl) getSheetChecked(sheetIdx, row, col);
  }

  /**
   * The anchor arguments are passed on as selectRange's active-cell position.
   */
  void applySelection(int row1, int col1, int row2, int col2, int anchorRow, int anchorCol, boolean toScroll) {
    selectRange(row1, col1, row2, col2, anchorRow, anchorCol, toScroll);
  }

  void validateFileType(short type) throws F1Exception {
    checkValidType(type);
  }

  final boolean isGroupLocked() {
    return view.getBook().getGroup().hasLock();
  }

  // ----------------------------------------------------------------------
  // Tests
  // ----------------------------------------------------------------------
  void checkSelectionExists() throws F1Exception {
    // Same test as checkSelectionPresent.
    if (getSelectionModel().getRangeCount() == 0) {
      throwError((short) 35);
    }
  }

  void checkSelectionPresent() throws F1Exception {
    if (getSelectionModel().getRangeCount() == 0) {
      throwError((short) 35);
    }
  }

  void checkAutoFillIndex(int index) throws F1Exception {
    // Valid indexes run from 0 to count - 1: with three lists, index 2 passes while 3 or -1 raises
    // error 2.
    if (index < 0 || index >= getAutoFillItemsCount()) {
      throwError((short) 2);
    }
  }

  /**
   * Checks that the index is a valid sheet index.
   */
  public Sheet checkSheet(int sheetIndex) throws F1Exception {
    // Example: with three sheets, 0 to 2 pass and 3 raises error 2.
    if (sheetIndex < 0 || sheetIndex >= getViewBook().getSheetCount()) {
      throwError((short) 2);
    }
    return getViewBook().getSheet(sheetIndex);
  }

  /**
   * Checks the sheet index and the cell coordinates.
   */
  Sheet getSheetChecked(int sheetIdx, int row, int col) throws F1Exception {
    if (sheetIdx < 0 || sheetIdx >= getViewBook().getSheetCount()) {
      throwError((short) 2);
    }
    // Cells must lie within 0 to SheetImpl.MAX_ROW and 0 to SheetImpl.MAX_COL inclusive, otherwise
    // error 7. The sheet test comes first, so a bad sheet together with a bad cell reports error
    // 2.
    if (row < 0 || row > SheetImpl.MAX_ROW || col < 0 || col > SheetImpl.MAX_COL) {
      throwError((short) 7);
    }
    return getViewBook().getSheet(sheetIdx);
  }

  /**
   * Throws a bad argument error if the sheet range is out of range.
   */
  public void checkSheetRange(int min, int max) throws F1Exception {
    // With three sheets, (0, 2) and (1, 1) pass, while (2, 1), (-1, 0) and (0, 3) raise the
    // bad-argument error.
    if (min < 0 || max >= getViewBook().getSheetCount() || min > max) {
      Obj.throwF1BadArgument();
    }
  }

  // ----------------------------------------------------------------------
  // Methods
  // ----------------------------------------------------------------------
  public final FormatBuffer getFormatBuffer() {
    // Clearing on each call means a caller must finish with the previous contents first;
    // formatRCNr and setPrintArea take toString before releasing the lock.
    formatBuffer.clear();
    return formatBuffer;
  }

  String getFormattedEntry(Sheet sheet, int row, int col) throws F1Exception {
    VersionInfo.checkCell(row, col);
    return sheet.getFormattedText(row, col);
  }

  /**
   * Checks the cell, then reads its text localized with li.
   */
  String getCellText(Sheet sheet, int row, int col,
      BasicLocaleInfo li) throws F1Exception {
    VersionInfo.checkCell(row, col);
    SheetImpl sheetImpl = (SheetImpl) sheet;
    return sheetImpl.getLocalizedText(row, col, li);
  }

  /**
   * Sets tabbed text at the active cell and selects the affected range.
   */
  void applyTabbedText(String text, boolean showFormula) throws F1Exception {
    getLock();
    try {
      // A selection must exist; the range returned by setTabbedText then becomes the selection.
      checkSelectionExists();
      setSelection(setTabbedText(getActiveRow(), getActiveCol(), showFormula, text));
    } finally {
      releaseLock();
    }
  }

  public static final void throwError(short errorCode) throws F1Exception {
    throw new F1Exception(errorCode);
  }

  void checkValidType(short type) throws F1Exception {
    // Accepted file types are 3, 4, 5, 6, 11, 12, 13, 14, 15 and 16; 7 or 0, for example, raise
    // error 2.
    if (type == 5 || type == 12 ||
        type == 13 || type == 4 ||
        type == 11 ||
        type == 14 || type == 3 ||
        type == 6 || type == 15 ||
        type == 16) {
      return;
    }

    throwError((short) 2);
  }

  boolean isKnownType(short type) {
    // True for 0 through 9 and for 12, 101, 102 and 104.
    return (type >= 0 && type <= 9)
        || type == 102
        || type == 101
        || type == 104 || type == 12;
  }

  /**
   * Attaches this model to a model of another book in the same list whose
   * file name matches this model's. Returns true if it attached to another
   * model, and false if there is no match.
   */
  public boolean attachMatchingBook(String loc) throws F1Exception {
    // Walks the other books in this book's cache and, for each of their listeners, the BookModel
    // behind it. The first whose file name equals this model's fileName is attached and true is
    // returned; this model's own book is skipped, and a null fileName matches nothing because
    // equals(null) is false.
    BookImpl thisBook = getBookImpl();

    for (int g = 0; g < thisBook.cache.getSize(); g++) {
      BookImpl searchBook = thisBook.cache.getBook(g);
      if (searchBook != thisBook) {
        for (int i = 0; i < searchBook.getBookListenerCount(); i++) {
          BookModel bm = (BookModel) searchBook.getBookListener(i).getBookModel();
          if (bm != null) {
            String bmloc = bm.getFileName();
            if (bmloc != null && bmloc.equals(fileName)) {
              attach(bm);
              return true;
            }
          }
        }
      }
    }
    return false;
  }

  /** Adds a hyperlink to the specified cell range */
  public void addHyperlink(int sheetIndex, int row1, int col1, int row2, int col2, String location, int type, String tip) throws F1Exception {
    // Casts the validated sheet to SheetImpl and stores the link over the range.
    getLock();
    try {
      ((SheetImpl) checkSheet(sheetIndex)).setHyperlink(row1, col1, row2, col2, location, type, tip);
    } finally {
      releaseLock();
    }
  }

  /** Gets an array of hyperlinks for the given sheet. */
  public Hyperlink[] getHyperlinks(int sheetIndex) throws F1Exception {
    Hyperlink[] links = null;
    getLock();
    try {
      links = checkSheet(sheetIndex).getHyperlinks();
    } finally {
      releaseLock();
    }
    return links;
  }

  /** Removes a hyperlink. */
  public void removeHyperlink(Hyperlink link) throws F1Exception {
    getLock();
    try {
      // The link is taken out of whichever sheet holds it.
      BookImpl book = getBookImpl();
      for (int i = 0; i < book.getSheetCount(); i++) {
        book.sheets[i].hyperlinks.removeElement(link);
      }
    } finally {
      releaseLock();
    }
  }

  /**
   * Set the hyperlink base.
   */
  public void setHyperlinkBase(String base) {
    getLock();
    try {
      getBook().setHyperlinkBase(base);
    } finally {
      releaseLock();
    }
  }

  /**
   * Get the hyperlink base.
   */
  public String getHyperlinkBase() {
    getLock();
    try {
      return getBook().getHyperlinkBase();
    } finally {
      releaseLock();
    }
  }

  /**
   * Copies src into dest with copyFrom.
   */
  private static void copyViewInfo(SheetViewInfo dest, SheetViewInfo src) {
    dest.copyFrom(src);
  }

  /**
   * Sets the current report mode. Does nothing if the mode is unchanged
   * or if ending the current edit fails. The view state of the previous
   * mode is saved and restored when switching back.
   *
   * @param newMode
   *            the report mode to set
   */
  public void setReportMode(short newMode) {
    // Switches the book's report mode and keeps one saved view state per model: each switch saves
    // the current view info and scroll position and puts back the state saved at the previous
    // switch, if any. Example: in mode 1 at top row 10, switching to 2 stores 10; after scrolling
    // to 50, switching back to 1 restores row 10 and stores 50.
    getLock();
    // Exceptions raised during the switch are caught and ignored by the handler below; steps
    // already done stay done.
    try {
      // A mode equal to the current one changes nothing, and an edit that endEdit cannot finish
      // also leaves the mode as it was.
      if (getReportMode() != newMode) {
        if (getController().endEdit(true, false)) {
          SheetViewInfo curSVI = view.getSheetViewInfo();
          // The snapshot is a separate copy, so later changes to the live view info do not alter
          // it.
          SheetViewInfo newSVI = new SheetViewInfo(curSVI.sheet);
          copyViewInfo(newSVI, curSVI);

          int curRow = getTopRow();
          int curCol = getLeftCol();

          getBook().setReportMode(newMode);

          // Only one state is kept, so entering a third mode restores the state of whichever mode
          // was left last, not that of the mode being entered.
          if (sheetViewInfo != null) {
            // restore the view state saved for this mode
            copyViewInfo(curSVI, sheetViewInfo);
            // update runs after the snapshot has been copied back into the live view info.
            curSVI.update();

            setTopRow(cachedRow);
            setLeftCol(cachedCol);
          }

          sheetViewInfo = newSVI;
          cachedRow = curRow;
          cachedCol = curCol;

          // notify all listeners of the change
          view.notifySelectionChanged();
        }
      }
    } catch (Exception e) {
      // ignored
    } finally {
      releaseLock();
    }
  }

  /**
   * Gets the current report mode.
   *
   * @return the report mode
   *
   * @see #setReportMode(short)
   */
  public short getReportMode() {
    short mode;
    getLock();
    try {
      mode = getBook().getReportMode();
    } finally {
      releaseLock();
    }
    return (mode);
  }

  /** Is the book in report mode design */
  public boolean isReportModeDesign() {
    getLock();
    try {
      return getBook().isReportModeDesign();
    } finally {
      releaseLock();
    }
  }

  /**
   * Collects the locale entry and every non-system parameter into AcReportParameters and writes
   * them to the stream. Defined names are walked zero-based here, unlike the one-based public
   * getters.
   */
  private void writeReportParameters(OutputStream fileStream) throws F1Exception {
    int i, count;

    AcReportParameters params = new AcReportParameters();

    params.setParameter("AC_JDRV_LCID_UI", getBook().getGroup().getUILocale(), false, true);

    Book book = getBook();
    count = getDefinedNameCount();
    BookImpl bookImpl = (BookImpl) book;
    for (i = 0; i < count; i++) {
      DefinedName dn = bookImpl.getDefinedNameAt(i);
      if (dn.isParameter() && !dn.isSystemParameter()) {
        String name = dn.getName();
        short type = dn.getParameterType();
        CachedRange range = dn.getCachedRange();

        // no value: write an empty parameter of the given type
        if (range == null) {
          // Without a cached range, types 1 to 5 still get an entry of their type with no value;
          // other types are left out.
          switch (type) {
            case 1:
              params.setParameter(name, (String) null, false, false);
              break;

            case 2:
              params.setParameter(name, null, 6, false, false);
              break;

            case 3:
              params.setParameter(name, null, 1, false, false);
              break;

            case 4:
              params.setParameter(name, (Date) null, false, false, true);
              break;

            case 5:
              params.setParameter(name, null, 3, false, false);
              break;

            default:
              break;
          }
        } else {
          // The cached range is evaluated at cell (0, 0) of sheet 0.
          EvalResult result = bookImpl.getCalcEngine().evaluate(range, (SheetImpl) book.getSheet(0), 0, 0, false);
          switch (type) {
            case 1: {
              TextBuffer tb = new TextBuffer();
              result.appendText(tb);
              params.setParameter(name, tb.toString(), false, false);
              break;
            }
            case 2:
              // Type 2 truncates toward zero through the int cast: 3.9 gives 3 and -3.9 gives -3.
              params.setParameter(name, (int) result.getNumber(), false, false);
              break;
            case 3:
              params.setParameter(name, result.getNumber(), false, false, false);
              break;
            case 4:
              // Type 4 converts the numeric value to epoch milliseconds with DateTime and wraps
              // them in a Date.
              params.setParameter(name, new Date(DateTime.numberToEpochMillis(result.getNumber())), false, false, true);
              break;
            case 5:
              params.setParameter(name, result.getNumber(), false, false, true);
              break;
            default:
              break;
          }
        }
      }
    }

    try {
      params.write(fileStream);
    } catch (Exception e) {
      // Any write failure becomes F1Exception 1 carrying the original message.
      throw new F1Exception((short) 1, e.getMessage());
    }
  }

  /**
   * Adds the XSLT document path of each data range, skipping null paths; a null array adds
   * nothing.
   */
  private void addDocumentPaths(StringList paths, DataRange[] ranges)
  {
    if (ranges != null)
    {
      for (int i=0; i<ranges.length; i++)
      {
        String path = ranges[i].getXSLTDocument().getDocumentPath();

        if (path != null)
          paths.add(path);
      }
    }
  }

  /**
   * Writes the current book in archived format to a blob.
   */
  public byte[] writeArchiveToBlob() throws Exception
  {
    // Type 7 makes writeParametersFile write report parameters, and the title text names the
    // entries.
    ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
    writeArchive(outputStream, 7, ((BookImpl) getBook()).getTitleText());
    outputStream.close();
    return outputStream.toByteArray();
  }

  /**
   * Canonical paths resolve "." and ".." before the prefix test, and the trailing separator stops
   * a sibling from matching: /data does not contain /data2/x, because /data/ is not a prefix of
   * it.
   */
  private static boolean isUnderDirectory(File dir, File file) throws IOException
  {
    String dirPath = dir.getCanonicalPath();
    if (!dirPath.endsWith(File.separator))
      dirPath = dirPath + File.separator;
    return file.getCanonicalPath().startsWith(dirPath);
  }

  /**
   * True when any data source has a query of type 0 that is still running; a null collection or
   * array at any level counts as none.
   */
  private boolean isAnyQueryRunning()
  {
    DataSourceCollection dsColl = getViewBook().getDataSourceCollection();
    if (dsColl != null)
    {
      Source[] srcArr = dsColl.get();
      if (srcArr != null)
      {
        for (int i=0; i<srcArr.length; i++)
        {
          DataQueryCollection dqColl = srcArr[i].getDataQueryCollection();
          if (dqColl != null)
          {
            DataQuery[] dqArr = dqColl.get();
            if (dqArr != null)
            {
              for (int j=0; j<dqArr.length; j++)
              {
                if (dqArr[j].getType() == 0 && dqArr[j].isRunning())
                  return true;
               }
            }
          }
        }
      }
    }

    return false;
  }

  /**
   * Writes the current book in archived format to an output
   * stream.  The VTS is the first entry in the archive, followed by the
   * parameter file and any relative XSLT documents used by data ranges.
   * The entry names are the given name minus its extension.  If a
   * name has no extension, nothing is trimmed.
   * <p>
   * The book is written in report view mode; the previous mode is
   * restored afterwards.
   *
   * @throws Exception if the method could not write the file out
   *         successfully
   */
  public void writeArchive(OutputStream outputStream, int parmType, String compressionName) throws Exception {
    // make archive stream from output stream
    ArchiveWriter js = new ArchiveWriter(outputStream);

    // keep the modified count so the saved workbook is not marked modified
    long modCount = getBook().getModifiedCount();

    // save off the current report mode
    short prevRepMode = getReportMode();

    // switch to view mode
    if (prevRepMode != 1) {
      // The book is written in mode 1; the finally block below puts the original mode back.
      setReportMode((short) 1);
    }

    // Data range copying is turned off while the book is written and set back from this saved flag
    // in the finally block, whether or not the write succeeds.
    boolean allowDataRangeCopy2 = ((BookImpl) getBook()).isAllowDataRangeCopy2();
    ((BookImpl) getBook()).setDataRangeCopyAllowed(false);

    // write the book to a buffer first
    ByteArrayOutputStream dataStream = null;

    try {
      dataStream = new ByteArrayOutputStream();

      // The whole book goes to an in-memory buffer first, so archive entries are added only after
      // the write and the mode restore have finished.
      write(dataStream, new WriteParams());

      dataStream.close();
    } finally {
      // restore this flag
      ((BookImpl) getBook()).setDataRangeCopyAllowed(allowDataRangeCopy2);

      // restore the previous report mode
      if (prevRepMode != 1) {
        setReportMode(prevRepMode);

        // refresh all data sources
        DataSourceCollection dsColl = getViewBook().getDataSourceCollection();
        if (dsColl != null) {
          // Caching is on during the refresh only when a query of type 0 is still running, and the
          // finally block turns it off again.
          dsColl.setCaching(isAnyQueryRunning());

          try {
            dsColl.refresh();
          } catch (F1Exception f1Ex) {
            switch (f1Ex.getError()) {
              // Errors 76 and 77 from the refresh are dropped by falling through to the null
              // assignment; any other code is rethrown.
              case 76:
              case 77:
                f1Ex = null;
            } // end switch (f1Ex.getError())
            if (f1Ex != null) {
              throw f1Ex;
            } // end if (f1Ex != null)
          } finally {
            // The modified count is put back only on this path, when the mode was switched and a
            // data source collection exists.
            dsColl.setCaching(false);

            // keep the modified count so the saved workbook
            // is not marked modified
            getBook().setModifiedCount(modCount);
          }
        }
      }
    }

    // Make the entry name from the given name, trimmed at the last "." (if any).
    int idx;
    String vtsName = compressionName;

    idx = vtsName.lastIndexOf('.');

    // The name is trimmed only when a dot appears after its first character: Report.xls gives
    // Report, while .hidden stays .hidden because its dot is at position 0.
    if (idx > 0) {
      vtsName = vtsName.substring(0, idx);
    }

    ByteArrayInputStream dataInputStream = new ByteArrayInputStream(dataStream.toByteArray());

    // The book becomes the entry name.vts; the parameters follow as name.rop.
    js.addEntry(vtsName + ".vts", dataInputStream);

    dataInputStream.close();

    // Write out the parameter file next.
    dataStream = new ByteArrayOutputStream();

    writeParametersFile(dataStream, (short) parmType);
    dataStream.close();
    dataInputStream = new ByteArrayInputStream(dataStream.toByteArray());

    js.addEntry(vtsName + ".rop", dataInputStream);

    dataInputStream.close();

    // Collect the XSLT documents used by the data ranges and add the
    // relative ones to the archive.
    StringList includeDocs = new StringList();
    // With duplicates off, a document used by several data ranges is listed once.
    includeDocs.setAllowDuplicates(false);
    DataRange[] ranges;
    Source[] sourceArr = getDataSourceCollection().get();
    if (sourceArr != null){
      for (int i=0; i<sourceArr.length; i++){
        ranges = sourceArr[i].getDataRanges();
        addDocumentPaths(includeDocs, ranges);
        // add the documents of any queries
        DataQuery[] queryArr = sourceArr[i].getDataQueryCollection().get();
        if (queryArr != null)
        {
          for (int j=0; j<queryArr.length; j++)
          {
            ranges = (queryArr[j].getDataRanges());
            addDocumentPaths(includeDocs, ranges);
          }
        }
      }
    }
    int jdocs = includeDocs.size();
    if (jdocs > 0){
      String workingPath = ((BookImpl)this.getBook()).getWorkingPath();
      File x;
      for (int j=0; j<jdocs; j++){
        String docname = includeDocs.get(j);
        x = new File(docname);
        // Absolute document paths are never archived; relative ones are resolved against the
        // working path and included only when they lie under it, so ../other.xsl is left out.
        if (!x.isAbsolute()){
          File y = new File(workingPath, docname);
          if (isUnderDirectory(new File(workingPath, "."), y)){
            // add the file from its full path under the document name
            js.addFile(docname, y.getAbsolutePath());
          }
        }
      }
    }


    // Completes the archive once all entries and files have been added.
    js.finish();
  }

  // ----------------------------------------------------------------------
  // Files
  // ----------------------------------------------------------------------
  /**
   * Writes the current book in archived format to the named file,
   * replacing any existing file.
   *
   * @throws IOException if an existing file cannot be replaced
   */
  public void saveTo(String name, int type) throws Exception {
    // Delete the old file, if any
    File oldName = new File(name);

    // An existing file is deleted first; if it is read-only or cannot be deleted, an IOException
    // is thrown with resource string 4 formatted with the path.
    if (oldName.exists()) {
      if (!oldName.canWrite() || !oldName.delete()) {
        Resources r = Resources.getResources(getViewBook().getGroup());
        throw new IOException(r.getFormattedString(4, oldName.toString()));
      }
    }

    FileOutputStream fos = new FileOutputStream(oldName);

    // The entry names come from the file's simple name: out.zip gives out.vts and out.rop.
    writeArchive(fos, type, oldName.getName());

    fos.close();
  }

  /**
   * Gets the single selected range if exactly one range is selected,
   * otherwise the active cell.
   *
   * @return a CellRange representing the selected area
   */
  public CellRange getSingleSelectedRange() throws F1Exception {
    // is the active cell enough?
    boolean getActive = (getSelectionCount() != 1);

    // With exactly one range its bounds are returned; with none or several, the active cell as a
    // one-cell range, which also avoids getSelStartRow's error 35 when nothing is selected.
    int row1 = getActive ? getActiveRow() : getSelStartRow();
    int col1 = getActive ? getActiveCol() : getSelStartCol();
    int row2 = getActive ? row1 : getSelEndRow();
    int col2 = getActive ? col1 : getSelEndCol();

    return new CellRange(row1, col1, row2, col2);
  }
}
