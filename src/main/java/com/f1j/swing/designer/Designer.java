/*
 * Runs a spreadsheet designer window that hosts workbooks in BookInternalFrame windows on a
 * desktop pane. main and newDesignerChildWindow only queue a BookOpener. The toolbars, menus and
 * desktop are built lazily in run(), which the first paints schedule, and only then are
 * command-line files or a pending book opened. Menu and toolbar commands reach handleCommand and
 * updateTool, which offer each command to the active frame first and handle only what it declines.
 * The static settings and instance, the Group lock taken around most entry points, one undo
 * manager for all frames, and the windows vector (newest frame first) are shared by the methods
 * below.
 */
package com.f1j.swing.designer;

import com.f1j.awt.Environment;
import com.f1j.data.DataQueryCollection;
import com.f1j.data.DataSourceCollection;
import com.f1j.data.BookOptions;
import com.f1j.data.query.DataQuery;
import com.f1j.data.source.Source;
import com.f1j.mvc.EditSink;
import com.f1j.mvc.Edit;
import com.f1j.paint.Rgn;
import com.f1j.paint.Bounds;
import com.f1j.spreadsheet.BookImpl;
import com.f1j.spreadsheet.Constants;
import com.f1j.spreadsheet.ReadParams;
import com.f1j.spreadsheet.ReadResults;
import com.f1j.spreadsheet.WriteParams;
import com.f1j.stdgui.Resources;
import com.f1j.swing.Dialog;
import com.f1j.swing.JBook;
import com.f1j.swing.RepaintManager;
import com.f1j.swing.data.DataManagerDlg;
import com.f1j.swing.MessageBox;
import com.f1j.swing.tools.MenuBuilder;
import com.f1j.swing.tools.ActionHandler;
import com.f1j.swing.tools.UndoManager;
import com.f1j.swing.tools.BookEdit;
import com.f1j.swing.tools.FileFilter;
import com.f1j.swing.tools.FileChooser;
import com.f1j.swing.tools.IconLoader;
import com.f1j.swing.tools.KeyBinding;
import com.f1j.swing.tools.PasswordPrompt;
import com.f1j.swing.tools.ToolBarBuilder;
import com.f1j.swing.tools.UpdatableToolBar;
import com.f1j.swing.tools.ToolComboBox;
import com.f1j.swing.tools.ToolSpec;
import com.calnodor.util.BasicLocaleInfo;
import com.calnodor.util.F1Exception;
import com.calnodor.util.Group;
import com.calnodor.util.JNIMethods;
import com.calnodor.util.Locale;
import com.calnodor.util.Obj;
import com.calnodor.util.RscBase;
import com.calnodor.util.CodeMessage;
import com.calnodor.util.ErrorListener2;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JDesktopPane;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JLayeredPane;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.plaf.FontUIResource;
import javax.swing.text.JTextComponent;

/**
 * Designer application.
 */
public class Designer extends JFrame implements Constants, EditSink,
  ActionHandler, ChangeListener, WindowListener,
  FocusListener, KeyListener, ErrorListener2, Runnable {

  static final String[] fontKeys = new String[] {
    "CheckBox.font", "PopupMenu.font", "TextPane.font",
    "MenuItem.font", "ComboBox.font", "Button.font",
    "Tree.font", "ScrollPane.font", "TabbedPane.font",
    "EditorPane.font", "TitledBorder.font", "Menu.font",
    "CheckBoxMenuItem.font", "TextArea.font", "OptionPane.font",
    "MenuBar.font", "ToolBar.font", "ToolBar.font",
    "ToggleButton.font", "ToolTip.font", "ProgressBar.font",
    "TableHeader.font", "Panel.font", "List.font",
    "ColorChooser.font", "PasswordField.font",
    "TextField.font", "Table.font", "Label.font",
    "Viewport.font", "RadioButtonMenuItem.font"
  };
  /**
   * Created and loaded once by initSettings and shared by every Designer; it supplies locale,
   * bounds, toolbar visibility, undo limit, recent files and help paths, and dispose saves it.
   */
  private static AppSettings settings;
  /**
   * Set by the constructor and cleared in dispose; closeAllWindows and the window-menu commands
   * reach the designer through it.
   */
  static Designer instance;
  /**
   * True only when started through main; it gates look-and-feel changes in setLookAndFeel and the
   * System.exit call in dispose.
   */
  static boolean standalone;

  /**
   * Start up the designer application.
   * @param args the command line arguments.
   */
  public static void main(String[] args) {
    // Any throwable from startup ends up in the catch below, where the thread pauses five seconds
    // before main returns.
    try {
      Locale.setDefaultLocaleInfoFactory();
      standalone = true;
      initSettings();
      // The default Java locale is switched to the configured one only while look and feel, fonts
      // and the repaint manager are set up. openBooks merely posts a BookOpener to the event
      // queue, so the finally block restores the old locale before that opener runs.
      java.util.Locale oldLocale = java.util.Locale.getDefault();
      java.util.Locale.setDefault(Locale.getJavaLocale(settings.getLocaleId()));
      try {
        setLookAndFeel(null, settings.getLookAndFeel());
        setDefaultFont(settings.getLocaleId());
        RepaintManager.install();
        openBooks(null, args);
      } finally {
        java.util.Locale.setDefault(oldLocale);
      }
    } catch (Throwable t) {
      try {
        Thread.sleep(5000L);
      } catch (Throwable t2) {
      }
    }
  }

  /**
   * Start new instance of Designer with specified book.
   * @param book the JBook presented in the created Designer window.
   *             Can be null.
   */
  public static void newDesignerChildWindow(JBook book) {
    // Posts a BookOpener for the given book with no file list, so the window is created later on
    // the event thread.
    openBooks(book, null);
  }

  /**
   * Initialize Designer settings. If they are already initialized do nothing.
   */
  static void initSettings() {
    // Settings are created and loaded on the first call only, but data-manager persistence is
    // enabled and its settings reloaded on every call; load failures are ignored.
    if (settings == null) {
      settings = new AppSettings(standalone);
      settings.load();
    }
    DataManagerDlg.setPersistEnabled(true);
    try {
      DataManagerDlg.loadSettings();
    } catch (F1Exception ex1) {
    } catch (IOException ex2) {
    }
  }

  public static AppSettings getSettings() {
    return settings;
  }

  /**
   * Runs under the Group lock. It copies the XML validation and logging options from the settings
   * into bookOptions, which readBook later hands to each book's data adapter, then loads icons,
   * applies the saved bounds and shows the window. The UI itself is not built here: the book and
   * file list wait in pendingBook and pendingFiles until buildUi consumes them.
   */
  Designer(JBook book, String[] files) {
    initSettings();
    Group group = getGroup();
    group.getLock();
    try {
      Obj.setDesignerRunning(true);
      bookOptions.setValidateXml(settings.isValidateXml());
      bookOptions.setLogDataRangeXml(settings.isLogDataRangeXml());
      bookOptions.setXmlLogPath(settings.getXmlLogPath());
      bookOptions.setLogAll(!settings.isLogDataRangeXmlOnErrorOnly());
      JPanel contentPane = (JPanel) getContentPane();
      BasicLocaleInfo localeInfo = Locale.getBasicLocaleInfo(null, Locale.getDefault());
      resources = Resources.getResources(group);
      // The main and alternate icons below depend on the locale's decimal separator and on a
      // locale test applied to both the format locale and the configured locale; updateTool hands
      // them out for tool kinds 507 and 508.
      setIconImage(IconLoader.loadImage(resources, 23));
      // Pick the icons matching the decimal separator and locale
      icon = IconLoader.loadIcon(resources, localeInfo.m_ctDecimalSeparator.ch == 44 ? 513 : 507);
      altIcon = IconLoader.loadIcon(resources,
        Locale.isParticularOf(1415342, localeInfo.m_lcidFormat)
        && Locale.isParticularOf(1415342, settings.getLocaleId()) ? 514 : 508);
      dataIcon = IconLoader.loadIcon(resources, 516);
      altDataIcon = IconLoader.loadIcon(resources, 515);
      setBounds(settings.getBounds());
      instance = this;
      // A null layout stays in place until buildUi installs a BorderLayout on the content pane.
      contentPane.setLayout(null);
      if (buildKey != 61937) {
        IconLoader.loadIcon(resources, 22);
      }
      setTitle(getAppTitle());
      // DO_NOTHING_ON_CLOSE: a close request only reaches windowClosing, which calls dispose, and
      // dispose stops if a frame refuses to close.
      setDefaultCloseOperation(0);
      addWindowListener(this);
      setVisible(true);
      validate();
      // Both are consumed and cleared by buildUi during the first run.
      pendingBook = book;
      pendingFiles = files;
    } finally {
      group.releaseLock();
    }
  }

  /**
   * Chooses a UI font for the locale: size 12 when the locale family is 3, else 11. Tahoma is
   * tried only when the locale's UI font is Arial and its code page is 1252. In every other case,
   * or when Tahoma is not installed, the locale's own UI font is passed to setUIFont, which
   * changes nothing if that font is missing too.
   */
  public static final void setDefaultFont(int localeId) {
    int size = Locale.getFamily(localeId) == 3 ? 12 : 11;
    String uiFont = Locale.getUIFont(localeId);
    if (!uiFont.equals("Arial") || Locale.getCodePage(localeId) != 1252 || !setUIFont("Tahoma", size)) {
      setUIFont(uiFont, size);
    }
  }

  /**
   * Replace all UI default fonts if the font is installed.
   * @return true if the font was found
   */
  public static final boolean setUIFont(String name, int size) {
    // Matches the name case-insensitively against the installed fonts. On a match it sets a plain
    // default dialog font and replaces every FontUIResource in the UIManager defaults with the new
    // name at the new size, keeping each one's style, so components created later use it. With no
    // match nothing changes and false is returned.
    String[] fontNames = Environment.getInstance().getFontList2();
    for (int i = 0; i < fontNames.length; i++) {
      if (name.equalsIgnoreCase(fontNames[i])) {
        Dialog.defaultFont = new Font(name, 0, size);
        Enumeration keys = UIManager.getDefaults().keys();
        while (keys.hasMoreElements()) {
          Object key = keys.nextElement();
          Object value = UIManager.get(key);
          if (value instanceof FontUIResource) {
            Font font = (FontUIResource) value;
            UIManager.put(key, new FontUIResource(name, font.getStyle(), size));
          }
        }
        return true;
      }
    }
    return false;
  }

  /**
   * Each of the first two paints raises startupState by one and posts this object to run on the
   * event queue. This is how buildUi starts after the frame is first drawn; later paints only
   * paint.
   */
  public void paint(Graphics g) {
    Group group = getGroup();
    group.getLock();
    try {
      super.paint(g);
      if (startupState < 2) {
        startupState++;
        SwingUtilities.invokeLater(this);
      }
    } finally {
      group.releaseLock();
    }
  }

  /**
   * Reads the application name that getGroup set from resource string 0.
   */
  public String getAppTitle() {
    Group group = getGroup();
    group.getLock();
    try {
      return group.getApplicationName();
    } finally {
      group.releaseLock();
    }
  }

  /**
   * Undo is on only while setUndoLimit keeps a manager, that is, for a limit from 1 to 100.
   */
  public boolean hasUndo() {
    return undoManager != null;
  }

  /**
   * Adds an editing event to the undo stack
   * @param edit the undo item
   */
  public void addEdit(Edit edit) {
    // Each edit is tied to the frame active when it happened, so updateUndoFrame can later discard
    // that frame's edits when it closes.
    if (hasUndo()) {
      undoManager.addEdit(new BookEdit(edit, getActiveFrame()));
    }
  }

  /**
   * Takes an edit that the workbooks report; the same as addEdit.
   */
  public void onCommand(Edit edit) {
    addEdit(edit);
  }

  /**
   * Tells the workbooks whether their edits are kept for undo.
   */
  public boolean tryHandle() {
    return hasUndo();
  }

  /**
   * Maximize/restore children
   * @param on if true then maximize else restore
   */
  void setAllMaximized(boolean on) {
    // activeIndex doubles as the loop counter, so afterwards it equals the frame count and the
    // next addFrame continues the cascade from that step. Maximizing lays a frame out first so it
    // has cascade bounds to restore to later; restoring lays it out afterwards, replacing whatever
    // bounds it restored. Iconified frames are skipped, and any failure ends the loop silently.
    validate();
    try {
      int n = getFrameCount();

      for (activeIndex = 0; activeIndex < n; activeIndex++) {
        BookInternalFrame frame = getDesktopFrame(activeIndex);

        if (!frame.isIcon()) {
          if (on) {
            layoutFrame(frame, activeIndex);
            frame.setMaximum(true);
          } else {
            frame.setMaximum(false);
            layoutFrame(frame, activeIndex);
          }
          frame.setSelected(true);
        }
      }
    } catch (Throwable t) {
    }
  }

  /**
   * Creates the frame and adds it to the desktop. Once startupState reaches 2 the frame is
   * cascaded, maximized as configured, selected and its book told it is active; frames added
   * before that are laid out by setAllMaximized in buildUi. The frame goes to the front of
   * windows, and titles of frames with the same book name are renumbered. Errors after
   * construction are swallowed and the frame is still returned.
   */
  BookInternalFrame addFrame(JBook jbook, ReadResults readResults,
                             WriteParams writeParams, String savePassword) {
    BookInternalFrame frame = new BookInternalFrame(this, jbook, readResults,
      writeParams, savePassword);

    try {
      frame.setVisible(true);
      desktop.add(frame, JLayeredPane.DEFAULT_LAYER);
      if (startupState >= 2) {
        layoutFrame(frame, activeIndex++);
        frame.setMaximum(settings.isMaximized());
        frame.setSelected(true);
        frame.book.childIsActive();
      }
      windows.insertElementAt(frame, 0);
      updateFrameTitles(frame, false);
    } catch (Throwable t) {
    }

    return frame;
  }

  /**
   * Counts the windows vector; addFrame and removeFrame change it together with the desktop, and
   * getDesktopFrame indexes below this count.
   */
  int getFrameCount() {
    return windows.size();
  }

  /**
   * Gets the active <CODE>BookInternalFrame</CODE>
   */
  BookInternalFrame getActiveFrame() {
    // Returns the first selected frame in windows order, or null when no frame is open or none is
    // selected.
    for (int i = 0, n = getFrameCount(); i < n; i++) {
      BookInternalFrame frame = getFrame(i);
      if (frame.isSelected()) {
        return frame;
      }
    }
    return null;
  }

  public boolean confirmReportRun() {
    return getActiveFrame().confirmReportRun();
  }

  public void refreshReport() {
    getActiveFrame().refreshReport();
  }

  /** Brings the active book's commands up to date after its data ranges changed. */
  public void update() {
    // Only schedules a refresh on the active frame; with no frame open nothing happens.
    BookInternalFrame frame = getActiveFrame();
    if (frame != null) {
      frame.scheduleRefresh();
    }
  }

  /**
   * Returns the selected frame's index in windows order (not desktop order), or -1; updateTool
   * compares it with each window-menu entry to set the check mark.
   */
  int getActiveIndex() {
    for (int i = 0, n = getFrameCount(); i < n; i++) {
      if (getFrame(i).isSelected()) {
        return i;
      }
    }
    return -1;
  }

  BookInternalFrame getFrame(int i) {
    return (BookInternalFrame) windows.elementAt(i);
  }

  /**
   * @return return i'th desktop JInternalFrame
   * (may return iconized frames).
   */
  BookInternalFrame getDesktopFrame(int i) {
    // Indexes the desktop's own frame array, whose order can differ from windows order.
    return (BookInternalFrame) desktop.getAllFrames()[i];
  }

  /**
   * Book names compare case-insensitively, so a request for "A.vts" reuses an open frame named
   * "a.vts".
   */
  BookInternalFrame findFrame(String name) {
    for (int i = 0, n = getFrameCount(); i < n; i++) {
      BookInternalFrame frame = getFrame(i);
      if (frame.getBookName().equalsIgnoreCase(name)) {
        return frame;
      }
    }
    return null;
  }

  /**
   * @return the F1 spreadsheet group
   */
  Group getGroup() {
    // Created on first use with the configured locale; the constructor and paint reach this, so
    // initSettings must have loaded the settings first.
    if (group == null) {
      group = new Group(settings.getLocaleId());
      group.getLock();
      try {
        group.setApplicationName(Resources.getResources(group).getString(0));
      } finally {
        group.releaseLock();
      }
    }
    return group;
  }

  /**
   *  @return the JDesktopPane
   */
  JDesktopPane getDesktop() {
    return desktop;
  }

  /**
   * Only posts a BookOpener to the event queue and returns at once.
   */
  private static void openBooks(JBook book, String[] files) {
    SwingUtilities.invokeLater(new BookOpener(book, files));
  }

  /**
   * @return the next unique frame id
   */
  int nextFrameId() {
    // Pre-increment makes ids start at 1 and never repeat within one Designer.
    return ++nextId;
  }

  /**
   * Open a book in a new window. Ask the user for file name and,
   * if necessary, the file type with a file chooser dialog.
   * @return  true unless the chosen book could not be opened
   */
  boolean openBookDialog() {
    File file = null;

    // Returns true when the chooser is cancelled and false only when the chosen file fails to
    // open. The chooser's flags give the file type, and the wait cursor shows while the book is
    // read.
    if ((file = chooseFile((short) 0)) != null) {
      beginBusy();
      try {
        return openBook(file.getPath(), openChooser.getFlags()) != null ? true : false;
      } finally {
        endBusy();
      }
    }

    return true;
  }

  public JBook openBook(String fileName, short fileType, boolean errorMsg) {
    JBook jbook = null;
    BookInternalFrame frame;

    // An already open book is brought forward instead of being read again. After a failed read the
    // error is shown only when errorMsg is set, the name is kept in pendingFile so the next open
    // dialog preselects it, and the recent-file list records whether the open succeeded.
    if ((frame = findFrame(fileName)) != null) {
      jbook = frame.book;
      try {
        frame.setSelected(true);
      } catch (Throwable t) {
      }
    } else {
      try {
        jbook = readBook(fileName, fileType);
      } catch (Throwable t) {
        if (errorMsg) {
          showErrorWithContext(resources.formatString(40, fileName), t);
        }
      }
    }

    // Read failed, prepare to try again.
    pendingFile = jbook != null ? null : new File(fileName);
    settings.addRecentFile(fileName, jbook != null);

    return jbook;
  }

  /**
   * Convenience form that shows read errors.
   */
  public JBook openBook(String fileName, short fileType) {
    return openBook(fileName, fileType, true);
  }

  String getString(int id) {
    return resources.getString(id);
  }

  /**
   * Create and return a new book, read the file <CODE>fileName</CODE>
   * into it.
   */
  public JBook readBook(String fileName, short fileType) throws Throwable {
    ReadResults readResults = null;
    // Each book read here shares the designer's Group and bookOptions. Errors are cleared and this
    // object is registered on the calc pipe, so CodeMessages reported while reading collect
    // through handleError until takeErrors. A failed read propagates, except that error 64
    // triggers an open-password prompt and one retry, whose failure also propagates. A cancelled
    // prompt leaves no frame but still returns the new book.
    JBook jbook = new JBook(null, getGroup());

    ((BookImpl) jbook.getBook()).setDataAdapterSettings(bookOptions);

    clearErrors();
    ((BookImpl) jbook.getBook()).getCalcPipeSettings().addListener(this);

    String openPw = null, savePw = null;
    boolean canceled;

    canceled = false;
    try {
      // Unicode text is read with code page 1201 or 1200 depending on the big-endian setting;
      // every other type uses 65001 when the UTF-8 setting is on, else 0.
      int format = fileType == eFileUnicodeText ?
        (settings.isUtf16BigEndian() ? 1201 : 1200) :
        (settings.isUtf8Text() ? 65001 : 0);
      readResults = jbook.read(fileName, new ReadParams().setCodePage(format));
    } catch (F1Exception ex) {
      if (ex.getError() == 64) {
        String title = getString(275);
        String prompt = getString(278);
        String label = getString(276);
        openPw = PasswordPrompt.askPassword(this, group, title, prompt, label);
        if (openPw == null) {
          canceled = true;
        } else {
          // Retry with open password
          readResults = jbook.read(fileName, new ReadParams(openPw));
        }
      } else {
        throw ex;
      }
    }

    // When canceled is false, readResults is set, since a failed first read either throws or is
    // followed by a retry that returned.
    if (!canceled) {
      // Get the password that prevented saving and display corresponding message
      savePw = null;
      if (readResults.isSavePasswordProtected()) {
        String title = getString(275);
        String prompt = getString(279);
        String userPrompt = readResults.getSavePasswordUser();
        String noEditPrompt = getString(280);
        String pwLabel = getString(276);
        String readOnlyBtn = getString(281);
        char readOnlyBtnMnemonic = resources.getMnemonic(281);
        // Prompt for save password until the user cancels or the correct password is entered
        while (true) {
          // A null answer cancels the open; the read-only button opens the book with no save
          // password; a password that passes testSavePassword ends the loop; a wrong one shows the
          // error text for code 64 and asks again.
          savePw = PasswordPrompt.askSavePassword(this, group, title, prompt, userPrompt, noEditPrompt, pwLabel, readOnlyBtn, readOnlyBtnMnemonic);
          if (savePw == null) {
            canceled = true;
            break;
          }
          // Identity comparison with the marker object the prompt returns for the read-only
          // button.
          if (savePw == PasswordPrompt.READ_ONLY_CHOICE) {
            savePw = null;
            break;
          }
          if (readResults.testSavePassword(savePw)) {
            break;
          }
          // Display invalid password message
          showErrorMessage(F1Exception.getMessage((short) 64, group,
            group.getUILocale()));
        }
      }

      if (!canceled) {
        // Set formatted Text options when opening plain Text
        if (readResults.getFileType() != 5 &&
          readResults.getFileType() != 12 &&
          readResults.getFileType() != 13) {
          // Any file type other than 5, 12 or 13 gets the edit bar.
          jbook.setShowEditBar(true);
        }

        jbook.setWorkbookName(fileName);
        // The save password goes to the frame; updateFrameTitles marks a save-protected book
        // read-only while that password is null.
        BookInternalFrame frame = addFrame(jbook, readResults, null, savePw);
        // Records whether the file came from one of the formats isKnownFormat accepts.
        frame.fileFormatCompatible = isKnownFormat(readResults.getFileType());

        // Set initial unmodified state
        if (!readResults.isModified()) {
          // A clean read leaves the new frame unmodified.
          frame.unmarkModified();
        }
      }
    }

    // Start running any data queries
    if (jbook != null && !getSettings().isDeferDataQueries()) {
      // Unless deferral is on, queries start here even after a cancelled password prompt, because
      // jbook is always the new book at this point.
      startDataQueries(jbook);
    }

    return jbook;
  }

  /**
   * Starts each query of each data source of the book; a null collection or array at any level is
   * skipped.
   */
  private void startDataQueries(JBook jbook) {
    DataSourceCollection sources = jbook.getDataSourceCollection();
    if (sources != null) {
      Source[] src = sources.get();
      if (src != null) {
        for (int i = 0; i < src.length; i++) {
          DataQueryCollection queries = src[i].getDataQueryCollection();
          if (queries != null) {
            DataQuery[] q = queries.get();
            if (q != null) {
              for (int j = 0; j < q.length; j++) {
                q[j].start();
              }
            }
          }
        }
      }
    }
  }

  /**
   * Redo an operation
   */
  void redo() {
    if (hasUndo()) {
      undoManager.redo();
    }
  }

  int getUndoLimit() {
    return hasUndo() ? undoManager.getLimit() : 0;
  }

  /**
   * The path must exist; it then becomes the saved default and the starting directory for the next
   * chooser.
   */
  void setCurrentDir(String path) throws F1Exception {
    File file = new File(path);
    // Test if the directory exists
    if (!file.exists()) {
      Obj.throwF1BadArgument();
    }
    settings.setCurrentDir(path);
    currentDir = file;
  }

  /**
   * Accepts 0 to 100 and saves the value. Zero discards all recorded edits and drops the manager,
   * so hasUndo turns false and addEdit ignores later edits. A positive value keeps an existing
   * manager with its edits and only changes its limit.
   */
  void setUndoLimit(int limit) throws F1Exception {
    if (limit < 0 || limit > 100) {
      Obj.throwF1BadArgument();
    }
    if (limit == 0) {
      if (hasUndo()) {
        undoManager.discardAllEdits();
      }
      undoManager = null;
    } else {
      if (undoManager == null) {
        undoManager = new UndoManager();
      }
      undoManager.setLimit(limit);
    }

    settings.setUndoLimit(limit);
  }

  /**
   * Only the standalone application changes the look and feel, and only when the requested class
   * differs from the current one. Afterwards both choosers are dropped so chooseFile rebuilds them
   * under the new look; any failure leaves the old look in place.
   */
  static void setLookAndFeel(Designer designer, String newLk) {
    if (standalone) {
      // Set look and feel
      try {
        if (!UIManager.getLookAndFeel().getClass().getName().equals(newLk)) {
          UIManager.setLookAndFeel(newLk);

          // Rebuild the file choosers with the new look and feel
          if (designer != null) {
            SwingUtilities.updateComponentTreeUI(designer);
            designer.openChooser = null;
            designer.saveChooser = null;
          }
        }
      } catch (Throwable t) {
      }
    }
  }

  /**
   * If available uses the active BookFrame to display the error,
   * otherwise display a message box.
   */
  void showErrorMessage(String message) {
    // With an active frame the message shows inside that frame; otherwise the toolkit beeps and a
    // message box titled with the application name opens.
    BookInternalFrame frame;

    // Display as panel error if possible
    if ((frame = getActiveFrame()) != null) {
      frame.showMessage(message);
    } else {
      Toolkit.getDefaultToolkit().beep();
      MessageBox.showMessageDialog(this, message, getAppTitle(), 1);
    }
  }

  /**
   * Layout all child windows side-by-side both horizontally and
   * vertically, tiling them to fill the entire client area.
   *
   * Un-maximizes any windows that are currently maximized.
   */
  void tileFrames() {
    // Un-maximizes each non-iconified frame and gives it an equal cell of the desktop bounds, row
    // by row; pixels left over by integer division stay empty. Failures end the layout silently.
    try {
      Vector children = getFrames(false);
      int nVisible = children.size();
      if (nVisible > 0) {
        //
        // Calculate new sizes
        //
        int rows, columns;
        // Starts from a square of floor(sqrt(n)), adding a column and then a row if needed. For 5
        // frames: 2x2 holds 4, so 3 columns make 6 cells in 2 rows. For 7: 3 columns give 6, still
        // short, so 3 rows. For 3: 1x1, then 2 columns, then 2 rows.
        rows = columns = (int) Math.sqrt(nVisible);
        if (rows * columns < nVisible) {
          columns++;
          if (rows * columns < nVisible) {
            rows++;
          }
        }
        Rectangle desktopBounds = desktop.getBounds();
        int x = 0, y = 0, w = desktopBounds.width / columns, h = desktopBounds.height / rows;

        for (int r = 0; r < rows; r++) {
          for (int c = 0; c < columns; c++) {
            // The last row can be partial; the break leaves its remaining cells empty.
            if (r * columns + c >= nVisible) {
              break;
            }
            BookInternalFrame frame = (BookInternalFrame) children.elementAt(r * columns + c);
            frame.setMaximum(false);
            frame.setBounds(x, y, w, h);
            frame.setSelected(true);
            x += w;
          }
          y += h;
          x = 0;
        }
      }
    } catch (Throwable t) {
    }
  }

  /**
   * Layout all child windows side-by-side to fill the entire client area.
   *
   * Un-maximizes any windows that are currently maximized.
   *
   * @param stackVertically if true then stack children vertically
   */
  void stackFrames(boolean stackVertically) {
    try {
      Vector children = getFrames(false);
      int nVisible = children.size();
      if (nVisible > 0) {
        //
        // Calculate new sizes
        Rectangle desktopBounds = desktop.getBounds();
        // Each frame gets an equal share, e.g. a height of 600 with 4 frames gives 150-pixel bands
        // at offsets 0, 150, 300 and 450.
        int size = stackVertically ? desktopBounds.height / nVisible : desktopBounds.width / nVisible;
        int offset = 0;

        for (int i = 0; i < nVisible; i++) {
          BookInternalFrame frame = (BookInternalFrame) children.elementAt(i);
          frame.setMaximum(false);
          if (stackVertically) {
            frame.setBounds(desktopBounds.x, offset, desktopBounds.width, size);
          } else {
            frame.setBounds(offset, desktopBounds.y, size, desktopBounds.height);
          }
          frame.setSelected(true);
          offset += size;
        }
      }
    } catch (Throwable t) {
    }
  }

  /**
   * If <CODE>istate</CODE> is true get the list of all iconified child windows.
   * Otherwise get the list of all non-iconified child windows.
   * @param istate true for iconified windows, false for non iconified windows.
   * @return Vector child windows
   */
  Vector getFrames(boolean istate) {
    // Loops up to the windows count but reads desktop frames, so the result is in desktop order.
    int n = getFrameCount();
    Vector list = new Vector();
    for (int i = 0; i < n; i++) {
      JInternalFrame frame = getDesktopFrame(i);
      boolean iconState = frame.isIcon();
      if (istate) {
        if (iconState) {
          list.addElement(frame);
        }
      } else if (!iconState) {
        list.addElement(frame);
      }
    }
    return list;
  }

  /**
   * Gives keyboard focus to the active frame's book, if there is one.
   */
  void focusActiveFrame() {
    BookInternalFrame frame = getActiveFrame();
    if (frame != null) {
      frame.focusBook();
    }
  }

  /**
   * Undo the last operation.
   */
  void undo() {
    if (hasUndo()) {
      undoManager.undo();
    }
  }

  /**
   * Schedule any pending Swing actions
   */
  void scheduleRun() {
    // State 2 means the UI is built and idle; switching to 3 keeps repeated calls from posting
    // more than one run before it executes and resets the state to 2.
    if (startupState == 2) {
      SwingUtilities.invokeLater(this);
      startupState = 3;
    }
  }

  /**
   * Posted by paint and scheduleRun. The first run builds the UI; each run refreshes the three
   * toolbars and revalidates under the Group lock. The state is set to 2 even if the refresh
   * fails, which also replaces the 3 that buildUi sets. Repaints deferred by buildUi resume only
   * after the lock is released.
   */
  public void run() {
    // Prevent reentrancy
    getGroup().getLock();
    try {
      // Two paints before this first run leave the state at 2: the UI is built once all the same.
      if (westToolBar == null) {
        buildUi();
      }

      try {
        // Update the tool bars
        westToolBar.refresh();
        southToolBar.refresh();
        bottomToolBar.refresh();
        validate();
      } catch (Throwable t) {
      } finally {
        startupState = 2;
      }
    } finally {
      getGroup().releaseLock();

      // Make sure the screen gets redrawn after startup
      if (repaintPending) {
        repaintPending = false;
        ((RepaintManager) javax.swing.RepaintManager.currentManager(this)).resumeRepaints();
      }
    }
  }

  /**
   * Closes open dialogs, removes the frame from windows and the desktop, discards its undo edits
   * and renumbers remaining frames with the same name. If frames remain, the first desktop frame
   * is selected. Otherwise the desktop deactivates the frame, activeIndex restarts the cascade,
   * and a toolbar refresh is scheduled unless the application is closing. Focus moves later
   * through focusTask; failures are ignored.
   */
  void removeFrame(BookInternalFrame closingFrame) {
    try {
      // Discard any dialogs
      closeDialogs();

      windows.removeElement(closingFrame);
      desktop.remove(closingFrame);
      updateUndoFrame(closingFrame);
      updateFrameTitles(closingFrame, true);

      // Activate next top book
      if (getFrameCount() > 0) {
        getDesktopFrame(0).setSelected(true);
      } else {
        desktop.getDesktopManager().deactivateFrame(closingFrame);
        if (!closing) {
          // Application not closing
          scheduleRun();
        }
        activeIndex = 0;
      }

      // Set focus to active book or desktop if none
      SwingUtilities.invokeLater(focusTask);
    } catch (Throwable t) {
    }
  }

  /**
   * When opening a new window, update the titles of any child windows
   * (with matching names) to add a ':1', etc. When closing a window,
   * update the titles of any child windows to remove a unique ':3'. If only one,
   * remove the suffix.
   *
   */
  void updateFrameTitles(BookInternalFrame closingFrame, boolean closing) {
    // Frames are collected from the end of windows, which holds the oldest frame, so the oldest
    // gets ":1". Example: three open "a.vts" frames read a.vts:1 to a.vts:3; closing one leaves :1
    // and :2, and closing another leaves the bare name. With several copies the read-only suffix
    // follows closingFrame's state; with one it follows that frame's own. When closing, each
    // remaining frame's undo edits are also discarded.
    String readOnly = getString(283);
    String fname = closingFrame.getBookName();
    // 1 when the book is read-only, or save-protected and opened without its save password; 0
    // otherwise.
    int ronly = !closingFrame.readResults.isReadOnly()
      && (!closingFrame.readResults.isSavePasswordProtected() ||
           closingFrame.savePassword != null) ? 0 : 1;
    Vector v = new Vector();
    // Look for other frames
    for (int i = getFrameCount() - 1; i >= 0; i--) {
      BookInternalFrame sheet = getFrame(i);
      if (sheet.getBookName().equalsIgnoreCase(fname)) {
        v.addElement(sheet);
      }
    }

    // Update duplicates
    int n = v.size();
    if (n > 1) {
      for (int i = 0; i < n; i++) {
        BookInternalFrame sheet = (BookInternalFrame) v.elementAt(i);
        String title = fname + ":" + (i+1);
        if (ronly != 0) {
          title += " " + readOnly;
        }
        if (!sheet.getTitle().equals(title)) {
          sheet.readResults = closingFrame.readResults;
          sheet.setTitle(title);
          sheet.repaint();
        }
        // Update undo stack
        if (closing) {
          updateUndoFrame(sheet);
        }
      }
    } else if (n == 1) {
      BookInternalFrame sheet = (BookInternalFrame) v.elementAt(0);
      String title = fname;
      if (sheet.readResults.isReadOnly() ||
        (sheet.readResults.isSavePasswordProtected() && sheet.savePassword == null)) {
        title += " " + readOnly;
      }
      if (!sheet.getTitle().equals(title)) {
        sheet.setTitle(title);
        sheet.repaint();
      }
      // Update undo stack
      if (closing) {
        updateUndoFrame(sheet);
      }
    }
  }

  /**
   * The closing flag keeps removeFrame from scheduling runs while frames close. Frames close from
   * the front of the desktop; if one refuses, the method returns with the window still open. Once
   * all are closed it saves the bounds, the settings and the data-manager settings, clears
   * instance, disposes the window and, when standalone, exits the JVM.
   */
  public void dispose() {
    closing = true;
    try {
      // Stop if a frame refuses to close
      while (getFrameCount() > 0) {
        if (!getDesktopFrame(0).tryClose()) {
          return;
        }
      }
      // Remember window bounds
      settings.getBounds().setBounds(getBounds());
      // Store settings
      settings.save();
      try {
        DataManagerDlg.saveSettings();
      } catch (F1Exception ex1) {
      } catch (IOException ex2) {
      }

      instance = null;
      super.dispose();
      if (standalone) {
        System.exit(0);
      }
    } finally {
      closing = false;
    }
  }

  /**
   * Disposes every frame without asking first, then runs the normal dispose.
   */
  public static void closeAllWindows() {
    if (instance != null) {
      while (instance.getFrameCount() > 0) {
        instance.getDesktopFrame(0).disposeFrame();
      }
      instance.dispose();
    }
  }

  /**
   * After the normal layout, each maximized frame whose bounds differ from the desktop bounds is
   * resized to them, so maximized frames follow resizes of the main window. Errors are ignored.
   */
  public void validate() {
    try {
      super.validate();
      if (desktop != null) {
        int n = getFrameCount();
        Rectangle bounds = desktop.getBounds();
        Rectangle r = new Rectangle();
        for (int i = 0; i < n; i++) {
          BookInternalFrame frame = getFrame(i);
          frame.getBounds(r);
          if (frame.isMaximum()) {
            if (!r.equals(bounds)) {
              frame.setBounds(bounds);
            }
          }
        }
      }
    } catch (Throwable t) {
    }
  }

  /**
   * The source is cast to JMenu; when a menu becomes selected, the active book is notified that it
   * is active.
   */
  public void stateChanged(ChangeEvent evt) {
    if (((JMenu) evt.getSource()).isSelected()) {
      updateActiveChild();
    }
  }

  /**
   * Focus entering a text component also notifies the active book.
   */
  public void focusGained(FocusEvent e) {
    if (e.getSource() instanceof JTextComponent) {
      updateActiveChild();
    }
  }

  public void focusLost(FocusEvent e) {
  }

  /**
   * Consumed events are ignored. The designer's own accelerators get the first chance; only when
   * they do not handle the key, or before buildUi creates keyHandler, do the active frame's
   * bindings see it.
   */
  public void dispatchKey(KeyEvent e) {
    if (e.isConsumed()) {
      return;
    }

    // process designer accelerators
    if (keyHandler == null || !keyHandler.handleKeyEvent(e)) {
      // process accelerators
      BookInternalFrame frame = getActiveFrame();
      if (frame != null) {
        KeyBinding accel = frame.getKeyBinding();
        if (accel != null) {
          accel.handleKeyEvent(e);
        }
      }
    }
  }

  public void keyPressed(KeyEvent e) {
    dispatchKey(e);
  }

  public void keyReleased(KeyEvent e) {
  }

  public void keyTyped(KeyEvent e) {
  }

  public void windowOpened(WindowEvent e) {
  }

  /**
   * Registering this object as window listener lets windowClosed drop the dialog from the list
   * once it closes.
   */
  void addDialog(com.f1j.swing.tools.Dialog dialog) {
    dialog.addWindowListener(this);
    dialogs.addElement(dialog);
  }

  void removeDialog(com.f1j.swing.tools.Dialog dialog) {
    dialog.removeWindowListener(this);
    dialogs.removeElement(dialog);
  }

  /**
   * Class names must match exactly, so an instance of a subclass does not match; the first match
   * gets focus.
   */
  boolean focusDialog(Class clazz) {
    String className = clazz.getName();

    for (int i = 0, n = dialogs.size(); i < n; i++) {
      com.f1j.swing.tools.Dialog dialog = (com.f1j.swing.tools.Dialog) dialogs.elementAt(i);
      if (dialog.getClass().getName().equals(className)) {
        dialog.requestFocus();
        return true;
      }
    }
    return false;
  }

  /**
   * Disposes each tracked dialog; windowClosed removes them from the list.
   */
  void closeDialogs() {
    for (int i = 0, n = dialogs.size(); i < n; i++) {
      ((com.f1j.swing.tools.Dialog) dialogs.elementAt(i)).dispose();
    }
  }

  /**
   * Dialog tracking ends here, as removeDialog would do.
   */
  public void windowClosed(WindowEvent e) {
    // Forget dialogs that have been closed
    Window window = e.getWindow();
    if (window instanceof com.f1j.swing.tools.Dialog) {
      com.f1j.swing.tools.Dialog dialog = (com.f1j.swing.tools.Dialog) window;
      dialog.removeWindowListener(this);
      dialogs.removeElement(dialog);
    }
  }

  /**
   * Only the designer's own window triggers dispose; tracked dialogs report closing here as well
   * and are ignored.
   */
  public void windowClosing(WindowEvent e) {
    if (e.getWindow() == this) {
      dispose();
    }
  }

  public void windowIconified(WindowEvent e) {
  }

  public void windowDeiconified(WindowEvent e) {
  }

  /**
   * Reactivating the main window gives focus back to the active book.
   */
  public void windowActivated(WindowEvent e) {
    if (e.getWindow() == this) {
      focusActiveFrame();
    }
  }

  public void windowDeactivated(WindowEvent e) {
  }

  /**
   * Notify the active book that it is active
   */
  void updateActiveChild() {
    // The frame's lock is held while the book is notified and released in finally.
    BookInternalFrame frame = getActiveFrame();
    if (frame != null) {
      frame.acquireLock();
      try {
        frame.getJBook().childIsActive();
      } finally {
        frame.releaseLock2();
      }
    }
  }

  /**
   * Builds the desktop pane, colours it from system colours, wraps it in a transparent
   * BorderLayout panel on the content pane, and routes its key events through this object.
   */
  private void buildDesktop() {
    desktop = new JDesktopPane() {
      private Rgn region = new Rgn();
      private Rectangle bounds = new Rectangle();
      private boolean painting;

      // The region is the clip within the pane bounds minus the bounds of each visible opaque
      // child; only what is left, the gaps between frames, is filled with the background colour.
      public void paint(Graphics g) {
        Rectangle clip = g.getClipBounds();
        region.setRectRgn(clip.x, clip.y, clip.x + clip.width, clip.y + clip.height);
        getBounds(bounds);
        region.intersect(bounds.x, bounds.y, bounds.x + bounds.width, bounds.y + bounds.height);
        // Skip internal frames above background
        for (int i = getComponentCount(); --i >= 0; ) {
          JComponent co = (JComponent) getComponent(i);
          if (co.isVisible() && co.isOpaque()) {
            co.getBounds(bounds);
            region.subtract(bounds.x, bounds.y, bounds.x + bounds.width, bounds.y + bounds.height);
          }
        }
        // Fill areas between internal frames
        if (region.getNrRects() > 0) {
          g.setColor(getBackground());
          for (int i = region.getNrRects(); --i >= 0; ) {
            Bounds rect = region.getRect(i);
            g.fillRect(rect.left, rect.top, rect.getWidth(), rect.getHeight());
          }
        }
        // While super.paint runs, isOpaque returns false, so the standard background fill of an
        // opaque component is skipped and only the gaps filled above are painted.
        painting = true;
        super.paint(g);
        painting = false;
      }

      public boolean isOpaque() {
        return !painting;
      }
    };

    // A system colour lookup can return null; the default background then stays.
    Color color = JNIMethods.getSystemColor(12);
    if (color != null) {
      desktop.setBackground(color);
    }

    Border border = null;
    Color highlightOuter = JNIMethods.getSystemColor(20);
    Color highlightInner = JNIMethods.getSystemColor(22);
    Color shadowOuter = JNIMethods.getSystemColor(21);
    Color shadowInner = JNIMethods.getSystemColor(16);

    // The bevel is used only when all four colours are available; otherwise the pane gets an
    // etched border.
    if (shadowInner != null && highlightInner != null && highlightOuter != null && shadowOuter != null) {
      border = BorderFactory.createBevelBorder(BevelBorder.LOWERED, highlightOuter,
        highlightInner, shadowOuter, shadowInner);
    }

    desktop.setBorder(border != null ? border : BorderFactory.createEtchedBorder());

    JComponent main = (JComponent) getContentPane();

    JPanel pane = new JPanel();
    pane.setLayout(new BorderLayout(0, 0));
    pane.setOpaque(false);
    pane.add(desktop);
    main.add(pane);

    // Route desktop key strokes through the designer accelerators
    desktop.addKeyListener(this);
  }

  /**
   * True only for the six listed file types; readBook stores the result on the frame.
   */
  static boolean isKnownFormat(short fileType) {
    return fileType == eFileFormulaOne3
            || fileType == eFileFormulaOne6
            || fileType == eFileFormulaOne7
            || fileType == eFileExcel5
            || fileType == eFileExcel97
            || fileType == eFileExcel97And5;
  }

  /**
   * Every known format except FormulaOne7, which isSpecialFormat singles out.
   */
  static boolean isWritableFormat(short fileType) {
    return isKnownFormat(fileType) && fileType != eFileFormulaOne7;
  }

  static boolean isSpecialFormat(short fileType) {
    return fileType == eFileFormulaOne7;
  }

  /**
   * Shorten the path to the file name to maxLen.
   */
  String shortenPath(String path) {
    // Paths shorter than 41 characters come back unchanged. When the file name alone is longer
    // than 34 characters, the whole path is returned wrapped in "..." and a separator.
    int maxLen = 41;
    if (path != null) {
      if (path.length() >= maxLen) {
        File file = new File(path);
        String scanPath = file.getPath();
        String scanFile = file.getName();
        String trailerText = "...";
        if (scanPath != null) {
          String dirSep = System.getProperty("file.separator");
          // value too long, nothing to eat
          if (scanFile.length() > maxLen - 7)
            return trailerText + dirSep + path + trailerText;
          // Keeps the head of the path so the result is 41 characters: a 10-character name gives
          // 27 path characters, then "...", the separator and the name.
          return scanPath.substring(0, maxLen - scanFile.length() - 4) +
            trailerText + dirSep + scanFile;
        }
        return path + trailerText;
      }
    }

    return path;
  }

  /**
   * Loaded from the settings on first use.
   */
  File getCurrentDir() {
    if (currentDir == null) {
      currentDir = new File(settings.getCurrentDir());
    }
    return currentDir;
  }

  FileChooser getSaveChooser() {
    return saveChooser;
  }

  /**
   * Prompt user to get file name and optional parameters.
   * @param style 0 to open a file, 1 to save a copy, otherwise to save the book.
   */
  File chooseFile(short style) {
    File ret = null;

    // choosingFile makes a nested call return null instead of opening a second dialog. Both
    // choosers are built on first use and after a look-and-feel change. Style 0 returns the open
    // chooser's selection; other styles return the save chooser's file with its extension added.
    // The result is null on cancel; errors are shown with resource text 41.
    if (!choosingFile) {
      choosingFile = true;
      try {
        updateActiveChild();
        // Initialize one time
        if (openChooser == null) {
          // Each filter pairs extensions and a label with a file-type flag, which
          // selectFilterByFlags and getFlags use; several filter objects are shared by both
          // choosers.
          FileFilter fileXLS = new FileFilter("vts", getString(4), (short) 13);
          FileFilter fileVTS = new FileFilter("vts", getString(5), (short) 12);
          FileFilter fileF1B = new FileFilter("vts", getString(6), (short) 5);
          FileFilter fileXLT = new FileFilter("xls", getString(7), (short) 11);
          FileFilter fileXLA = new FileFilter("xls", getString(8), (short) 11);
          FileFilter fileXLW = new FileFilter("xls", getString(10), (short) 4);
          FileFilter fileTXT = new FileFilter("txt", getString(11), (short) 3);
          FileFilter fileTSV = new FileFilter("txt", getString(12), (short) 6);
          FileFilter fileCSV = new FileFilter("txt", getString(13), (short) 15);
          FileFilter fileUTF16 = new FileFilter("txt", getString(14), (short) 16);
          FileFilter fileHTM = new FileFilter(new String[]{"htm", "html"}, getString(15), (short) 101);
          FileFilter fileHTMV = new FileFilter(new String[]{"htm", "html"}, getString(16), (short) 102);
          FileFilter fileAll = new FileFilter("*", getString(17), (short) 103);
          FileFilter fileODS = new FileFilter("xls", getString(9), (short) 14);
          // The toggle filter (Excel and f1b)
          FileFilter fileF1B_EXCEL = new FileFilter(new String[]{"vts", "xls"}, getString(3), (short) 104);
          // Also reset here, so a rebuilt chooser starts in the saved directory again.
          currentDir = new File(settings.getCurrentDir());
          openChooser = new FileChooser(resources, null, JFileChooser.OPEN_DIALOG);
          openChooser.addFilter(fileF1B_EXCEL);
          openChooser.addFilter(fileXLS);
          openChooser.addFilter(fileXLT);
          openChooser.addFilter(fileTXT);
          openChooser.addFilter(fileCSV);
          openChooser.addFilter(fileAll);
          // The open chooser starts on the combined filter with flag 104.
          openChooser.selectFilterByFlags((short) 104);

          openChooser.invalidate();

          saveChooser = new FileChooser(resources, null, JFileChooser.SAVE_DIALOG);
          // Add filters in desired order
          saveChooser.addFilter(fileXLS);
          saveChooser.addFilter(fileXLA);
          saveChooser.addFilter(fileODS);
          saveChooser.addFilter(fileVTS);
          saveChooser.addFilter(fileF1B);
          saveChooser.addFilter(fileXLW);
          saveChooser.addFilter(fileTXT);
          saveChooser.addFilter(fileTSV);
          saveChooser.addFilter(fileCSV);
          saveChooser.addFilter(fileUTF16);
          saveChooser.addFilter(fileHTM);
          saveChooser.addFilter(fileHTMV);

          // The save chooser starts on flag 13, the same type buildUi and the recent-file command
          // pass to readBook and openBook.
          saveChooser.selectFilterByFlags((short) 13);
          saveChooser.invalidate();
        }

        switch (style) {
          case 0:
            // A directory that no longer exists is not applied.
            if (currentDir.exists()) {
              openChooser.setCurrentDirectory(currentDir);
            }
            // If reopening a failed book
            openChooser.setSelectedFile(pendingFile);
            openChooser.rescanCurrentDirectory();
            if (openChooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
              currentDir = openChooser.getCurrentDirectory();
              openChooser.cancelSelection();
              ret = openChooser.getSelectedFile();
            }
            break;

          default:
            // Title text 671 for style 1, 672 for any other save style.
            saveChooser.setDialogTitle(resources.getString(
              style == 1
              ? 671
              : 672));

            BookInternalFrame frame = getActiveFrame();
            if (currentDir.exists()) {
              saveChooser.setCurrentDirectory(currentDir);
            }
            if (frame != null) {
              // The save dialog preselects the active book's current file type and name.
              saveChooser.selectFilterByFlags(frame.writeParams.getFileType());
              File saveFile = new File(frame.getBookName());
              saveChooser.setSelection(saveFile);
            }
            saveChooser.rescanCurrentDirectory();
            if (saveChooser.showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {
              currentDir = saveChooser.getCurrentDirectory();
              saveChooser.cancelSelection();
              ret = saveChooser.getFileWithExtension();
            }
            break;
        }
      } catch (Throwable t) {
        showErrorWithContext(getString(41), t);
      } finally {
        choosingFile = false;
      }
    }

    return ret;
  }

  private void layoutFrame(BookInternalFrame frame, int childNum) {
    // Cascades frames sized 85% by 75% of the desktop. Example: a 1000-wide desktop gives width
    // 850, step (150 / 7) + 0.5 = 21.5, so frame 3 sits at x 64; the ninth frame wraps back to
    // step 0.
    Dimension screenSize = desktop.getSize();
    int width = (screenSize.width * 85) / 100;
    int height = (screenSize.height * 75) / 100;
    int stepsAllowed = 8 - 1; // 8 children should fit
    int step = childNum % 8;
    frame.setBounds((int) (step * ((screenSize.width - width) / stepsAllowed + 0.5)),
      (int) (step * ((screenSize.height - height) / stepsAllowed + 0.5)), width, height);
  }

  /**
   *
   * @param context "Cannot open file abc.vts"
   * @param t exception
   */
  void showErrorWithContext(String context, Throwable t) {
    // Example: context "Cannot open file abc.vts" with detail "Access denied" becomes "Cannot open
    // file abc.vts\n( Access denied )"; with no detail the exception's toString fills the
    // parentheses.
    String message;
    String detail = t.getLocalizedMessage();
    if (detail != null && !detail.equals("")) {
      message = context + "\n( " + detail + " )";
    } else {
      message = context + "\n( " + t + " )";
    }
    showErrorMessage(message);
  }

  // Remove closed window
  void updateUndoFrame(JInternalFrame closingFrame) {
    // Drops undo entries tied to the frame so undo never reaches a closed window.
    if (hasUndo()) {
      undoManager.discardEditsFor(closingFrame);
    }
  }

  private void buildUi() {
    // Order matters: repaints are deferred, menus, toolbars and desktop are built, undo limit set,
    // command-line files read, an empty or pending book opened if nothing else is, frames laid
    // out, then queued openers posted. Repaints resume at the end of run.
    javax.swing.RepaintManager repaintManager = javax.swing.RepaintManager.currentManager(this);
    if (repaintManager instanceof RepaintManager) {
      ((RepaintManager) repaintManager).deferRepaints();
      repaintPending = true;
    }

    // Make sure the screen gets updated
    getRootPane().repaint();

    Group group = getGroup();

    // Content pane has border layout
    JPanel contentPane = (JPanel) getContentPane();

    getRootPane().setOpaque(false);
    getLayeredPane().setOpaque(false);
    contentPane.setOpaque(false);
    contentPane.setLayout(new BorderLayout(0, 0));

    // Create the menu from resource
    MenuBuilder menuBuilder = new MenuBuilder(group);

    // Three binding tables from resources 935 to 937; keyHandler is the one passed to the menu
    // builder and consulted first by dispatchKey.
    keyHandler = new KeyBinding(group, this, resources, 935);
    altKeyHandler = new KeyBinding(group, this, resources, 936);
    otherKeyHandler = new KeyBinding(group, this, resources, 937);

    menuBar = menuBuilder.buildMenu(this, 434, 440, keyHandler);
    setJMenuBar(menuBar);

    // North component is tool bar
    ToolBarBuilder toolBuilder = new ToolBarBuilder(group);

    JPanel toolBarPanel = new JPanel();
    toolBarPanel.setLayout(new BorderLayout(0, 0));

    // Toolbar ids 333 to 335 are also the menu commands that toggle them in handleCommand.
    toolBarPanel.add("West", westToolBar = toolBuilder.createToolBar(this, 333));
    toolBarPanel.add("South", southToolBar = toolBuilder.createToolBar(this, 334));

    contentPane.add("North", toolBarPanel);

    // Center component is where the child windows are
    buildDesktop();

    // South pane has status bar
    contentPane.add("South", bottomToolBar = toolBuilder.createToolBar(this, 335));

    // Show tool bars as configured
    westToolBar.setVisible(settings.isWestToolBarVisible());
    southToolBar.setVisible(settings.isSouthToolBarVisible());
    bottomToolBar.setVisible(settings.isBottomToolBarVisible());

    // Set undo limit
    try {
      setUndoLimit(settings.getUndoLimit());
    } catch (F1Exception ex) {
    }

    // Open any files specified on command line
    if (pendingFiles != null) {
      // Command-line files are read as file type 13; a failure prints a message to standard output
      // and the next file is still tried.
      for (int i = 0; i < pendingFiles.length; i++) {
        String file = pendingFiles[i];
        try {
          readBook(file, (short) 13);
        } catch (Throwable t) {
          System.out.println(resources.formatString(40, file));
        }
      }
      pendingFiles = null;
    }

    // Open one empty window if nothing open
    if (getFrameCount() == 0) {
      // Only when nothing opened does the pending book get a frame; pendingBook can be null here.
      addFrame(pendingBook, null, null, null);
    }
    pendingBook = null;

    // Restore maximized state of children
    setAllMaximized(settings.isMaximized());

    // Set state when complete
    startupState = 3;

    // Perform activities after paint first time
    for (int i = 0; i < pendingRunnables.size(); i++) {
      // BookOpeners queued by queueBookOpener while the UI was not ready are posted to the event
      // queue now.
      SwingUtilities.invokeLater((BookOpener) pendingRunnables.elementAt(i));
    }
    pendingRunnables.removeAllElements();
  }

  /**
   * Holds an opener until buildUi posts it.
   */
  void queueBookOpener(BookOpener opener) {
    pendingRunnables.addElement(opener);
  }

  /**
   * Check if a command on main application menus should be handled.
   */
  public boolean handleCommand(int cmdResID, int submenuPos, Component context) {
    // Prevent reentrancy
    getGroup().getLock();
    try {
      boolean ret = false;

      // The active frame gets the first chance; the designer handles the command only if the frame
      // returns false, and unknown ids return false.
      BookInternalFrame frame = getActiveFrame();
      if (frame != null) {
        ret = frame.handleCommand(cmdResID, submenuPos, context);
      }

      if (!ret) {
        ret = true;

        switch (cmdResID) {
          case 287:
            clearErrors();
            addFrame(null, null, null, null);
            break;
          case 288:
            openBookDialog();
            break;
          case 306:
            // submenuPos indexes the recent-file list; the file is opened as type 13.
            openBook(settings.getRecentFiles()[submenuPos], (short) 13);
            break;
          case 307:
            dispose();
            break;
          case 309:
            // Undo is refused when the active book contains a data range and the group does not
            // allow copying data ranges; updateTool applies the same test to enable the item.
            boolean dataRangeCopySelected = frame == null
              ? false : frame.getController2().getBook().isContainsDataRange();
            if (hasUndo() && (!dataRangeCopySelected || group.isAllowDataRangeCopy())) {
              undo();
            }
            break;
          case 310:
            redo();
            break;
          case 333:
            settings.setWestToolBarVisible(!settings.isWestToolBarVisible());
            westToolBar.setVisible(settings.isWestToolBarVisible());
            break;
          case 334:
            settings.setSouthToolBarVisible(!settings.isSouthToolBarVisible());
            southToolBar.setVisible(settings.isSouthToolBarVisible());
            break;
          case 335:
            settings.setBottomToolBarVisible(!settings.isBottomToolBarVisible());
            bottomToolBar.setVisible(settings.isBottomToolBarVisible());
            break;
          case 342:
            // Command 342 toggles the window list dialog.
            if (windowListDialog == null) {
              showWindowList(frame);
            } else {
              windowListDialog.dispose();
              windowListDialog = null;
            }
            break;
          case 396:
            // The dialog is seeded from the active frame's write params; after it closes its
            // fields are compared with them.
            PasswordDialog passwordDialog = new PasswordDialog(this);
            passwordDialog.openPassword = frame.writeParams.getOpenPassword();
            passwordDialog.savePassword = frame.writeParams.getSavePassword();
            passwordDialog.encryption = frame.writeParams.getEncryption();
            passwordDialog.setVisible(true);

            if (passwordDialog.openPassword != frame.writeParams.getOpenPassword()
              || passwordDialog.savePassword != frame.writeParams.getSavePassword()
              || passwordDialog.encryption != frame.writeParams.getEncryption()) {
              // Message 282 appears when the open or save password changed, or the encryption
              // changed while an open password is set.
              if (passwordDialog.openPassword != frame.writeParams.getOpenPassword()
                || passwordDialog.savePassword != frame.writeParams.getSavePassword()
                || (passwordDialog.encryption != frame.writeParams.getEncryption()
                && frame.writeParams.getOpenPassword() != null)) {
                showErrorMessage(getString(282));
              }
              frame.writeParams.setOpenPassword(passwordDialog.openPassword);
              frame.writeParams.setSavePassword(passwordDialog.savePassword);
              frame.writeParams.setEncryption(passwordDialog.encryption);
              // Mark passwords as modified
              frame.markBookModified();
            }
            // Copy password meta data to other windows containing this book
            for (int i = 0, iLen = getFrameCount(); i < iLen; i++) {
              // Command 424 passes the active frame's writeParams to its new frame, so frames can
              // hold the same object; only frames on the same Book with their own params get the
              // copy.
              BookInternalFrame iframe = getDesktopFrame(i);
              // Case where there is another open window on the same book
              if (iframe.getJBook().getBook() == frame.getJBook().getBook()
                && iframe.writeParams != frame.writeParams) {
                iframe.writeParams.setOpenPassword(frame.writeParams.getOpenPassword());
                iframe.writeParams.setSavePassword(frame.writeParams.getSavePassword());
                iframe.writeParams.setEncryption(frame.writeParams.getEncryption());
              }
            }
            updateFrameTitles(frame, false);
            break;
          case 399:
            new SettingsDialog(this).setVisible(true);
            break;
          case 424:
            // Opens the active book again: a clone of its JBook in a new frame with the same read
            // results, write params and save password.
            addFrame((JBook) getActiveFrame().getJBook().clone(),
              getActiveFrame().readResults,
              getActiveFrame().writeParams,
              getActiveFrame().savePassword);
            break;
          case 425:
            setAllMaximized(false);
            break;
          case 426:
            tileFrames();
            break;
          case 427:
            stackFrames(false);
            break;
          case 428:
            stackFrames(true);
            break;
          case 429:
            try {
              // Positions count from the oldest frame: with 3 frames, position 0 maps to index 2,
              // the oldest. Failures are ignored.
              BookInternalFrame instanceFrame = instance.getFrame(instance.getFrameCount() - submenuPos - 1);
              if (instanceFrame.isIcon()) {
                instanceFrame.setIcon(false);
              }
              if (!instanceFrame.isSelected()) {
                instanceFrame.setSelected(true);
              }
            } catch (Throwable et) {
            }
            break;
          case 430:
            new WindowsDialog(instance).setVisible(true);
            break;
          case 432:
            showHelp();
            break;
          case 433:
            new AboutDialog(instance).setVisible(true);
            break;
          default:
            ret = false;
        }
      }

      // Re-activate the final active book
      if (dialogs.size() == 0) {
        // Focus goes back to the active book unless a tracked dialog is open.
        focusActiveFrame();
      }

      return ret;
    } finally {
      getGroup().releaseLock();
    }
  }

  /**
   * Callback to for creating combo box entries.
   */
  public boolean updateTool(ToolSpec spec, Component context) {
    // Combo boxes are filled once, on the first update when empty; icons and the euro default are
    // set by kind. The active frame then updates the tool, and the designer's defaults apply only
    // if it declines; the result says whether anyone handled the tool.
    boolean handled = false;

    switch (spec.kind) {
      case 496: {
        // This may be the navigation combobox or the font name combobox
        ToolComboBox combo = context instanceof ToolComboBox ? (ToolComboBox) context : null;
        if (combo != null && combo.getItemCount() == 0) {
          combo.setSorting(true, true, group);
          combo.addItems(Environment.getInstance().getFontList2());
          // Add document formatted font name(s) which may not be installed
          String fontName = Locale.getDocFontSerif(group.getUILocale());
          // Runs twice: first for the serif document font, then sans-serif, each added only if
          // missing.
          for (int j = 0; j < 2; j++) {
            if (combo.indexOfItem(fontName) < 0) {
              combo.addItem(fontName);
            }
            fontName = Locale.getDocFontSansSerif(group.getUILocale());
          }
        }
        break;
      }
      case 497: {
        // This may be the navigation combobox or the font size combobox
        ToolComboBox combo = context instanceof ToolComboBox ? (ToolComboBox) context : null;
        // Get font size items
        if (combo != null && combo.getItemCount() == 0) {
          // Exactly 16 entries: 8 to 12, 14 to 28 in steps of 2, then 36, 48 and 72.
          Object[] sizeLabels = new Object[16];
          int ndx = 0;
          for (int sizes = 8; sizes <= 12; sizes++) {
            sizeLabels[ndx++] = Integer.toString(sizes);
          }
          for (int sizes = 14; sizes <= 28; sizes += 2) {
            sizeLabels[ndx++] = Integer.toString(sizes);
          }
          sizeLabels[ndx++] = "36";
          sizeLabels[ndx++] = "48";
          sizeLabels[ndx++] = "72";
          combo.addItems(sizeLabels);
          Component editorComp = combo.getEditor().getEditorComponent();
          if (editorComp instanceof JTextField) {
            ((JTextField) editorComp).setColumns(3);
          }
        }
        break;
      }
      case 507:
        spec.icon = icon;
        break;
      case 508:
        spec.icon = altIcon;
        break;
      case 509:
        // Selected by default when either the UI locale or the format locale is a euro country.
        spec.defaultSelected = Locale.isEuroCountry(getGroup().getUILocale())
          || Locale.isEuroCountry(getGroup().getFormatLocale());
        break;
      default:
        break;
    }

    // Update tool from active frame
    BookInternalFrame frame = getActiveFrame();
    if (frame != null) {
      handled = frame.updateTool(spec, context);
    }

    if (!handled) {
      handled = true;
      switch (spec.kind) {
        // cmd ids
        case 287:
        case 288:
        case 307:
        case 399:
        case 432:
          spec.selectable = true;
          break;
        case 304:
          spec.defaultSelected = false;
          break;
        // Recently used files
        case 306: {
          int count = getSettings().getRecentFileCount();
          if (spec.position < count) {
            spec.defaultSelected = true;
            spec.selectable = true;
            String order = Integer.toString(spec.position + 1);
            String fname = shortenPath(getSettings().getRecentFiles()[spec.position]);
            // Example: position 0 with file "/data/a.vts" reads "1 /data/a.vts" with mnemonic '1';
            // getMaxItems caps the list at nine, so the mnemonic is one digit.
            spec.text = order + ' ' + fname;
            spec.mnemonic = spec.text.charAt(0);
            break;
          }
          spec.defaultSelected = false;
          spec.selectable = false;
          break;
        }
        case 309: {
          boolean editing = frame == null ? false : frame.getController2().isEditing();
          boolean dataRangeCopySelected = frame == null ? false : frame.getController2().getBook().isContainsDataRange();
          // Check if in cell editing mode which changes string
          if (hasUndo() && !editing && (!dataRangeCopySelected || group.isAllowDataRangeCopy())) {
            // During cell editing the item is left as it is. Otherwise the text is choices[0] when
            // there is no undo name, or choices[1] with the name put into its placeholder.
            if (spec.choices != null) {
              String name = undoManager.getUndoName();
              spec.text = name == null ? spec.choices[0] : RscBase.substitutePlaceholders(spec.choices[1], name);
            }
            spec.selectable = undoManager.canUndo();
          }
          break;
        }
        case 310: {
          boolean editing = frame == null ? false : frame.getController2().isEditing();
          // Check if in cell editing mode which changes string
          if (hasUndo() && !editing) {
            if (spec.choices != null) {
              String name = undoManager.getRedoName();
              spec.text = name == null ? spec.choices[0] : RscBase.substitutePlaceholders(spec.choices[1], name);
            }
            spec.selectable = undoManager.canRedo();
          }
          break;
        }
        case 333:
          spec.selectable = true;
          spec.checked = settings.isWestToolBarVisible();
          break;
        case 334:
          spec.selectable = true;
          spec.checked = settings.isSouthToolBarVisible();
          break;
        case 335:
          spec.selectable = true;
          spec.checked = settings.isBottomToolBarVisible();
          break;
        case 342:
          spec.selectable = true;
          spec.checked = windowListDialog != null;
          break;
        case 396:
          spec.selectable = frame != null;
          break;
        case 403:
          spec.defaultSelected = true;
          spec.selectable = false;
          spec.icon = dataIcon;
          break;
        case 424:
        case 425:
        case 426:
        case 427:
        case 428:
        case 430:
          spec.selectable = frame != null;
          break;
        // Window menu
        case 429: {
          int count = instance.getFrameCount();
          if (spec.position < count) {
            spec.defaultSelected = true;
            spec.selectable = true;
            // Uses the same oldest-first mapping as command 429 in handleCommand; the entry is
            // checked when it names the selected frame.
            int indexToFrame = count - spec.position - 1;
            String order = Integer.toString(spec.position + 1);
            String fname = shortenPath(instance.getFrame(indexToFrame).getTitle());
            spec.text = order + ' ' + fname;
            spec.mnemonic = spec.text.charAt(0);
            spec.checked = getActiveIndex() == indexToFrame;
            break;
          }
          spec.defaultSelected = false;
          spec.selectable = false;
          break;
        }
        case 433:
          spec.selectable = true;
          if (spec.text != null) {
            // The About label has the application title put into its placeholder.
            spec.text = RscBase.substitutePlaceholders(spec.text, getAppTitle());
          }
          break;
        case 493:
          spec.selectable = false;
          break;
        default:
          handled = false;
          break;
      }
    }

    return handled;
  }

  public void prepareCommand(int cmdResID) {
  }

  /**
   * Nine items for the recent-file and window lists; other commands ask the active frame's
   * commandState, or return 0 with no frame.
   */
  public int getMaxItems(int cmdResID) {
    switch (cmdResID) {
      case 306:
        return 9;
      case 429:
        return 9;
      default:
        BookInternalFrame frame = getActiveFrame();
        return frame != null ? frame.commandState(cmdResID) : 0;
    }
  }

  /**
   * Lets the active frame finish a command it started.
   */
  public void releaseCommand(int cmdResID) {
    BookInternalFrame frame = getActiveFrame();
    if (frame != null)
      frame.commandFinished(cmdResID);
  }

  public KeyBinding getKeyBinding() {
    KeyBinding ret = null;

    BookInternalFrame frame = getActiveFrame();
    if (frame != null) {
      ret = frame.getKeyBinding();
    }

    return ret;
  }

  public void showWindowList(BookInternalFrame active) {
    // The first call creates and shows the dialog; later calls only swap in the active frame's
    // notes, or null when there is no frame.
    if (windowListDialog == null) {
      windowListDialog = new WindowListDialog(this);
      if (active == null) {
        windowListDialog.setMessages((Vector) null);
      } else {
        windowListDialog.setMessages(active.notes);
      }
      windowListDialog.show();
    } else {
      if (active == null) {
        windowListDialog.setMessages((Vector) null);
      } else {
        windowListDialog.setMessages(active.notes);
      }
    }
  }

  public WindowListDialog getWindowListDialog() {
    return windowListDialog;
  }

  /**
   * Clearing the reference lets the next 342 command create a fresh dialog.
   */
  public void clearWindowListDialog() {
    windowListDialog = null;
  }

  public BookOptions getBookOptions() {
    return bookOptions;
  }

  /**
   * Errors collect between clearErrors, called before each read and new book, and takeErrors.
   */
  public void handleError(CodeMessage error) {
    items.addElement(error);
  }

  public void clearErrors() {
    items.removeAllElements();
  }

  public Vector takeErrors() {
    // Swaps in a new vector, so the caller owns the returned list and later errors go to the new
    // one.
    Vector tmp = items;
    items = new Vector();
    return tmp;
  }

  private void showHelp() {
    String helpApplication = null;
    String helpDocument = null;

    String seperator = System.getProperty("file.separator");

    // setup help application as seen in settings (if available)
    helpApplication = getSettings().getHelpApplication();
    if (helpApplication != null) {
      if (helpApplication.length() > 0) {
        File helpApp = new File(helpApplication);
        if (!helpApp.exists()) {
          helpApplication = null;
        }
      } else {
        helpApplication = null;
      }
    }

    if (helpApplication == null) {
      // otherwise setup a default
      // use HyperlinkHelper if running on Windows
      if (System.getProperty("os.name").startsWith("Windows")) {
        helpApplication = "HyperlinkHelper";
      } else {
        // lets find it ourselves
        HelpLocationDialog hld = new HelpLocationDialog(this);
        hld.show();
        if (!hld.isAccepted()) {
          return;
        }
        helpApplication = getSettings().getHelpApplication();
      }
    }

    // setup help document location as seen in settings (if available)
    helpDocument = getSettings().getHelpDocument();
    if (helpDocument != null) {
      if (helpDocument.length() > 0) {
        File helpDir = null;
        // The setting may name the page itself or the folder holding it.
        if (helpDocument.endsWith("wwhelp.htm")) {
          helpDir = new File(helpDocument);
        } else {
          helpDir = new File(helpDocument + seperator + "wwhelp.htm");
        }
        if (!helpDir.exists()) {
          helpDocument = null;
        } else {
          helpDocument = helpDir.getAbsolutePath();
        }
      } else {
        helpDocument = null;
      }
    }

    if (helpDocument == null) {
      // otherwise setup a default
      StringBuffer helpDir = new StringBuffer(System.getProperty("user.dir"));
      helpDir.append(seperator);
      helpDir.append("help");
      helpDir.append(seperator);
      helpDir.append("docs");
      helpDir.append(seperator);
      helpDir.append("wwhelp.htm");

      File helpDirectory = new File(helpDir.toString());
      if (!helpDirectory.exists()) {
        helpDocument = null;
      } else {
        helpDocument = helpDirectory.getAbsolutePath();
      }
    }

    // lets find the help document ourselves
    if (helpDocument == null) {
      HelpFileDialog hfd = new HelpFileDialog(this);
      hfd.show();
      if (!hfd.isAccepted()) {
        return;
      }
      helpDocument = getSettings().getHelpDocument();
    }

    // create the help command
    StringBuffer helpCommand = new StringBuffer(helpApplication);
    helpCommand.append(" file://");
    helpCommand.append(helpDocument);

    // append file separator
    if (!helpDocument.endsWith("wwhelp.htm")) {
      // Only a page path chosen through the help file dialog can lack the page name here; the
      // separator and page are appended.
      helpCommand.append(seperator);
      helpCommand.append("wwhelp.htm");
    }

    // execute the help document
    try {
      Runtime r = Runtime.getRuntime();
      if (r != null) {
        r.exec(helpCommand.toString());
      }
    } catch (Exception ex) {
    }
  }

  private void clearCursors(Component comp) {
    // Each component's cursor is saved and then cleared so it inherits its parent's; the frame's
    // wait cursor then shows over the whole window.
    Cursor c = comp.getCursor();
    if (c != null) {
      savedCursors.put(comp, c);
      comp.setCursor(null);
    }
    if (comp instanceof Container) {
      Container container = (Container) comp;
      for (int i = container.getComponentCount(); --i >= 0; ) {
        clearCursors(container.getComponent(i));
      }
    }
  }

  private void restoreCursors(Component comp) {
    // Puts saved cursors back down the tree; components added while busy have no saved entry and
    // are left alone.
    Cursor c = (Cursor) savedCursors.get(comp);
    if (c != null) {
      comp.setCursor(c);
    }
    if (comp instanceof Container) {
      Container container = (Container) comp;
      for (int i = container.getComponentCount(); --i >= 0; ) {
        restoreCursors(container.getComponent(i));
      }
    }
  }

  public void beginBusy() {
    // Calls nest: only the outermost begin and end change cursors, so two beginBusy calls and one
    // endBusy keep the wait cursor.
    if (busyDepth++ == 0) {
      clearCursors(this);
      setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    }
  }

  public void endBusy() {
    // The outermost end restores the cursors and empties the saved map.
    if (--busyDepth == 0) {
      restoreCursors(this);
      savedCursors.clear();
    }
  }

  /**
   * Compared once in the constructor with a fixed value.
   */
  public static int buildKey;
  public Resources resources;
  public ImageIcon icon;
  public ImageIcon altIcon;
  ImageIcon dataIcon;
  ImageIcon altDataIcon;
  ToolSpec deleteObjectsTool;
  ToolSpec deleteCellsTool;
  /**
   * Non-null while the window list dialog is open; command 342 toggles it.
   */
  private WindowListDialog windowListDialog = null;
  /**
   * Passed to every book readBook opens, carrying the XML validation and logging options.
   */
  private BookOptions bookOptions = new BookOptions();
  /**
   * CodeMessages collected by handleError.
   */
  private Vector items = new Vector();
  private int nextId;
  /**
   * Next cascade step for addFrame; setAllMaximized and removeFrame reset it.
   */
  private int activeIndex;
  /**
   * Created on first use by getGroup.
   */
  private Group group;
  JDesktopPane desktop;
  private UpdatableToolBar westToolBar;
  private UpdatableToolBar southToolBar;
  private UpdatableToolBar bottomToolBar;
  /**
   * Null while undo is off.
   */
  private UndoManager undoManager;
  /**
   * Open frames, newest first.
   */
  private Vector windows = new Vector();
  /**
   * True only while dispose runs.
   */
  private boolean closing;
  /**
   * Tool dialogs registered through addDialog.
   */
  private Vector dialogs = new Vector();
  private FileChooser openChooser;
  private FileChooser saveChooser;
  private File currentDir;
  /**
   * File whose last open failed; the open dialog preselects it.
   */
  private File pendingFile = null;
  /**
   * Guards chooseFile against nested calls.
   */
  private boolean choosingFile;
  /**
   * Posted by removeFrame so focus moves only after the removal settles; the desktop takes focus
   * when no frame is left.
   */
  private Runnable focusTask = new Runnable() {
    public void run() {
      if (getFrameCount() > 0) {
        focusActiveFrame();
      } else {
        desktop.requestFocus();
      }
    }
  };
  // Application startup states (see buildUi method for use)
  short startupState;
  /**
   * Book and file list from the constructor, waiting for buildUi.
   */
  JBook pendingBook;
  String[] pendingFiles;
  KeyBinding keyHandler;
  KeyBinding altKeyHandler;
  KeyBinding otherKeyHandler;
  JMenuBar menuBar;
  /**
   * BookOpeners waiting for buildUi to post them.
   */
  Vector pendingRunnables = new Vector();
  /**
   * Set when buildUi deferred repaints; run resumes them and clears it.
   */
  private boolean repaintPending;
  /**
   * Cursors saved by clearCursors, keyed by component.
   */
  Hashtable savedCursors = new Hashtable();
  /**
   * Nesting depth of beginBusy calls.
   */
  int busyDepth = 0;
}
