/*
 * Sort grid whose first column offers only the data columns that no other row has chosen yet, and
 * whose second column offers the given sort-order choices.
 */
package com.f1j.swing.data;

import com.f1j.swing.tools.CharReplacingCellRenderer;
import com.f1j.swing.tools.CharReplacingListRenderer;

import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

/**
 * Sort grid table of the sort panel.
 */
public class SortTable extends EditableTable
{
	/**
	 * Panel that supplies the per-row choices for the column combo.
	 */
	private final SortPanel          owner;
	/**
	 * Single combo editor shared by every row of column 0; its items are replaced each time a cell
	 * is edited.
	 */
	private TypeComboEditor          columnCombo;
	private CharReplacingCellRenderer renderer;

	/**
	 * The first panel answers the per-row choices, while the second is passed to both created
	 * editors.
	 */
	public SortTable( final SortPanel ownerPanel, SortPanel panel, SortTableModel stm, String[] comboChoices )
	{
		super( stm, true );
		owner = ownerPanel;

		// The renderer and the combo list use the same character pair, so cells and dropdown
		// entries display names alike.
		renderer = new CharReplacingCellRenderer( (char)0x21, (char)0x2e );
		// Created with no choices because getCellEditor fills them for each row.
		columnCombo = EditableTable.createEditor( null, false, panel );
		columnCombo.setRenderer( new CharReplacingListRenderer( (char)0x21, (char)0x2e ) );
		setColumnEditor( columnCombo, 0 );
		setColumnEditor( EditableTable.createEditor( comboChoices, false, panel ), 1 );
	}

	public TableCellRenderer getCellRenderer( int nRow, int nCol )
	{
		if( nCol == 0 ) return renderer;
		else return super.getCellRenderer( nRow, nCol );
	}

	// Adjust first column available editor choices
	public TableCellEditor getCellEditor( int nRow, int nCol )
	{
		if( nCol == 0 ) {
			// Refilled on every edit so the choices for row n exclude the columns already picked
			// in other rows.
			columnCombo.removeAllItems();
			String[] cols = owner.getChoicesForRow( nRow );
			if( cols != null ) {
				for( int i = 0; i < cols.length; i++ ) {
					columnCombo.addItem( cols[i] );
				}
			}
		}
		return super.getCellEditor( nRow, nCol );
	}
}
