/*
 * Hosts the tabbed editor for one JDBC query, which is either plain SQL or a stored procedure, and
 * builds a different tab set for each kind. A clone of the query taken at construction is copied
 * back into it when the user discards changes. The tabs call back into the dialog to set the query
 * text, push parameter values and read column metadata. That metadata is cached and keyed by the
 * exact text that was run. Closing goes through confirmClose, which validates parameter names,
 * asks whether to keep the changes, checks whether the grouping columns still resolve, and records
 * whether a refresh is needed.
 */
package com.f1j.swing.data;

import com.f1j.data.DataRange;
import com.f1j.data.query.ColumnInfo;
import com.f1j.data.query.DatabaseQueryParamCollection;
import com.f1j.data.query.JdbcQuery;
import com.f1j.data.query.QueryParameterCollection;
import com.f1j.data.query.ParameterDescriptor;
import com.f1j.data.query.QueryMetaData;
import com.f1j.data.query.QueryMetaDataImpl;
import com.f1j.data.query.SqlParameterParser;
import com.f1j.spreadsheet.BookImpl;
import com.f1j.ss.report.ReportParameter;
import com.f1j.swing.MessageBox;
import com.f1j.swing.tools.TextControl;
import com.calnodor.util.F1Exception;
import com.calnodor.util.Obj;
import com.calnodor.util.RscBase;
import com.calnodor.util.StringList;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.SystemColor;
import java.awt.Toolkit;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.WindowEvent;
import java.util.Vector;

import javax.swing.WindowConstants;

/**
 * Listens to its own component events so that the tab pane's container is resized along with the
 * dialog.
 */
class DataQueryDlg extends BaseDataPanel implements ComponentListener {

    private JdbcQuery          query;
    /**
     * Snapshot of the query cloned in the constructor; it stays null if cloning throws, in which
     * case the later restore fails silently.
     */
    private JdbcQuery          queryCopy;
    private QueryPanel         queryTab;
    private PreviewPanel       previewTab;
    private SqlPanel           sqlTab;
    private GroupingPanel      groupingTab;
    private XmlOptionsPage2    sortTab;
    private FilterPanel        filterTab;
    private MessagePanel       messageTab;
    private JdbcProcedureQueryPanel procedureTab;
    private ProcedureParamsPanel procedureParamsTab;
    private ProcedureResultPanel procedureResultTab;
    private DataManagerDlg     manager;
    /**
     * A value of 1 asks for the query tab and 2 asks for the preview tab; while either is set,
     * confirmClose does not close and instead clears it back to 0.
     */
    private int                pendingTab       = 0;
    /**
     * Filled once from the book's report parameters in the constructor and not refreshed
     * afterwards; containsParameter only searches this list.
     */
    private StringList         parameterNames;
    private boolean            isNew            = false;

    /**
     * Set to true when the user rejects a grouping change; it then forces the keep/discard prompt
     * on the next close even if nothing looks modified.
     */
    private boolean            discardChanges   = false;
    /**
     * Grouping column names captured at open when the query has text and data ranges; a null value
     * skips the grouping check at close.
     */
    private String[]           savedGroupingNames;

    /**
     * Cached metadata together with the query text it was built from; lastQuery is null whenever
     * the cache must not be trusted.
     */
    private QueryMetaData[]    metaData;
    private String             lastQuery        = null;
    /**
     * ParameterDescriptor entries supplied by the tabs, copied into the query's parameter
     * collection by pushParameters.
     */
    private Vector             parameters;
    /**
     * Difference between the dialog size and the tab container size, measured after the dialog is
     * shown; sizePending means that difference is not computed yet.
     */
    private Dimension          baseSize;
    private boolean            sizePending      = false;
    
    DataQueryDlg(DataManagerDlg manager, JdbcQuery query, boolean isNew) {
        super(manager.getBook5(), 236, 868);
        this.query = query;
        this.manager = manager;
        this.isNew = isNew;
        
        // Any failure while cloning is swallowed, leaving queryCopy null.
        try {
            queryCopy = (JdbcQuery)query.clone(BookImpl.DEFAULT_CONTEXT);
        } catch (Throwable t) {}

        BookImpl book = (BookImpl)manager.getBook5().getBook();
        ReportParameter[] parameters = book.getReportParameterCollection().get();
        
        parameterNames = new StringList();
        if (parameters != null) {
            for (int i=0; i < parameters.length; i++) {
                parameterNames.add(parameters[i].getName());
            }
        }
        
        this.query.setEditMode(true);
        
        // The last execution is reset only for SQL queries; stored-procedure executions are kept.
        if (this.query.getLastExecution() != null && !query.isQueryStoredProcedure()) {
            this.query.getLastExecution().reset();
        }
        
        addComponentListener(this);
        setResizable(true);
        Rectangle bounds = DataManagerDlg.getSettings().getQueryEditorBounds();
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();

        // For example, on a 1920x1080 screen the default box starts at (710, 340); Math.max keeps
        // the origin at zero or above on screens smaller than the box.
        if (bounds.width == 0) { // no stored bounds: center a default size on the screen
            bounds = new Rectangle(
                    Math.max(screenSize.width / 2 - 250, 0),
                    Math.max(screenSize.height / 2 - 200, 0),
                    500, 400);
        }
        if (bounds.width > screenSize.width) {
            bounds.width = screenSize.width;
        }
        if (bounds.height > screenSize.height) {
            bounds.height = screenSize.height;
        }

        getTabbedPane().setPreferredSize(new Dimension(640, 480));

        // Only the stored location is applied here; the size comes from pack() using the 640x480
        // preferred size of the tab pane.
        setLocation(bounds.x, bounds.y);

        // Tab fields for the other query kind stay null, so later code reaches queryTab and sqlTab
        // only for SQL, and the procedure panels only for procedures.
        if (query.isQueryStoredProcedure()){
            procedureTab = new JdbcProcedureQueryPanel(this);
            addTab(procedureTab);
        } else {
            queryTab = new QueryPanel(this);
            addTab(queryTab);
        }
        
        previewTab = new PreviewPanel(this);
        addTab(previewTab);

        if (query.isQueryStoredProcedure()) {
            procedureParamsTab = new ProcedureParamsPanel(this);
            addTab(procedureParamsTab);
            procedureResultTab = new ProcedureResultPanel(this);
            addTab(procedureResultTab);
        } else {
            sqlTab = new SqlPanel(this);
            addTab(sqlTab);
        }
        
        groupingTab = new GroupingPanel(this);
        addTab(groupingTab);
        
        sortTab = new XmlOptionsPage2(this);
        addTab(sortTab);
        
        filterTab = new FilterPanel(this);
        addTab(filterTab);
        
        messageTab = new MessagePanel(this);
        addTab(messageTab);
        
        // Set up the enabled tabs.
        savedGroupingNames = null;
        // With query text present, the preview opens and tabs are limited when there is no
        // execution yet or the text differs from the last executed text; any exception takes the
        // same path.
        if (trimToNull(getQuery2().getQuery()) != null) {
            
            if (hasDataRanges()) {
                savedGroupingNames = getGroupingNames();
            }
            
            try {
                if (getQuery2().isQueryStoredProcedure()) {
                    if ((getQuery2().getProcedureExecution() == null)) {
                        showPreview();
                        setTabLimit(1);
                    }
                } else if ((getQuery2().getLastExecution() == null) || !sameText(getQuery2().getQuery(),(
                                                      getQuery2().getLastExecution().getQuery()))) {
                    showPreview();
                    setTabLimit(1);
                }
            } catch (Exception e) {
                showPreview();
                setTabLimit(1);
            }
        } else {
            // For an empty query, a recent-tab setting of 1 opens the preview; every other value
            // leaves the first tab selected.
            switch (DataManagerDlg.getSettings().getRecentEditorTab()) {
                case 1:
                    showPreview();
                    setTabLimit(1);
                    break;
                default:
                    // show first tab
            }
        }
        
        pack();
    }
    
    boolean containsParameter(String name) {
        return (-1 != parameterNames.indexOf(name));
    }
    
    /**
     * Returns whether a tab was selected; the pending request is cleared in every case.
     */
    boolean activatePendingTab() {
        boolean tabMoved = false;
        if (pendingTab == 1)
        {   
            this.selectTab(queryTab);
            tabMoved = true;
        } else if (pendingTab == 2)
        {   
            this.selectTab(previewTab);
            tabMoved = true;
        }
        pendingTab = 0;
        return tabMoved;
    }
    
    void setPendingTab(int pendingTab) {
        this.pendingTab = pendingTab;
    }
    
    /**
     * Maps the query's 1-based grouping column numbers to names through getColumnNames while the
     * book lock is held. For example, columns {2,3} over names {ID, NAME, CITY} give {NAME, CITY}.
     * It returns an empty array when there are no grouping columns, and null when column names are
     * unavailable.
     */
    private String[] getGroupingNames() {
        getBook3().getLock();
        String[] groupingNames = null;

        try{
            int[] cols = getQuery2().getGroupingColumns();
          
            if ((cols != null) && (cols.length > 0)) {
                String[] columnNames = null;
                groupingNames = null;
                columnNames = getColumnNames();

                if ((columnNames != null) && (columnNames.length > 0)) {
                    groupingNames = new String[cols.length];

                    for (int i = 0; i < groupingNames.length; i++) {
                        groupingNames[i] = columnNames[cols[i] - 1];
                    }
                }
            } else {
                groupingNames = new String[0];
            }
        } finally {
            // The lock is released in finally, so it is freed even if a lookup throws, such as
            // when a column number is out of range.
            getBook3().releaseLock();
        }

        return groupingNames;
    }



    public void updateTitle() {
        super.updateTitle();
        // Stored procedures get resource string 871 as the title prefix, while SQL queries extend
        // the base title.
        if (query.isQueryStoredProcedure()) {
            setTitle(getString(871) + " - " + query.getName());
        } else {
            setTitle(getTitle() + " - " + query.getName());
        }
    }
    
    /**
     * Treats null and an empty array as equal, then compares element by element with sameText. For
     * example, null and {} match, while {A} and {A, B} do not.
     */
    static private boolean sameColumns(String[] a, String[] b) {
        if ((a != null) && (a.length == 0)) a = null;
        if ((b != null) && (b.length == 0)) b = null;
        
        if (a == b) return true;
        
        if ((a != null) && (b != null) && (a.length == b.length)) {
            for (int i=0; i < a.length; i++) {
                if (!sameText(a[i], b[i])) {
                    return false;
                }
            }
            return true;
        }
        
        return false;
    }
    
    private boolean hasDataRanges() {
        DataRange[] dataRanges = getQuery2().getDataRanges();
        return ((dataRanges != null) && (dataRanges.length > 0));
    }
    
    /**
     * Removes the query's ranges through the manager while the book lock is held; any error is
     * ignored.
     */
    private void storeQuery() {
        getBook3().getLock();
        try {
            manager.removeQueryRanges(getQuery2());
        } catch (Exception e) {
        } finally {
            getBook3().releaseLock();
        }
    }

    public void confirmClose() {
        // Saves the tab pane's width and height together with the dialog's own position, which
        // restorePosition and the constructor read back.
        Rectangle bounds = getTabbedPane().getBounds();
        bounds.x = getBounds().x;
        bounds.y = getBounds().y;

        DataManagerDlg.getSettings().setQueryEditorBounds(bounds);

        // Disables automatic closing, so the window closes only through super.confirmClose or
        // dispose on the paths below.
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);

        boolean queryIsModified = isModified();

        if ((pendingTab != 2) &&
            (pendingTab != 1)) {
            // validate all query parameters
            if (getQuery2().getLastExecution() != null) {
                ParameterDescriptor desc;
                Vector vec = getQuery2().getLastExecution().getParameters();

                if (vec != null)
                    for (int i = 0; i < vec.size(); i++) {
                        desc = (ParameterDescriptor) vec.elementAt(i);

                        // The first parameter name of the last execution that is not a valid
                        // expression for the query's group shows message 646, and the dialog stays
                        // open.
                        if (!SqlParameterParser.isValidExpression(query.getGroup(),
                                desc.getName())) {
                            MessageBox.showMessageDialog(this,
                                RscBase.format(
                                    getString(646), desc.getName()),
                                getBook3().getApplicationName(),
                                0);
                            return;
                        }
                    }
            }
            // Clean up parameters when Current Query Configuration is closed.
            if (!queryIsModified && !discardChanges && !isNew) {

                // discard parameter changes
                try {
                    query.getBook().getReportParameterCollection().purge();
                } catch (Exception t) {
                    Obj.dumpDebugInfo(t,"Error purging parameters.");
                }
                super.confirmClose();
            } else {
                // A result of 0 validates and keeps the edits, and a result of 1 restores the
                // snapshot; any other result leaves the dialog open.
                int result = MessageBox.showConfirmDialog(this,
                                 getString(869),
                                 getBook3().getApplicationName(),
                                 1,
                                 3);

                if (result == 0) {
                    // If validation fails, the dialog stays open; validateQuery has already chosen
                    // which tab to show.
                    if (!validateQuery()) {
                        return;
                    }

                    // Runs only when grouping names were captured at open. Answering 1 keeps the
                    // dialog open with discardChanges set, while any other answer removes the
                    // query's ranges through storeQuery.
                    if ((savedGroupingNames != null) && !sameColumns(savedGroupingNames, getGroupingNames())) {
                        if (1 == MessageBox.showConfirmDialog(this,
                                    getString(870),
                                    getBook3().getApplicationName(),
                                    0,
                                    3)) {
                            discardChanges = true;
                            setAccepted(false);
                            return;
                        } else {
                            discardChanges = false;
                            storeQuery();
                        }
                    }

                    // Brings the report parameters into line with the data source collection's
                    // defined names; failures are ignored.
                    try {
                        ((BookImpl)getBook3().getBook()).
                            getReportParameterCollection(false).
                                setToDefinedNames(getBook3().getBook().getDataSourceCollection());
                    } catch (Exception e) {
                    }
                    dispose();

                    // After dispose, stores 1 as the recent editor type when a refresh is needed
                    // and 0 otherwise. For SQL, a refresh is needed when there is no execution or
                    // its text differs; for a procedure, it is needed when the procedure tab
                    // reports no parameters.
                    boolean isRefreshRequired = false;
                    try {
                        if (getQuery2().isQueryStoredProcedure()) {
                            isRefreshRequired = !procedureTab.hasParameters();
                        } else {
                            if ((getQuery2().getLastExecution() == null) || !sameText(getQuery2().getQuery(),(getQuery2().getLastExecution().getQuery()))) {
                                isRefreshRequired = true;
                            }
                        }
                    } catch (Exception e) {
                    }

                    DataManagerDlg.getSettings().setRecentEditorType(isRefreshRequired?1:0);
                } else if (result == 1) {
                    try {
                        // Copies the constructor's snapshot back into the query, undoing the edits
                        // before the parameters are purged.
                        query.copy(queryCopy, BookImpl.DEFAULT_CONTEXT);
                    } catch (Exception t) {}
                    
                    try {
                        query.getBook().getReportParameterCollection().purge();
                    } catch (Exception t) {
                        Obj.dumpDebugInfo(t,"Error purging parameters.");
                    }
                    super.confirmClose();
                }
            }

            return;
        } else {
            pendingTab = 0;
        }
    }

    public void windowOpened(WindowEvent e) {
        setResizable(true);
        
        if (queryTab != null) {
            queryTab.setOpened(true);
            if (getTabbedPane().getSelectedComponent() == queryTab) {
                queryTab.focusQuery();
            }
        }
        super.windowOpened(e);
    }

    //~--- get methods --------------------------------------------------------
    public JdbcQuery getQuery2() {
        return query;
    }

    /**
     * Returns true when the given text matches the last executed query text; a missing execution
     * or an exception gives false.
     */
    boolean isGroupedQuery(String query) {
        try {
            return ((getQuery2().getLastExecution() != null) && sameText(query, (getQuery2().getLastExecution().getQuery())));
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Sets status 2 while working and -1 when done; a tab is loaded and marked valid only the
     * first time, and is refreshed on every call.
     */
    private void refreshTab(QueryPanelBase tab) throws Throwable {
        setStatus(2);
        if (!tab.isLoaded()) {
            tab.load();
            tab.setValid(true);
        }
        tab.refresh();

        setStatus(-1);
    }

    /**
     * Refreshes the procedure parameters tab or the SQL tab, and only when the text contains
     * parameter markers.
     */
    private void refreshForQuery(String query) throws Throwable {
        if (hasParameterMarkers(query)) {
            refreshTab((getQuery2().isQueryStoredProcedure()) ? procedureParamsTab : sqlTab);
        }
    }

    void refreshCurrentQuery() throws Throwable      {
        refreshForQuery(getQuery2().getQuery());
    }

    /**
     * Returns the metadata array, reloading it only when the text to run differs from lastQuery or
     * nothing is cached. An empty query throws with message 873 for procedures and 872 for SQL.
     * With refresh set, the data is first refreshed through the parameter tabs, and grouping
     * columns are remapped by name onto the new columns.
     */
    QueryMetaData[] getMetaData(boolean refresh) throws Throwable {
        String runQuery = getQuery2().getQuery();

        if (trimToNull(runQuery) == null) {
            throw new Throwable(getString(query.isQueryStoredProcedure() ? 873 : 872));
        }
        
        // A parameterized query that matches the last execution and has unchanged parameters runs
        // with the previous parameter values substituted in, so the cache key is that expanded
        // text.
        if (hasParameterMarkers(runQuery) && isGroupedQuery(runQuery)
                && !getQuery2().isParameterChanged()) {
            runQuery = getQuery2().getLastExecution().getQueryWithParameters(true); // Use previous (valid) params
        }

        if ((lastQuery == null) || (metaData == null) ||
            !sameText(runQuery, lastQuery)) {

            String[] groupingNames = null;

            if (refresh) {
                // Grouping names must be read before the cache is cleared and the new metadata
                // is loaded, because getGroupingNames maps column numbers through the current
                // metadata's column names.
                String previousQuery = lastQuery;
                // Setting lastQuery to runQuery for a moment makes the nested getGroupingNames ->
                // getColumnNames -> getMetaData(false) call hit the cache and read the old
                // columns; lastQuery is then put back.
                if (metaData != null) lastQuery = runQuery;
                groupingNames = getGroupingNames();
                lastQuery = previousQuery;
            }

            lastQuery = null;   // Set up for recovery in case we throw

            metaData = null;
            
            if (refresh) {
                // Make sure there's data.  This can result in having to show
                // the query parameters, etc.
                refreshForQuery(runQuery);
            }

            // This can result in an error message
            if (getQuery2().isQueryStoredProcedure()) {
                // A null argument asks for metadata of the query's own text; otherwise the
                // substituted text is passed.
                metaData = getQuery2().getProcedureMetaData(sameText(runQuery, getQuery2().getQuery()) ? null : runQuery);
            } else {
                metaData = new QueryMetaData[1];
                metaData[0] = getQuery2().getQueryMetaData(sameText(runQuery, getQuery2().getQuery()) ? null : runQuery);
            }
            
            // Set Grouping Columns to valid column names only
            if ((groupingNames != null) && (groupingNames.length > 0)) {
                StringList list = new StringList(getColumnNames(),false,false,true);
                int count = 0;
                // Counts the old grouping names that still exist, then stores their new 1-based
                // positions. For example, old {CITY, AGE} against new columns {ID, CITY} gives {2}
                // with grouping enabled; if no name matches, grouping is cleared and disabled.
                for (int i=0; i < groupingNames.length; i++) {
                    if (list.indexOf(groupingNames[i]) >= 0) count++;
                }
                
                if (count > 0) {
                
                    int[] groupingCols = new int[count];
                    count = 0;
                    for (int i=0; i < groupingNames.length; i++) {
                        int index = list.indexOf(groupingNames[i]);
                        if (index >= 0) {
                            groupingCols[count++] = (index + 1);
                        }
                    }
                    getQuery2().setGroupingColumns(groupingCols);
                    getQuery2().setIntermediateXmlOption("EnableGrouping","true"); //$NON-NLS$
                } else {
                    getQuery2().setGroupingColumns(new int[0]);
                    getQuery2().setIntermediateXmlOption("EnableGrouping","false");
                }
            }
            
            // successful... record this query
            lastQuery = runQuery;
        }

        return metaData;
    }
    
    QueryMetaData[] loadMetaData() throws Throwable {
        return getMetaData(true);
    }

    // A '?' or a ':name' ended by a space, a comma or the end of the text marks a parameter
    private boolean hasParameterMarkers(String query) {
        // Examples: "a = ?" returns true at the '?'; "x = :id" returns true at the end of the
        // text; "SELECT 1" returns false. After a ':', any later space or comma counts, so "a:b c"
        // is also true.
        if (query == null) {
            return false;
        }

        boolean inParameterName = false;
        int len = query.length();

        for (int i = 0; i < len; i++) {
            char c = query.charAt(i);
            if (inParameterName) {
                switch (c) {
                    case ' ': 
                    case ',': 
                        return true;
                    default:
                }
            } else {
                switch (c) {
                case '?':
                case ':':
                    inParameterName = (c == ':');
                    // Only '?' returns at once; a ':' just starts a name, and falling through into
                    // the empty default has no effect.
                    if (!inParameterName) return true;
                default:
                }
            }
        }

        return inParameterName;
    }

    boolean hasParameters() {
        return hasParameterMarkers(getQuery2().getQuery());
    }

    /**
     * Selects the entry at the query's result index, since a procedure can return several result
     * sets while SQL has a single-element array.
     */
    QueryMetaData getCurrentMetaData(boolean refresh) throws Throwable {
        return getMetaData(refresh)[getQuery2().getResultIndex()];
    }
    QueryMetaData getCurrentMetaDataRefreshed() throws Throwable {
        return getCurrentMetaData(true);
    }
    /**
     * Linear search by identity; returns -1 for a tab that is not present, such as a removed
     * message tab or a null tab of the other query kind.
     */
    private int indexOfTab(DialogPanel tab) {
        for (int i = 0; i < getTabCount(); i++)
        {   
            if (getTab(i) == tab)
                return i;
        }
        return -1;
    }

    /**
     * Acts only when the trimmed text differs from the stored text or none is stored. It then
     * invalidates the editing tabs of the current kind, the preview and message tabs, and through
     * disableTabs the grouping and sort tabs.
     */
    void setQueryText(String query) {
        // Trim off trailing line endings, etc.
        query = trimToNull(query);
        
        if ((getQuery2().getQuery() == null) ||
            !sameText(query, getQuery2().getQuery())) {
            getQuery2().setQuery(query, getQuery2().isQueryStoredProcedure());
            if (getQuery2().isQueryStoredProcedure()) {
                procedureTab.setValid(false);
                procedureParamsTab.setValid(false);
                procedureResultTab.setValid(false);
            } else {
                queryTab.setValid(false);
                sqlTab.setValid(false);
            }
            previewTab.setValid(false);
            messageTab.setValid(false);
            
            disableTabs();
        }
    }

    void setQueryEnabled(boolean enabled) {
        if (getQuery2().isQueryStoredProcedure()) {
            procedureTab.setActive(enabled);
        } else {
            queryTab.setActive(enabled);
        }
    }

    /**
     * Returns false with no execution and true for empty text; otherwise it returns the sameText
     * comparison, which is true when the current text equals the last executed text.
     */
    boolean isQueryModified() {
        
        if (getQuery2().getLastExecution() == null) return false;
        
        if (trimToNull(getQuery2().getQuery()) == null) {
            return true;
        }
        
        try {
            return sameText(getQuery2().getQuery(), (getQuery2().getLastExecution().getQuery()));
        } catch (Exception e) {
            return false;
        }
    }

    boolean hasNoRows() {
        if (getQuery2().getLastExecution() == null) {
            return true;
        }
        return (getQuery2().getLastExecution().getRowCount() == 0);
    }

    /**
     * Marks the grouping, sort and message tabs as needing a reload.
     */
    void disableTabs() {
        groupingTab.setValid(false);
        sortTab.setValid(false);
        messageTab.setValid(false);
    }

    /**
     * Invalidates only the sort tab.
     */
    void disableGroupingTab() {
        sortTab.setValid(false);
    }

    void showPreview() {
        this.selectTab(previewTab);
        setMessageTabVisible(true);
    }

    /**
     * Re-adding the message tab places it last; its title is then set again from the panel's own
     * title when it has one.
     */
    void setMessageTabVisible(boolean visible) {
        int index = indexOfTab(messageTab);

        if (visible) {
            if (index < 0) {
                addTab(messageTab);
              
                String title = messageTab.getTabTitle();
                
                if (title != null) {
                    getTabbedPane().setTitleAt(indexOfTab(messageTab), 
                                          title);
                }
            }
        } else if (index >= 0) {
            removeTab(messageTab);   
        }
    }
    
    // Required for ComponentListener
    public void componentResized(ComponentEvent e)
    {
        // On the first resize after showing, baseSize becomes the dialog size minus the container
        // size. For example, a 660x560 dialog around a 640x480 container gives 20x80, so resizing
        // to 800x600 makes the container 780x520.
        if (baseSize != null) {
            if (sizePending) {
                sizePending = false;
                Dimension base = getTabbedPane().getParent().getSize();
                baseSize.width -= base.width;
                baseSize.height -= base.height;
            }
            Dimension size = getSize();
            size.width -= baseSize.width;
            size.height -= baseSize.height;
            
            getTabbedPane().getParent().setSize(size);
            
            validate();
            repaint();
        }
    }
    public void componentMoved(ComponentEvent e){}
    public void componentShown(ComponentEvent e)
    {
        // allow size of dialog to be established before using
        baseSize = getSize();
        sizePending = true;
    }
    public void componentHidden(ComponentEvent e){}

    /** Drops the parameter values entered so far, so none are pushed to the query. */
    void resetProcedureDefaults() {
        parameters = null;
    }

    /**
     * Always false for SQL queries, because procedureTab is null for them.
     */
    boolean isProcedureCurrent() {
        return procedureTab != null && procedureTab.isQueryCurrent();
    }

    JdbcProcedureQueryPanel getProcedureTab() {
        return procedureTab;
    }
    
    void selectTab(DialogPanel tab) {
        int index = indexOfTab(tab);
        // Does nothing when the tab is not in the pane.
        if (index >= 0) getTabbedPane().setSelectedIndex(index);
    }
    
    /**
     * Fills the whole bounds with the system control color before the normal painting.
     */
    public void paint(Graphics g) {
        Rectangle b = getBounds();
        g.setColor(SystemColor.control);
        g.fillRect(0,0,b.width,b.height);
        super.paint(g);
    }
    
    /**
     * After the base behaviour, report parameters are matched to defined names; failures are only
     * logged.
     */
    protected void applyDefinedNames() {
        super.applyDefinedNames();
        try {
            query.getBook().getReportParameterCollection().setToDefinedNames(query.getBook().getDataSourceCollection());
        } catch (Exception t) {
            Obj.dumpDebugInfo(t,"Error setting parameters to Defined Names");
        }
    }
    
    /**
     * Runs the base check, pushes the parameters and refreshes the data, then verifies the SQL. A
     * failed push selects and activates the SQL tab, and other errors go through toText; both
     * leave the dialog not accepted.
     */
    protected boolean validateQuery()
    {
        try {
            if (!super.validateQuery()) {
                return false;
            }
            if (!pushParameters()) {
                this.selectTab(sqlTab);
                sqlTab.setActive(true);
                setAccepted(false);
                return false;
            } else {
                refreshCurrentQuery();
            }
        } catch (Throwable th) {
            toText(th);
            setAccepted(false);
            return false;
        }
            
        try {
            // verifySQL returning false is turned into F1Exception 42 so that it shares the
            // confirm path below.
            if (!getQuery2().verifySQL())
                Obj.throwF1Exception((short) 42);
            return true;
            
        } catch (Throwable th) {
            StringBuffer msg = new StringBuffer(getString(237));
            
            msg.append("\n\n");
            
            // Error 76 uses getMessage directly; other errors prefer the localized message, then
            // getMessage, then the class name.
            if ((th instanceof F1Exception) && ((F1Exception)th).getError() == 76) {
                msg.append(formatMessage(th.getMessage()));
            } else {
                String message = th.getLocalizedMessage();
                msg.append(formatMessage(message != null ? message : 
                         (th.getMessage() != null) ? th.getMessage() :
                            th.getClass().getName()));
            }
            
            msg.append("\n\n");
            
            msg.append(getString(236));
            
            // Answering 0 accepts the query despite the error; any other answer activates a tab
            // for correction and rejects.
            if (0 == MessageBox.showConfirmDialog(this,
                        msg.toString(),
                        getBook3().getApplicationName(),
                        0,
                        3)) {
                return true;
            }
              
            // Procedures with parameters go to the procedure tab, and SQL for which
            // isQueryModified is true goes to the query tab; everything else goes to the preview.
            if (getQuery2().isQueryStoredProcedure() && hasProcedureParameters()) {
                procedureTab.setActive(true);
                
            } else if (!getQuery2().isQueryStoredProcedure() && isQueryModified()) {
                setQueryEnabled(true);
                
            } else {
                previewTab.setActive(true);
            }
            
            setAccepted(false);
            return false;
        }
    }
    
    boolean hasProcedureParameters (){
        return procedureTab.hasParameters();
    }
    
    /**
     * Reads metadata without refreshing; it returns null when there is none or when anything
     * throws, including a failed load.
     */
    String[] getColumnNames() {
        try {
            QueryMetaData metaData =
                getCurrentMetaData(false);
            if (metaData == null) {
                return null;
            }

            // The cast assumes the QueryMetaDataImpl implementation; a different type ends up in
            // the catch and yields null.
            ColumnInfo[] columns = ((QueryMetaDataImpl)metaData).getColumns();
            String[] names = new String[columns.length];
            
            for (int i = 0; i < names.length; i++) {
                names[i] = columns[i].getName();
            }
            
            return names;
            
        } catch (Throwable th) {
            return null;
        }
    }

    protected void restorePosition() {
        super.restorePosition();
        Rectangle dialogBounds = DataManagerDlg.getSettings().getQueryEditorBounds();
        // The stored location is applied only when x is greater than 0, so a saved x of 0 keeps
        // the base position.
        if (dialogBounds.x > 0) {
            setLocation(dialogBounds.x, dialogBounds.y);
        }
    }

    void setParameters(Vector parameters) {
        this.parameters = parameters;
    }
    
    Vector getParameters() {
        return parameters;
    }
    
    /**
     * With no parameter list it returns true without changes. Otherwise it rebuilds the query's
     * parameter collection from the list. Ad hoc entries need a label and others need a value; the
     * first missing one shows message 852 or 851 and returns false.
     */
    private boolean pushParameters() {
        try {
            if (parameters != null) {
                ParameterDescriptor parameter;
                int len = parameters.size();
                DatabaseQueryParamCollection parms = getQuery2().getParameterCollection();
                
                // remove existing
                int i = 0;
                while (null != parms.getParameter(i)) {
                    parms.removeParameter(i++);
                }
                
                // add calculated parameters
                for (i = 0; i < len; i++) {
                    
                    parameter = (ParameterDescriptor) parameters.elementAt(i);
                    String parmValue = parameter.getValue();
                    String displayValue = parameter.getLabel();

                    boolean isAdhoc = parameter.isAdHoc();
                      
                    if (isAdhoc) {
                        if (displayValue == null || displayValue.length() == 0) {
                            MessageBox.showMessageDialog(this,
                                    RscBase.format(
                                        getString(852), parameter.getName()),
                                    getBook3().getApplicationName(),
                                    0);
                            return false;
                        }
                    } else if (parmValue == null || parmValue.length() == 0) {
                        MessageBox.showMessageDialog(this,
                                RscBase.format(
                                    getString(851), parameter.getName()),
                                getBook3().getApplicationName(),
                                0);
                        return false;
                    }
                    
                    // An entry is skipped when getNamedParameter already finds its name; a null
                    // value is stored as an empty string.
                    if (null == parms.getNamedParameter( parameter.getName() )) {
                        ((QueryParameterCollection)parms).addParameter(i,parameter.getFlags(),
                            parameter.getType(),(parmValue==null)?"":parmValue,parameter.getLabel(),parameter.getName(),false); //$NON-NLS$
                            
                    }
                }
                
                return true;
            }
        } catch (F1Exception t) {
            // An F1Exception is only logged, and the method still reports success.
            Obj.dumpDebugInfo(t,"Error setting parameters to Defined Names");
        }
        
        return true;
    }
    
    /**
     * Parses the text into descriptors and writes the formatted text back into the field when it
     * differs. Each descriptor with flag bit 4 must be a valid expression for the dialog's group;
     * the first one that is not shows message 646 and returns false.
     */
    boolean checkQueryParameters(String query, TextControl queryField) {
                    
        Vector parameters = new Vector();
        
        String formattedQuery = JdbcQuery.parseParameters(query,parameters,getQuery2().getBook());
        
        if (queryField != null && !(queryField.getText().equals(formattedQuery))) {
            queryField.setText(formattedQuery);
        }
        
        ParameterDescriptor desc;
        
        for (int i=0, count=parameters.size(); i < count; i++) {
            desc = (ParameterDescriptor)parameters.elementAt(i);
            if ((desc.getFlags() & 4) != 0
                && !SqlParameterParser.isValidExpression(getGroup(),
                    desc.getName())) {
                MessageBox.showMessageDialog(this,                                 
                        RscBase.format(
                            getString(646), desc.getName()),
                        getBook3().getApplicationName(),
                        0);
                return false;
            }
        }
        
        return true;
    }
}
