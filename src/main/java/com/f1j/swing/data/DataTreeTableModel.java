/*
 * Tree-table model over a DataNode tree, showing three columns per node: its toString text, its
 * label, and display text built from the resources. Children are fetched from the node on every
 * count or child request and are not cached here. Each mutator changes the node first and then
 * fires a structure-changed event carrying the root-to-node path built by getNodePath. Column
 * captions, node labels and the plug-in list are fixed at construction.
 */
package com.f1j.swing.data;

import com.f1j.data.DataRange;
import com.f1j.data.plugin.DataPlugIn;
import com.f1j.data.query.DataQuery;
import com.f1j.spreadsheet.BookModel;
import com.f1j.stdgui.Resources;
import com.f1j.swing.tools.AbstractTreeTableModel;
import com.f1j.swing.tools.TreeTableModel;

import java.util.Locale;

public class DataTreeTableModel extends AbstractTreeTableModel implements
		TreeTableModel {

	/**
	 * The root is pointed back at this model before anything else uses it; a null plug-in array
	 * becomes an empty one, so getPlugIns never returns null.
	 */
	public DataTreeTableModel(BookModel book, Resources resources, DataNode root, DataPlugIn[] plugIns) {
		super(root);
		root.setTreeContext(this);
		this.bookModel = book;
		this.resources = resources;
		columnNames = new String[3];
		columnNames[0] = resources.getString(545);
		columnNames[1] = resources.getString(546);
		columnNames[2] = resources.getString(547);
		nodeLabels = new String[5];
		nodeLabels[0] = resources.getString(548);
		nodeLabels[1] = resources.getString(549);
		nodeLabels[2] = resources.getString(550);
		nodeLabels[3] = resources.getString(551);
		nodeLabels[4] = resources.getString(553);
		this.plugIns=(plugIns!=null)?plugIns:new DataPlugIn[0];
	}

	/**
	 * nodeType must lie from 0 to 4, the size of nodeLabels.
	 */
	public String getNodeLabel(int nodeType) {
		return nodeLabels[nodeType];
	}

	public DataPlugIn[] getPlugIns() {
		return plugIns;
	}
	
	protected Object[] getChildren(Object node) {
		return ((DataNode) node).loadChildren();
	}

	public boolean isDirty() {
		return dirty;
	}

	public int getChildCount(Object parent) {
		// loadChildren runs again on every call; a null result is treated as a leaf with zero
		// children.
		Object[] children = getChildren(parent);
		return (children == null) ? 0 : children.length;
	}

	public Object getChild(Object parent, int index) {
		return getChildren(parent)[index];
	}

	public int getColumnCount() {
		return columnNames.length;
	}

	public String getColumnName(int column) {
		return columnNames[column];
	}

	public Class getColumnClass(int column) {
		return columnClasses[column];
	}

	public void attachNode(DataNode parent, DataNode child) {
		parent.addChild(child);
		fireTreeStructureChanged(this, getNodePath(parent), null, null);
	}

	public void renameNode(DataNode node, String name) {
		node.setName(name);
		fireTreeStructureChanged(this, getNodePath(node), null, null);
	}

	/**
	 * The query must not be null, since the node takes its name from the query.
	 */
	public void setNodeQuery(DataNode node, DataQuery query) {
		node.setQuery(query);
		node.setName(query.getName());
		fireTreeStructureChanged(this, getNodePath(node), null, null);
	}

	public void setNodeRange(DataNode node, DataRange range) {
		node.setRange(range);
		fireTreeStructureChanged(this, getNodePath(node), null, null);
	}

	public void removeNode(DataNode node) {
		// The node must not be the root; the event is fired at the parent's path because the
		// parent's child list is what changed.
		DataNode parent = node.getParent();
		parent.removeChild(node);
		fireTreeStructureChanged(this, getNodePath(parent), null, null);
	}

	/** Builds a DataNode path from root. */
	public DataNode[] getNodePath(DataNode node) {
		// For node C under B under root A, the first loop counts len = 3, then the second fills
		// path[2] = C, path[1] = B, path[0] = A, giving a root-first path.
		int len = 1;
		for (DataNode n = node; n.getParent() != null; n = n.getParent()) {
			len++;
		}
		DataNode[] path = new DataNode[len];
		DataNode n = node;
		for (int i = 0; i < len; i++) {
			path[len - 1 - i] = n;
			n = n.getParent();
		}
		return path;
	}

	public Object getValueAt(Object node, int column) {
		DataNode n = (DataNode) node;
		switch (column) {
		// Column 0 is the tree column; columns outside 0 to 2 yield null.
		case 0:
			return n.toString();
		case 1:
			return n.getLabel();
		case 2:
			return n.getDisplayText(resources);
		}
		return null;
	}

	public Locale getLocale() {
		return bookModel.getBook().getGroup().getJavaUILocale();
	}

	// -- data members --------------
	private final Resources resources;
	private final BookModel bookModel;
	private boolean dirty;
	protected final String[] columnNames;
	/**
	 * Column 0 is typed as TreeTableModel and columns 1 and 2 as String; the Class objects are
	 * looked up once and kept in the static fields shared by all instances.
	 */
	protected Class[] columnClasses = {
			treeTableModelClass == null
					? (treeTableModelClass = classForName("com.f1j.swing.tools.TreeTableModel"))
					: treeTableModelClass,
			stringClass == null ? (stringClass = classForName("java.lang.String"))
					: stringClass,
			stringClass == null ? (stringClass = classForName("java.lang.String"))
					: stringClass };
	protected final String[] nodeLabels;

	private final DataPlugIn[] plugIns;

	// cached column classes
	static Class treeTableModelClass;
	static Class stringClass;

	// looks up a class by name, failing with NoClassDefFoundError
	static Class classForName(String name) {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException cnfe) {
			throw new NoClassDefFoundError(cnfe.getMessage());
		}
	}
}
