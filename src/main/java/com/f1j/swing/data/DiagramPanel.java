package com.f1j.swing.data;

import com.f1j.data.query.JdbcQueryTable;
import com.f1j.data.query.QueryContext;
import com.f1j.swing.tools.GridTableModel;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * Lower pane of the query editor: the grid of selected fields with their sort, grouping and
 * filter rows.
 */
class DiagramPanel extends JPanel {
    /** Row labels are strings 217 to 224: table, field, total, sort, show, alias, group, criteria. */
    private static final int FIRST_ROW_LABEL = 217;
    private static final int ROW_COUNT = 8;

    private final QueryFilterTable filterTable;

    DiagramPanel(QueryContext query, QueryEditorPanel owner) {
        super(new BorderLayout());
        GridTableModel model = new GridTableModel();
        for (int i = 0; i < ROW_COUNT; i++) {
            // One row per label, in order: row 0 table, row 3 sort, row 4 show, row 6 group, row 7
            // criteria. BooleanCellRenderer relies on rows 4 and 6.
            model.addRow(owner.getResourceString(FIRST_ROW_LABEL + i));
        }
        // The table is built after all eight rows exist in the model.
        filterTable = new QueryFilterTable(model, query, owner);
        JScrollPane scrollPane = new JScrollPane(filterTable);
        filterTable.installViewportDropTarget(scrollPane);
        add(scrollPane, BorderLayout.CENTER);
        // The grid is filled from the query only once the table sits in its scroll pane.
        filterTable.loadFromQuery();
    }

    QueryFilterTable getFilterTable() {
        return filterTable;
    }

    void collapse() {
        filterTable.setCollapsed(true);
    }

    void expand() {
        filterTable.setCollapsed(false);
    }

    void removeTable(JdbcQueryTable table) {
        filterTable.removeRowsForTable(table);
    }

    /** Writes the grid's fields, sorts and filters to the query. */
    boolean applyFilter() {
        return filterTable.applyToQuery();
    }

    /** Throws when no shown field is selected; false when an open edit cannot be committed. */
    boolean validateQuery() throws Throwable {
        // The selection check runs first, so a missing shown field throws before any edit is
        // committed.
        filterTable.validateSelection();
        return filterTable.commitEdit();
    }
}
