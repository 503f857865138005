/*
 * Scroll pane around a JList backed by a DefaultListModel of strings, with optional locale-aware
 * sorted insertion. setSorting turns sorting on and picks a StringComparator for a Group. addItem
 * and setItems then place each string with insertSorted, while insertItem always inserts at the
 * given index. Two reused TextBuffers hold the keys being compared, and lookups scan the model
 * item by item. Listener, focus, font and enabled calls are passed on to the inner list.
 */
package com.f1j.swing.tools;

import com.calnodor.util.Group;
import com.calnodor.util.Locale;
import com.calnodor.util.StringComparator;
import com.calnodor.util.TextBuffer;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.KeyListener;
import java.util.EventListener;
import java.util.Vector;

import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.event.ListSelectionListener;

public class SortedListPane extends JScrollPane {
	JList list;
	DefaultListModel model;
	private boolean ascending = true;
	private boolean sorted;
	private TextBuffer sortKeyA;
	private TextBuffer sortKeyB;
	private StringComparator comparator;

	public SortedListPane() {
		setViewportView(this.list = new JList());

		this.list.setFont(getFont());

		this.setModel(new DefaultListModel());

		this.sortKeyA = new TextBuffer();

		this.sortKeyB = new TextBuffer();
	}

	public void addItem(String string) {
		if (this.sorted) {
			this.insertSorted(string);
		} else {
			this.model.addElement(string);
		}
	}

	public void insertItem(String string,int indx) {
		this.model.insertElementAt(string,indx);
	}

	public void addKeyListener(KeyListener listener) {
		this.list.addKeyListener(listener);
	}

	public void addSelectionListener(EventListener listener) {
		this.list.addListSelectionListener((ListSelectionListener) listener);
	}

	public int indexOf(String string) {
		if (string != null) {
			int count = this.getItemCount();

			for (int i = 0; i < count; i++) {
				if (string.equals(this.getItem(i))) {
					return i;
				}
			}

			return -1;
		}

		return -1;
	}

	public String getItem(int indx) {
		return (String) this.model.getElementAt(indx);
	}

	public int getItemCount() {
		return this.model.getSize();
	}

	public JList getList() {
		return this.list;
	}

	public DefaultListModel getModel() {
		return this.model;
	}

	public int getSelectedIndex() {
		return this.list.getSelectedIndex();
	}

	public int[] getSelectedIndices() {
		return this.list.getSelectedIndices();
	}

	public void setSelectedIndices(int[] indices) {
		this.list.setSelectedIndices(indices);
	}

	public String getSelectedItem() {
		return (String) this.list.getSelectedValue();
	}

	public void clearItems() {
		if (this.getItemCount() > 0) {
			this.model.removeAllElements();
		}
	}

	public void removeItem(String string) {
		this.model.removeElement(string);
	}

	public void removeItemAt(int indx) {
		this.model.removeElementAt(indx);
	}

	public void removeKeyListener(KeyListener listener) {
		this.list.removeKeyListener(listener);
	}

	public void removeSelectionListener(EventListener listener) {
		this.list.removeListSelectionListener((ListSelectionListener) listener);
	}

	public void requestFocus() {
		this.list.requestFocus();
	}

	/**
	 * Checks for null because the superclass constructor can set the font before list is assigned.
	 */
	public void setFont(Font font) {
		if (this.list != null) {
			this.list.setFont(font);
		}
	}

	/**
	 * Builds a fresh model and installs it only after it is filled, so the list never shows a
	 * half-filled model. In sorted mode every element must be a String.
	 */
	public void setItems(Object[] objects) {
		this.clearItems();

		this.model = new DefaultListModel();

		for (int i = 0; i < objects.length; i++) {
			if (this.sorted) {
				this.insertSorted((String) objects[i]);
			} else {
				this.model.addElement(objects[i]);
			}
		}

		this.setModel(this.model);
	}

	public void setItemsFromVector(Vector vector) {
		Object[] oArray = new Object[vector.size()];

		vector.copyInto(oArray);

		this.setItems(oArray);
	}

	public void setSelectedIndex(int indx) {
		if (indx == -1) {
			this.list.clearSelection();
		} else {
			this.list.setSelectedIndex(indx);
			this.list.ensureIndexIsVisible(indx);
		}
	}

	/**
	 * Returns true when the string was already selected or is found. A null or empty string clears
	 * the selection and also returns true. A miss gives index -1, which setSelectedIndex turns
	 * into clearing the selection, and returns false.
	 */
	public boolean selectItem(String string) {
		boolean selected;

		if ((string != null) && (string.length() >= 1)) {
			if (string.equals(this.getSelectedItem())) {
				selected = true;
			} else {
				int index = this.findSortedIndex(string);

				this.setSelectedIndex(index);

				selected = (index >= 0);
			}
		} else {
			this.list.clearSelection();

			selected = true;
		}

		return selected;
	}

	public void setSorting(boolean sort,boolean ascending,Group group) {
		this.sorted = sort;
		this.configureSorting(ascending,group);
	}

	/**
	 * Changes only the comparator and direction; the sorted flag stays as set by setSorting.
	 */
	public void configureSorting(boolean ascending,Group group) {
		this.comparator = Locale.getStringComparator(group);

		this.ascending = ascending;
	}

	public void setModel(DefaultListModel model) {
		JList l;

		l = this.list;

		this.model = model;

		l.setModel(this.model);
	}

	/**
	 * Scans the items one by one. With a comparator it returns the first item that compares equal,
	 * which can differ from an exact string match; without one it uses equals.
	 */
	public int findSortedIndex(String string) {
		if (string != null) {
			int match;

			if (this.comparator != null) {
				match = (-1);

				this.sortKeyA.assignString(string);

				int count = this.model.getSize();

				for (int i = 0; i < count; i++) {
					this.sortKeyB.assignString(this.getItem(i));

					if (this.comparator.compare(this.sortKeyA.chars,
							this.sortKeyA.length,this.sortKeyB.chars,
							this.sortKeyB.length,this.ascending) == 0) {
						match = i;

						break;
					}
				}
			} else {
				match = this.getItemCount();

				for (int i = 0; i < match; i++) {
					if (string.equals(this.getItem(i))) {
						return i;
					}
				}

				return -1;
			}

			return match;
		}

		return -1;
	}

	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);

		this.list.setEnabled(enabled);

		JScrollBar hsb = this.getHorizontalScrollBar();

		if (hsb != null) {
			hsb.setEnabled(enabled);
		}

		JScrollBar vsb = this.getVerticalScrollBar();

		if (vsb != null) {
			vsb.setEnabled(enabled);
		}
	}

	/**
	 * Inserts before the first item the comparator ranks after the new string, so equal items keep
	 * their order. For an ascending comparison of [b, d], c goes in at index 1 and another d goes
	 * after the existing d. Relies on comparator, which setSorting sets whenever sorted becomes
	 * true.
	 */
	private void insertSorted(String string) {
		this.sortKeyA.assignString(string);

		int count = this.model.getSize();

		for (int i = 0; i < count; i++) {
			this.sortKeyB.assignString((String) this.model.getElementAt(i));

			if (this.comparator.compare(this.sortKeyA.chars,
					this.sortKeyA.length,this.sortKeyB.chars,this.sortKeyB.length,
					this.ascending) < 0) {
				this.model.insertElementAt(string,i);

				return;
			}
		}

		this.model.addElement(string);
	}

	/**
	 * Reports the preferred size as the minimum, so layouts do not squeeze the list below it.
	 */
	public Dimension getMinimumSize() {
		return this.getPreferredSize();
	}
}
