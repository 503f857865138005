package com.f1j.swing.tools;

import javax.swing.event.EventListenerList;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreePath;

/**
 * Base of tree table models: the root, the listeners and the tree-column defaults.
 */
public abstract class AbstractTreeTableModel implements TreeTableModel
{
	protected Object root;
	protected EventListenerList listenerList = new EventListenerList();

	public AbstractTreeTableModel(Object root)
	{
		this.root = root;
	}

	public Object getRoot()
	{
		return root;
	}

	public boolean isLeaf(Object node)
	{
		// A node without children counts as a leaf.
		return getChildCount(node) == 0;
	}

	/**
	 * Edits made through a tree path are ignored here.
	 */
	public void valueForPathChanged(TreePath path, Object newValue)
	{
	}

	public int getIndexOfChild(Object parent, Object child)
	{
		// A linear scan using equals; -1 when the child is not under this parent.
		for (int i = 0; i < getChildCount(parent); i++) {
			if (getChild(parent, i).equals(child))
				return i;
		}
		return -1;
	}

	public void addTreeModelListener(TreeModelListener l)
	{
		listenerList.add(TreeModelListener.class, l);
	}

	public void removeTreeModelListener(TreeModelListener l)
	{
		listenerList.remove(TreeModelListener.class, l);
	}

	/** Tells the listeners that the subtree under path changed. */
	protected void fireTreeStructureChanged(Object source, Object[] path, int[] childIndices, Object[] children)
	{
		Object[] listeners = listenerList.getListenerList();
		TreeModelEvent e = null;
		// The list holds class and listener pairs, walked from the end, so the listener added last
		// is told first.
		for (int i = listeners.length - 2; i >= 0; i -= 2) {
			if (listeners[i] == TreeModelListener.class) {
				// The event is built only if a listener exists, and once for all of them.
				if (e == null)
					e = new TreeModelEvent(source, path, childIndices, children);
				((TreeModelListener)listeners[i + 1]).treeStructureChanged(e);
			}
		}
	}

	public Class getColumnClass(int column)
	{
		// Subclasses return TreeTableModel.class for the tree column, which isCellEditable relies
		// on.
		return Object.class;
	}

	/** Only the tree column can be edited, so that clicks reach the tree. */
	public boolean isCellEditable(Object node, int column)
	{
		return getColumnClass(column) == TreeTableModel.class;
	}

	/**
	 * Values cannot be set through this model unless a subclass overrides it.
	 */
	public void setValueAt(Object value, Object node, int column)
	{
	}
}
