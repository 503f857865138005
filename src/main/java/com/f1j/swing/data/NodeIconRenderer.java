/*
 * Renders tree cells with default icons, except that the owner's root node gets a folder icon from
 * resource 892. getTreeCellRendererComponent records the node before calling the superclass. The
 * superclass reads the icon getters during that call, and each getter compares currentNode with
 * the root.
 */
package com.f1j.swing.data;

import com.f1j.swing.tools.IconFactory;
import com.calnodor.util.RscBase;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;

class NodeIconRenderer extends DefaultTreeCellRenderer {
	private ImageIcon folderIcon;

	private RscBase resources;
	
	/**
	 * Loads the icon on first use and keeps it for later calls.
	 */
	private ImageIcon getFolderIcon() {
		if (folderIcon == null)
			folderIcon = IconFactory.loadIcon(resources, 892);
		return folderIcon;
	}

	private DefaultMutableTreeNode currentNode;

	private final DataSourceBrowserDialog owner;

	public NodeIconRenderer(DataSourceBrowserDialog owner, RscBase resources) {
		this.owner = owner;
		folderIcon = null;
		this.resources = null;
		this.resources = resources;
	}

	public Icon getOpenIcon() {
		return (currentNode == DataSourceBrowserDialog.getRootNode(owner) ? getFolderIcon() : super
				.getOpenIcon());
	}

	public Icon getClosedIcon() {
		return (currentNode == DataSourceBrowserDialog.getRootNode(owner) ? getFolderIcon() : super
				.getClosedIcon());
	}

	/**
	 * Leaves other than the root use the closed icon.
	 */
	public Icon getLeafIcon() {
		return (currentNode == DataSourceBrowserDialog.getRootNode(owner) ? getFolderIcon() : super
				.getClosedIcon());
	}

	public Component getTreeCellRendererComponent(JTree tree, Object value,
			boolean selected, boolean expanded, boolean leaf, int row,
			boolean hasFocus) {
		currentNode = (DefaultMutableTreeNode) value;
		return super.getTreeCellRendererComponent(tree, value, selected,
				expanded, leaf, row, hasFocus);
	}
}
