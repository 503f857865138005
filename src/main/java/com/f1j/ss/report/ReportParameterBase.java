package com.f1j.ss.report;

import com.f1j.spreadsheet.BookImpl;
import com.f1j.spreadsheet.EvalResult;
import com.f1j.spreadsheet.SheetImpl;
import com.calnodor.util.BasicLocaleInfo;
import com.calnodor.util.DateTime;
import com.calnodor.util.F1Exception;
import com.calnodor.util.Group;
import com.calnodor.util.NumberParser;
import com.calnodor.util.Obj;

/**
 * Holds the book, the defined-name text, and a stripped flag kept on this object.
 */
public abstract class ReportParameterBase extends Obj implements ReportParameter {

	protected final String name;

	protected final BookImpl book;

	protected boolean stripped;

	protected boolean enabled = true;

	/** Set for the output parameter of a stored procedure. */
	protected boolean output;

	ReportParameterBase(final BookImpl book, final String name, final boolean stripped) {
		super();
		this.book = book;
		this.stripped = stripped;
		this.name = name;
	}

	public String getName() {
		return name;
	}

	/**
	 * Returns the stripped attribute of this parameter.
	 * 
	 * @return true if this parameter is stripped.
	 */
	public boolean isStripped() {
		return stripped;
	}

	/**
	 * Removes this parameter from its book.
	 */
	public abstract void delete();

	public void dispose() {
		delete();
	}

	public boolean isEnabled() {
		return enabled;
	}

	public boolean isHidden() throws F1Exception {
		return false;
	}

	public boolean isInternal() {
		for (int i = 0; i < ReportParameters.SYSTEM_PARAMETER_NAMES.length; i++) {
			if (ReportParameters.SYSTEM_PARAMETER_NAMES[i].equals(name))
				return true;
		}
		return false;
	}

	public void setOutput(boolean output) throws F1Exception {
		this.output = output;
	}

	public boolean isOutput() {
		return output;
	}

	public void update(String value, short type, boolean enabled, boolean strippedInXLS) throws F1Exception {
		setType(type);
		setValue(value);
		this.enabled = enabled;
		setStripped(strippedInXLS);
	}

	public void updateStripped(boolean stripped) throws F1Exception {
		setStripped(stripped);
	}

	public ParameterValue getCurrentValue() throws F1Exception {
		return toCellValue(getValue());
	}

	/**
	 * evaluate the expression on the first sheet of the book
	 * 
	 * @param expressionStr
	 *            to be evaluated
	 * @return the value that is the result of the evaluation
	 */
	protected ParameterValue evaluate2(final String expressionStr)
			throws F1Exception {
		book.getLock();
		try {
			// Evaluates at row 0, column 0 of the first sheet, under the book lock.
			EvalResult evaluate = book.getCalcEngine().evaluate(expressionStr,
					(SheetImpl) book.getSheet(0), 0, 0, true, book.getGroup()
							.getBasicLocaleInfo());
			return new ParameterValue(getType(), evaluate);
		}
		finally {
			book.releaseLock();
		}

	}

	/**
	 * <p>
	 * Convert the string to a parameter value of this parameter's type.
	 * Surrounding double quotes are stripped for date-time values.
	 * 
	 * @param stringValue
	 *            raw string value representing the parameter value
	 * @return ParameterValue
	 */
	protected ParameterValue toCellValue(final String stringValue)
			throws F1Exception {
		// For type 4, stringValue must be non-null, because it is used before the null check
		// below; an empty date is an empty value.
		short type = getType();
		if (type == 4 && stringValue.length() > 0) {
			String text = stringValue;

			// Strip surrounding quotes.
			if (text.startsWith("\"") && text.endsWith("\""))
				text = text.substring(1, text.length() - 1);

			// Translate string date to numeric date.
			Group grp = book.getGroup();
			BasicLocaleInfo loc = grp.getBasicLocaleInfo();
			final NumberParser parser = grp.getStringParser(text);
			DateTime dt = new DateTime();
			// When date-time parsing fails, the whole text must parse as a number that is a valid
			// date; otherwise error 73 is thrown.
			if (!dt.stringToDateTime(grp, parser, null)) {
				// Couldn't parse the date time, try to at least parse the date.
				final NumberParser numberParser = grp.getStringParser(text);
				try {
					if (!numberParser.parseNumber(loc.m_ctThousandsSeparator,
							loc.m_ctDecimalSeparator)
							|| !numberParser.isComplete()
							|| !DateTime.isValidDate(numberParser.number))
						throwF1Exception((short) 73);
					dt = new DateTime(numberParser.number);
				}
				finally {
					// numberParser is released even when parsing throws.
					grp.release(numberParser);
				}
			}
			if (!dt.dateTimeToNumber())
				throwF1Exception((short) 73);

			// The date goes into the value in JDBC escape form.
			return new ParameterValue(book.getGroup(), type, dt.dateToJDBCEscape());
		}
		else if (stringValue == null) {
			return new ParameterValue(book.getGroup(), type, stringValue);
		}
		else if (type == 6) {
			return evaluate2(stringValue);
		}
		return new ParameterValue(book.getGroup(), type, stringValue);
	}

	public abstract void applyStripped(boolean stripped) throws F1Exception;

	public abstract boolean isReadOnly() throws F1Exception;

	/**
	 * <p>
	 * set the parameter's value, type and stripped flags in one call
	 */
	public abstract void setParameter(String value, short type, boolean stripped, boolean isDateType)
			throws F1Exception;

	/**
	 * sets the stripped status of the parameter object
	 * 
	 * @param stripped
	 *            boolean to set stripped status
	 * @exception F1Exception
	 */
	public abstract void setStripped(boolean stripped) throws F1Exception;

	public abstract ParameterValue getPreviewCellValue()
			throws F1Exception;

	public abstract String getPreviewValue() throws F1Exception;

	/**
	 * @return whether this parameter is stripped when saving as XLS
	 * @exception F1Exception
	 *  
	 */
	public abstract boolean isStrippedInXLS() throws F1Exception;

	/**
	 * apply a value for the parameter by this name.
	 * 
	 * @param value
	 *            the new value to apply.
	 * @exception F1Exception
	 *  
	 */
	public abstract void setValue(String value) throws F1Exception;

	/**
	 * apply a new type for the parameter by this name.
	 * 
	 * @param type
	 *            the new type to coerce the parameter to
	 * @exception F1Exception
	 *  
	 */
	public abstract void setType(short type) throws F1Exception;

	/**
	 * get the current value of this parameter object
	 */
	public abstract ParameterValue getQueryFormulaValue()
			throws F1Exception;

	/**
	 * @return the value of this parameter
	 * @exception F1Exception
	 */
	public abstract String getValue() throws F1Exception;

	/**
	 * @return the type of this parameter
	 * @exception F1Exception
	 */
	public abstract short getType() throws F1Exception;

}
