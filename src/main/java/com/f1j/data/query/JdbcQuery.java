package com.f1j.data.query;

import com.f1j.data.adapter.CellAdapter;
import com.f1j.data.handler.Handler;
import com.f1j.data.source.JDBC;
import com.f1j.data.source.WrappedConnection;
import com.f1j.spreadsheet.BinaryReader;
import com.f1j.spreadsheet.BookImpl;
import com.f1j.spreadsheet.CopyContext;
import com.f1j.spreadsheet.DataWriter;
import com.f1j.ss.report.ParameterValue;
import com.f1j.ss.report.ReportParameter;
import com.calnodor.util.CopyInfo;
import com.calnodor.util.F1Exception;
import com.calnodor.util.Obj;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Vector;

/**
 * A query of a JDBC source. Its SQL text is run as given; parameters written in it (":name" for
 * a report parameter, "?" by position) are sent to the driver as bound values, never pasted into
 * the text. A stored procedure is called through a CallableStatement.
 */
public class JdbcQuery extends RefreshableQuery implements DatabaseQuery {

    /**
     * One run of the query: its SQL, its bound values and the rows it gave.
     */
    public class Execution {
        private final String query;
        private final Vector parameters;
        private int rowCount;
        private PreparedStatement statement;

        Execution(String query, Vector parameters) {
            this.query = query;
            this.parameters = parameters;
        }

        public String getQuery() {
            return query;
        }

        /** The ParameterBinding entries of the run, in placeholder order. */
        public Vector getParameters() {
            return parameters;
        }

        /**
         * The SQL with the bound values shown in place of the placeholders, for display only.
         */
        public String getQueryWithParameters(boolean quoteText) {
            // A null query yields the empty string.
            String sql = query == null ? "" : query;
            StringBuffer out = new StringBuffer();
            int p = 0;
            boolean quoted = false;
            for (int i = 0; i < sql.length(); i++) {
                char c = sql.charAt(i);
                // Each single quote flips the quoted state, so a '?' inside a string literal stays
                // text and takes no value. A doubled quote flips twice and leaves the state as it
                // was.
                if (c == '\'')
                    quoted = !quoted;
                // Once the bindings run out, further placeholders are copied as they are.
                if (c == '?' && !quoted && p < parameters.size()) {
                    // valueOf adds the wildcards, so a binding of "ab" with both shows as "%ab%".
                    String v = valueOf((ParameterBinding) parameters.elementAt(p++));
                    // A null value shows as the bare word NULL, never quoted.
                    if (v == null)
                        out.append("NULL");
                    else if (quoteText)
                        out.append('\'').append(v).append('\'');
                    else
                        out.append(v);
                } else {
                    out.append(c);
                }
            }
            return out.toString();
        }

        public int getRowCount() {
            return rowCount;
        }

        public void reset() {
            rowCount = 0;
        }

        /** Cancels the statement while it runs. */
        public synchronized void close() {
            // This may run from another thread while the query executes. The lock pairs with
            // setStatement, so the cancel sees the statement of the current run.
            if (statement != null) {
                try {
                    // A failed cancel is ignored, and the run goes on to its own end.
                    statement.cancel();
                } catch (SQLException e) {
                }
            }
        }

        /**
         * Set before execution starts, so close can reach the statement during the run.
         */
        synchronized void setStatement(PreparedStatement statement) {
            this.statement = statement;
        }
    }

    private String query;
    private boolean storedProcedure;
    private short fetchSize;
    private final QueryParameterCollection parameters;
    private Vector parameterList;
    private QueryContext context;
    private String catalogName;
    private String schemaName;
    private String procedureName;
    private String procedureCall;
    private String procedureSignature;
    private String[] resultColumns;
    private int resultIndex;
    private boolean previewMode;
    private boolean editMode;
    private boolean suppressed;
    private boolean parameterChanged;
    private Execution lastExecution;
    private Execution procedureExecution;
    private Execution executor;

    public JdbcQuery(String name, JDBC source, BookImpl book) throws F1Exception {
        super(name, source, book);
        parameters = new QueryParameterCollection(this);
        setDataHandlerType(Handler.kRowSource);
    }

    public Obj clone(CopyInfo info) throws F1Exception {
        CopyContext cc = (CopyContext) info;
        // A copy into another book takes the target book and source; otherwise it shares this
        // query's book and source.
        BookImpl dstBook = cc.hasTarget() ? cc.targetBook : book;
        JdbcQuery copy = new JdbcQuery(null, (JDBC) (cc.hasTarget() ? cc.targetSource : source), dstBook);
        copy.copy(this, info);
        return copy;
    }

    public void copyFrom(DataQuery source, CopyInfo info) throws F1Exception {
        super.copyFrom(source, info);
        JdbcQuery other = (JdbcQuery) source;
        query = other.query;
        storedProcedure = other.storedProcedure;
        fetchSize = other.fetchSize;
        catalogName = other.catalogName;
        schemaName = other.schemaName;
        procedureName = other.procedureName;
        procedureCall = other.procedureCall;
        procedureSignature = other.procedureSignature;
        resultIndex = other.resultIndex;
        parameters.copy(other.parameters, info);
        // The copy does not share the design; its getContext builds a fresh one when asked.
        context = null;
    }

    public short getType() {
        return 0;
    }

    public String getDescription() {
        return query == null ? "" : query;
    }

    public BookImpl getOwner() {
        return book;
    }

    // ---- definition ----

    public String getQuery() {
        return query;
    }

    public void setQuery(String query, boolean isStoredProcedure) {
        this.query = query;
        this.storedProcedure = isStoredProcedure;
        // New SQL makes the cached metadata and the source state stale.
        invalidateMetaData();
        resetSource();
    }

    public void setSql(String sql) {
        setQuery(sql, false);
    }

    public boolean isQueryStoredProcedure() {
        return storedProcedure;
    }

    /** Forgets the SQL, the parameters and the design. */
    public void resetQuery() {
        query = null;
        storedProcedure = false;
        parameters.clear();
        context = null;
        lastExecution = null;
        invalidateMetaData();
    }

    public short getFetchSize() {
        return fetchSize;
    }

    public void setFetchSize(short fetchSize) {
        this.fetchSize = fetchSize;
    }

    public DatabaseQueryParamCollection getParameterCollection() {
        return parameters;
    }

    public Vector getParameterList() {
        return parameterList;
    }

    public void setParameterList(Vector list) {
        parameterList = list;
        // Stays true until a refresh that returns a result set gets through the handler;
        // finishRefresh clears it only then.
        parameterChanged = true;
    }

    public void setParameters(Vector list) {
        setParameterList(list);
    }

    public boolean isParameterChanged() {
        return parameterChanged;
    }

    /** Each parameter takes the book's report parameter of its name, as the book now holds it. */
    public void refreshParameters() {
        DatabaseQueryParameter[] list = parameters.get();
        // A null list from get() means there is nothing to refresh.
        for (int i = 0; list != null && i < list.length; i++) {
            ReportParameter p = book.getReportParameterCollection(false).findParameter(list[i].getName());
            // A parameter with no report parameter of its name keeps what it had.
            if (p != null)
                list[i].refreshReportParameter(p);
        }
    }

    public boolean isParameterUsed(String name) {
        return parameters.isParameterUsed(name);
    }

    public boolean isParameterRequired(String name) {
        return parameters.isParameterRequired(name);
    }

    public QueryContext getContext() {
        // Built on first use, so getContext never returns null, while getQueryContext may.
        if (context == null)
            context = new QueryContext(this);
        return context;
    }

    public void setContext(QueryContext context) {
        this.context = context;
    }

    /** The query builder's design, or null when the query has none. */
    public QueryContext getQueryContext() {
        return context;
    }

    public void setQueryContext(QueryContext context) {
        setContext(context);
    }

    /**
     * Reads the query design saved after the SQL.
     */
    public void readDefinition(BinaryReader reader) throws Exception {
        QueryContext ctx = new QueryContext(this);
        ctx.load(reader.readInt(), reader);
        // Assigned only after load returns, so a failed read leaves the previous design in place.
        context = ctx;
    }

    public void writeDefinition(DataWriter writer) throws Exception {
        // getContext makes an empty design if none exists; writeTo calls this only when one
        // exists.
        getContext().writeTo(writer);
    }

    public String getCatalogName() {
        return catalogName;
    }

    public void setCatalogName(String name) {
        catalogName = name;
    }

    public void setCatalog(String name) {
        setCatalogName(name);
    }

    public String getSchemaName() {
        return schemaName;
    }

    public void setSchemaName(String name) {
        schemaName = name;
    }

    public void setSchema(String name) {
        setSchemaName(name);
    }

    public String getProcedureName() {
        return procedureName;
    }

    public void setProcedureName(String name) {
        procedureName = name;
    }

    public String getProcedure() {
        return procedureName;
    }

    public String getProcedureCall() {
        return procedureCall;
    }

    public void setProcedureCall(String call) {
        procedureCall = call;
    }

    public String getProcedureSignature() {
        return procedureSignature;
    }

    public void setProcedureSignature(String signature) {
        procedureSignature = signature;
    }

    public void setResultColumns(String[] columns) {
        resultColumns = columns;
    }

    public int getResultIndex() {
        return resultIndex;
    }

    public void setPreviewMode(boolean preview) {
        previewMode = preview;
    }

    public void setEditMode(boolean edit) {
        editMode = edit;
    }

    public void setSuppressed(boolean suppressed) {
        this.suppressed = suppressed;
    }

    public Execution getLastExecution() {
        return lastExecution;
    }

    public Execution getProcedureExecution() {
        return procedureExecution;
    }

    /** The run in progress, or null. */
    public Execution getExecutor() {
        return executor;
    }

    public int getResultRowCount() {
        return lastExecution == null ? 0 : lastExecution.getRowCount();
    }

    public boolean isOracle() {
        // The match ignores case and finds "oracle" anywhere in the driver name.
        return getJdbc().getDriverName().toLowerCase().indexOf("oracle") >= 0;
    }

    /** Oracle procedures are called through a PL/SQL block. */
    public boolean usesPlsql() {
        return isOracle();
    }

    /** Whether procedure calls show the parameter values. */
    public boolean usesValues() {
        // Plain SQL always shows values; a stored procedure shows them only once a procedure call
        // text is set.
        return !storedProcedure || procedureCall != null;
    }

    // ---- connection ----

    private JDBC getJdbc() {
        return (JDBC) getDataSource();
    }

    public WrappedConnection acquireConnection() throws F1Exception {
        WrappedConnection con = getJdbc().getConnection();
        // Code 76 is used both for a missing connection and for any SQLException below.
        if (con == null)
            throw new F1Exception((short) 76, "no connection");
        return con;
    }

    public void releaseConnection(WrappedConnection con) {
        if (con != null)
            con.close();
    }

    /**
     * Checks the SQL with the database without running it.
     */
    public boolean verifySQL() throws F1Exception {
        if (query == null || query.trim().length() == 0)
            return false;
        // The connection is released in the finally block whatever happens.
        WrappedConnection con = acquireConnection();
        try {
            Vector bindings = new Vector();
            // Preparing is enough for the database to check the SQL; nothing is executed.
            PreparedStatement st = prepare(con.getConnection(), query, bindings);
            st.close();
            return true;
        } catch (SQLException e) {
            throw new F1Exception((short) 76, e.getMessage());
        } finally {
            releaseConnection(con);
        }
    }

    // ---- running ----

    /**
     * Prepares the statement for the SQL, with its parameters turned into placeholders whose
     * values are bound.
     */
    private PreparedStatement prepare(Connection con, String sql, Vector bindings) throws SQLException, F1Exception {
        // The parser fills bindings in placeholder order. A null result means the text needs no
        // rewriting.
        String text = new SqlParameterParser(book, parameters, bindings).parseText(sql);
        if (text == null)
            text = sql;
        PreparedStatement st;
        if (storedProcedure) {
            String call = text.trim();
            // Text already in JDBC escape form is kept; otherwise "proc(?, ?)" becomes "{call
            // proc(?, ?)}".
            if (!call.startsWith("{"))
                call = "{call " + call + "}";
            st = con.prepareCall(call);
        } else {
            st = con.prepareStatement(text);
        }
        // Zero or a negative size leaves the driver's default.
        if (fetchSize > 0)
            st.setFetchSize(fetchSize);
        // JDBC parameter indexes start at 1.
        for (int i = 0; i < bindings.size(); i++)
            bind(st, i + 1, (ParameterBinding) bindings.elementAt(i));
        return st;
    }

    private static String valueOf(ParameterBinding b) {
        DatabaseQueryParameter p = b.getParameter();
        String v = p == null ? null : p.getValue();
        if (v == null)
            return null;
        // For "ab" with both wildcards the value becomes "%ab%", the form a LIKE pattern takes.
        if (b.hasLeadingWildcard())
            v = "%" + v;
        if (b.hasTrailingWildcard())
            v = v + "%";
        return v;
    }

    /**
     * Binds the parameter's query value (ReportParameterRef.getQueryValue: a formula evaluated, a
     * number parsed by the parameter's type) with the JDBC setter of that type; with wildcards,
     * or for a type without one, its text.
     */
    private static void bind(PreparedStatement st, int index, ParameterBinding b) throws SQLException, F1Exception {
        DatabaseQueryParameter p = b.getParameter();
        ParameterValue qv = p == null ? null : p.getQueryValue();
        boolean wildcard = b.hasLeadingWildcard() || b.hasTrailingWildcard();
        String v;
        // For query value types 1, 4 and 6 the text comes from the query value itself; otherwise
        // it comes from the parameter's own value.
        if (qv != null && !qv.isEmpty() && (qv.getType() == 1 || qv.getType() == 4 || qv.getType() == 6)) {
            v = qv.getString();
            if (b.hasLeadingWildcard())
                v = "%" + v;
            if (b.hasTrailingWildcard())
                v = v + "%";
        } else {
            v = valueOf(b);
        }
        // A missing value binds SQL NULL, typed as VARCHAR.
        if (v == null) {
            st.setNull(index, Types.VARCHAR);
            return;
        }
        // With a wildcard the value is a pattern, so it must go as text whatever its type.
        if (qv != null && !qv.isEmpty() && !wildcard) {
            switch (qv.getType()) {
                // Type 2 binds as int and 3 and 5 as double; every other type falls through to
                // text.
                case 2:
                    st.setInt(index, qv.getInt());
                    return;
                case 3:
                case 5:
                    st.setDouble(index, qv.getDouble());
                    return;
                default:
                    break;
            }
        }
        st.setString(index, v);
    }

    private ResultSet run(PreparedStatement st) throws SQLException {
        // true means the first result is a result set.
        if (st.execute())
            return st.getResultSet();
        // a procedure may return update counts before its rows
        while (true) {
            // Update counts before the rows are skipped. When getMoreResults is false and the
            // update count is -1, no results remain and null is returned.
            if (st.getMoreResults())
                return st.getResultSet();
            if (st.getUpdateCount() == -1)
                return null;
        }
    }

    public QueryMetaData[] getAllMetaData() throws Exception {
        return getProcedureMetaData(null);
    }

    /**
     * The metadata of the result of the given SQL, or of the query's own SQL for null.
     */
    public QueryMetaData getQueryMetaData(String sql) throws Exception {
        QueryMetaData[] m = getProcedureMetaData(sql);
        // resultIndex is clamped to the last result: with one result and resultIndex 2, m[0] is
        // used.
        return m.length == 0 ? null : m[Math.min(resultIndex, m.length - 1)];
    }

    /**
     * The metadata of each result of the given SQL, or of the query's own SQL for null.
     */
    public QueryMetaData[] getProcedureMetaData(String sql) throws Exception {
        String text = sql == null ? query : sql;
        if (text == null || text.trim().length() == 0)
            return new QueryMetaData[0];
        WrappedConnection con = acquireConnection();
        PreparedStatement st = null;
        try {
            Vector bindings = new Vector();
            st = prepare(con.getConnection(), text, bindings);
            // For plain SQL the driver may describe the result without running it. A stored
            // procedure, or a driver that returns null here, has to run.
            ResultSetMetaData md = storedProcedure ? null : st.getMetaData();
            ResultSet rs = null;
            if (md == null) {
                // One row is enough for the metadata and keeps the run short.
                st.setMaxRows(1);
                rs = run(st);
                md = rs == null ? null : rs.getMetaData();
            }
            QueryMetaData result = md == null ? null : QueryMetaDataImpl.create(md, getGroupingColumns());
            if (rs != null)
                rs.close();
            // The array holds at most one result, or none when nothing was described.
            return result == null ? new QueryMetaData[0] : new QueryMetaData[] { result };
        } catch (SQLException e) {
            throw new F1Exception((short) 76, e.getMessage());
        } finally {
            // Statement and connection are closed even when preparing or running fails.
            if (st != null)
                st.close();
            releaseConnection(con);
        }
    }

    /**
     * Runs the SQL and sends its rows through the data handler to the adapter.
     */
    public void finishRefresh(CellAdapter adapter) throws Exception {
        if (query == null || query.trim().length() == 0)
            throw new F1Exception((short) 31);
        WrappedConnection con = acquireConnection();
        PreparedStatement st = null;
        Vector bindings = new Vector();
        Execution exec = new Execution(query, bindings);
        try {
            st = prepare(con.getConnection(), query, bindings);
            // The statement and executor are set before running, so close can cancel the run and
            // getExecutor can show it.
            exec.setStatement(st);
            executor = exec;
            // Preview reads at most 50 rows.
            if (previewMode)
                st.setMaxRows(50);
            ResultSet rs = run(st);
            // With no result set, nothing reaches the handler and parameterChanged stays set. The
            // run is still recorded, with 0 rows.
            if (rs == null)
                return;
            QueryMetaData meta = getMetaData(true);
            // Cached metadata whose field count differs from the result's column count is rebuilt
            // from the result.
            if (meta == null || meta.getFieldCount() != rs.getMetaData().getColumnCount())
                meta = QueryMetaDataImpl.create(rs.getMetaData(), getGroupingColumns());
            Handler handler = getDataHandler();
            if (handler == null)
                throw new F1Exception((short) 59);
            exec.rowCount = handler.refresh(meta, new ResultSetRowSource(rs, meta), adapter, getDataRanges());
            rs.close();
            // Cleared only when the rows went through without error.
            parameterChanged = false;
        } catch (SQLException e) {
            throw new F1Exception((short) 76, e.getMessage());
        } finally {
            // Runs on every outcome: the executor is cleared and the run is recorded. So
            // getLastExecution also shows a failed run's SQL and bindings.
            executor = null;
            if (st != null)
                st.close();
            releaseConnection(con);
            if (storedProcedure)
                procedureExecution = exec;
            lastExecution = exec;
        }
    }

    public void applyChange(Object change) {
        // Any change drops the last run, so getResultRowCount gives 0 until the next refresh.
        lastExecution = null;
    }

    // ---- grouping ----

    public int[] getGroupingColumns() {
        return loadGroupingColumns();
    }

    public void setGroupingColumns(int[] columns) throws F1Exception {
        storeGroupingColumns(columns);
        // Grouping is part of the metadata, so the cached copy is dropped.
        invalidateMetaData();
    }

    // ---- file ----

    public void writeTo(DataWriter out) throws Exception {
        super.writeTo(out);
        // The order here, after super's part, must match applyMetaData: SQL text, procedure flag,
        // fetch size, design flag, then the design. A null query is written as the empty string.
        out.writeStringValue(query == null ? "" : query);
        out.writeShort((short) (storedProcedure ? 1 : 0));
        out.writeShort(fetchSize);
        // the design follows a flag, as BinaryReader's 0x20000 flag announces readDefinition
        out.writeShort((short) (context != null ? 1 : 0));
        if (context != null)
            writeDefinition(out);
    }

    protected void applyMetaData(QueryMetaData[] data, BinaryReader in) throws Exception {
        query = in.readString();
        storedProcedure = in.readShort() == 1;
        fetchSize = in.readShort();
        // Cleared first, so a query saved without a design does not keep an earlier one.
        context = null;
        if (in.readShort() == 1)
            readDefinition(in);
    }

    // ---- parameters in text ----

    /**
     * Collects the parameters written in the text (":name", ":?name", ":!name" and "?") into
     * params as ParameterDescriptor entries and returns the text in its standard form.
     */
    public static String parseParameters(String text, Vector params, BookImpl book) {
        if (text == null)
            return null;
        String result = new SqlParameterParser(book).bindToText(text, params);
        // A null result from the parser leaves the text as it was.
        return result == null ? text : result;
    }

    /**
     * Collects the parameters written in the text into params, giving each the type and value of
     * a known parameter of the same name; returns the text unchanged.
     */
    public static String parseParameters(String text, Vector params, Vector known) {
        if (text == null)
            return null;
        // Text inside single quotes is skipped, so a '?' or ':' in a string literal is no
        // parameter.
        boolean quoted = false;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\'')
                quoted = !quoted;
            if (quoted)
                continue;
            if (c == '?') {
                // Each positional '?' adds its own unnamed entry, with no check for repeats.
                params.addElement(new ParameterDescriptor(33, null));
            } else if (c == ':' && i + 1 < text.length() && text.charAt(i + 1) != '=') {
                int flags = 33 | 4;
                int j = i + 1;
                // ":?name" adds flag 8 and ":!name" adds flag 0x10 to the base 33 | 4 = 37. So
                // ":?cust_id" gives the name "cust_id" and flags 45.
                if (text.charAt(j) == '?') {
                    flags |= 8;
                    j++;
                } else if (text.charAt(j) == '!') {
                    flags |= 0x10;
                    j++;
                }
                int start = j;
                while (j < text.length() && (Character.isLetterOrDigit(text.charAt(j)) || text.charAt(j) == '_'))
                    j++;
                // A prefix followed by no name character adds nothing.
                if (j > start) {
                    String name = text.substring(start, j);
                    ParameterDescriptor d = new ParameterDescriptor(flags, name);
                    // Every known entry of the name is checked, so the last one gives the type and
                    // value.
                    for (int k = 0; known != null && k < known.size(); k++) {
                        Object o = known.elementAt(k);
                        if (o instanceof ParameterDescriptor && name.equals(((ParameterDescriptor) o).getName())) {
                            ParameterDescriptor kd = (ParameterDescriptor) o;
                            d = new ParameterDescriptor(flags, name, kd.getType(), kd.getValue());
                        }
                    }
                    // A name already collected, as ParameterDescriptor's equals judges it, is not
                    // added again.
                    if (params.indexOf(d) == -1)
                        params.addElement(d);
                }
                // Scanning resumes just after the name, since the loop adds 1 to i.
                i = j - 1;
            }
        }
        return text;
    }

    /**
     * Puts a filter expression typed in the query designer into its standard form, collecting its
     * parameters into values.
     */
    public static String normalizeExpression(String text, Vector values, BookImpl book) {
        // Delegates to the BookImpl form of parseParameters.
        return parseParameters(text, values, book);
    }
}
