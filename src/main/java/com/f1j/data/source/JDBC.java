package com.f1j.data.source;

import com.f1j.data.query.DataQuery;
import com.f1j.data.query.JdbcQuery;
import com.f1j.spreadsheet.BookImpl;
import com.calnodor.util.CopyInfo;
import com.calnodor.util.F1Exception;
import com.calnodor.util.Obj;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

import javax.naming.InitialContext;
import javax.sql.DataSource;

/**
 * A data source reached through JDBC: a driver class and a database URL, or a JNDI name of a
 * javax.sql.DataSource. The source holds one open connection that its queries share.
 */
public class JDBC extends SourceImpl implements Query, ParameterizedQuery {

    private String driverName = "";
    private String database = "";
    private String userName = "";
    private String password = "";
    private String jndiName = "";
    private boolean odbc;
    private int connectionUseFlag;
    private Properties advancedProperties;
    private Connection connection;
    /**
     * Count of wrappers lent and not yet handed back; set to zero whenever the connection is
     * closed.
     */
    private int lent;

    public JDBC(String name, BookImpl book) {
        super(name, book);
    }

    public short getType() {
        return 0;
    }

    protected SourceImpl newSource(BookImpl book) {
        return new JDBC(name, book);
    }

    public void copy(Obj obj, CopyInfo info) throws F1Exception {
        super.copy(obj, info);
        JDBC other = (JDBC) obj;
        driverName = other.driverName;
        database = other.database;
        userName = other.userName;
        password = other.password;
        jndiName = other.jndiName;
        odbc = other.odbc;
        connectionUseFlag = other.connectionUseFlag;
        // The copy shares the same properties object; the connection is not copied, so the copy
        // opens its own on first use.
        advancedProperties = other.advancedProperties;
    }

    public String getDriverName() {
        return driverName;
    }

    public void setDriverName(String driverName) {
        this.driverName = driverName == null ? "" : driverName;
        // Each change to a connection setting closes the open connection, so the next
        // getConnection opens one with the new values.
        releaseConnection();
    }

    public String getDatabase() {
        return database;
    }

    public void setDatabase(String database) {
        this.database = database == null ? "" : database;
        releaseConnection();
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName == null ? "" : userName;
        releaseConnection();
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password == null ? "" : password;
        releaseConnection();
    }

    public String getJndiName() {
        return jndiName;
    }

    public void setJndiName(String jndiName) {
        this.jndiName = jndiName == null ? "" : jndiName;
        releaseConnection();
    }

    public boolean isODBC() {
        return odbc;
    }

    public void setODBC(boolean odbc) {
        this.odbc = odbc;
    }

    public int getConnectionUseOptimizationFlag() {
        return connectionUseFlag;
    }

    public void setConnectionUseOptimizationFlag(int flag) {
        connectionUseFlag = flag;
    }

    public Properties getAdvancedConnectionProperties() {
        return advancedProperties;
    }

    public void setAdvancedConnectionProperties(Properties props) {
        advancedProperties = props;
        releaseConnection();
    }

    /**
     * Drops the current connection and opens a new one with the present settings.
     */
    public synchronized WrappedConnection establishConnection() throws Exception {
        releaseConnection();
        // Unlike getConnection, this always opens a fresh connection, even when the current one is
        // open, and an opening failure propagates to the caller.
        connection = openConnection();
        lent++;
        return new WrappedConnection(this, connection);
    }

    /**
     * Lends the shared connection, opening it when needed; null when no connection can be made.
     */
    public synchronized WrappedConnection getConnection() {
        try {
            // isClosed may itself throw; any failure leaves no shared connection and lends
            // nothing.
            if (connection == null || connection.isClosed())
                connection = openConnection();
        } catch (Exception e) {
            connection = null;
            return null;
        }
        lent++;
        return new WrappedConnection(this, connection);
    }

    synchronized void returnConnection(WrappedConnection con) {
        // The guard keeps the count at zero when a wrapper is closed after releaseConnection has
        // reset it. The connection stays open when the count reaches zero.
        if (lent > 0)
            lent--;
    }

    /**
     * Closes the shared connection.
     */
    public synchronized void releaseConnection() {
        if (connection != null) {
            try {
                // A failure on close is ignored; the field is cleared either way.
                connection.close();
            } catch (SQLException e) {
            }
            connection = null;
        }
        lent = 0;
    }

    private Connection openConnection() throws Exception {
        // A JNDI name takes precedence over the driver and URL settings; credentials are passed
        // only when a user name is set.
        if (jndiName.length() > 0) {
            DataSource ds = (DataSource) new InitialContext().lookup(jndiName);
            return userName.length() > 0 ? ds.getConnection(userName, password) : ds.getConnection();
        }
        // Without JNDI a database URL is required; error code 76.
        if (database.length() == 0)
            throw new F1Exception((short) 76, "no database");
        Properties props = new Properties();
        if (advancedProperties != null)
            props.putAll(advancedProperties);
        if (userName.length() > 0)
            props.put("user", userName);
        if (password.length() > 0)
            props.put("password", password);
        if (driverName.length() > 0) {
            // A named driver is tried directly, without driver registration; if it rejects the URL
            // or returns null, DriverManager gets the same URL and properties.
            Driver driver = (Driver) Class.forName(driverName).newInstance();
            if (driver.acceptsURL(database)) {
                Connection c = driver.connect(database, props);
                if (c != null)
                    return c;
            }
        }
        return DriverManager.getConnection(database, props);
    }

    /**
     * Sets the SQL of this source's query, which is made on first use and named after the source.
     */
    public void setQuery(String query) throws F1Exception {
        firstQuery().setQuery(query, false);
    }

    /**
     * Takes the connection string of an older file: the database URL.
     */
    public void setConnectionParameters(String parameters) {
        setDatabase(parameters);
    }

    public void setParameter(int index, int sqlType, String value) throws F1Exception {
        // Parameters go to the same first query that setQuery fills.
        firstQuery().getParameterCollection().addInputParameter(index, sqlType, value);
    }

    private JdbcQuery firstQuery() throws F1Exception {
        DataQuery[] q = queries.get();
        // Only the first query is used; when there is none, the collection's factory makes one
        // named after the source.
        if (q != null && q.length > 0)
            return (JdbcQuery) q[0];
        return (JdbcQuery) queries.factory(getName());
    }

    public void reset() {
        super.reset();
        // The connection is closed before the settings it was opened with are cleared.
        releaseConnection();
        driverName = "";
        database = "";
        userName = "";
        password = "";
        jndiName = "";
        advancedProperties = null;
        connectionUseFlag = 0;
    }
}
