package com.f1j.data.query;

import com.f1j.spreadsheet.BinaryReader;
import com.f1j.spreadsheet.DataWriter;
import com.calnodor.util.CopyInfo;
import com.calnodor.util.F1Exception;
import com.calnodor.util.Obj;

import java.text.DateFormat;

/**
 * A JdbcQueryFilter has an integer indication of its operation type, a string
 * comparison value and a level in a list of filters. A JdbcQueryFilter also
 * includes a short meaning to connect to the next filter in the list. If next
 * is CONNECT_DEFAULT, the default SQL connect of (AND or OR) is used. If next
 * is CONNECT_AND or CONNECT_OR the default SQL connect is ignored and the
 * given connect operator is used.
 */
public class JdbcQueryFilter extends Obj 
{

	// ============ Public symbolic constants =================
	
	/**
	 * This type is used to indicate that the comparison (not the type)
	 * should be treated as literal SQL.
	 */
	public static final int kLiteral = -1;

	/**
	 * Sql equals type used to indicate someType = someValue
	 */
	public static final int kEquals = 0;

	/**
	 * Sql not equal type used to indicate someType <> someValue
	 */
	public static final int kNotEquals = 1;

	/**
	 * Sql greater-than type used to indicate someType > someValue
	 */
	public static final int kGreaterThan = 2;

	/**
	 * Sql greater-than or equal type used to indicate someType >= someValue
	 */
	public static final int kGreaterThanEqual = 3;

	/**
	 * Sql less-than type used to indicate someType < someValue
	 */
	public static final int kLessThan = 4;

	/**
	 * Sql less-than or equal type used to indicate someType <= someValue
	 */
	public static final int kLessThanEqual = 5;

	/**
	 * SQL begins with is represented as Like with someValue%
	 */
	public static final int kBeginsWith = 6;

	/**
	 * SQL not begins with is represented as Not Like with someValue%
	 */
	public static final int kDoesNotBeginWith = 7;

	/**
	 * SQL ends with is represented as Like with %someValue
	 */
	public static final int kEndsWith = 8;

	/**
	 * SQL not ends with is represented as Not Like with %someValue
	 */
	public static final int kDoesNotEndWith = 9;

	/**
	 * SQL contains is represented as Like with %someValue%
	 */
	public static final int kContains = 10;

	/**
	 * SQL does not contain is represented as Not Like with %someValue%
	 */
	public static final int kDoesNotContain = 11;

	/**
	 * SQL like type used to indicate someType like someValue
	 */
	public static final int kLike = 12;

	/**
	 * SQL not like type used to indicate someType not like someValue
	 */
	public static final int kNotLike = 13;

	/**
	 * SQL null test used to indicate someType is null
	 */
	public static final int kNull = 14;

	/**
	 * SQL not null test used to indicate someType is not null
	 */
	public static final int kNotNull = 15;

	/**
	 * Maximum indentation level in filter list
	 */
	public static final int kMaxLevel = 6;

	/**
	 * Use the default connect to connect this filter to the next filter in the
	 * list.
	 */
	public static final short CONNECT_DEFAULT = -1;

	/**
	 * Force an AND connection between this filter and the next filter in the
	 * list.
	 */
	public static final short CONNECT_AND = 0;

	/**
	 * Force an OR connection between this filter and the next filter in the
	 * list.
	 */
	public static final short CONNECT_OR = 1;

	// ============ Fields =================
	
	private int type;

	private String comparison;

	private int level;

	private short connect;

	/** The name of the column the filter is on; set when it is added to the column. */
	private String column;

	/**
	 * Indicates if the filter is an AdHoc parameter.  
     *   
	 * @return 0 if not an ad hoc parameter, 1 if ad hoc parameter is true and 
	 *         2 if ad hoc parameter is false.
	 */
	public short getAdHoc()
	{
		// Return values match eAdHocTrue and eAdHocFalse in DatabaseQueryParameter; writeTo stores
		// this value.
		if (comparison == null)
		{
			return 0;
		}
		if (comparison.startsWith(":?") || comparison.startsWith("=:?"))
		{  // $NON-NLS-1$
			return 1;
		}
		if (comparison.startsWith(":!") || comparison.startsWith("=:!"))
		{  // $NON-NLS-1$
			return 2;
		}
		return 0;
	}

	/**
	 * Indicates if the given string is an AdHoc parameter.
	 * An AdHoc parameter starts with a character sequence of:
	 * - ":?"
	 * - ":!"
	 * - "=:?"
	 * - "=:!"
	 *    
	 * @param inString
	 * @return true if the given string is an ad hoc parameter
	 */
	public static boolean isAdHoc(String inString)
	{
		if (inString == null)
		{
			return false;
		}

		// Leading white space is ignored, so " =:?x" counts as ad hoc.
		String workString = inString.trim();
		if (workString.startsWith(":?") || workString.startsWith(":!") || workString.startsWith("=:?") || workString.startsWith("=:!"))
		{  // $NON-NLS-1$
			return true;
		}

		return false;
	}

	/**
	 * Indicates if the current filter object is an AdHoc parameter.  
     *   
	 * @return true if the current filter object is an ad hoc parameter
	 */
	public boolean isAdHoc()
	{
		return isAdHoc(comparison);
	}
	
	/**
	 * Return the AdHoc string for this parameter.
	 * An AdHoc string will always start with a character sequence of:
	 * - ":?" which is defined to be true
	 * - ":!" which is defined to be false
	 * A non AdHoc comparison is returned trimmed and otherwise unchanged.
	 * 
	 * @param colName Column name used when the parameter has no name
	 * @return the ad hoc parameter to use with this expression
	 */
	public String getAdHocString(String colName)
	{
		// comparison must be non-null; the result is always trimmed, even when not ad hoc.
		String rc = comparison.trim();
		
		if (!isAdHoc())
		{
			return rc;
		}
		
		// For example, "=:?Region" becomes ":?Region", so only one form reaches the checks below.
		if (rc.startsWith("=:?")|| rc.startsWith("=:!"))
		{
			// strip out sql equals and use standard parameters
			rc = rc.substring(1);
		}

		// We should have a valid adhoc parameter
		if (rc.length() > 2)
		{
			return rc;
		}
		
		StringBuffer b = new StringBuffer();
		
		// rc is known to be ad hoc here, so anything not true is ":!".
		if (isAdHocTrue(rc)) 
		{
			b.append(":?");
		} 
		else
		{
			b.append(":!");
		}
		
		// For example, ":?" with colName "dbo.Orders!Total Amt" gives ":?dbo_Orders_Total_Amt";
		// colName must be non-null on this path.
		int l = colName.length();
		for (int i = 0; i < l; i++)
		{
			char c = colName.charAt(i);
			if (Character.isWhitespace(c) || c == '.' || c == '!')
			{
				// Replace all white space, dots and exclamation marks with
				// underscores.
				b.append('_');
			}
			else
			{
				b.append(c);
			}
		}
		
		return b.toString();
	}
	
	/**
	 * Indicates if the given string is an AdHoc parameter which is defined to be true.
	 *    
	 * @param inString
	 * @return true if the given string is an ad hoc true parameter
	 */
	public static boolean isAdHocTrue(String inString)
	{
		if (inString == null)
		{
			return false;
		}

		String workString = inString.trim();

		// Only the bare form matches: "=:?x" gives false, which is why getAdHocString strips the
		// '=' first.
		return workString.startsWith(":?");
	}
	
	/**
	 * Indicates if the given string is an AdHoc parameter which is defined to be false.
	 *    
	 * @param inString
	 * @return true if the given string is an ad hoc false parameter
	 */
	public static boolean isAdHocFalse(String inString)
	{
		if (inString == null)
		{
			return false;
		}

		String workString = inString.trim();

		return workString.startsWith(":!");
	}
		
	/**
	 * Indicates if the given string is an named or unnamed parameter.
	 * A parameter starts with the character ':' or '?' after any leading
	 * white space and wildcards.
	 *       
	 * @param inString
	 * @return true if the string is a parameter
	 */
	public static boolean isParameter(String inString)
	{
		if (inString == null)
		{
			return false;
		}
		int index = 0;
		int endIndex = inString.length();
		// For example, "  %:name" and "%?" count as parameters; "%%" or blank text does not.
		while (index < endIndex && (Character.isWhitespace(inString.charAt(index)) || inString.charAt(index) == DatabaseQueryParameter.SQL_WILDCARD))
		{
			index++;
		}
		if (index == endIndex)
		{
			return false;
		}
		return inString.charAt(index) == DatabaseQueryParameter.START_PARAM || inString.charAt(index) == DatabaseQueryParameter.PARAM_MARKER;
	}
	
	/**
	 * Indicates if the current filter object is a parameter. 
     *   
	 * @return true if the current filter object is a parameter
	 */
	public boolean isParameter()
	{
		return isParameter(comparison);
	}

	/**
	 * Comparison value used with type to construct the sql included in the
	 * select statement.
	 */
	public String getComparison()
	{
		return comparison;
	}

	public void setComparison(String comparison)
	{
		this.comparison = comparison;
	}

	/**
	 * Gets the comparison value in full SQL. This adds surrounding quotes,
	 * percent wildcard characters, etc. Parameters are not quoted.
	 */

	public String getComparisonString()
	{

		// comparison must be non-null for every type except kLiteral, kNull and kNotNull.
		switch (type)
		{

			case kLiteral :
				return comparison;

			case kEquals :
			case kNotEquals :
			case kGreaterThan :
			case kGreaterThanEqual :
			case kLessThan :
			case kLessThanEqual :
			case kLike :
			case kNotLike :
				// Only plain text is quoted: "42", "3.5" and dates stay bare, "abc" becomes
				// "'abc'", and parameters stay bare.
				return (isPlainText() && !isParameter()) ? quoteIfNeeded(comparison) : comparison;

			case kBeginsWith :
			case kDoesNotBeginWith :
				// For example, "abc" gives "'abc%'", "'abc'" gives "'abc%'", and ":p" gives ":p%".
				return isParameter() ? ensureTrailingMarker(comparison, DatabaseQueryParameter.SQL_WILDCARD) : quoteIfNeeded(ensureTrailingMarker(comparison, DatabaseQueryParameter.SQL_WILDCARD));

			case kEndsWith :
			case kDoesNotEndWith :
				return isParameter() ? ensureLeadingMarker(comparison, DatabaseQueryParameter.SQL_WILDCARD) : quoteIfNeeded(ensureLeadingMarker(comparison, DatabaseQueryParameter.SQL_WILDCARD));

			case kContains :
			case kDoesNotContain :
				// For example, "abc" gives "'%abc%'"; a wildcard already present is not doubled.
				return isParameter() ? ensureLeadingMarker(ensureTrailingMarker(comparison, DatabaseQueryParameter.SQL_WILDCARD), DatabaseQueryParameter.SQL_WILDCARD) : quoteIfNeeded(ensureLeadingMarker(ensureTrailingMarker(comparison, DatabaseQueryParameter.SQL_WILDCARD), DatabaseQueryParameter.SQL_WILDCARD));

			case kNull :
			case kNotNull :
				return ""; // "Is [Not] Null" is returned by getTypeString()

			// Unknown types yield "=" here, as in getTypeString.
			default : return "=";

		}

	}

	/**
	 * Constant indicating the type of this comparison. Valid types include:<br>
	 * kEquals (=)<br>
	 * kNotEquals (<>)<br>
	 * kGreaterThan (>)<br>
	 * kGreaterThanEqual (>=)<br>
	 * kLessThan (<)<br>
	 * kLessThanEqual (<=)<br>
	 */
	public int getType()
	{
		return type;
	}

	/** Gets the SQL expression of the type. */
	public String getTypeString()
	{
		switch (type)
		{
			case kLiteral :
				return "";
			case kEquals :
				return "=";
			case kNotEquals :
				return "<>";
			case kGreaterThan :
				return ">";
			case kGreaterThanEqual :
				return ">=";
			case kLessThan :
				return "<";
			case kLessThanEqual :
				return "<=";
			case kBeginsWith :
				// Word operators carry their own surrounding spaces; symbol operators carry none.
				return " Like ";
			case kDoesNotBeginWith :
				return " Not Like ";
			case kEndsWith :
				return " Like ";
			case kDoesNotEndWith :
				return " Not Like ";
			case kContains :
				return " Like ";
			case kDoesNotContain :
				return " Not Like ";
			case kLike :
				return " Like ";
			case kNotLike :
				return " Not Like ";
			case kNull :
				return " Is Null";
			case kNotNull :
				return " Is Not Null";
			default :
				return "="; // $NON-NLS-1$
		}
	}

	/**
	 * Indentation level of this filter in the filter list.
	 */
	public int getLevel()
	{
		return level;
	}

	/**
	 * Connection to the next filter: CONNECT_DEFAULT, CONNECT_AND or
	 * CONNECT_OR.
	 */
	public short getConnect()
	{
		return connect;
	}

	// Convenience
	
	/*
	* Indicates whether the given operator is a null operator.
	*
	* @param type the operator
	* @return whether the given operator would be represented as NULL or NOT NULL in SQL
	*/
	public static boolean isNullOperator(final int type)
	{
		return type == kNull || type == kNotNull;
	}

	/*
	* Indicates whether this operator is a null operator.
	*
	* @return whether the this operator would be represented as NULL or NOT NULL in SQL
	* @see #isNullOperator(int)
	*/
	public boolean isNullOperator()
	{
		return JdbcQueryFilter.isNullOperator(type);
	}
	
	void setColumn(String column)
	{
		this.column = column;
	}

	public String getColumn()
	{
		return column;
	}

	JdbcQueryFilter(int type, String comparison, int level, short connect)
	{
		this.comparison = comparison;
		this.connect = connect;
		this.type = type;
		this.level = level;
	}

	JdbcQueryFilter(BinaryReader bin) throws Exception
	{
		type = bin.readInt();
		comparison = bin.readString();
		// The stored ad hoc flag is skipped, since getAdHoc derives it again from comparison; the
		// field order must match writeTo.
		bin.readShort();
		level = bin.readInt();
		connect = bin.readShort();
	}

	void writeTo(DataWriter bout) throws Exception
	{
		// Field order is type, comparison, ad hoc flag, level, connect; the BinaryReader
		// constructor depends on it.
		bout.writeInt(type);
		bout.writeString(comparison);
		bout.writeShort(getAdHoc()); // Store the adhoc flag as the next parameter
		bout.writeInt(level);
		bout.writeShort(connect);
	}

	public String toString()
	{
		return super.toString();
	}

	public Obj clone(CopyInfo info) throws F1Exception
	{
		// column stays null in the clone, and copy leaves it unchanged too.
		return new JdbcQueryFilter(type, comparison, level, connect);
	}

	public void copy(Obj obj, CopyInfo info) throws F1Exception
	{

		JdbcQueryFilter f = (JdbcQueryFilter)obj;
		type = f.type;
		comparison = f.comparison;
		level = f.level;
		connect = f.connect;
	}

	// ============ Internal utility methods =============

	private boolean isInteger()
	{
		try
		{
			Integer.parseInt(comparison);
		}
		catch (Exception ex)
		{
			return false;
		}
		return true;
	}

	private boolean isDouble()
	{
		try
		{
			// parseDouble also accepts forms such as "1e3", "NaN" or a trailing 'd', so those stay
			// unquoted.
			Double.parseDouble(comparison);
		}
		catch (Exception ex)
		{
			return false;
		}
		return true;
	}

	private boolean isDate()
	{

		// JDBC escape forms beginning "{d" or "{t" are treated as dates without parsing.
		if (comparison.startsWith("{t") || comparison.startsWith("{d") || comparison.startsWith("{d"))
		{ // $NON-NLS-3$ // $NON-NLS-2$ // $NON-NLS-1$
			return true;
		}

		// That didn't seem to match, let's cast a wider net.

		try
		{
			// Uses the default locale's date style, and parse may stop before the end, so text
			// that begins with a date counts as a date.
			DateFormat.getDateInstance().parse(comparison);
		}
		catch (Exception ex)
		{
			return false;
		}
		return true;
	}

	private boolean isPlainText()
	{
		// Anything that parses as an integer, double or date is left unquoted by
		// getComparisonString.
		return !isInteger() && !isDouble() && !isDate();
	}

	private static String ensureLeadingMarker(String s, char marker)
	{

		// An empty string becomes just the marker, for example "%".
		if (s.length() == 0)
		{
			return String.valueOf(marker);
		}
		if (s.charAt(0) == marker)
		{
			return s;
		}
		else if (s.charAt(0) == '\'')
		{
			// A quoted string gets the marker inside the opening quote: "'abc'" becomes "'%abc'".
			if (s.charAt(1) == marker)
			{
				return s;
			}
			else
			{
				return new StringBuffer().append("'").append(marker).append(s.substring(1)).toString(); // $NON-NLS-1$
			}
		}

		return new StringBuffer().append(marker).append(s).toString();

	}

	private static String ensureTrailingMarker(String s, char marker)
	{

		int length = s.length();

		if (length == 0)
		{
			return String.valueOf(marker);
		}
		if (s.charAt(length - 1) == marker)
		{
			return s;
		}
		else if (s.charAt(length - 1) == '\'')
		{
			// A quoted string gets the marker inside the closing quote: "'abc'" becomes "'abc%'".
			if (s.charAt(length - 2) == marker)
			{
				return s;
			}
			else
			{
				return new StringBuffer().append(s.substring(0, length - 1)).append(marker).append("'").toString(); // $NON-NLS-1$
			}
		}

		return new StringBuffer().append(s).append(marker).toString(); // $NON-NLS-1$

	}

	private static String quoteIfNeeded(String s)
	{
		// Already quoted text, named parameters and a lone "?" are passed through.
		if (s.startsWith("\"") || s.startsWith("'") || s.startsWith(":") || s.equals("?"))
		{ // $NON-NLS-4$ // $NON-NLS-3$
			return s;
		}

		// Wraps in single quotes, then doubles each quote inside: "O'Brien" gives "'O''Brien'",
		// and "" gives "''".
		String q = ensureTrailingMarker(ensureLeadingMarker(s, '\''), '\'');
		return q.length() < 2 ? "''" : "'" + q.substring(1, q.length() - 1).replace("'", "''") + "'"; // $NON-NLS-1$
	}
}
