package com.f1j.swing.data;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;

/**
 * Header renderer of the query grid: a centered label drawn like a table header cell.
 */
class QueryHeaderRenderer extends DefaultTableCellRenderer {
    QueryHeaderRenderer() {
        setHorizontalAlignment(SwingConstants.CENTER);
    }

    /**
     * Does not call super, so the colors, font, text and border are all set here on every call.
     */
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
            boolean hasFocus, int row, int column) {
        // Copying the header's look each time keeps the cells in step with look-and-feel changes.
        if (table != null) {
            JTableHeader header = table.getTableHeader();
            if (header != null) {
                setForeground(header.getForeground());
                setBackground(header.getBackground());
                setFont(header.getFont());
            }
        }
        // A null value shows as empty text rather than "null".
        setText(value == null ? "" : value.toString());
        setBorder(UIManager.getBorder("TableHeader.cellBorder"));
        return this;
    }
}
