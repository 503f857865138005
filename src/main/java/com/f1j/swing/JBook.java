/*
 * Swing panel that puts a spreadsheet book on screen. It builds a View over a Book, a Controller
 * over that view and a BookModelImpl over both, then passes nearly the whole BookModel API on to
 * that model. One anonymous BookViewListener is registered with both the controller and the book.
 * It turns edit, recalc, object, view and hyperlink callbacks into events for the per-kind
 * listener Vectors kept here, and it follows hyperlinks itself when no listener claims them. Work
 * that touches the view is wrapped in getLock/releaseLock inside try/finally, so the lock is
 * released even when the model throws. Serialization is custom: writeObject stores either the
 * book's bytes or a file name, and readObject rebuilds the view, controller and model through
 * initBook before loading that data.
 */
package com.f1j.swing;

import com.f1j.awt.Adapter;
import com.f1j.awt.ClipboardData;
import com.f1j.awt.Environment;
import com.f1j.awt.HyperlinkEvent;
import com.f1j.awt.HyperlinkListener;
import com.f1j.data.DataRangeCollection;
import com.f1j.data.DataSourceCollection;
import com.f1j.image.ImageData;
import com.f1j.image.GifEncoder;
import com.f1j.image.PngEncoder;
import com.f1j.io.BookReader;
import com.f1j.paint.Palette;
import com.f1j.paint.DrawContext;
import com.f1j.spreadsheet.Book;
import com.f1j.spreadsheet.BookImpl;
import com.f1j.spreadsheet.BookModel;
import com.f1j.spreadsheet.BookModelImpl;
import com.f1j.spreadsheet.CellFormat;
import com.f1j.spreadsheet.CellRef;
import com.f1j.spreadsheet.ConditionalFormat;
import com.f1j.spreadsheet.Controller;
import com.f1j.spreadsheet.FindReplaceInfo;
import com.f1j.spreadsheet.GRObject;
import com.f1j.spreadsheet.Hyperlink;
import com.f1j.spreadsheet.NumberFormat;
import com.f1j.spreadsheet.RangeRef;
import com.f1j.spreadsheet.ReadParams;
import com.f1j.spreadsheet.ReadResults;
import com.f1j.spreadsheet.Sheet;
import com.f1j.spreadsheet.View;
import com.f1j.spreadsheet.WriteParams;
import com.f1j.spreadsheet.VersionInfo;
import com.f1j.spreadsheet.BookListener;
import com.f1j.spreadsheet.BookViewInfo;
import com.f1j.spreadsheet.SheetViewInfo;
import com.f1j.spreadsheet.SelectionModel;
import com.f1j.spreadsheet.DrawSettings;
import com.f1j.spreadsheet.CellRange;
import com.f1j.spreadsheet.ActionHandler;
import com.f1j.spreadsheet.BookViewListener;
import com.f1j.swing.designer.Designer;
import com.f1j.ui.PanelControl;
import com.calnodor.util.F1Exception;
import com.calnodor.util.Group;
import com.calnodor.util.Locale;
import com.calnodor.util.Obj;
import com.calnodor.util.Resources;
import com.calnodor.util.RscBase;
import com.calnodor.util.TextBuffer;

import java.applet.Applet;
import java.applet.AppletContext;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.Clipboard;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.image.PixelGrabber;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Vector;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

/**
 * The JBook component wraps a spreadsheet model and view.
 */
public class JBook extends Panel
  implements ChartViewHandler, BookModel, KeyListener, Serializable
{
  /**
   * Fixed stream version for the custom writeObject/readObject pair below. Changing it makes Java
   * serialization reject JBooks that were serialized before the change.
   */
  public static final long serialVersionUID = 1L;

  //========================================================== Property: SSView
  transient  View            view;

  //=================================================== Property: SSController
  transient  Controller      controller;

  //====================================================== Property: FileName
  transient String           fileName;
  /**
   * Single optional listener that receives every key press except F3, which keyPressed handles
   * itself. addAccelKeyListener replaces whatever is stored, and removeAccelKeyListener clears the
   * slot whatever argument it is given.
   */
  private KeyListener accelKeyListener;

  //--- Events -------------------------------------------------------------------------------

  //======================================================= Event: StartEdit
  transient Vector startEditListeners;

  //========================================================= Event: EndEdit
  transient Vector endEditListeners;

  //====================================================== Event: CancelEdit
  transient Vector cancelEditListeners;

  //============================================== Event: ValidationFailed
  transient Vector validationFailedListeners;

  //====================================================== Event: Selection
  transient Vector selectionChangedListeners;

  //====================================================== Event: StartRecalc
  transient Vector startRecalcListeners;

  //======================================================= Event: EndRecalc
  transient Vector endRecalcListeners;

  //========================================================= Event: ViewChanged
  transient Vector viewChangedListeners;

  //============================================================= Event: Modified
  transient Vector modifiedListeners;

  //======================================================= Event: ObjectListener
  transient Vector objectListeners;

  //========================================================== Event: Update
  transient Vector updateListeners;

  //========================================================== Event: ChartViewListener
  transient Vector chartViewListeners;

  //========================================================= Event: HyperlinkListener
  transient Vector hyperlinkListeners;

  //===========================================================  Popup Menu Code
  private transient Obj popupMenuMapper;

  /**
   * BookModelImpl created in initBook over this panel's view and controller; almost every public
   * call ends up here. It is not transient, but writeObject writes only a format tag and book
   * data. readObject therefore gets a new model from initBook instead of reading one from the
   * stream.
   */
  BookModel model;

  /**
   * The one anonymous listener created in initBook. destroy needs this same reference to
   * unregister it from the view, the controller and the book.
   */
  transient BookViewListener viewListener;

  static public HyperlinkListener m_lstHyperlink = null;

  /**
   * Class objects for the reflective showPopupMenu(Point, Integer) lookup in callUIFactory. They
   * are loaded on first use and then shared by all instances, because the fields are static.
   */
  static Class pointClass;
  static Class integerClass;

  /**
   * Most members from here down to checkSheet hand their arguments straight to model and return
   * its result, letting any F1Exception propagate. getSSController and getSSView are the
   * exceptions: they return this panel's own fields.
   */
  public void addColPageBreak(int col)
    throws F1Exception
  {
    // No lock is taken at this level; any locking for these pass-through calls is up to the model.
    this.model.addColPageBreak(col);
  }

  public GRObject addObject(short type, double left, double top, double right, double bottom)
    throws F1Exception
  {
    return this.model.addObject(type, left, top, right, bottom);
  }

  public void addPageBreak()
    throws F1Exception
  {
    this.model.addPageBreak();
  }

  public GRObject addPicture(double left, double top, double right, double bottom, byte[] imageData)
    throws F1Exception
  {
    return this.model.addPicture(left, top, right, bottom, imageData);
  }

  public GRObject addPicture(double left, double top, double right, double bottom, URL url)
    throws F1Exception
  {
    return this.model.addPicture(left, top, right, bottom, url);
  }

  public GRObject addPolygon(double left, double top, double right, double bottom, Point[] points, boolean isClosed)
    throws F1Exception
  {
    return this.model.addPolygon(left, top, right, bottom, points, isClosed);
  }

  public void addRowPageBreak(int row)
    throws F1Exception
  {
    this.model.addRowPageBreak(row);
  }

  public void addSelection(int row1, int col1, int row2, int col2)
    throws F1Exception
  {
    this.model.addSelection(row1, col1, row2, col2);
  }

  public void addSelection(GRObject grObject)
  {
    this.model.addSelection(grObject);
  }

  public void attach(Book book)
  {
    this.model.attach(book);
  }

  public void attach(BookModel book)
  {
    this.model.attach(book);
  }

  public void attach(String fileName)
    throws F1Exception
  {
    this.model.attach(fileName);
  }

  public void cancelEdit()
  {
    this.model.cancelEdit();
  }

  public int charWidthToTwips(int chars)
    throws F1Exception
  {
    return this.model.charWidthToTwips(chars);
  }

  public void checkRecalc()
  {
    this.model.checkRecalc();
  }

  public void clearRange(int row1, int col1, int row2, int col2, short type)
    throws F1Exception
  {
    this.model.clearRange(row1, col1, row2, col2, type);
  }

  public void copyAll(BookModel src)
    throws F1Exception
  {
    this.model.copyAll(src);
  }

  public void copyAllToBook(Book toBook)
    throws F1Exception
  {
    this.model.copyAllToBook(toBook);
  }

  public void copyDataFromArray(int sheetIndex, int row1, int col1, int row2, int col2, double[][] data)
    throws F1Exception
  {
    this.model.copyDataFromArray(sheetIndex, row1, col1, row2, col2, data);
  }

  public void copyDataToArray(int sheetIndex, int row1, int col1, int row2, int col2, double[][] data)
    throws F1Exception
  {
    this.model.copyDataToArray(sheetIndex, row1, col1, row2, col2, data);
  }

  public void copyRange(int srcSheet, int srcTop, int srcLeft, int srcBottom, int srcRight, BookModel destBook,
    int destSheet, int destTop, int destLeft, int destBottom, int destRight)
    throws F1Exception
  {
    // Without an explicit copy mode the model receives 7, the same value editPaste passes by
    // default. The copyRange overloads that take a copyMode pass theirs through unchanged.
    this.model.copyRange(srcSheet, srcTop, srcLeft, srcBottom, srcRight, destBook, destSheet, destTop, destLeft, destBottom, destRight, (short) 7);
  }

  public void copyRange(int srcTop, int srcLeft, int srcBottom, int srcRight, BookModel destBook, int destTop,
    int destLeft, int destBottom, int destRight)
    throws F1Exception
  {
    // Same default mode 7 as the sheet-indexed overload above. The source and destination
    // rectangles are handed over in the order given.
    this.model.copyRange(srcTop, srcLeft, srcBottom, srcRight, destBook, destTop, destLeft, destBottom, destRight, (short) 7);
  }

  public void copyRange(int srcTop, int srcLeft, int srcBottom, int srcRight, BookModel dstBook, int dstTop,
    int dstLeft, int dstBottom, int dstRight, short copyMode)
    throws F1Exception
  {
    this.model.copyRange(srcTop, srcLeft, srcBottom, srcRight, dstBook, dstTop, dstLeft, dstBottom, dstRight, copyMode);
  }

  public void copyRange(int srcSheet, int srcTop, int srcLeft, int srcBottom, int srcRight, BookModel dstBook,
    int dstSheet, int dstTop, int dstLeft, int dstBottom, int dstRight, short copyMode)
    throws F1Exception
  {
    this.model.copyRange(srcSheet, srcTop, srcLeft, srcBottom, srcRight, dstBook, dstSheet, dstTop, dstLeft, dstBottom, dstRight, copyMode);
  }

  public void deleteAutoFillItems(int userListIndex)
    throws F1Exception
  {
    this.model.deleteAutoFillItems(userListIndex);
  }

  public void deleteDefinedName(String name)
    throws F1Exception
  {
    this.model.deleteDefinedName(name);
  }

  public void deleteRange(int row1, int col1, int row2, int col2, short shift)
    throws F1Exception
  {
    this.model.deleteRange(row1, col1, row2, col2, shift);
  }

  public void deleteSheets(int start, int count)
    throws F1Exception
  {
    this.model.deleteSheets(start, count);
  }

  public void editCopyDown()
    throws F1Exception
  {
    this.model.editCopyDown();
  }

  public void editCopyRight()
    throws F1Exception
  {
    this.model.editCopyRight();
  }

  public void editDelete(short shift)
    throws F1Exception
  {
    this.model.editDelete(shift);
  }

  public void editDeleteSheets()
    throws F1Exception
  {
    this.model.editDeleteSheets();
  }

  public void editInsert(short shift)
    throws F1Exception
  {
    this.model.editInsert(shift);
  }

  public void editInsertSheets()
    throws F1Exception
  {
    this.model.editInsertSheets();
  }

  public void endEdit()
    throws F1Exception
  {
    this.model.endEdit();
  }

  public String errorNumberToText(short errorNumber)
    throws F1Exception
  {
    return this.model.errorNumberToText(errorNumber);
  }

  /**
   * Shortcut for filePrint(interactive, null): it prints with no context object.
   */
  public void filePrint(boolean interactive)
    throws F1Exception
  {
    filePrint(interactive, null);
  }

  public void filePrint(boolean interactive, Object context)
    throws F1Exception
  {
    this.model.filePrint(interactive, context);
  }

  /**
   * The showDialog argument is passed on as the interactive flag of the three-argument form, with
   * a null context.
   */
  public void printObject(GRObject grObject, boolean showDialog)
    throws F1Exception
  {
    printObject(grObject, showDialog, null);
  }

  public void printObject(GRObject grObject, boolean interactive, Object context)
    throws F1Exception
  {
    this.model.printObject(grObject, interactive, context);
  }

  public void filePrintPreview()
    throws F1Exception
  {
    this.model.filePrintPreview();
  }


  public FindReplaceInfo find(String findValue, int searchOptions)
    throws F1Exception
  {
    return this.model.find(findValue, searchOptions);
  }

  /**
   * The caller passes rows and columns first and the sheet bounds last. The model takes each
   * corner as sheet, row, col, so the arguments are reordered. Example: findFirst(0, 0, 9, 4, 1,
   * 2, text, opts) becomes model.findFirst(1, 0, 0, 2, 9, 4, text, opts).
   */
  public FindReplaceInfo findFirst(int row1, int col1, int row2, int col2, int startSheet, int endSheet, String findValue, int searchOptions)
    throws F1Exception
  {
    return this.model.findFirst(startSheet, row1, col1, endSheet, row2, col2, findValue, searchOptions);
  }

  public FindReplaceInfo findFirst(String findValue, int searchOptions)
    throws F1Exception
  {
    return this.model.findFirst(findValue, searchOptions);
  }

  public FindReplaceInfo findFirst(int row1, int col1, int row2, int col2, String findValue, int searchOptions)
    throws F1Exception
  {
    return this.model.findFirst(row1, col1, row2, col2, findValue, searchOptions);
  }

  /**
   * Unlike the two-argument findNext, this form takes the previous FindReplaceInfo, so a search
   * can resume from an earlier result.
   */
  public FindReplaceInfo findNext(String findValue, int searchOptions, FindReplaceInfo prevInfo)
  {
    return this.model.findNext(findValue, searchOptions, prevInfo);
  }

  public FindReplaceInfo findNext(String findValue, int searchOptions)
    throws F1Exception
  {
    return this.model.findNext(findValue, searchOptions);
  }

  /**
   * Flushes queued modified events so that listeners are notified immediately.
   */
  public void flushModifiedEvents() {
    // addModifiedListener and removeModifiedListener call this before they change the listener
    // set.
    model.flushModifiedEvents();
  }

  public String formatRCNr(int row, int col, boolean abs)
    throws F1Exception
  {
    return this.model.formatRCNr(row, col, abs);
  }

  public RangeRef formulaToRangeRef(String formula)
    throws F1Exception
  {
    return this.model.formulaToRangeRef(formula);
  }

  public RangeRef formulaToRangeRefLocal(String formula)
    throws F1Exception
  {
    return this.model.formulaToRangeRefLocal(formula);

  }

  public CellRef getActiveCell()
    throws F1Exception
  {
    return this.model.getActiveCell();
  }

  public int getActiveCol()
  {
    return this.model.getActiveCol();
  }

  public int getActiveRow()
  {
    return this.model.getActiveRow();
  }

  public String getApplicationName()
  {
    return this.model.getApplicationName();
  }

  public String getAutoFillItems(int index)
    throws F1Exception
  {
    return this.model.getAutoFillItems(index);
  }

  public int getAutoFillItemsCount()
  {
    return this.model.getAutoFillItemsCount();
  }

  /**
   * This is the Book the view currently shows. JBook(JBook) and attach(JBook) read it from another
   * panel so that several panels can display one book.
   */
  public Book getBook()
  {
    return this.model.getBook();
  }

  /**
   * draw and readObject cast this result to BookModelImpl to reach draw settings and attachIfOpen.
   */
  public BookModel getBookModelImpl()
  {
    return this.model.getBookModelImpl();
  }

  public BookViewInfo getBookViewInfo()
  {
    return this.model.getBookViewInfo();
  }

  public void getCellFormat(CellFormat cellFormat)
  {
    this.model.getCellFormat(cellFormat);
  }

  public void getCellFormat(CellFormat cellFormat, int row1, int col1, int row2, int col2)
    throws F1Exception
  {
    this.model.getCellFormat(cellFormat, row1, col1, row2, col2);
  }

  public void getCellFormat(CellFormat cellFormat, int sheet1, int row1, int col1, int sheet2, int row2, int col2)
    throws F1Exception
  {
    this.model.getCellFormat(cellFormat, sheet1, row1, col1, sheet2, row2, col2);
  }

  public CellFormat getCellFormat()
  {
    return this.model.getCellFormat();
  }

  public CellFormat getCellFormat(int sheet1, int row1, int col1, int sheet2, int row2, int col2)
    throws F1Exception
  {
    return this.model.getCellFormat(sheet1, row1, col1, sheet2, row2, col2);
  }

  public CellFormat getCellFormat(int row1, int col1, int row2, int col2)
    throws F1Exception
  {
    return this.model.getCellFormat(row1, col1, row2, col2);
  }

  public String getCellText()
    throws F1Exception
  {
    return this.model.getCellText();
  }

  public String getClip()
    throws F1Exception
  {
    return this.model.getClip();
  }

  public String getClipValues()
    throws F1Exception
  {
    return this.model.getClipValues();
  }

  public int getCol()
    throws F1Exception
  {
    return this.model.getCol();
  }

  public int getColOutlineLevel(int col)
    throws F1Exception
  {
    return this.model.getColOutlineLevel(col);
  }

  public String getColText(int col)
    throws F1Exception
  {
    return this.model.getColText(col);
  }

  public int getColWidth(int col)
    throws F1Exception
  {
    return this.model.getColWidth(col);
  }

  public int getColWidthTwips(int col)
    throws F1Exception
  {
    return this.model.getColWidthTwips(col);
  }

  public short getColWidthUnits()
  {
    return this.model.getColWidthUnits();
  }

  public ConditionalFormat[] getConditionalFormats()
    throws F1Exception
  {
    return this.model.getConditionalFormats();
  }

  public DataRangeCollection  getDataRangeCollection(int sheetIndex)
    throws F1Exception
  {
    return model.getDataRangeCollection(sheetIndex);
  }

  public DataSourceCollection getDataSourceCollection()
  {
    return model.getDataSourceCollection();
  }

  public int getDefaultColWidth()
  {
    return this.model.getDefaultColWidth();
  }

  public String getDefaultFontName()
  {
    return this.model.getDefaultFontName();
  }

  public int getDefaultFontSize()
  {
    return this.model.getDefaultFontSize();
  }

  public int getDefaultRowHeight()
  {
    return this.model.getDefaultRowHeight();
  }

  public String getDefinedName(String name)
    throws F1Exception
  {
    return this.model.getDefinedName(name);
  }

  public String getDefinedName(int index)
    throws F1Exception
  {
    return this.model.getDefinedName(index);
  }

  public int getDefinedNameCount()
  {
    return this.model.getDefinedNameCount();
  }

  public String getDefinedNameLocal(String name)
    throws F1Exception
  {
    return this.model.getDefinedNameLocal(name);
  }

  public String getEntry(int row, int col)
    throws F1Exception
  {
    return this.model.getEntry(row, col);
  }

  public String getEntry()
    throws F1Exception
  {
    return this.model.getEntry();
  }


  public String getEntry(int sheetIndex, int row, int col)
    throws F1Exception
  {
    return this.model.getEntry(sheetIndex, row, col);
  }

  public String getEntry(String ref)
    throws F1Exception
  {
    return this.model.getEntry(ref);
  }

  public String getFileName()
  {
    return this.model.getFileName();
  }

  public NumberFormat getFirstNumberFormat()
    throws F1Exception
  {
    return this.model.getFirstNumberFormat();
  }

  public GRObject getFirstObject()
  {
    return this.model.getFirstObject();
  }

  public int getFixedCol()
  {
    return this.model.getFixedCol();
  }

  public int getFixedCols()
  {
    return this.model.getFixedCols();
  }

  public int getFixedRow()
  {
    return this.model.getFixedRow();
  }

  public int getFixedRows()
  {
    return this.model.getFixedRows();
  }

  public String getFormattedText(int row, int col)
    throws F1Exception
  {
    return this.model.getFormattedText(row, col);
  }

  public String getFormattedText(int sheetIndex, int row, int col)
    throws F1Exception
  {
    return this.model.getFormattedText(sheetIndex, row, col);
  }

  public String getFormattedText()
    throws F1Exception
  {
    return this.model.getFormattedText();
  }

  public String getFormula()
    throws F1Exception
  {
    return this.model.getFormula();
  }

  public String getFormula(int row, int col)
    throws F1Exception
  {
    return this.model.getFormula(row, col);
  }

  public String getFormula(int sheetIndex, int row, int col)
    throws F1Exception
  {
    return this.model.getFormula(sheetIndex, row, col);
  }

  public String getFormulaLocal(int row, int col)
    throws F1Exception
  {
    return this.model.getFormulaLocal(row, col);
  }

  public String getFormulaLocal(int sheetIndex, int row, int col)
    throws F1Exception
  {
    return this.model.getFormulaLocal(sheetIndex, row, col);
  }

  public String getFormulaLocal()
    throws F1Exception
  {
    return this.model.getFormulaLocal();
  }

  public String getGroup()
  {
    return this.model.getGroup();
  }

  public int getHeaderHeight()
  {
    return this.model.getHeaderHeight();
  }

  public int getHeaderWidth()
  {
    return this.model.getHeaderWidth();
  }

  public int getIterationMax()
  {
    return this.model.getIterationMax();
  }

  public double getIterationMaxChange()
  {
    return this.model.getIterationMaxChange();
  }

  public int getLastCol()
  {
    return this.model.getLastCol();
  }

  public int getLastColForRow(int row)
    throws F1Exception
  {
    return this.model.getLastColForRow(row);
  }

  public int getLastRow()
  {
    return this.model.getLastRow();
  }

  public int getLeftCol()
    throws F1Exception
  {
    return this.model.getLeftCol();
  }

  /**
   * The lock used throughout this class; each getLock here is paired with releaseLock in a finally
   * block. It goes through model, so it can only be used after initBook has set model. initBook
   * therefore locks the Book directly.
   */
  public void getLock()
  {
    this.model.getLock();
  }

  public int getMaxCol()
  {
    return this.model.getMaxCol();
  }

  public int getMaxRow()
  {
    return this.model.getMaxRow();
  }

  public int getMinCol()
  {
    return this.model.getMinCol();
  }

  public int getMinRow()
  {
    return this.model.getMinRow();
  }

  public short getMode()
  {
    return this.model.getMode();
  }

  public int getNextColPageBreak(int startCol)
    throws F1Exception
  {
    return this.model.getNextColPageBreak(startCol);
  }

  public NumberFormat getNextNumberFormat(NumberFormat prevFormat)
    throws F1Exception
  {
    return this.model.getNextNumberFormat(prevFormat);
  }

  public int getNextRowPageBreak(int startRow)
    throws F1Exception
  {
    return this.model.getNextRowPageBreak(startRow);
  }

  public double getNumber(int sheetIndex, int row, int col)
    throws F1Exception
  {
    return this.model.getNumber(sheetIndex, row, col);
  }

  public double getNumber(int row, int col)
    throws F1Exception
  {
    return this.model.getNumber(row, col);
  }

  public double getNumber()
    throws F1Exception
  {
    return this.model.getNumber();
  }

  public int getNumSheets()
  {
    return this.model.getNumSheets();
  }

  public GRObject getObject(String name)
  {
    return this.model.getObject(name);
  }

  public GRObject getObject(int index)
  {
    return this.model.getObject(index);
  }

  public short getParameterType(int index)
    throws F1Exception
  {
    return this.model.getParameterType(index);
  }

  public short getPolyEditMode()
  {
    return this.model.getPolyEditMode();
  }

  public String getPrintArea()
    throws F1Exception
  {
    return this.model.getPrintArea();
  }

  public String getPrintAreaLocal()
    throws F1Exception
  {
    return this.model.getPrintAreaLocal();
  }

  public double getPrintBottomMargin()
  {
    return this.model.getPrintBottomMargin();
  }

  public String getPrintFooter()
  {
    return this.model.getPrintFooter();
  }

  public double getPrintFooterMargin()
  {
    return this.model.getPrintFooterMargin();
  }

  public String getPrintHeader()
  {
    return this.model.getPrintHeader();
  }

  public double getPrintHeaderMargin()
  {
    return this.model.getPrintHeaderMargin();
  }

  public double getPrintLeftMargin()
  {
    return this.model.getPrintLeftMargin();
  }

  public double getPrintRightMargin()
  {
    return this.model.getPrintRightMargin();
  }

  public int getPrintScale()
  {
    return this.model.getPrintScale();
  }

  public int getPrintScaleFitHPages()
  {
    return this.model.getPrintScaleFitHPages();
  }

  public int getPrintScaleFitVPages()
  {
    return this.model.getPrintScaleFitVPages();
  }

  public String getPrintTitles()
    throws F1Exception
  {
    return this.model.getPrintTitles();
  }

  public String getPrintTitlesLocal()
    throws F1Exception
  {
    return this.model.getPrintTitlesLocal();
  }

  public double getPrintTopMargin()
  {
    return this.model.getPrintTopMargin();
  }

  public ReadResults getReadResults()
  {
    return this.model.getReadResults();
  }

  public int getRow()
    throws F1Exception
  {
    return this.model.getRow();
  }

  public int getRowHeight(int row)
    throws F1Exception
  {
    return this.model.getRowHeight(row);
  }

  public int getRowOutlineLevel(int row)
    throws F1Exception
  {
    return this.model.getRowOutlineLevel(row);
  }

  public String getRowText(int row)
    throws F1Exception
  {
    return this.model.getRowText(row);
  }

  public GRObject getSelectedObject(int index)
    throws F1Exception
  {
    return this.model.getSelectedObject(index);
  }

  public int getSelectedObjectCount()
  {
    return this.model.getSelectedObjectCount();
  }

  public RangeRef getSelection(int index)
    throws F1Exception
  {
    return this.model.getSelection(index);
  }

  public String getSelection()
  {
    return this.model.getSelection();
  }

  public int getSelectionCount()
  {
    return this.model.getSelectionCount();
  }

  public String getSelectionLocal()
  {
    return this.model.getSelectionLocal();
  }

  public int getSelEndCol()
    throws F1Exception
  {
    return this.model.getSelEndCol();
  }

  public int getSelEndRow()
    throws F1Exception
  {
    return this.model.getSelEndRow();
  }

  public int getSelStartCol()
    throws F1Exception
  {
    return this.model.getSelStartCol();
  }

  public int getSelStartRow()
    throws F1Exception
  {
    return this.model.getSelStartRow();
  }

  public int getSheet()
  {
    return this.model.getSheet();
  }

  public String getSheetName(int sheetIndex)
    throws F1Exception
  {
    return this.model.getSheetName(sheetIndex);
  }

  public SheetViewInfo getSheetViewInfo()
  {
    return this.model.getSheetViewInfo();
  }

  public short getShowHScrollBar()
  {
    return this.model.getShowHScrollBar();
  }

  public short getShowSelections()
  {
    return this.model.getShowSelections();
  }

  public short getShowTabs()
  {
    return this.model.getShowTabs();
  }

  public short getShowVScrollBar()
  {
    return this.model.getShowVScrollBar();
  }

  /**
   * Returns the field set in initBook, not a value from the model.
   */
  public Controller getSSController()
  {
    return this.controller;
  }

  /**
   * Returns the View field; writeObject calls saveViewInfo on it before serializing.
   */
  public View getSSView()
  {
    return this.view;
  }

  public String getTabbedText(int row1, int col1, int row2, int col2, boolean valuesOnly)
    throws F1Exception
  {
    return this.model.getTabbedText(row1, col1, row2, col2, valuesOnly);
  }

  public String getText(int row, int col)
    throws F1Exception
  {
    return this.model.getText(row, col);
  }

  public String getText(int sheetIndex, int row, int col)
    throws F1Exception
  {
    return this.model.getText(sheetIndex, row, col);
  }

  public int getTextSelectionStart()
    throws F1Exception
  {
    return this.model.getTextSelectionStart();
  }

  public int getTextSelectionEnd()
    throws F1Exception
  {
    return this.model.getTextSelectionEnd();
  }

  public CellFormat[] getTextFormats()
    throws F1Exception
  {
    return this.model.getTextFormats();
  }

  public int[] getTextFormatPositions()
    throws F1Exception
  {
    return this.model.getTextFormatPositions();
  }

  public String getTopLeftText()
  {
    return this.model.getTopLeftText();
  }

  public int getTopRow()
    throws F1Exception
  {
    return this.model.getTopRow();
  }

  public short getType(int row, int col)
    throws F1Exception
  {
    return this.model.getType(row, col);
  }

  public short getType(int sheetIndex, int row, int col)
    throws F1Exception
  {
    return this.model.getType(sheetIndex, row, col);
  }

  public short getType()
    throws F1Exception
  {
    return this.model.getType();
  }

  public int getViewScale()
  {
    return this.model.getViewScale();
  }

  public String getWorkbookName()
  {
    return this.model.getWorkbookName();
  }

  /**
   * Declares OutOfMemoryError along with F1Exception; both come from the model's workbook setup.
   */
  public void initWorkbook()
    throws F1Exception, OutOfMemoryError
  {
    this.model.initWorkbook();
  }

  public void insertRange(int row1, int col1, int row2, int col2, short insertType)
    throws F1Exception
  {
    this.model.insertRange(row1, col1, row2, col2, insertType);
  }

  public void insertSheets(int sheetIndex, int count)
    throws F1Exception
  {
    this.model.insertSheets(sheetIndex, count);
  }

  public boolean isAllowArrows()
  {
    return this.model.isAllowArrows();
  }

  public boolean isAllowAutoFill()
  {
    return this.model.isAllowAutoFill();
  }

  public boolean isAllowCellTextDlg()
  {
    return this.model.isAllowCellTextDlg();
  }

  public boolean isAllowDelete()
  {
    return this.model.isAllowDelete();
  }

  public boolean isAllowDesigner()
  {
    return this.model.isAllowDesigner();
  }

  public boolean isAllowEditHeaders()
  {
    return this.model.isAllowEditHeaders();
  }

  public boolean isAllowFillRange()
  {
    return this.model.isAllowFillRange();
  }

  public boolean isAllowFormulas()
  {
    return this.model.isAllowFormulas();
  }

  public boolean isAllowInCellEditing()
  {
    return this.model.isAllowInCellEditing();
  }

  public boolean isAllowLockedCellsErrMsg()
  {
    return this.model.isAllowLockedCellsErrMsg();
  }

  public boolean isAllowMoveRange()
  {
    return this.model.isAllowMoveRange();
  }

  public boolean isAllowObjSelections()
  {
    return this.model.isAllowObjSelections();
  }

  public boolean isAllowResize()
  {
    return this.model.isAllowResize();
  }

  public boolean isAllowSelections()
  {
    return this.model.isAllowSelections();
  }

  public boolean isAllowShortcutMenus()
  {
    return this.model.isAllowShortcutMenus();
  }

  public boolean isAllowTabs()
  {
    return this.model.isAllowTabs();
  }

  public boolean isAutoRecalc()
  {
    return this.model.isAutoRecalc();
  }

  public boolean isBorder()
  {
    return this.model.isBorder();
  }

  public boolean isColHeaderSelected()
  {
    return this.model.isColHeaderSelected();
  }

  public boolean isColHidden(int col)
    throws F1Exception
  {
    return this.model.isColHidden(col);
  }

  public boolean isColSummaryBeforeDetail()
  {
    return this.model.isColSummaryBeforeDetail();
  }

  public boolean isDefaultRowHeightAutomatic()
  {
    return this.model.isDefaultRowHeightAutomatic();
  }

  public boolean isEnableProtection(int sheetIndex)
    throws F1Exception
  {
    return this.model.isEnableProtection(sheetIndex);
  }

  public boolean isEnableProtection()
  {
    return this.model.isEnableProtection();
  }

  public boolean isEnterMovesDown()
  {
    return this.model.isEnterMovesDown();
  }

  public boolean isFormatPaintMode()
  {
    return this.model.isFormatPaintMode();
  }

  public boolean isIterationEnabled()
  {
    return this.model.isIterationEnabled();
  }

  public boolean isLogical()
    throws F1Exception
  {
    return this.model.isLogical();
  }

  public boolean isLogical(int row, int col)
    throws F1Exception
  {
    return this.model.isLogical(row, col);
  }

  public boolean isLogical(int sheetIndex, int row, int col)
    throws F1Exception
  {
    return this.model.isLogical(sheetIndex, row, col);
  }

  public boolean isLotusEvaluation()
  {
    return this.model.isLotusEvaluation();
  }

  public boolean isParameter(int index)
    throws F1Exception
  {
    return this.model.isParameter(index);
  }

  public boolean isSystemParameter(int index)
    throws F1Exception
  {
    return this.model.isSystemParameter(index);
  }

  public boolean isParameterStripped(int index)
    throws F1Exception
  {
    return this.model.isParameterStripped(index);
  }

  public boolean isPasswordProtected(int sheetIndex)
    throws F1Exception
  {
    return this.model.isPasswordProtected(sheetIndex);
  }

  public boolean isPrecisionAsDisplayed()
  {
    return this.model.isPrecisionAsDisplayed();
  }

  public boolean isPrintAutoPageNumbering()
  {
    return this.model.isPrintAutoPageNumbering();
  }

  public void setPrintAutoPageNumbering(boolean printAutoPageNumbering)
  {
    this.model.setPrintAutoPageNumbering(printAutoPageNumbering);
  }

  public boolean isPrintColHeading()
  {
    return this.model.isPrintColHeading();
  }

  public short getPrintPaperSize()
  {
    return this.model.getPrintPaperSize();
  }

  public int getPrintPaperHeight()
  {
    return this.model.getPrintPaperHeight();
  }

  public int getPrintPaperWidth()
  {
    return this.model.getPrintPaperWidth();
  }

  public void setPrintPaperSize(short paperSize)
    throws F1Exception
  {
    this.model.setPrintPaperSize(paperSize);
  }

  public void setPrintPaperSize(int width, int height)
    throws F1Exception
  {
    this.model.setPrintPaperSize(width, height);
  }

  public int getPrintStartPageNumber()
  {
    return this.model.getPrintStartPageNumber();
  }

  public void setPrintStartPageNumber(int pageNumber)
    throws F1Exception
  {
    this.model.setPrintStartPageNumber(pageNumber);
  }

  public int getPrintNumberOfCopies()
  {
    return this.model.getPrintNumberOfCopies();
  }

  public void setPrintNumberOfCopies(int copies)
  {
    this.model.setPrintNumberOfCopies(copies);
  }

  public boolean isPrintGridLines()
  {
    return this.model.isPrintGridLines();
  }

  public boolean isPrintHCenter()
  {
    return this.model.isPrintHCenter();
  }

  public boolean isPrintLandscape()
  {
    return this.model.isPrintLandscape();
  }

  public boolean isPrintLeftToRight()
  {
    return this.model.isPrintLeftToRight();
  }

  public boolean isPrintNoColor()
  {
    return this.model.isPrintNoColor();
  }

  public boolean isPrintRowHeading()
  {
    return this.model.isPrintRowHeading();
  }

  public boolean isPrintScaleFitToPage()
  {
    return this.model.isPrintScaleFitToPage();
  }

  public boolean isPrintVCenter()
  {
    return this.model.isPrintVCenter();
  }

  public boolean isRepaint()
  {
    return this.model.isRepaint();
  }

  public boolean isRightToLeft()
  {
    return this.model.isRightToLeft();
  }

  public boolean isRowHeaderSelected()
  {
    return this.model.isRowHeaderSelected();
  }

  public boolean isRowHeightAutomatic(int row)
    throws F1Exception
  {
    return this.model.isRowHeightAutomatic(row);
  }

  public boolean isRowHidden(int row)
    throws F1Exception
  {
    return this.model.isRowHidden(row);
  }

  public boolean isRowMode()
  {
    return this.model.isRowMode();
  }

  public boolean isRowSummaryBeforeDetail()
  {
    return this.model.isRowSummaryBeforeDetail();
  }

  public boolean isScrollToLastRC()
  {
    return this.model.isScrollToLastRC();
  }

  public boolean isSheetSelected(int sheetIndex)
    throws F1Exception
  {
    return this.model.isSheetSelected(sheetIndex);
  }

  public boolean isShowColHeading()
  {
    return this.model.isShowColHeading();
  }

  public boolean isShowDefinedNameInDlg(int index)
    throws F1Exception
  {
    return this.model.isShowDefinedNameInDlg(index);
  }

  public boolean isShowEditBar()
  {
    return this.model.isShowEditBar();
  }

  public boolean isShowEditBarCellRef()
  {
    return this.model.isShowEditBarCellRef();
  }

  public boolean isShowFlatHeaders()
  {
    return this.model.isShowFlatHeaders();
  }

  public boolean isShowFormulas()
  {
    return this.model.isShowFormulas();
  }

  public boolean isShowGridLines()
  {
    return this.model.isShowGridLines();
  }

  public boolean isShowOutlines()
  {
    return this.model.isShowOutlines();
  }

  public boolean isShowRowHeading()
  {
    return this.model.isShowRowHeading();
  }

  public boolean isShowTypeMarkers()
  {
    return this.model.isShowTypeMarkers();
  }

  public boolean isShowZeroValues()
  {
    return this.model.isShowZeroValues();
  }

  public boolean isTopLeftHeaderSelected()
  {
    return this.model.isTopLeftHeaderSelected();
  }

  public boolean isVirtualDefinedName(int index)
    throws F1Exception
  {
    return this.model.isVirtualDefinedName(index);
  }

  public void moveRange(int srcTopRow, int srcLeftCol, int srcBottomRow, int srcRightCol, int deltaRow, int deltaCol)
    throws F1Exception
  {
    this.model.moveRange(srcTopRow, srcLeftCol, srcBottomRow, srcRightCol, deltaRow, deltaCol);
  }

  public void objectBringToFront()
  {
    this.model.objectBringToFront();
  }

  public short objectPosToPixels(double left, double top, double width, double height, Rectangle bounds)
    throws F1Exception
  {
    return this.model.objectPosToPixels(left, top, width, height, bounds);
  }

  public short objectPosToTwips(double left, double top, double width, double height, Rectangle bounds)
    throws F1Exception
  {
    return this.model.objectPosToTwips(left, top, width, height, bounds);
  }

  public void objectSendToBack()
  {
    this.model.objectSendToBack();
  }

  public short rangeToPixels(int row1, int col1, int row2, int col2, Rectangle bounds)
    throws F1Exception
  {
    return this.model.rangeToPixels(row1, col1, row2, col2, bounds);
  }

  public short rangeToTwips(int row1, int col1, int row2, int col2, Rectangle bounds)
    throws F1Exception
  {
    return this.model.rangeToTwips(row1, col1, row2, col2, bounds);
  }

  /**
   * The short-returning read overloads have ReadParams counterparts that return a full ReadResults
   * instead.
   */
  public short read(InputStream in)
    throws IOException, F1Exception
  {
    return this.model.read(in);
  }

  public ReadResults read(InputStream in, ReadParams readParams)
    throws IOException, F1Exception
  {
    return this.model.read(in, readParams);
  }

  public short read(String path)
    throws IOException, F1Exception
  {
    return this.model.read(path);
  }

  public ReadResults read(String path, ReadParams readParams)
    throws IOException, F1Exception
  {
    return this.model.read(path, readParams);
  }

  public short readFromBlob(byte[] blob)
    throws F1Exception, IOException
  {
    return this.model.readFromBlob(blob);
  }

  public ReadResults readFromBlob(byte[] blob, ReadParams readParams)
    throws F1Exception, IOException
  {
    return this.model.readFromBlob(blob, readParams);
  }

  public short readURL(String url)
    throws MalformedURLException, IOException, F1Exception
  {
    return this.model.readURL(url);
  }

  public ReadResults readURL(String url, ReadParams readParams)
    throws MalformedURLException, IOException, F1Exception
  {
    return this.model.readURL(url, readParams);
  }

  public short readURL(String host, int port, String file)
    throws MalformedURLException, IOException, F1Exception
  {
    return this.model.readURL(host, port, file);
  }

  public ReadResults readURL(String host, int port, String file, ReadParams readParams)
    throws MalformedURLException, IOException, F1Exception
  {
    return this.model.readURL(host, port, file, readParams);
  }

  public ReadResults readURL(URL url, ReadParams readParams)
    throws IOException, F1Exception
  {
    return this.model.readURL(url, readParams);
  }

  public void recalc()
    throws F1Exception
  {
    this.model.recalc();
  }

  /**
   * Must follow each getLock; every locking method in this class calls it from a finally block.
   */
  public void releaseLock()
  {
    this.model.releaseLock();
  }

  public void removeColPageBreak(int col)
    throws F1Exception
  {
    this.model.removeColPageBreak(col);
  }

  public void removeObject(GRObject grObject)
    throws F1Exception
  {
    this.model.removeObject(grObject);
  }

  public void removePageBreak()
    throws F1Exception
  {
    this.model.removePageBreak();
  }

  public void removeRowPageBreak(int row)
    throws F1Exception
  {
    this.model.removeRowPageBreak(row);
  }

  public boolean replace(String findValue, String replaceValue, int searchOptions, FindReplaceInfo findReplaceInfo)
    throws F1Exception
  {
    return this.model.replace(findValue, replaceValue, searchOptions, findReplaceInfo);
  }

  /**
   * Alias of saveViewInfo; both call model.saveViewInfo(). runLater uses this name before it opens
   * the designer.
   */
  public void saveWindowInfo()
  {
    this.model.saveViewInfo();
  }

  public void saveViewInfo()
  {
    this.model.saveViewInfo();
  }

  public void setActiveCell(int row, int col)
    throws F1Exception
  {
    this.model.setActiveCell(row, col);
  }

  public void setAllowArrows(boolean allow)
  {
    this.model.setAllowArrows(allow);
  }

  public void setAllowAutoFill(boolean allow)
  {
    this.model.setAllowAutoFill(allow);
  }

  public void setAllowCellTextDlg(boolean allow)
  {
    this.model.setAllowCellTextDlg(allow);
  }

  public void setAllowDelete(boolean allow)
  {
    this.model.setAllowDelete(allow);
  }

  public void setAllowDesigner(boolean allow)
  {
    this.model.setAllowDesigner(allow);
  }

  public void setAllowEditHeaders(boolean allow)
  {
    this.model.setAllowEditHeaders(allow);
  }

  public void setAllowFillRange(boolean allow)
  {
    this.model.setAllowFillRange(allow);
  }

  public void setAllowFormulas(boolean allow)
  {
    this.model.setAllowFormulas(allow);
  }

  public void setAllowInCellEditing(boolean allow)
  {
    this.model.setAllowInCellEditing(allow);
  }

  public void setAllowLockedCellsErrMsg(boolean allow)
  {
    this.model.setAllowLockedCellsErrMsg(allow);
  }

  public void setAllowMoveRange(boolean allow)
  {
    this.model.setAllowMoveRange(allow);
  }

  public void setAllowObjectSelections(boolean allow)
  {
    this.model.setAllowObjectSelections(allow);
  }

  public void setAllowResize(boolean allow)
  {
    this.model.setAllowResize(allow);
  }

  public void setAllowSelections(boolean allow)
  {
    this.model.setAllowSelections(allow);
  }

  public void setAllowShortcutMenus(boolean allow)
  {
    this.model.setAllowShortcutMenus(allow);
  }

  public void setAllowTabs(boolean allow)
  {
    this.model.setAllowTabs(allow);
  }

  public void setApplicationName(String name)
  {
    this.model.setApplicationName(name);
  }

  public void setAutoFillItems(int index, String items)
    throws F1Exception
  {
    this.model.setAutoFillItems(index, items);
  }

  public void setAutoRecalc(boolean enabled)
  {
    this.model.setAutoRecalc(enabled);
  }

  public void setBorder(boolean border)
  {
    this.model.setBorder(border);
  }

  public void setCellText(String text)
    throws F1Exception
  {
    this.model.setCellText(text);
  }

  public void setCellFormat(CellFormat cellFormat, int row1, int col1, int row2, int col2)
    throws F1Exception
  {
    this.model.setCellFormat(cellFormat, row1, col1, row2, col2);
  }

  public void setCellFormat(CellFormat cellFormat, int sheet1, int row1, int col1, int sheet2, int row2, int col2)
    throws F1Exception
  {
    this.model.setCellFormat(cellFormat, sheet1, row1, col1, sheet2, row2, col2);
  }

  public void setCellFormat(CellFormat cellFormat)
    throws F1Exception
  {
    this.model.setCellFormat(cellFormat);
  }

  public void setClip(int row1, int col1, int row2, int col2)
  {
    this.model.setClip(row1,col1,row2,col2);
  }

  public void setClip(String text)
    throws F1Exception
  {
    this.model.setClip(text);
  }

  public void setClipValues(String text)
    throws F1Exception
  {
    this.model.setClipValues(text);
  }

  public void setCol(int col)
    throws F1Exception
  {
    this.model.setCol(col);
  }

  public void setColHeaderSelected(boolean selected)
  {
    this.model.setColHeaderSelected(selected);
  }

  public void setColHidden(int col1, int col2, boolean hidden)
    throws F1Exception
  {
    this.model.setColHidden(col1, col2, hidden);
  }

  public void setColHidden(int col, boolean hidden)
    throws F1Exception
  {
    this.model.setColHidden(col, hidden);
  }

  public void setColOutlineLevel(int col1, int col2, int level, boolean collapsed)
    throws F1Exception
  {
    this.model.setColOutlineLevel(col1, col2, level, collapsed);
  }

  public void setColSummaryBeforeDetail(boolean summaryFirst)
  {
    this.model.setColSummaryBeforeDetail(summaryFirst);
  }

  public void setColText(int col, String text)
    throws F1Exception
  {
    this.model.setColText(col, text);
  }

  public void setColWidth(int col1, int col2, int width, boolean setDefault)
    throws F1Exception
  {
    this.model.setColWidth(col1, col2, width, setDefault);
  }

  public void setColWidth(int col, int width)
    throws F1Exception
  {
    this.model.setColWidth(col, width);
  }

  public void setColWidthAuto(int row1, int col1, int row2, int col2, boolean setDefault)
    throws F1Exception
  {
    this.model.setColWidthAuto(row1, col1, row2, col2, setDefault);
  }

  public void setColWidthTwips(int col1, int col2, int width, boolean setDefault)
    throws F1Exception
  {
    this.model.setColWidthTwips(col1, col2, width, setDefault);
  }

  public void setColWidthTwips(int col, int width)
    throws F1Exception
  {
    this.model.setColWidthTwips(col, width);
  }

  public void setColWidthUnits(short units)
    throws F1Exception
  {
    this.model.setColWidthUnits(units);
  }

  public void setConditionalFormats(ConditionalFormat[] formats)
    throws F1Exception
  {
    this.model.setConditionalFormats(formats);
  }

  public void setDefaultColWidth(int width)
    throws F1Exception
  {
    this.model.setDefaultColWidth(width);
  }

  public void setDefaultFont(String name, int size)
  {
    this.model.setDefaultFont(name, size);
  }

  public void setDefaultFontName(String name)
  {
    this.model.setDefaultFontName(name);
  }

  public void setDefaultFontSize(int size)
  {
    this.model.setDefaultFontSize(size);
  }

  public void setDefaultRowHeight(int height)
    throws F1Exception
  {
    this.model.setDefaultRowHeight(height);
  }

  public void setDefaultRowHeightAutomatic(boolean automatic)
    throws F1Exception
  {
    this.model.setDefaultRowHeightAutomatic(automatic);
  }

  public void setDefinedName(String name, String formula)
    throws F1Exception
  {
    this.model.setDefinedName(name, formula);
  }

  public void setDefinedName(String name, String formula, short flags)
    throws F1Exception
  {
    this.model.setDefinedName(name, formula, flags);
  }

  public void setDefinedName(String name, String formula, boolean report, boolean runTime, short valueType)
    throws F1Exception
  {
    this.model.setDefinedName(name, formula, report, runTime, valueType);
  }

  public void setDefinedNameLocal(String name, String formula)
    throws F1Exception
  {
    this.model.setDefinedNameLocal(name, formula);
  }

  public void setDefinedNameLocal(String name, String formula, short flags)
    throws F1Exception
  {
    this.model.setDefinedNameLocal(name, formula, flags);
  }

  public void setDefinedNameLocal(String name, String formula, boolean report, boolean runTime, short valueType)
    throws F1Exception
  {
    this.model.setDefinedNameLocal(name, formula, report, runTime, valueType);
  }

  public void setEnableProtection(boolean enable)
  {
    this.model.setEnableProtection(enable);
  }

  public void setEnableProtection(int sheetIndex, boolean enable, String password)
    throws F1Exception
  {
    this.model.setEnableProtection(sheetIndex, enable, password);
  }

  public void setEnterMovesDown(boolean movesDown)
  {
    this.model.setEnterMovesDown(movesDown);
  }

  public void setEntry(int row, int col, String text)
    throws F1Exception
  {
    this.model.setEntry(row, col, text);
  }

  public void setEntry(String text)
    throws F1Exception
  {
    this.model.setEntry(text);
  }

  public void setEntry(int sheetIndex, int row, int col, String text)
    throws F1Exception
  {
    this.model.setEntry(sheetIndex, row, col, text);
  }

  public void setEntry(String ref, String text)
    throws F1Exception
  {
    this.model.setEntry(ref, text);
  }

  /**
   * Updates the model's file name only. The transient fileName field that writeObject checks is
   * not touched here.
   */
  public void setFileName(String fileName)
    throws IOException
  {
    this.model.setFileName(fileName);
  }

  public void setFixedCol(int start)
    throws F1Exception
  {
    this.model.setFixedCol(start);
  }

  public void setFixedCols(int start, int count)
    throws F1Exception
  {
    this.model.setFixedCols(start, count);
  }

  public void setFixedCols(int count)
    throws F1Exception
  {
    this.model.setFixedCols(count);
  }

  public void setFixedRow(int start)
    throws F1Exception
  {
    this.model.setFixedRow(start);
  }

  public void setFixedRows(int start, int count)
    throws F1Exception
  {
    this.model.setFixedRows(start, count);
  }

  public void setFixedRows(int count)
    throws F1Exception
  {
    this.model.setFixedRows(count);
  }

  public void setFormatPaintMode(boolean on)
    throws F1Exception
  {
    this.model.setFormatPaintMode(on);
  }

  public void setFormula(int row, int col, String formula)
    throws F1Exception
  {
    this.model.setFormula(row, col, formula);
  }

  public void setFormula(int sheetIndex, int row, int col, String formula)
    throws F1Exception
  {
    this.model.setFormula(sheetIndex, row, col, formula);
  }

  public void setFormula(String formula)
    throws F1Exception
  {
    this.model.setFormula(formula);
  }

  public void setFormulaLocal(int row, int col, String formula)
    throws F1Exception
  {
    this.model.setFormulaLocal(row, col, formula);
  }

  public void setFormulaLocal(int sheetIndex, int row, int col, String formula)
    throws F1Exception
  {
    this.model.setFormulaLocal(sheetIndex, row, col, formula);
  }

  public void setFormulaLocal(String formula)
    throws F1Exception
  {
    this.model.setFormulaLocal(formula);
  }

  public void setGroup(String groupName)
    throws F1Exception
  {
    this.model.setGroup(groupName);
  }

  public void setHeaderHeight(int height)
    throws F1Exception
  {
    this.model.setHeaderHeight(height);
  }

  public void setHeaderSelection(boolean rows, boolean cols, boolean all)
  {
    this.model.setHeaderSelection(rows, cols, all);
  }

  public void setHeaderWidth(int width)
    throws F1Exception
  {
    this.model.setHeaderWidth(width);
  }

  public void setIterationEnabled(boolean enabled)
  {
    this.model.setIterationEnabled(enabled);
  }

  public void setIterationMax(int max)
  {
    this.model.setIterationMax(max);
  }

  public void setIterationMaxChange(double maxChange)
  {
    this.model.setIterationMaxChange(maxChange);
  }

  public void setLeftCol(int col)
    throws F1Exception
  {
    this.model.setLeftCol(col);
  }

  public void setLogical(int row, int col, boolean value)
    throws F1Exception
  {
    this.model.setLogical(row, col, value);
  }

  public void setLogical(int sheetIndex, int row, int col, boolean value)
    throws F1Exception
  {
    this.model.setLogical(sheetIndex, row, col, value);
  }

  public void setLogical(boolean value)
    throws F1Exception
  {
    this.model.setLogical(value);
  }

  public void setLotusEvaluation(boolean on)
  {
    this.model.setLotusEvaluation(on);
  }

  public void setMaxCol(int col)
    throws F1Exception
  {
    this.model.setMaxCol(col);
  }

  public void setMaxRow(int row)
    throws F1Exception
  {
    this.model.setMaxRow(row);
  }

  public void setMinCol(int start)
    throws F1Exception
  {
    this.model.setMinCol(start);
  }

  public void setMinRow(int start)
    throws F1Exception
  {
    this.model.setMinRow(start);
  }

  public void setMode(short mode)
    throws F1Exception
  {
    this.model.setMode(mode);
  }

  public void setNumber(int row, int col, double value)
    throws F1Exception
  {
    this.model.setNumber(row, col, value);
  }

  public void setNumber(int sheetIndex, int row, int col, double value)
    throws F1Exception
  {
    this.model.setNumber(sheetIndex, row, col, value);
  }

  public void setNumber(double value)
    throws F1Exception
  {
    this.model.setNumber(value);
  }

  public void setNumSheets(int count)
    throws F1Exception
  {
    this.model.setNumSheets(count);
  }

  public void setPolyEditMode(short mode)
    throws F1Exception
  {
    this.model.setPolyEditMode(mode);
  }

  public void setPrecisionAsDisplayed(boolean enabled)
  {
    this.model.setPrecisionAsDisplayed(enabled);
  }

  public void setPrintArea(String printArea)
    throws F1Exception
  {
    this.model.setPrintArea(printArea);
  }

  public void setPrintAreaLocal(String printArea)
    throws F1Exception
  {
    this.model.setPrintAreaLocal(printArea);
  }

  public void setPrintArea()
    throws F1Exception
  {
    this.model.setPrintArea();
  }

  public void setPrintBottomMargin(double margin)
  {
    this.model.setPrintBottomMargin(margin);
  }

  public void setPrintColHeading(boolean colHeading)
  {
    this.model.setPrintColHeading(colHeading);
  }

  public void setPrintFooter(String footer)
  {
    this.model.setPrintFooter(footer);
  }

  public void setPrintFooterMargin(double margin)
  {
    this.model.setPrintFooterMargin(margin);
  }

  public void setPrintGridLines(boolean gridLines)
  {
    this.model.setPrintGridLines(gridLines);
  }

  public void setPrintHCenter(boolean hCenter)
  {
    this.model.setPrintHCenter(hCenter);
  }

  public void setPrintHeader(String header)
  {
    this.model.setPrintHeader(header);
  }

  public void setPrintHeaderMargin(double margin)
  {
    this.model.setPrintHeaderMargin(margin);
  }

  public void setPrintLandscape(boolean landscape)
  {
    this.model.setPrintLandscape(landscape);
  }

  public void setPrintLeftMargin(double margin)
  {
    this.model.setPrintLeftMargin(margin);
  }

  public void setPrintLeftToRight(boolean leftToRight)
  {
    this.model.setPrintLeftToRight(leftToRight);
  }

  public void setPrintNoColor(boolean noColor)
  {
    this.model.setPrintNoColor(noColor);
  }

  public void setPrintRightMargin(double margin)
  {
    this.model.setPrintRightMargin(margin);
  }

  public void setPrintRowHeading(boolean rowHeading)
  {
    this.model.setPrintRowHeading(rowHeading);
  }

  public void setPrintScale(int scale)
    throws F1Exception
  {
    this.model.setPrintScale(scale);
  }

  public void setPrintScale(int scale, boolean fitToPage, int vPages, int hPages)
    throws F1Exception
  {
    this.model.setPrintScale(scale, fitToPage, vPages, hPages);
  }

  public void setPrintScaleFitHPages(int hPages)
    throws F1Exception
  {
    this.model.setPrintScaleFitHPages(hPages);
  }

  public void setPrintScaleFitToPage(boolean fitToPage)
  {
    this.model.setPrintScaleFitToPage(fitToPage);
  }

  public void setPrintScaleFitVPages(int vPages)
    throws F1Exception
  {
    this.model.setPrintScaleFitVPages(vPages);
  }

  public void setPrintTitles(String titles)
    throws F1Exception
  {
    this.model.setPrintTitles(titles);
  }

  public void setPrintTitlesLocal(String titles)
    throws F1Exception
  {
    this.model.setPrintTitlesLocal(titles);
  }

  public void setPrintTitles()
    throws F1Exception
  {
    this.model.setPrintTitles();
  }

  public void setPrintTopMargin(double margin)
  {
    this.model.setPrintTopMargin(margin);
  }

  public void setPrintVCenter(boolean vCenter)
  {
    this.model.setPrintVCenter(vCenter);
  }

  public void setRepaint(boolean repaint)
  {
    this.model.setRepaint(repaint);
  }

  public void setRightToLeft(boolean rightToLeft)
  {
    this.model.setRightToLeft(rightToLeft);
  }

  public void setRow(int row)
    throws F1Exception
  {
    this.model.setRow(row);
  }

  public void setRowHeaderSelected(boolean selected)
  {
    this.model.setRowHeaderSelected(selected);
  }

  public void setRowHeight(int row1, int row2, int height, boolean defaultHeight, boolean automatic)
    throws F1Exception
  {
    this.model.setRowHeight(row1,row2,height,defaultHeight,automatic);
  }

  public void setRowHeight(int row, int height)
    throws F1Exception
  {
    this.model.setRowHeight(row, height);
  }

  public void setRowHeightAuto(int row1, int col1, int row2, int col2, boolean keepDefault)
    throws F1Exception
  {
    this.model.setRowHeightAuto(row1, col1, row2, col2, keepDefault);
  }

  public void setRowHeightAutomatic(int row, boolean automatic)
    throws F1Exception
  {
    this.model.setRowHeightAutomatic(row, automatic);
  }

  public void setRowHidden(int row1, int row2, boolean hidden)
    throws F1Exception
  {
    this.model.setRowHidden(row1, row2, hidden);
  }

  public void setRowHidden(int row, boolean hidden)
    throws F1Exception
  {
    this.model.setRowHidden(row, hidden);
  }

  public void setRowMode(boolean rowMode)
  {
    this.model.setRowMode(rowMode);
  }

  public void setRowOutlineLevel(int row1, int row2, int level, boolean collapsed)
    throws F1Exception
  {
    this.model.setRowOutlineLevel(row1, row2, level, collapsed);
  }

  public void setRowSummaryBeforeDetail(boolean summaryFirst)
  {
    this.model.setRowSummaryBeforeDetail(summaryFirst);
  }

  public void setRowText(int row, String text)
    throws F1Exception
  {
    this.model.setRowText(row, text);
  }

  public void setScrollToLastRC(boolean scroll)
  {
    this.model.setScrollToLastRC(scroll);
  }

  public void setSelection(RangeRef rangeRef)
    throws F1Exception
  {
    this.model.setSelection(rangeRef);
  }

  public void setSelection(String selection)
    throws F1Exception
  {
    this.model.setSelection(selection);
  }

  public void setSelection(int row1, int col1, int row2, int col2)
    throws F1Exception
  {
    this.model.setSelection(row1, col1, row2, col2);
  }

  public void setSelection(GRObject grObject)
  {
    this.model.setSelection(grObject);
  }

  public void setSelectionLocal(String selection)
    throws F1Exception
  {
    this.model.setSelectionLocal(selection);
  }

  public void setSelEndCol(int col)
    throws F1Exception
  {
    this.model.setSelEndCol(col);
  }

  public void setSelEndRow(int row)
    throws F1Exception
  {
    this.model.setSelEndRow(row);
  }

  public void setSelStartCol(int col)
    throws F1Exception
  {
    this.model.setSelStartCol(col);
  }

  public void setSelStartRow(int row)
    throws F1Exception
  {
    this.model.setSelStartRow(row);
  }

  public void setSheet(int sheetIndex)
    throws F1Exception
  {
    this.model.setSheet(sheetIndex);
  }

  public void setSheetName(int sheetIndex, String name)
    throws F1Exception
  {
    this.model.setSheetName(sheetIndex, name);
  }

  public void setSheetSelected(int sheetIndex, boolean selected)
    throws F1Exception
  {
    this.model.setSheetSelected(sheetIndex, selected);
  }

  public void setShowColHeading(boolean show)
  {
    this.model.setShowColHeading(show);
  }

  public void setShowEditBar(boolean show)
  {
    this.model.setShowEditBar(show);
  }

  public void setShowEditBarCellRef(boolean show)
  {
    this.model.setShowEditBarCellRef(show);
  }

  public void setShowFlatHeaders(boolean show)
  {
    this.model.setShowFlatHeaders(show);
  }

  public void setShowFormulas(boolean show)
  {
    this.model.setShowFormulas(show);
  }

  public void setShowGridLines(boolean show)
  {
    this.model.setShowGridLines(show);
  }

  public void setShowHScrollBar(short mode)
    throws F1Exception
  {
    this.model.setShowHScrollBar(mode);
  }

  public void setShowOutlines(boolean show)
  {
    this.model.setShowOutlines(show);
  }

  public void setShowRowHeading(boolean show)
  {
    this.model.setShowRowHeading(show);
  }

  public void setShowSelections(short mode)
    throws F1Exception
  {
    this.model.setShowSelections(mode);
  }

  public void setShowTabs(short mode)
    throws F1Exception
  {
    this.model.setShowTabs(mode);
  }

  public void setShowTypeMarkers(boolean show)
  {
    this.model.setShowTypeMarkers(show);
  }

  public void setShowVScrollBar(short mode)
    throws F1Exception
  {
    this.model.setShowVScrollBar(mode);
  }

  public void setShowZeroValues(boolean show)
  {
    this.model.setShowZeroValues(show);
  }

  public RangeRef setTabbedText(int row, int col, boolean valuesOnly, String text)
    throws F1Exception
  {
    return this.model.setTabbedText(row, col, valuesOnly, text);
  }

  public void setText(int sheetIndex, int row, int col, String text)
    throws F1Exception
  {
    this.model.setText(sheetIndex, row, col, text);
  }

  public void setText(int row, int col, String text)
    throws F1Exception
  {
    this.model.setText(row, col, text);
  }

  public void setTextSelection(int start, int end)
    throws F1Exception
  {
    this.model.setTextSelection(start, end);
  }

  public void setTopLeftHeaderSelected(boolean selected)
  {
    this.model.setTopLeftHeaderSelected(selected);
  }

  public void setTopLeftText(String text)
    throws F1Exception
  {
    this.model.setTopLeftText(text);
  }

  public void setTopRow(int row)
    throws F1Exception
  {
    this.model.setTopRow(row);
  }

  public void setViewScale(int scale)
    throws F1Exception
  {
    this.model.setViewScale(scale);
  }

  public void setWorkbookName(String name)
  {
    this.model.setWorkbookName(name);
  }

  public void showActiveCell()
    throws F1Exception
  {
    this.model.showActiveCell();
  }

  public void sort(int row1, int col1, int row2, int col2, boolean sortByRows, int[] keys)
    throws F1Exception
  {
    this.model.sort(row1, col1, row2, col2, sortByRows, keys);
  }

  public void sort3(int row1, int col1, int row2, int col2, boolean sortByRows, int key1, int key2, int key3)
    throws F1Exception
  {
    this.model.sort3(row1, col1, row2, col2, sortByRows, key1, key2, key3);
  }

  public void startEdit(boolean clear, boolean inCell, boolean arrowsExit)
  {
    this.model.startEdit(clear, inCell, arrowsExit);
  }

  /**
   * Passes a BookModel on to the model. The overload that takes a JBook, further down, has an
   * empty body.
   */
  public void swapWorkbooks(BookModel model)
  {
    this.model.swapWorkbooks(model);
  }

  /**
   * transactStart, transactCommit and transactRollback all go straight to the model with no lock
   * held at this level.
   */
  public void transactCommit()
    throws F1Exception
  {
    this.model.transactCommit();
  }

  public void transactRollback()
    throws F1Exception
  {
    this.model.transactRollback();
  }

  public void transactStart()
    throws F1Exception
  {
    this.model.transactStart();
  }

  public int twipsToCharWidth(int twips)
    throws F1Exception
  {
    return this.model.twipsToCharWidth(twips);
  }

  public CellRef twipsToRC(int x, int y)
  {
    return this.model.twipsToRC(x, y);
  }

  /**
   * Reorders the arguments the same way findFirst does: the row/col-first, sheets-last order
   * becomes sheet, row, col for each corner, which is the order the model expects.
   */
  public void write(String fileName, int row1, int col1, int row2, int col2, int startSheet, int endSheet, short type)
    throws IOException, F1Exception
  {
    this.model.write(fileName, startSheet, row1, col1, endSheet, row2, col2, type);
  }

  public void write(String fileName, int row1, int col1, int row2, int col2, int startSheet, int endSheet, WriteParams params)
    throws IOException, F1Exception
  {
    this.model.write(fileName, startSheet, row1, col1, endSheet, row2, col2, params);
  }

  public void write(String path, short fileType)
    throws IOException, F1Exception
  {
    this.model.write(path, fileType);
  }

  public void write(String path, WriteParams writeParams)
    throws IOException, F1Exception
  {
    this.model.write(path, writeParams);
  }

  public void write(OutputStream outputStream, short fileType)
    throws IOException, F1Exception
  {
    this.model.write(outputStream, fileType);
  }

  public void write(OutputStream outputStream, WriteParams writeParams)
    throws IOException, F1Exception
  {
    this.model.write(outputStream, writeParams);
  }


  /**
   * Same reordering as the file-name overload, but the output goes to a stream.
   */
  public void write(OutputStream os, int row1, int col1, int row2, int col2, int startSheet, int endSheet, short type)
    throws IOException, F1Exception
  {
    this.model.write(os, startSheet, row1, col1, endSheet, row2, col2, type);
  }

  public void write(OutputStream os, int row1, int col1, int row2, int col2, int startSheet, int endSheet, WriteParams params)
    throws IOException, F1Exception
  {
    this.model.write(os, startSheet, row1, col1, endSheet, row2, col2, params);
  }

  public byte[] writeToBlob() throws IOException, F1Exception
  {
    return model.writeToBlob();
  }

  public byte[] writeToBlob(WriteParams writeParams) throws IOException, F1Exception
  {
    return model.writeToBlob(writeParams);
  }

  public void writeURL(String url, short fileType)
    throws MalformedURLException, IOException, F1Exception
  {
    this.model.writeURL(url, fileType);
  }


  public void writeURL(String url, WriteParams writeParams)
    throws MalformedURLException, IOException, F1Exception
  {
    this.model.writeURL(url, writeParams);
  }

  public void writeURL(String host, int port, String path, String fileName, short fileType)
    throws MalformedURLException, IOException, F1Exception
  {
    this.model.writeURL(host, port, path, fileName, fileType);
  }

  public void writeURL(String host, int port, String path, String fileName, WriteParams writeParams)
    throws MalformedURLException, IOException, F1Exception
  {
    this.model.writeURL(host, port, path, fileName, writeParams);
  }


  public void writeURL(URL url, short fileType)
    throws IOException, F1Exception
  {
    this.model.writeURL(url, fileType);
  }

  public void writeURL(URL url, WriteParams writeParams)
    throws IOException, F1Exception
  {
    this.model.writeURL(url, writeParams);
  }


  public void writeURL(String url, int sheet1, int row1, int col1, int sheet2, int row2, int col2, short fileType)
    throws MalformedURLException, IOException, F1Exception
  {
    this.model.writeURL(url, sheet1, row1, col1, sheet2, row2, col2, fileType);
  }

  public void writeURL(String url, int sheet1, int row1, int col1, int sheet2, int row2, int col2, WriteParams writeParams)
    throws MalformedURLException, IOException, F1Exception
  {
    this.model.writeURL(url, sheet1, row1, col1, sheet2, row2, col2, writeParams);
  }

  /**
   * The host-based writeURL forms pass rows, columns and sheets in the caller's order with no
   * reordering.
   */
  public void writeURL(String host, int port, String cgi, String file, int row1, int col1, int row2, int col2, int sheet1, int sheet2, short type)
    throws MalformedURLException, IOException, F1Exception
  {
    this.model.writeURL(host, port, cgi, file, row1, col1, row2, col2, sheet1, sheet2, type);
  }

  public void writeURL(String host, int port, String cgi, String file, int row1, int col1, int row2, int col2, int sheet1, int sheet2, WriteParams writeParams)
    throws MalformedURLException, IOException, F1Exception
  {
    this.model.writeURL(host, port, cgi, file, row1, col1, row2, col2, sheet1, sheet2, writeParams);
  }

  public void writeURL(URL url, int row1, int col1, int row2, int col2, int sheet1, int sheet2, short type)
    throws IOException, F1Exception
  {
    this.model.writeURL(url, row1,  col1,  row2,  col2,  sheet1,  sheet2, type);
  }


  public void writeURL(URL url, int row1, int col1, int row2, int col2, int sheet1, int sheet2, WriteParams writeParams)
    throws IOException, F1Exception
  {
    this.model.writeURL(url, row1,  col1,  row2,  col2,  sheet1,  sheet2, writeParams);
  }

  public void writeVTF(OutputStream stream, int type)
    throws Exception
  {
    this.model.writeVTF(stream, type);
  }

  public byte[] writeParametersFileToBlob(short type)
          throws F1Exception
  {
    return model.writeParametersFileToBlob( type );
  }

  public void writeParametersFile(String fileName, short type)
          throws F1Exception, IOException
  {
    model.writeParametersFile( fileName, type);
  }

  public void writeParametersFile(OutputStream stream, short type)
          throws F1Exception, IOException
  {
    model.writeParametersFile( stream, type);
  }

  public void addHyperlink(int sheetIndex, int row1, int col1, int row2, int col2, String location, int type, String tip)
    throws F1Exception
  {
    this.model.addHyperlink(sheetIndex,row1,col1,row2,col2,location,type,tip);
  }

  public Hyperlink[] getHyperlinks(int sheetIndex)
    throws F1Exception
  {
    return this.model.getHyperlinks(sheetIndex);
  }

  public void removeHyperlink(Hyperlink link)
    throws F1Exception
  {
    this.model.removeHyperlink(link);
  }

  public String getHyperlinkBase()
  {
    return this.model.getHyperlinkBase();
  }

  public void setHyperlinkBase(String base)
  {
    this.model.setHyperlinkBase(base);
  }

  public Sheet checkSheet(int sheetIndex)
    throws F1Exception
  {
    return this.model.checkSheet(sheetIndex);
  }

  /*========================================================= Method: color2RGB
   * Converts a java.awt.Color to a SpreadSheet RGB value that can be passed to
   * setPaletteRGB method.
   * @param color
   * @return int
   */
  public static int color2RGB(Color c)
  {
    // Only red, green and blue reach Palette.rgb, so any alpha in the Color is dropped. rgb2Color
    // reverses the conversion.
    return Palette.rgb(c.getRed(), c.getGreen(), c.getBlue());
  }

  //========================================================= Method: getVersion
  public static int getVersion()
  {
    return VersionInfo.version();
  }

  public static String getVersionString()
  {
    // Builds the version text from a resource string fetched with a null group.
    return VersionInfo.versionString(Resources.getResources(null, 1415342).getString(195));
  }

  public static void main(String[] params)
  {
    // Starting this class as a program runs BookModelImpl.main with the same arguments.
    BookModelImpl.main(params);
  }

  //========================================================= Method: rgb2Color
  /**
   * Converts a SpreadSheet RGB value to a java.awt.Color.
   */
  public static Color rgb2Color(int rgb)
  {
    // A round trip through color2RGB keeps red, green and blue. The alpha always comes back
    // opaque, because the three-argument Color constructor is used.
    return new Color(Palette.red(rgb), Palette.green(rgb), Palette.blue(rgb));
  }


  /**
   * Adds an Event listener which will receive notice when the spreadsheet is
   * cancelling an edit session.
   *
   * @param listener the CancelEditListener to be notified
   */
  public void addCancelEditListener(CancelEditListener listener)
  {
    // Every add/remove listener method below takes the lock so that registration cannot interleave
    // with dispatch or with another registration.
    getLock();
    try {
      // addListener creates the Vector on first use and returns it, so its result must be stored
      // back into the field. A null field means no listener of that kind was ever added.
      cancelEditListeners = addListener( cancelEditListeners, listener);
    } finally {
      releaseLock();
    }
  }

  /**
   * Adds an Event listener which will receive notice when the spreadsheet
   * chart view changes.
   *
   * @param listener the ChartViewListener to be notified
   */
  public void addChartViewListener(ChartViewListener listener)
  {
    getLock();
    try {
      chartViewListeners = addListener( chartViewListeners, listener);
    } finally {
      releaseLock();
    }
  }

  /**
   * Adds an Event listener which will receive notice when the spreadsheet is
   * finished editing the cell.
   *
   * @param listener the EndEditListener to be notified
   */
  public void addEndEditListener(EndEditListener listener)
  {
    getLock();
    try {
      endEditListeners = addListener( endEditListeners, listener);
    } finally {
      releaseLock();
    }
  }

  /**
   * Adds an Event listener which will receive notice when the spreadsheet
   * has finished performing a recalculation.
   *
   * @param listener the EndRecalcListener to be notified
   */
  public void addEndRecalcListener(EndRecalcListener listener)
  {
    getLock();
    try {
      endRecalcListeners = addListener( endRecalcListeners, listener);
    } finally {
      releaseLock();
    }
  }

  /**
   * Adds an Event listener which will receive notice when a hyperlink in the book is
   * selected. Same as addHyperlinkListener.
   *
   * @param listener the HyperlinkListener to be notified
   */
  public void addHyperLinkListener(HyperlinkListener listener)
  {
    // Differs from addHyperlinkListener only in capitalisation and calls it directly.
    addHyperlinkListener(listener);
  }

  /**
   * Adds an Event listener which will receive notice when a hyperlink in the book is
   * selected.
   *
   * @param listener the HyperlinkListener to be notified
   */
  public void addHyperlinkListener(HyperlinkListener listener)
  {
    getLock();
    try {
      // hyperlinkClicked walks this Vector from the last entry to the first, so the most recently
      // added listener gets the first chance to claim a click.
      hyperlinkListeners = addListener( hyperlinkListeners, listener);
    } finally {
      releaseLock();
    }
  }

  /**
   * Adds an Event listener which will receive notice when the spreadsheet has
   * been modified.
   *
   * @param listener the ModifiedListener to be notified
   */
  public void addModifiedListener(ModifiedListener listener)
  {
    getLock();
    try {
      // Queued modified events are flushed to the listeners already registered before the new one
      // joins. Events from changes made before registration therefore go to the earlier set.
      flushModifiedEvents();
      modifiedListeners = addListener( modifiedListeners, listener);
    } finally {
      releaseLock();
    }
  }

  /**
   * Adds an Event listener which will receive notice when an Object in the
   * spreadsheet is manipulated.
   *
   * @param listener the ObjectListener to be notified
   */
  public void addObjectListener(ObjectListener listener)
  {
    getLock();
    try {
      // objectClicked opens an object's link itself only while this field is still null, so
      // registering any ObjectListener turns that fallback off.
      objectListeners = addListener( objectListeners, listener);
    } finally {
      releaseLock();
    }
  }

  /**
   * Adds an Event listener which will receive notice when the spreadsheet
   * selection is changed.
   *
   * @param listener the SelectionChangedListener to be notified
   */
  public void addSelectionChangedListener(SelectionChangedListener listener)
  {
    getLock();
    try {
      selectionChangedListeners = addListener( selectionChangedListeners, listener);
    } finally {
      releaseLock();
    }
  }

  /**
   * Adds an Event listener which will receive notice when the spreadsheet
   * starts editing a cell.
   *
   * @param listener the StartEditListener to be notified
   */
  public void addStartEditListener(StartEditListener listener)
  {
    getLock();
    try {
      startEditListeners = addListener( startEditListeners, listener);
    } finally {
      releaseLock();
    }
  }

  /**
   * Adds an Event listener which will receive notice when the spreadsheet
   * has started perfoming a recalculation.
   *
   * @param listener the StartRecalcListener to be notified
   */
  public void addStartRecalcListener(StartRecalcListener listener)
  {
    getLock();
    try {
      startRecalcListeners = addListener( startRecalcListeners, listener);
    } finally {
      releaseLock();
    }
  }

  /**
   * Adds an Event listener which will receive notice when
   * this component should update itself.
   *
   * @param listener the UpdateListener to be notified
   */
  public void addUpdateListener(UpdateListener listener)
  {
    getLock();
    try {
      updateListeners = addListener( updateListeners, listener);
    } finally {
      releaseLock();
    }
  }

  /**
   * Adds an Event listener which will receive notice when user entered data in
   * a cell fails validation.
   *
   * @param listener the ValidationFailedListener to be notified
   */
  public void addValidationFailedListener(ValidationFailedListener listener)
  {
    getLock();
    try {
      validationFailedListeners = addListener( validationFailedListeners, listener);
    } finally {
      releaseLock();
    }
  }

  /**
   * Adds an Event listener which will receive notice when the
   * view to the spreadsheet has been altered.
   *
   * @param listener the ViewChangedListener to be notified
   */
  public void addViewChangedListener(ViewChangedListener listener)
  {
    getLock();
    try {
      viewChangedListeners = addListener( viewChangedListeners, listener);
    } finally {
      releaseLock();
    }
  }

  /**
   * Removes the specified cancel edit listener.
   *
   * @param listener the CancelEditListener to be removed
   */
  public void removeCancelEditListener(CancelEditListener listener)
  {
    getLock();
    try {
      // Removing from a field that is still null does nothing. A Vector that becomes empty stays
      // in place and is not set back to null.
      removeListener( cancelEditListeners, listener);
    } finally {
      releaseLock();
    }
  }

  /**
   * Removes the specified chart view listener.
   *
   * @param listener the ChartViewListener to be removed
   */
  public void removeChartViewListener(ChartViewListener listener)
  {
    getLock();
    try {
      removeListener( chartViewListeners, listener);
    } finally {
      releaseLock();
    }
  }

  /**
   * Removes the specified end edit listener.
   *
   * @param listener the EndEditListener to be removed
   */
  public void removeEndEditListener(EndEditListener listener)
  {
    getLock();
    try {
      removeListener( endEditListeners, listener);
    } finally {
      releaseLock();
    }
  }

  /**
   * Removes the specified end recalc listener.
   *
   * @param listener the EndRecalcListener to be removed
   */
  public void removeEndRecalcListener(EndRecalcListener listener)
  {
    getLock();
    try {
      removeListener( endRecalcListeners, listener);
    } finally {
      releaseLock();
    }
  }

  /**
   * Removes the specified hyperlink listener.
   *
   * @param listener the HyperlinkListener to be removed
   */
  public void removeHyperlinkListener(HyperlinkListener listener)
  {
    getLock();
    try {
      removeListener( hyperlinkListeners, listener);
    } finally {
      releaseLock();
    }
  }

  /**
   * Removes the specified modified listener.
   *
   * @param listener the ModifiedLister to be removed
   */
  public void removeModifiedListener(ModifiedListener listener)
  {
    getLock();
    try {
      // Flushing first means the departing listener still receives the events that were queued
      // while it was registered.
      flushModifiedEvents();
      removeListener( modifiedListeners, listener);
    } finally {
      releaseLock();
    }
  }

  /**
   * Removes the specified object listener.
   *
   * @param listener the ObjectListener to be removed
   */
  public void removeObjectListener(ObjectListener listener)
  {
    getLock();
    try {
      removeListener( objectListeners, listener);
    } finally {
      releaseLock();
    }
  }

  /**
   * Removes the specified selection changed listener.
   *
   * @param listener the SelectionChangedListener to be removed
   */
  public void removeSelectionChangedListener(SelectionChangedListener listener)
  {
    getLock();
    try {
      removeListener( selectionChangedListeners, listener);
    } finally {
      releaseLock();
    }
  }

  /**
   * Removes the specified start edit listener.
   *
   * @param listener the StartEditListener to be removed
   */
  public void removeStartEditListener(StartEditListener listener)
  {
    getLock();
    try {
      removeListener( startEditListeners, listener);
    } finally {
      releaseLock();
    }
  }

  /**
   * Removes the specified start recalc listener.
   *
   * @param listener the StartReclcListener to be removed
   */
  public void removeStartRecalcListener(StartRecalcListener listener)
  {
    getLock();
    try {
      removeListener( startRecalcListeners, listener);
    } finally {
      releaseLock();
    }
  }

  /**
   * Removes the specified update listener.
   *
   * @param listener the UpdateLister to be removed
   */
  public void removeUpdateListener(UpdateListener listener)
  {
    getLock();
    try {
      removeListener( updateListeners, listener);
    } finally {
      releaseLock();
    }
  }

  /**
   * Removes the specified validation failed listener.
   *
   * @param listener the ValidationFailedListener to be removed
   */
  public void removeValidationFailedListener(ValidationFailedListener listener)
  {
    getLock();
    try {
      removeListener( validationFailedListeners, listener);
    } finally {
      releaseLock();
    }
  }

  /**
   * Removes the specified view changed listener.
   *
   * @param listener the ViewChangedListener to be removed
   */
  public void removeViewChangedListener(ViewChangedListener listener)
  {
    getLock();
    try {
      removeListener( viewChangedListeners, listener);
    } finally {
      releaseLock();
    }
  }

  public JBook(JBook source)
  {
    // Shares the source's Book rather than copying it, so both panels show the same workbook. A
    // null source, or the null group, leads initBook to create a fresh BookImpl.
    this( (source != null ? source.getBook() : null), null );
  }


  public JBook( Book book, Group g)
  {
    // The Swing component factory must reach the superclass before initBook runs, because initBook
    // hands that factory to the View and calls init on it.
    super(new SwingComponentFactory());

    // Setup the default locale.
    Locale.setDefaultLocaleInfoFactory();
    // fromReadObject is false here, so the key listener is registered and the book is initialized
    // if it needs to be.
    initBook(book, g, false);
  }

  /**
   * Wires a book to a new View, Controller, listener and BookModelImpl, in that order, while
   * holding the Book's lock. A null book is replaced by a new BookImpl in group g. The
   * constructors call it with fromReadObject false. readObject calls it with true, which swaps in
   * a fresh component factory and skips the key listener and the book initialization.
   */
  private void initBook(Book book, Group g, boolean fromReadObject)
  {
    // A null group is passed through to BookImpl unchanged when the caller supplied none.
    if( book == null )
      book = new BookImpl(g);

    // The Book is locked directly because model, which getLock goes through, has not been created
    // yet.
    book.getLock();
    try
    {
      // On deserialization the superclass factory is replaced with a fresh SwingComponentFactory,
      // and readObject loads the book content afterwards. The key listener is not added in this
      // branch.
      if (fromReadObject)
        super.setComponentFactory( new SwingComponentFactory());
      else
      {
        addKeyListener(this);
        // Setup runs only for a book that is not yet initialized, so a Book shared with another
        // JBook keeps its existing state and defaults.
        if( !((BookImpl)book).isInitialized() ){
          ((BookImpl)book).initialize();
          ((BookImpl)book).initializeDefaults();
        }
      }


      // The View is stored both in the superclass field and in this class's field, and both refer
      // to the same object.
      super.view = view = new View( book, super.componentFactory);
      controller = new Controller( view);
      super.view.setController(controller);

      // The factory gets this panel as its container and is initialized only after both the view
      // and the controller exist, because init needs both.
      super.componentFactory.setContainer(this);
      super.componentFactory.init(view, controller);

      // One listener serves three sources: controller events, view events and book events. It is
      // also kept in viewListener so destroy can detach it.
      view.addViewListener( viewListener = new BookViewListener(){
        private final JBook owner = JBook.this;

        // Returns the text after the last '#', or null when there is no '#' or nothing follows it.
        // Example: "Sales.xls#B2" gives "B2", while "Sales.xls#" and "Sales.xls" both give null.
        private String afterHash( String link)
        {
          final int poundSign = link.lastIndexOf("#");
          if( poundSign < 0 )
            return null;
          link = link.substring( poundSign + 1 );
          return (link.length() < 1 ? null : link);
        }

        // Returns the text before the last '#', the whole link when there is no '#', and null when
        // the '#' comes first. Example: "Sales.xls#B2" gives "Sales.xls", and "#B2" gives null.
        private String beforeHash( String link)
        {
          final int poundSign = link.lastIndexOf("#");
          if( poundSign < 0 )
            return link;
          link = link.substring( 0, poundSign );
          return (link.length() < 1 ? null : link);
        }

        // Selects the reference and scrolls it into view. For a multi-cell range it first shows
        // the bottom-right corner and then the top-left one, so the range's start is what ends up
        // visible. Example: "A1:C10" makes C10 active and shows it, then makes A1 active and shows
        // it. Null or empty terms are ignored.
        private void selectAndShow( String term, JBook activeBook )
          throws F1Exception
        {
          if (term == null || term.equals("") )
            return;
          // The selection is set before the range is parsed. An invalid term therefore throws from
          // setSelection before any active-cell change happens.
          activeBook.setSelection( term );
          RangeRef range = activeBook.formulaToRangeRef( term );
          if( range != null )
            if( range.getRow1() != range.getRow2() || range.getCol1() !=
                range.getCol2() )
            {
              activeBook.setActiveCell( range.getRow2(), range.getCol2() );
              activeBook.showActiveCell();
              activeBook.setActiveCell(range.getRow1(), range.getCol1());
            }
          activeBook.showActiveCell();
        }     // selectAndShow

        // Strips everything up to the last platform file separator. A name with no separator is
        // returned unchanged.
        private String baseName( String term )
        {
          if (term == null) return null;
          int sepIndex = term.lastIndexOf( File.separator );
          if( sepIndex > -1 ) {
            return term.substring( sepIndex + 1 );
          }
          return term;
        }

      // Returns a parent directory only for a path that exists on disk. Relative names that do not
      // resolve, and absolute paths to missing files, both give null, and callers then prefix the
      // current book's directory.
      private String parentDir( String term )
        {
          if (term == null) return null;
          File f = new File(term);
          if( f != null && f.exists() )
            return f.getParent();
          return null;
        }

        // Tries each way of opening a link in turn and stops at the first that works. The order
        // is: attach if the target names the current book; open a .vts/.xls file, optionally
        // followed by '#reference'; show the URL through the applet context; open the file named
        // in brackets; run HyperlinkHelper; and finally run rundll32. Exceptions in each step are
        // swallowed so that the next step is tried.
        private void followLink( String target )
        {
          JBook activeBook = owner;
          if (target == null) return;
          // The current book's name gives both the base name, used for same-file checks, and the
          // directory, used to resolve relative targets.
          String currentFile = activeBook.getBook().getName();
          String activeBaseName = baseName( currentFile );
          String currentDir = parentDir( currentFile );

          // The target names the current book: attach to it directly
          if( activeBaseName != null && activeBaseName.equalsIgnoreCase( target ) )
          {
            try
            {
              activeBook.attach( target );
              return;
            }
            catch( Exception exc )
            {
            }
          }

          // A quick test for either extension anywhere in the target; the exact position is
          // checked just below.
          if( target.lastIndexOf( ".vts" ) >= 0 || target.lastIndexOf(
              ".xls" ) >= 0 )
          {
            String beforePound = beforeHash( target );
            int len = beforePound.length();
            int start = len - 4;
            // The extension must end the part before '#'. Example: for "Sales.xls#B2" the part is
            // "Sales.xls", length 9, start 5, and ".xls" is found at 5, so it matches.
            // "Sales.xls.bak" has length 13 and start 9 but ".xls" at 5, so it does not.
            if( beforePound.lastIndexOf( ".vts" ) == start || beforePound.
                lastIndexOf( ".xls" ) == start )
            {
              try
              {
                // Relative file names are resolved against the current book's directory
                if( parentDir( beforePound ) == null && currentDir != null )
                {
                  // A name that does not resolve to an existing file is treated as relative to the
                  // current book's directory.
                  beforePound = currentDir + File.separator + beforePound;
                }

                // This compares the current base name with the whole target, '#' part included.
                boolean sameFileReference = false;
                if( activeBaseName != null && activeBaseName.equalsIgnoreCase( target ) )
                  sameFileReference = true;

                // Outside an applet, a link to a different file goes through
                // DesignerWindowOpener.findBook, which may return null. Inside an applet, or for
                // the same file, the file is attached into this panel.
                if( findApplet( activeBook ) == null
                    && sameFileReference == false
                    )
                {
                  activeBook = DesignerWindowOpener.findBook( activeBook, beforePound );
                }
                else
                {
                  activeBook.attach( beforePound );
                }

                // The part after '#' is selected in whichever book was opened, which may be
                // another window's JBook.
                if( activeBook != null && afterHash( target ) != null )
                {
                  selectAndShow( afterHash( target ), activeBook );
                }

                // The method returns only when a book was obtained. A null book, or any exception,
                // lets the later steps try the same target.
                if( activeBook != null )
                  return;
              }
              catch( Exception ignore )
              {
              }
            }
          }
          try
          {
            // The applet route applies only when this panel sits inside an Applet that has a
            // context. The URL is resolved relative to the applet's document base.
            Applet app = findApplet( activeBook );
            if( app != null )
            {
              AppletContext appletContext = app.getAppletContext();
              if( appletContext != null )
              {
                String newTarget = target.startsWith( "www." ) ? "http://" + target : target;
                URL url = new URL( app.getDocumentBase(), newTarget );
                appletContext.showDocument( url );
                return;
              }
            }
          }
          catch (Exception ignore) {}

          try
          {
            // A bracketed part of the target names the file to open
            String bracketedFilename = bracketedPart( target );
            if( bracketedFilename != null )
            {
              // A bracketed name that does not resolve is resolved against the current book's
              // directory, as in the file-extension step.
              if( parentDir( bracketedFilename ) == null && currentDir != null )
              {
                bracketedFilename = currentDir + File.separator + bracketedFilename;
              }
              boolean sameFileReference = false;
              if( activeBaseName != null && activeBaseName.equalsIgnoreCase( bracketedFilename ) )
                sameFileReference = true;

              if( findApplet( activeBook ) == null
                  && sameFileReference == false)
              {
                activeBook = DesignerWindowOpener.findBook( activeBook, bracketedFilename );
              }
              else
              {
                activeBook.attach( bracketedFilename );
              }
              if( activeBook != null )
              {
                // After the book is opened, only the text after the first ']' is selected.
                // Example: "[Book.xls]Sheet1!A1" selects "Sheet1!A1".
                selectAndShow( stripBracketed( target ), activeBook );
                return;
              }
            }
          }
          catch( Exception e )
          {
          }

          try
          {
            Runtime runtimeCurrent = Runtime.getRuntime();
            if( runtimeCurrent != null )
            {
              // Returns once the HyperlinkHelper command has been launched. The rundll32 step
              // below runs only when this exec throws.
              runtimeCurrent.exec( new String[] { "HyperlinkHelper", target } );
              return;
            }
          }
          catch( Exception e )
          {
          }
          try
          {
            Runtime runtime = Runtime.getRuntime();
            if( runtime != null )
            {
              // The rundll32 step receives only the part before '#'. If beforeHash returns null
              // there, the exec call fails and the exception is swallowed.
              runtime.exec( new String[] { "rundll32", "url.dll,FileProtocolHandler", beforeHash( target) } );
            }
          }
          catch( Exception e )
          {
          }
        }

        // Uses the first '[' and the first ']'. Example: "[Book.xls]Sheet1!A1" gives "Book.xls".
        // "[]A1" gives null, because end minus start is 1. Text with no '[' or no ']' also gives
        // null.
        private String bracketedPart( String target )
        {
          int start = target.indexOf( "[" );
          if( start < 0 )
            return null;
          int end = target.indexOf( "]" );
          if( end < 0 )
            return null;
          if( end - start <= 1 )
            return null;
          return target.substring( start+1, end );
        }

        // Returns the text after the first ']' when a non-empty bracketed part exists, and
        // otherwise the target unchanged.
        private String stripBracketed( String target )
        {
          String bracketed = bracketedPart( target );
          if( bracketed == null )
            return target;
          int end = target.indexOf( "]" );
          return target.substring( end+1 );
        }



        /**
         * Called when a hyperlink has been clicked.
         */
        public boolean hyperlinkClicked(String location, int hitType){
          // Resolution order: registered hyperlink listeners, then the global
          // Adapter.m_lstHyperlink, then built-in handling. Any listener that returns true ends
          // the click there.
          JBook activeBook = owner;
          if(owner.hyperlinkListeners != null)
          {
            HyperlinkEvent hle = new HyperlinkEvent (activeBook,location,hitType);
            // Walks the listeners from the most recently added back to the first and stops at the
            // first one that claims the event.
            for( int idx = owner.hyperlinkListeners.size() - 1; idx >= 0; idx--)
              if (( (HyperlinkListener) owner.hyperlinkListeners.elementAt(idx)).hyperlinkClicked(hle))
                return true;
          }

          if (Adapter.m_lstHyperlink != null &&
              Adapter.m_lstHyperlink.hyperlinkClicked(new HyperlinkEvent( activeBook, location, hitType)))
            return true;

         // hitType 0 is treated as a reference inside a workbook, optionally prefixed by a
         // bracketed book name. Every other value goes through followLink.
         switch( hitType)
         {
           case 0:
             try
             {
               // A bracketed part of the location names the book to open
               String bracketedFilename = bracketedPart( location );
               if( bracketedFilename != null )
               {
                 // The bracketed prefix is removed before selecting, so only the cell or range
                 // reference reaches selectAndShow.
                 location = stripBracketed( location );
                 if( findApplet( activeBook ) == null )
                 {
                   activeBook = DesignerWindowOpener.findBook( activeBook, bracketedFilename );
                 }
                 else
                 {
                   activeBook.attach( bracketedFilename );
                 }
               }

               // DesignerWindowOpener.findBook may return null; then nothing is selected and the
               // click is still reported as handled.
               if( activeBook != null )
                 selectAndShow( location, activeBook );
             }
             catch( Exception ignore )
             {
             }
             break;
           default:
             followLink( location );
             break;
         }

         // Once built-in handling has been attempted, the click counts as handled even when every
         // attempt failed.
         return true;
        }

        /**
         * Notifies the cancel edit listeners.
         */
        public void cancelEdit(){
          // Listeners are called in the order they were registered and share one event object. The
          // same pattern is used by the dispatchers below.
          if (owner.cancelEditListeners != null)
          {
            CancelEditEvent event = new CancelEditEvent(owner);
            for (int i=0; i < owner.cancelEditListeners.size(); i++)
              ((CancelEditListener)(owner.cancelEditListeners.elementAt( i))).cancelEdit( event);
          }
        }

        // With listeners present, the result is whatever the shared event reports after all of
        // them have run. The incoming canceled value is returned only when the Vector is null.
        public boolean endEdit(TextBuffer errorMsg, boolean canceled)
        {
          if (owner.endEditListeners != null)
          {
            EndEditEvent event = new EndEditEvent( owner, errorMsg);
            for (int i=0; i < owner.endEditListeners.size(); i++)
              ((EndEditListener)(owner.endEditListeners.elementAt( i))).endEdit( event);
            return event.isCanceled();
          }
          return canceled;
        }

        // The errorsOccurred flag is copied into the event so that listeners can tell whether the
        // recalculation reported errors.
        public void endRecalc( boolean errorsOccurred)
        {
          if (owner.endRecalcListeners != null)
          {
            EndRecalcEvent event = new EndRecalcEvent( owner, errorsOccurred);
            for (int i=0; i < owner.endRecalcListeners.size(); i++)
              ((EndRecalcListener)(owner.endRecalcListeners.elementAt( i))).endRecalc( event);
          }
        }

        // Called for each modification the view reports. flushModifiedEvents elsewhere forces out
        // any that are still queued.
        public void modified()
        {
          if (owner.modifiedListeners != null)
          {
            ModifiedEvent event = new ModifiedEvent( owner);
            for (int i=0; i < owner.modifiedListeners.size(); i++)
              ((ModifiedListener)(owner.modifiedListeners.elementAt( i))).modified( event);
          }
        }

        // The link fallback depends on the Vector being null, not on it being empty. After every
        // ObjectListener has been removed, an empty Vector remains and clicked objects no longer
        // open their links.
        public void objectClicked( GRObject grObject)
        {
          if (owner.objectListeners != null)
          {
            ObjectEvent event = new ObjectEvent( owner, grObject);
            for (int i=0; i < owner.objectListeners.size(); i++)
              ((ObjectListener)(owner.objectListeners.elementAt( i))).objectClicked( event);
          }else {
            openObjectLink( grObject);
          }
        }


        // Walks up the parent chain and returns the nearest Applet ancestor, or null for a desktop
        // window.
        private Applet findApplet( java.awt.Component c) {
          while( c != null) {
            if( c instanceof Applet)
              return (Applet)c;
            c = c.getParent();
          }
          return null;
        }

        // Only objects whose getType() is 7 and whose name is non-empty are opened. The name is
        // read as a URL, and this works only inside an applet that has a context.
        private void openObjectLink( GRObject grObject) {
          // If no handler, showDocument
          if( grObject.getType() != 7)
            return;
          String urlName = grObject.getName();
          if( urlName == null ||
              urlName.length() < 1)
            return;

          // only do this if we are an Applet with a document
          Applet applet = findApplet( owner);
          if( applet == null)
            return;
          AppletContext context = applet.getAppletContext();
          if( context == null )
            return;

          try {
            String  target = null;

            // Check for a bracketed target frame
            if( urlName.charAt(0) == '['){
              // A leading "[frame]" names the target frame. Example: "[main]page.html" shows
              // page.html in frame "main". With no ']', the whole name stays the URL and no frame
              // is used.
              int end = urlName.indexOf(']');
              if( end > 0 ) {
                target  = urlName.substring( 1, end);
                urlName = urlName.substring( end + 1);
              }
            }

            // A name that was only a bracketed frame leaves an empty URL, and nothing is shown.
            if( urlName.length() > 0) {
              URL url = new URL( applet.getDocumentBase(), urlName );

              if( target != null)
                context.showDocument( url, target );
              else
                context.showDocument( url );
            }
          }
          catch( Throwable er){
            // NOP
          }
        }


        // Unlike objectClicked, double clicks have no fallback when no ObjectListener is
        // registered.
        public void objectDblClicked( GRObject obj)
        {
          if (owner.objectListeners != null)
          {
            ObjectEvent event = new ObjectEvent( owner, obj);
            for (int i=0; i < owner.objectListeners.size(); i++)
              ((ObjectListener)(owner.objectListeners.elementAt( i))).objectDblClicked( event);
          }
        }

        public void objectGotFocus( GRObject grObj)
        {
          if (owner.objectListeners != null)
          {
            ObjectEvent event = new ObjectEvent( owner, grObj);
            for (int i=0; i < owner.objectListeners.size(); i++)
              ((ObjectListener)(owner.objectListeners.elementAt( i))).objectGotFocus( event);
          }
        }

        public void objectLostFocus( GRObject grObj)
        {
          if (owner.objectListeners != null)
          {
            ObjectEvent event = new ObjectEvent( owner, grObj);
            for (int i=0; i < owner.objectListeners.size(); i++)
              ((ObjectListener)(owner.objectListeners.elementAt( i))).objectLostFocus( event);
          }
        }

        public void objectValueChanged( GRObject grObj)
        {
          if (owner.objectListeners != null)
          {
            ObjectEvent event = new ObjectEvent( owner, grObj);
            for (int i=0; i < owner.objectListeners.size(); i++)
              ((ObjectListener)(owner.objectListeners.elementAt( i))).objectValueChanged( event);
          }
        }

        public void selectionChanged()
        {
          if (owner.selectionChangedListeners != null)
          {
            SelectionChangedEvent event = new SelectionChangedEvent( owner);
            for (int i=0; i < owner.selectionChangedListeners.size(); i++)
              ((SelectionChangedListener)(owner.selectionChangedListeners.elementAt( i))).selectionChanged( event);
          }
        }

        // Mirrors endEdit. Listeners can veto the start through the event, and with no Vector the
        // incoming canceled value is returned.
        public boolean startEdit( TextBuffer errorMsg, boolean canceled)
        {
          if (owner.startEditListeners != null)
          {
            StartEditEvent event = new StartEditEvent( owner, errorMsg);
            for (int i=0; i < owner.startEditListeners.size(); i++)
              ((StartEditListener)(owner.startEditListeners.elementAt( i))).startEdit( event);
            return event.isCanceled();
          }
          return canceled;
        }

        public void startRecalc()
        {
          if (owner.startRecalcListeners != null)
          {
            StartRecalcEvent event = new StartRecalcEvent( owner);
            for (int i=0; i < owner.startRecalcListeners.size(); i++)
              ((StartRecalcListener)(owner.startRecalcListeners.elementAt( i))).startRecalc( event);
          }
        }

        // The sheet is reported by number. Listeners may change the action on the shared event,
        // and the final value is returned to the caller in place of the original action.
        public short validationFailed( Sheet sheet, int row, int col, short action, TextBuffer errorMsg, TextBuffer errorDesc)
        {
          if (owner.validationFailedListeners != null)
          {
            ValidationFailedEvent event = new ValidationFailedEvent( owner, errorMsg, sheet.getSheetNumber(), row, col, errorDesc, action);
            for (int i=0; i < owner.validationFailedListeners.size(); i++)
              ((ValidationFailedListener)(owner.validationFailedListeners.elementAt( i))).validationFailed( event);
            return event.getAction();
          }
          return action;
        }

        public void viewChanged()
        {
          if (owner.viewChangedListeners != null)
          {
            ViewChangedEvent event = new ViewChangedEvent( owner);
            for (int i=0; i < owner.viewChangedListeners.size(); i++)
              ((ViewChangedListener)(owner.viewChangedListeners.elementAt( i))).viewChanged( event);
          }
        }

        public void update()
        {
          if (owner.updateListeners != null)
          {
            UpdateEvent event = new UpdateEvent( owner);
            for (int i=0; i < owner.updateListeners.size(); i++)
              ((UpdateListener)(owner.updateListeners.elementAt( i))).update( event);
          }
        }

        // Reads owner.model at each call, so callers always get the model that initBook most
        // recently created.
        public Object getBookModel()
        {
          return owner.model;
        }

        // The controller tells its listeners through the ShapeListener methods (Controller.notify*).
        public boolean applyFormula( TextBuffer text, boolean canceled) { return startEdit( text, canceled); }
        // Each alias re-enters a handler above, so listeners receive the same events whichever
        // name the caller uses: applyText goes to endEdit, reset to cancelEdit, findText to
        // hyperlinkClicked, addObject to objectClicked, and removeObject to objectDblClicked.
        public boolean applyText( TextBuffer text, boolean canceled) { return endEdit( text, canceled); }
        public void reset() { cancelEdit(); }
        public boolean findText( String location, int hitType) { return hyperlinkClicked( location, hitType); }
        public void addObject( GRObject grObject) { objectClicked( grObject); }
        public void removeObject( GRObject grObject) { objectDblClicked( grObject); }
      });
      // The listener is attached to the controller and to the book as well as to the view. destroy
      // removes it from all three.
      controller.addControllerListener(viewListener);
      getViewBook().addBookListener(viewListener);

      // The model is created after the listener is wired, and from here on getLock and every
      // forwarded call work.
      model = new BookModelImpl( view, controller);

      ((BookModelImpl)getBookModel()).setDeferredTask( new DeferredComponentTask( this, getAdapter()));

      // Runs last because initPopupMenu passes this panel to the mapper and needs componentFactory
      // to be set.
      initPopupMenu();

    }
    finally
    {
      // The Book's lock is released even if construction of the view, the controller or the model
      // throws.
      book.releaseLock();
    }

  }

  /**
   * A fresh empty book, with the edit bar turned off both as the book's view default and for this
   * panel.
   */
  public JBook()
  {
    this( null, null);
    getLock();

    try
    {
      getViewBook().getBookViewInfo().setShowEditBarDefault(false);
      setShowEditBar(false);
    }
    finally
    {
      releaseLock();
    }
  }


  /**
   * The current view state is saved into the old book before the view moves to the other JBook's
   * Book. Both panels then share that Book.
   */
  public void attach( JBook book)
  {
    getLock();
    try
    {
      view.saveViewInfo();
      view.attach( book.getBook());
    }
    finally
    {
      releaseLock();
    }
  }

  /**
   * Does not call Object.clone. The copy is a new panel showing the same Book, not a duplicate
   * workbook.
   */
  public Object clone() { return new JBook( this); }

  public void childIsActive()
  {
    getLock();
    try
    {
       getAdapter().childIsActive();
     }
    finally
    {
      releaseLock();
    }
  }

  /**
   * Copies view to view through the View objects, bypassing the BookModel copyAll above.
   */
  public void copyAll( JBook sourceBook)
    throws F1Exception
  {
    getLock();
    try
    {
      view.copyAll( sourceBook.view);
    }
    finally
    {
      releaseLock();
    }
  }

  /**
   * The JBook-typed overloads unwrap destBook.model and use the same default copy mode, 7, as the
   * BookModel forms.
   */
  public void copyRange( int srcSheet, int srcTop, int srcLeft, int srcBottom, int srcRight, JBook destBook,
    int destSheet, int destTop, int destLeft, int destBottom, int destRight)
    throws F1Exception
  {
      this.model.copyRange(srcSheet, srcTop, srcLeft, srcBottom, srcRight, destBook.model, destSheet, destTop, destLeft, destBottom, destRight, (short) 7);
  }

  public void copyRange(int srcTop, int srcLeft, int srcBottom, int srcRight, JBook destBook, int destTop, int destLeft, int destBottom, int destRight)
    throws F1Exception
  { this.model.copyRange(srcTop, srcLeft, srcBottom, srcRight, destBook.model, destTop, destLeft, destBottom, destRight, (short) 7);
  }

  public void copyRange( int srcTop, int srcLeft, int srcBottom, int srcRight, JBook destBook, int destTop, int destLeft, int destBottom, int destRight, short mode)
    throws F1Exception
  {
      this.model.copyRange( srcTop, srcLeft, srcBottom, srcRight, destBook.model, destTop, destLeft, destBottom, destRight, mode);
  }


  public void copyRange( int srcSheet, int srcTop, int srcLeft, int srcBottom, int srcRight, JBook destBook,
    int destSheet, int destTop, int destLeft, int destBottom, int destRight, short mode)
    throws F1Exception
  {
      this.model.copyRange( srcSheet, srcTop, srcLeft, srcBottom, srcRight, destBook.model, destSheet, destTop, destLeft, destBottom, destRight, mode);
  }

  /**
   * Detaches everything initBook attached: the key listener, the view listener on view, controller
   * and book, and the popup mapper. Then the superclass is destroyed.
   */
  public void destroy()
  {
    getLock();
    // The group is fetched before teardown, so the release in finally does not depend on the model
    // or the view after super.destroy().
    Group g = getBook().getGroup();

    try
    {

      removeKeyListener( this);
      view.removeViewListener(viewListener);
      controller.removeControllerListener(viewListener);
      ((BookModelImpl)model).getBookInternal().removeBookListener(viewListener);

      clearPopupMenu();

      super.destroy();
    }
    finally
    {
      g.releaseLock();
    }
  }

  public boolean doObjSelection() { return view.doObjSelection(); }


  /**
   * Draws a region of the workbook into an external Graphics, for example when printing or
   * exporting. Gridlines, headings and no-color settings come from the model's DrawSettings, not
   * from the caller.
   */
  public void draw( Graphics graphics, int x, int y, int formatWidth, int formatHeight, int leftCol,
                   int firstRow, int[] dupColHdgs, int[] dupRowHdgs, int startSheet,
                   int endSheet, int frozenRows, int cellCursorSkips)
    throws F1Exception
  {
    this.getLock();
    try {
      DrawContext dc = super.componentFactory.getDC( graphics);
      // Without a draw context there is nothing to paint on, so error 1 is raised and the lock is
      // still released.
      if( dc == null )
        raiseError( (short) 1 );
      DrawSettings pipa = ((BookModelImpl)model.getBookModelImpl()).getDrawSettings();
      // The final flag is true when the draw settings report any active edit, selection or object.
      view.draw( dc, x, y, formatWidth, formatHeight, leftCol, firstRow, dupColHdgs,
        dupRowHdgs, startSheet, endSheet, frozenRows, cellCursorSkips, true, true, pipa.isDrawGridLines(), pipa.isDrawRowHeading(), pipa.isDrawColHeading(), pipa.isDrawNoColor(),
        pipa.hasActiveEdit() || pipa.hasActiveSelection() || pipa.hasActiveObject());
      super.componentFactory.release( dc );
    }
    finally {
      this.releaseLock();
    }
  }


  /**
   * Always passes hitEvent true, so clearSelected begins the action with code 7.
   */
  public void editClear( short when)
    throws F1Exception
  { clearSelected( when, true ); }

  public void editCopy()
    throws F1Exception
  {
    // Copy, cut and paste all go through ClipboardData with this panel's controller while the lock
    // is held.
    this.getLock();
    try {
      ClipboardData.copySelection( controller );
    } finally {
      this.releaseLock();
    }
  }

  public void editCut()
    throws F1Exception
  {
    this.getLock();
    try {
      ClipboardData.cutSelection( controller );
    } finally {
      this.releaseLock();
    }
  }

  public void editPaste()
    throws F1Exception
  { editPaste( (short) 7 );
  }

  /**
   * Only the low three bits are allowed. Example: flags 5 passes, while flags 8 gives 8 & ~7 = 8
   * and raises error 2.
   */
  public void editPasteSpecial( short flags)
    throws F1Exception
  {
    if((flags & ~7) != 0 )
      raiseError((short) 2);
    editPaste( flags );
  }


  /**
   * Grabs the image's pixels, reduces them with optimize(), and encodes them. Type 1 gives GIF and
   * type 0 gives PNG. A failed grab, an unsupported type, an image that cannot be palettized for
   * GIF, or any exception leaves the buffer null, and error 2 is raised.
   */
  public byte[] encodeImage(java.awt.Image image, short imageType)
    throws F1Exception
  {
    byte[] imageBuf = null;
    try {
      // Width and height of -1 grab the whole image. forceRGB true makes getPixels() return an
      // int[] of default-RGB pixels, which is what the cast below relies on.
      PixelGrabber pg = new PixelGrabber(image, 0, 0, -1, -1, true);
      if( pg.grabPixels() ) {
        ImageData imgData = new ImageData(pg.getWidth(), pg.getHeight(), false);
        imgData.rgbPixels = (int[]) pg.getPixels();
        imgData = imgData.optimize();
        // An imageType other than 0 or 1 matches no case, so the buffer stays null and ends in
        // error 2.
        switch(imageType) {
          case 1 : {
            // only palette images with at most 256 colors
            if( imgData.colorType != 1 ||
                imgData.palette.length > 256 )
              break;
            GifEncoder ubEnc = new GifEncoder();
            imageBuf = ubEnc.encode( imgData );
            break;
          }
          case 0 : {
            PngEncoder pngEnc = new PngEncoder();
            imageBuf = pngEnc.encode( imgData );
            break;
          }
        }
      }
    }
    catch( Exception ex ) {
      // Encoder and grab exceptions are not passed on. They become the same error 2 as an
      // unsupported image.
      imageBuf = null;
    }
    if( imageBuf == null )
      raiseError( (short) 2 );
    return imageBuf;
  }

  /**
   * Returns the number of bytes written, which is the full encoded length. Encoding errors are
   * raised before anything is written.
   */
  public int encodeImage(OutputStream os, java.awt.Image image, short imageType)
    throws IOException, F1Exception
  {
    byte[] imageBuf = encodeImage( image, imageType );
    os.write( imageBuf, 0, imageBuf.length );
    return imageBuf.length;
  }

  public java.awt.Color getBackColor()
  {
    getLock();
    try {
      // The sheet view stores only a palette index, and the Color is rebuilt from the palette
      // entry at that index.
      return getPaletteColor( getViewSheetInfo().getBackColorIndex());
    } finally {
      releaseLock();
    }
  }


  /**
   * Returns the field directly. Callers such as setReportMode reach the same model object that the
   * forwarding methods use.
   */
  public BookModel getBookModel()
  {
    return model;
  }

  /**
   * Get the contents of the active cell.
   */
  public String getText()
    throws F1Exception
  { return this.model.getCellText();
  }

  public static Clipboard getClipboard()
  {
    return ClipboardData.getClipboard();
  }

  public java.awt.Color getExtraColor()
  {
    getLock();
    try {
      return getPaletteColor( getViewSheetInfo().getExtraColorIndex());
    } finally {
      releaseLock();
    }
  }

  /**
   * Scans the book's listeners in order for a View whose adapter is an Adapter with a JBook panel,
   * and returns the first such panel, which may be this one. Returns null if none is found.
   */
  public JBook getFirstJBook()
  {
    getLock();
    try
    {
      // Casts the view's book to BookImpl, so this works only for BookImpl-backed views.
      BookImpl book = getBookImpl();
      int books = book.getBookListenerCount();
      for (int idx = 0; idx < books; idx++)
      {
        BookListener bl = book.getBookListener(idx);
        if (bl instanceof View)
        {
          com.f1j.mvc.View view = (View)bl;
          if (view.getAdapter() instanceof Adapter)
          {
            PanelControl peer = view.getAdapter().getPanel();
            if (peer instanceof JBook)
              return (JBook)peer;
          }
        }
      }
      return null;
    }
    finally
    {
      releaseLock();
    }
  }

  /**
   * When Swing returns no Graphics, for example before the panel is displayed, the Environment
   * supplies one for this component.
   */
  public Graphics getGraphics()
  {
    Graphics graphics = super.getGraphics();
    if(graphics == null)
    {
      Environment sv = Environment.getInstance();
      graphics = sv.getGraphics(this);
    }
    return graphics;
  }

  /**
   * Same scan as getFirstJBook, but it returns the JBook panel that follows this one in listener
   * order. It returns null when this panel is the last one or is not found.
   */
  public JBook getNextJBook()
  {
    getLock();
    try
    {
      BookImpl book = getBookImpl();
      int books = book.getBookListenerCount();
      boolean currentBookPassed = false;
      for( int idx = 0; idx < books; idx++)
      {
        BookListener bl = book.getBookListener( idx);
        if( bl instanceof View )
        {
          com.f1j.mvc.View view = (View)bl;
          if( view.getAdapter() instanceof Adapter )
          {
            PanelControl peer = view.getAdapter().getPanel();
            if( peer instanceof JBook )
            {
              if( currentBookPassed )
                return (JBook)peer;
              else if( peer == this)
                currentBookPassed = true;
            }
          }
        }
      }
      return null;
    }
    finally
    {
      releaseLock();
    }
  }

  /**
   * Gets the java.awt.Color for a specific index in the color palette for this
   * JBook.
   * @see JBook#setPaletteEntry(int, Color)
   *
   * @param colorIdx the index in the color palette for which to retrieve the
   *                 java.awt.Color.
   * @exception F1Exception thrown upon an error.
   * @return the java.awt.Color at index colorIdx.
   */
  public Color getPaletteEntry(int colorIdx)
    throws F1Exception
  {
    // The model's RGB is unpacked as 0xRRGGBB. Example: 0x336699 gives red 0x33 (51), green 0x66
    // (102), blue 0x99 (153).
    int color = model.getPaletteRGB(colorIdx);
    return new Color((color>>16)&0xff, (color>>8)&0xff, color&0xff);
  }

  /**
   * Get the RGB value of a specific index in the color palette for this JBook.
   *
   * @param index the index in the special color palette for which to
   *                 retrieve the RGB value.
   * @exception F1Exception thrown upon an error.
   * @return the RGB value.
   * @see setPaletteRGB(int colorIdx, int red, int green, int blue)
   * @see setPaletteRGB(int colorIdx, int color)
   */
  public int getPaletteRGB(int index)
    throws F1Exception
  { return model.getPaletteRGB(index);
  }


  /**
   * Checks whether ClipboardData can paste into the current controller state.
   */
  public boolean isCanEditPaste()
  {
    getLock();
    try {
      return ClipboardData.canPaste( controller );
    } finally {
      releaseLock();
    }
  }

  /**
   * Any exception while checking is taken to mean paste-special is unavailable.
   */
  public boolean isCanEditPasteSpecial() {
    getLock();
    try {
      return ClipboardData.canPasteInternal( controller );
    } catch (Exception e) {
      return false;
    } finally {
      releaseLock();
    }
  }

  /**
   * Returning true keeps Tab inside the spreadsheet instead of letting it move focus.
   */
  public boolean isManagingFocus() {
    return true;  // to get the TAB key, too
  }

/**
 * F3 opens the designer when the designer is allowed; other keys go to the accelerator listener.
 * F3 is never forwarded, even when the designer is not allowed.
 */
public void keyPressed(KeyEvent e)
{
    switch( e.getKeyCode())
    {
        case KeyEvent.VK_F3:
        {
          if (isAllowDesigner())
          {
            // Block F3 if the spreadsheet is currently inside a modal dialog
            JDialog dlg = findDialog( this);
            // Inside a modal dialog the designer is not opened, and the user hears a beep instead.
            if( dlg != null && dlg.isModal() ) {
              Obj.beep();
            } else {
              // Plain F3 passes true to runLater and Ctrl+F3 passes false. Consuming the event
              // keeps F3 from reaching other handlers.
              runLater(!e.isControlDown());
              e.consume();
            }
          }
        }
        break;
      default:
          // Any key other than F3 is passed to the single accelerator listener, if one is set.
          KeyListener additionalListener = getAccelKeyListener();
          if(additionalListener != null)
            additionalListener.keyPressed(e);
    }
  }

  /**
   * Returns the nearest JDialog ancestor, or null when the panel is not inside one.
   */
  static private JDialog findDialog( java.awt.Component c)
  {
    while( c != null && !(c instanceof JDialog))
        c = c.getParent();
    return ( c == null ? null : (JDialog) c);
  }

  public void keyReleased(KeyEvent e)
  {

  }

  public void keyTyped(KeyEvent e)
  {

  }

  /**
   * Same as Ctrl+F3: runLater gets false.
   */
  public void launchDesigner()
  { runLater(false);
  }

  /**
   * The message box is shown by the adapter while the lock is held. Callers such as clearSelected
   * act on its integer return value.
   */
  public int messageBox(String text, String title, short type)
  {
    getLock();
    try {
      return getAdapter().messageBox(text, title, type);
    } finally {
      releaseLock();
    }
  }


  /**
   * Works with unwindLock through the superclass view. The count that unwindLock returns is what
   * rewindLock expects, so the lock depth can be restored later.
   */
  public void rewindLock(int count)
  {
    getView().rewindLock( count);
  }

  public void setBackColor( java.awt.Color value)
  {
    getLock();
    try {
      // The palette entry closest to the Color is looked up with mode 1 and stored as an index.
      // getBackColor therefore returns the palette color, which may differ from the value set
      // here.
      int index = view.getPalette().findColorIndex( value.getRGB(), 1);
      getViewSheetInfo().setBackColorIndex( index);
    } finally {
      releaseLock();
    }
  }

  /**
   * The clip rectangle is ignored; only the bounds are applied.
   */
  public void setBoundsWithClip(
    int x, int y, int w, int h,
    int xClip, int yClip, int wClip, int hClip)
  {
    setBounds( x, y, w, h);
  }

  public static void setClipboard(Clipboard clipboard)
  {
    ClipboardData.setClipboard(clipboard);
  }

  public void setExtraColor( java.awt.Color value)
  {
    getLock();
    try {
      // Like setBackColor, but the lookup uses mode 2 and the index is stored as the extra color.
      int index = getPalette().findColorIndex(value.getRGB(), 2);
      getViewSheetInfo().setExtraColorIndex(index);
    } finally {
      releaseLock();
    }
  }

  /**
   * Sets a special index in the color palette of this JBook to the specified
   * java.awt.Color for the duration of this JBook session.
   *
   * @param colorIdx the color palette index to change.
   * @param color the color to which to set the color palette index.
   * @exception F1Exception thrown upon an error.
   * @see setPaletteRGB(int colorIdx, int red, int green, int blue)
   * @see setPaletteRGB(int colorIdx, int value)
   */
  public void setPaletteEntry(int colorIdx, Color color)
    throws F1Exception
  {
    // Only red, green and blue are passed on, so the Color's alpha has no effect on the palette.
    model.setPaletteRGB(colorIdx, color.getRed(), color.getGreen(), color.getBlue());
  }

  public void setPaletteRGB(int index, int red, int green, int blue)
    throws F1Exception
  { model.setPaletteRGB(index, red, green, blue);
  }

  public void setPaletteRGB(int index, int rgb)
    throws F1Exception
  { model.setPaletteRGB(index, rgb);
  }

  /**
   * Set the contents of the active cell.
   */
  public void setText(String value)
    throws F1Exception
  {
    // Requires at least one selection and raises error 35 otherwise. The text is then written into
    // the active cell through the controller's action handler.
    getLock();
    try
    { checkSelection();
      getAction().setText(getActiveRow(),getActiveCol(), value);
    }
    finally
    { releaseLock();
    }

  }

  public void showError( Throwable throwable)
  {
    showError( throwable.getLocalizedMessage());
  }

  /**
   * The standard GUI resources are initialized for this book's group before the message box
   * appears, with the application name as its title.
   */
  public void showError( String message)
  {
    com.f1j.stdgui.Resources.init( getBook().getGroup());
    messageBox( message, getApplicationName(), (short) 513);
  }

   /**
   * This method is no longer supported.
   */
  public void swapWorkbooks( JBook nextBook)
  {
  }

  public int unwindLock()
  {
    return getView().unwindLock();
  }


  /**
   * Pastes with the given flags; editPaste() uses 7, and editPasteSpecial checks its flags before
   * calling this.
   */
  public void editPaste( short flags)
    throws F1Exception
  {
    getLock();
    try {
      ClipboardData.pasteFromClipboard( flags, controller );
    } finally {
      releaseLock();
    }
  }


/**
 * Finds the enclosing Designer (if any) of the spreadsheet this JBook serves as a view for.
 * @return The Designer or null if no enclosing Designer found.
 */
public Designer getDesigner()
{
  // The first Designer ancestor found is cached and returned from then on, even if the panel is
  // later moved. A failed search caches nothing, so it is repeated on the next call.
  if( designer != null)
    return designer;

  java.awt.Component comp = getParent();
  while( comp != null){
    if( comp instanceof Designer){
      designer = (Designer)comp;
      return designer;
    }
    comp = comp.getParent();
  }
  return null;
}

  private Designer designer = null;

  /**
   * Discards any children, rebuilds the view, controller and model through initBook with a new
   * book, and then loads content according to the format tag that writeObject wrote. Any failure
   * reaches the caller as an IOException.
   */
  private void readObject( ObjectInputStream stream)
    throws IOException, ClassNotFoundException
  {
    removeAll();
    initBook( null, null, true);
    getLock();
    try
    { switch( stream.readShort())
      {
        // Tag 0: the book data follows directly in the stream and is read with default ReadParams.
        // Non-IO exceptions are rewrapped so that only IOException escapes.
        case iFORMAT_BYTES :
          try
          { ((BookImpl)getViewBook()).readSeekable( new BookReader( stream),
              new ReadParams() );
          }
          catch( IOException ex )
          { throw ex;
          }
          catch( Exception ex )
          { throw new IOException( ex.getMessage());
          }
          break;
        // Tag 1: a file name follows. If that book is already open, it is attached and shared;
        // otherwise the file is read from disk. Either way this panel's fileName field records the
        // name.
        case iFORMAT_FILE :
          fileName = stream.readUTF();
          if( ! ((BookModelImpl)model.getBookModelImpl()).attachIfOpen( fileName ))
            getViewBook().read( fileName );
          break;
        default :
          // Any other tag value means the stream was not written by this class's writeObject.
          throw new IOException("Unsupported com.f1j.swing.JBook format");
      }
    }
    catch( F1Exception ex )
    { throw new IOException( ex.getLocalizedMessage());
    }
    finally
    { releaseLock();
    }
  }

  public void startCallback( String callback )
    throws F1Exception
  {
      this.model.startCallback( callback );
  }

  public void endCallback( String callback )
    throws F1Exception
  {
      this.model.endCallback( callback );
  }

  public String getReportCallback()
  {
      return this.model.getReportCallback();
  }

  public void setReportCallback( String callback )
    throws F1Exception
  {
      this.model.setReportCallback( callback );
  }

  public String getCallbackDir()
  {
      return this.model.getCallbackDir();
  }

  public void setCallbackDir( String directory )
    throws F1Exception
  {
      this.model.setCallbackDir( directory );
  }

  public boolean getPromptForReportParameters()
  {
      return this.model.getPromptForReportParameters();
  }

  public void setPromptForReportParameters( boolean prompt )
  {
      this.model.setPromptForReportParameters( prompt );
  }

  /**
   * Saves view state, then writes a format tag that readObject switches on. With no fileName, the
   * book data follows inline. With a fileName, only the name goes into the stream and the book is
   * saved to that file, so readObject can reopen it.
   */
  private void writeObject( ObjectOutputStream stream)
    throws IOException
  {
    getLock();
    try
    { getSSView().saveViewInfo();
      // This checks the transient field, which in this class is assigned only in readObject, not
      // the model's file name.
      if( fileName == null || fileName.length() == 0 )
      {
        stream.writeShort( iFORMAT_BYTES );
        getViewBook().write( getViewSheet(), stream, (short) 13 );
      }
      else
      {
        stream.writeShort( iFORMAT_FILE);
        stream.writeUTF( fileName);
        // The book is written to the named file as well as being referenced by name, so the file
        // is up to date when readObject reopens it.
        getViewBook().write( getViewSheet(), fileName, (short) 13);
      }
    }
    catch( F1Exception ex )
    { throw new IOException( ex.getLocalizedMessage());
    }
    finally
    { releaseLock();
    }

  }

  /**
   * The format tags shared by writeObject and readObject; both sides must agree on these values.
   */
  private static final int iFORMAT_BYTES = 0;
  private static final int iFORMAT_FILE = 1;

  /**
   * Every error path in this class ends here, throwing an F1Exception that carries the given
   * number.
   */
  final void raiseError( short errNum)
    throws F1Exception
  { throw new F1Exception( errNum);
  }

  final Book getViewBook()
  {
    return view.getBook();
  }

  final Sheet getViewSheet()
  {
    return view.getSheet();
  }

  final BookImpl getBookImpl()
  {
    // The cast assumes the view's book is a BookImpl, as initBook creates when it is given no
    // book.
    return (BookImpl)view.getBook();
  }

  public void setReportMode( short newMode ){
    getBookModel().setReportMode( newMode );
  }

  public short getReportMode(){
    return getBookModel().getReportMode();
  }

  public boolean isReportModeDesign(){
    return getBookModel().isReportModeDesign();
  }

  /**
   * Holds at most one listener; a second call replaces the first.
   */
  public void addAccelKeyListener(final KeyListener listener){
    accelKeyListener = listener;
  }

  public KeyListener getAccelKeyListener(){
    return accelKeyListener;
  }

  /**
   * Clears the slot regardless of which listener is passed.
   */
  public void removeAccelKeyListener(final KeyListener listener){
    accelKeyListener = null;
  }



  /**
   * setText calls this first so that it never writes when there is no selection.
   */
  void checkSelection()
    throws F1Exception
  { if( model.getSelectionCount() == 0 )
      raiseError( (short) 35 );
  }

  ActionHandler getAction()
  { return controller.getAction();
  }

  SelectionModel getViewSelection()
  { return view.getSelection();
  }

  com.f1j.paint.Palette getPalette()
  { return view.getPalette();
  }

  SheetViewInfo getViewSheetInfo()
  { return view.getSheetViewInfo();
  }


  /**
   * Clears the selected ranges, and for how 3 removes the selected objects too. A how with neither
   * of its low two bits set first asks the user, and may turn into how 3 or cancel. The action is
   * begun with code 7 when hitEvent is true and 6 otherwise. Example: how 4 has (4 & 3) == 0, so
   * it goes to the prompt; how 5 has low bits set, so it skips the prompt and then fails the ~3
   * test with error 2.
   */
  void clearSelected(short how, boolean hitEvent)
    throws F1Exception
  { getLock();
    try
    {
      // bits 1 and 2: clear content and clear format
      if( (how & 3) == 0 )
      {
        // Prompt texts come from the spreadsheet resources for this book's group.
        RscBase resources = com.f1j.spreadsheet.Resources.getResources(getBook().getGroup());
        int selections = model.getSelectionCount();
        if( selections != 0 )
        {
          // With cell selections, a reply of 4 re-runs the method with how 3; any other reply
          // clears nothing. Either way the method returns here.
          if( messageBox( resources.getResourceText(24), resources.getResourceText(25), (short) 12) == 4 )
            clearSelected( (short) 3, hitEvent );
          return;
        }
        else if( model.getSelectedObjectCount() == 0 ||
            messageBox( resources.getResourceText(26), resources.getResourceText(27), (short) 12) != 4 )
          return;
        // With no cell selections, the method reaches this point only when objects are selected
        // and the user replied 4. Objects are then removed as with how 3.
        how = 3;
      }
      // After the prompt path, only values 1, 2 and 3 are left; higher bits raise error 2.
      if( (how & ~3) != 0 )
        raiseError( (short) 2 );

      // The clear is opened as one action before any range or object changes, so it is grouped as
      // a single step.
      getAction().beginAction(
          (short)(hitEvent ? 7 : 6));
      if( (how & 3) == 3 )
      {
        // Index 0 is removed each time because each removal shrinks the list of selected objects.
        while( model.getSelectedObjectCount() != 0 )
          model.removeObject( model.getSelectedObject( 0 ));
      }
      // The selection count is read again on each pass, and every selected range is cleared with
      // the same how.
      for( int idx = 0; idx < model.getSelectionCount(); idx++ )
      {
        getAction()
            .clearRange(getViewSelection().getRange(idx), false, (short) 6,
               how, true);
      }
    }
    finally
    { releaseLock();
    }
  }

  /**
   * Converts through Palette.red/green/blue, the same way rgb2Color does, but from the view's
   * palette at the given index.
   */
  java.awt.Color getPaletteColor(int colorIdx)
  {
    com.f1j.paint.Palette palette = getPalette();
    int color = palette.getColor( colorIdx );
    return new Color( Palette.red( color), Palette.green( color), Palette.blue( color));
  }

  /**
   * View state is saved before the opener is queued, so the designer sees the current state when
   * it runs later on the event thread.
   */
  void runLater(boolean showDlgs)
  {
    getLock();
    try
    {
      this.saveWindowInfo();
      SwingUtilities.invokeLater(
        new DesignerWindowOpener( this, showDlgs));
    }
    finally
    {
      releaseLock();
    }

  }

 /**
  * Does nothing for a null Vector. An emptied Vector is kept, which matters for objectClicked's
  * fallback.
  */
 void removeListener( java.util.Vector listeners, java.util.EventListener oldListener)
  {
    getLock();
    try
    { if( listeners != null )
        listeners.removeElement( oldListener);
    }
    finally
    { releaseLock();
    }
  }

 /**
  * Always returns a non-null Vector, so callers must store the result. The lock is taken again
  * inside the add/remove methods that already hold it, so the lock must let the same thread enter
  * twice.
  */
 java.util.Vector addListener( java.util.Vector listeners, java.util.EventListener newListener)
  {
    getLock();
    try
    {
      if( listeners == null )
        listeners = new java.util.Vector(1);
      listeners.addElement( newListener);
      return listeners;
    }
    finally
    { releaseLock();
    }

  }

  /**
   * Component.updateUI method override.
   * This method is invoked when the look and feel of the UI delegate for this
   * component changes.<br>
   * The popup menu is recreated.
   */
  public void updateUI() {
    // The look and feel has changed, so the popup mapper is discarded and built again for the new
    // UI.
    super.updateUI();

    clearPopupMenu();
    initPopupMenu();

  }

  /**
   * Component.processMouseEvent override.
   * @param e java.awt.event.MouseEvent
   */
  protected void processMouseEvent(MouseEvent e) {
    // Runs normal mouse processing first. A popup trigger opens the context menu only while no
    // cell is being edited.
    super.processMouseEvent(e);

    if( e.isPopupTrigger() && !getSSController().isEditing() ) {
       callUIFactory( e.getPoint() );
    }
  }
  /**
   * Does nothing unless shortcut menus are allowed. It calls showPopupMenu(Point, Integer) on the
   * mapper by reflection and passes the click point and the view's context number. A missing
   * mapper, a null point, or any failure, including a missing method, means no menu and no error.
   */
  public void callUIFactory( final Point pt ) {
    if( !isAllowShortcutMenus() )
      return;
    getLock();
    try {

      // The root pane is made non-focusable through the adapter before the menu is shown.
      getAdapter().setFocusable( getRootPane(), false );

      if( popupMenuMapper != null && pt != null ) {
        // The parameter classes are resolved once and cached in the static fields, so later popups
        // skip the class lookup.
        popupMenuMapper.getClass().getMethod( "showPopupMenu",
                     pointClass == null ? (pointClass = classForName( "java.awt.Point" )) : pointClass ,
                     integerClass == null ? (integerClass = classForName( "java.lang.Integer" )) : integerClass
                                          ).invoke( popupMenuMapper, new Object[] { pt, new Integer( getSSView().getContext() ) } );
      }

    } catch( Throwable t ) {
      return;
    } finally {
     releaseLock();
    }
  }

  /**
   * A missing component factory, or any failure to get the mapper, leaves popupMenuMapper null,
   * which makes callUIFactory do nothing.
   */
  private void initPopupMenu() {
    try {
      if( super.componentFactory == null )
        return;
      popupMenuMapper = (Obj) Obj.getMapperInstance( (short) 49, new Object[] {this} );
    } catch(Throwable t) {
    }
  }

  /**
   * Safe to call twice: after the first call the mapper is null and the method returns at once.
   */
  private void clearPopupMenu() {
    if( popupMenuMapper == null )
      return;
    popupMenuMapper.clear();
    popupMenuMapper = null;
  }

  /*============================================================== Method: selectionChanged
   * Notifies the chart view listeners of a selection change.
   */
  public void selectionChanged( Object source ) {

    // Chart view notifications go to chartViewListeners in registration order, with the caller's
    // source object carried in the event.
    if( chartViewListeners != null )
    {
      com.f1j.swing.ChartViewEvent event = new com.f1j.swing.ChartViewEvent( source );
      for( int i=0; i < chartViewListeners.size(); i++ )
        (( com.f1j.swing.ChartViewListener )( chartViewListeners.elementAt( i ))).selectionChanged( event );
    }

  }

  /*============================================================== Method: viewChanged
   * Notifies the chart view listeners of a view change.
   */
  public void viewChanged(Object source) {

    // Same dispatch as selectionChanged, calling viewChanged on each chart view listener.
    if( chartViewListeners != null )
    {
      com.f1j.swing.ChartViewEvent event = new com.f1j.swing.ChartViewEvent( source );
      for( int i=0; i < chartViewListeners.size(); i++ )
        (( com.f1j.swing.ChartViewListener )( chartViewListeners.elementAt( i ))).viewChanged( event );
    }

  }

  /**
   * Finds the undo history that this book's window sits in: the nearest enclosing component that
   * takes edits, or null when there is none.
   */
  public com.f1j.mvc.EditSink findUndoableEditListener() {
    // Walks up the parent chain from the direct parent and returns the first EditSink, or null
    // when there is none.
    for (java.awt.Component c = getParent(); c != null; c = c.getParent()) {
      if (c instanceof com.f1j.mvc.EditSink)
        return (com.f1j.mvc.EditSink) c;
    }
    return null;
  }

  /**
   * Get a range representing the current selection.
   */
  public CellRange getSingleSelectedRange() throws F1Exception {
    // Passed straight to the model; any F1Exception it raises reaches the caller.
    return model.getSingleSelectedRange();
  }


  /**
   * A missing class becomes NoClassDefFoundError. callUIFactory catches Throwable, so there it
   * only suppresses the popup menu.
   */
  static Class classForName( String name) {
     try{
       return Class.forName( name);
     }catch( ClassNotFoundException ex) {
       throw new NoClassDefFoundError( ex.getMessage());
     }
   }


}
