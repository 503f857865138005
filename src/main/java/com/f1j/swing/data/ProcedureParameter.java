/*
 * Holds one stored-procedure parameter read from a metadata result row and turns its name into a
 * workbook defined name. The constructor copies positions 4 to 13 of the row, which match the
 * column layout of a DatabaseMetaData.getProcedureColumns row, and trims every string to a
 * non-null value. resolveName rewrites the name field in place, so it must run before getName is
 * used as a defined name; the alias is set separately through setAlias.
 */
package com.f1j.swing.data;

import com.f1j.data.query.JdbcQuery;
import com.f1j.spreadsheet.DefinedName;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;

class ProcedureParameter
{
//	BASE PRIVATE VARS.
//
	private StoredProcedure procedure;

    private String name;                // 4 column name
  	private int columnType;             // 5 type
  	private int dataType;               // 6 datatype
   	private String typeName;            // 7 datatype name
  	private int precision;              // 8 precision
  	private int length;                 // 9 length
  	private int scale;                  // 10 scale
  	private int radix;                  // 11 radix
  	private int nullable;               // 12 nullable
  	private String remarks;             // 13 remarks

	private String alias;


// Return a non-null, 'trimmed' string.
//
	private static final String trimOrEmpty(String s)
	{
		String tmp;

  		if (s == null)
    		tmp = "";
  		else
			tmp = s.trim(  );

		return tmp;
	}


// CONSTRUCTORS.
//
	ProcedureParameter(StoredProcedure proc, ResultSet r)
      throws SQLException
	{
		procedure = proc;

		name = trimOrEmpty(r.getString(4));
  		columnType = r.getShort(5);
  		dataType = r.getInt(6);
  		typeName = trimOrEmpty(r.getString(7));
  		precision = r.getInt(8);
  		length = r.getInt(9);
  		scale = r.getShort(10);
  		radix = r.getShort(11);
  		nullable = r.getShort(12);
  		remarks = trimOrEmpty(r.getString(13));
	}


	void resolveName(JdbcQuery query, int p_index, int p_matches, String in_name, String out_name)
	{
		// A non-empty name is validated against the book's group and loses one leading underscore.
		if ((name != null)&&(name.length() >= 1))
		{
			name = DefinedName.toValidName( query.getBook(  ).getGroup(  ), name );

			if (name.indexOf( '_' ) == 0)
				name = name.substring( 1 );
		}
		else
		{
			// An empty name is generated instead: in_name for result columns, otherwise out_name,
			// plus numbering; with out_name "Out", p_index 1 and p_matches 0 this gives "Out2_1",
			// with p_index -1 and p_matches 2 it gives "Out3".
			name = columnType == DatabaseMetaData.procedureColumnResult
				 ? in_name : out_name;

			if (p_index >= 0)
				name += (p_index+1);

			if (p_matches >= 0)
			{
				if (p_index >= 0)
					name += '_';

				name += (p_matches+1);
			}
		}

		// Either way the name is then prefixed with the data source name and the query name joined
		// by underscores, e.g. "Src_Q1_Out2_1", validated again, and one leading underscore is
		// dropped.
		name = DefinedName.toValidName( query.getBook(  ).getGroup(  ),
			query.getDataSource(  ).getName(  )+"_"+
			query.getName(  )+"_"+
			name );

		if (name.indexOf( '_' ) == 0)
			name = name.substring( 1 );
	}


//	ACCESSORS.
//
	String getName()
	{
		return name;
	}

	int getColumnType()
	{
		return columnType;
	}

	int getDataType()
	{
		return dataType;
	}

	String getTypeName()
	{
		return typeName;
	}

	String getRemarks()
	{
		return remarks;
	}

	String getAlias()
	{
		return alias;
	}

	void setAlias(String alias)
	{
		this.alias = alias;
	}


}
