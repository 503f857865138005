/*
 * Lets a user edit a query in a Swing grid where each grid column is one query field and each grid
 * row one attribute of it. Row 0 holds the table, row 1 the field name, row 2 the group option,
 * row 3 the sort, rows 4 and 6 checkboxes, row 5 the alias, and rows 7 and up one filter level
 * each. loadFromQuery fills the grid from the QueryContext, and applyToQuery writes it back as
 * fields, sorts and filters, then builds the query. Cell edits arrive through tableChanged and
 * onCellChanged, which normalize values, fill in the table and reject attributes on columns whose
 * name has a "*" table part. The queryActive flag switches aggregate mode and the visibility of
 * row 2, and the pending edit fields let an invalid filter reopen its editor after mouse handling.
 */
package com.f1j.swing.data;

import com.f1j.data.query.JdbcQuery;
import com.f1j.data.query.JdbcQueryColumn;
import com.f1j.data.query.JdbcQueryFilter;
import com.f1j.data.query.JdbcQuerySort;
import com.f1j.data.query.JdbcQueryTable;
import com.f1j.data.query.QueryContext;
import com.f1j.data.query.QueryColumn;
import com.f1j.data.query.SqlParameterParser;
import com.f1j.data.query.ParameterDescriptor;
import com.f1j.spreadsheet.BookImpl;
import com.f1j.swing.MessageBox;
import com.f1j.swing.tools.GridTableModel;
import com.f1j.swing.tools.EditableGridTable;
import com.f1j.swing.tools.MenuBuilder;
import com.f1j.swing.tools.DialogBuilder;
import com.f1j.swing.tools.ComponentException;
import com.calnodor.util.F1Exception;
import com.calnodor.util.RscBase;
import com.calnodor.util.JdbcMetadata;

import java.awt.Color;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.util.Vector;

import javax.swing.CellEditor;
import javax.swing.DefaultCellEditor;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.event.TableModelEvent;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

class QueryGridTable extends EditableGridTable implements DropTargetListener, KeyListener {
    /**
     * Shared Boolean instances written into checkbox rows 4 and 6 and passed as column-active
     * flags to the model.
     */
    static final Boolean TRUE_VALUE = new Boolean(true);
    static final Boolean FALSE_VALUE = new Boolean(false);
    private final BookImpl book;
    private final GridTableModel tableModel;
    private final QueryEditorPanel owner;
    private final QueryContext query;
    /**
     * Three labels from resources 207 to 209: index 0 is written for ascending and index 1 for
     * descending, and choosing index 2 clears the sort cell in onCellChanged.
     */
    private final String[] sortLabels;
    /**
     * Seven labels from resources 210 to 216, whose array position is the group option number used
     * by getGroupOption and groupOptionIndex.
     */
    private final String[] groupLabels;
    /**
     * Scratch vector cleared before each normalizeExpression call on a filter cell.
     */
    private final Vector filterValues = new Vector();
    private final TableCellEditor checkBoxEditor;
    private final TableCellEditor groupEditor;
    private final TableCellEditor sortEditor;
    private final TableCellRenderer booleanRenderer;
    private final TableCellRenderer fieldNameRenderer;
    /**
     * Kept so drop can tell a drop on the grid itself from one on the scroll pane viewport.
     */
    private final DropTarget tableDropTarget;
    private DropTarget viewportDropTarget = null;
    /**
     * Column under the popup trigger while the popup menu is being built, and -1 otherwise; read
     * through getPopupColumn.
     */
    private int popupColumn = -1;
    /**
     * Set by getCellEditor when the edited row is a filter row (type 7 or more) and read by
     * commitEdit to decide whether to check the value as a parameter.
     */
    private boolean expressionColumn = false;
    /**
     * True in aggregate mode, when row 2 is shown and group options are read and written.
     */
    private boolean queryActive = false;
    /**
     * True only while the superclass handles a mouse event, so onCellChanged defers reopening an
     * editor instead of doing it mid-event.
     */
    private boolean inMouseEvent = false;
    /**
     * Cell to reopen for editing after mouse handling; -1 in both fields means none.
     */
    private int pendingEditRow = -1;
    private int pendingEditColumn = -1;

    /**
     * The sort and group editors are built once and shared by all columns, while the table and
     * name editors are built anew in getCellEditor.
     */
    QueryGridTable(GridTableModel tableModel, QueryContext query, QueryEditorPanel owner) {
        super(tableModel);
        this.owner = owner;
        this.book = (BookImpl)this.owner.getBookView().getBook();
        this.query = query;
        this.tableModel = tableModel;
        this.tableModel.attachColumnModel(this.getColumnModel());
        this.setColumnSelectionAllowed(false);
        this.setRowSelectionAllowed(false);
        // Mode 0 is ListSelectionModel.SINGLE_SELECTION.
        this.setSelectionMode(0);
        JCheckBox checkBox = new JCheckBox();
        // Alignment 0 is SwingConstants.CENTER.
        checkBox.setHorizontalAlignment(0);
        checkBox.setBackground(Color.white);
        this.checkBoxEditor = new DefaultCellEditor(checkBox);
        this.booleanRenderer = new BooleanCellRenderer(this);
        this.fieldNameRenderer = new QEFieldNameRenderer(query);
        this.sortLabels = new String[]{this.owner.getResourceString(207), this.owner.getResourceString(208), this.owner.getResourceString(209)};
        this.sortEditor = new DefaultCellEditor(new GridComboBox(this.sortLabels, this));
        this.groupLabels = new String[]{this.owner.getResourceString(210), this.owner.getResourceString(211), this.owner.getResourceString(212), this.owner.getResourceString(213), this.owner.getResourceString(214), this.owner.getResourceString(215), this.owner.getResourceString(216)};
        this.groupEditor = new DefaultCellEditor(new GridComboBox(this.groupLabels, this));
        this.tableDropTarget = new DropTarget(this, this);
        this.setDropTarget(this.tableDropTarget);
        this.getTableHeader().setDefaultRenderer(new QueryHeaderRenderer());
        // A click on a header selects its column; a right click also opens the popup menu.
        this.getTableHeader().addMouseListener(new MouseAdapter() {
            // Column under the mouse press; a release over a different column does nothing, and
            // the field is reset to -1 after every release.
            int pressedColumn;
            private final QueryGridTable outer;

            {
                outer = QueryGridTable.this;
                pressedColumn = -1;
            }


            public void mousePressed(MouseEvent event) {
                this.pressedColumn = outer.getTableHeader().columnAtPoint(event.getPoint());
            }

            public void mouseReleased(MouseEvent event) {
                JTableHeader tableHeader = outer.getTableHeader();
                int column = tableHeader.columnAtPoint(event.getPoint());
                if (column == this.pressedColumn) {
                    tableHeader.requestFocus();
                    // Asks the grid to select row 1, the name row, of the clicked column.
                    outer.selectCell(1, column, false, false, (short)1);
                    if (SwingUtilities.isRightMouseButton(event)) {
                        // The popup column is set before the menu is built and shown, so
                        // getPopupColumn can report it, and reset to -1 right after.
                        setPopupColumn(outer, outer.columnAtPoint(event.getPoint()));
                        (new MenuBuilder(QueryGridTable.getOwner(outer).getBookView().getAdapter().getGroup())).buildPopupMenu(QueryGridTable.getOwner(outer), 199, 203).show(outer, event.getX(), event.getY());
                        setPopupColumn(outer, -1);
                    }
                }

                this.pressedColumn = -1;
            }
        });
        this.getTableHeader().addKeyListener(this);
    }

    /**
     * Picks the editor from the row type of the cell and records in expressionColumn whether it is
     * a filter row. Row type 6 gets the checkbox only when row 4 of that column is ticked;
     * otherwise it returns null and JTable opens no editor.
     */
    public TableCellEditor getCellEditor(int row, int column) {
        int rowType = this.tableModel.getRowType(row);
        this.expressionColumn = rowType >= 7;
        TableCellEditor editor;
        switch(rowType) {
            case 0:
                // The table list is read from the query on every edit, so it follows the tables
                // currently in the query.
                Vector tables = this.query.getTables(true, true, true, true);
                editor = new DefaultCellEditor(new GridComboBox(tables, this));
                break;
            case 1:
                // Lists the columns of the table in row 0; toTable turns anything that is not a
                // JdbcQueryTable, such as the default "", into null.
                JdbcQueryTable table = this.toTable(this.getCellValue(0, column));
                JComboBox comboBox = new GridComboBox(this.query.getColumnNames(table, true), this);
                // Editable so the user can type an expression or a name not in the list.
                comboBox.setEditable(true);
                editor = new DefaultCellEditor(comboBox);
                break;
            case 2:
                editor = this.groupEditor;
                break;
            case 3:
                editor = this.sortEditor;
                break;
            case 4:
                editor = this.checkBoxEditor;
                break;
            case 6:
                // The cast relies on row 4 always holding a Boolean, which insertRow sets as
                // FALSE_VALUE.
                editor = ((Boolean)this.getCellValue(4, column)).booleanValue() ? this.checkBoxEditor : null;
                break;
            default:
                editor = super.getCellEditor(row, column);
        }

        return editor;
    }

    private JdbcQueryTable toTable(Object value) {
        return value instanceof JdbcQueryTable ? (JdbcQueryTable)value : null;
    }

    public TableCellRenderer getCellRenderer(int row, int column) {
        TableCellRenderer renderer;
        switch(this.tableModel.getRowType(row)) {
            case 1:
                renderer = this.fieldNameRenderer;
                break;
            case 4:
            case 6:
                renderer = this.booleanRenderer;
                break;
            default:
                renderer = super.getCellRenderer(row, column);
        }

        return renderer;
    }

    public int getPopupColumn() {
        return this.popupColumn;
    }

    /**
     * Drops on the viewport reach drop with a source other than tableDropTarget, so they take the
     * pasteNames path and append columns.
     */
    public void installViewportDropTarget(JScrollPane pane) {
        this.viewportDropTarget = new DropTarget(pane.getViewport(), this);
    }

    public boolean isQueryActive() {
        return this.queryActive;
    }

    /**
     * Only the column is converted from view to model index; the row is passed unchanged.
     */
    public void setCellValue(Object value, int row, int column) {
        this.tableModel.setCell(value, row, this.convertColumnIndexToModel(column), true, true);
    }

    public Object getCellValue(int row, int column) {
        return this.tableModel.getCell(row, this.convertColumnIndexToModel(column), true);
    }

    public Boolean getBooleanValue(int row, int column) {
        return this.toBoolean(this.getCellValue(row, column));
    }

    public String getStringValue(int row, int column) {
        return this.toStringValue(this.getCellValue(row, column));
    }

    /**
     * Maps the sort label to 1 for ascending, 2 for descending and 0 otherwise; a cell holding
     * sortLabels[1] gives 2, while "", null or sortLabels[2] give 0.
     */
    public int getSortIndex(int row, int column) {
        return this.sortIndexOf(this.getCellValue(row, column));
    }

    private int sortIndexOf(Object value) {
        String label = this.toStringValue(value);
        int index;
        if (this.sortLabels[0].equals(label)) {
            index = 1;
        } else if (this.sortLabels[1].equals(label)) {
            index = 2;
        } else {
            index = 0;
        }

        return index;
    }

    /**
     * Any non-Boolean value, null included, reads as FALSE_VALUE.
     */
    private Boolean toBoolean(Object value) {
        return value instanceof Boolean ? (Boolean)value : FALSE_VALUE;
    }

    /**
     * Any non-String value, null included, reads as null.
     */
    private String toStringValue(Object value) {
        return value instanceof String ? (String)value : null;
    }

    /**
     * Passes as soon as one column has row 4 ticked and a nonempty name in row 1; otherwise throws
     * ComponentException with message 235.
     */
    public void validateSelection() throws Throwable {
        int columnCount = this.getColumnCount();

        for(int column = 0; column < columnCount; ++column) {
            if ((Boolean)this.getCellValue(4, column)) {
                Object name = this.getCellValue(1, column);
                if (name instanceof String && ((String)name).length() > 0) {
                    return;
                }
            }
        }

        throw new ComponentException(this.owner, 235);
    }

    /**
     * Commits any open edit, then for each split item writes its qualified name into the last
     * column if that column's name is null or empty, and into a newly appended column otherwise,
     * opening the name editor each time.
     */
    public void pasteNames(String text) {
        this.commitEdit();
        String[] items = DialogBuilder.splitItems(text);

        for(int index = 0; index < items.length; ++index) {
            String name = JdbcMetadata.toQualifiedName(items[index]);
            int column;
            if (this.getColumnCount() > 0) {
                column = this.getColumnCount() - 1;
                Object current = this.getCellValue(1, column);
                if (current == null) {
                    this.setCellValue(name, 1, column);
                } else {
                    // The cast assumes a non-null name cell holds a String.
                    if (((String)current).length() > 0) {
                        column = this.addEmptyRow();
                    }

                    this.setCellValue(name, 1, column);
                }

                this.editCellAt(1, column);
            } else {
                // With no columns at all, one column is appended and takes index 0.
                this.addEmptyRow();
                this.setCellValue(name, 1, 0);
                this.editCellAt(1, 0);
            }
        }

        this.owner.refreshToolbar();
    }

    public int addEmptyRow() {
        return this.insertRow(-1);
    }

    /**
     * Repaints the table of the field being removed, then deletes the column; the only remaining
     * column is kept and reset to the insertRow defaults, so the grid never drops to zero columns.
     */
    public void removeColumn(int viewColumn) {
        int column = viewColumn;
        Object value = this.getCellValue(1, column);
        if (value instanceof String) {
            String name = (String)value;
            JdbcQueryColumn queryColumn = this.query.findColumn(name);
            if (queryColumn != null) {
                this.owner.repaintTable(queryColumn.getTable());
            }
        }

        super.selectionIndex = 0;
        if (this.tableModel.getColumnCount() == 1) {
            // The last column is cleared instead of removed.
            this.setCellValue("", 1, column);
            this.setCellValue("", 0, column);
            this.setCellValue("", 3, column);
            this.setCellValue("", 2, column);
            this.setCellValue(FALSE_VALUE, 4, column);
            this.setCellValue("", 5, column);
            this.setCellValue(FALSE_VALUE, 6, column);
            // getAttributeCount is the number of attribute rows, so this loop clears every filter
            // level.
            int rowCount = this.tableModel.getAttributeCount();

            for(int row = 7; row < rowCount; ++row) {
                this.setCellValue("", row, column);
            }

            this.getTableHeader().repaint();
        } else {
            // deleteColumn takes a model index, hence the conversion.
            this.tableModel.deleteColumn(this.convertColumnIndexToModel(column));
        }

        this.owner.refreshToolbar();
    }

    public void dragEnter(DropTargetDragEvent event) {
    }

    public void dragExit(DropTargetEvent event) {
    }

    public void dragOver(DropTargetDragEvent event) {
    }

    /**
     * Accepts only string data: a drop on the grid inserts names at the column under the pointer,
     * and a drop on the viewport appends them. A failed transfer completes the drop as
     * unsuccessful.
     */
    public void drop(DropTargetDropEvent event) {
        try {
            Transferable transferable = event.getTransferable();
            if (transferable.isDataFlavorSupported(DataFlavor.stringFlavor)) {
                event.acceptDrop(event.getDropAction());
                String text = (String)transferable.getTransferData(DataFlavor.stringFlavor);
                if (event.getSource() == this.tableDropTarget) {
                    this.dropTextAt(this.columnAtPoint(event.getLocation()), text);
                    event.getDropTargetContext().dropComplete(true);
                } else {
                    this.pasteNames(text);
                    event.getDropTargetContext().dropComplete(true);
                }
            } else {
                event.rejectDrop();
            }
        } catch (IOException e) {
            event.getDropTargetContext().dropComplete(false);
        } catch (UnsupportedFlavorException e) {
            event.getDropTargetContext().dropComplete(false);
        }

    }

    /**
     * Inserts one new column per item starting at the drop column, shifting existing columns
     * right; dropping two names on column 2 puts them in new columns 2 and 3. A column of -1, a
     * point outside every column, falls back to pasteNames.
     */
    void dropTextAt(int column, String text) {
        if (column >= 0) {
            String[] items = DialogBuilder.splitItems(text);

            for(int index = 0; index < items.length; ++index) {
                String name = JdbcMetadata.toQualifiedName(items[index]);
                this.insertRow(column + index);
                this.setCellValue(name, 1, column + index);
                this.editCellAt(1, column + index);
            }
        } else {
            this.pasteNames(text);
        }

    }

    public void dropActionChanged(DropTargetDragEvent event) {
    }

    /**
     * Hides the group row and leaves aggregate mode; values already in row 2 are kept.
     */
    public void deactivateQuery() {
        this.tableModel.hideRow(2);
        this.queryActive = false;
    }

    /**
     * Sets the mode first because group options are written only when queryActive is true. Values
     * go to index column, so they land in the appended column only when the grid holds no columns
     * before loading.
     */
    public void loadFromQuery() {
        if (this.query.isAggregate()) {
            this.activateQuery();
        } else {
            this.deactivateQuery();
        }

        this.query.reload();
        int fieldCount = this.query.getFieldCount();

        for(int column = 0; column < fieldCount; ++column) {
            QueryColumn field = this.query.getField(column);
            this.addEmptyRow();
            this.setCellValue(JdbcMetadata.toQualifiedName(field.getFieldName()), 1, column);
            this.setCellValue(new Boolean(field.isSorted()), 4, column);
            if (field.getAlias() != null) {
                this.setCellValue(field.getAlias(), 5, column);
            }

            // Kind 1 is the kind buildQueryColumn gives known columns in aggregate mode.
            if (this.queryActive && field.getKind() == 1) {
                this.setCellValue(this.getGroupOption(field.getFunction()), 2, column);
            }

            // Filter level n goes to row 7 + n, and rows are added while the grid has too few; the
            // loop includes getMaxLevel itself.
            for(int level = 0; level <= field.getMaxLevel(); ++level) {
                if (7 + level >= this.tableModel.getAttributeCount()) {
                    this.tableModel.addRow("");
                }

                this.setCellValue(this.buildFilterString(field.getFilters(level)), 7 + level, column);
            }
        }

        int sortCount = this.query.getSortCount();

        // Each sort finds its grid column by stored index, or by the field's index in the query
        // when that index is -1; sorts that still have no column are skipped.
        for(int sortIndex = 0; sortIndex < sortCount; ++sortIndex) {
            JdbcQuerySort sort = this.query.getSort(sortIndex);
            QueryColumn sortField = sort.findColumn();
            int column = sort.getColumnIndex();
            if (column == -1) {
                column = this.indexOfQueryColumn(sortField);
            }

            if (column != -1) {
                if (this.query.getSort(sortIndex).isAscending()) {
                    this.setCellValue(this.sortLabels[0], 3, column);
                } else if (this.query.getSort(sortIndex).isDescending()) {
                    this.setCellValue(this.sortLabels[1], 3, column);
                }

                this.setCellValue(new Boolean(this.query.getSort(sortIndex).isGrouped()), 6, column);
            }
        }

        // Guarantees one column so the editor can open on row 1 of column 0.
        if (this.getColumnCount() == 0) {
            this.addEmptyRow();
        }

        this.editCellAt(1, 0);
    }

    /**
     * Joins the type string and comparison string of each filter with " AND "; a null vector gives
     * "". Only a single filter is simplified, so one filter reading ="abc" becomes 'abc', while
     * two filters are kept verbatim.
     */
    private String buildFilterString(Vector filters) {
        StringBuffer buffer = new StringBuffer("");
        int count = filters == null ? 0 : filters.size();

        for(int index = 0; index < count; ++index) {
            JdbcQueryFilter filter = (JdbcQueryFilter)filters.elementAt(index);
            if (index > 0) {
                buffer.append(" AND ");
            }

            buffer.append(filter.getTypeString());
            buffer.append(filter.getComparisonString());
        }

        return count == 1 ? this.unquote(this.stripEquals(buffer.toString())) : buffer.toString();
    }

    /**
     * Despite its name this adds a grid column, one field; -1 appends and any other value inserts
     * at that view position. The thirteen defaults fill rows 0 to 12: "" for text rows,
     * FALSE_VALUE for checkbox rows 4 and 6, and null for alias row 5. Any open edit is committed
     * first.
     */
    public int insertRow(int column) {
        Object[] defaults = new Object[]{"", "", "", "", FALSE_VALUE, null, FALSE_VALUE, "", "", "", "", "", ""};
        this.commitEdit();
        return column == -1 ? this.tableModel.appendColumn(" ", defaults, FALSE_VALUE, 100) : this.tableModel.insertColumn(column, " ", defaults, FALSE_VALUE, 100);
    }

    /**
     * Walks from the last column to the first so deleting a column does not shift the ones not yet
     * visited; tables match by key name.
     */
    public void removeRowsForTable(JdbcQueryTable table) {
        int column = this.getColumnCount();
        while (--column >= 0) {
            Object value = this.getCellValue(0, column);
            if (value instanceof JdbcQueryTable && ((JdbcQueryTable)value).getKeyName().equals(table.getKeyName())) {
                this.tableModel.deleteColumn(column);
            }
        }

    }

    /**
     * Commits the open edit and writes every named column to the query as a field, a sort when it
     * has a position or is descending, and one filter per nonempty filter row. Fields are added
     * even when the commit fails, but then build is skipped and false is returned. A build error
     * is shown and gives false, and so does the first parameter name the book's group does not
     * accept, shown with message 646.
     */
    public boolean applyToQuery() {
        boolean committed = this.commitEdit();
        this.query.setTitle(this.owner.getResourceString(855));
        this.query.setAggregate(this.queryActive);

        for(int column = 0; column < this.getColumnCount(); ++column) {
            QueryColumn field = this.buildQueryColumn(column);
            if (field != null) {
                this.query.addField(field, -1);
                if (field.getPosition() > 0 || field.isDescending()) {
                    this.query.addSort(field.getFieldName(), column, field.getPosition(), field.isDescending());
                }

                int rowCount = this.tableModel.getAttributeCount();

                for(int row = 7; row < rowCount; ++row) {
                    String criteria = this.getStringValue(row, column);
                    if (criteria != null && criteria.length() > 0) {
                        // Filter row 7 is level 0, row 8 level 1, and so on.
                        this.setQueryFilter(field, criteria, row - 7);
                    }
                }
            }
        }

        if (!committed) {
            return committed;
        } else {
            try {
                this.query.build();
            } catch (F1Exception e) {
                this.owner.showError(e);
                return false;
            }

            Vector parameters = this.query.getParameters();
            if (parameters != null) {
                for(int index = 0; index < parameters.size(); ++index) {
                    ParameterDescriptor parameter = (ParameterDescriptor)parameters.elementAt(index);
                    if (!SqlParameterParser.isValidExpression(this.book.getGroup(), parameter.getName())) {
                        MessageBox.showMessageDialog(this.owner, RscBase.format(this.owner.getResourceString(646), parameter.getName()), this.owner.getBookView().getApplicationName(), 0);
                        return false;
                    }
                }
            }

            return committed;
        }
    }

    /**
     * Compares the given column with what the query resolves each name in row 1 to.
     */
    boolean containsColumn(JdbcQueryColumn queryColumn) {
        for(int column = 0; column < this.getColumnCount(); ++column) {
            String name = (String)this.getValueAt(1, column);
            if (queryColumn.equals(this.query.resolveColumn(name))) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns null for an empty or non-string name, so applyToQuery skips that column. A name the
     * query knows becomes kind 1 in aggregate mode or kind 0 otherwise, with its absolute name and
     * group option. Any other name becomes kind 2 with surrounding double quotes removed and
     * option 0.
     */
    private QueryColumn buildQueryColumn(int column) {
        QueryColumn field = null;
        String name = this.getStringValue(1, column);
        if (name != null && name.length() > 0) {
            int sortIndex = this.getSortIndex(3, column);
            Boolean shown = this.getBooleanValue(4, column);
            // The grouped flag counts only when the column is shown.
            Boolean grouped = shown ? this.getBooleanValue(6, column) : FALSE_VALUE;
            JdbcQueryColumn queryColumn = this.query.findColumn(name);
            String alias = this.getStringValue(5, column);
            if (queryColumn != null) {
                String groupOption = this.queryActive ? this.getStringValue(2, column) : null;
                field = new QueryColumn(this.query, this.queryActive ? 1 : 0, queryColumn.getAbsoluteName(), alias, this.groupOptionIndex(groupOption), shown, sortIndex, grouped);
            } else {
                field = new QueryColumn(this.query, 2, this.stripQuotes(name), alias, 0, shown, sortIndex, grouped);
            }
        }

        return field;
    }

    /**
     * Refuses aggregate mode with message 233 while any column has a "*" table part; otherwise
     * commits the edit, shows row 2 and returns true.
     */
    public boolean activateQuery() {
        for(int column = 0; column < this.tableModel.getColumnCount(); ++column) {
            if (!this.isEditableColumn(column)) {
                MessageBox.showMessageDialog(this.owner, this.owner.getResourceString(233), this.owner.getBookView().getApplicationName(), 0);
                return false;
            }
        }

        this.commitEdit();
        this.tableModel.showRow(2);
        this.queryActive = true;
        return true;
    }

    /**
     * Only type 0 events, TableModelEvent.UPDATE, reach onCellChanged and the superclass; insert
     * and delete events are not forwarded here.
     */
    public void tableChanged(TableModelEvent event) {
        switch(event.getType()) {
            case 0:
                this.onCellChanged(event);
                super.tableChanged(event);
            default:
                break;
        }

    }

    /**
     * Reacts to one updated cell: the row type comes from the event's first row, and the model
     * column is converted to a view column.
     */
    private void onCellChanged(TableModelEvent event) {
        int rowType = ((GridTableModel)event.getSource()).getRowType(event.getFirstRow());
        int column = this.convertColumnIndexToView(event.getColumn());
        // A last row of 1 means the name row changed; a null, non-string or empty name marks the
        // column inactive.
        if (event.getLastRow() == 1) {
            Object nameValue = this.getCellValue(1, column);
            if (!(nameValue instanceof String)) {
                this.tableModel.setColumnActive(column, FALSE_VALUE);
            } else {
                String name = (String)nameValue;
                if (name.length() == 0) {
                    this.tableModel.setColumnActive(column, FALSE_VALUE);
                } else {
                    // Anything that is not a plain qualified column name is looked up in the column's table.
                    if (name.indexOf(46) <= 0 || name.startsWith("\"") || name.startsWith("'") || name.startsWith(":") || name.startsWith("(") || name.trim().indexOf("* ") != -1 || name.indexOf("& ") != -1 || name.indexOf("/ ") != -1 || name.indexOf("+ ") != -1 || name.indexOf("- ") != -1 || name.indexOf("% ") != -1) {
                        Object tableValue = this.getCellValue(0, column);
                        if (tableValue instanceof JdbcQueryTable) {
                            JdbcQueryTable table = (JdbcQueryTable)tableValue;
                            JdbcQueryColumn tableColumn = table.getColumn(name);
                            if (tableColumn != null) {
                                // A match replaces the typed name with its qualified absolute name
                                // and ends this event's handling.
                                this.setCellValue(JdbcMetadata.toQualifiedName(tableColumn.getAbsoluteName()), 1, column);
                                return;
                            }
                        }

                        // No table in row 0, or no matching column, clears the table cell.
                        this.setCellValue("", 0, column);
                    } else {
                        JdbcQueryColumn queryColumn = this.query.findColumn(name);
                        if (queryColumn == null) {
                            this.setCellValue("", 0, column);
                        } else {
                            this.setCellValue(queryColumn.getTable(), 0, column);
                            this.owner.repaintTable(queryColumn.getTable());
                            // The cast relies on row 2 holding a String; an empty group cell gets
                            // the first group label as default.
                            if (((String)this.getCellValue(2, column)).length() == 0) {
                                this.setCellValue(this.groupLabels[0], 2, column);
                            }

                            // A "*" column cannot carry a sort, grouping, alias or filters, so
                            // those rows are cleared, and in aggregate mode the name is rejected
                            // with message 233.
                            if (queryColumn.getBaseName().equals("*")) {
                                if (this.queryActive) {
                                    MessageBox.showMessageDialog(this.owner, this.owner.getResourceString(233), this.owner.getBookView().getApplicationName(), 0);
                                    this.setCellValue("", 1, column);
                                }

                                this.setCellValue("", 3, column);
                                this.setCellValue(FALSE_VALUE, 6, column);
                                this.setCellValue("", 5, column);
                                int rowCount = this.tableModel.getAttributeCount();

                                for(int row = 7; row < rowCount; ++row) {
                                    this.setCellValue("", row, column);
                                }
                            }
                        }
                    }

                    // The first nonempty name activates the column and ticks its row 4 checkbox.
                    if (!(Boolean)this.tableModel.getColumnActive(column)) {
                        this.tableModel.setColumnActive(column, TRUE_VALUE);
                        this.setCellValue(TRUE_VALUE, 4, column);
                    }
                }
            }
        }

        // Editing the name of the last column adds a new empty column. A change of the whole grid
        // (column -1, as when a row is hidden or shown) edits no column.
        if (column >= 0 && column + 1 == this.getColumnCount() && event.getFirstRow() <= 1 && 1 <= event.getLastRow()) {
            Object lastName = this.getCellValue(1, column);
            if (lastName instanceof String && ((String)lastName).length() > 0) {
                this.addEmptyRow();
            }
        }

        int filterRow;
        String cellText;
        switch(rowType) {
            case 2:
                // In aggregate mode the last group option, index 6, unticks row 4.
                if (this.queryActive && this.groupOptionIndex((String)this.getCellValue(rowType, column)) == 6) {
                    this.setCellValue(FALSE_VALUE, 4, column);
                }
                break;
            case 3:
                cellText = (String)this.getCellValue(rowType, column);
                if (cellText != null && cellText.length() > 0) {
                    // Choosing sortLabels[2] clears the sort; any other sort on a "*" column is
                    // rejected with message 229 and cleared.
                    if (this.isEditableColumn(column) || cellText.equals(this.sortLabels[2])) {
                        if (cellText.equals(this.sortLabels[2])) {
                            this.setCellValue("", rowType, column);
                        }
                        break;
                    }

                    MessageBox.showMessageDialog(this.owner, this.owner.getResourceString(229), this.owner.getBookView().getApplicationName(), 0);
                    this.setCellValue("", rowType, column);
                }
                break;
            case 4:
                // Any change to row 4 resets the grouped checkbox in row 6.
                this.setCellValue(FALSE_VALUE, 6, column);
                break;
            case 5:
                cellText = (String)this.getCellValue(rowType, column);
                // An alias on a "*" column is rejected with message 232 and cleared.
                if (cellText != null && cellText.length() > 0 && !this.isEditableColumn(column)) {
                    MessageBox.showMessageDialog(this.owner, this.owner.getResourceString(232), this.owner.getBookView().getApplicationName(), 0);
                    this.setCellValue("", rowType, column);
                }
                break;
            case 6:
                Boolean grouped = (Boolean)this.getCellValue(rowType, column);
                if (grouped != null && grouped.booleanValue()) {
                    // Grouping is rejected on a "*" column with message 230; otherwise an empty
                    // sort cell gets ascending, since grouping needs a sort.
                    if (!this.isEditableColumn(column)) {
                        MessageBox.showMessageDialog(this.owner, this.owner.getResourceString(230), this.owner.getBookView().getApplicationName(), 0);
                        this.setCellValue(FALSE_VALUE, rowType, column);
                    } else {
                        String sortValue = (String)this.getCellValue(3, column);
                        if (grouped == null || sortValue.length() == 0) {
                            this.setCellValue(this.sortLabels[0], 3, column);
                        }
                    }
                }
                break;
            default:
                if (rowType >= 7) {
                    filterRow = rowType;
                    String criteria = (String)this.getCellValue(filterRow, column);
                    if (this.isEditableColumn(column)) {
                        // A leading "=" is dropped and double quotes become single quotes, so
                        // ="abc" and "abc" both end as 'abc'.
                        if (criteria.trim().startsWith("=")) {
                            this.setCellValue(this.unquote(this.stripEquals(criteria)), filterRow, column);
                        } else if (criteria.trim().startsWith("\"") && criteria.trim().endsWith("\"")) {
                            this.setCellValue(this.unquote(criteria), filterRow, column);
                        } else if (criteria.trim().startsWith(":") && !SqlParameterParser.isValidExpression(this.owner.getBookView().getBook().getGroup(), criteria)) {
                            MessageBox.showMessageDialog(this.owner, RscBase.format(this.owner.getResourceString(646), criteria), this.owner.getBookView().getApplicationName(), 0);
                            // During mouse handling the edit is restarted after the event is processed.
                            if (!this.inMouseEvent) {
                                this.editCellAt(event.getFirstRow(), column);
                            } else {
                                this.pendingEditRow = event.getFirstRow();
                                this.pendingEditColumn = column;
                            }

                            return;
                        }

                        this.filterValues.clear();
                        String normalized = JdbcQuery.normalizeExpression(criteria, this.filterValues, this.book);
                        // The cell is rewritten only when normalization changed the text, so an
                        // unchanged value causes no further update.
                        if (!normalized.equals(criteria)) {
                            this.setCellValue(normalized, filterRow, column);
                        }
                    } else if (criteria != null && criteria.length() > 0) {
                        // Any filter text on a "*" column is rejected with message 231 and
                        // cleared.
                        MessageBox.showMessageDialog(this.owner, this.owner.getResourceString(231), this.owner.getBookView().getApplicationName(), 0);
                        this.setCellValue("", filterRow, column);
                    }
                }
        }

    }

    /**
     * Opens the popup menu with popupColumn set while it is built. Pending cells are cleared
     * before the superclass runs, so values recorded outside a mouse event are dropped, and a cell
     * recorded during it by onCellChanged or commitEdit is reopened once handling ends.
     */
    protected void processMouseEvent(MouseEvent event) {
        if (event.isPopupTrigger()) {
            this.popupColumn = this.columnAtPoint(event.getPoint());
            (new MenuBuilder(this.owner.getBookView().getAdapter().getGroup())).buildPopupMenu(this.owner, 199, 203).show(this, event.getX(), event.getY());
            this.popupColumn = -1;
        }

        this.pendingEditRow = -1;
        this.pendingEditColumn = -1;
        this.inMouseEvent = true;
        super.processMouseEvent(event);
        this.inMouseEvent = false;
        if (this.pendingEditRow >= 0 && this.pendingEditColumn >= 0) {
            this.editCellAt(this.pendingEditRow, this.pendingEditColumn);
            this.pendingEditRow = -1;
            this.pendingEditColumn = -1;
        }

    }

    /**
     * Options 0 to 6 select the label at the same index; any other value, such as 9, gives
     * groupLabels[0].
     */
    private String getGroupOption(int option) {
        int index;
        switch(option) {
            case 0:
                index = 0;
                break;
            case 1:
                index = 1;
                break;
            case 2:
                index = 2;
                break;
            case 3:
                index = 3;
                break;
            case 4:
                index = 4;
                break;
            case 5:
                index = 5;
                break;
            case 6:
                index = 6;
                break;
            default:
                index = 0;
        }

        return this.groupLabels[index];
    }

    /**
     * Reverse of getGroupOption; it returns 0 outside aggregate mode, for null, or for an unknown
     * label, so those cases cannot be told apart from option 0.
     */
    int groupOptionIndex(String label) {
        if (this.queryActive && label != null) {
            if (label.equals(this.groupLabels[0])) {
                return 0;
            }

            if (label.equals(this.groupLabels[1])) {
                return 1;
            }

            if (label.equals(this.groupLabels[2])) {
                return 2;
            }

            if (label.equals(this.groupLabels[3])) {
                return 3;
            }

            if (label.equals(this.groupLabels[4])) {
                return 4;
            }

            if (label.equals(this.groupLabels[5])) {
                return 5;
            }

            if (label.equals(this.groupLabels[6])) {
                return 6;
            }
        }

        return 0;
    }

    /**
     * False only when the name, parsed by the query, has "*" as its table part; empty or
     * non-string names count as editable.
     */
    private boolean isEditableColumn(int column) {
        Object value = this.getCellValue(1, column);
        if (value instanceof String) {
            String name = ((String)value).trim();
            if (name.length() > 0 && "*".equals(JdbcMetadata.getTablePart(this.query.parseName(name)))) {
                return false;
            }
        }

        return true;
    }

    /**
     * Prefixes "=" when the criteria starts with a digit, a double or single quote, ':', '?', or a
     * '{' that is not ad hoc; the ad hoc test applies only to '{' because && binds tighter than
     * ||. So "5" becomes "=5" and ">5" stays as it is. applyToQuery passes only nonempty text, so
     * charAt(0) exists.
     */
    private void setQueryFilter(QueryColumn field, String criteria, int level) {
        StringBuffer buffer = new StringBuffer();
        char first = criteria.charAt(0);
        if (Character.isDigit(first) || first == '"' || first == '\'' || first == ':' || first == '?' || first == '{' && !JdbcQueryFilter.isAdHoc(criteria)) {
            buffer.append('=');
        }

        buffer.append(criteria);
        this.query.addFilter(field, -1, buffer.toString(), level, (short)-1);
    }

    /**
     * Trims, then removes one leading "=", so " =x" gives "x".
     */
    private String stripEquals(String text) {
        String result = text.trim();
        if (result.startsWith("=")) {
            result = result.substring(1);
        }

        return result;
    }

    /**
     * Trims, then turns a double-quoted value into a single-quoted one, so "abc" in double quotes
     * gives 'abc'.
     */
    private String unquote(String text) {
        String result = text.trim();
        if (result.startsWith("\"") && result.endsWith("\"")) {
            result = (new StringBuffer("'")).append(result.substring(1, result.length() - 1)).append("'").toString();
        }

        return result;
    }

    private int indexOfQueryColumn(QueryColumn field) {
        return this.query.indexOfField(field);
    }

    /**
     * Trims, removes a leading double quote, and removes a trailing one only when the leading one
     * was present; a text starting with a quote but not ending with one keeps its end.
     */
    private String stripQuotes(String text) {
        String result = text.trim();
        if (result.startsWith("\"")) {
            result = result.substring(1);
            if (result.endsWith("\"")) {
                return result.substring(0, result.length() - 1);
            }
        }

        return result;
    }

    public void keyTyped(KeyEvent event) {
    }

    /**
     * Key code 127 is KeyEvent.VK_DELETE; it removes the focused column. The listener is
     * registered on the table header.
     */
    public void keyPressed(KeyEvent event) {
        if (event.getKeyCode() == 127) {
            int column = this.getFocusedColumn();
            if (column > -1) {
                super.selectionIndex = 0;
                this.removeColumn(column);
            }
        }

    }

    public void keyReleased(KeyEvent event) {
    }

    /**
     * Filter-row edits are stopped and checked first: a rejected parameter keeps its text in the
     * cell, records the cell for reopening and returns false. Otherwise it returns the result of
     * stopping the editor, or true when no editor is open.
     */
    public boolean commitEdit() {
        CellEditor cellEditor = this.getCellEditor();
        if (cellEditor != null && this.expressionColumn) {
            int editingRow = this.getEditingRow();
            int editingColumn = this.getEditingColumn();
            cellEditor.stopCellEditing();
            Object value = this.getValueAt(editingRow, editingColumn);
            if (value instanceof String && !this.isValidFormula((String)value)) {
                this.pendingEditColumn = editingColumn;
                this.pendingEditRow = editingRow;
                return false;
            }
        }

        return cellEditor == null || cellEditor.stopCellEditing();
    }

    /**
     * Only text starting with ':' is checked against the book's group; all other text counts as
     * valid.
     */
    public boolean isValidFormula(String text) {
        if (text.trim().startsWith(":") && !SqlParameterParser.isValidExpression(this.owner.getBookView().getBook().getGroup(), text)) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Static accessors let the anonymous header listener reach the popup column and owner.
     */
    static int setPopupColumn(QueryGridTable table, int column) {
        return table.popupColumn = column;
    }

    static QueryEditorPanel getOwner(QueryGridTable table) {
        return table.owner;
    }

}
