/*
 * Scans SQL text one character at a time and handles parameter markers: ':name', the prefixed
 * forms ':?name' and ':!name' with an optional ':default' value, and positional '?'. Markers
 * inside [...], '...' or "..." are not treated as parameters. Every public method runs translate
 * in one of its modes: bindParameters and bindToText collect ParameterDescriptor entries into the
 * caller's vector, parseText rewrites markers into '?' placeholders or clauses and records
 * ParameterBinding entries in boundParams, and bindCollection turns positional '?' into ':name'
 * from a given collection. Scanner state lives in instance fields; flushToken clears the token
 * fields after each marker, and translate does not reset paramCount, so the count carries over
 * between calls on one instance.
 */
package com.f1j.data.query;

import com.f1j.spreadsheet.BookImpl;
import com.f1j.spreadsheet.DefinedName;
import com.f1j.ss.report.ReportParameter;
import com.f1j.ss.report.ReportParameterCollection;
import com.calnodor.util.F1Exception;
import com.calnodor.util.Group;

import java.util.Vector;

public class SqlParameterParser
{
	public SqlParameterParser(BookImpl book)
	{
		this(book, null, null);
	}

	/**
	 * The one-argument form leaves paramCollection and boundParams null; only the parseText path
	 * reads them.
	 */
	public SqlParameterParser(BookImpl book, DatabaseQueryParamCollection parameters, Vector binding)
	{
		paramCollection = parameters;
		boundParams = binding;
		m_book = book;
		m_reportParam = m_book.getReportParameterCollection(false);
	}
	
	/**
	 * An unprefixed name becomes '?' with a binding. A prefixed name whose parameter has a value
	 * becomes the column clause with a binding. Without a value it becomes the default text if
	 * there is one, otherwise "1=1" when isAdHocTrue holds or "1=2" when it does not, and the
	 * method returns false. An unknown name becomes "1=1" and also returns false.
	 */
	private boolean appendParameter(String name, boolean named, StringBuffer output, String defVal, boolean leadingWildcard, boolean trailingWildcard)  
	{
		boolean status = true;
		DatabaseQueryParameter param = paramCollection.getNamedParameter(name);
		if (param != null) 
		{
			if (named)
			{
				ReportParameterRef ref = (ReportParameterRef) param;
				if (ref.isEmpty2())
				{
					output.append(ref.toSqlClause());
					boundParams.add(new ParameterBinding(param, leadingWildcard, trailingWildcard));					
				}
				else
				{
					if (defVal != null && defVal.length() > 0)
						output.append(defVal);
					else
					if (param.isAdHocTrue())
						output.append("1=1");
					else
						output.append("1=2");

					status = false;
				}
			}
			else
			{
				boundParams.add(new ParameterBinding(param, leadingWildcard, trailingWildcard));
				output.append('?');
			}
		}
		else
		{
			output.append("1=1");
			status = false;
		}
		
		return (status);
	}


	public int bindParameters(String text, Vector writeParams)
	{
		translate(text, writeParams, true, null, false);
		return (paramCount);
	}
	
	public String bindToText(String text, Vector writeParams)
	{
		return (translate(text, writeParams, true, null, true));
	}
	
	public String parseText(String text)
	{
		return (translate(text, null, false, null, false));
	}

	/**
	 * In this mode ':' never opens a marker, so only positional '?' markers are rewritten.
	 */
	public String bindCollection(String text, DatabaseQueryParamCollection newParams)
	{
		return (translate(text, null, false, newParams, true));
	}

	/**
	 * The buffered name is validated only when translate received no target vector; a failing name
	 * returns false, and translate then returns that name. Inline mode writes the descriptor
	 * marker, adding ch when add is set; parseText mode passes props as the trailing wildcard
	 * flag.
	 */
	private boolean flushToken(char ch, boolean add, boolean props)
	{
		currentName = nameBuffer.toString();
		boolean status = true;
		if (inlineValues)
		{
			if (!validateOnly || isValidExpression(m_book.getGroup(), currentName))
				addParameterRef(currentName, outputBuffer, hasParamPrefix ? paramPrefixKind : 0, paramNameBuffer.length() > 0 ? paramNameBuffer.toString() : null, 
					ch, add);
			else
				status = false;
		}
		else
			appendParameter(currentName, hasParamPrefix, outputBuffer, paramNameBuffer.length() > 0 ? paramNameBuffer.toString() : null, leadingWildcard, props);
		nameBuffer.setLength(0);
		inNamedParam = false;
		inParamToken = false;
		inQuotedValue = false;
		paramNameBuffer.setLength(0);
		return (status);
	}
	
	/**
	 * Returns null for null text, or the rebuilt text, or null when no output buffer was
	 * allocated, or the offending parameter name when validation fails.
	 */
	private String translate(String text, Vector writeParams, boolean getParams, DatabaseQueryParamCollection newParams, boolean buildString)
	{
		if (text == null)
			return (null);

		sourceText = text;
		inlineValues = getParams;
		if (!inlineValues || buildString)
			outputBuffer = new StringBuffer();
		else
			outputBuffer = null;
		validateOnly = getParams && writeParams == null;
		boolean bindNamed = newParams != null;
		int bindIndex = 0;
		paramList = writeParams;
		int len = sourceText.length();
		for (int pos = 0; pos < len; pos++)
		{
			// Inside a marker, the first character may be a '?' or '!' prefix. For prefixed names,
			// a second ':' opens a default value that may be quoted.
			if (inParamToken)
			{
				if (expectPrefix)
				{
					expectPrefix = false;
					if (sourceText.charAt(pos) == '?' || sourceText.charAt(pos) == '!')
					{
						hasParamPrefix = true;
						// 1 for '?', 2 for '!'
						paramPrefixKind = sourceText.charAt(pos) == '?' ? 1 : 2;
						continue;
					}
					else
						hasParamPrefix = false;
				}			
				else
				if (hasParamPrefix && inNamedParam && expectParamName)
				{
					expectParamName = false;
					if (sourceText.charAt(pos) == '\'' || sourceText.charAt(pos) == '"')
					{
						inQuotedValue = true;
						continue;
					}
				}
				
				// A backslash escapes the next character, so that character is always stored in
				// the name; escaped is cleared once it is stored.
				if (sourceText.charAt(pos) == '\\' && !escaped)
					escaped = true;
				else
				if (!escaped && !inQuotedValue && sourceText.charAt(pos) == '%' )
				{
					// '%' ends the name and marks a trailing wildcard. parseText consumes it, and
					// inline mode writes it back after the marker.
					if (!flushToken(sourceText.charAt(pos), true, true))
						return (currentName);
				}
				else
				if (inQuotedValue && (sourceText.charAt(pos) == '\'' || sourceText.charAt(pos) == '"') && !escaped)
				{
					if (!flushToken(sourceText.charAt(pos), true, false))
						return (currentName);
				}
				else
				if (!escaped && inNamedParam && !inQuotedValue && Character.isWhitespace(sourceText.charAt(pos)))
				{
					// Whitespace ends a default value. parseText copies the space itself, and
					// inline mode writes it through addParameterRef.
					if (!flushToken(sourceText.charAt(pos), true, false))
						return (currentName);
					else
					if (!getParams)
						appendChar(sourceText.charAt(pos));
				}
				else
				if (!Character.isLetterOrDigit(sourceText.charAt(pos)) && sourceText.charAt(pos) != '_' && (!escaped) && !inNamedParam)
				{
					// A ':' after a '?' or '!' prefix starts the default value; any other
					// character that cannot be part of a name ends the marker.
					if (hasParamPrefix && sourceText.charAt(pos) == ':')
					{
						inNamedParam = true;
						paramNameBuffer.setLength(0);
						expectParamName = true;
						inQuotedValue = false;
					}
					else
					{
						if (!flushToken(sourceText.charAt(pos), true, false))
							return (currentName);
						else
						if (!getParams)
							appendChar(sourceText.charAt(pos));
					}
				}
				else
				{
					if (inNamedParam)
						paramNameBuffer.append(sourceText.charAt(pos));
					else
						nameBuffer.append(sourceText.charAt(pos));
					escaped = false;
				}
			}
			else
			{
				// A ':' opens a marker unless it is inside quotes, in bindCollection mode, or part
				// of ':='. A '%' just before it sets leadingWildcard, and the ':' itself is not
				// copied.
				if (!inQuote && !bindNamed && (sourceText.charAt(pos) == ':') && (pos >= len - 1 || sourceText.charAt(pos + 1) != '='))
				{
					nameBuffer.setLength(0);
					inParamToken = true;
					expectPrefix = true;
					escaped = false;
					if (pos != 0)
						leadingWildcard = sourceText.charAt(pos - 1) == '%';
					else
						leadingWildcard = false;
				}
				else
				if (inQuote && sourceText.charAt(pos) == quoteClose)
				{
					inQuote = false;
					appendChar(sourceText.charAt(pos));
				}
				else
				if (!inQuote && "['\"".indexOf(sourceText.charAt(pos)) >= 0)
				{
					inQuote = true;
					// Takes the closer at the same index, so '[' is closed by ']' and each quote
					// by the same quote.
					quoteClose = "]'\"".charAt("['\"".indexOf(sourceText.charAt(pos)));
					appendChar(sourceText.charAt(pos));
				}
				else
				if (!inQuote && sourceText.charAt(pos) == '?')
				{
					if (pos != 0)
						leadingWildcard = sourceText.charAt(pos - 1) == '%';
					else
						leadingWildcard = false;

					if (pos < len - 1)
						trailingWildcard = sourceText.charAt(pos + 1) == '%';
					else
						trailingWildcard = false;

					if (inlineValues)
					{
						// bindToText gives each positional marker a generated report parameter
						// name; bindParameters records it unnamed.
						addParameterRef(buildString ? m_reportParam.nextParameterName() : null, outputBuffer, hasParamPrefix ? paramPrefixKind : 0, 
										paramNameBuffer.length() > 0 ? paramNameBuffer.toString() : null, ' ', false);
					}
					else
					if (bindNamed)
					{
						// A '?' right after ':' is left alone. Otherwise it is replaced by ':' and
						// the name of the next collection entry, which is then consumed. bindIndex
						// advances even when no entry exists, so later markers keep their
						// positions.
						if (pos == 0 || sourceText.charAt(pos - 1) != ':')
						{
							DatabaseQueryParameter dbParam = newParams.getParameter(bindIndex);
							if (dbParam != null)
							{
								appendChar(':');
								appendText(dbParam.getName());
								((BindableParamCollection) newParams).consume(bindIndex);
							}
							else
								appendChar(sourceText.charAt(pos));
							bindIndex++;
						}
						else
							appendChar(sourceText.charAt(pos));
					}
					else
					{
						// parseText keeps the '?' and binds the collection entry at the running
						// paramCount.
						boundParams.addElement(new ParameterBinding(paramCollection.getParameter(paramCount++), leadingWildcard, trailingWildcard));
						appendChar(sourceText.charAt(pos));
					}
				}
				else
				if (sourceText.charAt(pos) == '%' && !getParams && !bindNamed)
				{
					if (pos == len - 1 || (sourceText.charAt(pos + 1) != ':' && sourceText.charAt(pos + 1) != '?'))
						appendChar(sourceText.charAt(pos));
				}
				else
					appendChar(sourceText.charAt(pos));
			}
		}
		
		// A marker that runs to the end of the text is flushed with no trailing character written.
		if (inParamToken)
		{
			if (!flushToken(' ', false, trailingWildcard))
				return (currentName);		
		}
		
		return (outputBuffer == null ? null : outputBuffer.toString());
	}

	private void appendChar(char ch)
	{
		if (outputBuffer != null)
			outputBuffer.append(ch);
	}

	private void appendText(String text)
	{
		if (outputBuffer != null)
			outputBuffer.append(text);
	}

	/**
	 * Flags start at 33 (bits 0x20 and 1). A name adds 4, a '?' prefix adds 8 and a '!' prefix
	 * adds 0x10.
	 */
	private void addParameterRef(String name, StringBuffer sql, int paramType, String defaultValue, char trailing, boolean appendTrailing)
	{
		int flags = 33;
		if (name != null)
			flags |= 4;
		
		switch (paramType)
		{
			case 1:
				flags |= 8;
				break;
			case 2:
				flags |= 0x10;
				break;
		}

		ParameterDescriptor p = null;
		// Type and value come from the report parameter of the same name when one exists; if
		// reading them fails, the two-argument constructor's defaults apply.
		ReportParameter reportParam = name == null ? null : m_book.getReportParameterCollection().findParameter(name); 
		if (reportParam != null)
		{
			try
			{
				p = new ParameterDescriptor(flags, name, reportParam.getType(), reportParam.getValue());
			}
			catch (F1Exception e)
			{
				p = new ParameterDescriptor(flags, name);
			}
		}
		else
			p = new ParameterDescriptor(flags, name);
		// Duplicates are detected by name through ParameterDescriptor.equals; unnamed descriptors
		// compare by identity, so each one is added.
		if (paramList.indexOf(p) == -1)
			paramList.addElement(p);
		// Writes the marker back. For example, name "city" with a '?' prefix, default "NY" and an
		// appended space gives ":?city:NY ".
		if (sql != null)
		{	
			sql.append(':');
			if (paramType == 2)
				sql.append('!');
			else
				if (paramType == 1)
					sql.append('?');
			sql.append(name);
			if (defaultValue != null && defaultValue.length() > 0)
			{
				sql.append(':');
				sql.append(defaultValue);
			}
			if (appendTrailing)
				sql.append(trailing);
		}
	}
	
	/**
	 * Holds the group lock while checking. One leading ':' and then one '?' or '!' are removed, so
	 * ":?city" is checked as "city"; blank input or a bare prefix returns false.
	 */
	public static boolean isValidExpression(Group g, String val)
	{
		g.getLock();
		try
		{
			val = val.trim();
			if (val.length() == 0)
				return (false);
			
			// Allow for colon and question mark...
			if (val.startsWith(":"))
				val = val.substring(1);
			if (val.startsWith("?"))
				val = val.substring(1);
			else
			if (val.startsWith("!"))
				val = val.substring(1);
				
			if (val.length() == 0)
				return (false);
			
			return (DefinedName.isValidName(g, val));
		}
		finally
		{
			g.releaseLock();
		}
	}
	
	private final DatabaseQueryParamCollection paramCollection;
	private final Vector boundParams;
	private final BookImpl m_book;
	private final ReportParameterCollection m_reportParam;
	private final StringBuffer nameBuffer = new StringBuffer();
	private String currentName;
	private StringBuffer outputBuffer;
	private final StringBuffer paramNameBuffer = new StringBuffer();
	private String sourceText;
	private Vector paramList;
	private boolean inlineValues;
	private boolean inParamToken = false;
	private boolean expectParamName = false;
	private boolean inQuotedValue = false;
	private boolean inQuote = false;
	private boolean inNamedParam = false;
	private boolean escaped = false;
	private boolean hasParamPrefix = false;
	private int paramPrefixKind = 0;
	private boolean expectPrefix = false;
	private int paramCount = 0;
	private char quoteClose = '\'';
	private boolean leadingWildcard = false;
	private boolean trailingWildcard = false;
	private boolean validateOnly;
}
