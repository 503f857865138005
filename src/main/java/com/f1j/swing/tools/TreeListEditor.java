/*
 * Lets the user move string items between a list and a tree. The tree holds each string split on
 * the separator character into folder nodes ending in a leaf. DialogBuilder lays out the controls
 * by numeric id, and createCustomControl supplies the tree and the two move buttons. Button
 * actions in actionPerformed and double clicks in mouseClicked lead to the private add, remove and
 * move helpers, which end by refreshing button states in updateButtons. Each selection handler
 * clears the other control's selection, with the updating flag guarding against re-entry. Action
 * listeners get one shared "ItemMoved" event per change; selection listeners get first index 0 for
 * the tree or 1 for the list and read the strings back through getSelectedItems.
 */
package com.f1j.swing.tools;

import com.f1j.mvc.Adapter;
import com.f1j.swing.ComponentSizer;
import com.f1j.swing.DimensionProvider;
import com.calnodor.util.ControlInfo;
import com.calnodor.util.Group;
import com.calnodor.util.StringList;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.EventListener;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

public class TreeListEditor extends JPanel
        implements OptionsDialog, DimensionProvider, ActionListener, ListSelectionListener, TreeSelectionListener, MouseListener
{

    /**
     * Every notification sent by fireActionPerformed uses this same instance.
     */
    private ActionEvent actionEvent;

    private Vector actionListeners;

    private Vector selectionListeners;

    private DialogBuilder layoutHelper;

    private Adapter adapter;

    /**
     * Tree nodes are found and built by splitting item strings on this character, and paths read
     * back from the tree are joined with it.
     */
    protected char separator;

    /**
     * Here it is passed, with separator, to the list's cell renderer.
     */
    protected char secondarySeparator;

    private LabelControl headerLabel;

    private JButton removeButton;

    private LabelControl statusLabel;

    protected SortedListPane list;

    private JButton addButton;

    protected JButton moveUpButton;

    protected JButton moveDownButton;

    protected JTree tree;

    protected DefaultTreeModel treeModel;

    protected DefaultMutableTreeNode rootNode;

    protected JScrollPane treeScrollPane = null;

    /**
     * Set while a selection handler runs, so the selection changes it makes in the other control
     * are ignored instead of bouncing back.
     */
    private boolean updating = false;

    /**
     * findInsertIndex places new tree nodes in sorted order only while this is true; it starts
     * true.
     */
    private boolean sorted = true;

    /**
     * Width in pixels from the tree's left edge within which a click toggles a node.
     * TreeNodeRenderer replaces it with the open icon's width.
     */
    private int expandWidth = 10;

    /**
     * Filled by the first getPreferredDimension call and kept from then on.
     */
    Dimension preferredSizeCache;

    /**
     * Separators are stored first, so any control created afterward, such as the list renderer,
     * sees them. Negative sizes fall back to 746, and the font is applied last, once the controls
     * exist.
     */
    public TreeListEditor( Dialog dialog, int w, int h, char separator, char secondarySeparator )
    {

        // squirl away separator strings and adapter
        this.separator = separator;
        this.secondarySeparator = secondarySeparator;
        adapter = dialog.getAdapter();

        // create listener support
        actionListeners = new Vector();
        selectionListeners = new Vector();
        // Built once here and reused by fireActionPerformed.
        actionEvent = new ActionEvent( this, ActionEvent.ACTION_PERFORMED, "ItemMoved" );

        // build layout
        if ( w < 0 ) w = 746;
        if ( h < 0 ) h = 746;
        layoutHelper = new DialogBuilder( this, w, h );
        layoutHelper.buildDialog( new Insets( 0, 0, 0, 0 ) );

        // hook up controls
        headerLabel = layoutHelper.getComboField( 636 );
        removeButton = layoutHelper.getButton( 638 );
        statusLabel = layoutHelper.getComboField( 640 );
        list = layoutHelper.getListBox( 641 );
        // List entries are drawn by a renderer given both separator characters.
        list.getList().setCellRenderer( new CharReplacingListRenderer( this.separator, this.secondarySeparator ) );
        addButton = layoutHelper.getButton( 639 );

        // always show the vertical scroll bar
        list.setVerticalScrollBarPolicy( JScrollPane.VERTICAL_SCROLLBAR_ALWAYS );

        // listen for double click on items in the list
        list.getList().addMouseListener( this );

        // align tree and list sizes
        equalizeListSizes();

        // set font
        setFont( dialog.getFont() );
    }

    public DialogBuilder getLayoutHelper()
    {
        return layoutHelper;
    }

    protected void equalizeListSizes()
    {
        // Runs only once both controls exist. It is called when the tree is created and again at
        // the end of the constructor, so whichever call comes second does the work.
        if ( treeScrollPane != null && list != null )
        {
            Dimension treeSize = treeScrollPane.getPreferredSize();
            Dimension listSize = list.getPreferredSize();
            // Both controls take the average of their two preferred sizes as preferred and minimum
            // size: a 200x160 tree and a 240x120 list both become 220x140.
            Dimension avgSize = new Dimension( ( treeSize.width + listSize.width ) / 2, ( treeSize.height + listSize.height ) / 2 );
            treeScrollPane.setPreferredSize( avgSize );
            list.setPreferredSize( avgSize );
            treeScrollPane.setMinimumSize( avgSize );
            list.setMinimumSize( avgSize );
        }
    }

    private void applyFont( JComponent ctl, Font font )
    {
        // setFont can run before the controls exist, for example while the JPanel constructor
        // installs its look-and-feel font through this override, so missing controls are skipped.
        if ( ctl != null )
        {
            ctl.setFont( font );
        }
    }

    public void setFont( Font font )
    {
        // set base class font
        super.setFont( font );

        // set layout font
        applyFont( headerLabel, font );
        applyFont( removeButton, font );
        applyFont( statusLabel, font );
        applyFont( list, font );
        applyFont( addButton, font );
        applyFont( treeScrollPane, font );
        applyFont( tree, font );
    }

    public com.f1j.awt.Adapter getAdapter()
    {
        // The stored adapter is typed as com.f1j.mvc.Adapter; this cast throws at run time unless
        // the object is also a com.f1j.awt.Adapter.
        return (com.f1j.awt.Adapter) adapter;
    }

    public Group getGroup()
    {
        return adapter.getGroup();
    }

    public void fireActionPerformed()
    {

        // No listeners means nothing to send; the loop also skips null entries.
        if ( actionListeners == null || actionListeners.size() <= 0 )
            return;

        for ( int i = 0; i < actionListeners.size(); i++ )
        {
            if ( actionListeners.elementAt( i ) != null )
            {
                ( (ActionListener) actionListeners.elementAt( i ) ).actionPerformed( actionEvent );
            }
        }
    }

    public void addActionListener( ActionListener actionListener )
    {
        actionListeners.addElement( actionListener );
    }

    public void removeActionListener( ActionListener actionListener )
    {
        actionListeners.removeElement( actionListener );
    }

    public void addListSelectionListener( ListSelectionListener listener )
    {
        selectionListeners.addElement( listener );
    }

    public void removeListSelectionListener( ListSelectionListener listener )
    {
        selectionListeners.removeElement( listener );
    }

    /**
     * Answers a selection listener's query about this editor's own event. First index 0 returns a
     * one-element array holding the selected tree node's full path; 1 returns the selected list
     * strings. Any other index, or an event from another source, gives null.
     */
    public String[] getSelectedItems( ListSelectionEvent lse )
    {

        String[] ret = null;

        // first index 0 asks for the selected tree path,
        // 1 for the selected list items
        if ( lse.getSource() != this )
            return ret;
        int treeRow = lse.getFirstIndex();
        switch ( treeRow )
        {
        // requesting a valid tree path
            case 0:

                // get the path of the currently selected TreeNode
                DefaultMutableTreeNode currentNode = (DefaultMutableTreeNode) tree.getLastSelectedPathComponent();

                // create an array to hold this item
                ret = new String[1];

                // initialize it with this nodes name
                ret[0] = (String) currentNode.getUserObject();

                // walk up the parent chain forming a single string containing the path
                DefaultMutableTreeNode potentialParent = (DefaultMutableTreeNode) currentNode.getParent();
                // Prepends each ancestor's name until the hidden root, so with separator '/' a
                // leaf "c" under "b" under "a" becomes "a/b/c".
                while ( potentialParent != null && potentialParent != rootNode )
                {
                    ret[0] = (String) potentialParent.getUserObject() + separator + ret[0];
                    potentialParent = (DefaultMutableTreeNode) potentialParent.getParent();
                }
                break;

            case 1:
                ret = getSelectedListItems();
                break;

            default:
                break;
        }

        return ret;
    }

    public void fireSelectionChanged( int treeRow, boolean reverse )
    {

        if ( selectionListeners == null || selectionListeners.size() <= 0 )
            return;

        // treeRow fills both index fields, and the focus flag travels in the isAdjusting field, so
        // listeners read it back with getValueIsAdjusting.
        ListSelectionEvent lse = new ListSelectionEvent( this, treeRow, treeRow, reverse );

        for ( int i = 0; i < selectionListeners.size(); i++ )
        {
            if ( selectionListeners.elementAt( i ) != null )
            {
                ( (ListSelectionListener) selectionListeners.elementAt( i ) ).valueChanged( lse );
            }
        }
    }

    public EventListener getListener()
    {
        return this;
    }

    /**
     * The panel serves as its own content pane. The dialog title and buttons of OptionsDialog do
     * not apply here: setTitle ignores its argument and the three button getters return null.
     */
    public Container getContentPane()
    {
        return this;
    }

    public void setTitle( String keyValue )
    {
    }

    public JComponent getOkButton()
    {
        return null;
    }

    public JComponent getCancelButton()
    {
        return null;
    }

    public JComponent getApplyButton()
    {
        return null;
    }

    /**
     * Makes an icon button fixed at 16x12 for its preferred, minimum and maximum size. The
     * isFocusTraversable override keeps it out of keyboard focus traversal.
     */
    protected JButton createButton( ControlInfo info, int icon )
    {
        // create button
        JButton button = new JButton( IconLoader.loadIcon( info.resources, icon ) )
        {
            public boolean isFocusTraversable()
            {
                return false;
            }
        };

        // set exact size
        final Dimension PREFERRED_SIZE = new Dimension( 16, 12 );
        button.setPreferredSize( PREFERRED_SIZE );
        button.setMinimumSize( PREFERRED_SIZE );
        button.setMaximumSize( PREFERRED_SIZE );

        return button;
    }

    /**
     * Builds the custom controls for three control ids: the move-up button, the move-down button,
     * and the tree inside its scroll pane. Any other id returns null.
     */
    public JComponent createCustomControl( ControlInfo info )
    {

        switch ( info.id )
        {
            case 266:
                moveUpButton = createButton( info, 753 );
                return moveUpButton;

            case 267:
                moveDownButton = createButton( info, 754 );
                return moveDownButton;

            case 637:
                rootNode = new DefaultMutableTreeNode( "Available" );
                treeModel = new DefaultTreeModel( rootNode );
                tree = new JTree( treeModel );
                tree.setVisibleRowCount( 8 );
                // The root is hidden, so its children show as top-level rows, and paths built from
                // the tree stop below it.
                tree.setRootVisible( false );
                // Single selection makes getLastSelectedPathComponent the one node that remove and
                // getSelectedItems act on.
                tree.getSelectionModel().setSelectionMode( TreeSelectionModel.SINGLE_TREE_SELECTION );
                tree.addTreeSelectionListener( this );
                tree.setCellRenderer( new TreeNodeRenderer( this, info.resources ) );
                tree.addMouseListener( this );
                treeScrollPane = new JScrollPane( tree );
                treeScrollPane.setVerticalScrollBarPolicy( JScrollPane.VERTICAL_SCROLLBAR_ALWAYS );
                // The list may not exist yet at this point, in which case the constructor's later
                // call does the sizing.
                equalizeListSizes();
                return treeScrollPane;

            default:
                return null;
        }
    }

    /**
     * True if the subtree holds at least one leaf, meaning a node that does not allow children. A
     * folder with no children counts as false, so a tree of only empty folders has no leaves.
     */
    private boolean hasLeaves( DefaultMutableTreeNode node )
    {
        if ( node != null )
        {
            int childCount = node.getChildCount();
            if ( childCount > 0 )
            {
                for ( int i = 0; i < childCount; i++ )
                {
                    DefaultMutableTreeNode child = (DefaultMutableTreeNode) node.getChildAt( i );
                    if ( hasLeaves( child ) )
                    {
                        return true;
                    }
                }
                return false;
            }
            return !node.getAllowsChildren();
        }
        return false;
    }

    private static void setButtonEnabled( JButton button, boolean enabled )
    {
        // Skips setEnabled when the button is already in the requested state.
        if ( button.isEnabled() != enabled )
        {
            button.setEnabled( enabled );
        }
    }

    /**
     * Remove is enabled when the tree holds any leaf and a node is selected. Add is enabled when
     * the list has a selection. Move up is enabled unless the first selected row is row 0, and
     * move down unless the last selected row is the list's last. With five entries and rows 0 and
     * 2 selected, add and move down are enabled and move up is not. The tree and the move buttons
     * must already exist.
     */
    private void updateButtons()
    {
        // disable any buttons that don't apply

        // remove
        if ( hasLeaves( rootNode ) )
        {
            removeButton.setEnabled( tree.getLastSelectedPathComponent() != null );
        }
        else
        {
            removeButton.setEnabled( false );
        }

        // add and move up/down
        int totalRows = list.getItemCount();
        if ( totalRows > 0 )
        {
            int[] indexes = getSortedSelectedRows();
            if ( indexes == null )
            {
                setButtonEnabled( addButton, false );
                setButtonEnabled( moveUpButton, false );
                setButtonEnabled( moveDownButton, false );
            }
            else
            {
                setButtonEnabled( addButton, true );
                setButtonEnabled( moveUpButton, indexes[0] > 0 );
                setButtonEnabled( moveDownButton, indexes[indexes.length - 1] < ( totalRows - 1 ) );
            }
        }
        else
        {
            setButtonEnabled( addButton, false );
            setButtonEnabled( moveUpButton, false );
            setButtonEnabled( moveDownButton, false );
        }
    }

    /**
     * Returns the first direct child whose user object equals name, compared case-sensitively; a
     * null node or no match gives null.
     */
    private DefaultMutableTreeNode findChild( DefaultMutableTreeNode node, String name )
    {
        if ( node != null )
        {
            for ( int i = 0; i < node.getChildCount(); i++ )
            {
                DefaultMutableTreeNode child = (DefaultMutableTreeNode) node.getChildAt( i );
                if ( name.equals( child.getUserObject() ) )
                {
                    return child;
                }
            }
        }
        return null;
    }

    /**
     * Returns the list's selected rows sorted ascending in place by selection sort, so 4, 1, 3
     * becomes 1, 3, 4. Returns null when nothing is selected, including the single -1 form.
     */
    private int[] getSortedSelectedRows()
    {
        // get selected index(es)
        int[] indexes = list.getSelectedIndices();

        // bail on invalid index rage
        if ( indexes == null || indexes.length == 0 || indexes.length == 1 && indexes[0] < 0 )
        {
            return null;
        }

        // sort ascending index array
        for ( int i = 0; i < indexes.length - 1; i++ )
        {
            int min = i;
            for ( int j = i + 1; j < indexes.length; j++ )
            {
                if ( indexes[min] > indexes[j] )
                    min = j;
            }
            if ( min != i )
            {
                int hold = indexes[min];
                indexes[min] = indexes[i];
                indexes[i] = hold;
            }
        }

        return indexes;
    }

    /**
     * Shifts every selected list entry by ncr rows (-1 up, 1 down) and keeps them selected. The
     * whole move is refused if any entry would leave the list. Entries nearest the destination are
     * handled first: with rows 1 and 2 moving up, row 1 goes to 0 before row 2 takes row 1, so a
     * block keeps its order.
     */
    private void moveSelected( int ncr )
    {
        int i, end, ncnt;

        // get selection (already sorted)
        int[] indexes = getSortedSelectedRows();

        // any selection
        if ( indexes == null || indexes.length <= 0 )
            return;

        // which direction
        if ( ncr < 0 )
        {
            // is it alowed
            if ( indexes[0] <= Math.abs( ncr ) - 1 )
                return; // no, already at top
            i = 0;
            ncnt = 1;
            end = indexes.length;
        }
        else
        {
            // is it alowed
            if ( indexes[indexes.length - 1] >= ( list.getItemCount() - ncr ) )
                return; // no already at bottom
            i = indexes.length - 1;
            ncnt = -1;
            end = -1;
        }

        //  Move selected entries
        while ( i != end )
        {
            String entry = list.getItem( indexes[i] );
            list.removeItemAt( indexes[i] );
            indexes[i] += ncr;
            list.insertItem( entry, indexes[i] );
            i += ncnt;
        }

        // reselect
        list.setSelectedIndices( indexes );
        // Scrolls to the leading moved row: the top one when moving up, the bottom one when moving
        // down.
        list.getList().ensureIndexIsVisible( ncr < 0 ? indexes[0] : indexes[indexes.length - 1] );

        // update buttons
        updateButtons();

        // request focus
        list.requestFocus();
    }

    /**
     * Moves the selected tree node's leaves back into the list. A leaf moves alone, while a folder
     * gives up every leaf below it. Only leaf nodes are deleted, so their folders stay in the tree
     * even when emptied.
     */
    private void removeSelected()
    {
        // anything selected?
        DefaultMutableTreeNode currentNode = (DefaultMutableTreeNode) tree.getLastSelectedPathComponent();
        if ( currentNode != null )
        {
            // choose future seleton
            DefaultMutableTreeNode selectedNode = null;
            // For a leaf, the next selection is chosen before removal: the next sibling, else the
            // previous one, else the parent. A folder's selection is not moved.
            if ( currentNode.getAllowsChildren() == false )
            {
                selectedNode = currentNode.getNextSibling();
                if ( selectedNode == null )
                {
                    selectedNode = currentNode.getPreviousSibling();
                }
                if ( selectedNode == null )
                {
                    selectedNode = (DefaultMutableTreeNode) currentNode.getParent();
                }
            }

            // walk any paths to be removed and add them back in to the list
            StringList nodes = new StringList( null, false, false, true );
            // collectPaths gives the full separator-joined path of each leaf, so each path can go
            // into the list and then be found again by findNode for removal.
            collectPaths( currentNode, nodes );
            for ( int i = 0; i < nodes.size(); i++ )
            {
                String path = nodes.get( i );
                insertItem( path );
                removeTreePath( path );
            }

            // select the future selected node (done)
            if ( currentNode.getAllowsChildren() == false )
            {
                if ( selectedNode == null )
                {
                    tree.setSelectionPath( null );
                }
                else
                {
                    TreePath newPath = new TreePath( selectedNode.getPath() );
                    tree.setSelectionPath( newPath );
                    tree.scrollPathToVisible( newPath );
                }
            }

            // update buttons
            updateButtons();
        }
    }

    /**
     * Moves the selected list entries into the tree, last to first, removing each from the list by
     * value. The selection then goes to the first previously selected row, clamped to the new last
     * row. With three entries and only row 2 selected, the list shrinks to two and row 1 is
     * selected; an emptied list gives -1, which clears the selection.
     */
    private void addSelected()
    {
        // get selection list
        String[] items = getSelectedListItems();
        // need something
        if ( items != null )
        {
            int curIndex = list.getSelectedIndex();
            for ( int i = items.length - 1; i >= 0; i-- )
            {
                String item = items[i];
                selectItem( item );
                addTreePath( item );
            }
            if ( curIndex >= list.getItemCount() )
            {
                curIndex = list.getItemCount() - 1;
            }
            list.setSelectedIndex( curIndex );

            // update buttons
            updateButtons();
        }
    }

    /**
     * Events from any other source return early, so listeners hear only about add, remove and move
     * clicks.
     */
    public void actionPerformed( ActionEvent event )
    {

        // list/tree operation asked
        if ( event.getSource() == removeButton )
        {
            removeSelected();
        }
        else if ( event.getSource() == addButton )
        {
            addSelected();
        }
        else if ( event.getSource() == moveUpButton )
        {
            moveSelected( -1 );
        }
        else if ( event.getSource() == moveDownButton )
        {
            moveSelected( 1 );
        }
        else
        {
            return;
        }

        // notify listeners
        fireActionPerformed();
    }

    /**
     * Reports a list selection to selection listeners with index 1 and the list's focus flag, then
     * clears the tree selection; the updating flag makes the tree handler ignore that clearing.
     */
    public void valueChanged( ListSelectionEvent event )
    {

        // do nothing if were updating
        if ( updating == true )
            return;

        // list selection changed?
        if ( event.getSource() == list || event.getSource() == list.getList() )
        {

            // flag to prevent recurrance
            updating = true;

            // notify selection listeners
            fireSelectionChanged( 1, list.hasFocus() );

            // de-select tree
            if ( tree.getLastSelectedPathComponent() != null )
            {
                tree.setSelectionPath( null );
            }

            // update buttons
            updateButtons();

            // done
            updating = false;
        }
    }

    /**
     * Reports a tree selection with index 0, then clears the list selection under the same flag. A
     * cleared selection or the hidden root is not reported.
     */
    public void valueChanged( TreeSelectionEvent event )
    {

        // do nothing if were updating
        if ( updating == true )
            return;

        // selection changed on our tree?
        if ( event.getSource() == treeScrollPane || event.getSource() == tree )
        {

            // flag to prevent recurrance
            updating = true;

            // get the currently selected node
            DefaultMutableTreeNode path = (DefaultMutableTreeNode) tree.getLastSelectedPathComponent();
            if ( path != null && path != rootNode )
            {
                // switch to tree
                fireSelectionChanged( 0, tree.hasFocus() );

                // ensure none of list is selected
                list.setSelectedIndex( -1 );

                // update buttons
                updateButtons();
            }

            // done
            updating = false;
        }
    }

    /**
     * Follows each separator-delimited segment down from the root: with '/', the path "a/b" finds
     * child "a", then its child "b". Any missing segment gives null, and a null path gives the
     * root.
     */
    private DefaultMutableTreeNode findNode( String path )
    {
        DefaultMutableTreeNode node = rootNode;
        while ( path != null && node != null )
        {
            int index = path.indexOf( separator );
            String curDir = null;
            if ( index >= 0 )
            {
                curDir = path.substring( 0, index );
                path = path.substring( index + 1 );
            }
            else
            {
                curDir = path;
                path = null;
            }
            node = findChild( node, curDir );
        }
        return node;
    }

    /**
     * When sorted, returns the position of the first child not less than name, ignoring case, so
     * "Banana" goes at index 1 among "apple" and "cherry". Otherwise, or when the name sorts after
     * every child, the end is returned. A null parent gives 0.
     */
    protected int findInsertIndex( DefaultMutableTreeNode parent, String name )
    {
        if ( parent != null )
        {
            if ( sorted )
            {
                for ( int i = 0; i < parent.getChildCount(); i++ )
                {
                    DefaultMutableTreeNode child = (DefaultMutableTreeNode) parent.getChildAt( i );
                    if ( ( (String) child.getUserObject() ).compareToIgnoreCase( name ) < 0 )
                        continue;
                    return i;
                }
            }

            return parent.getChildCount();
        }

        return 0;
    }

    /**
     * Returns every leaf path in tree order, or null when the tree has no leaves.
     */
    public String[] getAllItems()
    {
        StringList nodes = new StringList( null, false, false, true );
        collectPaths( rootNode, nodes );
        if ( nodes.size() == 0 )
        {
            return null;
        }
        String[] items = new String[( nodes.size() )];
        for ( int i = 0; i < items.length; i++ )
        {
            items[i] = nodes.get( i );
        }
        return items;
    }

    /**
     * Recurses through nodes that allow children and records each leaf as its ancestors' names
     * joined with separator, followed by its own name, stopping below the root. Folders add no
     * entry of their own.
     */
    private void collectPaths( DefaultMutableTreeNode node, StringList nodes )
    {
        // add to parent
        if ( node != null )
        {
            // more tree nodes
            if ( node.getAllowsChildren() == true )
            {
                for ( int i = 0; i < node.getChildCount(); i++ )
                {
                    collectPaths( (DefaultMutableTreeNode) node.getChildAt( i ), nodes );
                }
            }

            // leaf
            else
            {
                String nodePath = "";
                DefaultMutableTreeNode parent = (DefaultMutableTreeNode) node.getParent();
                while ( parent != null && parent != rootNode )
                {
                    nodePath = (String) parent.getUserObject() + separator + nodePath;
                    parent = (DefaultMutableTreeNode) parent.getParent();
                }
                nodePath += (String) node.getUserObject();
                nodes.add( nodePath );
            }
        }
    }

    /**
     * Refills the list with items, creating any missing parent folders in the tree; leaves already
     * in the tree stay. The tree's leaves are read before the list is cleared, and when there were
     * none the whole model is reloaded.
     */
    public void setItems( String[] items )
    {
        String[] curItems = getAllItems();
        list.clearItems();
        if ( items != null )
        {
            for ( int i = 0; i < items.length; i++ )
            {
                insertItem( items[i] );
            }
        }
        if ( curItems == null )
        {
            treeModel.reload();
        }
        refresh();
    }

    /**
     * Walks the path one segment at a time, reusing existing nodes and inserting missing ones at
     * their sorted position through the model, so the tree is notified. Every segment except the
     * last becomes a node that allows children, and the last becomes a leaf: "a/b" makes folder
     * "a" holding leaf "b".
     */
    protected void addTreePath( String path )
    {
        DefaultMutableTreeNode parent = rootNode;
        int index;
        String curDir;
        while ( path != null )
        {
            index = path.indexOf( separator );
            if ( index >= 0 )
            {
                curDir = path.substring( 0, index );
                path = path.substring( index + 1 );
            }
            else
            {
                curDir = path;
                path = null;
            }
            DefaultMutableTreeNode newParent = findChild( parent, curDir );
            if ( newParent == null )
            {
                newParent = new DefaultMutableTreeNode( curDir, path != null );
                treeModel.insertNodeInto( newParent, parent, findInsertIndex( parent, curDir ) );
            }
            parent = newParent;
        }
    }

    /**
     * Removes only the node at the end of the path, leaving its parent folders; a null or unknown
     * path does nothing.
     */
    private void removeTreePath( String path )
    {
        if ( path != null )
        {
            DefaultMutableTreeNode node = findNode( path );
            if ( node != null )
            {
                treeModel.removeNodeFromParent( node );
            }
        }
    }

    protected void addListItem( String item, boolean update )
    {
        // update tree if asked to
        if ( update == true )
        {

            // get parent path
            int index = item.lastIndexOf( separator );
            // The parent path is everything before the last separator, or the whole item when
            // there is no separator.
            String path = ( index >= 0 ) ? item.substring( 0, index ) : item;

            // create the parent folders unless they are already there
            if ( findNode( path ) == null )
            {
                // Adding the full path and then removing its leaf leaves just the folder chain:
                // for "a/b/c" with "a/b" missing, folders "a" and "b" remain. An item with no
                // separator that is not in the tree is added and removed again, leaving the tree
                // unchanged.
                addTreePath( item );
                removeTreePath( item );
            }
        }

        // add to list
        list.addItem( item );
    }

    /**
     * Inserting always creates the item's tree folders as well as adding it to the list.
     */
    public void insertItem( String item )
    {
        addListItem( item, true );
    }

    /**
     * Removes the item from the list by value; null is ignored.
     */
    protected void selectItem( String item )
    {
        if ( item != null )
        {
            // remove it from the list
            list.removeItem( item );
        }
    }

    private void refresh()
    {

        // call updateButtons to prevent buttons
        // enabled when they shoulden't be
        updateButtons();
    }

    /**
     * Returns the selected list strings in ascending row order, or null when nothing is selected.
     */
    public String[] getSelectedListItems()
    {

        // get selected index(es)
        int[] indexes = getSortedSelectedRows();
        if ( indexes == null || indexes.length == 0 || indexes.length == 1 && indexes[0] < 0 )
            return null;

        // get the path
        String[] path = new String[indexes.length];
        for ( int i = 0; i < path.length; i++ )
        {
            path[i] = list.getItem( indexes[i] );
        }

        // done
        return path;
    }

    /**
     * Returns all list strings in order, or null when the list is empty.
     */
    public String[] getListItems()
    {

        // nothing in the list
        if ( list.getItemCount() < 1 )
            return null;

        // get the items
        String[] items = new String[list.getItemCount()];
        for ( int i = 0; i < items.length; i++ )
        {
            items[i] = list.getItem( i );
        }

        // done
        return items;
    }

    /**
     * On a tree row, a click with x from 3 to expandWidth toggles that row's expansion and
     * consumes the event; with an expandWidth of 16, a click at x 10 toggles. Elsewhere on a row,
     * a double click moves the selected leaf to the list, while a double click on a folder does
     * nothing. A double click in the list moves its selection to the tree. Both moves notify
     * action listeners.
     */
    public void mouseClicked( MouseEvent e )
    {

        // clicked the tree?
        if ( e.getSource() == tree && tree.getRowForLocation( e.getX(), e.getY() ) != -1 )
        {
            // expand node menu area?
            if ( e.getX() > 2 && e.getX() <= expandWidth )
            {
                // expand path or leaf
                TreePath path = tree.getPathForLocation( e.getX(), e.getY() );
                if ( path != null )
                {
                    if ( tree.isExpanded( path ) )
                    {
                        tree.collapsePath( path );
                    }
                    else
                    {
                        tree.expandPath( path );
                    }
                    e.consume(); // consume to prevent listener from seeing event
                }
            }

            // double click on leaf?
            else if ( e.getClickCount() > 1 && tree.getPathForLocation( e.getX(), e.getY() ) != null )
            {

                // get the path
                DefaultMutableTreeNode node = (DefaultMutableTreeNode) tree.getLastSelectedPathComponent();

                // can only move leafs, NOT parents
                if ( node != null && node.getAllowsChildren() == false )
                {
                    // move it to the list
                    removeSelected();
                    // notify
                    fireActionPerformed();
                }
            }
        }

        // clicked in list portion
        else if ( e.getSource() == list.getList() && e.getClickCount() > 1 )
        {

            // is anything selected
            if ( list.getSelectedIndex() != -1 )
            {
                // move it to the tree
                addSelected();
                // notify
                fireActionPerformed();
            }
        }
    }

    public void mouseEntered( MouseEvent e )
    {
        // we want to ignore this event
    }

    public void mouseExited( MouseEvent e )
    {
        // we want to ignore this event
    }

    public void mousePressed( MouseEvent e )
    {
        // we want to ignore this event
    }

    public void mouseReleased( MouseEvent e )
    {
        // we want to ignore this event
    }

    // used to determine where a click occurs for expand panel
    public void setExpandWidth( int width )
    {
        expandWidth = width;
    }

    /**
     * Insets passed here are ignored.
     */
    public void setInsets( Insets insets )
    {
        return;
    }

    public Dimension getPreferredDimension()
    {
        // The first call passes a null cache to ComponentSizer.getUnits and keeps the result;
        // later calls return that same Dimension.
        if ( preferredSizeCache == null )
        {
            preferredSizeCache = com.f1j.swing.ComponentSizer.getUnits( this, preferredSizeCache );
        }
        return preferredSizeCache;
    }
}
