/*
 * Renders the nodes of a data tree, drawing each DataNode with an icon chosen by its node type.
 * The five icons are loaded once from the given resources. The base renderer first sets text,
 * colours and its default icon; any other value, and any node type not listed, keeps that default
 * icon.
 */
package com.f1j.swing.data;

import com.f1j.stdgui.Resources;

import java.awt.Component;

import javax.swing.ImageIcon;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;

class DataTreeCellRenderer extends DefaultTreeCellRenderer
{
   private ImageIcon openIcon;
   private ImageIcon closedIcon;
   private ImageIcon leafIcon;
   private ImageIcon errorIcon;
   private ImageIcon warningIcon;

   public DataTreeCellRenderer(Resources res)
   {
      openIcon    = new ImageIcon(res.getImage(559));
      closedIcon  = new ImageIcon(res.getImage(560));
      leafIcon    = new ImageIcon(res.getImage(561));
      errorIcon   = new ImageIcon(res.getImage(562));
      warningIcon = new ImageIcon(res.getImage(563));
   }
   
   public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, 
                                                 boolean leaf, int row, boolean hasFocus)
   {
      // Called first so the label's text, selection colours and default icon are set before the
      // icon is replaced.
      super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
      
      if (value instanceof DataNode)
      {
         // choose the icon by node type
         switch (((DataNode)value).getNodeType())
         {
            // Types 1, 2, 3 and 1024 share the open-folder icon, 5 and 7 the closed one.
            case 1:
            case 2:
            case 3:
            case 1024:
               setIcon(openIcon);
               break;
            case 5:
            case 7:
               setIcon(closedIcon);
               break;
            case 6:
               setIcon(leafIcon);
               break;
            case 8:
               setIcon(errorIcon);
               break;
            case 9:
               setIcon(warningIcon);
               break;
         }
      }
      // The renderer returns itself, so the icon set here only lasts until the next cell is drawn.
      return this;
   }
}
