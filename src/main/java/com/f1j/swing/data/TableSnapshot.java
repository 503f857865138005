package com.f1j.swing.data;

import com.f1j.data.query.JdbcQueryTable;

/**
 * Records a table's instance name and bounds at construction so they can be compared later.
 * matches compares the record with a name and bounds passed separately, as
 * QueryEditorPanel.hasChanged does, and equals compares two snapshots on the same five values.
 */
class TableSnapshot
{
// CLASS DATA MEMBERS.
//
	private final QueryEditorPanel owner;

	private String tableName;

	private int left;
	private int top;
	private int width;
	private int height;

// CONSTRUCTORS.
//
	public TableSnapshot(QueryEditorPanel p_owner,
						 JdbcQueryTable p_table)
	{
		this.owner = p_owner;

		tableName = p_table.getInstanceName( );

		left   = p_table.getLeft( );
		top    = p_table.getTop( );
		width  = p_table.getWidth( );
		height = p_table.getHeight( );
	}


	public boolean matches(final String p_name,
						   int p_left,
						   int p_top,
						   int p_width,
						   int p_height)
	{
		// The name comparison is case-sensitive, and each of the four bounds must be exactly
		// equal.
		return
		(	   tableName.equals( p_name )
			&& left   == p_left
			&& top 	  == p_top

			&& width  == p_width
		  	&& height == p_height);
	}

	public boolean equals(final Object p_other)
	{
		if (p_other instanceof TableSnapshot)
		{
			TableSnapshot other =
				(TableSnapshot)p_other;

			return
  			(	   tableName.equals( other.tableName )
  				&& left   == other.left
				&& top 	  == other.top

				&& width  == other.width
		  		&& height == other.height);
		}

		return false;
	}


}
