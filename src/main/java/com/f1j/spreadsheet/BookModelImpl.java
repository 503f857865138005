package com.f1j.spreadsheet;

import com.calnodor.util.Callback;
import com.calnodor.util.F1Exception;
import com.calnodor.util.FormatBuffer;
import com.calnodor.util.Group;
import com.calnodor.util.Obj;
import com.calnodor.util.TextBuffer;

import java.awt.Point;
import java.net.URL;

/**
 * Nearly every public method brackets its work with getLock() and releaseLock() in try/finally.
 * This releases the lock even when an F1Exception escapes. Many methods call other locking methods
 * while holding the lock, so the lock is re-entered.
 */
public class BookModelImpl extends Obj implements BookModel
{
  transient View view;
  transient Controller controller;
  transient String fileName;
  transient FormatBuffer formatBuffer = new FormatBuffer();
  transient CellRange selection = new CellRange();

  private SheetViewInfo sheetViewInfo = null;
  private int cachedRow    = -1;
  private int cachedCol    = -1;

  public BookModelImpl()
  {
    this(null);
  }

  public BookModelImpl(Book c)
  {
    this(c, (Group)null);
  }

  /**
   * When c is null, a new BookImpl is created in group g, which may itself be null.
   */
  public BookModelImpl(Book c, Group g)
  {
    if (c == null)
    {
      c = new BookImpl(g);
    }

    // The book's own lock is used because view and controller are not set until initViews runs.
    // The View is built first because the Controller is made from it, and only then is the
    // controller handed back to the view.
    c.getLock();
    try
    {
      View v = new View(c, null);
      Controller con = new Controller(v);
      v.setController(con);

      initViews(v, con);
    }
    finally
    {
      c.releaseLock();
    }
  }

  public BookModelImpl(View view, Controller controller)
  {
    initViews(view, controller);
  }

  /**
   * Replaces formatBuffer and selection with fresh instances, so the ones from the field
   * initializers are dropped.
   */
  protected void initViews(View v, Controller ctl)
  {
    this.view = v;
    this.controller = ctl;

    formatBuffer = new FormatBuffer();
    selection = new CellRange();
  }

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

  public GRObject addObject(short type,
                            double l,
                            double t,
                            double r,
                            double b)
    throws F1Exception
  {
    getLock();
    try
    {
      // Types 8 and 9 cannot be made here. They are created only by addPicture (8) and addPolygon
      // (9), which also set the image or the points.
      if (!GRObject.isValidObjectType(type) || type == 9 || type == 8)
      {
        raiseError((short)37);
      }

      return activeSheet().addGRObject(type, l, t, r, b);
    }
    finally
    {
      releaseLock();
    }
  }

  public void addPageBreak() throws F1Exception
  {
    getLock();
    try
    {
      checkActiveCell();

      // A row or column of 0 adds no break in that direction, so an active cell at row 0 and
      // column 0 adds nothing. The nested add calls validate the index and take the lock again.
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
  
  public GRObject addPicture(double l, double t, double r, double b, byte[] imageData) throws F1Exception
  {
    getLock();
    try
    {
      GRObject go = activeSheet().addGRObject((short)8, l, t, r, b);
      go.setImage(imageData);
      return go;
    }
    finally
    {
      releaseLock();
    }
  }

  public GRObject addPicture(double l, double t, double r, double b, URL url) throws F1Exception
  {
    getLock();
    try
    {
      GRObject go = activeSheet().addGRObject((short)8, l, t, r, b);
      // url must not be null, because url.toString() would throw a NullPointerException.
      go.setImageURL(url.toString());
      return go;
    }
    finally
    {
      releaseLock();
    }
  }

  public GRObject addPolygon(double l,
                           double t,
                           double r,
                           double b,
                           Point[] points,
                           boolean isClosed) throws F1Exception
  {
    getLock();
    try
    {
      GRObject go = null;
      go = activeSheet().addGRObject((short)9, l, t, r, b);
      // If setPoints throws, the finally removes the new object, so a failed call leaves no
      // polygon on the sheet. The exception still propagates to the caller.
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

  public void addSelection(int inLastRow,
                           int inLeftCol,
                           int inRightRow,
                           int inRightCol) throws F1Exception
  {
    VersionInfo.checkRange(inLastRow, inLeftCol, inRightRow, inRightCol);
    
    getLock();
    try
    {
      currentSelection().addRange(inLastRow, inLeftCol, inRightRow, inRightCol);
    }
    finally
    {
      releaseLock();
    }
  }

  public void addSelection(GRObject inObj)
  {
    getLock();
    try
    {
      currentSelection().addObject(inObj);
    }
    finally
    {
      releaseLock();
    }
  }

  /**
   * The current book's view info is saved before the view switches books. attach(String) does not
   * do this save.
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

  public int charWidthToTwips(int chars) throws F1Exception
  {
    getLock();
    try
    {
      return view.getPainter(32).fontMetrics.charsToTwips(chars, true);
    }
    finally
    {
      releaseLock();
    }
  }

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

  public void clearRange(int top, int left, int bottom, int right,
      short type) throws F1Exception
  {
    VersionInfo.checkRange(top, left, bottom, right);
    
    getLock();
    try
    {
      // at least one of the two low bits must be set, and no other bit
      if ((type & 3) == 0 || (type & ~3) != 0)
      {
        // Only 1, 2 and 3 reach the editor. For example, 0 and 4 raise error 2.
        raiseError((short)2);
      }
      currentEditor().clearRange(top, left, bottom, right, false, (short)6, type, true);
    }
    finally
    {
      releaseLock();
    }
  }

  /**
   * src.getBookModelImpl() must return a BookModelImpl, or the cast throws ClassCastException. The
   * copy is made view to view, so both sides' view state is involved.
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
      // Contents are copied first, then book view info, then the sheet view info of this model's
      // active sheet. That view info goes to the sheet with the same index in toBook, so toBook
      // must have that sheet. No lock is taken on toBook.
      toBook.copyAll(currentBook());

      toBook.getBookViewInfo().copyFrom(getBookViewInfo());
      toBook.getSheet(getSheet()).setViewInfo(getSheetViewInfo());
    }
    finally
    {
      releaseLock();
    }
  }

  public void copyDataFromArray(int sheetIndex,
                                int top,
                                int left,
                                int bottom,
                                int right,
                                double[][] data) throws F1Exception
  {
    VersionInfo.checkRange(top, left, bottom, right);
    
    getLock();
    try
    {
      checkSheet(sheetIndex).copyDataFromArray(top, left, bottom, right, data);
    }
    finally
    {
      releaseLock();
    }
  }

  public void copyDataToArray(int sheetIndex,
                              int top,
                              int left,
                              int bottom,
                              int right,
                              double[][] data) throws F1Exception
  {
    VersionInfo.checkRange(top, left, bottom, right);
    
    getLock();
    try
    {
      checkSheet(sheetIndex).copyDataToArray(top, left, bottom, right, data);
    }
    finally
    {
      releaseLock();
    }
  }

  /**
   * This overload and the next one default the copy type to 7.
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

  public void copyRange(int srcTop, int srcLeft, int srcBottom, int srcRight,
                        BookModel dstBook, int dstTop,
                        int dstLeft, int dstBottom, int dstRight) throws F1Exception
  {
    copyRange(srcTop, srcLeft, srcBottom, srcRight, dstBook, dstTop, dstLeft, dstBottom, dstRight, (short)7);
  }

  public void copyRange(int srcTop, int srcLeft, int srcBottom, int srcRight,
                        BookModel dstBook, int dstTop,
                        int dstLeft, int dstBottom, int dstRight, short type) throws F1Exception
  {
    getLock();
    try
    {
      VersionInfo.checkRange(srcTop, srcLeft, srcBottom, srcRight);
      VersionInfo.checkRange(dstTop, dstLeft, dstBottom, dstRight);
      CellRange crSrc = new CellRange(srcTop, srcLeft, srcBottom, srcRight);
      CellRange crDst = new CellRange(dstTop, dstLeft, dstBottom, dstRight);

      // A copy within this model goes through the editor under one lock. Otherwise dstBook is also
      // locked, and its active sheet receives the copy.
      if (this == dstBook)
      {
        currentEditor().copyRange(crSrc, crDst, (short)6, false, type);
      }
      else
      {
        dstBook.getLock();
        try
        {
          Sheet dSheet = dstBook.getBook().getSheet(dstBook.getSheet());

          // bring the destination book up to date first for this copy type
          if ((type & 3) == 2)
          {
            Book book = dSheet.getBook();
            if (book.isAutoRecalc())
              book.checkRecalc();
          }

          activeSheet().copyRangeTo(crSrc, dSheet, crDst, null, (short)7, false, type);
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
   * @param type the type of the operation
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
                        int dstRight, short type) throws F1Exception
  {
    getLock();
    try
    {
      // This overload always locks dstBook, even when dstBook is this model, so the lock is taken
      // twice on the same model here. Locks are taken in the order this model, then dstBook.
      dstBook.getLock();
      try
      {
        Sheet srcSh = checkSheet(srcSheet);
        Sheet dstSh = dstBook.checkSheet(dstSheet);

        // Check Rows and Columns
        VersionInfo.checkRange(srcTop, srcLeft, srcBottom, srcRight);
        VersionInfo.checkRange(dstTop, dstLeft, dstBottom, dstRight);
        
        CellRange crSrc = new CellRange(srcTop, srcLeft, srcBottom, srcRight);
        CellRange crDst = new CellRange(dstTop, dstLeft, dstBottom, dstRight);

        // bring the destination book up to date first for this copy type
        if ((type & 3) == 2)
        {
          Book book = dstSh.getBook();
          if (book.isAutoRecalc())
            book.checkRecalc();
        }

        srcSh.copyRangeTo(crSrc, dstSh, crDst, null, (short)6, false, type);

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

  public void deleteAutoFillItems(int userListIndex) throws F1Exception
  {
    getLock();
    try
    {
      checkAutoFillListIndex(userListIndex);
      currentBook().getAutoFiller().deleteItems(userListIndex);
    }
    finally
    {
      releaseLock();
    }
  }

  public void deleteDefinedName(String str) throws F1Exception
  {
    getLock();
    try
    {
      currentBook().deleteDefinedName(str);
    }
    finally
    {
      releaseLock();
    }
  }

  public void deleteRange(int top, int left, int bottom,int right, short type)
      throws F1Exception
  {
    VersionInfo.checkRange(top, left, bottom, right);
    VersionInfo.checkShiftType(type);
    
    getLock();
    try
    {
      currentEditor().deleteRange(top, left, bottom, right, type, null);
    }
    finally
    {
      releaseLock();
    }
  }

  public void deleteSheets(int start, int count) throws F1Exception
  {
    getLock();
    try
    {
      // The last sheet index is start + count - 1. For example, start 2 and count 3 checks sheets
      // 2 to 4.
      checkSheetRange(start, start + count - 1);
      currentBook().deleteSheets(start, count);
    }
    finally
    {
      releaseLock();
    }
  }

  public void destroy()
  {
    getLock();
    // The group is read while the book is still intact, because view.destroy() runs before the
    // lock is released.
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

  public void editDelete(short shift) throws F1Exception
  {
    VersionInfo.checkShiftType(shift);
    
    getLock();
    try
    {
      // Protection is tested first, so a protected sheet raises error 30 even when several ranges
      // are selected.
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
        raiseError((short)14);
      }
    }
    finally
    {
      releaseLock();
    }
  }

  public void editDeleteSheets() throws F1Exception
  {
    getLock();
    try
    {
      int[] range = new int[2];
      currentController().getSingleSheetSelection(range);
      // range holds the first and last selected sheet, both inclusive. For example, sheets 1 to 3
      // give deleteSheets(1, 3), which validates them again under a nested lock.
      deleteSheets(range[0], range[1] - range[0] + 1);
    }
    finally
    {
      releaseLock();
    }
  }

  /**
   * Only bits outside 0x30 are checked. For example, shift 0x31 is checked as 0x01, but the full
   * 0x31 is passed to insertRange.
   */
  public void editInsert(short shift) throws F1Exception
  {
    // the 0x30 bits are not part of the checked shift type
    VersionInfo.checkShiftType((short)(shift & ~0x30));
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

  public void editInsertSheets() throws F1Exception
  {
    getLock();
    try
    {
      int[] range = new int[2];
      currentController().getSingleSheetSelection(range);
      currentBook().insertSheets(range[0], range[1] - range[0] + 1);
      // After insertion, the first inserted sheet becomes the active sheet.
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

  public String errorNumberToText(short errno) throws F1Exception
  {
    // Messages use the UI locale of the book's group.
    return getErrorMessage(errno, getBook().getGroup().getUILocale());
  }

  public String getErrorMessage(short errno, int uiLocale)
       throws F1Exception
  {
    // Accepts error numbers 0 through 90 inclusive. Anything else raises error 2.
    if ((errno < 0) || (errno > 90))
    {
      raiseError((short)2);
    }

    return F1Exception.getMessage(errno, getBook().getGroup(), uiLocale);
  }

  public void filePrint(boolean interactive)
        throws F1Exception
  {
    filePrint(interactive, null);
  }

  public void filePrint(boolean interactive, Object context)
        throws F1Exception
  {
    SheetImpl sheet = activeSheetImpl();
    // an object sheet prints its first graphic object
    if (sheet.isObjectSheet())
    {
      // An object sheet prints its first graphic object. If the sheet has none, error 21 is
      // thrown.
      GRObject obj = sheet.getFirstGRObject();
      if (obj != null)
      {
        printObject(obj, interactive, context);
      }
      else
      {
        Obj.throwF1Exception((short)21);
      }
    }
    else
    {
      HeaderFooterPrinter pr = new HeaderFooterPrinter(view, false, context);
      pr.print(interactive);
    }
  }

  public void printObject(GRObject obj, boolean interactive) throws F1Exception
  {
    printObject(obj, interactive, null);
  }

  public void printObject(GRObject obj, boolean interactive, Object context)
    throws F1Exception
  {
    obj.filePrint(view.getAdapter(), interactive, context);
  }

  public void filePrintPreview() throws F1Exception
  {
    HeaderFooterPrinter pr = new HeaderFooterPrinter(view, true, null);
    pr.print(false);
  }

  public FindReplaceInfo find(String inFindStr, int inLook) throws F1Exception
  {
    getLock();
    try
    {
      checkSelection();

      FindReplaceInfo findR = null;
      findR = (new FindReplaceInfo(currentSelection())).find(inFindStr,
                                              inLook,
                                              false,
                                              false);
      return findR;
    }
    finally
    {
      releaseLock();
    }
  }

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

  public FindReplaceInfo findFirst(String inFindStr, int inLook)
                           throws F1Exception
  {
    getLock();
    try
    {
      checkSelection();

      FindReplaceInfo findR = null;
      findR = (new FindReplaceInfo(currentSelection())).find(inFindStr,
                                              inLook,
                                              true,
                                              false);
      return findR;
    }
    finally
    {
      releaseLock();
    }
  }

  public FindReplaceInfo findFirst(int startTopRow,
                                   int startLeftCol,
                                   int stopBottomRow,
                                   int stopRightCol,
                                   String inFindStr,
                                   int inLook)
                  throws F1Exception
  {
    getLock();
    try
    {
      // The active sheet is used as both the start and the stop sheet. Range and sheet checks
      // happen in the called overload.
      FindReplaceInfo findR = findFirst(getSheet(), startTopRow,
              startLeftCol, getSheet(),  stopBottomRow, stopRightCol,
              inFindStr, inLook);
      return findR;
    }
    finally
    {
      releaseLock();
    }
  }

  public FindReplaceInfo findNext(String inFindStr, int inLook,
                                  FindReplaceInfo inPrev)
  {
    getLock();
    try
    {
      FindReplaceInfo findR = null;

      boolean res;
      // inPrev must not be null. It is advanced in place, and the same instance is returned on
      // success. null is returned when nothing more is found.
      res = inPrev.find(inFindStr, inLook, false, true) == null;
      findR = res ? null : inPrev;

      return findR;
    }
    finally
    {
      releaseLock();
    }
  }

  public FindReplaceInfo findNext(String inFindStr, int inLook)
                  throws F1Exception
  {
    getLock();
    try
    {
      checkSelection();

      FindReplaceInfo findR = null;
      findR = (new FindReplaceInfo(currentSelection())).find(inFindStr,
                                              inLook,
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
  
  public String formatRCNr(int row, int col, boolean abs) throws F1Exception
  {
    VersionInfo.checkCell(row, col);

    getLock();
    try
    {
      // The format buffer belongs to this model, so it is filled and read inside the lock. abs is
      // passed for both row and column, so the reference is either fully absolute or fully
      // relative.
      TextBuffer tb = getFormatBuffer();

      VersionInfo.formatCellRef(row, col, abs, abs, tb);
      return tb.toString();
    }
    finally
    {
      releaseLock();
    }
  }

  public RangeRef formulaToRangeRef(String inContent) throws F1Exception
  {
    getLock();
    try
    {
      BookImpl book = bookImpl();
      // The formula is evaluated relative to the active cell. A result that has no range reference
      // raises error 7. This method differs from formulaToRangeRefLocal only in the locale info
      // passed.
      RangeRef ref = book.calcSupport.getCalcEngine()
              .evaluate(inContent, activeSheetImpl(), getActiveRow(),
                        getActiveCol(), false,
                        book.getGroup().getBasicLocaleInfo(536870912))
              .toRangeRef();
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

  public RangeRef formulaToRangeRefLocal(String inContent) throws F1Exception
  {
    getLock();
    try
    {
      BookImpl book = bookImpl();
      // Uses the group's default basic locale info. Otherwise this matches formulaToRangeRef.
      RangeRef ref = book.calcSupport.getCalcEngine()
              .evaluate(inContent, activeSheetImpl(),
                        getActiveRow(), getActiveCol(), false,
                        book.getGroup().getBasicLocaleInfo())
              .toRangeRef();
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

  public CellRef getActiveCell() throws F1Exception
  {
    getLock();
    try
    {
      // The active cell is validated before its row and column are read.
      checkActiveCell();

      // The active cell is read under the held lock, so row and column come from the same state.
      return new CellRef(getActiveRow(), getActiveCol());
    }
    finally
    {
      releaseLock();
    }
  }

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
}
