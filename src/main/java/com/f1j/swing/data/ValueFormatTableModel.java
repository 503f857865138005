/*
 * Table model for the value conversion grid: column 1 is always editable, column 2 only while
 * column 1 is not the blank value, and other columns never are.
 */
package com.f1j.swing.data;

/**
 * Table model of the value conversion grid.
 */
public class ValueFormatTableModel extends ParameterTableModel
{
	private final ValueFormatPanel owner;
	private String              blankValue;

	public ValueFormatTableModel( ValueFormatPanel ownerPanel, String[] columnNames )
	{
		super(columnNames);
		owner = ownerPanel;
	}

	public ValueFormatTableModel( ValueFormatPanel ownerPanel, String[] columnNames, String blankValue )
	{
		this( ownerPanel, columnNames );
		this.blankValue = blankValue;
	}

	// Make grid cells editing
	public boolean isCellEditable( int nRow, int nCol )
	{
		String s;
		switch( nCol ) {
		case 1: return true;
		case 2:
			s = ((CellValue)getValueAt( nRow, 1 )).getValue();
			// A null, empty or blank conversion, compared case-insensitively, locks the format
			// cell.
			return (s != null && s.length() > 0 && !s.equalsIgnoreCase(blankValue));
		default: return false;
		}
	}

	public void setValueAt( Object aValue, int nRow, int nCol )
	{
		switch( nCol ) {
		case 1:
			setCellValue( nRow, nCol, aValue );
			fireTableRowsUpdated( nRow, nRow );
			break;
		case 2:
			setCellValue( nRow, nCol, aValue );
			fireTableRowsUpdated( nRow, nRow );
			break;
		default:
			super.setValueAt( aValue, nRow, nCol );
		} // switch
		// Choosing the blank conversion clears the format cell through a nested call on column 2,
		// which cannot recurse further because only column 1 triggers it.
		if( nCol == 1 && blankValue.equalsIgnoreCase( (String)aValue ) ) {
			setValueAt( "", nRow, 2 ); // erase format
		}
	}
}
