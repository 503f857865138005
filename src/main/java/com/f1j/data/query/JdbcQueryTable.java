package com.f1j.data.query;

import com.f1j.spreadsheet.BinaryReader;
import com.f1j.spreadsheet.DataWriter;
import com.calnodor.util.Array;
import com.calnodor.util.CopyInfo;
import com.calnodor.util.F1Exception;
import com.calnodor.util.JdbcMetadata;
import com.calnodor.util.Obj;
import com.calnodor.util.StringList;

import java.awt.Rectangle;
import java.util.Vector;

/**
 *	A query table controls the behavior of a database table and
 *  the columns specified from those tables.<br>
 *	<p>
 * This class is an extension to <code>QueryTableBase</code>, which is the basic
 * abstraction for query tables.
 */
public class JdbcQueryTable extends QueryTableBase{

	 // ~ Instance data.................................................................................
	
    private String name;
    /* The name of the source table if this instance represents an alias  */
    private String		sourceName 			= null;
	/* The reference to the source table */
	private JdbcQueryTable source 			= null;
    /**
     * All four bounds start at -1, which isShown reads as hidden until setLocation is called.
     */
    private int left  = -1;
    private int top  = -1;
    private int width  = -1;
    private int height = -1;

    private int type = 0;
    private int refCount = 0;


        /* True once the unique status of the columns has been loaded */
        private boolean loaded 			= false;

	private transient Vector columnVector;
	/* True when columnVector holds the "*" entry */
	private transient boolean columnVectorHasAll;
	private transient Vector columnNameVector, quotedColumnNames;

    void setDatabase( QueryTableList db ){
    	super.parent = db;
    }

    /**
     * An alias (type 2) keeps no count of its own and forwards to its source table, which must
     * resolve or this throws NullPointerException.
     */
    public int retain(){
    	if( type == 2 ){
    		return resolveSource().retain();
    	}
    	return ++refCount;
    }

    public void release(){
    	if( type == 2 ){
    		resolveSource().release();
    	}else{
    		// The count never drops below zero, so extra releases are absorbed.
    		if( --refCount < 0 ){
    			refCount = 0;
    		}
    	}
    }

    /**
    * Retrieves the name of the source table of an alias.
    */
    /** The name this table is known by in the query: its alias, or its own name. */
    public String getInstanceName(){
    	return getName();
    }

    /** The qualified name that identifies the table. */
    public String getKeyName(){
    	return getQualifiedName();
    }

    public String getSourceName(){
    	return sourceName;
    }

    /**
    * Sets the component bounds so it can't be displayed.
    */
    public void hide(){
    	height 		= -1;
        width  		= -1;
        left 		= -1;
        top  		= -1;
    }

	public JdbcQueryColumn getColumn( int index ){
		return (JdbcQueryColumn) getItem( index );
	}

	public String getQualifiedName(){
		if( getParent() != null ){
			StringBuffer sb = new StringBuffer(getParent().getName());
			sb.append('!');
			sb.append( getName() );
			return sb.toString();
		}else{
			return getName();
		}
	}


	public JdbcQueryColumn getColumn( String name ){
		return (JdbcQueryColumn) super.findByName(name, true );
	}

	public Vector getColumnVector(boolean includeAllColumns){
          // Cached, and built again when includeAllColumns differs from the flag it was built with.
          // reset() clears the cache.
          if( columnVector == null || columnVectorHasAll != includeAllColumns ){
              columnVectorHasAll = includeAllColumns;
              int size = getItemCount();
              columnVector = new Vector( size );
                
              for( int i=0; i < size; i++ ){
                  if( ( ( JdbcQueryColumn) getItem( i ) ).getName().equals( "*" ) ){
                      if( includeAllColumns ){
                          columnVector.addElement( getItem( i ) );
                      }
                  }else{
                      columnVector.addElement( getItem( i ) );
                  }
              }
	        }

		return columnVector;
	}

	public Vector getColumnNameVector(boolean includeAllColumns, boolean quoted){
          Array columns = getItems();
          // Quoted and plain name lists are cached separately, each built on its first request;
          // later includeAllColumns values are ignored.
          if((quoted && quotedColumnNames == null) || 
             (!quoted && columnNameVector == null)){
              int size = columns.getSize();
              if (quoted){
                  quotedColumnNames = new Vector( size );
              }else{
                  columnNameVector = new Vector( size );
              }
              for( int i=0; i < size; i++ ){
                if( ( ( JdbcQueryColumn )columns.getObject( i ) ).getName().equals( "*" ) ){
                    if( includeAllColumns){
                        if(quoted) {
                            quotedColumnNames.addElement(
                                    JdbcMetadata.toQualifiedName(
                                            ( ( JdbcQueryColumn )columns.getObject( i ) ).getName()));
                        }else {
                            columnNameVector.addElement(( ( JdbcQueryColumn )columns.getObject( i ) ).getName());
                        }
                    }
                }else{
                    if(quoted) {
                        quotedColumnNames.addElement(
                                JdbcMetadata.toQualifiedName(
                                        ( ( JdbcQueryColumn )columns.getObject( i ) ).getName()));
                    }else {
                        columnNameVector.addElement(( ( JdbcQueryColumn )columns.getObject( i ) ).getName());
                    }
                }
              }
          }
          if(quoted) {
              return quotedColumnNames;
          }else {
              return columnNameVector;
          }
	}

    /**
    * Returns the number of columns this class controls.
    */
    public int getColumnCount(){
        return getItemCount();
    }

    /**
	* The height of the graphical representation, in pixels.
	*/
	public int getHeight(){
    	return height;
    }

    /**
	* The left bound of the graphical representation, in pixels.
	*/
    public int getLeft(){
    	return left;
    }

    /**
	* The top bound of the graphical representation, in pixels.
	*/
    public int getTop(){
    	return top;
    }

    /**
	* The width of the graphical representation, in pixels.
	*/
    public int getWidth(){
    	return width;
    }
    /**
	* The table type; 2 denotes an alias.
    */
    public int getType(){
    	return type;
    }
   /**
	* Tests whether this table is considered visible by the user.
    */
    public boolean isShown(){
    	return ( ( left > -1 ) && ( top > -1 ) && ( width > -1 ) && ( height > -1 ) );
    }

   /**
	* Sets the bounds of this class' graphical components.
	*/
	public void setLocation(int left, int top, int width, int height){
    	this.left = left;
        this.top = top;
        this.width  = width;
        this.height = height;
    }

	/**
	   * Sets the bounds of the component from a rectangle.
	*/
    public void setLocation(Rectangle r){
        this.left = r.x;
        this.top = r.y;
        this.width = r.width;
        this.height = r.height;
    }
	// ~ Package methods ..............................................................................
	
    protected void write(DataWriter out) throws Exception{
		super.write(out);
		out.writeInt( left);
		out.writeInt( top);
		out.writeInt( width);
		out.writeInt( this.height );
    	out.writeInt(type);
    	out.writeInt(refCount);
    	// Null names are written as empty strings, so they read back as "" rather than null.
    	out.writeString(name==null?"":name);
    	out.writeString(sourceName==null?"":sourceName);
    }
	
    JdbcQueryTable(QueryContext queryState, String name, QueryTableList db ){
        super( queryState, db, name );
    }

	JdbcQueryTable(QueryContext queryState, String name, QueryTableList db, int type ){
		super( queryState, db, name );
		this.type = type;
	}

	/**
	 * Creates an alias: type 2, linked to its source, with a copy of every source column including
	 * the "*" entry.
	 */
	JdbcQueryTable( JdbcQueryTable source, String alias ){
		super( ( ( QueryTableBase)source ).owner,
		  (QueryTableList) ( ( QueryTableBase)source).parent, alias ) ;
		type = 2;
		this.source  = source;
		this.sourceName = source.getName();

		Vector cols = source.getColumnVector(true);
         if( cols != null ){
           Object o;
           int size = cols.size();
            for(int i=0; i < size; i++ ){
                JdbcQueryColumn col = (JdbcQueryColumn) cols.elementAt(i);
                addColumn( col.getName(), col.getSqlType(), null, null, null);
            }
		}
	}

	/**
	 * Reads the base fields, then the values in the order write() emits them. The source link is
	 * left null and resolved later by name.
	 */
	JdbcQueryTable( QueryContext qs, QueryTableList db, BinaryReader in ) throws Exception{
		super( qs, db, in );
		left = in.readInt();
		top = in.readInt();
		width = in.readInt();
		height = in.readInt();
		type = in.readInt();
		refCount = in.readInt();
		loaded = false;
		name = in.readString();
		sourceName = in.readString();
		source = null;
	}

	void reset(){
		clearItems();
		columnVector = null;
	}

	protected void loadColumns(){
		ColumnInfo[] cols;
		try{
			clearItems();
			// An alias fetches the metadata of its source table. Any failure is swallowed and
			// leaves the column list empty.
			cols = getQueryState().getNameHelper().getColumns2( (type == 2)? resolveSource().getName() : getName(), 
			                  (getParent() == null) ? ( String )null : getParent().getName(), type );
            
			if( cols != null ){
				// A "*" pseudo-column with type -1 comes first, so real columns start at index 1.
				addColumn( "*", ( short ) -1, null, null, null);
				for( int i = 0; i < cols.length; i++ ){
					addColumn( cols[ i ].getName(), (short) cols[ i ].getSqlType(), null, cols[ i ].getSchemaName(), null );
				}
			}
		}catch( Exception e ){
		}
	}

	public JdbcQueryColumn getLoadedColumn( String name ){
		int index;
		if( super.items == null ){
			return null;		
		}else if( super.items.getSize() == 0 ){
			return null;
		}else{
			index = indexOf( name, false ); 
		}
		return ( index < 0 ) ? null : getColumn( index );	
	}
	
	void refreshColumnStatus(){
		try{
			if (!loaded){
				// Runs once per table; the flag is set only after success, so a failing lookup is
				// retried on the next call.
				StringList uniqueCols = getQueryState().getNameHelper().getIndexedColumns( (type == 2)? resolveSource().getName() : getName(),
                                                   (getParent() != null)? getParent().getName() : null, 
                                                   type );

				for (int i = 0; i < getColumnCount(); i++){
					getColumn(i).setUnique(uniqueCols.indexOf(getColumn(i).getName()) > -1);
				}
				loaded = true;
			}
		}catch (Exception x){
		}

	}

	private void addColumn( String name, short type, String catalog, String schem, String remark ){
		addColumn( name, type, catalog, schem, remark, false );
	}

	private void addColumn( String name, short type, String catalog, String schem, String remark, boolean isPrimaryKey ){
		JdbcQueryColumn col = new JdbcQueryColumn( this, 
													name, 
													type,
													isPrimaryKey );
		col.setTableCatalog(catalog);
		col.setTableSchema( schem );
		col.setTableRemarks( remark );
		super.addItem( col );
	}

	/**
	 * 	This method returns an independent clone of this object.
	 */
	public Obj clone(CopyInfo info) throws F1Exception {
    	JdbcQueryTable copy = new JdbcQueryTable(getQueryState(), this.getName(), (QueryTableList)this.getParent());
    	copy.copy(this, info);
		return copy;
	}


	public void copy(Obj obj, CopyInfo info) throws F1Exception {
    	super.copy(obj, info);
    	JdbcQueryTable copyFrom = (JdbcQueryTable) obj;
        
        // The source reference is shared, not cloned.
        source 				= copyFrom.source; 
        refCount 				= copyFrom.refCount;
        type 					= copyFrom.type;
        loaded 				= copyFrom.loaded;
        sourceName 			= copyFrom.sourceName;
        left 					= copyFrom.left; 
        top 					= copyFrom.top; 
        width 				= copyFrom.width; 
        height 	 			= copyFrom.height;
        
        // Columns copied by the base class are re-pointed at this table so they do not keep
        // referring to the original.
        if( super.items == null ){
        	return;
        }
        for( int i=0; i < super.items.getSize() ;i++ ){
        	( ( JdbcQueryColumn ) super.items.getObject( i ) ).setTable( this );
        }
	}

    	public boolean equals( Object obj ){
		if( obj instanceof JdbcQueryTable ){
            // Tables compare equal by name only; hashCode is not overridden to match.
            return this.getName().equals(((JdbcQueryTable)obj).getName());

		}
		return false;
	}


	public String getFullName(){
		
		String dbName =( ( getParent() != null ) ? getParent().getName() : null );
		if ( dbName != null && dbName.length() > 0){
			StringBuffer sb = new StringBuffer( dbName );
			sb.append( '!' );
			sb.append( this.getName() );
			return sb.toString();
		}else{
			return getName();
		}
	}

    JdbcQueryTable resolveSource(){
    	// Resolved lazily by name from the parent list and cached; stays null if no table with
    	// that name exists there.
    	if( this.source == null ){
    		if( ( sourceName != null) ){
    			source = (JdbcQueryTable) getParent().findByName( sourceName, false );
    		}
    	}
    	return source;
    }
	
	public String toSql(String url){
		// Compares the URL case-insensitively, so any URL containing "oracle" turns on the Oracle
		// quoting.
		boolean oracle = (url.toUpperCase().indexOf("ORACLE") >= 0);
		// An alias emits "source AS alias"; other tables emit their full name, prefixed by the
		// parent name when it is non-empty.
		if (getType() == 2){
			StringBuffer sql = new StringBuffer();
			JdbcMetadata.appendQualified(sql, JdbcMetadata.toQualifiedName(JdbcMetadata.quoteName(getSourceName(), oracle)),url);
			sql.append(" AS ");
			JdbcMetadata.appendQualified(sql, JdbcMetadata.toQualifiedName(JdbcMetadata.quoteName(getName(), oracle)), url);
			return sql.toString();
		}else{
			StringBuffer sql = new StringBuffer();
			JdbcMetadata.appendQualified(sql, JdbcMetadata.toQualifiedName(JdbcMetadata.quoteName(getFullName(), oracle)), url);
			return sql.toString();
		}
	}
	
}
