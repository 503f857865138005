/*
 * Edits one existing relationship between two query columns, using the table and column combo
 * boxes from RelationshipDialog2 plus radio buttons for inner, left or right join. When the dialog
 * shows, the relationship's columns and join type are loaded into the controls. The select button
 * opens a JoinDialog, and any relationship it creates becomes the one being edited. On apply, the
 * old relationship is removed from the query and a new one is added from the current selections.
 */
package com.f1j.swing.data;

import com.f1j.data.query.JdbcQueryColumn;
import com.f1j.data.query.JdbcQueryRelationship;
import com.f1j.swing.JBook;
import com.calnodor.util.F1Exception;

import java.awt.event.ActionEvent;

import javax.swing.JButton;
import javax.swing.JRadioButton;

class RelationshipDialog
	extends RelationshipDialog2
{
	// inputs--
	private JdbcQueryRelationship relationship = null;

	// constructor--

	RelationshipDialog (JBook book,
						  QueryEditorPanel queryDef,
						  JdbcQueryRelationship relationship)
		throws F1Exception
	{
		super(book, queryDef, 192);
		this.relationship = relationship;
	}

	// callbacks ~--

	public void notifyChildActive()
	{

		// The table is selected before the column because the table box's item listener reloads
		// the column box; selecting the column first would be undone by that reload. A column that
		// is not found leaves its side unchanged.
		JdbcQueryColumn lcolumn = super.queryInfo.getColumn(relationship.getLeftColumn());

		JdbcQueryColumn rcolumn = super.queryInfo.getColumn(relationship.getRightColumn());

		if (lcolumn != null)
		{
			super.leftTableBox.setSelectedItem(lcolumn.getTable());
			super.leftColumnBox.setSelectedItem(lcolumn);
		}

		if (rcolumn != null)
		{
			super.rightTableBox.setSelectedItem(rcolumn.getTable());
			this.rightColumnBox.setSelectedItem(rcolumn);
		}

		// Type 1 selects left join and type 2 selects right join. Any other type leaves the
		// inner-join default set in initControls.
		if (relationship.getType() == 1)
		{
			leftJoinRadio.setSelected(true);
		}
		else if (relationship.getType() == 2)
		{
			rightJoinRadio.setSelected(true);
		}
	}

	// actions--

	public void actionPerformed(ActionEvent e) 
	{    
		if (e.getSource() == selectButton)
		{

			// If the join dialog cannot be constructed, the F1Exception is caught and nothing
			// changes. The dialog is shown modally, so its result can be read right after
			// setVisible returns.
			try
			{
				JoinDialog dialog = new JoinDialog(book2, queryDef);
				dialog.setVisible(true);
				if (dialog.relationship != null)
				{
					relationship = dialog.relationship;
					notifyChildActive();
				}
			}
			catch(F1Exception e1)
					{
					}
		}
		else
		{
			super.actionPerformed(e);
		}
	}

	/**
	 * Initializes all controls. Derived classes should fix up model and event listeners here.
	 */
	protected void initControls()
	{	
		super.initControls();
		
		innerJoinRadio = getRadioButton(257);
		leftJoinRadio = getRadioButton(259);
		rightJoinRadio = getRadioButton(261);
		
		// Inner join is selected first so it applies unless the loaded relationship says
		// otherwise.
		innerJoinRadio.setSelected(true);
		
		selectButton = getButton(263);

		if (relationship != null)
		{
			notifyChildActive();
		}
	}

	//--impl----------------------------------------------------------------------------------------
	
	/**
	 * Replaces the edited relationship with one built from the current selections.
	 */
	protected void applyValues()
	{
    	// Applying replaces the relationship rather than editing it: the old one is removed, then
    	// a new one is added with type 0 for inner, 1 for left or 2 for right.
    	super.queryInfo.removeRelationship(relationship);
    	
    	int type = 0;
    	
    	if (leftJoinRadio.isSelected())
    		type = 1;
    	else if (rightJoinRadio.isSelected())
    		type = 2;
    	
    	String lName, rName;

		lName = ((JdbcQueryColumn) super.leftColumnBox.getSelectedItem()).getAbsoluteName();
		rName = ((JdbcQueryColumn) super.rightColumnBox.getSelectedItem()).getAbsoluteName();

        super.queryInfo.addRelationship(type, lName, rName, 0);		
	}
	
	// controls--
	
	private JRadioButton innerJoinRadio, leftJoinRadio, rightJoinRadio;
	private JButton selectButton;
}
