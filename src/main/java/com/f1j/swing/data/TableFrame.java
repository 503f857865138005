package com.f1j.swing.data;

import com.f1j.data.query.JdbcQueryColumn;
import com.f1j.data.query.JdbcQueryTable;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Vector;

import javax.swing.JInternalFrame;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

/**
 * Frame on the query editor's desktop listing one table's columns. It holds the relationship
 * links that start at its columns. A double-click on a column adds it to the query grid, and
 * columns can be dragged to the grid.
 */
class TableFrame extends JInternalFrame {
    private final TableDesktop desktop;
    private final JdbcQueryTable table;
    private final JList columnList;
    private final Vector links = new Vector();

    /**
     * A table that was placed before keeps its bounds; a new one goes to location.
     */
    TableFrame(TableDesktop desktop, JdbcQueryTable table, Point location) {
        // Resizable and closable, but not maximizable or iconifiable.
        super(table.getInstanceName(), true, true, false, false);
        this.desktop = desktop;
        this.table = table;

        // The columns are copied once, so columns added to the table later do not appear in the
        // list.
        Vector columns = new Vector();
        for (int i = 0; i < table.getColumnCount(); i++) {
            columns.addElement(table.getColumn(i));
        }
        columnList = new JList(columns);
        columnList.setDragEnabled(true);
        columnList.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                // Only a left-button double-click counts. locationToIndex picks the nearest row,
                // so a click below the last row selects the last column.
                if (e.getClickCount() > 1 && SwingUtilities.isLeftMouseButton(e)) {
                    int index = columnList.locationToIndex(e.getPoint());
                    if (index >= 0) {
                        // The list was filled in column order, so the list index is the table's
                        // column index.
                        getDesktop().getHost().selectColumn(getTable().getColumn(index));
                    }
                }
            }
        });
        setContentPane(new JScrollPane(columnList));

        // Closing the frame removes the table from the query; the editor disposes the frame.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        addInternalFrameListener(new InternalFrameAdapter() {
            public void internalFrameClosing(InternalFrameEvent e) {
                getDesktop().getHost().removeTableFrame(TableFrame.this);
            }
        });

        // A table already shown keeps its stored bounds; a new one gets 150 by 180 pixels at
        // location.
        if (table.isShown()) {
            setBounds(table.getLeft(), table.getTop(), table.getWidth(), table.getHeight());
        } else {
            setBounds(location.x, location.y, 150, 180);
        }
    }

    TableDesktop getDesktop() {
        return desktop;
    }

    JdbcQueryTable getTable() {
        return table;
    }

    /** The list index of the column in this frame, or -1. */
    int getColumnItem(JdbcQueryColumn column) {
        for (int i = 0; i < table.getColumnCount(); i++) {
            // Matches by equals, and the first match wins.
            if (table.getColumn(i).equals(column)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Point beside the column's row, on the frame's left or right edge, in the coordinates of the
     * frame's parent. A row scrolled out of view is pinned to the top or bottom of the list.
     */
    Point getItemPoint(int item, boolean rightEdge) {
        Rectangle view = columnList.getVisibleRect();
        // This default, the middle of the visible area, is used for item -1 or for an index with
        // no cell bounds.
        int y = view.y + view.height / 2;
        if (item >= 0) {
            Rectangle cell = columnList.getCellBounds(item, item);
            if (cell != null) {
                // Clamped to the visible area: with view y 40 and height 100, a cell centered at
                // 200 gives 140.
                y = Math.max(view.y, Math.min(view.y + view.height, cell.y + cell.height / 2));
            }
        }
        // Frame coordinates plus the frame's own location give coordinates in the parent.
        Point p = SwingUtilities.convertPoint(columnList, 0, y, this);
        return new Point(getX() + (rightEdge ? getWidth() : 0), getY() + p.y);
    }

    /**
     * Counts the links that start here, not the columns.
     */
    int getItemCount() {
        return links.size();
    }

    RelationLink getItem(int index) {
        return (RelationLink) links.elementAt(index);
    }

    /** The link starts at this frame. */
    void addLink(RelationLink link) {
        // This frame becomes the link's left frame, which locate needs.
        link.setLeftFrame(this);
        links.addElement(link);
    }

    void clearLinks() {
        // Removed links keep this frame as their left frame.
        links.removeAllElements();
    }
}
