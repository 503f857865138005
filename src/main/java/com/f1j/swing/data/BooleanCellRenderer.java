package com.f1j.swing.data;

import java.awt.Component;

import javax.swing.JCheckBox;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

/**
 * Check box renderer of the query grid's "shown" and "grouped" rows. The grouped cell (row 6) is
 * drawn disabled while its column is not shown (row 4).
 */
class BooleanCellRenderer extends JCheckBox implements TableCellRenderer {
    private final QueryGridTable grid;

    BooleanCellRenderer(QueryGridTable grid) {
        this.grid = grid;
        setHorizontalAlignment(CENTER);
        setBorderPainted(false);
    }

    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
            boolean hasFocus, int row, int column) {
        // A null or non-Boolean value is drawn unchecked.
        setSelected(value instanceof Boolean && ((Boolean) value).booleanValue());
        // Row 6 of a column depends on row 4 of the same column. A disabled table disables every
        // cell.
        setEnabled(table.isEnabled() && (row != 6 || grid.getBooleanValue(4, column).booleanValue()));
        // One renderer draws every cell, so the background is reset on each call.
        setBackground(isSelected ? table.getSelectionBackground() : table.getBackground());
        return this;
    }
}
