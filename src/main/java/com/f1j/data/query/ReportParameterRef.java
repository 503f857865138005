/*
 * Ties a query parameter to a named entry in the book's report parameter collection, so the query
 * reads and writes that entry's value and type. The package-level constructor validates the
 * supplied value, then finds or creates the report parameter and brings its value and type in
 * line; the public constructor wraps a report parameter that already exists. Flag bits 1, 2 and 4
 * are read by isInputParameter, isOutputParameter and isNamedParameter, 0x08 and 0x10 by the ad
 * hoc checks, and 0x20 tells resolveReportParameter to do nothing. Types above 16384 carry an
 * offset of 16384 over the report parameter's own type code; getType adds it and toSqlType removes
 * it.
 */
package com.f1j.data.query;

import com.f1j.data.Resources;
import com.f1j.data.plugin.ParameterCollection;
import com.f1j.spreadsheet.BookImpl;
import com.f1j.ss.report.EditableReportParameter;
import com.f1j.ss.report.ParameterValue;
import com.f1j.ss.report.ReportParameter;
import com.f1j.ss.report.ReportParameterCollection;
import com.calnodor.util.BasicLocaleInfo;
import com.calnodor.util.CopyInfo;
import com.calnodor.util.DateTime;
import com.calnodor.util.F1Exception;
import com.calnodor.util.Group;
import com.calnodor.util.JdbcMetadata;
import com.calnodor.util.Obj;
import com.calnodor.util.StringParser;

import java.sql.Types;

/**
 * Reference to a report parameter used by a query object.
 */
public class ReportParameterRef extends Obj  implements DatabaseQueryParameter
{
	protected int index;
	protected String column;
	protected int flags;
	protected QueryBase owner;
	protected ReportParameter parameter;
	protected int sqlType;

	ReportParameterRef(QueryBase owner, int index, int type, int flags, String value, String name, String column, boolean oneShot) throws F1Exception
	{
		// assumes textual datatype if none supplied
		int valueType = toSqlType(type);
		// Runs before any field is set, so a value that fails to parse throws F1Exception and
		// leaves the report parameter collection untouched.
		validateValue(owner.getBook().getGroup(), valueType, value);
		
		this.index = index;
		this.flags = flags;
		this.column = column;
		this.owner = owner;
		// sqlType keeps the raw type argument, while the report parameter receives the mapped
		// valueType.
		this.sqlType = type;
		flags |= 0x20;
		
		ReportParameterCollection reportParams = this.owner.getBook().getReportParameterCollection(oneShot);
		if (name == null)
			name = reportParams.nextParameterName();
		parameter = this.owner.getBook().getReportParameterCollection(oneShot).findParameter(name);
		if (parameter == null)
		{
			if (value == null)
				value = "";
			// Without a first sheet the new parameter is never created as one-shot.
			if (this.owner.getBook().getSheet(0) == null)
				oneShot = false;
			parameter = reportParams.addParameter(name, (short) valueType, value, (this.flags & 2) != 0, false, true, oneShot);
		}
		else
		{
			if (value == null)
				value = "";
			// An existing parameter is changed only when its value or type differs. An editable
			// one is reassigned in place unless oneShot is set; any other goes through update.
			if (!value.equals(parameter.getValue()) || valueType != parameter.getType())
			{
				boolean done = false;
				if (!oneShot && parameter instanceof EditableReportParameter)
				{
					((EditableReportParameter) parameter).assign(value, (short) valueType);
					done = true;
				}
				if (!done)
					parameter.update(value, (short) valueType, false, true);
			}
		}
	}
	
	/**
	 * Wraps an existing report parameter without validation. sqlType defaults to 1, and a failure
	 * to set the output state from flag bit 2 is ignored.
	 */
	public ReportParameterRef(QueryBase owner, int index, int flags, ReportParameter param, String column)
	{
		this.index = index;
		this.flags = flags;
		this.column = column;
		this.owner = owner;
		parameter = param;
		sqlType = 1;
		try
		{
			parameter.setOutput((this.flags & 2) != 0);
		}
		catch (F1Exception e)
		{
		}
	}

	
	/**
	 * Filled on the first buildParameterName call and shared by every instance, so the prefix
	 * comes from the resources of whichever group is used first.
	 */
	private static String defaultNamePrefix = null;
	
	/**
	 * Joins data source name, query name and the resource prefix with underscores and adds a
	 * one-based number. For example, data source "Sales", query "Q1" and index 0 give "Sales_Q1_"
	 * followed by the prefix and "1".
	 */
	public static String buildParameterName(BookImpl book, DataQuery owner, int index)
	{
		if (defaultNamePrefix == null)
			defaultNamePrefix = Resources.getResources(book.getGroup()).getString(33);
		StringBuffer buffer = new StringBuffer(owner.getDataSource().getName());
		buffer.append('_');
		buffer.append(owner.getName());
		buffer.append('_');
		buffer.append(defaultNamePrefix);
		buffer.append(index + 1);
		return (buffer.toString());
	}

	/**
	 * The copy shares the owner and the report parameter object, and keeps index, flags and
	 * column. Its sqlType resets to 1 through the public constructor.
	 */
	public Obj clone(CopyInfo info) throws F1Exception
	{
		return (new ReportParameterRef(owner, index, flags, parameter, column));
	}

	public String getColumn()
	{
		return (column);
	}
	
	public int getIndex()
	{
		return (index);
	}
	
	public String getName()
	{
		return (parameter.getName());
	}

	public void refreshReportParameter(ReportParameter param)
	{
		parameter = param;
	}

	/**
	 * Positive report types gain the 16384 offset, so type 2 gives 16386. Zero and negative types
	 * pass through, and any exception is logged and yields 0.
	 */
	public int getType()
	{
		try
		{
			short pType = parameter.getType();
			if (pType > 0)
				return (pType + 16384);
			else
				return (pType);
		}
		catch(Exception e)
		{	
			Obj.dumpDebugInfo(e, "Error getting type on Parameter Ref");
			return(0);
		}
	}

	public int getSQLType()
	{
		return (sqlType);
	}

	public String getValue()
	{
		try
		{
			return (parameter.getValue());
		}
		catch(Exception e)
		{
			Obj.dumpDebugInfo(e, "Error getting value on Parameter Ref");
			return ("");
		}
	}
	
	public void setValue(String value)
	{
		try
		{
			parameter.setValue(value);
		}
		catch(Exception e)
		{
			Obj.dumpDebugInfo(e, "Error setting value on Parameter Ref");
		}
	}

	/**
	 * Throws F1Exception with code 2 when no report parameter is attached. Report-based owners use
	 * the parameter's current value, and all other owners use its query formula value.
	 */
	public ParameterValue getQueryValue() throws F1Exception
	{
		if (parameter == null)
			Obj.throwF1Exception((short) 2);

		if (owner.isReportBased())
		{
			return (parameter.getCurrentValue());
		}
		else
			return (parameter.getQueryFormulaValue());
	}

	public int getFlags()
	{
		return (flags);
	}
	
	public boolean isAdHocParameter()
	{
		return ((flags & 0x08) != 0 || (flags & 0x10) != 0);
	}
	
	/**
	 * True unless bit 0x10 is set. The parser uses it to choose "1=1" or "1=2" for a prefixed
	 * parameter that has no value.
	 */
	public boolean isAdHocTrue()
	{
		return ((flags & 0x10) == 0);
	}
	
	public boolean isOutputParameter()
	{
		return ((flags & 2) != 0);
	}
	
	public boolean isInputParameter()
	{
		return ((flags & 1) != 0);
	}
	
	public boolean isNamedParameter()
	{
		return ((flags & 4) != 0);
	}

	/**
	 * Holds the book lock while the query value is read and releases it in finally. The result is
	 * the negation of the value's isEmpty, so true means a value is present; an F1Exception leaves
	 * it false.
	 */
	public boolean isEmpty2()
	{
		boolean empty = false;
		owner.getBook().getLock();
		try
		{
			empty = !(getQueryValue().isEmpty());
		}
		catch (F1Exception e)
		{
		}
		finally
		{
			owner.getBook().releaseLock();
		}
		
		return(empty); 
	}

	/**
	 * Produces the qualified column name followed by "=?", one JDBC placeholder for the bound
	 * value.
	 */
	public String toSqlClause()
	{
		StringBuffer clause = new StringBuffer();
		clause.append(JdbcMetadata.toQualifiedName(getColumn()));
		clause.append("=");
		clause.append('?');
		return (clause.toString());
	}

	/**
	 * Codes above 16384 lose the offset, so 16387 gives 3, and -10 is kept. JDBC integer kinds map
	 * to 2, decimal and floating kinds to 3, and date and time kinds to 4. Anything else maps to
	 * 1; for example, Types.VARCHAR gives 1.
	 */
	private static int toSqlType(int type)
	{
		if (type > 16384)
			return (type - 16384);
		int sqlType = 1;
		if (type == -10)
			sqlType = type;
		else
			switch(type)
			{
				case Types.BIT:
				case Types.TINYINT:
				case Types.BIGINT:
				case Types.INTEGER:
				case Types.SMALLINT:
					sqlType = 2;
					break;
				case Types.NUMERIC:
				case Types.DECIMAL:
				case Types.FLOAT:
				case Types.REAL:
				case Types.DOUBLE:
					sqlType = 3;
					break;
				case Types.DATE:
				case Types.TIME:
				case Types.TIMESTAMP:
					sqlType = 4;
					break;
			}
		return (sqlType);
	}

	/**
	 * Runs at most once per ref. When bit 0x20 is clear, the current parameter's value is looked
	 * up as the name of another report parameter. If one exists, the current parameter is deleted
	 * from the collection and replaced, and sqlType becomes the found type plus 16384. The bit is
	 * set even when the lookup finds nothing or throws, so there is no retry.
	 */
	public void resolveReportParameter()
	{
		boolean resolve = (flags & 0x20) == 0; 

		if(resolve)
		{
			try
			{
				ParameterCollection params = owner.getBook().getReportParameterCollection(false);
				ReportParameter lookup = params.findParameter(parameter.getValue());
				if (lookup != null)
				{
					params.delete(parameter.getName());
					parameter = lookup;
					sqlType = parameter.getType() + 16384;
				}
			}
			catch (F1Exception ex)
			{
			}
			flags |= 0x20;
		}
	}
	
	public void convertToNamed()
	{
		flags |= 4;
	}

	public static void validateValue(Group g, int type, String value) throws F1Exception
	{
		// Types 6, 1, 7 and -10, and a null value, skip all checks; surrounding double quotes are
		// removed before parsing.
		if (type == 6 || value == null)
			return;
		if (type == 1 || type == 7 || type == -10)
			return;
		
		// Trimming comes before quote stripping, so a quoted "42" is checked as 42, while an empty
		// string or a pair of bare double quotes is accepted.
		value = value.trim();
		if (value.startsWith("\"") && value.endsWith("\""))
			value = value.substring(1, value.length() - 1);
		
		if (value.length() < 1)
			return;

		StringParser sp = g.getStringParser(value);
		try
		{
			BasicLocaleInfo l = g.getBasicLocaleInfo();
			// Type 2 needs an integer, and types 3 and 5 need a number written with the locale's
			// separators. Type 4 needs a date string, or failing that a number that is a valid
			// date serial. These failures throw code 73, and any other type throws code 72.
			switch (type)
			{
				case 2:
					if (!(sp.isInteger()) || !(sp.isValid()))
						Obj.throwF1Exception((short) 73);
					break;
				case 3:
				case 5:
					if (!(sp.parseNumber(l.m_ctThousandsSeparator, l.m_ctDecimalSeparator)) || !(sp.isValid()))
						Obj.throwF1Exception((short) 73);
					break;
				case 4:
					DateTime dt = new DateTime();
					if (!dt.stringToDateTime(g, sp, null))
					{
						// not a date string, try it as a date serial number
						StringParser numberParser = g.getStringParser(value);
						try
						{
							if (!numberParser.parseNumber(l.m_ctThousandsSeparator, l.m_ctDecimalSeparator) || !numberParser.isValid()
									|| !DateTime.isValidDate(numberParser.parsedDate))
								Obj.throwF1Exception((short) 73);
						}
						finally
						{
							g.release(numberParser);
							numberParser = null;
						}
						break;
					}
					else
					{
						if (!dt.dateTimeToNumber())
							Obj.throwF1Exception((short) 73);
					}					
					break;
				default:
					Obj.throwF1Exception((short) 72);
			}
		}		
		finally
		{
			// Each StringParser taken from the group is released in finally, including on the
			// throwing paths.
			g.release(sp); 
			sp = null;
		}
	}
}
