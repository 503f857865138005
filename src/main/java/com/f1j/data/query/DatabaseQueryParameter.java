package com.f1j.data.query;

import com.f1j.ss.report.ParameterValue;
import com.f1j.ss.report.ReportParameter;
import com.calnodor.util.F1Exception;

public interface DatabaseQueryParameter {

	/**
	 * Character used to indicate start of parameter.
	 */
	public static final char START_PARAM = ':';

	/**
	 * These follow START_PARAM in ad hoc parameters: ":?" marks true and ":!" false, as
	 * JdbcQueryFilter parses them.
	 */
	public static final char ADHOC_TRUE_MARKER = '?';
	public static final char ADHOC_FALSE_MARKER = '!';


	/**
	 * Same character as ADHOC_TRUE_MARKER; a lone '?' is an unnamed parameter.
	 */
	public static final char PARAM_MARKER = '?';
	
	/**
	 * JdbcQueryFilter.isParameter skips leading wildcards before looking for a marker.
	 */
	public static final char SQL_WILDCARD = '%';

	/**
	 * Same values JdbcQueryFilter.getAdHoc returns; 0 there means not ad hoc.
	 */
	public static final short eAdHocTrue = 1;
	public static final short eAdHocFalse = 2;

	/**
	 * The column the parameter is compared against.
	 */
	String getColumn();

	/** Gets the index in the query of the parameter */
	int getIndex();

	/** Gets the name of the parameter */
	String getName();

	/**
	 * The driver independent data type.
	 */
	int getType();

	/** Gets the value stored for the parameter. */
	String getValue();

	/** Sets the value for the parameter. */
	void setValue(String value);

	boolean isAdHocParameter();
	
	boolean isAdHocTrue();
	
	boolean isOutputParameter();
	
	boolean isInputParameter();
	
	boolean isNamedParameter();
	
	
	ParameterValue getQueryValue() throws F1Exception;
	
	void convertToNamed();
	
	int getSQLType();
	
	void refreshReportParameter(ReportParameter param);
	
}
