/*
 * Declares the SQL text or stored procedure, fetch size and parameter collection of a database
 * query.
 */
package com.f1j.data.query;

public interface DatabaseQuery {

	short getFetchSize();
	DatabaseQueryParamCollection getParameterCollection();
	String getQuery();
	boolean isQueryStoredProcedure();
	void setQuery(String query, boolean isStoredProcedure);
	void setFetchSize(short fetchSize);
	short getType();
}
