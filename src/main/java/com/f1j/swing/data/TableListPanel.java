/*
 * A panel that holds a bordered, sorted list of items for AddTableDialog, which receives the
 * list's mouse events. setItems replaces the contents, and getSelectedItems returns the chosen
 * values.
 */
package com.f1j.swing.data;

import com.f1j.swing.tools.SortedListPane;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.border.BevelBorder;

class TableListPanel extends JPanel 
{
	SortedListPane columnList;
	TableListPanel(AddTableDialog dialog)
	{
		columnList = new SortedListPane();
        
		columnList.setBorder(BorderFactory.createCompoundBorder(
			BorderFactory.createEmptyBorder(6,6,7,7),
			BorderFactory.createBevelBorder(BevelBorder.LOWERED)));
            
		columnList.getList().addMouseListener(dialog);
            
		setLayout(new BorderLayout());
		
		setPreferredSize(new Dimension(256,128));
		
		add(columnList, BorderLayout.CENTER);
	}

	/**
	 * Clears the list, then adds the vector's elements in index order.
	 */
	public void setItems(Vector items)
	{
		columnList.getModel().clear();
		for (int i = 0; i < items.size(); ++i)
		{          	
			columnList.getModel().addElement(items.elementAt(i));
		}    
	}

	public Object [] getSelectedItems()
	{
		return columnList.getList().getSelectedValues();
	}
}
