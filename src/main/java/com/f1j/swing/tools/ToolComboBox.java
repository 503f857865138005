/*
 * A toolbar combo box that reports user choices to an ActionHandler as handleCommand(actionCode,
 * 0, this) while muting events caused by its own programmatic changes. suppressDepth is a nesting
 * counter: addItem, addItems, setSorting, setComparator and selectIndex raise it around their
 * work, and actionPerformed forwards nothing unless it is 0. When sorting is on, items must be
 * Strings and are placed by the comparator chosen through setSorting.
 */
package com.f1j.swing.tools;

import com.calnodor.util.Group;
import com.calnodor.util.Locale;
import com.calnodor.util.StringComparator;
import com.calnodor.util.TextBuffer;

import java.awt.Dimension;
import java.awt.event.ActionEvent;

import javax.swing.JComboBox;

public class ToolComboBox
	extends JComboBox
	{
	//	FIELDS

	public ActionHandler 	listener;		// $JL-SER$
	public int 			actionCode;

	private boolean 		ignoreCase;
	private boolean 		sorted;
	private TextBuffer 	newItemKey;
	private TextBuffer 	itemKey;
	private StringComparator	comparator;
	/**
	 * Counts open suppress sections; enter and exit calls must balance, because any leftover
	 * positive value silences the handler.
	 */
	protected int 		suppressDepth = 0;
	private Object 		lastItem = null;

	public int enterSuppress()
		{
		return ++suppressDepth;
		}

	public int exitSuppress()
		{
		return --suppressDepth;
		}

	//	CONSTRUCTOR

	public ToolComboBox(ActionHandler listener, int actionCode, String toolTip)
		{
		super();
		this.listener 	= listener;
		this.actionCode = actionCode;
		this.ignoreCase = true;
		this.newItemKey = new TextBuffer();
		this.itemKey 	= new TextBuffer();
		setToolTipText(toolTip);
		addActionListener(this);
		}

	public void actionPerformed(ActionEvent evt)
		{
		if (listener != null && suppressDepth == 0)
			{
			// For an event not raised by the combo itself, an editor item equal to the last one
			// seen is dropped; the combo's own events always pass.
			if (evt.getSource() != this)
				{
				Object item = getEditor().getItem();

				if (lastItem != null && (lastItem == item || lastItem.equals(item)) )
					return;

				lastItem = item;
				}

			listener.handleCommand(actionCode, 0, this);
			}
		}

	public String getEditorText()
		{
		Object item = getEditor().getItem();

		if (!(item instanceof String) )
			return null;

		String text = (String) item;
		// An empty editor string is reported as null, the same as a non-String item.
		return (text.length() < 1) ? null : text;
		}

	public Dimension getPreferredSize()
		{
		return isVisible()
					? super.getPreferredSize()
					: new Dimension(0, 0);
		}

    public int indexOfItem(Object anObject)
    	{
        if (anObject != null)
        	{
            for (int i = 0, c = getItemCount(); i < c; i++)
            	{
                // Matches by equals rather than identity; a null argument yields -1.
                if ( anObject.equals(getItemAt(i)) )
                    return i;
                }
        	}

		return -1;
    	}

	public void addItem(Object item)
		{
		this.suppressDepth++;

		if (sorted)
			insertSorted((String) item);
		else
			super.addItem(item);

		this.suppressDepth--;
		}

	public void addItems(Object[] items)
		{
		this.suppressDepth++;

		if (items != null && items.length > 0)
			{
			for (int i = 0; i < items.length; i++)
				addItem(items[i]);
			}

		this.suppressDepth--;
		}

	private void insertSorted(String item)
		{
		newItemKey.assignString(item);

		int size = getItemCount();

		for (int i = 0; i < size; i++)
			{
			itemKey.assignString((String) getItemAt(i));

			// Inserts before the first existing item that sorts strictly after the new one, so
			// equal items keep arrival order. Example: with apple and cherry present, banana
			// compares greater than apple and less than cherry, landing at index 1.
			if (comparator.compare(newItemKey.chars, newItemKey.length, itemKey.chars, itemKey.length, ignoreCase) < 0)
				{
				insertItemAt(item, i);
				return;
				}
			}

		super.addItem(item);
		}

	public void setSorting(boolean sort, boolean ignoreCase, Group locale)
		{
		this.suppressDepth++;

		this.sorted = sort;

		setComparator(ignoreCase, locale);

		this.suppressDepth--;
		}

	public void setComparator(boolean ignoreCase, Group locale)
		{
		this.suppressDepth++;

		this.comparator = Locale.getStringComparator(locale);
		this.ignoreCase = ignoreCase;

		this.suppressDepth--;
		}

	public void selectIndex(int index)		// don't trigger actionListener
		{
		enterSuppress();
		setSelectedIndex(index);
		exitSuppress();
		}
	}
