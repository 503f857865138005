/*
 * Shows the data-source hierarchy of a DataSourceManager in a dialog as a single-selection tree
 * that loads lazily. The manager is built on DataContext's store after the server profile is
 * applied. A node fetches its children only when it is expanded, because ParameterTree.expandPath
 * calls loadChildren before the expansion. A selection is kept as a string path in pendingPath; to
 * select it again, the path is split into names and matched one node at a time. The add, edit and
 * remove buttons open PathEntryDialog and then rebuild the affected subtree through expandToNode.
 * DataSourceNode and NodeIconRenderer read rootNode, treeModel and rootLabel through the static
 * accessors; createCustomControl and initControls set those fields.
 */
package com.f1j.swing.data;

import com.f1j.deploy.DataSourceEntry;
import com.f1j.deploy.DataSourceManager;
import com.f1j.deploy.DeployException;
import com.f1j.deploy.profile.ServerProfile;
import com.f1j.mvc.Adapter;
import com.f1j.stdgui.Resources;
import com.f1j.swing.tools.LabelControl;
import com.calnodor.util.ControlInfo;
import com.calnodor.util.F1Exception;
import com.calnodor.util.StringList;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.io.File;
import java.rmi.RemoteException;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;
import javax.xml.rpc.ServiceException;

class DataSourceBrowserDialog extends DataDialog implements TreeSelectionListener {
	private JScrollPane scrollPane = null;

	private ParameterTree tree;

	private DefaultTreeModel treeModel;

	private DataSourceNode rootNode;

	private LabelControl detailsPanel;

	private JButton addButton, editButton, removeButton;

	private DataSourceManager sourceManager;

	private String rootLabel, rootName;

	/*
	 * remember last selection as string path
	 */
	private String pendingPath=null;

	public DataSourceBrowserDialog(Component parent, Adapter book, String s,
			ServerProfile profile) throws RemoteException, ServiceException, F1Exception, DeployException {
		super(parent, book, Resources.forGroup(book.getGroup()), true, 891, 891);
		DataContext.applyProfile(profile);
		sourceManager = new DataSourceManager(DataContext.getStore());
		// rootName becomes the only section that splitPath returns for an empty or null path.
		rootName = sourceManager.getRoot().getName();
		pendingPath = s;
	}

	/**
	 * Any failure while reading the root gives null. The root node then shows string 908 and has
	 * no children.
	 */
	private DataSourceEntry getRootDataSource() {
		DataSourceEntry firstX = null;
		try {
			firstX = sourceManager.getRoot();
		} catch (Throwable t) {
			firstX = null;
		}
		return firstX;
	}

	/**
	 * Runs only for nodes that are not yet loaded. Clearing first removes the placeholder child
	 * that made the node expandable. Each entry from getChildren(true) becomes a child with its
	 * own placeholder. setLoaded then turns a node with no children into a leaf.
	 */
	private void loadChildren(DataSourceNode node) {
		if (!node.isLoaded()) {
			DataSourceEntry ds=null;
			node.removeChildren();
			try {
				ds = node.getDataSource();
				for(Iterator i=ds.getChildren(true).iterator(); i.hasNext();)
					node.addDataSourceChild((DataSourceEntry)i.next());
				node.setLoaded(true);
			} catch (Throwable t) {
				node.addDataSourceChild(null);
				return;
			}
		}
	}

	/*
	 * collect expanded sub-paths of a node
	 */
	private void collectExpandedPaths(DataSourceNode node, Vector sections,
			StringList path) {
		// Records a name path only for nodes that are loaded, expanded and have children, then
		// recurses into them. The same path list is shared through the recursion, and its last
		// name is removed on the way back out. Example: if child A is open and its child B is
		// open, sections receives [A] and then [A, B], both relative to the starting node.
		if (node.isLoaded() && tree.isNodeExpanded(node) && node.getChildCount() > 0) {
			path.add(node.toString());
			sections.addElement(path.toArray2());
			for (int i = 0; i < node.getChildCount(); i++) {
				collectExpandedPaths((DataSourceNode) node.getChildAt(i),
						sections, path);
			}
			path.removeAt(path.size() - 1);
		}
	}

	/*
	 * reload the children of <node>, expand again the paths that were expanded
	 * before and restore the selection
	 */
	private void expandToNode(DataSourceNode node) {
		// Works only on loaded nodes. current holds the selected node's names from the root down,
		// so the selection can be found again after the children are replaced.
		if (node.isLoaded()) {
			String[] current = getNodePathNames((DataSourceNode) tree
					.getLastSelectedPathComponent());
			Vector nameSection = null;
			if (tree.isNodeExpanded(node) && node.getChildCount() > 0) {
				nameSection = new Vector();
				StringList path = new StringList(null, false, false, false);
				for (int i = 0; i < node.getChildCount(); i++) {
					collectExpandedPaths((DataSourceNode) node.getChildAt(i),
							nameSection, path);
				}
			}
			// Removing the children also clears the loaded flag, so the loadChildren below fetches
			// fresh entries.
			node.removeChildren();
			if (nameSection != null) {
				loadChildren(node);
				tree.ensureVisible(node);
				// Follows each recorded section one name at a time from node. Every step loads and
				// expands a node before findChild looks in it, because findChild searches only
				// loaded nodes. A name that is no longer found ends that section at the deepest
				// node reached.
				for (int i = 0; i < nameSection.size(); i++) {
					DataSourceNode aNode = node;
					String[] aSection = (String[]) nameSection.elementAt(i);
					int j = 0;
					for (; j < aSection.length && aNode != null; aNode = findChild(aNode, aSection[j]), j++) {
						loadChildren(aNode);
						tree.ensureVisible(aNode);
					}
					if (aNode != null) {
						loadChildren(aNode);
						tree.ensureVisible(aNode);
					}
				}
			}
			// Selecting the root first leaves a selection in place even if the old path no longer
			// matches. The walk starts at index 1 because current[0] is the root's own name. Each
			// matched ancestor is selected in turn, and the deepest match remains selected.
			tree.selectNode(rootNode);
			if (current != null) {
				DataSourceNode aNode = rootNode;
				for (int i = 1; i < current.length && aNode != null; aNode = findChild(aNode, current[i]), i++) {
					tree.selectNode(aNode);
				}
				if (aNode != null)
					tree.selectNode(aNode);
			}
		}
	}

	/**
	 * A JTree whose expansions load children first, with helpers that take nodes rather than
	 * TreePaths.
	 */
	private class ParameterTree extends JTree {
		ParameterTree(DefaultTreeModel model) {
			super(model);
		}

		/**
		 * Loading has to happen before super.expandPath so that the opened node shows its real
		 * children instead of the placeholder.
		 */
		public void expandPath(TreePath path) {
			expandNodeOf(DataSourceBrowserDialog.this, (DataSourceNode) path.getLastPathComponent());
			super.expandPath(path);
		}

		private void expandParents(DataSourceNode node) {
			expandPath(new TreePath(getPathToNode(node)));
		}

		/**
		 * Expands each ancestor from the root down, then the node itself. Every step goes through
		 * expandPath, so every level is loaded along the way.
		 */
		public void ensureVisible(DataSourceNode node) {
			if (!isNodeExpanded(node)) {
				DataSourceNode toExpand[] = getPathToNode(node);
				for (int i = 0; i < toExpand.length - 1; i++) {
					expandParents(toExpand[i]);
				}
				expandPath(new TreePath(toExpand));
			}
		}

		public boolean isNodeExpanded(DataSourceNode node) {
			return isExpanded(new TreePath(getPathToNode(node)));
		}

		/**
		 * Returns the nodes from rootNode down to node, or null for a null node. The first loop
		 * counts nodes up to rootNode, and the second fills the array from its end. Example: C
		 * under B under root gives a count of 3 and the array [root, B, C].
		 */
		public DataSourceNode[] getPathToNode(DataSourceNode node) {
			if (node == null)
				return null;
			int count = 0;
			for (DataSourceNode aNode = node; aNode != null; aNode = (DataSourceNode) (aNode == getRootNode(DataSourceBrowserDialog.this) ? null
					: aNode.getParent()), count++)
				;
			DataSourceNode path[] = new DataSourceNode[count];
			int i = count - 1;
			for (DataSourceNode aNode = node; i >= 0 && aNode != null; aNode = (DataSourceNode) aNode
					.getParent())
				path[i--] = aNode;
			return path;
		}

		/**
		 * getRowForPath gives -1 for a node whose row is not shown. setSelectionPath still selects
		 * the node by its path.
		 */
		public void selectNode(DataSourceNode node) {
			TreePath selPath = new TreePath(getPathToNode(node));
			requestFocus();
			int i = getRowForPath(selPath);
			setSelectionInterval(i, i);
			setSelectionPath(selPath);
		}

	}

	/**
	 * Builds the tree only for control 828; other ids return null. rootNode is created before the
	 * model that wraps it. The renderer and the selection listener both refer back to this dialog.
	 */
	public JComponent createCustomControl(ControlInfo ctlInfo) {
		switch (ctlInfo.id) {
		case 828: // dataSourceTree
			rootNode = new DataSourceNode(this,
				getRootDataSource());
			treeModel = new DefaultTreeModel(rootNode);
			tree = new ParameterTree(treeModel);
			tree.setVisibleRowCount(8);
			tree.setRootVisible(true);
			tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
			tree.setCellRenderer(new NodeIconRenderer(this, ctlInfo.resources));
			tree.addTreeSelectionListener(this);
			scrollPane = new JScrollPane(tree);
			scrollPane
					.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
			return scrollPane;
		default:
			return null;
		}
	}

	protected void initControls() {
		super.initControls();
		detailsPanel = getLabelControl(827);
		addButton = getButton(830);
		editButton = getButton(831);
		removeButton = getButton(832);

		// Sets the details panel's preferred and minimum width to 300 and keeps its preferred
		// height.
		Dimension min = detailsPanel.getPreferredSize();
		min.width = 300;
		detailsPanel.setPreferredSize(min);
		detailsPanel.setMinimumSize(min);
		// rootLabel, taken from string 909, becomes the text of every placeholder node.
		rootLabel = getString(909);
	}

	/**
	 * Example: pendingPath "/Root/Sales/East" with root text "Root" splits into [Root, Sales,
	 * East]. The walk checks that Root matches the root, then finds Sales and East. If East is
	 * missing, Sales stays selected.
	 */
	protected void restoreSelection() {
		// Expanding the root loads its children so the first name can be matched against them.
		tree.ensureVisible(rootNode);
		DataSourceNode selNode = rootNode;
		if (pendingPath != null) {
			String[] items = splitPath(pendingPath,rootName);
			if (items != null) {
				String rootText = rootNode.toString();
				if (rootText != null)
					rootText = stripSeparators(rootText.trim());
				int from = 0;
				// When the root has non-empty text, items[0] names the root itself and must match
				// it, and matching continues from items[1]. Otherwise items[0] is looked for
				// directly under the root.
				if (rootText != null && rootText.length() >= 1) {
					from = 1;
				}
				DataSourceNode current = rootNode;
				if (from == 0 || childMatches(rootNode, items[0])) {
					for (int i = from; current != null && i < items.length;) {
						loadChildren(current);
						current = findChild(current, items[i]);
						if (current != null)
							selNode = current;
						i++;
					}
				}
			}
			// Cleared so that a later call selects only the root.
			pendingPath = null;
		}
		tree.selectNode(selNode);
	}

	/**
	 * Compares both texts after stripping one leading and one trailing separator, so "/Sales/"
	 * matches "Sales".
	 */
	private boolean childMatches(DataSourceNode parent, String s) {
		return BaseDataPanel.sameText(stripSeparators(parent.toString()), stripSeparators(s));
	}

	/**
	 * Returns the first matching child of a loaded parent. An unloaded parent gives null, so
	 * callers load it first.
	 */
	private DataSourceNode findChild(DataSourceNode parent, String s) {
		s = stripSeparators(s);
		if (parent.isLoaded()) {
			for (int i = 0; i < parent.getChildCount(); i++) {
				if (childMatches(DataSourceNode.childAt(parent, i), s)) {
					return DataSourceNode.childAt(parent, i);
				}
			}
			return null;
		}
		return null;
	}

	/**
	 * Stores the selected entry's full path, or "" when nothing is selected.
	 */
	protected void savePendingPath() throws Throwable {
		pendingPath = getNodePath((DataSourceNode) tree
				.getLastSelectedPathComponent());
	}

	String getPendingPath() {
		return pendingPath;
	}

	/**
	 * All three buttons act only when a node is selected. The event is passed to super in every
	 * case.
	 */
	public void actionPerformed(ActionEvent evt) {
		DataSourceNode selectedNode = (DataSourceNode) tree
				.getLastSelectedPathComponent();
		if (selectedNode != null) {
			if (evt.getSource() == addButton) {
				PathEntryDialog pedlg = new PathEntryDialog(this, getAdapter(),
						(DataSourceEntry) selectedNode.getUserObject(), true);
				pedlg.show();
				String[] path = pedlg.getResult();
				// The result names new levels below the selected node. The subtree is reloaded and
				// then walked one name at a time. Each ensureVisible loads a node before findChild
				// searches it, and the deepest node found is selected.
				if (path != null) {
					expandToNode(selectedNode);
					for (int i = 0; i < path.length; i++) {
						tree.ensureVisible(selectedNode);
						DataSourceNode child = findChild(selectedNode,
								path[i]);
						if (child == null)
							break;
						selectedNode = child;
					}
					tree.selectNode(selectedNode);
				}
			} else if (evt.getSource() == editButton) {
				(new PathEntryDialog(this, getAdapter(),
						(DataSourceEntry) selectedNode.getUserObject(), false))
						.show();
				// nodeChanged redraws the label, which the edit may have renamed, and the details
				// text is refreshed.
				treeModel.nodeChanged(selectedNode);
				tree.selectNode(selectedNode);
				detailsPanel.setText(getNodePath(selectedNode));
			} else if (evt.getSource() == removeButton) {
				// Rebuilds the whole tree from the root, keeping open paths open and restoring the
				// selection.
				expandToNode(rootNode);
			}
		}
		super.actionPerformed(evt);
	}

	public void valueChanged(TreeSelectionEvent evt) {
		if (evt.getSource() == scrollPane || evt.getSource() == tree) {
			DataSourceNode selNode = (DataSourceNode) tree
					.getLastSelectedPathComponent();
			// The details text shows the selected entry's path. The buttons are enabled only while
			// a node is selected.
			detailsPanel.setText(getNodePath(selNode));
			addButton.setEnabled(selNode != null);
			editButton.setEnabled(selNode != null);
			removeButton.setEnabled(selNode != null);
		}
	}

	/**
	 * Returns the names from the root to node with separators stripped, or null for a null node.
	 */
	private String[] getNodePathNames(DataSourceNode node) {
		DataSourceNode[] path = tree.getPathToNode(node);
		if (path == null)
			return null;
		String[] sPath = new String[path.length];
		for (int i = 0; i < path.length; i++) {
			sPath[i] = stripSeparators(path[i].toString());
		}
		return sPath;
	}

	/**
	 * Returns "" for a null node or for a node that has no entry.
	 */
	private String getNodePath(DataSourceNode node) {
		return (node == null || node.getDataSource() == null ? "" : node
				.getDataSource().getPath());
	}


	static private boolean isSeparator(char ch) {
		return ch == File.separatorChar || ch == '\\' || ch == '/';
	}

	/**
	 * Trims the text, then removes at most one leading and one trailing separator: " //a/ "
	 * becomes "/a".
	 */
	static String stripSeparators(String str) {
		if (str != null) {
			str = str.trim();
			int len = str.length();
			if (len > 0 && isSeparator(str.charAt(0))) {
				str = str.substring(1);
				--len;
			}
			if (len > 0 && isSeparator(str.charAt(len - 1))) {
				--len;
				str = str.substring(0, len);
			}
		}
		return str;
	}

	/**
	 * Looks for the platform separator first, then '/', then '\\'. It returns the first hit of the
	 * first kind that occurs in the text.
	 */
	static private int indexOfSeparator(String s) {
		int i = s.indexOf(File.separatorChar);
		if (i >= 0)
			return i;
		i = s.indexOf('/');
		if (i >= 0)
			return i;
		i = s.indexOf('\\');
		return i;
	}

	static private int indexOfSeparatorFrom(String s, int n) {
		int i = s.indexOf(File.separatorChar, n);
		if (i >= 0)
			return i;
		i = s.indexOf('/', n);
		if (i >= 0)
			return i;
		i = s.indexOf('\\', n);
		return i;
	}

	/**
	 * Example: "Root/Sales/East" has two separators, so count is 3 and the result is [Root, Sales,
	 * East]. A null or empty path gives [root].
	 */
	static String[] splitPath(String path, String root) {
		int len = 0;
		path = stripSeparators(path);
		if (path != null)
			len = path.length();
		String[] sections;
		if (len == 0) {
			sections = new String[1];
			try {
				sections[0] = root;
			} catch (Throwable t) {
			}
		} else {
			int count = 1;
			for (int i = indexOfSeparator(path); i >= 0; i = indexOfSeparatorFrom(
					path, i + 1))
				++count;
			sections = new String[count];
			int from = 0;
			for (int i = 0; i < sections.length; i++) {
				int next = indexOfSeparatorFrom(path, from);
				if (next <= -1)
					next = len;
				sections[i] = stripSeparators(path.substring(from, next));
				from = next + 1;
			}
		}
		return sections;
	}
		
	/**
	 * These accessors let DataSourceNode and NodeIconRenderer read the dialog's private tree
	 * state.
	 */
	static DataSourceNode getRootNode(DataSourceBrowserDialog owner) {
		return owner.rootNode;
	}
	
	static DefaultTreeModel getTreeModel(DataSourceBrowserDialog owner) {
		return owner.treeModel;
	}

	static String getLabel(DataSourceBrowserDialog owner) {
		return owner.rootLabel;
	}

	static void expandNodeOf(DataSourceBrowserDialog owner, DataSourceNode node) {
		owner.loadChildren(node);
	}
}
