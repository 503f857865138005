/*
 * Scrollable desktop of a query editor that holds table frames and lets the user select the
 * relationship links those frames hold. Clicks and showPopup hit-test the links, and selecting a
 * new link deselects the selected frame. A double left click opens the link's table in the host.
 * With the desktop focused, Delete removes the selected link's relationship, or else the selected
 * frame. Lookups refill the frames field from getFrames each time.
 */
package com.f1j.swing.data;

import com.f1j.data.query.JdbcQueryTable;
import com.f1j.math.Geometry;
import com.f1j.swing.tools.DesktopScrollPane;
import com.f1j.swing.tools.MenuBuilder;

import java.awt.Point;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JInternalFrame;
import javax.swing.JPopupMenu;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;

class TableDesktop extends DesktopScrollPane implements AncestorListener, MouseListener, AdjustmentListener,
        KeyListener {
    /**
     * Refilled from getFrames by each lookup, so it holds only the latest snapshot.
     */
    JInternalFrame[] frames;

    private QueryEditorPanel host = null;
    /**
     * The link picked by a click or popup, or null; Delete acts on it.
     */
    private RelationLink selected = null;

    public TableDesktop( QueryEditorPanel host ) {
        this.host = host;
        super.desktop = new DesktopArea( this );
        setViewportView( super.desktop );

        // Scroll bars appear only when needed
        setVerticalScrollBarPolicy( ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED );
        setHorizontalScrollBarPolicy( ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED );
        getHorizontalScrollBar().setUnitIncrement( 5 );
        getVerticalScrollBar().setUnitIncrement( 5 );

        // Capture user input
        super.desktop.addMouseListener( this );
        // Listeners go on the desktop, so event coordinates are desktop coordinates, which
        // findItemAt compares with link positions.
        super.desktop.addKeyListener( this );
    }

    /**
     * Largest x plus width over all frames, 0 with none; frames at x 10 width 150 and x 200 width
     * 120 give 320.
     */
    int getMaxFrameRight() {
        int retValue = 0, nTemp;

        frames = getFrames();
        int nCount = 0;

        for ( int i = 0; i < frames.length; i++ ) {
            nTemp = frames[i].getBounds().x + frames[i].getBounds().width;
            if ( nTemp > retValue ) {
                retValue = nTemp;
            }
        }

        return retValue;
    }

    public JInternalFrame[] getTableFrames() {
        return getFrames();
    }

    /**
     * Where a new table frame goes: 10 pixels right of the rightmost frame, 10 from the top.
     */
    public Point nextFrameLocation() {
        // With the frames above the next one goes at (330, 10); with no frames the first goes at
        // (10, 10).
        return new Point( getMaxFrameRight() + 10, 10 );
    }

    public void setSelectedLink( RelationLink newValue ) {
        selected = newValue;
    }

    public QueryEditorPanel getHost() {
        return host;
    }

    public void adjustmentValueChanged( AdjustmentEvent e ) {
        repaint();
    }

    public void ancestorAdded( AncestorEvent event ) {

    }

    public void ancestorMoved( AncestorEvent event ) {
        repaint();
    }

    public void ancestorRemoved( AncestorEvent event ) {

    }

    void showPopup( MouseEvent e ) {
        RelationLink item = findItemAt( e.getX(), e.getY() );
        MenuBuilder builder = new MenuBuilder( getHost().getBook().getAdapter()
                .getGroup() );
        JPopupMenu popup = null;

        if ( item != null ) {
            // A link other than the selected one becomes selected, the selected frame is
            // deselected with any veto ignored, and the pane repaints, as in mouseClicked.
            if ( !item.equals( selected ) ) {
                selected = item;
                JInternalFrame frame = getSelectedFrame();
                if ( frame != null ) {
                    try {
                        frame.setSelected( false );
                    } catch ( Exception ex ) {
                    }
                }
                repaint();
            }

            // The link menu and the empty-space menu differ only in the first id passed to
            // buildPopupMenu.
            popup = builder.buildPopupMenu( host, 204, 203 );
        } else {
            popup = builder.buildPopupMenu( host, 199, 203 );
        }

        if ( popup != null ) {
            // The event is consumed only when a menu was built.
            e.consume();
            popup.show( this, e.getX(), e.getY() );
        }
    }

    /**
     * Returns the first link, frame by frame and item by item, with any segment within 8 pixels of
     * the point, or null.
     */
    private RelationLink findItemAt( int x, int y ) {
        frames = getFrames();
        TableFrame currFrame;
        RelationLink item;

        for ( int i = 0; i < frames.length; i++ ) {
            // Every frame is assumed to be a TableFrame.
            currFrame = (TableFrame) frames[i];
            for ( int j = 0; j < currFrame.getItemCount(); j++ ) {
                boolean bFound = false;
                item = currFrame.getItem( j );
                // Check if the mouse click is near any of the three
                // segments of our relationship link
                if ( Geometry.isNearSegment( item.left, item.top, item.left + 20, item.top, x, y, 8 ) ) {
                    bFound = true;
                }
                if ( Geometry.isNearSegment( item.left + 20, item.top, item.right - 20, item.bottom, x, y, 8 ) ) {
                    bFound = true;
                }
                if ( Geometry.isNearSegment( item.right - 20, item.bottom, item.right, item.bottom, x, y, 8 ) ) {
                    bFound = true;
                }
                if ( bFound ) {
                    return item;
                }
            }
        }

        return null;
    }

    /*-- MouseListener implementation ----*/

    public void mouseClicked( MouseEvent event ) {
        // Give the desktop focus so the key listener gets events
        super.desktop.requestFocus();

        // locate the item click, if any
        RelationLink item = findItemAt( event.getX(), event.getY() );

        if ( item != null ) {
            // After a double click the code below still selects the link.
            if ( event.getClickCount() > 1 && SwingUtilities.isLeftMouseButton( event ) ) {
                // Edit the table associated with the item double-clicked by the user
                host.showTable( item.table );
            }
            // Clicking the link that is already selected changes nothing and does not repaint.
            if ( !item.equals( selected ) ) {
                selected = item;
                JInternalFrame frame = getSelectedFrame();
                if ( frame != null ) {
                    try {
                        frame.setSelected( false );
                    } catch ( Exception ex ) {
                    }
                }
                repaint();
            }
        }
    }

    /**
     * The first selected frame, or null when none is selected.
     */
    public JInternalFrame getSelectedFrame() {
        frames = getFrames();

        for ( int i = 0; i < frames.length; i++ ) {
            if ( frames[i].isSelected() ) {
                return frames[i];
            }
        }

        return null;
    }

    public JInternalFrame findFrame( JdbcQueryTable table ) {
        frames = getFrames();
        for ( int i = 0; i < frames.length; i++ ) {
            // Null is returned when no frame's table equals the given one.
            if ( ( (TableFrame) frames[i] ).getTable().equals( table ) ) {
                return frames[i];
            }
        }
        return null;
    }

    public RelationLink getSelectedLink() {
        return selected;
    }

    public void clearSelection() {
        selected = null;
    }

    public void mouseEntered( MouseEvent event ) {

    }

    public void mouseExited( MouseEvent event ) {

    }

    public void mousePressed( MouseEvent event ) {

    }

    public void mouseReleased( MouseEvent event ) {

    }

    /*-- KeyListener implementation ----*/

    public void keyTyped( KeyEvent event ) {

    }

    /**
     * Key events only arrive while the desktop has focus, which mouseClicked requests. With a link
     * selected, Delete removes that link's relationship and clears the link. Otherwise it removes
     * the selected frame, if any.
     */
    public void keyPressed( KeyEvent event ) {
        if ( event.getKeyCode() == KeyEvent.VK_DELETE ) {
            // The relationship is removed from the host's query model before the host refreshes
            // its relationships, and only then is the link cleared.
            if ( selected != null ) {
                host.getQueryModel().removeRelationship( selected.relationship );
                // refresh the relationships
                host.refreshRelationships();
                // unselect the current relationship
                selected = null;
                repaint();
            } else {
                JInternalFrame selectedFrame = getSelectedFrame();
                if ( selectedFrame != null ) {
                    host.removeTableFrame( (TableFrame) getSelectedFrame() );
                }
            }
        }
    }

    public void keyReleased( KeyEvent event ) {

    }
}
