/*
 * Draws tree nodes with three icons that are loaded from resources on first use and then cached.
 * Loading the open-folder icon also sets the owning editor's expandWidth to that icon's width, so
 * clicks over the icon toggle a node. Folders with no children are drawn with the open icon
 * whether or not they are expanded.
 */
package com.f1j.swing.tools;

import com.calnodor.util.RscBase;

import javax.swing.ImageIcon;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;

public class TreeNodeRenderer extends DefaultTreeCellRenderer
{
    private javax.swing.ImageIcon openIcon;

    private javax.swing.ImageIcon closedIcon;

    private javax.swing.ImageIcon leafIcon;

    private RscBase resources;

    private final TreeListEditor owner;

    protected ImageIcon loadOpenIcon()
    {
        if ( openIcon == null )
        {
            openIcon = IconLoader.loadIcon( resources, 755 );
            // The editor treats clicks within this many pixels of the tree's left edge as expand
            // or collapse clicks.
            owner.setExpandWidth( openIcon.getIconWidth() );
        }
        return openIcon;
    }

    private ImageIcon loadClosedIcon()
    {
        if ( closedIcon == null )
        {
            closedIcon = IconLoader.loadIcon( resources, 756 );
        }
        return closedIcon;
    }

    private ImageIcon loadLeafIcon()
    {
        if ( leafIcon == null )
        {
            leafIcon = IconLoader.loadIcon( resources, 757 );
        }
        return leafIcon;
    }

    public TreeNodeRenderer( TreeListEditor owner, RscBase resourceInfo )
    {
        super();
        this.owner = owner;
        openIcon = null;
        closedIcon = null;
        leafIcon = null;
        resources = null;
        // Resources must be set before the loaders below run, since each loader reads it.
        resources = resourceInfo;
        setOpenIcon( loadOpenIcon() );
        setClosedIcon( loadClosedIcon() );
        setLeafIcon( loadLeafIcon() );
        putClientProperty( "JTree.lineStyle", "None" );
    }

    public java.awt.Component getTreeCellRendererComponent( JTree tree,
                                                            Object value,
                                                            boolean sel,
                                                            boolean expanded,
                                                            boolean leaf,
                                                            int row,
                                                            boolean hasFocus )
    {
        super.getTreeCellRendererComponent( tree, value, sel, expanded, leaf, row, hasFocus );
        DefaultMutableTreeNode node = (DefaultMutableTreeNode)value;
        // empty folders still show the open folder icon
        if ( node.getAllowsChildren() && node.getChildCount() == 0 ) setIcon( loadOpenIcon() );
        return this;
    }
}
