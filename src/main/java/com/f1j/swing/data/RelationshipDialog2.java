/*
 * The shared base for the relationship dialogs. It shows a left and a right table combo box, and
 * choosing a table fills the column combo box below it with that table's columns. On OK it refuses
 * a join of a table with itself, and asks for confirmation when the two columns have different SQL
 * types. Subclasses build the relationship in applyValues, using the protected boxes and
 * queryInfo.
 */
package com.f1j.swing.data;

import com.f1j.data.query.JdbcQueryColumn;
import com.f1j.data.query.JdbcQueryTable;
import com.f1j.data.query.QueryContext;
import com.f1j.swing.JBook;
import com.f1j.swing.MessageBox;
import com.f1j.swing.ss.Dialog;
import com.calnodor.util.F1Exception;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;

class RelationshipDialog2
	extends Dialog
	implements ItemListener
{
	protected QueryEditorPanel queryDef;
	protected QueryContext queryInfo;
	
	protected JComboBox leftTableBox,
	 					leftColumnBox,
	 					rightTableBox,
	 					rightColumnBox;
	
	protected JBook book2;

	RelationshipDialog2(JBook book, 
						  QueryEditorPanel queryDef,
						  int controlInfoId)
		throws F1Exception
	{
		super(queryDef, book, true, controlInfoId);
		
		this.queryDef = queryDef;
		queryInfo = queryDef.getQueryModel();
		book2 =book;
	}

	// callbacks $--
	
	public void actionPerformed(ActionEvent ae) 
	{
		// Only OK is checked here; every other event goes to the base dialog. The dialog is
		// submitted directly when the types match, and after confirmation when they differ.
		if (ae.getSource() == okButton)
		{
			JdbcQueryTable rTable = (JdbcQueryTable) rightTableBox.getSelectedItem(),
			lTable = (JdbcQueryTable) leftTableBox.getSelectedItem(); 
			
			JdbcQueryColumn rColumn = (JdbcQueryColumn) rightColumnBox.getSelectedItem(), 
			lColumn = (JdbcQueryColumn) leftColumnBox.getSelectedItem();
				
			if (rTable == lTable)
			{
				MessageBox.showMessageDialog(this,
					getString(191),
					book2.getApplicationName(),0);
			}
			else if (rColumn.getSqlType() != lColumn.getSqlType())
			{
				// The dialog is submitted only when the confirm dialog returns 0; any other answer
				// leaves it open.
				if (MessageBox.showConfirmDialog(this,
		       		getString(228),
                    book2.getApplicationName(),
		       		0,
                    2) == 0)
					
					{
						submit();
					}
			}
			else
			{
				submit();
			}
	    }
	    else
	    {
	        super.actionPerformed(ae);
	    }
	}

	/**
	 * Initializes all controls. Derived classes should fix up model and event listeners here.
	 */
	protected void initControls()
	{   
		super.initControls();

		// initialize controls--
		leftTableBox = getComboBox(249);
		leftColumnBox = getComboBox(251);
		rightTableBox = getComboBox(253);
		rightColumnBox = getComboBox(255);    

		// The column boxes hold JdbcQueryColumn objects, so the renderer is needed to show their
		// display names.
		leftColumnBox.setRenderer(new ColumnCellRenderer());
		rightColumnBox.setRenderer(new ColumnCellRenderer());

		leftTableBox.addItemListener(this);
		rightTableBox.addItemListener(this);

		// Both table boxes get every table type from the query model, each in its own combo model.
		leftTableBox.setModel(new DefaultComboBoxModel(queryDef.getQueryModel().getTablesByType(true,true,true,true)));
		rightTableBox.setModel(new DefaultComboBoxModel(queryDef.getQueryModel().getTablesByType(true,true,true,true)));

		// The blank placeholder gives the left column box its width when pack lays out the dialog.
		leftColumnBox.addItem("                           ");

		pack();

		// use fixed column-combo dimensions
		Rectangle r = leftColumnBox.getBounds();
		leftColumnBox.setPreferredSize(new Dimension(r.width, r.height));
		rightColumnBox.setPreferredSize(new Dimension(r.width, r.height));

		// The real columns replace the placeholder for the initially selected tables.
		refreshColumns(leftTableBox, leftColumnBox);
		refreshColumns(rightTableBox, rightColumnBox);
	}

	public void itemStateChanged(ItemEvent e) 
	{    
		if (e.getSource() == leftTableBox)
			refreshColumns(leftTableBox, leftColumnBox);
		else if (e.getSource() == rightTableBox)
			refreshColumns(rightTableBox, rightColumnBox);
	}

	//--impl----------------------------------------------------------------------------------------

	protected void refreshColumns(JComboBox tableBox, JComboBox columnBox)
	{
		// A table must be selected here; the column model is always rebuilt from that table's
		// column vector.
		JdbcQueryTable table = (JdbcQueryTable) tableBox.getSelectedItem();

		columnBox.setModel(new DefaultComboBoxModel(table.getColumnVector(false)));
	}

}
