package com.f1j.swing.data;

import com.f1j.swing.tools.FrameDesktopPane;

import java.awt.Graphics;

import javax.swing.JInternalFrame;

/**
 * Desktop of the query editor's table frames; it draws the relationship links under the frames.
 */
class DesktopArea extends FrameDesktopPane {
    private final TableDesktop owner;

    DesktopArea(TableDesktop owner) {
        super(owner);
        this.owner = owner;
        setFocusable(true);
    }

    protected void paintComponent(Graphics g) {
        // paintComponent runs before the children are painted, so the links end up under the
        // frames.
        super.paintComponent(g);
        JInternalFrame[] frames = getAllFrames();
        RelationLink selected = owner.getSelectedLink();
        for (int i = 0; i < frames.length; i++) {
            // Only TableFrames carry links; other internal frames are skipped.
            if (frames[i] instanceof TableFrame) {
                TableFrame frame = (TableFrame) frames[i];
                for (int j = 0; j < frame.getItemCount(); j++) {
                    RelationLink link = frame.getItem(j);
                    // Only the link identical to the selected one is drawn as selected.
                    link.paint(g, link == selected);
                }
            }
        }
    }
}
