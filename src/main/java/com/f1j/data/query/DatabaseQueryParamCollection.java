package com.f1j.data.query;

import com.calnodor.util.F1Exception;

/**
 * Collection of the parameters of a database query. Parameter kinds are
 * described by the bit flags below.
 */
public interface DatabaseQueryParamCollection {

	/**
	 * This flag indicates an input parameter.
	 */
	int FLAG_INPUT_PARAMETER = 1;

	/**
	 * This flag indicates an output parameter. 
	 */
	int FLAG_OUTPUT_PARAMETER = 1 << 1;

	/**
	 * This flag indicates a named parameter.
	 */
	int FLAG_NAMED_PARAMETER = 1 << 2;

	/**
	 * This flag indicates an adhoc parameter.
	 */
	int FLAG_ADHOC_PARAMETER = 1 << 3;
    
	/**
	 * This flag indicates an adhoc parameter that needs to be false.
	 */
    int FLAG_ADFALSE_PARAMETER = 1 << 4;
	
    /**
     * Each flag is a distinct bit (this one is 32), so flags combine with bitwise OR and no new
     * flag may reuse a bit.
     */
    int FLAG_9X_PARAMETER = 1 << 5;

	void addInputParameter(int index, int sqlType, String value) throws F1Exception;
	
	void addInputParameter(int index, int sqlType, String value, String variableName) throws F1Exception;

	/**
	 * flags is a bitwise combination of the FLAG_ constants above.
	 */
	void addInputParameter(int index, int flags, int sqlType, String value, String variableName) throws F1Exception;
	
	void addInputParameter(int index, int flags, int sqlType, String value, String column, String variableName) throws F1Exception;
	
	void clear();

	void clearOutputParameterInfo();

	DatabaseQueryParameter[] get();

	/** The parameters as ParameterDescriptor entries. */
	java.util.Vector getVector();

	int getInputParameterCount();

	int getOutputParameterCount();

	DatabaseQueryParameter getOutputParameter();

	DatabaseQueryParameter getNamedParameter(String name);
	
    DatabaseQueryParameter getParameter(int index);
    
	boolean isContainsInputParameters();

	boolean isContainsOutputParameter();

	boolean isContainsOutputParameters();
	
	boolean isParameterUsed(String name);
	
	boolean isParameterRequired(String name);

	void removeParameter(int index);

	void removeParameter(String name);

	void setOutputParameterInfo(int index, int sqlType);
	void setOutputParameterInfo(int index, int sqlType, String variableName);


}
