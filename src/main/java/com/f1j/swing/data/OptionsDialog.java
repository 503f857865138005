/*
 * Reorders the columns of the query editor's diagram-selection table. The user moves entries up or
 * down in a list of ColumnEntry items, and each entry remembers the column index it started at. On
 * apply, the table's columns are moved until their order matches the list. An int array records
 * which original column sits at each table position while the moves happen.
 */
package com.f1j.swing.data;

import com.f1j.swing.JBook;
import com.f1j.swing.ss.Dialog;
import com.f1j.swing.tools.IconFactory;
import com.f1j.swing.tools.SortedListPane;
import com.calnodor.util.F1Exception;
import com.calnodor.util.ControlInfo;

import java.awt.Dimension;
import java.awt.event.ActionEvent;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JTable;

class OptionsDialog
	extends Dialog
{
	/** UP - shifts item up the list */
	private JButton	upButton;

	/** DOWN - shifts item down the list */
	private JButton	downButton;

	/** Column list */
	private SortedListPane columnList;

	private QueryEditorPanel queryDef;

	public OptionsDialog(JBook book, QueryEditorPanel queryDef)
		throws F1Exception
	{
		super(queryDef, book, true, 238);

		this.queryDef = queryDef;
	}

	protected void initControls()
	{

		super.initControls();

		// The list starts with one entry per table column, in table order.
		columnList = getListPane(
			265);

		JTable dataTable = queryDef.getDiagramSelection();

		int count = dataTable.getColumnCount();

		for (int i = 0; i < count; ++i)
		{

			// Row 1 of the table holds the column names. A cell that is not a String gets a
			// null-named entry, and ColumnEntry shows a resource string for that entry instead.
			Object column = dataTable.getValueAt(1, i);

			if (column instanceof String)
			{

				columnList.getModel().addElement(
					new ColumnEntry((String) column, i, this.resources));
			}
			else
			{

				columnList.getModel().addElement(
					new ColumnEntry(null, i, this.resources));
			}
		}
	}

	/**
	 * The button is made square by setting its preferred width to its preferred height.
	 */
	private JButton createButton(ControlInfo ci, int icon)
	{
		JButton b = new JButton(IconFactory.loadIcon(ci.iconBase, icon));

		Dimension d = b.getPreferredSize();

		d.width = d.height;

		b.setPreferredSize(d);

		return b;
	}

	public JComponent createCustomControl(ControlInfo ci)
	{

		switch (ci.id)
		{

			case 266:
				upButton = createButton(ci, 758);
				return upButton;

			case 267:
				downButton = createButton(ci, 759);
				return downButton;
		}

		return super.createCustomControl(ci);
	}

	public void actionPerformed(ActionEvent ae)
	{
		if (ae.getSource() == upButton)
		{
			moveSelection(-1);
		}
		else if (ae.getSource() == downButton)
		{
			moveSelection(1);
		}

		// Moves are handled first, and then the base dialog still gets every event so its own
		// buttons keep working.
		super.actionPerformed(ae);
	}

	/**
	 * Returns the selected list indices in ascending order, or null when nothing is selected. A
	 * single index below zero also counts as no selection. The array is sorted in place with a
	 * selection sort, so moveSelection can walk the indices from top to bottom.
	 */
	private int [] getSortedSelection(SortedListPane list)
	{

		int [] iSel = columnList.getSelectedIndices();

		if (iSel == null || iSel.length == 0 || (iSel.length == 1 && iSel[0] < 0))
		{
			return null;
		}

		// very simple selection sort:
		for (int i = 0; i < iSel.length - 1; ++i)
		{
			int iMin = i;

			for (int j = i + 1; j < iSel.length; ++j)
			{
				if (iSel[iMin] > iSel[j])
				{
					iMin = j;
				}
			}
			if (iMin != i)
			{

				// swap values:
				int val = iSel[iMin];

				iSel[iMin] = iSel[i];
				iSel[i] = val;
			}
		}

		return iSel;
	}

	private void moveSelection(int cellUnits)
	{

		int[] iSel = getSortedSelection(columnList);

		if (iSel != null)
		{

			// cannot move if the first selected item is already at the top
			// or the last selected item is already at the bottom.
			int iStart, iEnd, iStep;

			// Moving up, the selected indices are processed from the top down, and moving down
			// from the bottom up. Each item then swaps with a neighbour that has not moved yet.
			// Example moving up with selection [2,3]: item 2 goes to 1, then item 3 goes to 2,
			// which leaves the selection at [1,2].
			if (cellUnits < 0)
			{

				if (iSel[0] <= Math.abs(cellUnits) - 1)
				{
					return;
				}
				iStart = 0;
				iEnd = iSel.length;
				iStep = 1;
			}
			else
			{

				// With a step of 1 and 5 items, the move stops if the last selected index is 4 or
				// more.
				if (iSel[iSel.length - 1] >= columnList.getItemCount() - cellUnits)
				{
					return;
				}
				iStart = (iSel.length - 1);
				iEnd = -1;
				iStep = -1;
			}

			for (int idx = iStart; idx != iEnd; idx += iStep)
			{

				ColumnEntry next
					= (ColumnEntry) columnList.getModel().
					elementAt(iSel[idx]);

				columnList.removeItemAt(iSel[idx]);
				iSel[idx] += cellUnits; // apply the up/down movement.
				columnList.getModel().
					insertElementAt(next, iSel[idx]);
			}
			// The selection is set to the shifted indices, so the same items stay selected after
			// the move.
			columnList.setSelectedIndices(iSel);

			// ensure item is available:
			columnList.getList().ensureIndexIsVisible
				( (cellUnits < 0) ? iSel[0] : iSel[iSel.length - 1]);
		}
	}

	/**
	 * order[k] holds the original index of the column now at table position k. When list position
	 * i does not match, the wanted column is found in the table, moved to i, and recorded in
	 * order, and then the scan starts again at 0. Example with list [2,0,1]: column 2 moves to
	 * position 0, order becomes [2,0,1], and the next pass finds every position matching.
	 */
	protected void applyValues()throws Throwable
	{
		int size = columnList.getModel().size();
		int[] newororder = new int[size];
		for (int i = 0; i < size; ++i)
		{
			newororder[i] = i;
		}

		int i = 0;
		while (i < size)
		{
			ColumnEntry column = (ColumnEntry) columnList.getModel().elementAt(i);
			int idx = column.getIndex();
			if (newororder[i] != idx)
			{
				idx = indexOfValue(newororder, idx);
				queryDef.getDiagramSelection().moveColumn(idx, i);
				moveInOrder(newororder, i, column.getIndex());
				i= 0;
				continue;
			}
			i++;
		}

	}

	private int indexOfValue(int[] source, int value)
	{
		for (int i = 0; i < source.length; ++i)
		{
			if (source[i] == value)
			{
				return i;
			}
		}
		return 0;
	}

	/**
	 * Takes value out of its position in source and puts it at index to, shifting the entries
	 * between one place toward the end. Example: [0,1,2] with to=0 and value=2 gives [2,0,1]. It
	 * does nothing when to is the last index or already holds value.
	 */
	private void moveInOrder(int[] source, int to, int value)
	{
		if (to >= source.length - 1)
		{
			return;
		}

		int from = 0;
		while (source[from] != value && from < source.length)
		{
			++from;
		}

		if (to == from)
		{
			return;
		}

		for (int i = from; i > to; --i)
		{
			source[i] = source[i - 1];
		}

		source[to] = value;
	}
}
