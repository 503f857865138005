package com.f1j.data.query;

import com.f1j.spreadsheet.BinaryReader;
import com.f1j.spreadsheet.DataWriter;
import com.calnodor.util.CopyInfo;
import com.calnodor.util.F1Exception;
import com.calnodor.util.Obj;

/**
 *  Object that defines the type of relationship between two query tables.
 */
public class JdbcQueryRelationship extends Obj{

	/**
	 * 	Constant that defines the JOIN type of the query table relationship.
	 */	
	public static final int kInnerJoin 			= 0;
	
	/** 
	 * 	Constant that defines the JOIN type of the query table relationship.
	 */
	public static final int kLeftJoin			= 1;
	
	/**
	 * 	Constant that defines the JOIN type of the query table relationship.
	 */
	public static final int kRightJoin			= 2;

	/**
	 * 	Constant that defines the WHERE operator of the query table relationship.
	 */
	public static final int kEquals         	= 0;
	
	/**
	 * 	Constant that defines the WHERE operator of the query table relationship.
	 */
	public static final int kNotEquals      	= 1;
	
	/**
	 * 	Constant that defines the WHERE operator of the query table relationship.
	 */
	public static final int kGreaterThan    	= 2;
	
	/**
	 * 	Constant that defines the WHERE operator of the query table relationship.
	 */
	public static final int kGreaterThanEqual 	= 3;
	
	/**
	 * 	Constant that defines the WHERE operator of the query table relationship.
	 */
	public static final int kLessThan       	= 4;	
	
	/**
	 * 	Constant that defines the WHERE operator of the query table relationship.
	 */
	public static final int kLessThanEqual		= 5;

	/**
	 * The owning query state; clone hands it to the copy and copy() shares the same reference.
	 */
	private QueryContext queryState;
	private String 
		leftColumn, 
		rightColumn;
	private int type;
	private int operator;
	private boolean dirty = false;


	public String getLeftColumn(){
		return leftColumn;
	}

	public String getRightColumn(){
		return rightColumn;
	}

	public int getOperator(){
		return operator;
	}

	/**
	 * 	Returns one of the <code>K<i>Constant</i></code>
     *  values of this class that represent the type of relationship
	 *	between two tables. 
	 *  @return one of the class' constants.
	 */
	public int getType(){
		return type;
	}

	/*
	*************************************************************
	 *	Sets the name of the left column of
	 *  two joined tables.
	 */
	public void setLeftColumn( String name ){
		// Each setter routes through update with the other three current values, so one attribute
		// changes and the rest are written back unchanged.
		update(this.type, name, this.rightColumn, this.operator);
	}

	/*
	*************************************************************
	 *	Sets the name of the right column of
	 *  two joined tables.
	 */
	public void setRightColumn( String name ){
		update(this.type, this.leftColumn, name, this.operator);
	}

	/*
	*************************************************************
	 *	Sets the operator of two joined tables. A
	 *  <code>Where</code> or <code>Having</code> type operator
	 *  like <code>lessThan</code> for example.
	 */
	public void setOperator( int operator ){
		update(this.type, this.leftColumn, this.rightColumn, operator);
	}
	
	/*
	*************************************************************
	 *	Sets the type of relationship between two tables. 
     *  The type value can be one of this class
	 *	constant values.
	 */	
	public void setType(int type){
		update(type, this.leftColumn, this.rightColumn, this.operator);		
	}
	
	public void setQueryState(QueryContext queryBase){
		this.queryState = queryBase;		
	}
	
	/*
	*************************************************************
	 *	Creates a relationship bound to the given query state.
	 */
	JdbcQueryRelationship(QueryContext queryBase){
		queryState = queryBase;
	}

	/**
	 * Reads fields in the order write() emits them: type, operator, left column, right column.
	 * Changing either side alone breaks stored data.
	 */
	JdbcQueryRelationship( BinaryReader in, QueryContext queryBase )throws Exception{
		queryState      = queryBase;
		type            = in.readInt();
		operator          = in.readInt();
		leftColumn      = in.readString();
		rightColumn      = in.readString();
	}

	/**
	 * Field order must match the reading constructor exactly.
	 */
	void write( DataWriter out )throws Exception{
		out.writeInt( type );
		out.writeInt( operator );
		out.writeString( leftColumn );
		out.writeString( rightColumn );
	}

	/*
	*************************************************************
	 *  Sets all attributes of the relationship at once.
	 */
	void update(int type, String leftColumn, String rightColumn, int operator){
	

		// Assigns all four attributes with no range check, so type and operator may hold values
		// outside the class constants.
		this.leftColumn = leftColumn;
		this.rightColumn = rightColumn;
		this.type = type;
		this.operator   = operator;
	}

	/*
	*************************************************************
	 * This is used to check for duplicate relationships between
	 * tables.
	 * @return true if both specified column names are referenced
	 *             by this relationship
	 */
	boolean matchesColumns( String leftName, String  rightName ){
        // Order matters: a relationship from A to B does not match the pair B, A. Throws
        // NullPointerException if this relationship's left or right column is null.
        return ( this.leftColumn.equals(leftName) && this.rightColumn.equals(rightName) );
    }

	public String toString(){
		return super.toString();
	}
	
	/**
	 * 	Returns a clone copy of this object.
	 */
	public Obj clone(CopyInfo info) throws F1Exception {
		// The copy starts bound to this object's query state, then copy() overwrites every field
		// including the state.
		JdbcQueryRelationship copy = new JdbcQueryRelationship(queryState);
		copy.copy(this, info);
		return copy;
	}
	
	public void copy(Obj obj, CopyInfo info) throws F1Exception{
		JdbcQueryRelationship other = (JdbcQueryRelationship)obj;
                
                // The query state is shared, not duplicated, so clone and original point at the
                // same context.
                queryState = other.queryState;
		leftColumn = other.leftColumn;
		rightColumn = other.rightColumn;
		type = other.type;
		operator = other.operator;
	}
	
	/**
	 * Only stores the flag; nothing in this class reads it.
	 */
	void setDirty(boolean dirty){
		this.dirty = dirty;
	}	
}
