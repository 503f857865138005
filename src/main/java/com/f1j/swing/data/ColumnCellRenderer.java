/*
 * Shows each JdbcQueryColumn in a list or combo box by its display name, and hands every other
 * value to the default list renderer unchanged; RelationshipDialog2 puts it on both of its column
 * combo boxes.
 */
package com.f1j.swing.data;

import com.f1j.data.query.JdbcQueryColumn;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

class ColumnCellRenderer extends DefaultListCellRenderer 
{       
	public Component getListCellRendererComponent(
		JList list,
		Object value,
		int index,
		boolean isSelected,
		boolean cellHasFocus)     
		{
				if (value != null && value instanceof JdbcQueryColumn)
			{
				JdbcQueryColumn columnInfo = (JdbcQueryColumn) value;
            
				return super.getListCellRendererComponent(
					list, 
					columnInfo.getDisplayName(),
					index, 
					isSelected, 
					cellHasFocus);
			}
			else
        	{
				return super.getListCellRendererComponent(
					list, 
					value,
					index, 
					isSelected, 
					cellHasFocus);
			}
		}
}
