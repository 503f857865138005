/*
 * Table model whose first two columns are never editable, whose third and fourth columns always
 * are, and whose other columns follow the parent model.
 */
package com.f1j.swing.data;

class ColumnEditTableModel extends com.f1j.swing.data.ParameterTableModel
{
	public ColumnEditTableModel( String[] colNames )
	{
		super( colNames );
	}

	public boolean isCellEditable( int nRow, int nCol )
	{
		switch( nCol ) {
		case 0:
		case 1: return false;
		case 2: return true;
		case 3: return true;
		default: return super.isCellEditable( nRow, nCol );
		} // switch
	}
}
