/*
 * Holds a text value picked from an options array and converts between that text and its position
 * in the array. A null value passed to the constructor or to setOptions is stored as the empty
 * string.
 */
package com.f1j.swing.data;

public class CellValue {

	private String[] options;

	private String value;

	private boolean initialized = false;

	public CellValue(String[] options, String value) {
		setOptions(options, value);
		initialized = false;
	}

	public void setOptions(String[] options, String value) {
		initialized = true;
		this.options = options;
		this.value = (value == null ? "" : value);
	}

	/**
	 * A Number selects an option by index, and an index out of range gives null: index 5 with
	 * three options gives null. A CellValue copies its text. Any other type leaves the value
	 * unchanged.
	 */
	public void setValue(Object obj) {
		if (obj == null) {
			value = "";
		} else if (obj instanceof String) {
			value = (String) obj;
		} else if (obj instanceof Number) {
			int i = ((Number) obj).intValue();
			value = (i < 0 || i >= options.length ? null : options[i]);
		} else if (obj instanceof CellValue) {
			value = ((CellValue) obj).getValue();
		}
	}

	public String getValue() {
		return value;
	}

	/**
	 * Returns the first position whose option equals the value. Gives -1 when nothing matches or
	 * when value or options is null.
	 */
	public int getIndex() {
		int rc = -1;
		if (value != null && options != null) {
			for (int i = 0; i < options.length; ++i)
				if (value.equals(options[i])) {
					rc = i;
					break;
				}
		}
		return rc;
	}

	public void selectIndex(int index) {
		value = options[index];
	}

	public String toString() {
		return value;
	}
}
