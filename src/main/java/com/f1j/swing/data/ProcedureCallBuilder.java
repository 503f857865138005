package com.f1j.swing.data;

import com.f1j.data.query.DatabaseQueryParamCollection;
import com.f1j.data.query.JdbcQuery;
import com.f1j.spreadsheet.Constants;

import java.sql.DatabaseMetaData;
import java.sql.Types;
import java.util.Vector;

/**
 * Collects a stored procedure's parameters in order and turns them into a call signature, a JDBC
 * or PL/SQL call statement, and bound query parameters.
 */
class ProcedureCallBuilder
{
// BASE PRIVATE VARS.
//
	private StoredProcedure procedure;
	private String callText;
	private Vector params;


// CONSTRUCTORS.
//
	ProcedureCallBuilder( StoredProcedure proc )
	{
		procedure = proc;
	}


// METHODS.
//
	void addParam(ProcedureParameter param)
	{
		if (params == null)
			 params = new Vector();

		params.addElement( param );
	}

	int getParamCount()
	{
		if (params == null)
			 return 0;

		return params.size();
	}

	ProcedureParameter getParam(int index)
	{
		// There is no null check here, so calling this before any addParam throws a
		// NullPointerException.
		return (ProcedureParameter)params.elementAt( index	);
	}

	String getCallText()
	{
		// The text is built once and cached, and parameters added later do not change it.
		if (callText != null)
			 return callText;
							// OTHERWISE, we'll need to build
							// it ourselves.
		int pos = 0;
		int cnt = getParamCount();

		// A leading parameter of type procedureColumnReturn is the return value, so it is written
		// before " = (" and left out of the list in parentheses.
		if ((cnt > 0)&&
     		(getParam(0).getColumnType() == DatabaseMetaData.procedureColumnReturn))
		{
			pos++;

			callText = getParam(0).getTypeName() + " = (";
		}
		else
			callText ="(";

		for (int i = pos; i < cnt; i++)
		{
			callText += getParam(i).getTypeName();

			if (i < cnt - 1)
				callText += ", ";
		}

		callText += ")";
		return callText;
	}

	/**
	 * Trims the name, then quotes it if it holds a space, or if force is set and it holds a
	 * lower-case letter. For example "My Proc" becomes "\"My Proc\"", and with force "emp" becomes
	 * "\"emp\"". A null name yields an empty string.
	 */
	static String quoteIdentifier(String s, boolean force)
	{
		if (s == null)
			return "";

		s	= s.trim(  );

		// Quote any names containing spaces
		//
		if (s.indexOf( ' ' ) >= 0)
			return "\""+s+"\"";

		// When forced, quote any names having lower case characters
		//
		if (force)
		{
			int len = s.length(  );

			for (int i = 0; i < len; i++)
				if (Character.isLowerCase( s.charAt( i ) ))
					return "\""+s+"\"";
		}

		return s;
	}

	/**
	 * Builds "begin :R := SCHEMA.PROC(:A, :B); end;" for PL/SQL or "{:R = CALL SCHEMA.PROC(:A,
	 * :B)}" otherwise, where :R appears only when the first parameter is the return value.
	 */
	String buildStatement(boolean plsql)
	{
		StringBuffer buf = new StringBuffer(  );

		// Starting position in the parameter collection.
		//
		int start = 0;

		// Open plsql anonymous block,
		// or 'ODBC' escape string.
		//
		if (plsql)
			buf.append( "begin " );

		else
			buf.append( "{" );

		// Get parameter count.
		//
		int count = getParamCount(  );

		// Bind a leading return value first.
		//
		if (count > 0)
		{
			if (getParam( 0 ).getColumnType(  ) == DatabaseMetaData.procedureColumnReturn)
			{
				start++;

				buf.append( ":"+getParam( 0 ).getName(  ) );
				buf.append( plsql ? " := " : " = " );
			}
		}

		// Escape statement text for odbc sql.
		//
		if (!plsql)
			buf.append( "CALL " );

		// Append the schema name if it is
		// non-null and non-empty.
		// Identifiers are force-quoted for plsql.
		//
		String schema = procedure.getSchema();

		if ((schema != null)&&(schema.length(  ) > 0))
		{
			buf.append( quoteIdentifier( schema, plsql ) );
			buf.append( "." );
		}

		// Append the procedure name.
		//
		buf.append( quoteIdentifier( procedure.getProcedureName(  ), plsql ) );

		// Append the parameters.
		//
		buf.append( "(" );

		for (int i = start; i < count; i++)
		{
			buf.append( ":"+getParam( i ).getName(  ) );

			if (i < (count - 1))
				buf.append( ", " );
		}

		buf.append( ")" );

		// Close the plsql anonymous block.
		//
		if (plsql)
			buf.append( "; end;" );
		else
			buf.append( "}" );

		// Done!.
		//
		return buf.toString(  );
	}

	void setupQuery(JdbcQuery query)
	{
		procedure.applyToQuery( query );
		query.setProcedureSignature( getCallText(  ) );
	}

	/**
	 * Maps a java.sql.Types code onto a parameter kind, and any type not listed falls back to
	 * eQueryParamString.
	 */
	public static short toParamType(int sqlType)
	{
		short paramType = Constants.eQueryParamString;

		switch (sqlType)
		{
			case Types.BIT:
			case Types.TINYINT:
			case Types.INTEGER:
			case Types.SMALLINT:
				paramType = Constants.eQueryParamInteger;
				break;

			case Types.NUMERIC:
			case Types.DECIMAL:
			case Types.FLOAT:
			case Types.REAL:
			case Types.DOUBLE:
				paramType = Constants.eQueryParamDouble;
				break;

			case Types.BOOLEAN:
				paramType = Constants.eQueryParamBoolean;
				break;

			case Types.DATE:
			case Types.TIME:
			case Types.TIMESTAMP:
				paramType = Constants.eQueryParamDate;
				break;
		}

		return paramType;
	}

	/**
	 * The collection index is the parameter's position in this builder, so the return value takes
	 * index 0 when present. Unknown column types add nothing.
	 */
	void bindParameters(JdbcQuery query)
		throws Exception
	{
		String name = null;
		String label = null;
		int paramType = -1;
		int dataType = -1;

		int count = getParamCount();

		DatabaseQueryParamCollection params = query.getParameterCollection();

	 	// Clear previous parameters.
		params.clear();

		for (int i = 0; i < count; i++)
		{
			ProcedureParameter param = getParam(i);

			label 	 = param.getAlias();
			name     = param.getName();
			dataType = param.getColumnType();

			switch (dataType)
			{
				case DatabaseMetaData.procedureColumnIn:
		     		params.addInputParameter( i, toParamType( param.getDataType(  ) ), label, name );

					break;

				case DatabaseMetaData.procedureColumnInOut:
	     			params.addInputParameter( i, toParamType( param.getDataType(  ) ), label, name );
					params.setOutputParameterInfo( i, param.getDataType(  ), name );

					break;

				case DatabaseMetaData.procedureColumnResult:
					params.setOutputParameterInfo( i, param.getDataType(  ), name );

					break;

				case DatabaseMetaData.procedureColumnOut:
				case DatabaseMetaData.procedureColumnReturn:

					// Report OTHER values as type -10
					// for plsql calls.
					//
					paramType = param.getDataType(  );

					if ((paramType == Types.OTHER)&&(query.usesPlsql(  )))
					{
						paramType = -10;
					}

					params.setOutputParameterInfo( i, paramType, name );

					break;

				case DatabaseMetaData.procedureColumnUnknown:
				default:
					break;
			}
		}
	}

	/**
	 * The statement text must be set before setupQuery and bindParameters, which work on the query
	 * as set up here.
	 */
	void prepareQuery(JdbcQuery query)
		throws Exception
	{
		query.setQuery( buildStatement( query.usesPlsql(  ) ), true );

		setupQuery( query );
		bindParameters( query );
	}
}
