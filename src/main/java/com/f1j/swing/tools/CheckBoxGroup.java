package com.f1j.swing.tools;

import com.f1j.data.query.QueryContext;

import java.util.Vector;

/**
 * Two-pane chooser of the columns of a query: the list holds the columns that are not chosen, the
 * tree the checked ones, each named by its table and column joined by the separator.
 */
public class CheckBoxGroup extends TreeListEditor
{
    public CheckBoxGroup( Dialog dialog, int w, int h, char separator, char secondarySeparator )
    {
        super( dialog, w, h, separator, secondarySeparator );
    }

    /**
     * Lists every shown column of the query, none of them checked.
     */
    public void setSource( QueryContext qc )
    {
        // Each column name's toString becomes one list item.
        Vector names = qc.getColumnNames( null, false );
        String[] items = new String[names.size()];
        for ( int i = 0; i < items.length; i++ )
        {
            items[i] = names.elementAt( i ).toString();
        }
        // The tree is emptied first so that no column stays checked from an earlier source.
        rootNode.removeAllChildren();
        setItems( items );
    }

    /** The checked columns, or null when none is checked. */
    public String[] getCheckedNames()
    {
        return getAllItems();
    }

    /** Checks the given columns. */
    public void setCheckedNames( Object[] names )
    {
        // Each name is selected in the list and added to the tree. The model reloads once, after
        // all of them.
        for ( int i = 0; i < names.length; i++ )
        {
            String name = names[i].toString();
            selectItem( name );
            addTreePath( name );
        }
        treeModel.reload();
    }

    /** Unchecks every column. */
    public void uncheckAll()
    {
        // Read before the tree is cleared, since the names are gone afterwards. A null result
        // means nothing was checked, and the loop then does nothing.
        String[] checked = getAllItems();
        rootNode.removeAllChildren();
        treeModel.reload();
        for ( int i = 0; checked != null && i < checked.length; i++ )
        {
            insertItem( checked[i] );
        }
    }

    /** The names that a selection event of either pane selects. */
    public String[] getSelectedNames( javax.swing.event.ListSelectionEvent event )
    {
        return getSelectedItems( event );
    }
}
