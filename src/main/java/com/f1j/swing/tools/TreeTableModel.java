package com.f1j.swing.tools;

import javax.swing.tree.TreeModel;

/**
 * A tree model whose nodes also have column values, for a TreeTable; the first column shows
 * the tree.
 */
public interface TreeTableModel extends TreeModel
{
	int getColumnCount();

	String getColumnName(int column);

	/**
	 * TreeTable draws the column whose class is TreeTableModel as the tree.
	 */
	Class getColumnClass(int column);

	Object getValueAt(Object node, int column);

	boolean isCellEditable(Object node, int column);

	void setValueAt(Object value, Object node, int column);
}
