package com.f1j.data.query;

import com.f1j.spreadsheet.BinaryReader;
import com.f1j.spreadsheet.DataWriter;
import com.calnodor.util.CopyInfo;
import com.calnodor.util.F1Exception;
import com.calnodor.util.Obj;

/**
 *
 * This class is used to specify a sort column, sort order, and group flag on cell query values.
 *
 */
public class JdbcQuerySort extends Obj{

	// ~ Instance data.................................................................................

    	private QueryContext queryState;
	private String columnName;
	/**
	 * Defaults to 1, which isAscending treats as ascending; 2 is descending.
	 */
	private int sortOrder = 1;
	private boolean grouped;
	private int columnIndex;

	// ~ Public methods................................................................................

	/**
	 * Returns the label of the column to sort on.
	 */
	public String getColumn(){
            // The label is looked up through the query state each call, so it is null when the
            // stored column name no longer resolves there.
            QueryColumn c = findColumn();
            if( c== null ){
                return null;
            }
            
            return c.getLabel();
	}


	/**
	 * Returns the index value of the sort column.
	 */
	public int getColumnIndex(){
		return columnIndex;
	}

	/** Gets the column associated with this sort */

   public QueryColumn findColumn(){
       return queryState.findCriteria( columnName );
    }
	/**
	 * Returns the internal column name used to sort on.
	 */
	public String getColumnName(){
	    return columnName;
	}


	/**
	 * Returns the sort order.
	 */
	public int getSortOrder(){
		return sortOrder;
	}


	/**
	 * Returns true if the column is sorted ascending.
	 */
	public boolean isAscending(){
		return sortOrder == 1;
	}


	/**
	 * Returns true if the column is sorted descending.
	 */
	public boolean isDescending(){
		return sortOrder == 2;
	}


	/**
	 * Returns true if the column is grouped.
	 */
	public boolean isGrouped(){
		return grouped;
	}


	public void setQueryState(QueryContext queryBase){
		queryState = queryBase;
	}

	JdbcQuerySort(QueryContext queryBase, String columnName, int columnIndex, int sortType, boolean group){
		this.queryState = queryBase;
		this.columnName = columnName;
            	// Passes the value through unchanged, so any int is kept as the sort order.
            	this.sortOrder      = checkSortType(sortType);
		this.grouped	= group;		
		this.columnIndex	= columnIndex;
	}

	JdbcQuerySort(BinaryReader in, QueryContext queryBase) throws Exception{
		queryState 		= queryBase;
		// The stream holds a column position in the query state, not a name; it is turned back
		// into a qualified name here, so the state must already hold its columns before this runs.
		this.columnName = queryState.getCriteria(in.readInt()).getFieldName();
		this.columnIndex	= in.readInt();
		this.sortOrder 	= checkSortType(in.readInt());
		this.grouped 	= in.readInt() != 0;
	}

    	void write(DataWriter out) throws Exception{
        // Written as the column's position in the query state, matching how the reading
        // constructor resolves it.
        out.writeInt(queryState.indexOfCriteria(findColumn()));
		out.writeInt(this.columnIndex);
        out.writeInt(sortOrder);
		// Grouped is stored as an int, 1 or 0; reading treats any nonzero value as true.
		out.writeInt( grouped ? 1 : 0 );
	}


	// ~ Private methods...............................................................................
    	private int checkSortType(int sortOrder){
            return sortOrder;
    	}


	public String toString(){
		return super.toString();
	}


	/**
	 * 	This method returns an independent clone of this object.
	 */
    	 public Obj clone(CopyInfo info) throws F1Exception {
         	// Built through the constructor rather than copy(), with the same field values.
         	JdbcQuerySort sort = new JdbcQuerySort(queryState, 
                                                        columnName, 
                                                        columnIndex, 
                                                        sortOrder, 
                                                        grouped );
        
         	return sort;
     	}


	/**
	 * 	This method sets this object's attributes to another object's attributes.
	 */
    	 public void copy(Obj obj, CopyInfo info) throws F1Exception {
        
         	JdbcQuerySort sort = (JdbcQuerySort) obj;

		queryState      = sort.queryState;
		columnName  	= sort.columnName;
		columnIndex		= sort.columnIndex;
		sortOrder       = checkSortType(sort.sortOrder);
		grouped		= sort.grouped;
	}
}
