/*
 * Hosts one workbook component inside the designer's desktop as an internal frame and acts as the
 * command handler for it. Book events reach the view listener, which sets a pending flag and
 * queues run() on the event thread. run() takes a snapshot of selection, protection, font,
 * alignment and data-source flags while holding the book lock. updateCommand reads that snapshot
 * to enable, check and label tools, and handleCommand sends command ids to book actions, dialogs,
 * saving and report refresh. Nearly every access to the book is wrapped in acquireLock and
 * releaseLock2, and modal boxes unwind the lock while they wait. The modified state lives in a
 * static table keyed by book, so every frame that shows the same book shares it.
 */
package com.f1j.swing.designer;

import com.f1j.awt.Adapter;
import com.f1j.awt.ClipboardData;
import com.f1j.data.DataQueryCollection;
import com.f1j.data.DataRange;
import com.f1j.data.DataRangeCollection;
import com.f1j.data.DataRangeCollectionImpl;
import com.f1j.data.DataSourceCollection;
import com.f1j.data.DataSourceCollectionImplClosure;
import com.f1j.data.adapter.CellAdapter;
import com.f1j.data.query.DataQuery;
import com.f1j.data.query.DatabaseQueryParameter;
import com.f1j.data.query.JdbcQuery;
import com.f1j.data.source.JDBC;
import com.f1j.data.source.Source;
import com.f1j.io.SeekableOutput;
import com.f1j.mvc.Model;
import com.f1j.spreadsheet.ActionHandler;
import com.f1j.spreadsheet.AutoFitScan;
import com.f1j.spreadsheet.Book;
import com.f1j.spreadsheet.BookImpl;
import com.f1j.spreadsheet.BookModel;
import com.f1j.spreadsheet.BookModelImpl;
import com.f1j.spreadsheet.BookViewInfo;
import com.f1j.spreadsheet.BookViewListener;
import com.f1j.spreadsheet.CellAddress;
import com.f1j.spreadsheet.CellFormat;
import com.f1j.spreadsheet.CellRange;
import com.f1j.spreadsheet.Constants;
import com.f1j.spreadsheet.Controller;
import com.f1j.spreadsheet.PageSetup;
import com.f1j.spreadsheet.GRObject;
import com.f1j.spreadsheet.HTMLWriter;
import com.f1j.spreadsheet.NameExpression;
import com.f1j.spreadsheet.ReadResults;
import com.f1j.spreadsheet.SelectionModel;
import com.f1j.spreadsheet.SheetImpl;
import com.f1j.spreadsheet.SheetViewInfo;
import com.f1j.spreadsheet.UndoAction;
import com.f1j.spreadsheet.View;
import com.f1j.spreadsheet.WriteParams;
import com.f1j.ss.report.ReportRange;
import com.f1j.stdgui.Resources;
import com.f1j.swing.JBook;
import com.f1j.swing.MessageBox;
import com.f1j.swing.data.ControlContext;
import com.f1j.swing.data.DataManagerDlg;
import com.f1j.swing.data.ParameterPromptDlg;
import com.f1j.swing.data.ReportDeployment;
import com.f1j.swing.ss.ProtectSheetDlg;
import com.f1j.swing.tools.ColorPalettePanel;
import com.f1j.swing.tools.CommandHandler;
import com.f1j.swing.tools.CommandState;
import com.f1j.swing.tools.Dialog;
import com.f1j.swing.tools.DialogBuilder;
import com.f1j.swing.tools.FileChooser;
import com.f1j.swing.tools.FileFilter;
import com.f1j.swing.tools.IconLoader;
import com.f1j.swing.tools.PopupPanel;
import com.f1j.swing.tools.SortedListPane;
import com.f1j.swing.tools.ToolComboBox;
import com.f1j.swing.tools.KeyBinding;
import com.f1j.swing.tools.ToolSpec;
import com.calnodor.util.BasicLocaleInfo;
import com.calnodor.util.CellReference;
import com.calnodor.util.CodeMessage;
import com.calnodor.util.ErrorListener2;
import com.calnodor.util.F1Exception;
import com.calnodor.util.Format;
import com.calnodor.util.FormatSpec;
import com.calnodor.util.Group;
import com.calnodor.util.PathUtil;
import com.calnodor.util.TextBuffer;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyVetoException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JInternalFrame;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.border.BevelBorder;
import javax.swing.event.InternalFrameEvent;
import javax.swing.event.InternalFrameListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
 * One instance takes frame, popup, list-selection, palette action, calc-message and command
 * callbacks. Implementing Runnable lets the frame queue itself through SwingUtilities.invokeLater
 * for the deferred status refresh.
 */
public class BookInternalFrame extends JInternalFrame implements Constants, CommandHandler, ActionListener, PopupMenuListener, InternalFrameListener, ErrorListener2, ListSelectionListener, Runnable
{
	/**
	 * The owning designer supplies resources, undo, the dialog registry, the busy cursor, file
	 * choosers and the frame list that this window joins and leaves.
	 */
	Designer designer;
	Resources resources;
	/**
	 * Scratch buffer reused by resetFormatBuffer, which clears it on every call, so a caller must
	 * copy its text before the next reset.
	 */
	TextBuffer formatBuffer;

	/**
	 * The workbook component placed in the content pane. setClosed and disposeFrame set it to
	 * null, and releaseLock2, run and commandFinished check for that.
	 */
	JBook book;

	/**
	 * Describes the file as it was read; saveBook checks it for read-only and save-password
	 * protection and replaces it after every successful save.
	 */
	ReadResults readResults;
	/**
	 * Holds the file type used by a plain save; saveBook updates it with the type chosen in the
	 * file chooser.
	 */
	WriteParams writeParams;
	/**
	 * Null means no save password is known, which forces the file chooser when the read results
	 * say the file is save-protected.
	 */
	String savePassword;

	/**
	 * The group whose lock this frame holds. releaseLock2 can still release it after the book has
	 * gone, and unwindLock clears it so nothing is released twice.
	 */
	Group lockGroup;

	/**
	 * The popup opened by a toolbar toggle button, or null when none is showing; hidePopup and
	 * popupMenuWillBecomeInvisible reset it.
	 */
	JPopupMenu popupMenu;

	/**
	 * True only while paint runs, so isOpaque reports false during painting and true at all other
	 * times.
	 */
	boolean painting;

	/**
	 * Calc and load messages for this window; setMessages replaces the vector itself, and
	 * clearMessages empties whatever vector is current.
	 */
	Vector notes = new Vector();

	// book view status - updated by run()
	int activeRow, activeCol, topRow, leftCol;

	// selection
	boolean hasSelection, singleCell, hasObjectSelection, singleObjectSelection, hasGraphicSelection;
	/**
	 * hasMergedCells is set only when one selected range is both full rows and full columns; the
	 * two any flags drive the outline commands 419 to 421.
	 */
	boolean hasMergedCells, anyRowSelected, anyColSelected, hasChartSelection;

	// book view status
	boolean sheetUnprotected;
	/**
	 * Bitwise AND of the flags of every selected sheet, starting from -1 so that a bit survives
	 * only if all selected sheets carry it; the column width commands test bit 8.
	 */
	int sheetFlags;
	boolean reportRunning, singleSheetEditable, canEdit, chartSheet, canZoom;
	/**
	 * visibleSheetCount counts the selected sheets in run(), not every visible sheet; sheetCount
	 * is the book's total.
	 */
	int viewScale, visibleSheetCount, sheetCount;

	// cell format
	boolean unprotected, canFormat, canEditFormat, canFormatSelection;
	/**
	 * Controller mode copied in run(); mode 9 clears canEdit, and the toggleMode commands compare
	 * against this value to set their check marks.
	 */
	short viewMode;
	/**
	 * Null when the current format leaves the font name or size undefined, for example when the
	 * selected cells use different fonts.
	 */
	String fontName, fontSize;
	boolean fontBold, fontItalic, fontUnderline;
	short horizontalAlign;
	boolean mergeCells;

	/**
	 * Data-range and data-source flags recomputed on each run(); the report and data commands in
	 * updateCommand combine them.
	 */
	boolean hasDataRanges = false;
	boolean hasDataSources  = false;
	boolean hasActiveRange  = false;
	boolean hasRangeSource  = false;
	boolean hasNonJdbcSource = false;

	/**
	 * Makes sure at most one refresh is queued at a time; run() clears it on every path, including
	 * when the book is gone or the snapshot fails.
	 */
	boolean refreshPending;
	/**
	 * True while the controller is editing a cell or has a text-area editor; many cell commands
	 * are disabled while it holds.
	 */
	boolean editing;
	boolean canMerge;
	private boolean hasReportCallback = false;
	/**
	 * Read by updateCommand to choose the second label of some file commands and to enable
	 * commands 435 to 439.
	 */
	boolean alternateMode;
	/**
	 * Set before the frame is torn down so that a nested setClosed call returns without prompting
	 * or releasing anything twice.
	 */
	boolean closing;

	/**
	 * Routes book notifications into this frame: modifications go into the shared modified table,
	 * and selection or view changes queue a status refresh.
	 */
	BookViewListener viewListener = new BookViewListener()
	{
		public void bookModified()
		{
			// Only records the book as modified; isModified flushes pending events first so this
			// callback has run before the table is checked.
			markBookModified();
		}

		public void selectionChanged()
		{
			// A selection change closes any toolbar popup, except while a cell is being edited, so
			// that picking a font or field can insert text into the editor.
			if(!editing)
				hidePopup();
			scheduleRefresh();
		}

		public void viewChanged()
		{
			scheduleRefresh();
		}
	};

	/**
	 * The field-list popup pane; it is rebuilt each time it opens, and valueChanged compares event
	 * sources against it.
	 */
	private SortedListPane fontListPopup;
	/**
	 * Static and keyed by BookImpl, so every frame that shows the same book sees one modified
	 * flag, and setClosed clears it only from the last frame.
	 */
	static Hashtable modifiedBooks = new Hashtable();
	/**
	 * False until a save to a format that Designer.isKnownFormat accepts. While false, a plain
	 * save always shows the file chooser, and confirmReportRun makes the user save before a report
	 * runs.
	 */
	boolean fileFormatCompatible = false;
	
    /**
     * Labels for the data combo box, split once from resource 519 and shared by all frames.
     */
    private static String[] dataTypeNames = null;
	
    /**
     * Dialog classes resolved on first use by classForName in handleCommand and cached here for
     * all frames.
     */
    static Class deployReportDlgClass;
    static Class pageSetupDlgClass;
    static Class pasteSpecialDlgClass;
    static Class deleteDlgClass;
    static Class findDlgClass;
    static Class replaceDlgClass;
    static Class gotoDlgClass;
    static Class outlineOptionsDlgClass;
    static Class insertDlgClass;
    static Class definedNameTabDlgClass;
    static Class hyperlinkDlgClass;
    static Class parameterDlgClass;
    static Class formatCellsDlgClass;
    static Class rowHeightDlgClass;
    static Class defRowHeightDlgClass;
    static Class colWidthDlgClass;
    static Class defColWidthDlgClass;
    static Class sheetVisibilityDlgClass;
    static Class formatSheetDlgClass;
    static Class defFontDlgClass;
    static Class formatConditionalDlgClass;
    static Class formatObjectDlgClass;
    static Class optionsDlgClass;
    static Class chooseBandsDlgClass;
    static Class sortDlgClass;

	/**
	 * Coalesces refresh requests: only the first call since the last run() queues work, so a burst
	 * of view events costs one snapshot.
	 */
	public void scheduleRefresh()
	{
		if(!refreshPending)
		{
			refreshPending = true;
			// run() executes later on the event thread, and designer.scheduleRun lets the designer
			// update its tools after the snapshot.
			SwingUtilities.invokeLater(this);
			designer.scheduleRun();
		}
	}

	public void run()
	{
		// updateCommand can also call run() directly, so the flag keeps the snapshot from being
		// taken twice for one change.
		if(refreshPending)
		{
			if(book != null)
			{
				acquireLock();
				try
				{
					SelectionModel selModel;
					CellRange range;
					BookViewInfo viewInfo;
					SheetViewInfo sheetViewInfo;
					View ssView;
					Book book;
					Controller ctl;

					ssView = getView();
					book = ssView.getBook();
					selModel = ssView.getSelection();
					viewInfo = ssView.getBookViewInfo();
					sheetViewInfo = ssView.getSheetViewInfo();
					ctl = (Controller) ssView.getController();
					activeRow = ssView.getActiveRow();
					activeCol = ssView.getActiveCol();
					topRow = ssView.getTopRow();
					leftCol = ssView.getLeftCol();
					// A text-area editor counts as editing even when isEditing reports false.
					editing = ctl.isEditing() || ctl.getTextAreaEditor() != null;
					ActionHandler action = ctl.getAction();

					// A sheet of type 1 sets chartSheet, which forces the cell range count to zero
					// so that no cell-range command is enabled.
					chartSheet = ssView.getSheet().getSheetType() == 1;

					// selection
					int numRanges = chartSheet ? 0 : selModel.getRangeCount();

					// Object selections are counted even on a chart sheet, so object commands stay
					// available there.
					int numObjects = selModel.getObjectCount();
					hasSelection = numRanges > 0;
					singleCell = numRanges == 1;
					hasObjectSelection = numObjects > 0;
					singleObjectSelection = numObjects == 1;

					hasGraphicSelection = selModel.isTextBoxSelected() || selModel.isPictureSelected() || selModel.isShapeSelected();
					hasMergedCells = false;
					anyColSelected = false;
					anyRowSelected = false;
					// Looks for full-row and full-column ranges; the loop stops early once one
					// range is both, because both any flags are already true at that point.
					for(int x = 0; x < numRanges; x++)
					{
						range = selModel.getRange(x);

						anyRowSelected |= range.isFullRows();
						anyColSelected |= range.isFullColumns();

						if(range.isFullRows() && range.isFullColumns())
						{
							hasMergedCells = true;
							break;
						}
					}

					hasChartSelection = false;
					// The first selected object of type 9 sets hasChartSelection, which gates the
					// poly-edit command 316.
					for(int x = 0; x < numObjects; x++)
					{
						if(selModel.getObject(x).getType() == 9)
						{
							hasChartSelection = true;
							break;
						}
					}

					// Any report mode other than design counts as a running report; the page
					// setup, print-area, page-break and band commands are off while it holds.
					reportRunning = !getBookModel().isReportModeDesign();

					// sheet / book
					sheetUnprotected = true;
					visibleSheetCount = 0;
					sheetCount = book.getSheetCount();
					sheetFlags = -1;
					for(int x = 0; x < sheetCount; x++)
					{
						// Only selected sheets are considered: one protected sheet among them
						// makes the whole selection protected, and each one narrows sheetFlags.
						if(viewInfo.isSheetSelected(x))
						{
							visibleSheetCount++;
							if(book.getSheet(x).isEnableProtection())
							{
								sheetUnprotected = false;
							}

							sheetFlags &= ((SheetImpl) book.getSheet(x)).getFlags();
						}
					}

					// Built from the current action, so it reports the shared format of the
					// selected cells; attributes that differ come back as undefined.
					CellFormat format = new CellFormat(action);

					unprotected = sheetUnprotected;
					canFormat = unprotected && (hasSelection || hasGraphicSelection);
					canFormatSelection = unprotected && hasSelection;

					viewMode = ctl.getMode();
					viewScale = sheetViewInfo.getViewScale();

					// canZoom and singleSheetEditable build on canEdit. For example, mode 9
					// disables zoom and every mode toggle except 357, which lets the user leave
					// that mode.
					canEdit = viewMode != 9;
					canZoom = !chartSheet && sheetUnprotected && canEdit;

					singleSheetEditable = canEdit &&
										  sheetUnprotected &&
										  visibleSheetCount == 1 &&
										  !chartSheet;

					// A non-null edit format means text inside a cell is being edited, so the font
					// tools show that format instead of the cells'.
					Format editFmt = ctl.getEditFormat();
					if(editFmt == null)
					{
						canEditFormat = canFormat;
						fontName = format.isUndefined((short) 0) ? null : format.getFontName();
						fontSize = format.isUndefined((short) 1) ? null : Integer.toString((int)format.getFontSizeInPoints());
						fontBold = format.isFontBold();
						fontItalic = format.isFontItalic();
						fontUnderline = format.isFontUnderline();
					}
					else
					{
						// While a formula is being edited the font tools are off; whole-cell
						// formatting and the mode toggles are also disabled during in-cell
						// editing.
						canEditFormat = ctl.isEditingFormula() ? false : unprotected;
						canFormat = false;
						fontName = editFmt.isUndefined((short) 0) ? null : editFmt.getFontName();
						fontSize = editFmt.isUndefined((short) 1) ? null : Integer.toString((int)editFmt.getFontSizeInPoints());
						fontBold = editFmt.isFontBold();
						fontItalic = editFmt.isFontItalic();
						fontUnderline = editFmt.isFontUnderline();
						singleSheetEditable = false;
					}
					horizontalAlign = format.getHorizontalAlignment();
					mergeCells = format.isMergeCells();

					canMerge = getView().canMergeCells();

					// Data ranges come from the active sheet only, while hasReportRanges in
					// updateCommand scans every sheet.
					DataRangeCollectionImpl drc = (DataRangeCollectionImpl) book.getSheet(viewInfo.getActiveSheet()).getDataRangeCollection();

					hasDataRanges = drc.getSize() > 0;
					hasReportCallback = hasReportCallbackText();
					// The data range under the active cell decides hasDataSources and
					// hasRangeSource; both stay false when the active cell is outside every range.
					DataRange activeRange = drc.find(activeRow, activeCol);

					hasDataSources = false;
					hasRangeSource = false;

					DataSourceCollection dataSources = book.getDataSourceCollection();
                    
					if(activeRange != null)
					{
						Source source = dataSources.find(activeRange);
						hasDataSources = source != null;
						if(hasDataSources)
						{
							hasRangeSource = source.isEnableBackgroundRefresh();
						}
					}

					// With no selected range or several of them, hasActiveRange follows whether
					// the active cell's range has a source; with exactly one range it is true when
					// that range intersects any data range, which disables command 401.
					if(!singleCell)
					{
						hasActiveRange = hasDataSources;
					}
					else
					{
						hasActiveRange = drc.intersects(selModel.getRangeList().rangeAt(0));
					}

					// hasNonJdbcSource becomes true at the first source that is not JDBC or that
					// already holds queries; with no sources it stays false.
					Source[] allSources = dataSources.get();
                    
					hasNonJdbcSource = false;
					if(allSources != null)
					{
						for(int x = 0; x < allSources.length; x++)
						{
							if(!(allSources[x] instanceof JDBC))
							{
								hasNonJdbcSource = true;
								break;
							}
							if(!allSources[x].getDataQueryCollection().isEmpty())
							{
								hasNonJdbcSource = true;
								break;
							}
						}
					}
				}
				catch(Throwable t)
				{
					// the status is refreshed again on the next change
				}
				finally
				{
					// Released in finally so a failed snapshot never leaves the book locked.
					releaseLock2();
				}
			}
			// Cleared outside the book check, so a closed frame does not keep its pending flag.
			refreshPending = false;
		}
	}

	/**
	 * A null book makes a new empty workbook in the designer's group; null read results or write
	 * parameters are taken from the book.
	 */
	public BookInternalFrame(Designer designer, JBook book, ReadResults readResults, WriteParams writeParams, String savePassword)
	{
		// The four flags make the frame resizable, closable, maximizable and iconifiable.
		super("", true, true, true, true);
		this.designer = designer;
		resources = this.designer.resources;
		formatBuffer = new TextBuffer();

		// The window close button only fires internalFrameClosing, which goes through setClosed,
		// so the save prompt can veto the close.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		addInternalFrameListener(this);

		this.book = book == null ? new JBook(null, this.designer.getGroup()) : book;

		this.readResults = readResults;
		if(readResults == null)
		{
			this.readResults = this.book.getBook().getReadResults();
		}

		this.writeParams = writeParams;
		if(writeParams == null)
		{
			try
			{
				// If WriteParams cannot be built the error is dropped and writeParams stays null.
				this.writeParams = new WriteParams(this.readResults, savePassword, false);
			}
			catch(F1Exception f1exception)
			{
			}
		}

		this.savePassword = savePassword;

		BookImpl bookImpl = getBookImpl();

		// Errors the designer collected while loading become this window's message list, which may
		// open the window list if any is severe.
		setMessages(this.designer.takeErrors());
		bookImpl.setDataAdapterSettings(this.designer.getBookOptions());

		// attach the message listener
		bookImpl.getCalcPipeSettings().addListener(this);

		// Icon 23 from the designer's resources becomes the frame icon.
		setFrameIcon(IconLoader.loadIcon(resources, 23));

		acquireLock();
		try
		{
			// A book with the default name gets a formatted name from resource 3 and the
			// designer's next frame id, so new books get distinct titles.
			if(bookImpl.getName().equalsIgnoreCase("Workbook"))
			{
				bookImpl.setName(com.f1j.stdgui.Resources.forGroup(bookImpl.getGroup()).format(3, Integer.toString(this.designer.nextFrameId())));
			}

			// Only a book created here is marked clean; a book passed in keeps whatever modified
			// state it already has.
			if(book == null)
			{
				unmarkModified();
			}

			// These three registrations are undone in setClosed; disposeFrame removes only the
			// first two.
			getView().addViewListener(viewListener);

			getController2().addCommandListener(this.designer);
			this.book.addAccelKeyListener(this.designer);
		}
		finally
		{
			releaseLock2();
		}

		// The component is added after the lock is released; setClosed and disposeFrame remove it
		// again before destroying it.
		getContentPane().add(this.book);
	}

	public void paint(Graphics g)
	{
		painting = true;
		super.paint(g);
		painting = false;
	}

	/**
	 * The frame claims to be opaque except during its own paint call.
	 */
	public boolean isOpaque()
	{
		return painting == false;
	}

	public void setMaximum(boolean b) throws PropertyVetoException
	{
		super.setMaximum(b);
        
		// The maximized state is saved in the designer settings so that later frames can open the
		// same way.
		Designer.getSettings().setMaximized(b);
	}

	/**
	 * Receives palette actions, whose command is ESC followed by the command id, and format menu
	 * items, whose command is the rendered value format text.
	 */
	public void actionPerformed(ActionEvent e)
	{
		Object o = e.getSource();
		String action = e.getActionCommand();
		int id;

		// commands prefixed with ESC carry a command id
		if(action.charAt(0) == '\033')
		{
			// Everything after the ESC character must parse as an integer, for example "\0335"
			// followed by "01" gives 501; any other command text gets id -1.
			id = Integer.parseInt(action.substring(1));
		}
		else
		{
			id = -1;
		}

		acquireLock();
		try
		{
			CellFormat fmt = newCellFormat();

			switch(id)
			{

				// The menu item text is parsed as a local value format and applied to the
				// selection under an undo entry labelled with resource 517.
				case -1:
					fmt.setValueFormatLocal(action);
					newEditAction(335544327, getText(517));
					fmt.setCellFormats(getAction2());
					break;

				case 501:
				{
					// Font color goes to the in-cell edit format when one exists, otherwise to the
					// selected cells; the identity check below tells the two cases apart.
					int color = ((ColorPalettePanel)o).getColorValue();
					Format eFmt = ((Controller)getView().getController()).getEditFormat();
					if(eFmt == null)
					{
						eFmt = fmt;
					}
					eFmt.setFontColor(color);
					if(eFmt == fmt)
					{
						newAction(335544327, id);
						fmt.setCellFormats(getAction2());
					}
					else
					{
						((Controller)getView().getController()).setEditFormat(eFmt);
					}
					break;
				}

				case 502:
				{
					ColorPalettePanel cPalette = (ColorPalettePanel)o;
					// Palette entry 0 removes the fill pattern. Any other color sets pattern 1
					// when no pattern is defined or the pattern is 0, so the new foreground color
					// shows.
					if(cPalette.getSelectedIndex() == 0)
					{
						fmt.setPattern((short) 0);
					}
					else
					{
						int color = cPalette.getColorValue();
						if(fmt.isUndefined((short) 13) || fmt.getPattern() == 0)
						{
							fmt.setPattern((short) 1);
						}
						fmt.setPatternFG(color);
					}
					newAction(335544327, id);
					fmt.setCellFormats(getAction2());
					break;
				}

				default:
					break;
			}
		}
		catch(Throwable t)
		{
			showErrorMessage(t);
		}
		finally
		{
			releaseLock2();
		}

		// The palette's popup is hidden after every action, whether it succeeded or not.
		if(o instanceof ColorPalettePanel)
		{
			((ColorPalettePanel)o).getParent().setVisible(false);
		}
	}

	/**
	 * Activating a frame brings the maximized setting, tool state, focus and the window list's
	 * messages in line with this book.
	 */
	public void internalFrameActivated(InternalFrameEvent e)
	{
		Designer.getSettings().setMaximized(isMaximum());
		designer.scheduleRun();
		requestFocus();
		focusBook();
		if(designer.getWindowListDialog() != null)
		{
			designer.getWindowListDialog().setMessages(notes);
		}
	}

	public void internalFrameClosed(InternalFrameEvent e)
	{
	}

	public void internalFrameClosing(InternalFrameEvent e)
	{
		try
		{
			// The close button goes through setClosed; a veto, for example when the user cancels
			// the save prompt, is dropped here so the frame stays open.
			setClosed(true);
		}
		catch(Throwable t)
		{
		}
	}

	public void internalFrameDeactivated(InternalFrameEvent e)
	{
		// The designer refreshes its tools when focus leaves this frame.
		designer.scheduleRun();
	}

	public void internalFrameDeiconified(InternalFrameEvent e)
	{
	}

	public void internalFrameIconified(InternalFrameEvent e)
	{
		try
		{
			// After this frame is iconified, the designer's first frame is selected if there is
			// one; failures are ignored.
			if(designer.getFrameCount() > 0)
			{
				designer.getFrame(0).setSelected(true);
			}
		}
		catch(Throwable t)
		{
		}
	}

	public void internalFrameOpened(InternalFrameEvent e)
	{
	}

	public void popupMenuCanceled(PopupMenuEvent e)
	{
	}

	public void popupMenuWillBecomeInvisible(PopupMenuEvent e)
	{
		// The toggle button that opened the popup is unselected, the popup is emptied and
		// released, and focus returns to the book so keystrokes reach the grid.
		if( popupMenu != null )
		{
	        popupMenu.removePopupMenuListener(this);
	
    	    ((JToggleButton)popupMenu.getInvoker()).setSelected(false);
	        popupMenu.removeAll();
	        popupMenu.setInvoker(null);
	        popupMenu = null;
	        focusBook();
    	}	
	}

	public void popupMenuWillBecomeVisible(PopupMenuEvent e)
	{
	}

	/**
	 * Overrides the frame close so that the last view of a modified book asks to save first; a
	 * veto leaves the frame fully open.
	 */
	public void setClosed(boolean b) throws PropertyVetoException
	{
		// guard against reentering this method while closing
		if(!closing)
		{

			// Another JBook may share this book model; only the last one prompts for saving and
			// clears the shared modified flag.
			boolean lastJBook = book.getFirstJBook().getNextJBook() == null;
			if(lastJBook && isModified())
			{
				// An answer of 0 saves, 1 closes without saving, and any other answer vetoes the
				// close.
				int result = showConfirm(resources.format(35, getBookName()));
				if(result == 0)
				{
					acquireLock();
					try
					{
						int saveOK;
						// saveBook returns 0 when the user should pick again, so the loop repeats
						// until it saves (1) or is cancelled (-1); a cancel vetoes the close.
						while((saveOK = saveBook(false)) == 0)
						{
						}

						if(saveOK == -1)
						{
							throw new PropertyVetoException(null, null);
						}
					}
					finally
					{
						releaseLock2();
					}
				}
				else if(result != 1)
				{
					throw new PropertyVetoException(null, null);
				}
			}

			try
			{
				// closing is set before super.setClosed so that any nested close request returns
				// at once.
				closing = true;
				super.setClosed(true);

				acquireLock();
				try
				{
					// Releases the database connections held by the book's data sources before the
					// book is destroyed.
					book.getDataSourceCollection().releaseConnections();

					// detach the view listeners
					getView().removeViewListener(viewListener);
					getController2().removeCommandListener(designer);
					book.removeAccelKeyListener(designer);
				}
				finally
				{
					releaseLock2();
				}

				removeInternalFrameListener(this);
				designer.removeFrame(this);
			}
			finally
			{
				// Runs even when super.setClosed or the cleanup throws, so once the prompt has
				// passed the book is always removed, destroyed and detached.
				if(lastJBook)
				{
					unmarkModified();
				}
				getContentPane().remove(book);
				book.destroy();
				book = null;
				viewListener = null;
			}
		}
	}

	/**
	 * Closes without any save prompt, and without removing the accelerator key listener that
	 * setClosed removes.
	 */
	public void disposeFrame()
	{
		boolean lastJBook = book.getFirstJBook().getNextJBook() == null;

		try
		{
			// The frame is made closable again first, since saveBook may have left closable false
			// while a dialog was open.
			setClosable(true);
			closing = true;
			dispose();

			acquireLock();
			try
			{
				// detach the view listeners
				getView().removeViewListener(viewListener);
				getController2().removeCommandListener(designer);
			}
			finally
			{
				releaseLock2();
			}

			removeInternalFrameListener(this);
			designer.removeFrame(this);
		}
		finally
		{
			if(lastJBook)
			{
				unmarkModified();
			}
			getContentPane().remove(book);
			book.destroy();
			book = null;
			viewListener = null;
		}
	}

	/**
	 * Returns false when the close was vetoed or failed, true when the frame closed.
	 */
	boolean tryClose()
	{
		try
		{
			setClosed(true);
		}
		catch(Throwable t)
		{
			return false;
		}
		return true;
	}

	/**
	 * The dialog is always registered with the designer; it is unregistered after setVisible only
	 * when refresh is true.
	 */
	void showDialogAndRefresh(Dialog dlg, boolean refresh)
	{
		designer.addDialog(dlg);

		dlg.setVisible(true);

		if(refresh)
		{
			designer.removeDialog(dlg);
		}
	}

	void showDialog(Dialog dlg)
	{
		showDialogAndRefresh(dlg, false);
	}

	/**
	 * Focuses a dialog of the class that is already open; otherwise it builds one through its
	 * public constructor that takes the book's runtime class. Returns true only when a new dialog
	 * was shown and not cancelled.
	 */
	boolean showDialogClass(Class clazz) throws Throwable
	{
		boolean completed = false;

		if(!designer.focusDialog(clazz))
		{
			// getConstructor looks for a parameter type equal to book.getClass(), so each dialog
			// class needs a public constructor for that exact class.
			Dialog dlg = (Dialog) clazz.getConstructor(new Class[] { book.getClass() }).newInstance(new Object[] { book });

			designer.addDialog(dlg);

			dlg.setVisible(true);

			completed = !dlg.wasCanceled();
		}

		return completed;
	}

	/**
	 * Takes the book lock and remembers its group so releaseLock2 can release it later.
	 */
	void acquireLock()
	{
		book.getLock();
		lockGroup = book.getBook().getGroup();
	}

	void toggleMode(short dispMode)
	{
		// Choosing the active mode again switches back to mode 0, so each mode command works as a
		// toggle.
		if(getController2().getMode() != dispMode)
		{
			getController2().setMode(dispMode);
		}
		else
		{
			getController2().setMode((short) 0);
		}
	}

	/**
	 * Hides the toolbar popup without the cleanup that popupMenuWillBecomeInvisible does.
	 */
	void hidePopup()
	{
		if(popupMenu != null)
		{
			popupMenu.setVisible(false);
			popupMenu = null;
		}
	}

	/**
	 * Rebuilds the list pane from the field names of the report range at the active cell. The
	 * previous choice is selected again and then the list selection is cleared.
	 */
	private SortedListPane buildFontListPopup()
	{
		String selectedValue = null;
		if(fontListPopup != null)
		{
			selectedValue = fontListPopup.getSelectedItem();
			fontListPopup.removeSelectionListener(this);
			fontListPopup.clearItems();
		}

		fontListPopup = new SortedListPane();
		fontListPopup.setBorder(null);

		String[] names = getReportNames();

		// At most 20 rows are visible; for example 35 names show 20 rows with scrolling, and 6
		// names show 6.
		fontListPopup.getList().setVisibleRowCount(Math.min(names.length, 20));

		for(int i = 0; i < names.length; i++)
		{
			fontListPopup.addItem(names[i]);
		}

		if(selectedValue != null)
		{
			fontListPopup.selectItem(selectedValue);
			fontListPopup.getList().clearSelection();
		}

		fontListPopup.addSelectionListener(this);

		return fontListPopup;
	}

	/**
	 * Opens a popup under the toggle button only when the button has just been selected; a
	 * deselect does nothing here.
	 */
	private void showToggleMenu(int id, JToggleButton button) throws Throwable
	{
		if(button.isSelected())
		{

			popupMenu = new JPopupMenu();
			popupMenu.setBorder(BorderFactory.createBevelBorder(BevelBorder.RAISED));

			switch(id)
			{
				case 495:
				{
					popupMenu.add(buildFontListPopup());
					break;
				}
				case 501:
				case 502:
				{
					// Both color commands use a palette whose action command carries the id, which
					// actionPerformed decodes.
					PopupPanel cp = new ColorPalettePanel((Adapter)getView().getAdapter());
					cp.setActionListener(this, "\033" + Integer.toString(id));
					popupMenu.add(cp);
					break;
				}
				default:
				{
					// Ids map to value format kinds: 507 lists kind 0 and then kind 1, 512 lists
					// kind 3 and then kind 4, 508 gives 2, 510 gives 5, 511 gives 6, and any other
					// id lists kind 0.
					int kind = 0;
					switch(id)
					{
						case 507:
							addMenuItems(0);
							kind = 1;
							break;

						case 508:
							kind = 2;
							break;

						case 510:
							kind = 5;
							break;

						case 511:
							kind = 6;
							break;

						case 512:
							addMenuItems(3);
							kind = 4;
							break;

						default:
							break;
					}
					addMenuItems(kind);
					break;
				}
			}
			// This frame listens so that hiding the popup unselects the button and clears the
			// popup.
			popupMenu.addPopupMenuListener(this);
			book.childIsActive();
			popupMenu.show(button, 0, button.getSize().height);
		}
	}

	/**
	 * Refreshes lockGroup from the live book when there is one, then releases one lock level and
	 * forgets the group once it no longer reports a lock.
	 */
	void releaseLock2()
	{
		if(book != null)
		{
			Model bookModel = book.getBook();
			if(bookModel != null)
			{
				Group group = bookModel.getGroup();
				if(group != null)
				{
					lockGroup = group;
				}
			}
		}

		if(lockGroup != null)
		{
			lockGroup.releaseLock();
			if(!lockGroup.hasLock())
			{
				lockGroup = null;
			}
		}
	}

	void focusBook()
	{
		book.requestFocus();
	}

	void showErrorDialog(Throwable t)
	{
		// Shows the localized message and then getMessage after a blank line; showErrorMessage
		// shows only the localized message.
		beep2();
		String errMsg = t.getLocalizedMessage();
		if(errMsg == null || errMsg.equals(""))
		{
			// Without a localized message the exception's toString is shown in parentheses.
			errMsg = "( " + t + " )";
		}

		StringBuffer buffer = new StringBuffer(errMsg);

		buffer.append("\n\n");
		buffer.append(t.getMessage());

		book.childIsActive();

		// The whole lock count is unwound while the modal box is open and rewound in finally, so
		// the book is not held locked while the user reads the message.
		int savLockCount = unwindLock();

		try
		{
			MessageBox.showMessageDialog(this, buffer.toString(), book.getApplicationName(), 0);
		}
		finally
		{
			rewindLock(savLockCount);
		}
	}

	void showErrorMessage(Throwable t)
	{
		beep2();
		String errMsg = t.getLocalizedMessage();
		if(errMsg == null || errMsg.equals(""))
		{
			errMsg = "( " + t + " )";
		}

		book.childIsActive();

		int savLockCount = unwindLock();

		try
		{
			MessageBox.showMessageDialog(this, errMsg, book.getApplicationName(), 0);
		}
		finally
		{
			rewindLock(savLockCount);
		}
	}

	void showMessage(String msg)
	{
		beep2();

		book.childIsActive();

		int savLockCount = unwindLock();

		try
		{
			// Unlike the error boxes, this one has the designer as its parent and uses message
			// type 1.
			MessageBox.showMessageDialog(designer, msg, book.getApplicationName(), 1);
		}
		finally
		{
			rewindLock(savLockCount);
		}
	}

	/**
	 * The controller's current action handler; cell formats and range edits are applied through
	 * it.
	 */
	ActionHandler getAction2()
	{
		return getController2().getAction();
	}

	int getActiveColumn()
	{
		return getView().getActiveCol();
	}

	int getActiveRow2()
	{
		return getView().getActiveRow();
	}

	void beep2()
	{
		Toolkit.getDefaultToolkit().beep();
	}

	BookImpl getBookImpl()
	{
		return (BookImpl) getView().getBook();
	}

	BookModel getBookModel()
	{
		return book.getBookModel();
	}

	String getBookName()
	{
		return getBookImpl().getName();
	}

	CellFormat newCellFormat()
	{
		return new CellFormat(getAction2());
	}

	TextBuffer resetFormatBuffer()
	{
		formatBuffer.clear();
		return formatBuffer;
	}

	/**
	 * Throws error 14 unless exactly one cell range is selected.
	 */
	void checkSingleSelection() throws F1Exception
	{
		if(getSelectionCount() != 1)
		{
			throwError((short) 14);
		}
	}

	/**
	 * Throws error 29 when the controller reports the selected sheet as protected.
	 */
	void checkNotProtected() throws F1Exception
	{
		if(getController2().isSelectedSheetProtected())
		{
			throwError((short) 29);
		}
	}

	/**
	 * The low two bits of what select the content to clear. When both are set, every selected
	 * drawing object is also removed from the sheet before each range is cleared.
	 */
	void clearCells(short what) throws F1Exception
	{
		checkNotProtected();
		if((what & 3) == 3)
		{
			GRObject o;
			// Removes the first selected object again and again until none is left, so the loop
			// never iterates over a selection it is changing.
			while((o = getSelection2().firstSelectedObject()) != null)
			{
				getSheetImpl().removeGRObject(o);
			}
		}
		for(int i = 0; i < getSelectionCount(); i++)
		{
			getAction2().clearRange(getSelectedRange(i), false, (short) 6, what, true);
		}
	}

	/**
	 * Counts at most two selected objects, for example three selected objects stop at n = 2 and
	 * return true, and one object returns false.
	 */
	boolean hasMultipleObjects()
	{
		GRObject object;

		int n = 0;
		object = getSelection2().firstSelectedObject();
		while(object != null && n < 2)
		{
			object = getSelection2().nextSelectedObject();
			n++;
		}

		return n >= 2;
	}

	/**
	 * True as soon as any selected object has type 0, the same type groupObjects creates; this
	 * gates ungrouping.
	 */
	boolean hasChartObject()
	{
		GRObject object;

		object = getSelection2().firstSelectedObject();
		while(object != null)
		{
			if(object.getType() == 0)
			{
				return true;
			}
			object = getSelection2().nextSelectedObject();
		}

		return false;
	}

	/**
	 * Returns the selected objects in the order the sheet stores them, not the order in which they
	 * were selected.
	 */
	private GRObject[] getSelectedObjects()
	{
		GRObject object;

		int n = 0;
		object = getSelection2().firstSelectedObject();
		while(object != null)
		{
			object = getSelection2().nextSelectedObject();
			n++;
		}

		GRObject[] objects = new GRObject[n];

		// keep the sheet's drawing order
		n = 0;
		// For each sheet object the selection is scanned from the start, and the walk stops once
		// the array is full.
		for(object = getSheetImpl().getFirstGRObject(); object != null && n < objects.length; object = object.getNextObject())
		{
			GRObject o = getSelection2().firstSelectedObject();
			while(o != null)
			{
				if(object == o)
				{
					objects[n++] = o;
					break;
				}
				o = getSelection2().nextSelectedObject();
			}
		}

		return objects;
	}

	/**
	 * Does nothing unless at least two objects are selected. Otherwise it creates a type 0 object
	 * with zero bounds and moves the selected objects into it.
	 */
	void groupObjects(int id) throws F1Exception
	{
		if(hasMultipleObjects())
		{
			checkNotProtected();

			GRObject[] objects = getSelectedObjects();

			GRObject group = getSheetImpl().addGRObject((short) 0, 0.0, 0.0, 0.0, 0.0);

			// Objects are added from last to first in sheet order.
			for(int i = objects.length - 1; i >= 0; i--)
			{
				group.addObject(objects[i]);
			}
			getSelection2().selectObject(group);
			// The undo entry is recorded after the group exists and is selected, and it is tied to
			// that group object.
			newObjectAction(33554459, id, group);
		}
	}

	void ungroupObjects(int resId) throws F1Exception
	{
		// Only acts when a type 0 object is selected; the undo entry is recorded before the
		// objects are taken apart.
		if(hasChartObject())
		{
			checkNotProtected();
			newAction(35651612, resId);

			GRObject[] objects = getSelectedObjects();

			for(int i = 0; i < objects.length; i++)
			{
				objects[i].removeAllObjects(getSelection2(), true);
			}
		}
	}

	// Call whenever the book model has been modified
	void markBookModified()
	{
		// The Boolean value is only a marker; isModified checks whether a key is present.
		modifiedBooks.put(getBookImpl(), Boolean.TRUE);
	}

	// Call whenever the book model has been saved
	void unmarkModified()
	{
		if(isModified())
		{
			modifiedBooks.remove(getBookImpl());
		}
	}

	boolean isModified()
	{
		// Pending modified events are delivered first so that recent edits reach markBookModified
		// before the lookup.
		getView().flushModifiedEvents();

		return modifiedBooks.get(getBookImpl()) != null;
	}

	Controller getController2()
	{
		return (Controller) getView().getController();
	}

	void addMenuItems(int menuItemIndex)
	{
		TextBuffer buf;

		// add a menu item for each format spec of this kind
		for(int i = 0, n = getBookImpl().getValueFormatCount(); i < n; i++)
		{
			// Only unlocked value formats of the given kind become menu items. Each is rendered
			// with the book's locale, and that text is what actionPerformed later applies.
			FormatSpec fmt = getBookImpl().getValueFormat(i);
			if(!fmt.isLocked() && fmt.getKind() == menuItemIndex)
			{
				buf = resetFormatBuffer();
				Group group = getBookImpl().getGroup();
				fmt.renderInto(group, group.getBasicLocaleInfo(), buf);
				JMenuItem menuItem = new JMenuItem(buf.toString());
				menuItem.addActionListener(this);
				popupMenu.add(menuItem);
			}
		}
	}

	private String[] getReportNames()
	{
		getBookImpl().getDataSourceCollection();
		// Assumes the active cell lies in a ReportRange; the font list toggle is enabled only when
		// hasReportRange confirms one with fields.
		return ((ReportRange) getSheetImpl().getDataRangeCollection().find(getActiveRow2(), getActiveColumn())).getFieldNames();
	}

	private boolean hasReportRange()
	{
		// True only when a data source collection exists and the active cell lies in a report
		// range with at least one field.
		DataSourceCollection dsc = getBookImpl().getDataSourceCollection();
		if(dsc != null)
		{
			DataRangeCollection drc = getSheetImpl().getDataRangeCollection();
			if(drc != null)
			{
				DataRange dr = drc.find(getActiveRow2(), getActiveColumn());
				if(dr != null && dr.isReportRange())
				{
					return ((ReportRange) dr).getFieldCount() > 0;
				}
			}
		}
		return false;
	}

	// toggles frozen panes at the selection
	void scrollToSelection() throws F1Exception
	{
		// With no frozen panes, the panes are frozen at the selection relative to the top-left
		// visible cell; if panes are already frozen, they are unfrozen.
		CellRange selRange = getSelectedRange(0);
		int minRow = selRange.getLeft();
		int maxRow = selRange.getRight();
		int minColumn = selRange.getTop();
		int maxColumn = selRange.getBottom();

		int headRow = getView().getTopRow();
		int headCol = getView().getLeftCol();
		// Selections whose span equals 65535 in one direction or 255 in the other are refused with
		// error 35, as are selections above or left of the scroll origin.
		boolean wholeWidth = maxColumn - minColumn + 1 == 65535;
		boolean wholeHeight = maxRow - minRow + 1 == 255;

		SheetViewInfo viewInfo = getSheetViewInfo2();

		if(viewInfo.getFreezeRows() == 0 && viewInfo.getFreezeCols() == 0)
		{
			if(!wholeWidth && !wholeHeight && minRow >= headRow && minColumn >= headCol)
			{
				// For example, a top row of 10, a left column of 2 and a selection starting at 15
				// and 5 freeze 5 rows from 10 and 3 columns from 2.
				viewInfo.setFreezeTopRow(headRow);
				viewInfo.setFreezeRows(minRow - headRow);
				viewInfo.setFreezeLeftCol(headCol);
				viewInfo.setFreezeCols(minColumn - headCol);
			}
			else
			{
				throwError((short) 35);
			}
		}
		else
		{
			viewInfo.setFreezeRows(0);
			viewInfo.setFreezeCols(0);
		}
	}

	JBook getJBook()
	{
		return book;
	}

	String getText(int id)
	{
		return resources.getString(id);
	}

	boolean isSelectionAligned()
	{
		boolean aligned = false;

		// A single range counts as aligned when its start equals what nextBreak returns for it on
		// either axis; command 348 then removes breaks instead of adding them.
		if(getSelectionCount() == 1)
		{
			PageSetup viewInfo = getViewInfo();
			CellRange range = getSelectedRange(0);
			int top = range.getLeft();
			int left = range.getTop();
			int rowBreak = viewInfo.getRowBreaks().nextBreak(top);
			aligned = left == viewInfo.getColBreaks().nextBreak(left) || top == rowBreak;
		}

		return aligned;
	}

	PageSetup getViewInfo()
	{
		return getSheetImpl().getPageSetup();
	}

	CellRange getSelectedRange(int index)
	{
		return getSelection2().getRange(index);
	}

	void rewindLock(int savState)
	{
		book.rewindLock(savState);
		// After rewinding, lockGroup again points at the book's group so releaseLock2 can release
		// it.
		lockGroup = book.getBook().getGroup();

	}

	private void saveParametersFile(short type)
	{
		// Asks for a target file, offering the book's file name without its extension. The type
		// number tells writeParametersFile which parameter set to write.
		FileChooser chooser = new FileChooser(resources, null, 1);
		FileFilter filter = new FileFilter("rop", getText(21));
		chooser.setDialogTitle(resources.getString(489));
		chooser.invalidate();
		chooser.setCurrentDirectory(designer.getCurrentDir());
		chooser.addFilter(filter);
		chooser.setFileFilter(filter);

		// For example, a book named "report.xls" offers "report" in the chooser.
		String name = new File(getBookName()).getName();
		if(name.lastIndexOf(".") > -1)
		{
			name = name.substring(0, name.lastIndexOf("."));
		}
		chooser.setSelection(new File(name));
		chooser.rescanCurrentDirectory();

		if(chooser.showSaveDialog(this) == 0)
		{
			File file = chooser.getSelectedFile();
			if(file != null)
			{
				try
				{
					// The stream is closed in finally; any failure is reported with the file name
					// formatted into resource 39.
					FileOutputStream stream = new FileOutputStream(file);
					try
					{
						book.writeParametersFile(stream, type);
					}
					finally
					{
						stream.close();
					}
				}
				catch(Exception ex)
				{
					designer.showErrorWithContext(resources.format(39, file.getName()), ex);
				}
			}
		}
	}

	// returns 1 when saved, 0 to retry and -1 to cancel
	private int saveBook(boolean saveAs)
	{
		// The frame cannot be closed while a save and its dialogs are in progress; finally makes
		// it closable again.
		setClosable(false);
		short fileType = writeParams.getFileType();
		String path = getBookName();
		boolean needsPassword = readResults.isSavePasswordProtected() && savePassword == null;
		// A read-only file, or a save-protected file without a known password, cannot be written
		// back in place, so the chooser is shown.
		boolean mustChoose = readResults.isReadOnly() || needsPassword;
		try
		{
			try
			{
				if(saveAs || !fileFormatCompatible || mustChoose)
				{
					// The lock is released while the file chooser is open and rewound in finally,
					// including on the early returns.
					int savLockCount = unwindLock();
					try
					{
						File file = designer.chooseFile(saveAs ? (short) 2 : (short) 1);
						if(file == null)
						{
							return -1;
						}
						fileType = designer.getSaveChooser().getFlags();
						path = file.getPath();
						// Writing over a file open in another frame is refused; returning 0 makes
						// the caller show the chooser again.
						if(!getBookName().equalsIgnoreCase(path) && designer.findFrame(path) != null)
						{
							showMessage(getText(37));
							return 0;
						}
						// A save-protected file without its password cannot be saved under its own
						// name.
						if(needsPassword && getBookName().equalsIgnoreCase(path))
						{
							showMessage(getText(284));
							return 0;
						}
					}
					finally
					{
						rewindLock(savLockCount);
					}
				}

				// View state is stored in the book before any write so the file includes it.
				getView().saveViewInfo();
				if(Designer.isWritableFormat(fileType))
				{
					designer.beginBusy();
					boolean writable;
					try
					{
						// trial write into a counting sink
						writable = getBookImpl().writeChecked(getSheetImpl(), new SeekableOutput()
						{
							// A counting sink for a trial write: it stores no bytes and only
							// tracks position and size, so writeChecked can report problems before
							// the real file is touched.
							int reserved = 0;
							long position = 0L;
							long size = 0L;

							public long position() throws Exception
							{
								return position;
							}

							public boolean isSeekable()
							{
								return true;
							}

							public long length() throws Exception
							{
								return size;
							}

							public void seek(long newPosition) throws Exception
							{
								// Seeking is allowed only inside the bytes already written; with
								// size 100, seeking to 100 works and seeking to 101 throws
								// IOException.
								if(newPosition >= 0L && newPosition <= size)
								{
									position = newPosition;
									return;
								}
								throw new IOException();
							}

							public void flush() throws Exception
							{
							}

							public void write(byte[] data, int offset, int count) throws Exception
							{
								// Writing advances the position and grows the size only past the
								// current end; at position 40 with size 100, writing 10 bytes
								// moves to 50 and leaves the size at 100.
								if((position += (long) count) > size)
								{
									size = position;
								}
							}
						}, new WriteParams(fileType).setCodePage(Designer.getSettings().isUtf8() ? 65001 : 0));
					}
					finally
					{
						designer.endBusy();
					}
					// If the trial write reports a problem, an answer of 1 to confirm 38 returns 0
					// so the save is retried; any other answer continues.
					if(!writable && showConfirmDialog(getText(38), 0) == 1)
					{
						return 0;
					}
				}

				designer.beginBusy();
				try
				{
					// Types 101 and 102 are written as HTML through a FileWriter that is closed in
					// finally; the flag value depends on which of the two was chosen.
					if(fileType == 101 || fileType == 102)
					{
						HTMLWriter writer = new HTMLWriter();
						writer.setFlags(fileType == 101 ? 509 : 0);
						FileWriter fileWriter = new FileWriter(path);
						try
						{
							writer.write(getBookImpl(), fileWriter);
						}
						finally
						{
							fileWriter.close();
						}
					}
					else if(fileType == eFileTabbedText || fileType == eFileTabbedTextValuesOnly)
					{
						// Tab-separated text uses code page 65001, which is UTF-8, when the UTF-8
						// setting is on, and code page 0 otherwise.
						getBookImpl().write(getSheetImpl(), path,
							new WriteParams(fileType).setCodePage(Designer.getSettings().isUtf8() ? 65001 : 0));
					}
					else if(fileType == eFileUnicodeText || fileType == eFileUnicodeTextValuesOnly)
					{
						// Unicode text uses code page 1201 or 1200, big-endian or little-endian
						// UTF-16, according to the byte order setting.
						getBookImpl().write(getSheetImpl(), path,
							new WriteParams(fileType).setCodePage(Designer.getSettings().isSaveBigEndian() ? 1201 : 1200));
					}
					else
					{
						// Other formats reuse writeParams, so the password and read options carry
						// over. A special format can also write a side file with the extension
						// vtf.
						getBookImpl().write(getSheetImpl(), path, writeParams.setFileType(fileType));
						if(Designer.getSettings().isWriteVtf() && Designer.isSpecialFormat(fileType))
						{
							boolean showMessages = Designer.getSettings().isShowMessages();
							// Message display is turned off while the side file is written and
							// restored in finally, even if writing fails.
							Designer.getSettings().setShowMessages(false);
							try
							{
								FileOutputStream vtf = new FileOutputStream(PathUtil.replaceExtension(path, "vtf"));
								try
								{
									((BookModelImpl) getBookModel()).writeVTF(vtf, 5 + Designer.getSettings().getVtfVersion());
								}
								finally
								{
									vtf.close();
								}
							}
							finally
							{
								Designer.getSettings().setShowMessages(showMessages);
							}
						}
					}
					// Only after a successful write does the book take the new path, new read
					// results, a clean modified state and a recent-file entry.
					getBookImpl().setName(path);
					readResults = getBookImpl().getReadResults();
					designer.updateFrameTitles(this, true);
					unmarkModified();
					Designer.getSettings().addRecentFile(path, true);
					writeParams.setFileType(fileType);
					// A save to an unknown format leaves this false, so the next plain save goes
					// through the chooser again.
					fileFormatCompatible = Designer.isKnownFormat(fileType);
				}
				finally
				{
					designer.endBusy();
				}
				return 1;
			}
			catch(Throwable t)
			{
				designer.showErrorWithContext(resources.format(39, path), t);
				// A plain save in a known format returns -1 on failure so the caller's loop ends;
				// otherwise it returns 0 so the user can pick another file or type.
				return !saveAs && fileFormatCompatible ? -1 : 0;
			}
		}
		finally
		{
			setClosable(true);
		}
	}

	SelectionModel getSelection2()
	{
		return getView().getSelection();
	}

	int getSelectionCount()
	{
		return getSelection2().getRangeCount();
	}

	/**
	 * Hides or shows the rows, or the columns, of every selected range. Rows use the range's left
	 * and right values and columns its top and bottom, the same pairing used elsewhere in this
	 * class.
	 */
	void changeRowColVisibility(boolean rows, boolean hide) throws F1Exception
	{
		CellRange range;
		int i, n;

		n = getSelectionCount();
		for(i = 0; i < n; i++)
		{
			range = getSelectedRange(i);
			if(rows)
			{
				getAction2().setRowsHidden(range.getLeft(), range.getRight(), hide);
			}
			else
			{
				getAction2().setColsHidden(range.getTop(), range.getBottom(), hide);
			}
		}
	}

	SheetImpl getSheetImpl()
	{
		return (SheetImpl) getView().getSheet();
	}

	int showConfirm(String msg)
	{
		return showConfirmDialog(msg, 1);
	}

	int showConfirmDialog(String msg, int optionType)
	{
		beep2();
		book.childIsActive();
		int savLockCount = unwindLock();
		try
		{
			// optionType is passed through, and 3 is the message type; the lock is unwound while
			// the box is open.
			return MessageBox.showConfirmDialog(designer, msg, book.getApplicationName(), optionType, 3);
		}
		finally
		{
			rewindLock(savLockCount);
		}
	}

	/**
	 * Requires a single range. For n rows it passes levels 1 to n when expanding, or -1 to -n when
	 * collapsing; for example 3 rows give [1,2,3] or [-1,-2,-3].
	 */
	void setOutline(boolean expand) throws Throwable
	{
		checkSingleSelection();
		CellRange range = getSelectedRange(0);
		int n = range.getRight() - range.getLeft() + 1;
		int[] levels = new int[n];
		for(int i = 0; i < n; i++)
		{
			levels[i] = expand ? i + 1 : -(i + 1);
		}
		getSheetImpl().setOutlineLevels(range.getTop(), range.getLeft(), range.getBottom(), range.getRight(),
							 true, levels, n);
	}

	View getView()
	{
		return book.getSSView();
	}

	void throwError(short code) throws F1Exception
	{
		throw new F1Exception(code);
	}

	/**
	 * Clears lockGroup first so that a releaseLock2 during the unwound period has nothing stale to
	 * release; the returned count goes back into rewindLock.
	 */
	int unwindLock()
	{
		lockGroup = null;
		return book.unwindLock();

	}

	BookViewInfo getBookViewInfo2()
	{
		return getView().getBookViewInfo();
	}

	SheetViewInfo getSheetViewInfo2()
	{
		return getView().getSheetViewInfo();
	}

	/**
	 * Returns null when the designer keeps no undo history; callers ignore the result or pass it
	 * on as an optional undo.
	 */
	UndoAction newEditAction(int type, String text) throws F1Exception
	{
		UndoAction undo = null;
		if(designer.hasUndo())
		{
			undo = new UndoAction(getController2(), null, null, type, text);
			designer.addEdit(undo);
		}
		return undo;
	}

	UndoAction newObjectAction(int type, int resId, GRObject object) throws F1Exception
	{
		UndoAction undo = null;
		if(designer.hasUndo())
		{
			// Object undo entries take their label from resource resId and are bound to the given
			// object.
			undo = new UndoAction(getController2(), type, object, resources.getLabel(resId));
			designer.addEdit(undo);
		}
		return undo;
	}

	protected UndoAction newAction(int type, int resId) throws F1Exception
	{
		return newEditAction(type, resources.getLabel(resId));
	}

	void refreshReport()
	{
		// Does nothing in design mode; otherwise it reruns the data refresh under the lock and
		// then queues a status refresh.
		if(!getBookModel().isReportModeDesign())
		{
			acquireLock();
			try
			{
				refreshData(false);
			}
			catch(OutOfMemoryError e)
			{
				// Running out of memory is shown as error 3. Error 76 gets the fuller dialog,
				// which also shows getMessage.
				showErrorMessage(new F1Exception((short) 3));
			}
			catch(InvocationTargetException itex)
			{
				showErrorMessage(itex.getTargetException());
			}
			catch(F1Exception f1ex)
			{
				if(f1ex.getError() == 76)
				{
					showErrorDialog(f1ex);
				}
				else
				{
					showErrorMessage(f1ex);
				}
			}
			catch(Throwable ex)
			{
				showErrorMessage(ex);
			}
			finally
			{
				releaseLock2();
			}
			scheduleRefresh();
		}
	}

	/**
	 * Returns true at once for a known format. Otherwise it keeps saving until one save succeeds
	 * (true) or the user cancels (false).
	 */
	boolean confirmReportRun()
	{
		if(fileFormatCompatible)
		{
			return true;
		}

		for(; ;)
		{
			int answer = saveBook(false);
			if(answer == 1)
			{
				return true;
			}
			else if(answer == -1)
			{
				return false;
			}
		}
	}

	public boolean handleCommand(int id, int state, Component source)
	{
		// The lock is held for the whole dispatch, and dialogs unwind it as needed. Unknown ids
		// return false and queue no refresh.
		acquireLock();
		boolean handled = true;
		try
		{
			switch(id)
			{
				case 289:
					tryClose();
					break;

				case 290:
					// A plain save repeats while saveBook asks for another try; 291 does the same
					// with Save As.
					while(saveBook(false) == 0)
					{
					}
					break;

				case 291:
					while(saveBook(true) == 0)
					{
					}
					break;

				case 292:
					// Report deployment is started for the book's group before the deploy dialog
					// opens and ended after it closes.
					ReportDeployment.begin(book.getBook().getGroup());
					showDialogClass((deployReportDlgClass == null) ? (deployReportDlgClass = classForName("com.f1j.swing.data.DeployReportDlg")) : deployReportDlgClass);
					ReportDeployment.end();
					break;
				
				case 294:
					saveParametersFile((short) 5);
					break;

				case 295:
					saveParametersFile((short) 6);
					break;

				case 296:
					saveParametersFile((short) 7);
					break;

				case 297:
					showDialogClass((pageSetupDlgClass == null) ? (pageSetupDlgClass = classForName("com.f1j.swing.ss.PageSetupDlg")) : pageSetupDlgClass);
					break;

				case 299:
				{
					// Builds the print area from every non-empty range as a top-left:bottom-right
					// pair, with pairs separated by commas; no non-empty range gives an empty
					// string.
					TextBuffer buf = resetFormatBuffer();
					for(int i = 0; i < getSelection2().getRangeCount(); i++)
					{
						CellRange range = getSelectedRange(i);
						if(!range.isEmpty())
						{
							if(buf.length > 0)
							{
								buf.appendChar(',');
							}
							CellAddress.format(range.getTop(), range.getLeft(), true, true, buf);
							buf.appendChar(':');
							CellAddress.format(range.getBottom(), range.getRight(), true, true, buf);
						}
					}
					book.setPrintArea(buf.toString());
					break;
				}

				case 300:
					book.setPrintArea(null);
					break;

				case 302:
				{
					// Only ranges made of full rows or full columns, but not both, become print
					// titles.
					TextBuffer buf = resetFormatBuffer();
					for(int i = 0; i < getSelection2().getRangeCount(); i++)
					{
						CellRange range = getSelectedRange(i);
						boolean fullColumns = range.isFullColumns();
						boolean fullRows = range.isFullRows();
						if((fullColumns || fullRows) && fullColumns != fullRows)
						{
							if(buf.length > 0)
							{
								buf.appendChar(',');
							}
							CellAddress.format(range.getTop(), range.getLeft(), true, true, buf);
							buf.appendChar(':');
							CellAddress.format(range.getBottom(), range.getRight(), true, true, buf);
						}
					}
					book.setPrintTitles(buf.toString());
					break;
				}

				case 303:
					book.setPrintTitles(null);
					break;

				case 305:
					getBookModel().filePrint(true);
					break;

				case 311:
					newAction(304087048, id);
					book.editCut();
					break;

				case 312:
					book.editCopy();
					break;

				case 313:
					newAction(37748745, id);
					book.editPaste();
					break;

				case 314:
					showDialogClass((pasteSpecialDlgClass == null) ? (pasteSpecialDlgClass = classForName("com.f1j.swing.ss.PasteSpecialDlg")) : pasteSpecialDlgClass);
					break;

				case 315:
					// Starts format painting, or cancels it when it is already active.
					if(!getController2().isFormatPaintMode())
					{
						getController2().startFormatPaint();
					}
					else
					{
						getController2().cancelFormatPaint();
					}
					break;

				case 316:
					// Switches poly-edit mode between 1 and 0.
					getController2().setPolyEditMode(getController2().getPolyEditMode() == 1 ? (short) 0 : (short) 1);
					break;

				case 317:
				{
					GRObject obj;
					// Adds each selectable drawing object on the sheet to the current selection.
					obj = getSheetImpl().getFirstGRObject();
					while(obj != null)
					{
						if(obj.isSelectable())
						{
							getSelection2().addObject(obj);
						}
						obj = obj.getNextObject();
					}
					break;
				}

				case 319:
					newAction(335544330, id);
					getAction2().fillDown();
					break;

				case 320:
					newAction(335544331, id);
					getAction2().fillRight();
					break;

				case 322:
					// Commands 322, 323 and 324 clear with masks 3, 2 and 1; only mask 3 also
					// deletes selected objects.
					newAction(335544326, id);
					clearCells((short) 3);
					break;

				case 323:
					newAction(335544326, id);
					clearCells((short) 1);
					break;

				case 324:
					newAction(335544326, id);
					clearCells((short) 2);
					break;

				case 325:
					// With objects selected, delete removes them under an undo labelled with
					// resource 518; otherwise the delete dialog opens.
					if(hasObjectSelection)
					{
						newAction(35651609, 518);
						clearCells((short) 3);
					}
					else
					{
						showDialogClass((deleteDlgClass == null) ? (deleteDlgClass = classForName("com.f1j.swing.ss.DeleteDlg")) : deleteDlgClass);
					}
					break;

				case 326:
					// Deletes the selected sheet span after confirmation; for example sheets 2 to
					// 4 give a count of 3. The undo frame is updated before the delete.
					if(showConfirmDialog(getText(36), 0) == 0)
					{
						designer.updateUndoFrame((JInternalFrame) this);
						int[] sel = new int[2];
						getController2().getSingleSheetSelection(sel);
						getBookImpl().deleteSheets(sel[0], sel[1] - sel[0] + 1);
					}
					break;

				case 327:
					showDialogClass((findDlgClass == null) ? (findDlgClass = classForName("com.f1j.swing.ss.FindDlg")) : findDlgClass);
					break;

				case 328:
					showDialogClass((replaceDlgClass == null) ? (replaceDlgClass = classForName("com.f1j.swing.ss.ReplaceDlg")) : replaceDlgClass);
					break;

				case 329:
					showDialogClass((gotoDlgClass == null) ? (gotoDlgClass = classForName("com.f1j.swing.ss.GotoDlg")) : gotoDlgClass);
					break;

				case 331:
					// Sets the edit bar to the opposite of whether the formula bar is showing.
					getBookViewInfo2().setShowEditBar(!getBookViewInfo2().isShowFormulaBar());
					break;

				case 337:
					// Each zoom command records an undo and sets a fixed view scale; updateCommand
					// checks the one that matches.
					newAction(1073741853, 337);
					getBookModel().setViewScale(25);
					break;

				case 338:
					newAction(1073741853, 338);
					getBookModel().setViewScale(50);
					break;

				case 339:
					newAction(1073741853, 339);
					getBookModel().setViewScale(75);
					break;

				case 340:
					newAction(1073741853, 340);
					getBookModel().setViewScale(100);
					break;

				case 341:
					newAction(1073741853, 341);
					getBookModel().setViewScale(200);
					break;

				case 344:
					showDialogClass((insertDlgClass == null) ? (insertDlgClass = classForName("com.f1j.swing.ss.InsertDlg")) : insertDlgClass);
					break;

				case 345:
				{
					UndoAction editAction = newAction(71303181, id);
					CellRange range = getSelectedRange(0);
					// The shift code depends on the modifier keys: 3 with none, 35 with Control,
					// 19 with Control and Shift.
					getAction2().insertRange(range.getLeft(), range.getTop(), range.getRight(), range.getBottom(),
									  book.getAdapter().isControlDown() ?
										  (book.getAdapter().isShiftDown() ? (short) 19 : (short) 35) :
										  (short) 3,
									  editAction);
					break;
				}

				case 346:
				{
					UndoAction editAction = newAction(71303182, id);
					CellRange range = getSelectedRange(0);
					getAction2().insertRange(range.getLeft(), range.getTop(), range.getRight(), range.getBottom(),
									  book.getAdapter().isControlDown() ?
										  (book.getAdapter().isShiftDown() ? (short) 20 : (short) 36) :
										  (short) 4,
									  editAction);
					break;
				}

				case 347:
				{
					UndoAction editAction = newAction(536870927, id);
 					int[] sel = new int[2];
					getController2().getSingleSheetSelection(sel);
					// Inserts as many sheets as are selected, before the selection or after it
					// with Control held, then shows the sheet at the first selected index.
					getBookImpl().insertSheets(book.getAdapter().isControlDown() ? sel[1] + 1 : sel[0], sel[1] - sel[0] + 1);
					getView().setSheet(getBookImpl().getSheet(sel[0]));
					break;
				}

				case 348:
				{
					PageSetup pageSetup = getViewInfo();
					// An aligned selection removes the breaks at the active cell; otherwise breaks
					// are added only for a row or column above 0.
					if(isSelectionAligned())
					{
						pageSetup.getColBreaks().removeBreak(getActiveColumn());
						pageSetup.getRowBreaks().removeBreak(getActiveRow2());
						break;
					}
					if(getActiveRow2() > 0)
					{
						pageSetup.getRowBreaks().addBreak(getActiveRow2());
					}
					if(getActiveColumn() > 0)
					{
						pageSetup.getColBreaks().addBreak(getActiveColumn());
					}
					break;
				}

				case 349:
					showDialogClass((definedNameTabDlgClass == null) ? (definedNameTabDlgClass = classForName("com.f1j.swing.ss.DefinedNameTabDlg")) : definedNameTabDlgClass);
					break;

				case 350:
				case 476:
					showDialogClass((hyperlinkDlgClass == null) ? (hyperlinkDlgClass = classForName("com.f1j.swing.ss.HyperlinkDlg")) : hyperlinkDlgClass);
					break;

				case 351:
					// Each mode command switches between its mode and mode 0 through toggleMode.
					toggleMode((short) 5);
					break;

				case 352:
					toggleMode((short) 8);
					break;

				case 354:
					toggleMode((short) 4);
					break;

				case 355:
					toggleMode((short) 1);
					break;

				case 356:
					toggleMode((short) 3);
					break;

				case 357:
					toggleMode((short) 9);
					break;

				case 358:
					toggleMode((short) 2);
					break;

				case 360:
					toggleMode((short) 7);
					break;

				case 361:
					toggleMode((short) 102);
					break;

				case 362:
					toggleMode((short) 101);
					break;

				case 363:
					toggleMode((short) 104);
					break;

				case 364:
					toggleMode((short) 12);
					break;

				case 365:
					toggleMode((short) 6);
					break;

				case 366:
					toggleMode((short) 0);
					break;

				case 368:
					showDialogClass((formatCellsDlgClass == null) ? (formatCellsDlgClass = classForName("com.f1j.swing.ss.FormatCellsDlg")) : formatCellsDlgClass);
					break;

				case 370:
					showDialogClass((rowHeightDlgClass == null) ? (rowHeightDlgClass = classForName("com.f1j.swing.ss.RowHeightDlg")) : rowHeightDlgClass);
					break;

				case 371:
					newAction(83886082, id);
					changeRowColVisibility(true, true);
					break;

				case 372:
					newAction(83886082, id);
					changeRowColVisibility(true, false);
					break;

				case 373:
					showDialogClass((defRowHeightDlgClass == null) ? (defRowHeightDlgClass = classForName("com.f1j.swing.ss.DefRowHeightDlg")) : defRowHeightDlgClass);
					break;

				case 375:
					showDialogClass((colWidthDlgClass == null) ? (colWidthDlgClass = classForName("com.f1j.swing.ss.ColWidthDlg")) : colWidthDlgClass);
					break;

				case 376:
				{
					SheetImpl sheetImpl = getSheetImpl();
					newAction(75497475, id);
					int count = getSelectionCount();
					// For several ranges the auto-fit range is their union. Auto-fit is switched
					// off across the whole union, then on for each selected range, so gaps between
					// ranges are not auto-fitted.
					CellRange autoFitRange = new CellRange(getSelectedRange(0));
					boolean multiselOfColRanges = count > 1;
					if(multiselOfColRanges)
					{
						for(int k = 1; k < count; k++) 
						{
							autoFitRange.union(autoFitRange, getSelectedRange(k));
						}

						AutoFitScan scan = new AutoFitScan(sheetImpl, autoFitRange);

						if(scan.first())
						{
							do
							{
								scan.sheet.setAutoFit(false);
							}while(scan.next());
						}

						for(int k = 0; k < count; k++) 
						{
							CellRange r = getSelectedRange(k);
							AutoFitScan autoFitScan = new AutoFitScan(sheetImpl, r);

							if(autoFitScan.first())
							{
								do
								{
									autoFitScan.sheet.setAutoFit(true);
								}while(autoFitScan.next());
							}
						}
					}

					// The full-width flag holds when the range spans from 0 to 1073741823; the
					// last argument tells the view the request covers several ranges.
					getView().setColWidthAuto(sheetImpl,
											  autoFitRange.getLeft(),
											  autoFitRange.getTop(),
											  autoFitRange.getRight(),
											  autoFitRange.getBottom(),
											  autoFitRange.getLeft() == 0 && autoFitRange.getRight() == 1073741823,
											  multiselOfColRanges);
					break;
				}

				case 377:
					newAction(75497475, id);
					changeRowColVisibility(false, true);
					break;

				case 378:
					newAction(75497475, id);
					changeRowColVisibility(false, false);
					break;

				case 379:
					showDialogClass((defColWidthDlgClass == null) ? (defColWidthDlgClass = classForName("com.f1j.swing.ss.DefColWidthDlg")) : defColWidthDlgClass);
					break;

				case 381:
					showDialogClass((sheetVisibilityDlgClass == null) ? (sheetVisibilityDlgClass = classForName("com.f1j.swing.ss.SheetVisibilityDlg")) : sheetVisibilityDlgClass);
					break;

				case 382:
					showDialogClass((formatSheetDlgClass == null) ? (formatSheetDlgClass = classForName("com.f1j.swing.ss.FormatSheetDlg")) : formatSheetDlgClass);
					break;

				case 384:
					showDialogClass((formatObjectDlgClass == null) ? (formatObjectDlgClass = classForName("com.f1j.swing.ss.FormatObjectDlg")) : formatObjectDlgClass);
					break;

				case 385:
					getAction2().bringToFront();
					break;

				case 386:
					getAction2().sendToBack();
					break;

				case 387:
					groupObjects(id);
					break;

				case 388:
					ungroupObjects(id);
					break;

				case 389:
					showDialogClass((formatConditionalDlgClass == null) ? (formatConditionalDlgClass = classForName("com.f1j.swing.ss.FormatConditionalDlg")) : formatConditionalDlgClass);
					break;

				case 390:
					scrollToSelection();
					break;

				case 391:
					showDialogClass((defFontDlgClass == null) ? (defFontDlgClass = classForName("com.f1j.swing.ss.DefFontDlg")) : defFontDlgClass);
					break;

				case 393:
					// Marks every sheet dirty and recalculates; command 934 uses forceRecalc
					// instead.
					getBookImpl().markAllSheetsDirty();
					getBookImpl().recalc();
					break;

				case 395:
					// Passing true unregisters the protect dialog after it closes.
					showDialogAndRefresh(new ProtectSheetDlg(book), true);
					break;

				case 397:
					break;

				case 398:
					showDialogClass((optionsDlgClass == null) ? (optionsDlgClass = classForName("com.f1j.swing.ss.OptionsDlg")) : optionsDlgClass);
					break;

				case 401:
					// Without data-range undo, the frame's undo history is reset before the
					// control dialog opens.
					if(!designer.getGroup().isAllowDataRangeUndo())
					{
						designer.updateUndoFrame((JInternalFrame) this);
					}
					showDialog(new ControlContext(book));
					break;

				case 402:
				{
					DataManagerDlg manager = new DataManagerDlg(book);
					manager.setDefaultFilePath(Designer.getSettings().getDataPath());
					designer.updateUndoFrame((JInternalFrame) this);
					// The data manager's state is loaded from settings before it opens and stored
					// back afterwards.
					manager.state = Designer.getSettings().getDataManagerState();
					showDialog(manager);
					Designer.getSettings().setDataManagerState(manager.state);
					break;
				}

				case 403:
					// Records an undo when the group allows data-range undo, otherwise resets
					// undo. Design mode then runs the data refresh; a running report goes back to
					// report mode 1.
					if(designer.getGroup().isAllowDataRangeUndo())
					{
						newAction(536870944, id);
					}
					else
					{
						designer.updateUndoFrame((JInternalFrame) this);
					}

					if(getBookModel().isReportModeDesign())
					{
						refreshData(false);
					}
					else
					{
						getBookModel().setReportMode((short) 1);
					}
					break;

				case 404:
					// Refreshes with a fresh cache, which always shows the parameter prompt when
					// the book asks for one.
					refreshData(true);
					break;

				case 405:
					showDialogClass((chooseBandsDlgClass == null) ? (chooseBandsDlgClass = classForName("com.f1j.swing.data.ChooseBandsDlg")) : chooseBandsDlgClass);
					break;

				case 407:
					// The shift codes choose the axis and offset in applyFormatToRange; 412 and
					// 413 delete, the others insert.
					applyFormatToRange((short) 82, id, false, newAction(71303181, id));
					break;

				case 408:
					applyFormatToRange((short) 98, id, false, newAction(71303181, id));
					break;

				case 410:
					applyFormatToRange((short) 81, id, false, newAction(71303182, id));
					break;

				case 411:
					applyFormatToRange((short) 97, id, false, newAction(71303182, id));
					break;

				case 412:
					applyFormatToRange((short) 2, id, true, newAction(71303191, id));
					break;

				case 413:
					applyFormatToRange((short) 1, id, true, newAction(71303191, id));
					break;

				case 414:
					showDialogClass((parameterDlgClass == null) ? (parameterDlgClass = classForName("com.f1j.swing.data.ParameterDlg")) : parameterDlgClass);
					break;

				case 415:
				{
					// Writes the report definition of the range at the active cell to the file
					// chosen with resources 929 and 930; nothing happens outside a range.
					DataRange dr = getSheetImpl().getDataRangeCollection().find(getActiveRow2(), getActiveColumn());
					if(dr != null)
					{
						String fileName = chooseFile(929, 930);
						if(fileName != null)
						{
							FileOutputStream fos = new FileOutputStream(fileName);
							((ReportRange) dr).getDefinition().write(fos);
							fos.flush();
							fos.close();
						}
					}
					break;
				}

				case 416:
				{
					final DataRange range = getSheetImpl().getDataRangeCollection().find(getActiveRow2(), getActiveColumn());
					if(range != null)
					{
						String fileName = chooseFile(931, 932);
						if(fileName == null)
						{
							break;
						}
						// The adapter is switched to export mode for one query refresh run through
						// the query pool and switched back in finally, even if the refresh fails.
						final CellAdapter adapter = book.getDataSourceCollection().getAdapter();
						try
						{
							adapter.setExportFile(true, fileName);
							((BookImpl) book.getBook()).getQueryPool().execute(new DataSourceCollectionImplClosure()
							{
								public void run() throws Exception
								{
									range.getQuery().refresh(adapter);
								}
							});
						}
						finally
						{
							adapter.setExportFile(false, null);
						}
					}
					break;
				}

				case 417:
					showDialogClass((sortDlgClass == null) ? (sortDlgClass = classForName("com.f1j.swing.ss.SortDlg")) : sortDlgClass);
					break;

				case 419:
				case 420:
				case 421:
				{
					int dlevel;
					boolean expand;

					// Command 419 applies level +1 expanded, 420 applies -1 expanded, and 421
					// applies level 0 with expand false.
					if(id == 421)
					{
						dlevel = 0;
						expand = false;
					}
					else
					{
						dlevel = id == 419 ? 1 : -1;
						expand = true;
					}

					// Only full-row or full-column ranges of the view state change outline levels;
					// a range that is both gets row and column levels.
					NameExpression sel = getSheetViewInfo2().getViewState();

					for(int i = 0; i < sel.size(); i++)
					{
						CellRange r = sel.getRange(i);

						if(r.isFullRows())
						{
							getSheetImpl().setRowOutlineLevel(r.getLeft(), r.getRight(), dlevel, expand);
						}

						if(r.isFullColumns())
						{
							getSheetImpl().setColOutlineLevel(r.getTop(), r.getBottom(), dlevel, expand);
						}
					}
					break;
				}

				case 422:
					showDialogClass((outlineOptionsDlgClass == null) ? (outlineOptionsDlgClass = classForName("com.f1j.swing.ss.OutlineOptionsDlg")) : outlineOptionsDlgClass);
					break;

				case 477:
				{
					int row = book.getActiveRow();
					int col = book.getActiveCol();
					String text = null;
					int type = -1;
					// If reading the link fails, the view is still asked to follow it with null
					// text and type -1.
					try
					{
						text = getSheetImpl().getHyperlinkText(row, col);
						type = getSheetImpl().getHyperlinkType(row, col);
					}
					catch(Exception ex)
					{
					}
					getView().followHyperlink(row, col, text, type);
					break;
				}

				case 478:
				{
					// Removes hyperlinks from the active cell only.
					newAction(71303199, id);
					int row = book.getActiveRow();
					int col = book.getActiveCol();
					getSheetImpl().removeHyperlinks(row, col, row, col);
					break;
				}

				case 490:
					getBookModel().filePrint(false);
					break;

				case 491:
					newAction(301989900, id);
					setOutline(true);
					break;

				case 492:
					newAction(301989900, id);
					setOutline(false);
					break;

				case 493:
				{
					// Works like 403 but reads the combo box: index 0 runs the data refresh from
					// design mode, and index 1 returns a running report to mode 1.
					if(designer.getGroup().isAllowDataRangeUndo())
					{
						newAction(536870944, id);
					}
					else
					{
						designer.updateUndoFrame((JInternalFrame) this);
					}
					JComboBox cbo = source instanceof ToolComboBox ? (ToolComboBox) source : null;
					if(cbo != null)
					{
						switch(cbo.getSelectedIndex())
						{
							case 0:
								if(getBookModel().isReportModeDesign())
								{
									refreshData(false);
								}
								break;

							case 1:
								if(!getBookModel().isReportModeDesign())
								{
									getBookModel().setReportMode((short) 1);
								}
								break;

							default:
								break;
						}
					}
					break;
				}

				case 494:
					ReportDeployment.begin(book.getBook().getGroup());
					showDialogClass((deployReportDlgClass == null) ? (deployReportDlgClass = classForName("com.f1j.swing.data.DeployReportDlg")) : deployReportDlgClass);
					ReportDeployment.end();
					break;

				case 495:
				case 501:
				case 502:
				case 507:
				case 508:
				case 510:
				case 511:
				case 512:
				{
					// These commands only open popups, and only when the source is a toggle
					// button.
					if(source instanceof JToggleButton)
					{
						showToggleMenu(id, (JToggleButton) source);
					}
					break;
				}

				case 496:
				case 497:
				case 498:
				case 499:
				case 500:
				case 503:
				case 504:
				case 505:
				case 506:
				{
					// Font commands change the in-cell edit format when one exists, otherwise the
					// cell format; alignment and merge always change the cell format.
					CellFormat fmt = newCellFormat();

					Format eFmt = ((Controller)getView().getController()).getEditFormat();
					if(eFmt == null)
					{
						eFmt = fmt;
					}
					
					switch(id)
					{
						case 496:
							if(source instanceof ToolComboBox)
							{
								ToolComboBox box = (ToolComboBox) source;
								String name = box.getEditorText();
								if(name != null)
								{
									eFmt.setFontName(name);
								}
								// Focus returns to the book while the combo box suppresses its own
								// events, so the focus change does not fire another command.
								box.enterSuppress();
								book.requestFocus();
								box.exitSuppress();
							}
							break;

						case 497:
							if(source instanceof ToolComboBox)
							{
								ToolComboBox box = (ToolComboBox) source;
								String text = box.getEditorText();
								if(text != null)
								{
									int size;
									try
									{
										// Only sizes from 1 to 409 are applied. For example, "12"
										// sets 12, while "abc" becomes 0 and "500" is out of
										// range, so both are ignored.
										size = Integer.parseInt("" + text);
									}
									catch(NumberFormatException ex)
									{
										size = 0;
									}
									if(size >= 1 && size <= 409)
									{
										eFmt.setFontSizeInPoints(size);
									}
								}
								box.enterSuppress();
								book.requestFocus();
								box.exitSuppress();
							}
							break;

						case 498:
							// The toggles invert the snapshot from run(), which updateCommand
							// refreshes first when a refresh is pending.
							eFmt.setFontBold(!fontBold);
							break;

						case 499:
							eFmt.setFontItalic(!fontItalic);
							break;

						case 500:
							eFmt.setFontUnderline(!fontUnderline);
							break;

						case 503:
							// Pressing the active alignment again resets it to 0; the same holds
							// for alignments 2 and 3.
							fmt.setHorizontalAlignment(horizontalAlign == 1 ? (short) 0 : (short) 1);
							break;

						case 504:
							fmt.setHorizontalAlignment(horizontalAlign == 2 ? (short) 0 : (short) 2);
							break;

						case 505:
							fmt.setHorizontalAlignment(horizontalAlign == 3 ? (short) 0 : (short) 3);
							break;

						case 506:
							// If merging would lose data and the user does not answer 0, the
							// method returns early with only a refresh; finally still releases the
							// lock.
							fmt.setMergeCells( !mergeCells );
							// ask before merging loses data
							if( fmt.wouldMergedCellsLoseData(getAction2()) && showConfirmDialog(getText(527), 0) != 0 )
							{
								scheduleRefresh();
								return true;
							}
							break;

						default:
							break;
					}

					// Identity tells the two targets apart: cell formats are applied under an
					// undo, and edit formats go back to the controller.
					if( eFmt == fmt )
					{
						newAction(335544327, id);
						fmt.setCellFormats(getAction2());
					}
					else
					{
						((Controller)getView().getController()).setEditFormat(eFmt);
					}
					break;
				}

				case 509:
				{
					try
					{
						BasicLocaleInfo basicLocaleInfo = designer.getGroup().getBasicLocaleInfo();
						// Clones the locale's currency settings with a euro symbol and two
						// decimals, placing the symbol on the side the locale's currency uses.
						BasicLocaleInfo cloneLocale = basicLocaleInfo.cloneCurrency(new CellReference(designer.getGroup(), "\u20ac"), 2,
							true, true,
							basicLocaleInfo.m_currencySymbolOnRight[0] ? 1 : 2);
						// Builds four sections separated by semicolons: positive, negative, zero
						// shown as a dash, and text with the accounting alignment padding.
						TextBuffer myBuf = new TextBuffer(cloneLocale.getPosPrefix(true, true));
						myBuf.appendString("#,##0.00");
						myBuf.append(cloneLocale.getPosSuffix(true, true));
						myBuf.appendChar(';');
						myBuf.append(cloneLocale.getNegPrefix(true, true));
						myBuf.appendString("#,##0.00");
						myBuf.append(cloneLocale.getNegSuffix(true, true));
						myBuf.appendChar(';');
						myBuf.append(cloneLocale.getPosPrefix(true, true));
						myBuf.appendString("\\-??");
						myBuf.append(cloneLocale.getPosSuffix(true, true));
						myBuf.appendChar(';');
						myBuf.append(cloneLocale.getAccountingAlignPrefix());
						myBuf.appendChar('@');
						myBuf.append(cloneLocale.getAccountingAlignSuffix());

						BasicLocaleInfo basicLocaleInfos = designer.getGroup().getBasicLocaleInfo(1610612736);
						CellFormat cellFmt = newCellFormat();
						// The pattern is parsed with a second locale info from the group and
						// applied under an undo labelled with resource 517.
						cellFmt.parseValueFormat(myBuf.toString(), basicLocaleInfos);
						newEditAction(335544327, getText(517));
						cellFmt.setCellFormats(getAction2());
					}
					catch(Throwable t1)
					{
						showErrorMessage(t1);
					}
					break;
				}

				case 520:
					newAction(34078740, id);
					// Switches between showing formulas and showing values for the whole
					// component.
					getJBook().setShowFormulas(!getJBook().isShowFormulas());
					break;

				case 934:
					getBookImpl().markAllSheetsDirty();
					getBookImpl().forceRecalc();
					break;

				default:
					handled = false;
					break;
			}
		}
		catch(OutOfMemoryError e)
		{
			showErrorMessage(new F1Exception((short) 3));
		}
		catch(InvocationTargetException itex)
		{
			showErrorMessage(itex.getTargetException());
		}
		catch(F1Exception f1ex)
		{
			// Errors 76 and 85 get the fuller dialog; other library errors show only the localized
			// message.
			if(f1ex.getError() != 76 && f1ex.getError() != 85)
			{
				showErrorMessage(f1ex);
			}
			else
			{
				showErrorDialog(f1ex);
			}
		}
		catch(Throwable ex)
		{
			showErrorMessage(ex);
		}
		finally
		{
			releaseLock2();
		}

		if(handled)
		{
			scheduleRefresh();
		}
		return handled;
	}

	private boolean hasActiveReportRange()
	{
		// Uses the BookImpl lock directly, not acquireLock, so it does not touch lockGroup during
		// a status query.
		getBookImpl().getLock();
		try
		{
			if(getBookImpl().isReportModeDesign() && getBookImpl().getDataSourceCollection() != null)
			{
				DataRangeCollection drc = getSheetImpl().getDataRangeCollection();
				if(drc != null)
				{
					DataRange dr = drc.find(getActiveRow2(), getActiveColumn());
					// True only in design mode, inside a report range that allows choosing bands.
					return dr != null && dr.isReportRange() && ((ReportRange) dr).canChooseBands();
				}
			}
			return false;
		}
		finally
		{
			getBookImpl().releaseLock();
		}
	}

	private boolean hasReportCallbackText()
	{
		getBookImpl().getLock();
		try
		{
			String reportCallback = getBookImpl().getReportCallback();
			// A callback made only of whitespace counts as missing.
			return reportCallback != null && reportCallback.trim().length() > 0;
		}
		finally
		{
			getBookImpl().releaseLock();
		}
	}

	private boolean hasReportRanges()
	{
		getBookImpl().getLock();
		try
		{
			int count = getBookImpl().getSheetCount();
			for(int i = 0; i < count; i++)
			{
				DataRangeCollection drc = getBookImpl().getSheet(i).getDataRangeCollection();
				if(drc != null)
				{
					DataRange[] ranges = drc.get();
					if(ranges != null)
					{
						for(int k = 0; k < ranges.length; k++)
						{
							// Scans every sheet; the first data range of type 0 makes the result
							// true.
							if(ranges[k].getType() == 0)
							{
								return true;
							}
						}
					}
				}
			}
			return false;
		}
		finally
		{
			getBookImpl().releaseLock();
		}
	}

	// true when every parameter of the uncached JDBC queries has a value
	private boolean areParametersSet()
	{
		// Only uncached queries of type 0 are checked, and they are cast to JdbcQuery. For
		// example, one such query with a parameter set to "" returns false.
		DataSourceCollection dsc = getBookImpl().getDataSourceCollection();
		if(dsc != null)
		{
			Source[] sources = dsc.get();
			if(sources != null)
			{
				for(int i = 0; i < sources.length; i++)
				{
					DataQueryCollection dqc = sources[i].getDataQueryCollection();
					if(dqc != null)
					{
						DataQuery[] queries = dqc.get();
						if(queries != null)
						{
							for(int k = 0; k < queries.length; k++)
							{
								if(queries[k].getType() == 0 && !queries[k].isCached())
								{
									DatabaseQueryParameter[] parameters = ((JdbcQuery) queries[k]).getParameterCollection().get();
									if(parameters != null)
									{
										for(int p = 0; p < parameters.length; p++)
										{
											String value = parameters[p].getValue();
											if(value == null || value.length() < 1)
											{
												return false;
											}
										}
									}
								}
							}
						}
					}
				}
				return true;
			}
		}
		// With no data source collection or no sources, the parameters count as set.
		return true;
	}

	void refreshData(boolean initCache) throws Exception
	{
		try
		{
			designer.beginBusy();
			DataSourceCollection dsc = getBookImpl().getDataSourceCollection();
			if(dsc == null)
			{
				return;
			}
			boolean parametersSet;
			if(initCache)
			{
				dsc.initCaching();
				parametersSet = false;
			}
			else
			{
				parametersSet = areParametersSet();
			}
			dsc.refreshParameters();
			// A cancelled parameter prompt returns before the report mode changes, so the book
			// stays in design mode.
			if(!parametersSet && getBookImpl().getPromptForReportParameters())
			{
				ParameterPromptDlg dlg = new ParameterPromptDlg(book);
				showDialog(dlg);
				if(dlg.wasCanceled())
				{
					return;
				}
			}
			// Report mode 0 is set first, the old messages are cleared, and the refresh runs
			// inside a callback bracket with caching from settings, which is switched off again
			// afterwards.
			getBookModel().setReportMode((short) 0);
			clearMessages();
			getBookModel().startCallback(null);
			dsc.setCaching(Designer.getSettings().isCacheData());
			dsc.refresh();
			dsc.setCaching(false);
			getBookModel().endCallback(null);
		}
		finally
		{
			// endBusy runs in finally and matches the beginBusy at the top, including on the early
			// returns.
			designer.endBusy();
		}
	}

	private boolean hasSelectableObjects()
	{
		// True when any drawing object on the current sheet can be selected; gates
		// select-all-objects.
		for(GRObject obj = getView().getSheet().getFirstGRObject(); obj != null; obj = obj.getNextObject())
		{
			if(obj.isSelectable())
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Updates a tool or menu item of the designer from this window's command state.
	 */
	public boolean updateTool(ToolSpec spec, Component component)
	{
		// Copies the tool spec into a command state, updates it, and copies the result back;
		// unknown ids leave it untouched and return false.
		CommandState state = new CommandState(spec);
		boolean handled = updateCommand(state, component);
		state.copyTo(spec);
		return handled;
	}

	public boolean updateCommand(CommandState state, Component component)
	{
		// Takes the snapshot now if one is pending, so tool state never lags behind the last
		// change.
		if(refreshPending)
		{
			run();
		}
		boolean handled = true;
		switch(state.id)
		{
			case 289:
			case 290:
			case 292:
			case 294:
			case 295:
			case 296:
			case 494:
				// These commands pick their label from the two texts by alternateMode and then
				// fall through to the shared canEdit rule.
				if(state.texts != null)
				{
					state.text = state.texts[alternateMode ? 1 : 0];
				}
				// fall through
			case 291:
			case 305:
			case 490:
				state.enabled = canEdit;
				break;

			case 297:
			case 299:
			case 300:
			case 302:
			case 303:
				state.enabled = canEdit && !chartSheet && !reportRunning;
				break;

			case 311:
			{
				boolean objects = hasObjectSelection && !chartSheet;
				state.enabled = (hasSelection || objects) && unprotected && canEdit;
				break;
			}

			case 312:
				state.enabled = (hasSelection || hasObjectSelection) && canEdit;
				break;

			case 313:
				// The clipboard checks read the controller, so they run under the lock.
				acquireLock();
				state.enabled = !chartSheet && ClipboardData.canPaste(getController2()) && canEdit;
				releaseLock2();
				break;

			case 314:
				acquireLock();
				state.enabled = !chartSheet && ClipboardData.canPasteInternal(getController2()) && canEdit;
				releaseLock2();
				break;

			case 315:
				state.enabled = singleCell && sheetUnprotected && canEdit;
				state.checked = getController2().isFormatPaintMode();
				break;

			case 316:
				state.enabled = hasChartSelection && canEdit;
				state.checked = hasChartSelection && getController2().getPolyEditMode() == 1;
				break;

			case 317:
				// Select-all-objects needs an unprotected sheet and at least one selectable
				// object.
				state.enabled = sheetUnprotected && hasSelectableObjects() && canEdit;
				break;

			case 319:
			case 320:
			case 344:
			case 345:
			case 346:
			case 417:
			case 491:
			case 492:
				state.enabled = sheetUnprotected && singleCell && canEdit && !editing;
				break;

			case 322:
				state.enabled = hasSelection && sheetUnprotected && canEdit;
				break;

			case 323:
			case 324:
			case 328:
			case 349:
			case 370:
			case 371:
			case 372:
			case 414:
				state.enabled = hasSelection && sheetUnprotected && canEdit && !editing;
				break;

			case 325:
			{
				boolean objects = hasObjectSelection && !chartSheet;
				state.enabled = sheetUnprotected && (singleCell || objects) && canEdit;
				if(state.texts != null)
				{
					state.text = state.texts[objects ? 1 : 0];
				}
				break;
			}

			case 326:
				// Deleting sheets needs more than one sheet in the book and exactly one selected.
				state.enabled = sheetCount > 1 && visibleSheetCount == 1 && canEdit;
				break;

			case 327:
				state.enabled = hasSelection && canEdit;
				break;

			case 329:
				state.enabled = canEdit && !chartSheet;
				break;

			case 331:
				acquireLock();
				state.enabled = canEdit;
				state.checked = getBookViewInfo2().isShowFormulaBar();
				releaseLock2();
				break;

			case 337:
				state.enabled = canZoom;
				state.checked = viewScale == 25;
				break;

			case 338:
				state.enabled = canZoom;
				state.checked = viewScale == 50;
				break;

			case 339:
				state.enabled = canZoom;
				state.checked = viewScale == 75;
				break;

			case 340:
				state.enabled = canZoom;
				state.checked = viewScale == 100;
				break;

			case 341:
				state.enabled = canZoom;
				state.checked = viewScale == 200;
				break;

			case 347:
			case 393:
			case 934:
				state.enabled = canEdit && !editing;
				break;

			case 348:
				// The label comes from isSelectionAligned, which is read under the lock.
				state.enabled = singleCell && canEdit && !editing && !reportRunning;
				if(state.texts != null)
				{
					acquireLock();
					state.text = state.texts[isSelectionAligned() ? 1 : 0];
					releaseLock2();
				}
				break;

			case 350:
				state.enabled = hasSelection && singleCell && sheetUnprotected && canEdit && !editing;
				break;

			case 351:
				state.enabled = singleSheetEditable && hasSelection;
				state.checked = viewMode == 5;
				break;

			case 352:
				state.enabled = singleSheetEditable;
				state.checked = viewMode == 8;
				break;

			case 354:
				state.enabled = singleSheetEditable;
				state.checked = viewMode == 4;
				break;

			case 355:
				state.enabled = singleSheetEditable;
				state.checked = viewMode == 1;
				break;

			case 356:
				state.enabled = singleSheetEditable;
				state.checked = viewMode == 3;
				break;

			case 357:
				// Mode 9 stays enabled when editing is off, so the user can leave it.
				state.enabled = singleSheetEditable || !canEdit;
				state.checked = viewMode == 9;
				break;

			case 358:
				state.enabled = singleSheetEditable;
				state.checked = viewMode == 2;
				break;

			case 360:
				state.enabled = singleSheetEditable;
				state.checked = viewMode == 7;
				break;

			case 361:
				state.enabled = singleSheetEditable;
				state.checked = viewMode == 102;
				break;

			case 362:
				state.enabled = singleSheetEditable;
				state.checked = viewMode == 101;
				break;

			case 363:
				state.enabled = singleSheetEditable;
				state.checked = viewMode == 104;
				break;

			case 364:
				state.enabled = singleSheetEditable;
				state.checked = viewMode == 12;
				break;

			case 365:
				state.enabled = singleSheetEditable;
				state.checked = viewMode == 6;
				break;

			case 366:
				state.enabled = viewMode != 0;
				break;

			case 368:
				// With a cell or graphic selection that may be formatted, the format dialog
				// follows canEdit; otherwise it follows canEditFormat.
				state.enabled = canFormat ? canEdit : canEditFormat;
				break;

			case 373:
			case 382:
			case 520:
				state.enabled = sheetUnprotected && canEdit && !chartSheet;
				break;

			case 375:
			case 376:
			case 377:
			case 378:
				// Column width commands need bit 8 to survive the AND across all selected sheets.
				state.enabled = hasSelection && (sheetFlags & 8) == 8 && canEdit && !editing;
				break;

			case 379:
				state.enabled = (sheetFlags & 8) == 8 && canEdit && !chartSheet;
				break;

			case 381:
				state.enabled = sheetCount > 1 && canEdit;
				break;

			case 384:
				state.enabled = sheetUnprotected && singleObjectSelection && canEdit;
				break;

			case 385:
			case 386:
				state.enabled = singleObjectSelection && canEdit;
				break;

			case 387:
				acquireLock();
				state.enabled = hasMultipleObjects() && canEdit;
				releaseLock2();
				break;

			case 388:
				acquireLock();
				state.enabled = hasChartObject() && canEdit;
				releaseLock2();
				break;

			case 389:
				state.enabled = canFormatSelection && canEdit;
				break;

			case 390:
				// Freezing needs the active cell below or right of the scroll origin; the label
				// shows which of freeze or unfreeze would apply.
				state.enabled = singleCell && canEdit && (activeRow > topRow || activeCol > leftCol);
				if(state.texts != null)
				{
					acquireLock();
					SheetViewInfo sheetViewInfo = getView().getSheetViewInfo();
					state.text = state.texts[sheetViewInfo.getFreezeRows() == 0 && sheetViewInfo.getFreezeCols() == 0 ? 0 : 1];
					releaseLock2();
				}
				break;

			case 391:
			case 398:
				state.enabled = sheetUnprotected && canEdit;
				break;

			case 395:
				state.enabled = visibleSheetCount == 1 && !reportRunning;
				state.text = state.texts[sheetUnprotected ? 0 : 1];
				break;

			case 397:
				state.visible = false;
				break;

			case 401:
				state.enabled = sheetUnprotected && singleCell && !hasActiveRange && canEdit && !chartSheet;
				break;

			case 402:
				state.enabled = canEdit && sheetUnprotected;
				break;

			case 403:
			{
				boolean designMode = !reportRunning;
				// Data refresh is enabled in design mode on an unprotected sheet when the book has
				// report ranges, or at any time while a report is running.
				state.enabled = canEdit && (sheetUnprotected && hasReportRanges() || reportRunning);
				state.icon = designMode ? designer.dataIcon : designer.altDataIcon;
				if(state.texts != null)
				{
					state.text = state.texts[designMode ? 0 : 1];
				}
				break;
			}

			case 404:
				state.enabled = canEdit && (sheetUnprotected || reportRunning) && (hasDataRanges || hasReportCallback);
				break;

			case 405:
				state.enabled = (hasDataRanges || hasRangeSource) && canEdit && sheetUnprotected && !reportRunning && hasActiveReportRange();
				break;

			case 407:
			case 408:
			case 410:
			case 411:
			case 412:
			case 413:
				// Range insert and delete need a single cell inside an active report range whose
				// source refreshes in the background, outside any in-cell edit.
				state.enabled = hasRangeSource && canEdit && sheetUnprotected && singleCell && !editing && !reportRunning && hasActiveReportRange();
				break;

			case 415:
				state.enabled = (hasDataRanges || hasRangeSource) && canEdit && !reportRunning && hasActiveReportRange();
				break;

			case 416:
				state.enabled = hasRangeSource && canEdit;
				break;

			case 419:
			case 420:
			case 421:
				state.enabled = (anyRowSelected || anyColSelected) && canEdit && sheetUnprotected;
				break;

			case 422:
				state.enabled = canEdit && sheetUnprotected;
				break;

			case 435:
				state.visible = state.enabled = alternateMode;
				break;

			case 436:
			case 438:
			case 439:
				state.enabled = alternateMode && canEdit;
				break;

			case 493:
			{
				// The combo box is filled once from the shared labels; index 0 shows while a
				// report runs and index 1 in design mode.
				ToolComboBox box = component instanceof ToolComboBox ? (ToolComboBox) component : null;
				if(box != null && box.getItemCount() == 0)
				{
					if(dataTypeNames == null)
					{
						dataTypeNames = DialogBuilder.splitItems(getText(519));
					}
					for(int i = 0; i < dataTypeNames.length; i++)
					{
						box.addItem(dataTypeNames[i]);
					}
				}
				state.enabled = canEdit && (sheetUnprotected && hasReportRanges() || reportRunning);
				state.selectedIndex = reportRunning ? 0 : 1;
				state.text = dataTypeNames[state.selectedIndex];
				break;
			}

			case 495:
				state.enabled = (hasDataRanges || hasRangeSource) && canEdit && sheetUnprotected && !reportRunning && hasReportRange();
				break;

			case 496:
			{
				ToolComboBox box = component instanceof ToolComboBox ? (ToolComboBox) component : null;
				state.enabled = canEditFormat && canEdit;
				if(state.enabled && box != null)
				{
					// When the font is not in the list, index -2 tells the combo box to show the
					// text instead; a disabled tool gets -1.
					state.selectedIndex = box.indexOfItem(fontName);
					if(state.selectedIndex < 0)
					{
						state.text = fontName == null ? "" : fontName;
						state.selectedIndex = -2;
					}
				}
				else
				{
					state.selectedIndex = -1;
				}
				break;
			}

			case 497:
			{
				ToolComboBox box = component instanceof ToolComboBox ? (ToolComboBox) component : null;
				state.enabled = canEditFormat && canEdit;
				if(state.enabled && box != null)
				{
					state.selectedIndex = box.indexOfItem(fontSize);
					if(state.selectedIndex < 0)
					{
						state.text = fontSize == null ? "" : fontSize;
						state.selectedIndex = -2;
					}
				}
				else
				{
					state.selectedIndex = -1;
				}
				break;
			}

			case 498:
				state.enabled = canEditFormat && canEdit;
				state.checked = fontBold;
				break;

			case 499:
				state.enabled = canEditFormat && canEdit;
				state.checked = fontItalic;
				break;

			case 500:
				state.enabled = canEditFormat && canEdit;
				state.checked = fontUnderline;
				break;

			case 501:
				state.enabled = canEditFormat && canEdit;
				break;

			case 502:
				state.enabled = canFormat && canEdit;
				break;

			case 503:
				state.enabled = canFormat && canEdit;
				state.checked = horizontalAlign == 1;
				break;

			case 504:
				state.enabled = canFormat && canEdit;
				state.checked = horizontalAlign == 2;
				break;

			case 505:
				state.enabled = canFormat && canEdit;
				state.checked = horizontalAlign == 3;
				break;

			case 506:
				state.enabled = canMerge && unprotected && hasSelection && canEdit;
				state.checked = mergeCells;
				break;

			case 507:
			case 508:
			case 509:
			case 510:
			case 511:
			case 512:
				// Value format popups and the euro format need an unprotected selection.
				state.enabled = unprotected && hasSelection && canEdit;
				break;

			case 933:
				state.enabled = true;
				break;

			default:
				handled = false;
				break;
		}
		return handled;
	}

	public void commandStarted(int id)
	{
	}

	public int commandState(int id)
	{
		return 0;
	}

	public void commandFinished(int id)
	{
		// Returns activity to the book after each command unless the frame is already closed.
		if(book != null)
		{
			book.childIsActive();
		}
	}

	/**
	 * A workbook window adds no key bindings of its own to the designer's.
	 */
	public KeyBinding getKeyBinding()
	{
		// Returns null.
		return null;
	}

	public ToolSpec getDeleteTool()
	{
		// Picks the object or cell delete tool from the last snapshot, or none when the book does
		// not allow deleting.
		return book.isAllowDelete() ? (hasObjectSelection ? designer.deleteObjectsTool : designer.deleteCellsTool) : null;
	}

	public void handleError(CodeMessage message)
	{
		// Every message is kept. When the window list is closed, messages with a code above 2 open
		// it if showing messages is enabled.
		notes.addElement(message);
		if(designer.getWindowListDialog() != null)
		{
			designer.getWindowListDialog().appendMessage(message);
		}
		else if(Designer.getSettings().isShowMessages() && message.getCode() > 2)
		{
			designer.showWindowList(this);
			designer.getWindowListDialog().setMessages(notes);
		}
	}

	public void setMessages(Vector messages)
	{
		// Replaces the message vector; later messages are appended to this same vector.
		this.notes = messages;
		if(hasSevereMessages() && Designer.getSettings().isShowMessages())
		{
			designer.showWindowList(this);
			designer.getWindowListDialog().setMessages(this.notes);
		}
	}

	private boolean hasSevereMessages()
	{
		if(notes == null)
		{
			return false;
		}
		for(int i = 0; i < notes.size(); i++)
		{
			// Any message with a code above 2 counts as severe.
			if(((CodeMessage) notes.elementAt(i)).getCode() > 2)
			{
				return true;
			}
		}
		return false;
	}

	public void clearMessages()
	{
		// Empties the current vector in place and pushes the empty list to the window list if it
		// is open.
		notes.removeAllElements();
		if(designer.getWindowListDialog() != null)
		{
			designer.getWindowListDialog().setMessages(notes);
		}
	}

	// inserts (delete == false) or deletes cells inside the report range at the selection
	private void applyFormatToRange(short shift, int id, boolean delete, UndoAction undo) throws F1Exception
	{
		// Finds the report range at the selection and widens the change to its full extent on the
		// other axis. The bits in 0x70 carry the direction, and the low bits choose rows (2) or
		// columns.
		CellRange range = getSelectedRange(0);
		CellRange reportRange = ((ReportRange) getSheetImpl().getDataRangeCollection().find(range.getLeft(), range.getTop())).getDefinition().getReportRange().getRange();
		short direction = (short) (shift & 0x70);
		if((short) (shift & ~0x70) == 2)
		{
			int top = range.getLeft();
			int bottom = range.getRight();
			// Direction bit 0x20 moves the span one step further. For example, shift 98 (0x62)
			// takes the row branch with an offset of 1, while shift 82 (0x52) takes it with no
			// offset.
			if((direction & 0x20) > 0)
			{
				top++;
				bottom++;
			}
			if(delete)
			{
				getAction2().deleteRange(top, reportRange.getTop(), bottom, reportRange.getBottom(), shift, undo);
			}
			else
			{
				getAction2().insertRange(top, reportRange.getTop(), bottom, reportRange.getBottom(), shift, undo);
			}
		}
		else
		{
			// Any base other than 2 takes the column branch; for example shift 97 (0x61) moves the
			// column span by one and shift 81 (0x51) does not.
			int left = range.getTop();
			int right = range.getBottom();
			if((direction & 0x20) > 0)
			{
				left++;
				right++;
			}
			if(delete)
			{
				getAction2().deleteRange(reportRange.getLeft(), left, reportRange.getRight(), right, shift, undo);
			}
			else
			{
				getAction2().insertRange(reportRange.getLeft(), left, reportRange.getRight(), right, shift, undo);
			}
		}
	}

	// ListSelectionListener implementation

	public void valueChanged(ListSelectionEvent e)
	{
		// A choice from the field list closes the popup and inserts the bracketed name. Outside
		// in-cell editing the active cell becomes the formula "=[name]" under an undo; during
		// editing the text is inserted at the editor.
		if(e.getSource() == fontListPopup || e.getSource() == fontListPopup.getList())
		{
			String name = "[" + fontListPopup.getSelectedItem() + "]";
			popupMenu.setVisible(false);

			acquireLock();
			try
			{
				if(((Controller)getView().getController()).getEditFormat() == null) 
				{
					newEditAction(4194304, getText(495));
					book.clearRange(activeRow, activeCol, activeRow, activeCol, (short) 2);
					book.setEntry("=" + name);
				}
				else
				{
					((Controller)getView().getController()).insertString(name);
				}
				designer.scheduleRun();
			}
			catch(Throwable t)
			{
				showErrorMessage(t);
			}
			finally
			{
				releaseLock2();
			}
		}
	}

	private String chooseFile(int titleID, int filters)
	{
		// Shows a save chooser for an export and returns the chosen path, or null when the user
		// cancels.
		FileChooser chooser = new FileChooser(resources, null, 1);

		if(titleID > 0)
		{
			chooser.setDialogTitle(resources.getString(titleID));
		}

		chooser.setCurrentDirectory(designer.getCurrentDir());

		String name = getBookName();
		if(name != null)
		{
			// A blank book name counts as no name, and the name is cut at its last dot.
			name = name.trim();
			if(name.length() < 1)
				name = null;
		}
		int i = name == null ? -1 : name.lastIndexOf('.');
		if(i >= 0)
		{
			name = name.substring(0, i);
		}

		if(filters > 0)
		{
			// extension and description pairs
			String s[] = DialogBuilder.splitItems(getText(filters));
			if(name != null)
			{
				name = name + "." + s[0];
			}
			FileFilter main = null;
			// Every pair becomes a filter, and the first one is selected.
			for(i = 0; i < s.length; i += 2)
			{
				FileFilter filter = new FileFilter(s[i], s[i + 1]);
				chooser.addFilter(filter);
				if(i == 0)
					main = filter;
			}
			chooser.setFileFilter(main);
		}
		else
		{
			chooser.setFileFilter(chooser.getAcceptAllFileFilter());
		}

		if(name == null)
		{
			if(designer.getCurrentDir().exists())
			{
				chooser.setCurrentDirectory(designer.getCurrentDir());
			}
		}
		else
		{
			chooser.setSelection(new File(name));
		}

		chooser.invalidate();
		chooser.rescanCurrentDirectory();
		if(chooser.showSaveDialog(this) == 0)
		{
			chooser.cancelSelection();
			// Only a chooser result of 0 returns a path; any other result returns null.
			return chooser.getSelectedFile().getPath();
		}
		else
		{
			return null;
		}
	}

	static Class classForName(String name)
	{
		try
		{
			// A missing class becomes NoClassDefFoundError, which handleCommand reports through
			// its Throwable handler.
			return Class.forName(name);
		}
		catch(ClassNotFoundException cnfex)
		{
			throw new NoClassDefFoundError(cnfex.getMessage());
		}
	}
}
