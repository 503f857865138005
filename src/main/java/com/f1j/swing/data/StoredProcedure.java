/*
 * Describes one stored procedure from database metadata and groups its parameters into
 * ProcedureCallBuilder statements. addStatement starts a new statement for the first parameter and
 * for each return-type parameter. bindParameters asks each parameter to resolve its name by
 * statement and position. prepareQuery sets the call SQL from buildCallSql, applies the catalog,
 * schema and name, and empties the query's parameters.
 */
package com.f1j.swing.data;

import com.f1j.data.query.JdbcQuery;
import com.f1j.data.query.QueryContext;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

class StoredProcedure {

	/**
	 * Turns null into "" and trims anything else, so catalog and schema are never null.
	 */
	private static final String trimNonNull(String val) {
		if (val == null) {
			return "";
		} else {
			return val.trim();
		}
	}

	private String catalog;

	private String schema;

	private String procedureName;

	private String remarks;

	private int procedureType;

	private Vector statements;

	private boolean hasStatements = false;

	StoredProcedure(String cat, String schema) throws SQLException {
		catalog = trimNonNull(cat);
		this.schema = trimNonNull(schema);
	}

	/**
	 * Reads columns 1, 2, 3, 7 and 8. In a DatabaseMetaData.getProcedures row these are the
	 * catalog, schema, name, remarks and procedure type.
	 */
	StoredProcedure(ResultSet rs) throws SQLException {
		catalog = trimNonNull(rs.getString(1));
		schema = trimNonNull(rs.getString(2));
		procedureName = trimNonNull(rs.getString(3));
		remarks = trimNonNull(rs.getString(7));
		procedureType = rs.getShort(8);
	}

	String getCatalog() {
		return catalog;
	}

	String getSchema() {
		return schema;
	}

	String getProcedureName() {
		return procedureName;
	}

	String getRemarks() {
		return remarks;
	}

	/**
	 * A null argument matches anything. Otherwise the argument must equal the stored trimmed value
	 * exactly.
	 */
	boolean matchesNames(String catalog, String schemaPattern) {
		return (catalog == null || catalog.equals(this.catalog))
				&& (schemaPattern == null || schemaPattern.equals(schema));
	}


	/**
	 * Example: parameters IN, IN, RETURN, IN produce two statements, [IN, IN] and [RETURN, IN].
	 */
	void addStatement(ProcedureParameter param) {
		if (statements == null) {
			statements = new Vector();
			hasStatements = true;
		}
		int num = getStatementCount();
		if (num == 0 || param.getColumnType() == DatabaseMetaData.procedureColumnReturn) {
			statements.addElement(new ProcedureCallBuilder(this));
			num++;
		}
		getStatementAt(num - 1).addParam(param);
	}

	/**
	 * With a single statement, the statement index passed is -1. If that statement has a single
	 * parameter, the parameter index is -1 too. With two statements, the indexes are (0, j) and
	 * (1, j).
	 */
	void bindParameters(JdbcQuery query, String group, String quote) {
		int num = getStatementCount();
		for (int i = 0; i < getStatementCount(); i++) {
			ProcedureCallBuilder call = getStatementAt(i);
			int numIn = call.getParamCount();
			for (int j = 0; j < numIn; j++) {
				call.getParam(j).resolveName(query, (num == 1 ? -1 : i),
						(num == 1 && numIn == 1 ? -1 : j), group, quote);
			}
		}
	}

	int getStatementCount() {
		return (statements == null ? 0 : statements.size());
	}

	ProcedureCallBuilder getStatementAt(int index) {
		return (ProcedureCallBuilder) statements.elementAt(index);
	}

	boolean hasStatements() {
		return hasStatements;
	}

	void setHasStatements(boolean hasStatements) {
		this.hasStatements = hasStatements;
	}

	/**
	 * For schema S and name P, a non-Oracle query gives "{CALL " + quoted S + "." + quoted P +
	 * "()}". Oracle gives the same names wrapped in "begin ... (); end;". The empty parentheses
	 * contain no parameter markers.
	 */
	String buildCallSql(boolean oracle) {
		StringBuffer buf = new StringBuffer();
		if (oracle) {
			buf.append("begin ");
		} else {
			buf.append("{");
		}
		if (!oracle) {
			buf.append("CALL ");
		}
		String schema = getSchema();
		if (schema != null && schema.length() > 0) {
			buf.append(ProcedureCallBuilder.quoteIdentifier(
					schema, oracle));
			buf.append(".");
		}
		buf.append(ProcedureCallBuilder.quoteIdentifier(
				getProcedureName(), oracle));

		buf.append("()");
		if (oracle) {
			buf.append("; end;");
		} else {
			buf.append("}");
		}
		return buf.toString();
	}

	void applyToQuery(JdbcQuery query) {
		query.setContext((QueryContext) null);
		query.setCatalog(getCatalog());
		query.setSchema(getSchema());
		query.setProcedureName(getProcedureName());
		query.setResultColumns(null);
	}

	/**
	 * The SQL is set first, then the catalog, schema and name are applied, and finally the
	 * parameter collection is emptied.
	 */
	void prepareQuery(JdbcQuery query) throws Exception {
		query.setQuery(buildCallSql(query.isOracle()), true);
		applyToQuery(query);
		query.getParameterCollection().clear();
	}
}
