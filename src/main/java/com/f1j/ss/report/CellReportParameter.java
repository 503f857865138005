package com.f1j.ss.report;

import com.f1j.spreadsheet.BookImpl;
import com.f1j.spreadsheet.DefinedName;
import com.calnodor.util.F1Exception;

/**
 * Parameter whose value and type live in a defined name in the book. A preview value and type can
 * be held aside until committed.
 */
public class CellReportParameter extends ReportParameterBase {

	private String previewValue = null;

	private short previewType = -1;

	CellReportParameter(final BookImpl book, final String name, final short type, final String value, boolean stripped, boolean conditional, boolean isNumericDate) throws F1Exception {
		super(book, name,conditional);
		book.getLock();
		try {
			applyValue(value, type, isNumericDate);
			applyStripped(stripped);
		}
		finally {
			book.releaseLock();
		}

	}

	/**
	 * If applying the stored type fails with error 4, the value is applied again as type 1. Any
	 * other error propagates.
	 */
	CellReportParameter(final BookImpl book, final ReportParameter parameter) throws F1Exception {
		super(book, parameter.getName(), parameter.isStripped());
		book.getLock();
		try {
			try {
				applyValue(parameter.getValue(), parameter.getType(), parameter
						.isStrippedInXLS());
			}
			catch (F1Exception e) {
				if (e.getError() == 4) {
					applyValue(parameter.getValue(), (short) 1, parameter
							.isStrippedInXLS());
				}
				else {
					throw e;
				}
			}
			applyStripped(parameter.isReadOnly());
		}
		finally {
			book.releaseLock();
		}

	}

	/**
	 * Creates the name, with an empty value of type 1, only when the book has none. An existing
	 * name is left untouched.
	 */
	CellReportParameter(final BookImpl book, final String name, final boolean conditional, final boolean isNumericDate) throws F1Exception {
		super(book, name,isNumericDate);
		if(book.getDefinedNameByText(this.name)==null){
			book.getLock();
			try {
				applyValue("", (short) 1, true);
				applyStripped(conditional);
			}
			finally {
				book.releaseLock();
			}
		}
	}

	/**
	 * @return the type of the defined name backing this parameter
	 * @exception F1Exception
	 */
	public short getType() throws F1Exception {
		return requireCell().getValueType();
	}

	/**
	 * @return the display text of the defined name backing this parameter
	 * @exception F1Exception
	 */
	public String getValue() throws F1Exception {
		book.getLock();
		try {
			return getDisplayText(requireCell());
		}
		finally {
			book.releaseLock();
		}

	}

	public String getPreviewValue() throws F1Exception {
		return previewValue;
	}

	public ParameterValue getPreviewCellValue()
			throws F1Exception {
		return toCellValue(previewValue);
	}

	/**
	 * get the current value of this parameter object, evaluating formulas
	 */
	public ParameterValue getQueryFormulaValue()
			throws F1Exception {
		book.getLock();
		try {
			String s = getFormattedValue(requireCell());
			if (s != null) {
				// Type 6 text is evaluated as an expression instead of being passed on as text.
				if (getType() == 6) {
					return evaluate2(s);
				}
			}
			return new ParameterValue(book.getGroup(),getType(), s);
		}
		finally {
			book.releaseLock();
		}

	}

	/**
	 * apply a new type for the parameter by this name, keeping its value.
	 * 
	 * @param type
	 *            the new type to coerce the parameter to
	 * @exception F1Exception
	 *  
	 */
	public void setType(final short type) throws F1Exception {
		// Re-applies the current display text under the new type.
		book.getLock();
		try {
			DefinedName v = requireCell();
			applyValue(getDisplayText(v), type, v.isStrippedInXLS());
		}
		finally {
			book.releaseLock();
		}
	}

	/**
	 * apply a value for the parameter by this name, keeping its type.
	 * 
	 * @param value
	 *            the new value to apply.
	 * @exception F1Exception
	 *  
	 */
	public void setValue(final String value) throws F1Exception {
		book.getLock();
		try {
			DefinedName name = requireCell();
			applyValue(value, name.getValueType(), name.isStrippedInXLS());
		}
		finally {
			book.releaseLock();
		}
	}

	/**
	 * @return whether this parameter is stripped when saving as XLS
	 * @exception F1Exception
	 *  
	 */
	public boolean isStrippedInXLS() throws F1Exception {
		return requireCell().isStrippedInXLS();
	}

	/**
	 * sets the stripped status of the parameter object
	 * 
	 * @param stripped
	 *            boolean to set stripped status
	 * @exception F1Exception
	 */
	public void setStripped(final boolean stripped) throws F1Exception {
		// The current flag is read before the lock is taken; the lock is taken only when a change
		// is needed.
		if (stripped != isStrippedInXLS()) {
			book.getLock();
			try {
				requireCell().setStrippedInXLS(stripped);
			}
			finally {
				book.releaseLock();
			}
		}
	}

	/**
	 * Deletes the defined name backing this parameter; failures are ignored.
	 */
	public void delete() {
		book.getLock();
		try {
			book.deleteDefinedName(name);
		}
		catch (Exception ignored) {
		}
		finally {
			book.releaseLock();
		}
	}

	/**
	 * <p>
	 * set the parameter's value, type and stripped flags in one call
	 */
	public void setParameter(final String value, final short type, final boolean stripped, final boolean isDateType)
			throws F1Exception {
		// Only the local field is assigned here; the defined name's flags are not changed by that
		// line.
		this.stripped = stripped;
		applyValue(value, type, isDateType);
	}

	public boolean isReadOnly() throws F1Exception {
		return requireCell().isReadOnly();
	}

	/**
	 * Sets the defined name's read-only flag.
	 */
	public void applyStripped(final boolean stripped) throws F1Exception {
		requireCell().setReadOnly(stripped);
	}

	/**
	 * <p>
	 * Clear the preview value.
	 */
	public void clearPreview() {
		previewValue = null;
		previewType = -1;
	}

	/**
	 * <p>
	 * Set a proposed preview value for this parameter.
	 * 
	 * @param previewValue
	 *            the new preview value to apply.
	 * @param previewType
	 *            the new preview value type
	 *  
	 */
	public void setPreview(final String previewValue, final short previewType) {
		this.previewValue = previewValue;
		this.previewType = previewType;
	}

	/**
	 * <p>
	 * Apply any pending preview value and type, then clear the preview.
	 */
	public void commitPreview() throws F1Exception {
		// The value is applied before the type, so setType re-coerces the new value. A type of -1
		// means no pending type.
		if (previewValue != null) {
			setValue(previewValue);
		}
		if (previewType > -1) {
			setType(previewType);
		}
		clearPreview();
	}

	private String getFormattedValue(DefinedName v) {
		return (v.getExpression() == null) ? null : v.getFormattedText(book, 0, 0, book.getGroup()
				.getBasicLocaleInfo());
	}

	private String getDisplayText(DefinedName v) {
		return (v.getExpression() == null) ? null : v.getDisplayText(book, 0, 0, book.getGroup()
				.getBasicLocaleInfo());
	}

	/**
	 * Throws error 33 when the book has no defined name with this parameter's name.
	 */
	private DefinedName requireCell() throws F1Exception {
		DefinedName name = book.getDefinedNameByText(super.name);
		if (name == null) {
			throw new F1Exception((short) 33);
		}
		return name;
	}


	/**
	 * Redefines the name when it is missing, has no display text, or differs in type or text.
	 * Otherwise it only updates the stripped-in-XLS flag with the third argument.
	 */
	private void applyValue(String value, short type, boolean isNumericDate) throws F1Exception {
		book.getLock();
		try {
			DefinedName currentName = book.getDefinedNameByText(super.name);
			String currentValue = (currentName == null)?null:getDisplayText(currentName);
			short currentType = (currentName == null)?-1:currentName.getValueType();
			if((currentValue==null) || (currentType==-1) || ( currentType!=type) || (!currentValue.equals(value)) ){
				book.setDefinedNameInternal(null, null, 0, 0, super.name, value,book.getGroup().getBasicLocaleInfo(), true, isNumericDate, type);
			} else {
				currentName.setStrippedInXLS(isNumericDate);
			}
			
		}
		finally {
			book.releaseLock();
		}
	}

}
