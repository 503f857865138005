/*
 * Shows a scrollable column of check boxes and relays their action events to listeners registered
 * on the outer scroll pane. The outer class only delegates to the inner panel. The panel owns the
 * boxes as its children, places each new box in the next row, and forwards every box's action to
 * its listener vector. It answers the viewport's Scrollable queries by treating every row as tall
 * as the first box. Indexes passed to the selection methods are component positions, running from
 * zero to getCount() minus one.
 */
package com.f1j.swing.tools;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;

public class CheckBoxList extends JScrollPane {
    /**
     * Created in the constructor and set as the viewport view; every public call below forwards to
     * it.
     */
    CheckBoxPanel panel;

    public CheckBoxList() {
        panel = new CheckBoxPanel();
        setViewportView(panel);
        panel.setFont(getFont());
    }

    public void addActionListener( ActionListener al ){
        panel.addActionListener(al);
    }

    public void addCheckBox(String text){
        panel.addCheckBox(text);
    }

    /**
     * This does not remove boxes. It re-adds the last box with one layout argument changed, so at
     * least one box must exist.
     */
    public void clear(){ panel.relayoutLast(); }

    /**
     * Reads the state of the box at that component position; the index must lie between zero and
     * getCount() minus one.
     */
    public boolean isSelected2(int index){
        return panel.getCheckBox(index).isSelected();
    }

    public int getCount(){ return panel.getCount(); }

    public void removeActionListener( ActionListener al ){ panel.removeActionListener(al); }

    public void requestFocus(){ panel.requestFocus(); }

    public void setFont( Font font ){
        // Fields are assigned only after the JScrollPane constructor returns, so any setFont call
        // made during that construction finds panel still null and is skipped.
        if ( panel != null )
            panel.setFont(font);
    }

    public void setSelected2(int index, boolean val){ panel.getCheckBox(index).setSelected(val); }

    /**
     * getPreferredScrollableViewportSize multiplies this by the row height to size the viewport;
     * the panel starts with four rows.
     */
    public void setVisibleRows(int rows){ panel.visibleRows = rows; }

    class CheckBoxPanel extends JPanel implements Scrollable ,ActionListener{
        DefaultLayout layout;
        int visibleRows;
        /**
         * Holds the registered ActionListener objects, not the check boxes; the boxes are the
         * panel's child components.
         */
        Vector items;

        CheckBoxPanel() {
            layout = new DefaultLayout();
            setBackground(Color.white);
            visibleRows = 4;
            items = new Vector();
        }

        public void actionPerformed( ActionEvent ae ){ fireAction(ae); }

        public void addActionListener( ActionListener al ){ items.addElement(al); }

        public void removeActionListener( ActionListener al ){ items.removeElement(al); }

        /**
         * Passes each box's own event on unchanged, so listeners see the JCheckBox as the source.
         * The size is read once, before the loop starts.
         */
        public void fireAction( ActionEvent action ){
            int nSize = items.size();
            for (int i = 0; i < nSize; i++)
                ((ActionListener)items.elementAt(i)).actionPerformed(action);
        }

        public void addCheckBox(String text){
            JCheckBox cb = new JCheckBox(text);
            // Non-opaque, so the panel's white background shows behind each box.
            cb.setOpaque(false);
            // The panel hears each box's action and relays it to its listeners through fireAction.
            cb.addActionListener(this);
            // The row value is the count taken before this box is added, so the first box goes to
            // row 0, the second to row 1, and so on.
            layout.addComponent(this,this,cb,
                0,getCount(),
                1,1,
                10,
                0,
                0,0,
                new Insets(0,0,-3,0),
                0,
                18);
        }

        // re-adds the last box with changed constraints
        public void relayoutLast(){
            // The box keeps its row, nCount - 1. Compared with addCheckBox, only the sixth numeric
            // argument differs: 10 here instead of 0.
            int nCount = getCount();
            JCheckBox box = getCheckBox(nCount - 1);
            layout.removeComponent(this,this,box);
            layout.addComponent(this,this,box,
                0,nCount - 1,
                1,1,
                10,
                10,
                0,0,
                new Insets(0,0,-3,0),
                0,
                18);
        }

        public Insets getInsets() {
            // Five pixels of padding on the left and right and none above or below, replacing
            // whatever insets a border would give.
            return new Insets(0,5,0,5);
        }

        // Scrollable

        public Dimension getPreferredScrollableViewportSize() {
            // The width stays the preferred width. When boxes exist, the height becomes
            // visibleRows rows: a first box 20 pixels tall with the default four rows gives a
            // viewport 80 pixels high. With no boxes, the preferred size is returned unchanged.
            Dimension d = getPreferredSize();

            if ( getCount() > 0){
                d.height = getRowHeight() * visibleRows;
            }
            return d;
        }

        /**
         * Vertical steps line up with row tops. Scrolling down returns the hidden part of the top
         * row. Scrolling up returns the shown part of a partly visible top row, or one full row
         * when the top row is fully shown. With 20-pixel rows, a view starting at y 45 and row 2
         * at y 40, down gives 20 - 5 = 15 and up gives 5; a view starting exactly at y 40 scrolls
         * up by 20.
         */
        public int getScrollableUnitIncrement( Rectangle visibleRect,
                                               int orientation, int direction ){
            // horizontal scrolling moves by the font size
            if ( orientation == SwingConstants.HORIZONTAL ) {
                Font f = getFont();
                return (f != null) ?  f.getSize() : 1;
            }

            // get the first visible index
            int first = getFirstVisibleIndex();
            // rowAt gives -1 when there are no boxes, because the row height is then zero, so no
            // scrolling happens.
            if ( first == -1 ) {
                return 0;
            }

            //get the row location
            Point loc = getRowLocation(first);

            //get the row height
            int rh = getRowHeight();

            // if this is a downward scroll ...
            if ( direction > 0 ) {
                // ... the first row is partially visible
                // return the hidden part
                return rh - (visibleRect.y - loc.y);
            }

            // .. otherwise, direction is - (upwards)

            if (loc.y == visibleRect.y) {
                // partial row is NOT showing
                // get the previous item
                int prev = first -1;

                if ( prev < 0) {
                    // we are at the beginning
                    // no need to scroll
                    return 0;
                }

                // get the previous box
                loc = getRowLocation(prev);

                // do we have one?
                if ( loc == null) {
                    return 0;
                }

                // we have one .. and we got it's location,
                // we can forward that value to the viewport,
                // and it will bring the entire row into view
                return rh;
            }

            // we have a partially visibe row
            // return the invisible part
            return visibleRect.y - loc.y;
        }

        public int getScrollableBlockIncrement(Rectangle visibleRect,
                                               int orientation, int direction) {
            // A block step is one full visible page in the scroll direction.
            return (orientation == SwingConstants.VERTICAL) ? visibleRect.height : visibleRect.width;
        }

        public boolean getScrollableTracksViewportWidth() {
            if (getParent() instanceof JViewport){
                JViewport port = (JViewport) getParent();
                // True only while the viewport is wider than the panel's preferred width, so the
                // panel stretches to fill it; otherwise the horizontal scroll bar takes over.
                return port.getWidth() > getPreferredSize().width;
            }

            return false;
        }

        public boolean getScrollableTracksViewportHeight() {
            if (getParent() instanceof JViewport){
                // The same rule for height: the panel fills a taller viewport and scrolls inside a
                // shorter one.
                JViewport port = (JViewport) getParent();
                return port.getHeight() > getPreferredSize().height;
            }

            return false;
        }

        // helpers

        public JCheckBox getCheckBox(int index){ return (JCheckBox)getComponent(index); }

        /**
         * Counts every child component; addCheckBox is the only code here that adds children.
         */
        public int getCount(){ return getComponentCount(); }

        public int getRowHeight(){
            if ( getCount() > 0){
                JCheckBox box = getCheckBox(0);
                // All rows are assumed to share the first box's preferred height; rowAt and the
                // viewport size both depend on this.
                return box.getPreferredSize().height;
            }
            return 0;
        }

        public int getFirstVisibleIndex(){
            Rectangle visible = getVisibleRect();
            return rowAt(visible.getLocation());
        }

        public Point getRowLocation( int row ){
            if (row >= 0 && row < getCount()){
                JCheckBox box = getCheckBox(row);
                return box.getLocation();
            }
            // Null for any index outside the existing boxes.
            return null;
        }

        public int rowAt( Point point ){
            int height = getRowHeight();
            // Integer division gives the row holding the point: y 45 with 20-pixel rows is row 2.
            // A result of -1 means there are no boxes.
            return (height > 0) ? point.y / height : -1;
        }

        /**
         * Focus goes to the first box; with no boxes the call does nothing.
         */
        public void requestFocus(){ if ( getCount() > 0 ) getCheckBox(0).requestFocus(); }

        public void setFont( Font font ){
            Component[] fChildrens = getComponents();
            // Only the boxes present at the time get the font. The panel's own font is left
            // unchanged, and boxes added later keep their default font.
            for (int i = fChildrens.length; i-- > 0; ){
                fChildrens[i].setFont(font);
            }
        }
    }
}
