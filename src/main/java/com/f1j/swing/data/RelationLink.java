package com.f1j.swing.data;

import com.f1j.data.query.JdbcQueryRelationship;
import com.f1j.data.query.JdbcQueryTable;

import java.awt.Graphics;
import java.awt.Point;
import java.awt.SystemColor;

/**
 * A relationship line between a column of one table frame and a column of another. It is drawn
 * as a 20 pixel stub out of (left, top), a diagonal, and a 20 pixel stub into (right, bottom).
 */
class RelationLink {
    /** End points in desktop coordinates, set by locate. */
    int left, top, right, bottom;
    /** The table at the far end of the link. */
    final JdbcQueryTable table;
    final JdbcQueryRelationship relationship;
    /** Join type: 0 inner, 1 left, 2 right. */
    final int type;

    private TableFrame leftFrame;
    private final int leftItem;
    private final TableFrame rightFrame;
    private final int rightItem;

    RelationLink(int leftItem, TableFrame rightFrame, int rightItem,
            JdbcQueryRelationship relationship, int type) {
        this.leftItem = leftItem;
        this.rightFrame = rightFrame;
        this.rightItem = rightItem;
        this.relationship = relationship;
        this.type = type;
        // Fixed to the right frame's table when the link is created.
        this.table = rightFrame.getTable();
    }

    /**
     * Must run before locate or paint, which both use leftFrame; TableFrame.addLink does this.
     */
    void setLeftFrame(TableFrame frame) {
        leftFrame = frame;
    }

    /**
     * Places the end points on the facing edges of the two frames, the leftmost first.
     */
    void locate() {
        // Equal x counts as leftFrame first. Each frame's point is taken on the edge that faces
        // the other frame.
        boolean leftFirst = leftFrame.getX() <= rightFrame.getX();
        Point a = leftFrame.getItemPoint(leftItem, leftFirst);
        Point b = rightFrame.getItemPoint(rightItem, !leftFirst);
        // After the swap, (left, top) always belongs to the leftmost frame, whichever frame owns
        // the link.
        if (!leftFirst) {
            Point t = a;
            a = b;
            b = t;
        }
        left = a.x;
        top = a.y;
        right = b.x;
        bottom = b.y;
    }

    /** A selected link is drawn twice as thick in the selection color. */
    void paint(Graphics g, boolean selected) {
        locate();
        g.setColor(selected ? SystemColor.textHighlight : SystemColor.controlText);
        int thickness = selected ? 2 : 1;
        // The second pass repeats the lines one pixel lower to thicken them.
        for (int d = 0; d < thickness; d++) {
            g.drawLine(left, top + d, left + 20, top + d);
            g.drawLine(left + 20, top + d, right - 20, bottom + d);
            g.drawLine(right - 20, bottom + d, right, bottom + d);
        }
        // An outer join is marked with a dot at the end whose rows are all kept.
        if (type == (leftFrame.getX() <= rightFrame.getX() ? 1 : 2)) {
            g.fillOval(left - 3, top - 3, 6, 6);
        } else if (type == (leftFrame.getX() <= rightFrame.getX() ? 2 : 1)) {
            g.fillOval(right - 3, bottom - 3, 6, 6);
        }
    }
}
