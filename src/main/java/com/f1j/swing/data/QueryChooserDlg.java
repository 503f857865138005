/*
 * Lets the user choose the default query, all queries or one named query, and stores that choice
 * in the data manager preferences. loadValues fills the query names and restores the saved choice,
 * doApply records the choice and the chosen name, and the caller reads getChoice and
 * getSelectedName after the dialog is applied; choice stays -1 until then.
 */
package com.f1j.swing.data;

import com.f1j.data.DataQueryCollection;
import com.f1j.stdgui.Resources;
import com.f1j.swing.tools.Dialog;
import com.calnodor.util.StringList;

import java.awt.event.ActionEvent;

import javax.swing.JComboBox;
import javax.swing.JRadioButton;

//query chooser dialog
class QueryChooserDlg extends Dialog
{
	//controls
	private JRadioButton radioDefault;
	private JRadioButton radioAll;
	private JRadioButton radioNamed;
	private JComboBox queryBox;

	//result choice
	private int choice = -1;

	//for named query
	private DataQueryCollection queries;
	/**
	 * Set only when the named-query choice is applied; null otherwise.
	 */
	private String selectedName;

	//constructor
	QueryChooserDlg(DataManagerDlg dmd,
							  DataQueryCollection queries_)
	{
		super(dmd, dmd.getAdapter(), Resources.getResources(dmd.getResourceGroup()), true, 867, 867);
		queries = queries_;
	}

	//initialize controls
	protected void initControls()
	{
		super.initControls();
		radioDefault = getRadioButton(760);
		radioAll = getRadioButton(761);
		radioNamed = getRadioButton(762);
		queryBox = getComboBox(763);
	}

	//fill controls from the queries and the saved choice
	protected void loadValues()
	{
		radioDefault.setSelected(true);
		if (queries != null)
		{
			// With a null collection the query box stays empty, which later disables the named
			// choice.
			StringList sl = new StringList(queries.getNames(), false, false, true);
			sl.configure(true, false);
			int i;
			for(i = 0; i < sl.size(); ++i)
			{
				queryBox.addItem(sl.get(i));
			}
		}
		DataManagerPrefs dm = DataManagerDlg.getPrefs();
		int queriesRef = dm.getQueryChoice();
		// Saved value 0 selects default, 1 all, and 2 the named choice only when names exist, else
		// default; any other value keeps the default selection made above.
		switch(queriesRef)
		{
		case 0:
			radioDefault.setSelected(true);
			break;
		case 1:
			radioAll.setSelected(true);
			break;
		case 2:
			if (queryBox.getItemCount() > 0)
			{
				radioNamed.setSelected(true);
			}
			else
			{
				radioDefault.setSelected(true);
			}
			break;
		}
		// The named radio is usable only when names exist, and the box only when that radio is
		// also selected.
		radioNamed.setEnabled(queryBox.getItemCount() > 0);
		queryBox.setEnabled(queryBox.getItemCount() > 0 && radioNamed.isEnabled() && radioNamed.isSelected());
	}

	//actually apply choice (override)
	protected void doApply() throws Throwable
	{
		// Cleared so a name from an earlier apply is not reported for another choice.
		selectedName = null;
		if (radioDefault.isSelected())
		{
			choice = 0;
		}
		else if (radioAll.isSelected())
		{
			choice = 1;
		}
		else if (radioNamed.isSelected())
		{
			choice = 2;
			selectedName = (String)queryBox.getSelectedItem();
		}
		DataManagerPrefs dm = DataManagerDlg.getPrefs();
		dm.setQueryChoice(choice);
	}

	public void actionPerformed(ActionEvent e)
	{
		if (e.getSource() == radioNamed)
		{
			// Selecting the named radio enables the query box; other radios change it only through
			// loadValues.
			queryBox.setEnabled(radioNamed.isEnabled() && radioNamed.isSelected());
		}
		super.actionPerformed(e);
	}

	//get choice
	int getChoice()
	{
		return choice;
	}

	//get name of selected query (if getChoice() == 2)
	String getSelectedName()
	{
		return selectedName;
	}
}
