/*
 * A tree node that wraps one DataSourceEntry and tracks whether its children have been fetched. A
 * node with a null entry shows string 908, accepts no children and counts as loaded. Each real
 * child gets a placeholder child so the tree draws it as expandable until loadChildren replaces
 * the placeholder. All inserts and removals go through the owner's DefaultTreeModel, so the JTree
 * is notified.
 */
package com.f1j.swing.data;

import com.f1j.deploy.DataSourceEntry;

import javax.swing.tree.DefaultMutableTreeNode;

public class DataSourceNode extends DefaultMutableTreeNode {

	private boolean loaded;
	private final DataSourceBrowserDialog owner;

	public DataSourceNode(DataSourceBrowserDialog owner, DataSourceEntry ds) {
		super(ds);
		this.owner = owner;
		loaded = false;
		setAllowsChildren(ds != null);
		loaded = ds == null;
	}

	public String toString() {
		return (getDataSource() == null
				? owner.getString(908) : getDataSource().getName());
	}

	public DataSourceEntry getDataSource() {
		return (DataSourceEntry) getUserObject();
	}

	/**
	 * Adds the child at the end. Adding any child marks this node as loaded.
	 */
	public void addDataSourceChild(DataSourceEntry ds) {
		DataSourceNode child = new DataSourceNode(owner, ds);
		DataSourceBrowserDialog.getTreeModel(owner).insertNodeInto(child, this, getChildCount());
		// insert a dummy node to signal the node's availability
		DataSourceBrowserDialog.getTreeModel(owner).insertNodeInto(
				new DefaultMutableTreeNode(DataSourceBrowserDialog.getLabel(owner)), child, 0);
		loaded = true;
	}

	private DataSourceNode getChildNode(int n) {
		return (DataSourceNode) getChildAt(n);
	}

	private DefaultMutableTreeNode getChildAsDefault(int n) {
		return (DefaultMutableTreeNode) getChildAt(n);
	}

	/**
	 * Removes children from the last index down, so the remaining indexes stay valid, and clears
	 * each child's own children first. Afterwards the node counts as unloaded.
	 */
	public void removeChildren() {
		int i = getChildCount();
		while (--i >= 0) {
			if (getChildAt(i) instanceof DataSourceNode)
				getChildNode(i).removeChildren();
			DataSourceBrowserDialog.getTreeModel(owner)
					.removeNodeFromParent(getChildAsDefault(i));
		}
		loaded = false;
	}

	/**
	 * Marks the node as loaded. Passing true to a node with no children makes it stop accepting
	 * children, so it is drawn as a leaf.
	 */
	public void setLoaded(boolean b) {
		loaded = true;
		if (b && getChildCount() < 1)
			setAllowsChildren(false);
		else
			setAllowsChildren(true);
	}

	public boolean isLoaded() {
		return loaded;
	}

	static DataSourceNode childAt(DataSourceNode n, int index) {
		return n.getChildNode(index);
	}
}
