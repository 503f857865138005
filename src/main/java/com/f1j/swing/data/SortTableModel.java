package com.f1j.swing.data;

/**
 * Table model of the sort grid in the sort panel.
 */
public class SortTableModel extends ParameterTableModel
{
	private final SortPanel owner;
	private String          blankValue;

	public SortTableModel( SortPanel ownerPanel, String[] columnNames )
	{
		super(columnNames);
		owner = ownerPanel;
	}

	public SortTableModel( SortPanel ownerPanel, String[] columnNames, String blankValue )
	{
		this( ownerPanel, columnNames );
		this.blankValue = blankValue;
	}

	/**
	 * A row is blank when its column cell is null or equals blankValue, ignoring case.
	 */
	private boolean isBlankRow( int nRow )
	{
		String s = ((CellValue)getValueAt( nRow, 0 )).getValue();
		return ( s == null || s.length() < 0 || s.equalsIgnoreCase(blankValue) );
	}

	// Make grid cells editing
	public boolean isCellEditable( int nRow, int nCol )
	{
		// A column can be picked only in the first row or under a filled row, which keeps entries
		// contiguous. Order and group need a column chosen in the same row.
		switch( nCol ) {
		case 0:
			if( nRow == 0 ) return true;
			else return !isBlankRow(nRow-1);
		case 1: return !isBlankRow( nRow );
		case 2: return !isBlankRow( nRow );
		}
		return super.isCellEditable( nRow, nCol );
	}

	public void setValueAt( Object aValue, int nRow, int nCol )
	{
		switch( nCol ) {
		case 0:
			CellValue cv = (CellValue)getValueAt( nRow, nCol );
			cv.setValue( aValue );
			// Move all bottom cells up, if current value is blank
			if( blankValue.equalsIgnoreCase( cv.getValue() ) ) {
				for( int r = nRow+1; r < getRowCount(); r++ ) {
					CellValue cvBottom = (CellValue)getValueAt( r, 0 );
					cv.setValue( cvBottom.getValue() );
					cv = cvBottom;
					// Move bottom order
					((CellValue)getValueAt( r-1, 1 )).setValue( ((CellValue)getValueAt( r, 1 )).getValue() );
					// Move bottom group
					super.setValueAt( new Boolean(((Boolean)getValueAt( r, 2 )).booleanValue()), r-1, 2 );
					// Stop processing when a blank cell has been moved up.
					if( blankValue.equalsIgnoreCase( cvBottom.getValue() ) ) break;
				}
				cv.setValue( blankValue );
			}
			fireTableRowsUpdated( nRow, nRow );
			break;
		case 1:
			cv = (CellValue)getValueAt( nRow, nCol );
			cv.setValue( aValue );
			fireTableRowsUpdated( nRow, nRow );
			break;
		default:
			super.setValueAt( aValue, nRow, nCol );
		} // switch
	}
}
