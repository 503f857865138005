package com.f1j.swing.tools;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.MouseEvent;
import java.util.EventObject;

import javax.swing.AbstractCellEditor;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.tree.DefaultTreeSelectionModel;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreePath;

/**
 * Table whose first column is a tree: each table row is a visible tree row. The tree and the
 * table share one selection.
 */
public class TreeTable extends JTable
{
	private final TreeTableModel treeTableModel;
	private final TreeRenderer tree;

	public TreeTable(TreeTableModel model, TreeCellRenderer nodeRenderer)
	{
		treeTableModel = model;
		tree = new TreeRenderer(model);
		if (nodeRenderer != null)
			tree.setCellRenderer(nodeRenderer);
		// RowModel registers with tree and treeTableModel in its constructor, so both must be set
		// before this line.
		setModel(new RowModel());

		SharedSelection selection = new SharedSelection();
		tree.setSelectionModel(selection);
		// The table uses the list selection inside the tree's selection model, so a selection made
		// in either shows in both.
		setSelectionModel(selection.getRowSelection());

		// A column whose class is TreeTableModel is drawn and edited through the tree.
		setDefaultRenderer(TreeTableModel.class, tree);
		setDefaultEditor(TreeTableModel.class, new TreeEditor());
		setShowGrid(false);
		setIntercellSpacing(new Dimension(0, 0));
		// Tree rows must be as tall as table rows, or the shift in paint brings the wrong node
		// into the cell.
		tree.setRowHeight(getRowHeight());
	}

	public JTree getTree()
	{
		return tree;
	}

	public TreeTableModel getTreeTableModel()
	{
		return treeTableModel;
	}

	public void setRowHeight(int height)
	{
		super.setRowHeight(height);
		// Also runs while the JTable constructor runs, before tree is assigned.
		if (tree != null)
			tree.setRowHeight(height);
	}

	/** The tree, painted one row at a time as the renderer of the tree column. */
	private class TreeRenderer extends JTree implements TableCellRenderer
	{
		private int visibleRow;

		TreeRenderer(TreeTableModel model)
		{
			super(model);
			setRootVisible(false);
			setShowsRootHandles(true);
		}

		public void setBounds(int x, int y, int w, int h)
		{
			// The tree is laid out at y 0 and as tall as the whole table so every row can be
			// painted; paint then shifts the wanted row into the cell.
			super.setBounds(x, 0, w, TreeTable.this.getHeight());
		}

		public void paint(Graphics g)
		{
			// Moves the tree up by visibleRow rows; for row 3 at height 16 it paints from y -48.
			g.translate(0, -visibleRow * getRowHeight());
			super.paint(g);
		}

		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
				boolean hasFocus, int row, int column)
		{
			setBackground(isSelected ? table.getSelectionBackground() : table.getBackground());
			// One component renders every row, so the row is kept for the paint that follows.
			visibleRow = row;
			return this;
		}
	}

	/** Table rows are the tree's visible rows; the columns come from the tree table model. */
	private class RowModel extends AbstractTableModel implements TreeExpansionListener, TreeModelListener
	{
		RowModel()
		{
			// Expanding or collapsing changes which nodes are rows, so the table data is refreshed
			// on either.
			tree.addTreeExpansionListener(this);
			treeTableModel.addTreeModelListener(this);
		}

		private Object nodeForRow(int row)
		{
			TreePath path = tree.getPathForRow(row);
			return path == null ? null : path.getLastPathComponent();
		}

		public int getColumnCount()
		{
			return treeTableModel.getColumnCount();
		}

		public String getColumnName(int column)
		{
			return treeTableModel.getColumnName(column);
		}

		public Class getColumnClass(int column)
		{
			return treeTableModel.getColumnClass(column);
		}

		public int getRowCount()
		{
			return tree.getRowCount();
		}

		public Object getValueAt(int row, int column)
		{
			Object node = nodeForRow(row);
			return node == null ? null : treeTableModel.getValueAt(node, column);
		}

		public boolean isCellEditable(int row, int column)
		{
			Object node = nodeForRow(row);
			return node != null && treeTableModel.isCellEditable(node, column);
		}

		public void setValueAt(Object value, int row, int column)
		{
			Object node = nodeForRow(row);
			if (node != null)
				treeTableModel.setValueAt(value, node, column);
		}

		private void changed()
		{
			// Deferred until the current event has reached every listener, the tree's own
			// included, so the row count read afterwards matches the tree.
			SwingUtilities.invokeLater(new Runnable() {
				public void run()
				{
					fireTableDataChanged();
				}
			});
		}

		public void treeExpanded(TreeExpansionEvent e)
		{
			changed();
		}

		public void treeCollapsed(TreeExpansionEvent e)
		{
			changed();
		}

		public void treeNodesChanged(TreeModelEvent e)
		{
			changed();
		}

		public void treeNodesInserted(TreeModelEvent e)
		{
			changed();
		}

		public void treeNodesRemoved(TreeModelEvent e)
		{
			changed();
		}

		public void treeStructureChanged(TreeModelEvent e)
		{
			changed();
		}
	}

	/** A tree selection that keeps its rows in the table's row selection. */
	private class SharedSelection extends DefaultTreeSelectionModel implements ListSelectionListener
	{
		/**
		 * Breaks the loop in which each selection update triggers the other.
		 */
		private boolean updating;

		SharedSelection()
		{
			listSelectionModel.addListSelectionListener(this);
		}

		ListSelectionModel getRowSelection()
		{
			return listSelectionModel;
		}

		/**
		 * Skipped while valueChanged is copying the table selection into the tree paths.
		 */
		public void resetRowSelection()
		{
			if (!updating) {
				updating = true;
				try {
					super.resetRowSelection();
				} finally {
					updating = false;
				}
			}
		}

		public void valueChanged(ListSelectionEvent e)
		{
			if (!updating) {
				updating = true;
				try {
					// The tree selection is rebuilt from every selected table row; with nothing
					// selected min is -1 and the loop does not run.
					int min = listSelectionModel.getMinSelectionIndex();
					int max = listSelectionModel.getMaxSelectionIndex();
					clearSelection();
					for (int row = min; row >= 0 && row <= max; row++) {
						if (listSelectionModel.isSelectedIndex(row)) {
							TreePath path = tree.getPathForRow(row);
							// A row beyond the tree's visible rows has no path and is left out.
							if (path != null)
								addSelectionPath(path);
						}
					}
				} finally {
					updating = false;
				}
			}
		}
	}

	/** Passes mouse presses in the tree column on to the tree, for expanding and collapsing. */
	private class TreeEditor extends AbstractCellEditor implements TableCellEditor
	{
		public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected,
				int row, int column)
		{
			return tree;
		}

		public Object getCellEditorValue()
		{
			return null;
		}

		public boolean isCellEditable(EventObject e)
		{
			if (e instanceof MouseEvent) {
				MouseEvent me = (MouseEvent)e;
				// Moves the press into the tree's coordinates: x becomes relative to the tree
				// column's left edge, and y stays because the tree spans the table from y 0.
				for (int column = 0; column < getColumnCount(); column++) {
					if (getColumnClass(column) == TreeTableModel.class) {
						MouseEvent forwarded = new MouseEvent(tree, me.getID(), me.getWhen(), me.getModifiers(),
							me.getX() - getCellRect(0, column, true).x, me.getY(), me.getClickCount(),
							me.isPopupTrigger());
						tree.dispatchEvent(forwarded);
						break;
					}
				}
			}
			// Never starts editing; the tree handles the press itself, so nodes toggle without an
			// editor staying open.
			return false;
		}
	}
}
