package com.f1j.swing.data;

import com.f1j.data.query.QueryContext;
import com.f1j.swing.tools.GridTableModel;

/**
 * The query grid of the query editor's lower pane. Collapsed, it shows only its table and field
 * rows.
 */
public class QueryFilterTable extends QueryGridTable {
    private boolean collapsed = false;

    QueryFilterTable(GridTableModel model, QueryContext query, QueryEditorPanel owner) {
        super(model, query, owner);
    }

    public boolean isCollapsed() {
        return collapsed;
    }

    void setCollapsed(boolean collapsed) {
        this.collapsed = collapsed;
        // The table's default height, used to restore rows on expanding.
        int height = getRowHeight();
        // Rows 0 and 1 always keep their height. Other rows shrink to 1 pixel, because JTable
        // rejects a row height below 1.
        for (int row = 2; row < getRowCount(); row++) {
            setRowHeight(row, collapsed ? 1 : height);
        }
        revalidate();
        repaint();
    }

    /** The column the user works in; -1 for none. */
    public int getActiveColumn() {
        return getFocusedColumn();
    }
}
