/*
 * Shows a modal tree table of the workbook's data sources, queries and data ranges, and lets the
 * user add, edit, delete and refresh them. Button presses and double-clicks go through
 * actionPerformed or the mouse listener to addNode, editNode or deleteNode. These open the dialog
 * that fits the node type and change the book's data model while holding a lock. They then update
 * the tree model through createChildNode, renameNode, replaceNodeQuery, replaceNodeRange or
 * removeNode. Each of those tree changes sets the dirty flag, which applyChanges reads to decide
 * whether the designer must update. Static members hold one DataSettings object shared by every
 * instance, and a settings file path that is read and written only on request.
 */
package com.f1j.swing.data;

import com.f1j.data.DataQueryCollection;
import com.f1j.data.DataRange;
import com.f1j.data.DataRangeCollection;
import com.f1j.data.DataRangeImpl;
import com.f1j.data.DataSourceCollection;
import com.f1j.data.PlugInLoader;
import com.f1j.data.plugin.DataPlugIn;
import com.f1j.data.plugin.F1PlugInException;
import com.f1j.data.plugin.PlugInRangeEditor;
import com.f1j.data.query.DataQuery;
import com.f1j.data.query.DatabaseQueryParamCollection;
import com.f1j.data.query.DatabaseQueryParameter;
import com.f1j.data.query.JdbcQuery;
import com.f1j.data.query.PlugInQuery;
import com.f1j.data.query.QueryBase;
import com.f1j.data.source.JDBC;
import com.f1j.data.source.PlugInSourceHolder;
import com.f1j.data.source.Source;
import com.f1j.spreadsheet.BookImpl;
import com.f1j.spreadsheet.CellRange;
import com.f1j.spreadsheet.DefinedName;
import com.f1j.ss.report.ReportRange;
import com.f1j.swing.JBook;
import com.f1j.swing.MessageBox;
import com.f1j.swing.ss.Dialog;
import com.f1j.swing.tools.OptionDialog;
import com.f1j.swing.tools.TreeTable;
import com.calnodor.util.ControlInfo;
import com.calnodor.util.Group;
import com.calnodor.util.F1Exception;
import com.calnodor.util.JdbcMetadata;
import com.calnodor.util.TextBuffer;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.tree.TreePath;

/**
 * The dialog is its own tree selection and expansion listener; initSelection registers it only
 * after row 0 is selected and the buttons are set by hand, so valueChanged first runs on the later
 * selectNode call.
 */
public class DataManagerDlg extends Dialog implements TreeSelectionListener, TreeExpansionListener
{
    // Controls
    private JButton                 addButton;
    private JButton                 editButton;
    private JButton                 deleteButton;
    private JButton                 refreshButton;
    private JScrollPane             scrollPane;
    private TreeTable               treeView;
    /**
     * A double-click edits the lead selected node directly, the same way the edit button does,
     * with a wait cursor shown while the edit dialogs run.
     */
    private MouseAdapter            treeMouseListener = new MouseAdapter()
                                                        {
                                                            public void mouseClicked(MouseEvent e)
                                                            {
                                                                // A single click only selects the row through the
                                                                // table; any click count of two or more counts as a
                                                                // double-click.
                                                                if (e.getClickCount() >= 2)
                                                                {
                                                                    TreePath selPath = treeView.getTree().getSelectionModel().getLeadSelectionPath();

                                                                    if (selPath == null)
                                                                    {
                                                                        return;
                                                                    }
                                                                    // busy makes clicks that arrive while an edit is
                                                                    // still in progress do nothing, so a second editNode
                                                                    // does not start on top of the first.
                                                                    if (!busy)
                                                                    {
                                                                        busy = true;
                                                                        Cursor c = DataManagerDlg.this.getCursor();
                                                                        DataManagerDlg.this.setCursor(new Cursor(Cursor.WAIT_CURSOR));
                                                                        editNode((DataNode)selPath.getLastPathComponent());
                                                                        DataManagerDlg.this.setCursor(c);
                                                                        busy = false;
                                                                    }
                                                                }
                                                            }
                                                        };

    // Reusable nodes
    private DataNode                rootNode = null;

    // State
    /** The dialog state the Designer keeps in its settings between openings. */
    public int                      state;
    private String                  defaultButtonText;
    private String                  addSourceText;
    private String                  disconnectText;
    private String                  connectText;
    /**
     * Set by createChildNode, renameNode, replaceNodeQuery, replaceNodeRange and a confirmed
     * deleteNode; applyChanges reads it to decide whether the designer must update.
     */
    private boolean                 dirty = false;
    /**
     * Used only by the double-click handler, which sets it around editNode.
     */
    private boolean                 busy;

    // Control style
    public int                      defaultMode = 2;

    // Persistence
    private static boolean          persistEnabled = false;
    private static String           propertiesPath;

    // Build the settings file path in the user's home directory
    static
    {
        // If the home directory property cannot be read, propertiesPath stays null, and
        // saveSettings and loadSettings then do nothing.
        try
        {
            String fileDir = System.getProperty("user.home");
            // For a home directory of /home/u on a system that uses '/', the path becomes
            // /home/u/.f1j/f1j.datapipes.properties.
            propertiesPath = fileDir + File.separator + ".f1j" +
                          File.separator + "f1j.datapipes.properties";
        }
        catch (Throwable t) { };
    }

    // Settings
    private static DataSettings     pipeSettings = new DataSettings();
    private String defaultFilePath = null;

    // Construct from dialog info
    public DataManagerDlg(JBook book)
    {
        super(book, true, 541); 

        // Adds each plug-in found in the extensions folder to the book's source collection;
        // notifyChildActive later reads that list back for the tree model.
        loadPlugInExtensions(book);
        
        // Listen for window and key events.
        addWindowListener(this);    
        addKeyListener(this);
    }
    
    /**
     * Returns the plug-in source types registered with the book; createCustomControl passes them
     * to the tree model when it builds the tree.
     */
    public DataPlugIn[] notifyChildActive()
    {
        return getBook5().getDataSourceCollection().getPlugInSourceTypes();
    }
    
    private void loadPlugInExtensions(JBook book)
    {
        // The folder is resolved against the process working directory. A working directory of
        // /opt/app, for example, gives /opt/app/extensions.
        File extensions = new File(System.getProperty("user.dir"), "extensions");
        DataPlugIn[] plugins = PlugInLoader.load(extensions);
        
        for (int i=0; i < plugins.length; ++i)
        {
            book.getDataSourceCollection().addPlugInSourceType(plugins[i]);
        }            
    }
    
    public static DataSettings getSettings()
    {
        return pipeSettings;
    }

    /**
     * Each call wraps the shared settings in a new prefs object, so a change made through any
     * wrapper is seen by all of them.
     */
    static DataManagerPrefs getPrefs()
    {
        return new DataManagerPrefs(pipeSettings);
    }

    /** The folder the file choosers of the source and range dialogs start in. */
    public void setDefaultFilePath(String path)
    {
        defaultFilePath = path;
    }

    String getDefaultFilePath()
    {
        return defaultFilePath;
    }

    /**
     * Package-level access to the inherited string lookup, for other classes in this package.
     */
    String loadString(int id)
    {
        return getString(id);
    }

    Group getResourceGroup()
    {
        return getGroup();
    }

    /** Locks the book's group while the tree and the model change together. */
    private void acquireLock()
    {
        // deleteNode is the only caller; every other edit path locks through getBook5() instead.
        // releaseLock must follow in a finally block so the lock is released on error.
        getGroup().getLock();
    }

    private void releaseLock()
    {
        getGroup().releaseLock();
    }

    public static void setPersistEnabled(boolean enabled)
    {
        persistEnabled = enabled;
    }

    public static boolean isPersistEnabled()
    {
        return persistEnabled;
    }

    public static void saveSettings() throws F1Exception, IOException
    {
        // Writes only when persistence is on and a path was built. The .f1j folder is not created
        // here, so if it is missing the FileOutputStream constructor throws and the exception goes
        // to the caller.
        if (isPersistEnabled() && propertiesPath != null)
        {
            OutputStream ostr = new FileOutputStream(propertiesPath);
            pipeSettings.save2(ostr);
        }
    }

    public static void loadSettings() throws F1Exception, IOException
    {
        // A missing settings file makes the FileInputStream constructor throw
        // FileNotFoundException, which goes to the caller as an IOException.
        if (propertiesPath != null)
        {
            File f = new File(propertiesPath);
            InputStream istr = new FileInputStream(f);
            pipeSettings.load(istr);
        }
    }

    
    /**
     * Create the controls in this dialog.
     */
    public JComponent createCustomControl(ControlInfo info)
    {
        // Only the tree control is built here; every other control id goes to the base dialog.
        switch (info.id)
        {
            case 377:
                // The root has no source, empty text and node type 0. getTopNode,
                // findConnectionsNode and findNodeForRange all start their searches from it.
                rootNode = new DataNode(null, getBookModel(), "", (short) 0, null);
                // The model gets the book model, the resource strings, this root and the plug-in
                // source types, and the renderer shares the same resources.
                treeView = new TreeTable(new DataTreeTableModel(getBookModel(), resources, rootNode, notifyChildActive()), new DataTreeCellRenderer(resources));
                scrollPane = new JScrollPane(treeView);

                // Setup the scroll pane
                scrollPane.getViewport().setBackground(treeView.getBackground());
                JPanel panel = new JPanel();
                panel.setLayout(new BorderLayout());
                panel.setBackground(treeView.getBackground());
                panel.add(scrollPane, BorderLayout.CENTER);
                return panel;

            default:
                return super.createCustomControl(info);
        }
    }

    /**
     * Return true if there are datarange anywhere in the workbook.
     */
    private boolean hasDataRanges()
    {
        // Walks the sheets in order and stops at the first one whose collection has at least one
        // range. A null collection counts as empty. With three sheets where only the last has a
        // range, the check returns true at index 2.
        DataRangeCollection col;

        for (int j = 0, n = getBook5().getBook().getSheetCount(); j < n; ++j)
        {
            col = getBook5().getBook().getSheet(j).getDataRangeCollection();
            if (col != null && col.getSize() > 0)
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Apply changes.
     */
    protected void applyChanges() throws Throwable
    {
        // The designer update is skipped when nothing in the tree changed, or when no sheet holds
        // a data range. The base applyChanges runs in every case.
        if (hasDataRanges() && dirty)
        {
            getBook5().getDesigner().update();
        }
        super.applyChanges();
    }

    /**
     * Return the top node in the tree.
     */
    protected DataNode getTopNode()
    {
        // Find top node.
        DataNode node = (DataNode)getTreeModel().getRoot();

        // Use the root's first child if there is one.
        Object[] children = node.getChildren();
        // Falls back to the root itself when the root has no children yet.
        if (children != null && children.length > 0)
        {
            node = (DataNode)children[0];
        }
        return node;
    }

    /**
     * Return the connections node.
     */
    private DataNode findConnectionsNode()
    {
        // Find top node.
        DataNode node = (DataNode)getTreeModel().getRoot();

        // Find the base data source.
        Object[] children = node.getChildren();
        if (children != null)
        {
            DataNode child;

            for (int i = 0; i < children.length; ++i)
            {
                child = (DataNode)children[i];
                // Returns the first child of the root whose node type is 2, the type addNode
                // answers with JdbcSourceDlg. The result is null when no such child exists.
                if (child.getNodeType() == 2)
                {
                    return child;
                }
            }
            return null;
        }
        return null;
    }

    /**
     * Select a node in the tree.
     */
    protected void selectNode(DataNode node)
    {
        // Build the path from the root to the node.
        Vector pathNodes = new Vector();

        // Walks up the parent links and inserts each node at the front, so a source under the
        // connections node gives the path [root, connections, source].
        for (DataNode curNode = node; curNode != null; curNode = curNode.getParentNode())
        {
            pathNodes.insertElementAt(curNode, 0);
        }
        Object[] path = new Object[pathNodes.size()];

        for (int i = 0; i < pathNodes.size(); ++i)
        {
            path[i] = pathNodes.elementAt(i);
        }

        // Find the path to the node.
        treeView.requestFocus();
        TreePath treePath = new TreePath(path);
        // JTree gives row -1 when any node on the path is hidden under a collapsed parent.
        int rowIdx = treeView.getTree().getRowForPath(treePath);

        // Select the node
        treeView.getSelectionModel().setSelectionInterval(rowIdx, rowIdx);
        treeView.getTree().setSelectionPath(treePath);
    }

    /**
     * Copy the parameter definitions from one stored procedure query to another.
     */
    private void copyStoredProcParams(JdbcQuery src, JdbcQuery dest)
    {
        // Runs only when the source query is a stored procedure with a procedure set. The
        // destination list is cleared first, so it ends up with only the renamed input parameters.
        if (src != null && src.isQueryStoredProcedure() && src.getProcedure() != null)
        {
            int paramIdx;
            String modParamName;
            DatabaseQueryParamCollection srcParameters = src.getParameterCollection();
            DatabaseQueryParamCollection destParameters = dest.getParameterCollection();

            // Copy source to destination.
            destParameters.clear();

            DatabaseQueryParameter[] paramList = srcParameters.get();
            if (paramList != null)
            {
                // Get the old name with group included so you can find it in the parameter name.
                String fullyOldName = DefinedName.getFullName(src.getOwner().getGroup(), src.getDataSource().getName()
                        + "_" + src.getName() + "_");

                int searchLength = fullyOldName.length();
                // Get the destination name with group included.
                String newName = DefinedName.getFullName(dest.getOwner().getGroup(), dest.getDataSource().getName()
                        + "_" + dest.getName() + "_");

                for (int i = 0; i < paramList.length; i++)
                {
                    if (paramList[i].isInputParameter())
                    {
                        String paramName = paramList[i].getName();
                        // lastIndexOf swaps the last copy of the old prefix for the new one.
                        // Ignoring the group part, a parameter "DS_Query1_p1" copied into query
                        // Query2 of source DS becomes "DS_Query2_p1".
                        paramIdx = paramName.lastIndexOf(fullyOldName);

                        // Only copy if we found index.
                        if (paramIdx >= 0)
                        {
                            modParamName = paramName.substring(0, paramIdx) + newName +
                                paramName.substring(paramIdx + searchLength);

                            // A failed add skips only that parameter; the loop goes on with the
                            // rest.
                            try
                            {
                                destParameters.addInputParameter(paramList[i].getIndex(), paramList[i].getType(),
                                    paramList[i].getValue(), modParamName);
                            }
                            // If this fails we don't care.
                            catch (Throwable t)
                            {
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Create a new database query in the specified source.
     */
    private DataQuery newQuery(Source source)
    {
        // Runs in two locked phases: the chooser dialog first, then the creation and editing of
        // the query.
        DataQueryCollection queries = source.getDataQueryCollection();
        QueryChooserDlg dlg = null;
        DataQuery query;
        int choice = -1;

        getBook5().getLock();
        try
        {
            dlg = new QueryChooserDlg(this, queries);
            dlg.show();
            // If building or showing the chooser throws, choice stays -1 and the method returns
            // null.
            choice = dlg.getChoice();
        }
        catch (Throwable t)
        {
        }
        finally
        {
            getBook5().releaseLock();
        }

        // A negative choice, from a cancel or a failure, returns null before anything is added to
        // the source.
        if (choice < 0)
        {
            return null;
        }
        query = null;

        // Create the new query.
        getBook5().getLock();
        try
        {
            if (source != null && queries != null)
            {
                // Counts up from 1 after the resource prefix until a name is free. With prefix P,
                // where P1 and P2 already exist, the name becomes P3.
                int queryNumber = 1;

                // Generate a unique query name.
                String queryName = loadString(588);
                String uniqueName;

                do
                {
                    uniqueName = queryName + String.valueOf(queryNumber++);
                }
                while (queries.find(uniqueName) != null);

                // Add the query to the data source.
                try
                {
                    query = queries.factory(uniqueName);
                    // Choice 2 copies the query the user picked in the chooser, then puts the
                    // unique name back on, since the copy brings over the old name.
                    if (choice == 2)
                    {
                        ((JdbcQuery)query).copy((JdbcQuery)source.getDataQueryCollection().find(dlg.getSelectedName()), BookImpl.sharedState);
                        // Set the unique name before copying the parameters,
                        // since the parameter names include the query name.
                        query.setName(uniqueName);

                        // copy parameter definitions from existing stored proc
                        // if selected
                        copyStoredProcParams((JdbcQuery)source.getDataQueryCollection().find(dlg.getSelectedName()),
                                             (JdbcQuery)query);
                    }
                    else
                    {
                        // Other choices start an empty query with a fixed data handler and fixed
                        // intermediate XML options. Whether choice is 1 is passed to setQuery as
                        // its flag.
                        query.setDataHandlerType(0);
                        query.setIntermediateXmlOption("SchemaVersion", "930");
                        query.setIntermediateXmlOption("EncodeFloatingPoint", "true");
                        query.setIntermediateXmlOption("IncludeValueAttribute", "false");

                        ((JdbcQuery)query).setQuery("", choice == 1);
                    }
                }
                catch (Exception e)
                {
                    // A failure in the factory or the copy leaves query null, so the edit step
                    // below is skipped and null is returned.
                    query = null;
                }

                // Edit the new query.
                if (query != null && !editQuery((JdbcQuery)query, choice == 2))
                {
                    queries.delete(query);
                    query = null;
                }
            }
        }
        finally
        {
            getBook5().releaseLock();
        }
        return query;
    }

    /**
     * Edit the query options using the query options dialog.
     */
    private boolean editQuery(JdbcQuery query, boolean isStored)
    {
        // The data source is cast to JDBC, so this path expects a JDBC query. The connection is
        // tested before the dialog opens.
        if (query == null)
        {
            return false;
        }

        // Edit the query options
        getBook5().getLock();
        try
        {
            JdbcMetadata.testConnection((JDBC)query.getDataSource());
            DataQueryDlg dlg = new DataQueryDlg(this, query, isStored);
            dlg.show();
            return !dlg.wasCanceled();
        }
        catch (Throwable t)
        {
            // A failed connection test or dialog error is shown to the user and reported as false,
            // which newQuery treats like a cancel.
            showError(t);
            return false;
        }
        finally
        {
            getBook5().releaseLock();
        }
    }

    /**
     * Create a unique range name.
     */
    static String uniqueRangeName(DataRangeCollection ranges, DataQuery query, String rangePrefix)
    {
        // Counts up from 1 until a name is free in the sheet's ranges and, when a query is given,
        // is also accepted by checkNameUnique. With prefix R, where R1 exists on the sheet and the
        // query rejects R2, the result is R3.
        String rangeName;
        int rangeNumber = 1;

        while (true)
        {
            rangeName = rangePrefix + String.valueOf(rangeNumber++);
            if (ranges.find(rangeName) == null)
            {
                if (query == null)
                {
                    return rangeName;
                }
                // The query rejects names that are already in use.
                try
                {
                    ((QueryBase)query).checkNameUnique(rangeName);
                    return rangeName;
                }
                catch (Throwable t)
                {
                }
            }
        }
    }

    /**
     * Find a free row in the specified sheet.
     */
    private int findFreeRow(DataRangeCollection ranges, int startRow, int defaultCol)
    {
        // Jumps past each range that covers the current row in the given column. Starting at row
        // 5, with ranges over rows 5-9 and 10-12 in that column, it checks 10, then 13, and
        // returns 13.
        int curRow = startRow;
        int rangeCol = defaultCol;
        DataRange range;

        while (true)
        {
            range = ranges.find(curRow, rangeCol);
            if (range == null)
            {
                break;
            }
            curRow = range.getRange().getLastRow() + 1;
        }
        return curRow;
    }

    /**
     * Create a new data range in the selected sheet.
     */
    private DataRange createRange(Source source, DataQuery query)
    {
        DataRangeCollection ranges;
        DataRange result = null;
        String rangeName;

        getBook5().getLock();
        try
        {
            // Ranges are added to the active sheet; a sheet without a range collection returns
            // null before any dialog opens.
            ranges = getBook5().getBook().getSheet(getBook5().getSheet()).getDataRangeCollection();
            if (ranges == null)
            {
                return result;
            }

            // Generate a unique source name.
            rangeName = uniqueRangeName(ranges, query, loadString(799));

            // Add the new range to the sheet based on the selection.
            try
            {
                // If they've selected more than one cell, use it as the import
                // cell.
                if (getBook5().getSelectionCount() > 1)
                {
                    // When more than one area is selected, the range starts at the active cell
                    // alone.
                    result = ranges.factory(rangeName, getBook5().getActiveRow(),
                        getBook5().getActiveCol());
                }
                else
                {
                    CellRange selRange = getBook5().getSingleSelectedRange();
                    int dataRangeTop = selRange.getFirstRow();
                    int dataRangeLeft = selRange.getFirstCol();
                    int dataRangeBottom = selRange.getLastRow();
                    int dataRangeRight = selRange.getLastCol();
                    String dataXmlVersion = "";
                    int dataType = 0;

                    if (query != null)
                    {
                        // With a query, its SchemaVersion option and handler type choose the range
                        // kind; without a query, the source's handler type decides.
                        dataXmlVersion = query.getIntermediateXmlOption("SchemaVersion");
                        dataType = query.getDataHandlerType();
                    }
                    else
                    {
                        dataType = source.getDataHandlerType();
                    }
                    // If 9.0 or 9.1 use data schema
                    if (dataXmlVersion.equals("900") || dataXmlVersion.equals("901") || dataType == 3)
                    {
                        // Here the range covers the whole selection as given, with no overlap
                        // check.
                        result = ranges.factory(rangeName,
                                                dataRangeTop, dataRangeLeft,
                                                dataRangeBottom, dataRangeRight);
                    }
                    else
                    {
                        // If the base selection intersects other data ranges,
                        // reselect.
                        CellRange rangeToCheck = new CellRange(dataRangeTop, dataRangeLeft, dataRangeBottom, dataRangeRight);

                        // If the selection overlaps an existing range, the new range shrinks to
                        // one cell in the active column, on the first free row at or below the
                        // active row. For active cell (3,2) with a range over rows 3-7 in column
                        // 2, it goes to (8,2).
                        if (ranges.intersects(rangeToCheck))
                        {
                            dataRangeLeft = getBook5().getActiveCol();
                            dataRangeRight = dataRangeLeft;
                            dataRangeTop = findFreeRow(ranges, getBook5().getActiveRow(),
                                                       dataRangeLeft);
                            dataRangeBottom = dataRangeTop;
                        }
                        result = ranges.createReportRange(rangeName, dataRangeTop,
                                                          dataRangeLeft, dataRangeBottom,
                                                          dataRangeRight);
                        result.setCellFormattingMode((short) 5);
                    }
                    
                    // Column widths are left alone now and are reset after the first refresh
                    // instead.
                    result.setAdjustColWidth(false);
                    result.setResetAutoColumnWidthsAfterFirstRefresh(true);

                    // The source and query are linked through the collection, not set on the range
                    // alone.
                    if (source != null)
                    {
                        ranges.setDataSource(result, source);
                    }
                    if (query != null)
                    {
                        ranges.setDataQuery(result, query);
                    }
                }
            }
            catch (Exception jdbce)
            {
                // A failure while building the range is shown as a resource message, and no edit
                // dialog opens.
                result = null;
                showError(new Throwable(loadString(921)));
            }

            // A new range always goes through editRange; if that returns null the range is
            // deleted, so a cancelled add leaves nothing on the sheet. Errors from the delete are
            // ignored.
            if (result != null && editRange(result, true) == null)
            {
                // They cancelled the range, delete it.
                try
                {
                    ranges.delete(result);
                }
                catch (Exception jdbce)
                {
                }
                result = null;
            }
        }
        catch (Exception e)
        {
        }
        finally
        {
            // The lock is released on every path, including the early return when the sheet has no
            // range collection.
            getBook5().releaseLock();
        }
        return result;
    }

    /**
     * Edit an existing range.
     */
    private DataRange editRange(DataRange range, boolean isNewRange)
    {
        // A null range comes back as null without any lock or dialog.
        if (range != null)
        {
            // Edit the new range.
            getBook5().getLock();
            try
            {
                boolean showDialog = true;
                // The range's query may supply a plug-in editor; without one, the standard range
                // dialog is shown.
                PlugInRangeEditor plugInRangeEditor = range.getQuery().getRangeEditor(range);

                if (plugInRangeEditor == null)
                {
                    showDialog = true;
                }
                else
                {
                    // A result of 0 cancels the range; bit 2 in the result
                    // asks for the range dialog to be shown as well.
                    int editResult = editPlugInRange(plugInRangeEditor, isNewRange);
                    showDialog = ((editResult & 2) != 0);
                    // The editor may hand back a different range object, which is why editNode
                    // compares identity before it decides to rename or replace.
                    range = editResult == 0  ?  null  :  plugInRangeEditor.getDataRange();
                }

                if (showDialog)
                {
                    DataRangeDialog dlg = new DataRangeDialog(getBook5(), range, isNewRange);
                    dlg.setDefaultFilePath(getDefaultFilePath());
                    dlg.show();
                    // A cancel gives null. createRange then deletes the new range, and editNode
                    // leaves the node as it was.
                    range = dlg.wasCanceled() ? null : dlg.getDataRange();
                }
            }
            catch (F1Exception ex)
            {
            }
            finally
            {
                getBook5().releaseLock();
            }
        }
        return range;
    }

    // Invoke a range editor for a plug in range
    private int editPlugInRange(PlugInRangeEditor plugInRangeEditor, boolean isNewRange)
    {
        // Starts at 2 so that, when the editor has no range or its edit throws, editRange still
        // shows the standard dialog.
        int result = 2;
        DataRange range = plugInRangeEditor == null  ?  null  :  plugInRangeEditor.getDataRange();

        if (range != null)
        {
            // Edit the new range.
            getBook5().getLock();
            try
            {
                result = plugInRangeEditor.edit(this, getBook5(), isNewRange);
                // For a new report range that the plug-in accepted without asking for the range
                // dialog, this sets the XSLT document's source type, marks the range unformatted
                // and resets its formatter.
                if (isNewRange && (result != 0) && ((result & 2) == 0) &&
                    range.isReportRange())
                {
                    ReportRange reportRange = (ReportRange)range;
                    reportRange.getXSLTDocument().setSourceType((short) 3);
                    reportRange.setFormatted(false);
                    reportRange.getFormatter().reset();
                }
            }
            catch (F1PlugInException | F1Exception ipie)
            {
            }
            finally
            {
                getBook5().releaseLock();
            }
        }
        return result;
    }

    /**
     * Handle actions for this dialog.
     */
    public void actionPerformed(ActionEvent event)
    {
        // Refresh is handled first. The event then carries on below and is also passed to the base
        // handler, whether or not a node is selected.
        Object source = event.getSource();

        // Refresh applies regardless of selection state
        if (source == refreshButton)
        {
            // The refresh button stays disabled while apply runs and is enabled again afterwards.
            refreshButton.setEnabled(false);
            apply();
            refreshButton.setEnabled(true);
        }

        // Rest require selection
        TreePath selPath = treeView.getTree().getSelectionModel().getLeadSelectionPath();
        if (selPath == null)
        {
            // With no selection, add, edit and delete go straight to the base handler.
            super.actionPerformed(event);
            return;
        }

        DataNode node = (DataNode)selPath.getLastPathComponent();
        if (source == addButton)
        {
            addButton.setEnabled(false);
            // addNode returns the given node when nothing was created, so the selection stays
            // where it was.
            DataNode newNode = addNode(node);
            addButton.setEnabled(true);
            selectNode(newNode);
        }
        else if (source == editButton)
        {
            editButton.setEnabled(false);
            editNode(node);
            editButton.setEnabled(true);
            selectNode(node);
        }
        else if (source == deleteButton)
        {
            deleteButton.setEnabled(false);
            // deleteNode returns the parent after a confirmed delete and the same node otherwise,
            // so the selection moves up only when something was removed.
            DataNode newNode = deleteNode(node);
            deleteButton.setEnabled(true);
            selectNode(newNode);
        }
        else
        {
            super.actionPerformed(event);
        }
    }

    /**
     * Add an object to the tree.
     */
    private DataNode addNode(DataNode node)
    {
        // Each case replaces newNode only when an object was actually created; a cancel returns
        // the node that was clicked.
        DataNode newNode = node;

        switch (node.getNodeType())
        {
            case 1:
            case 2:
                // ODBC warning
                boolean showODBCDlg = true;
                // The ODBC warning appears only for node type 1 while the setting allows it.
                // Answer 0 skips the source dialog, and answer 2 turns the warning off for later
                // adds and still goes on to the dialog.
                if (node.getNodeType() == 1 && getSettings().isShowOdbcWarning())
                {
                    getBook5().getLock();
                    try
                    {
                        int answer = OptionDialog.ask(this, getBook5().getAdapter(), 927, 3);
                        if (answer == 0)
                        {
                            showODBCDlg = false;
                        }
                        else if (answer == 2)
                        {
                            getSettings().setShowOdbcWarning(false);
                        }
                    }
                    finally
                    {
                        getBook5().releaseLock();
                    }
                }

                if (showODBCDlg)
                {
                    // Node type 1 opens OdbcSource and type 2 opens JdbcSourceDlg; both return the
                    // new source, or null on cancel.
                    DataSourceDialog dlg = node.getNodeType()==1  ?
                        new OdbcSource(getBook5(), null)  :  new JdbcSourceDlg(getBook5(), null);

                    dlg.setDefaultFilePath(getDefaultFilePath());
                    dlg.show();
                    Source source = dlg.getSource();
                    if (source != null)
                    {
                        // The parent's node type is passed so createChildNode can choose the type
                        // of the new source node.
                        newNode = createChildNode(node.getNodeType(), node, source, null, null);
                    }
                }
                break;

            case 3:
                // Node type 3 adds a file source; createChildNode gives it node type 6.
                FileSourceDlg dlg = new FileSourceDlg(getBook5(), null);
                dlg.setDefaultFilePath(getDefaultFilePath());
                dlg.show();
                Source source = dlg.getSource();
                if (source != null)
                {
                    newNode = createChildNode(node.getNodeType(), node, source, null, null);
                }
                break;

            case 5:
                // A source node of type 5 gets a new JDBC query; newQuery has already removed the
                // query if the user cancelled.
                DataQuery query = newQuery(node.getSource());
                if (query != null)
                {
                    newNode = createChildNode(node.getNodeType(), node, null, query, null);
                }
                break;

            case 6:
                // Under a file source node, a source that uses queries gets an import wizard
                // picked by import type 4, 5 or any other. A source without queries gets a data
                // range straight away.
                com.f1j.data.source.File importSource = (com.f1j.data.source.File)node.getSource();
                // See if the file source uses queries.
                if (importSource.hasQueries())
                {
                    ImportWizard importDlg;
                    if (importSource.getImportType() == 4)
                    {
                        importDlg = new PositionalTextPage(getBook5(), node.getSource(), null);
                    }
                    else if (importSource.getImportType() == 5)
                    {
                        importDlg = new XmlImportDialog(getBook5(), node.getSource(), null);
                    }
                    else
                    {
                        importDlg = new TextImportDlg(getBook5(), node.getSource(), null);
                    }
                    importDlg.show();
                    query = importDlg.getQuery();
                    if (query != null)
                    {
                        newNode = createChildNode(node.getNodeType(), node, null, query, null);
                    }
                }
                // Otherwise create a range directly from the source.
                else
                {
                    DataRange range = createRange(node.getSource(), null);
                    if (range != null)
                    {
                        newNode = createChildNode(node.getNodeType(), node, null, null, range);
                    }
                }
                break;

            case 8:
                // A query node gets a new range tied to both its parent source and its query.
                DataRange range = createRange(node.getSource(), node.getQuery());
                if (range != null)
                {
                    newNode = createChildNode(node.getNodeType(), node, null, null, range);
                }
                break;

            case 7:
                // A plug-in source adds a query only if its plug-in allows it. A query the
                // plug-in's editor rejects is deleted again, and any exception leaves the tree
                // unchanged.
                PlugInSourceHolder pnpSourceHolder = (PlugInSourceHolder)node.getSource();
                if (pnpSourceHolder.getPlugIn().allowAddQuery())
                {
                    DataQueryCollection pnpQueries = pnpSourceHolder.getDataQueryCollection();
                    String queryName = loadString(779);
                    int queryNumber = 1;
                    String uniqueName;

                    do
                    {
                        uniqueName = queryName + String.valueOf(queryNumber++);
                    }
                    while (pnpQueries.find(uniqueName) != null);
                    try
                    {
                        PlugInQuery pnpQuery = (PlugInQuery)pnpQueries.factory(uniqueName);
    
                        if (!pnpQuery.getQueryPlugIn().edit(this, getBook5(), true))
                        {
                            pnpQueries.delete(pnpQuery);
                        }
                        else
                        {
                            newNode = createChildNode(node.getNodeType(), node, null, pnpQuery, null);
                        }
                    }
                    catch (Exception ignored)
                    {
                    }
                }
                break;

            case 1024:
                // Find the sources collection
                DataSourceCollection sources = getBook5().getDataSourceCollection();

                // Generate a unique source name.
                String sourceName = loadString(770);
                int sourceNumber = 1;
                String uniqueName;

                do
                {
                    uniqueName = sourceName + String.valueOf(sourceNumber++);
                }
                while (sources.find(uniqueName) != null);
                try
                {
                    PlugInSourceHolder newSourceHolder = (PlugInSourceHolder)sources.factory(uniqueName, 7, node.getPlugInType());
                    if (newSourceHolder.getPlugIn().edit(this, getBook5(), true))
                    {
                        newNode = createChildNode(node.getNodeType(), node, newSourceHolder, null, null);
                    }
                    else
                    {
                        sources.delete(newSourceHolder);
                    }
                }
                catch (Exception jdbce)
                {
                }
                break;

            default:
                // Types with nothing to add only re-enable the button here; actionPerformed also
                // re-enables it afterwards.
                this.addButton.setEnabled(true);
                break;
        }
        return newNode;
    }

    /**
     * Edit a tree node.
     */
    private void editNode(DataNode node)
    {
        // Get the base selection node.
        DataNode selNode = node;
        // Node types 5 and 6 edit the source, 7 a plug-in source, 8 a query and 9 a range; any
        // other type does nothing.
        short type = selNode.getNodeType();

        switch (type)
        {
            case 5:
            case 6:
                // Get the data source.
                Source source = selNode.getSource();
                DataSourceDialog dialog = null;
                boolean odbcDialog = false;

                // Source type 0 is a JDBC source, edited through the ODBC dialog when it is
                // flagged as ODBC; type 2 uses the file source dialog.
                if (source.getType() == 0)
                {
                    JDBC JDBCsource = (JDBC)source;
                    if (JDBCsource.isODBC())
                    {
                        dialog = new OdbcSource(getBook5(), source);
                        odbcDialog = true;
                    }
                    else
                    {
                        dialog = new JdbcSourceDlg(getBook5(), source);
                    }
                }
                else if (source.getType() == 2)
                {
                    dialog = new FileSourceDlg(getBook5(), source);
                }
                else
                {
                    // Other source types are not edited here.
                    return;
                }
                dialog.show();

                // Rename the node if necessary.
                if (!dialog.wasCanceled() && source != null)
                {
                    // If the ODBC dialog ends connected, the source loses its ODBC flag and moves
                    // to the connections node as a type 5 node. It is then edited again, and
                    // because isODBC is now false that second pass opens JdbcSourceDlg.
                    if (odbcDialog && ((OdbcSource)dialog).isConnected())
                    {
                        // Remove old node and add to top
                        ((JDBC)source).setODBC(false);
                        getTreeModel().removeNode(node);
                        DataNode newEditNode = createChildNode(2, findConnectionsNode(), source, null, null);
                        editNode(newEditNode);

                        // select the data connection
                        selectNode(newEditNode);
                    }
                    else
                    {
                        // Otherwise the node takes the name the dialog may have changed.
                        renameNode(node, source.getName());
                    }
                }
                break;

          case 7:
              PlugInSourceHolder pnpSourceHolder = (PlugInSourceHolder)node.getSource();
              if (pnpSourceHolder.getPlugIn().edit(this, getBook5(), false))
              {
                  renameNode(node, pnpSourceHolder.getName());
              }
              break;

            // Queries of type 2 are reopened in an import wizard picked by data handler type 2, 5
            // or any other, against the parent source node's source.
            case 8:
                if (node.getQuery().getType() == 2)
                {
                    DataQuery query = node.getQuery();
                    ImportWizard importDlg;
                    if (query.getDataHandlerType() == 2)
                    {
                        importDlg = new TextImportDlg(getBook5(), node.getParentNode().getSource(), query);
                    }
                    else if (query.getDataHandlerType() == 5)
                    {
                        importDlg = new XmlImportDialog(getBook5(), node.getParentNode().getSource(), query);
                    }
                    else
                    {
                        importDlg = new PositionalTextPage(getBook5(), node.getParentNode().getSource(), query);
                    }
                    importDlg.show();
                    if (!importDlg.wasCanceled() && query != null)
                    {
                        renameNode(node, query.getName());
                    }
                    break;
                }
                if (node.getQuery().getType() == 7)
                {
                    PlugInQuery pnpQuery = (PlugInQuery)node.getQuery();
                    if (pnpQuery.getQueryPlugIn().edit(this, getBook5(), false))
                    {
                        renameNode(node, pnpQuery.getName());
                    }
                    break;
                }
                // All other queries are treated as JDBC. After an OK, each of the query's ranges
                // gets the edited query, and the node's query is set again so the tree shows the
                // change.
                if (editQuery((JdbcQuery)node.getQuery(), false))
                {
                    refreshNode(node);
                    replaceNodeQuery(node, node.getQuery());
                }
                break;

            case 9:
                // If the range dialog returns the same object, only its name may have changed; a
                // different object replaces the range on the node.
                DataRange range = editRange(selNode.getRange(), false);
                if (range != null)
                {
                    if (range == selNode.getRange())
                    {
                        renameNode(node, range.getName());
                    }
                    else
                    {
                        replaceNodeRange(node, range);
                    }
                }
                break;

            default:
                break;
            }
    }

    /**
     * Refresh a node.
     */
    private void refreshNode(DataNode node)
    {
        // Updates each of the node's ranges in turn. The first exception stops the loop, and the
        // ranges after it are not updated. The early return inside try still runs the finally
        // block.
        getBook5().getLock();
        try
        {
            // Update all the ranges of the old query.
            DataRange[] ranges = node.getDataRanges();
            int i = 0;
            int rangesNum = ranges.length;

            while (i < rangesNum)
            {
                ((DataRangeImpl)ranges[i]).updateQuery(node.getQuery());
                i++;
            }
            return;
        }
        catch (Exception e)
        {
        }
        finally
        {
            getBook5().releaseLock();
        }
    }

    /**
     * Rename a data source/query/range.
     */
    private void renameNode(DataNode node, String newName)
    {
        // Marks the data dirty before the model renames the node, so applyChanges sees the change.
        dirty = true;
        getTreeModel().renameNode(node, newName);
    }

    /**
     * Replace a tree query request.
     */
    private void replaceNodeQuery(DataNode node, DataQuery query)
    {
        dirty = true;
        getTreeModel().setNodeQuery(node, query);
    }

    /**
     * Replace a tree range.
     */
    private void replaceNodeRange(DataNode node, DataRange range)
    {
        dirty = true;
        getTreeModel().setNodeRange(node, range);
    }

    // Tree expansion listener
    public void treeCollapsed(TreeExpansionEvent e)
    {
        // Collapsing a node makes every node below it, at any depth, non-editable.
        TreePath cPath = e.getPath();
        DataTreeTableModel model = getTreeModel();

        collapseSubtree((DataNode)cPath.getLastPathComponent(), model);
    }

    // Recursively collapse subtree
    protected void collapseSubtree(DataNode node, DataTreeTableModel model)
    {
        Object[] children = node.getChildren();
        if (children != null)
        {
            for (int i = 0; i < children.length; i++)
            {
                ((DataNode)children[i]).setEditable(false);
                collapseSubtree((DataNode)children[i], model);
            }
        }
    }

    // Tree expansion listener
    public void treeExpanded(TreeExpansionEvent e)
    {
        // Expanding makes only the direct children editable. Grandchildren stay non-editable until
        // their own parent is expanded.
        TreePath ePath = e.getPath();
        DataNode node = (DataNode)ePath.getLastPathComponent();
        Object[] children = node.getChildren();

        if (children != null)
        {
            for (int i = 0; i < children.length; i++)
            {
                ((DataNode)children[i]).setEditable(true);
            }
        }
    }

    /**
     * Initial and setup the control.
     */
    protected void initControls()
    {
        super.initControls();

        // Get controls
        addButton = getButton(272);
        // Buttons come from the base dialog by resource id; initControls must run before
        // valueChanged or initSelection touch them.
        editButton = getButton(378);
        deleteButton = getButton(379);
        refreshButton = getButton(380);

        // Save default button text
        defaultButtonText = addButton.getText();
        addSourceText = resources.getString(542);
        disconnectText = resources.getString(543);
        connectText = resources.getString(544);

        // Register listeners on the tree.
        treeView.addMouseListener(treeMouseListener);
        treeView.addKeyListener(this);
    }

    // Tree selection listener
    public void valueChanged(TreeSelectionEvent e)
    {
        TreePath newPath = e.getNewLeadSelectionPath();
        if (newPath == null)
        {
            // With no selection, add, edit and delete are all disabled and the add button shows
            // its default text.
            addButton.setEnabled(false);
            editButton.setEnabled(false);
            deleteButton.setEnabled(false);
            addButton.setText(defaultButtonText);
        }
        else
        {
            DataNode node;
            node = (DataNode)newPath.getLastPathComponent();
            switch (node.getNodeType())
            {
                // Container node types allow only adding a source; there is nothing on the node
                // itself to edit or delete.
                case 1:
                case 2:
                case 3:
                case 1024:
                    addButton.setEnabled(true);
                    editButton.setEnabled(false);
                    deleteButton.setEnabled(false);
                    addButton.setText(addSourceText);
                    break;
                case 5:
                case 6:
                case 7:
                    addButton.setEnabled(true);
                    editButton.setEnabled(true);
                    deleteButton.setEnabled(true);
                    // Source nodes label the add button by whether the source uses queries. For a
                    // plug-in source, add is allowed only when the plug-in accepts new queries.
                    if (node.getSource().hasQueries())
                    {
                        addButton.setText(disconnectText);
                    }
                    else
                    {
                        addButton.setText(connectText);
                    }
                    if (node.getSource().getType() == 7)
                    {
                        addButton.setEnabled(((PlugInSourceHolder)node.getSource()).getPlugIn().allowAddQuery());
                    }
                    break;
                case 8:
                    addButton.setEnabled(true);
                    // For plug-in queries, edit follows allowEditQuery and delete follows
                    // allowAddQuery.
                    if (node.getQuery().getDataSource().getType() == 7)
                    {
                        editButton.setEnabled(((PlugInSourceHolder)node.getQuery().getDataSource()).getPlugIn().allowEditQuery());
                        deleteButton.setEnabled(((PlugInSourceHolder)node.getQuery().getDataSource()).getPlugIn().allowAddQuery());
                    }
                    else
                    {
                        editButton.setEnabled(true);
                        deleteButton.setEnabled(true);
                    }
                    addButton.setText(connectText);
                    break;
                default:
                    // Any other node type, ranges among them, can be edited and deleted but has
                    // nothing below it to add.
                    addButton.setEnabled(false);
                    editButton.setEnabled(true);
                    deleteButton.setEnabled(true);
                    addButton.setText(defaultButtonText);
                    break;
            }
        }
    }

    /**
     * Finish init and set initial selection and focus.
     */
    protected void initSelection()
    {
        // Set initial selection
        treeView.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // Row 0 is selected before the selection listener is added, so the buttons are set by hand
        // to match.
        treeView.getSelectionModel().setSelectionInterval(0, 0);

        // Set initial button states
        addButton.setEnabled(true);
        editButton.setEnabled(false);
        deleteButton.setEnabled(false);
        addButton.setText(addSourceText);

        // Show all the nodes in the tree.
        showAllNodes();

        // Start listening to tree selections
        treeView.getTree().addTreeSelectionListener(this);

        // Listen for tree expansions
        treeView.getTree().addTreeExpansionListener(this);

        // Set initial focus.
        treeView.requestDefaultFocus();

        // Try and select the top node as well.
        selectNode(getTopNode());
    }

    /**
     * Show all the nodes in the tree.
     */
    protected void showAllNodes()
    {
        DataTreeTableModel model = getTreeModel();

        // Starts at the root; makeNodeVisible walks every node from there.
        makeNodeVisible((DataNode)model.getRoot(), model);
    }

    /**
     * Make a node in the tree visible.
     */
    protected void makeNodeVisible(DataNode node, DataTreeTableModel model)
    {
        // Each node marked expanded is made visible, which expands its ancestors. The recursion
        // also visits children of collapsed nodes, so expanded nodes deeper down are shown too.
        if (node.isExpanded())
        {
            TreePath treePath = new TreePath(model.getNodePath(node));

            // Show the node.
            treeView.getTree().makeVisible(treePath);
        }

        // Recursively make other nodes visible.
        Object[] children = node.getChildren();
        if (children != null)
        {
            for (int i = 0; i < children.length; i++)
            {
                makeNodeVisible((DataNode)children[i], model);
            }
        }
    }

    /**
     * Create new child nodes under a parent for the specified source, query
     * and range, and return the last node created.
     *
     * @param  treeSlot  The node type of the parent; it selects the type of a new source node.
     * @param  parent  The parent of the new tree node.
     * @param source   Data source object, or null.
     * @param query  Data query object, or null.
     * @param range  Data range object, or null.
     */
    private DataNode createChildNode(int treeSlot, DataNode parent, Source source, DataQuery query, DataRange range)
    {
        // Builds a chain of source, query and range nodes, each attached under the one before, and
        // returns the deepest. With all three null, it returns the parent and leaves dirty
        // unchanged.
        DataNode newChild = parent;

        if (source != null || query != null || range != null)
        {
            // Mark data dirty.
            dirty = true;

            // Update the tree.
            DataTreeTableModel model = getTreeModel();
            TreePath parentPath = new TreePath(model.getNodePath(parent));

            // Create the source node object if any
            if (source != null)
            {
                // A parent of type 3 gives a source node of type 6, a parent of type 1024 gives
                // type 7, and any other parent gives type 5.
                short subSlot = 5;

                if (treeSlot == 3)
                {
                    subSlot = 6;
                }
                else if (treeSlot == 1024)
                {
                    subSlot = 7;
                }

                newChild = new DataNode(model, source, subSlot,  newChild);
                model.attachNode(parent, newChild);
                parentPath = parentPath.pathByAddingChild(newChild);
                parent = newChild;
            }

            // Create the query node object if any
            if (query != null)
            {
                newChild = new DataNode(model, query, newChild);
                model.attachNode(parent, newChild);
                parentPath = parentPath.pathByAddingChild(newChild);
                parent = newChild;
            }

            // Create the range node object if any
            if (range != null)
            {
                newChild = new DataNode(model, range, newChild);
                model.attachNode(parent, newChild);
                parentPath = parentPath.pathByAddingChild(newChild);
                parent = newChild;
            }

            // Make the nodes visible.
            if (parentPath != null)
            {
                // Making the path to the deepest new node visible expands every new node above it.
                treeView.getTree().makeVisible(parentPath);
            }
        }
        return newChild;
    }

    /**
     * Return the tree model from the tree.
     */
    private DataTreeTableModel getTreeModel()
    {
        return (DataTreeTableModel)treeView.getTreeTableModel();
    }

    /**
     * Delete the current node in the tree.
     */
    private DataNode deleteNode(DataNode node)
    {
        DataNode newNode = node;

        acquireLock();
        try
        {
            try
            {
                // The prompt is the resource text plus a type word and the node's text in quotes,
                // ending with a question mark. Unsupported node types return before any prompt.
                TextBuffer msg = new TextBuffer(resources.getString(555));
                switch (node.getNodeType())
                {
                    case 5:
                    case 6:
                    case 7:
                        msg.append(resources.getString(552));
                        break;

                    case 8:
                        msg.append(resources.getString(550));
                        break;

                    case 9:
                        msg.append(resources.getString(551));
                        break;

                    default:
                        return newNode;
                }
                msg.append(' ');
                msg.append('\'');
                msg.append(node.toString());
                msg.append('\'');
                msg.append('?');

                int result = MessageBox.showConfirmDialog(this, msg.toString(), getBook5().getApplicationName(), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
                // Any answer other than YES leaves both the tree and the book unchanged.
                if (JOptionPane.YES_OPTION != result)
                {
                    return newNode;
                }

                // Mark the data as dirty and remove the node from the tree.
                dirty = true;
                DataTreeTableModel model = getTreeModel();
                // After a confirmed delete the parent becomes the returned node, so the caller
                // selects it.
                newNode = node.getParentNode();
                switch (node.getNodeType())
                {
                    case 5:
                    case 6:
                    case 7:
                        // For a source, the ranges of every one of its queries are removed from
                        // their sheets and from the tree first. Then the source is removed from
                        // the book and its node from the tree.
                        DataQueryCollection queries = node.getSource().getDataQueryCollection();

                        // Loop through all the queries of the source, and remove any associated ranges.
                        DataQuery[] queryList = queries.get();

                        if (queryList != null)
                        {
                            for (int i = 0; i < queryList.length; i++)
                            {
                                removeQueryRanges(queryList[i]);
                            }
                        }
                        // Remove the data source.
                        getBookModel().getBook().getDataSourceCollection().delete(node.getSource());
                        model.removeNode(node);
                        break;

                    case 8:
                        // For a query, its ranges are removed, then the query is removed from its
                        // source, and then its node is removed.
                        DataQuery query = node.getQuery();

                        // Remove any associated ranges and the query.
                        removeQueryRanges(query);

                        query.getDataSource().getDataQueryCollection().delete(query);
                        model.removeNode(node);
                        break;

                    case 9:
                        DataRange range = node.getRange();

                        // Tell the collection to delete the range.
                        range.getSheet().getDataRangeCollection().setDataQuery(range, null);
                        range.getSheet().getDataRangeCollection().setDataSource(range, null);
                        range.getSheet().getDataRangeCollection().delete(range);
                        model.removeNode(node);
                        break;

                    default:
                        break;
                }
            }
            catch (Throwable jdbce)
            {
                // Errors are shown to the user, and the lock is still released in the outer
                // finally block.
                showError(jdbce);
            }
        }
        finally
        {
            releaseLock();
        }
        return newNode;
    }

    /**
     * Find a node from the specified range in a subtree.
     */
    private DataNode findNodeByRange(DataNode node, DataRange range)
    {
        // See if this is the node matching the range.
        if (node.getRange() == range)
        {
            // Searches depth first from the given node and returns the first node whose range is
            // the same object, or null.
            return node;
        }

        // Loop through all children.
        Object[] children = node.getChildren();
        if (children != null)
        {
            for (int i = 0; i < children.length; i++)
            {
                DataNode foundNode = findNodeByRange((DataNode)children[i], range);

                if (foundNode != null)
                {
                    return foundNode;
                }
            }
            return null;
        }
        return null;
    }
    
    private DataNode findNodeForRange(DataRange range)
    {
        return findNodeByRange((DataNode)getTreeModel().getRoot(), range);
    }

    /**
     * Remove all ranges associated with a query.
     */
    void removeQueryRanges(DataQuery query) throws F1Exception
    {
        // Each range is deleted from its own sheet's collection, and then its tree node is found
        // from the root and removed. A null range list does nothing.
        DataRange ranges[] = query.getDataRanges();
        if (ranges != null)
        {
            DataRangeCollection rangeList;

            // Delete each associated range.
            for (int i = 0; i < ranges.length; i++)
            {
                rangeList = ranges[i].getSheet().getDataRangeCollection();
                rangeList.delete(ranges[i]);

                // Remove the node.
                getTreeModel().removeNode(findNodeForRange(ranges[i]));
            }
        }
    }

    @Override
    public void windowOpened(WindowEvent e)
    {
        super.windowOpened(e);

        // Size the columns to fit the table area.
        TableCellRenderer renderer = new DefaultTableCellRenderer();
        if (renderer != null)
        {
            DataTreeTableModel model = getTreeModel();
            TableColumn treeViewCol;
            TableColumn status;
            TableColumn dateCol;

            treeViewCol = treeView.getColumn(model.getColumnName(0));
            status = treeView.getColumn(model.getColumnName(1));
            dateCol = treeView.getColumn(model.getColumnName(2));
            String statusCol = resources.getString(548);
            // The width is measured from the status column text as the default renderer would draw
            // it.
            Component statusComp = renderer.getTableCellRendererComponent(treeView, statusCol, false, false, 0, 0);
            // With a measured text width of 40 and a table 400 pixels wide, the name column gets
            // 100, the status minimum is 48, and the date minimum is 400-100-48-1 = 251.
            int width = (int)(statusComp.getPreferredSize().width * 2.5);
            int statWidth = (int)(statusComp.getPreferredSize().width * 1.2);
            treeViewCol.setPreferredWidth(width);
            treeViewCol.setMinWidth(width);
            status.setMinWidth(statWidth);
            dateCol.setMinWidth(treeView.getWidth() - width - statWidth - 1);
            // Automatic resizing is then turned off so the widths set here are kept.
            treeView.sizeColumnsToFit(JTable.AUTO_RESIZE_OFF);
            treeView.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        }
    }
}
