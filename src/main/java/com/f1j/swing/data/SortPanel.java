package com.f1j.swing.data;

import com.f1j.data.query.DatabaseQuery;
import com.f1j.data.query.JdbcQuerySort;
import com.f1j.data.query.QueryContext;
import com.f1j.swing.tools.DialogBuilder;
import com.f1j.swing.tools.WizardState;
import com.calnodor.util.ControlInfo;
import com.calnodor.util.StringList;

import java.awt.FontMetrics;

import javax.swing.JComponent;
import javax.swing.JScrollPane;

/**
 * Query wizard panel to define the sort order of data returned by the query.
 */
class SortPanel extends BaseParamControl
{
	private JScrollPane  scrollPane   = null;
	private SortTable    table        = null;
	private SortTableModel model;
	private String[]     orderNames;
	private String[]     columnNames;

	SortPanel( ControlContext cx )
	{
		super( cx, 791, 794, 795 );
	}

	/**
	 * Caches one name per query criterion, in criterion order. positionCursor clears the cache on
	 * first open so it is rebuilt from the current criteria.
	 */
	private String[] getColumnNames()
	{
		if( columnNames == null ) {
			// Fill the table with the data column names.
			QueryContext q = getQueryState();
			// With zero criteria the array is empty, so the grid gets no rows and nothing can be
			// sorted.
			columnNames = new String[q.getCriteriaCount()];
			for( int i = 0; i < columnNames.length; i++ ) {
				columnNames[i] = q.getCriteria(i).getName();
			}
		}
		return columnNames;
	}

	/**
	 * Create the sort order grid.
	 */
	public JComponent createCustomControl( ControlInfo ci )
	{
		switch( ci.id ) {
		case 684: // grid
			orderNames = DialogBuilder.splitItems(getString(792));
			String[] columns = DialogBuilder.splitItems(getString(793));
			model = new SortTableModel(this, columns, " ");
			table = new SortTable(this, this, model, orderNames);
			int nRowHeight = getButtonHeight();
			table.setRowHeight(nRowHeight);
			FontMetrics fm = table.getFontMetrics( table.getFont() );
			// Each fixed column is as wide as its header text plus 10 pixels of padding.
			table.setColumnMinWidth( 0, fm.stringWidth(columns[0])+10 ); // data column
			int nMaxWidth = fm.stringWidth(columns[1])+10;
			table.setColumnMinWidth( 1, nMaxWidth ); // asc/desc column
			for( int i = 0; i < orderNames.length; i++ ) {
				// Choice cells add one row height to the text width. For example, a 40-pixel order
				// name with 20-pixel rows needs 70 pixels.
				int nWidth = fm.stringWidth( orderNames[i] ) + nRowHeight + 10;
				if( nWidth > nMaxWidth ) nMaxWidth = nWidth;
			}
			// Preferred and maximum width are both the widest entry, so the order column does not
			// grow when the dialog widens.
			table.setColumnPrefWidth( 1, nMaxWidth );
			table.setColumnMaxWidth( 1, nMaxWidth );
			nMaxWidth = fm.stringWidth(columns[2])+10;
			table.setColumnMinWidth( 2, nMaxWidth ); // group column
			table.setColumnPrefWidth( 2, nMaxWidth );
			table.setColumnMaxWidth( 2, nMaxWidth );
			scrollPane = new JScrollPane( table );
			table.attachTo( scrollPane );
			table.finishLayout();
			return scrollPane;
		default:
			return super.createCustomControl( ci );
		}
	}

	/**
	 * Load the current sorts of the query into the grid.
	 */
	protected void positionCursor( WizardState wstate ) throws Throwable
	{
		super.positionCursor( wstate );
		// The grid is rebuilt only on first open, so edits survive moving back and forth.
		if( isFirstOpen() ) {
			model.clearRows();
			columnNames = null;
			String[] cols = getColumnNames();
			QueryContext q = getQueryState();
			int nSorts = q.getSortCount();
			Object[] rowData = new Object[model.getColumnCount()];
			for( int i = 0; i < nSorts; i++ ) {
				JdbcQuerySort sort = q.getSort( i );
				rowData[0] = new CellValue( cols, sort.getColumn() );
				// Index 0 is used when a sort is neither ascending nor descending, 1 for ascending
				// and 2 for descending. canAdvance maps the text back to these same indexes.
				String sOrder = orderNames[0];
				if( sort.isAscending() ) {
					sOrder = orderNames[1];
				}
				else if( sort.isDescending() ) {
					sOrder = orderNames[2];
				}
				rowData[1] = new CellValue( orderNames, sOrder );
				rowData[2] = new Boolean( sort.isGrouped() );
				model.addRow( rowData );
			}
			// Fill the remaining rows with blank entries
			for( int i = nSorts; i < cols.length; i++ ) {
				rowData[0] = new CellValue( cols, " " );
				rowData[1] = new CellValue( orderNames, orderNames[1] );
				rowData[2] = new Boolean( false );
				model.addRow( rowData );
			}
			table.finishLayout();
		}
	}

	protected void onFinish()
	{
		table.editCellAt( 0, 0 );
	}

	/**
	 * Null, empty and all-whitespace text count as blank, which covers the " " placeholder the
	 * grid uses for an empty row.
	 */
	public static boolean isBlank(String s)
	{
		if( s == null ) return true;
		s = s.trim();
		return s.length() < 1 || s.equalsIgnoreCase(" ");
	}

	// Move to next panel.
	protected boolean canAdvance() throws Throwable
	{
		QueryContext q = getQueryState();
		// Sorts are rebuilt from the grid on every advance, so the old ones are removed first.
		q.clearSorts();

		boolean bGroupEnabled = false;
		String[] columnNames = getColumnNames();

		for( int i = 0; i < columnNames.length; i++ ) {
			// Get first column value (data field)
			String s = ((CellValue)model.getValueAt( i, 0 )).getValue();
			// Rows after the first blank one are ignored. SortTableModel keeps filled rows packed
			// at the top.
			if( isBlank(s) ) break;
			// Get second column value (order descending/ascending text)
			String sOrder = ((CellValue)model.getValueAt( i, 1 )).getValue();
			// Index column order (by description) according to orderNames array
			int nOrder = 0;
			// Starts at 1 and stops at the first match. Text that matches nothing stays 0, the
			// neither-ascending-nor-descending index.
			for( int j = 1; nOrder == 0 && j < orderNames.length; j++ ) {
				if( sOrder.equals(orderNames[j]) ) {
					nOrder = j;
				}
			}

			// Read the "group by" third column, boolean
			boolean bAggregate = ((Boolean)model.getValueAt( i, 2 )).booleanValue();
			// Add the saved parameters to the query context
			q.addSort( q.findCriteria(s).getName(), -1,
			           nOrder, bAggregate );
			// Set local group marker
			if( bAggregate && !bGroupEnabled ) bGroupEnabled = true;
		}

		// Apply the sorts to the query
		q.normalize();
		((DatabaseQuery)getModel().getQuery()).setQuery( q.getSql(), false );

		q.applyGrouping();

		getModel().refreshQuery();

		return super.canAdvance();
	}

	/**
	 * Offers a blank entry plus every column not chosen in another row. For example, with columns
	 * A, B, C and row 0 set to B, row 1 is offered " ", A, C. The scan stops at the first blank
	 * row because all later rows are blank too.
	 */
	public String[] getChoicesForRow( int nRow )
	{
		String[] cols = getColumnNames();
		int nSize = cols.length;
		StringList list = new StringList( cols, false, false, false );
		// Blank comes first so a row can be cleared, which shifts the rows below it up.
		list.insertAt( " ", 0 );

		// Go from 0 to end
		for( int i = 0; i < nSize; i++ ) if( i != nRow ) {
			String sValue = ((CellValue)model.getValueAt( i, 0 )).getValue();
			if( isBlank(sValue) ) { // all rest are blank
				return list.toArray2();
			}
			else list.remove(sValue);
		}

		return list.toArray2();
	}
}
