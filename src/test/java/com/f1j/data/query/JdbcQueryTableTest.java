package com.f1j.data.query;

import static org.junit.Assert.assertEquals;

import java.sql.DriverManager;

import org.junit.Test;

import com.f1j.BehindTrialCheck;
import com.f1j.data.source.JDBC;
import com.f1j.swing.JBook;

/** A table of a JDBC query's context, as the query editor lists and aliases it. */
public class JdbcQueryTableTest extends BehindTrialCheck {
    static final String URL = "jdbc:h2:mem:tables;DB_CLOSE_DELAY=-1";

    @Test
    public void anAliasMadeAfterTheJoinDialogListedItsTableKeepsTheStarColumn() throws Exception {
        DriverManager.getConnection(URL).createStatement().execute("create table if not exists item(name varchar(20), qty int)");
        JDBC src = (JDBC) new JBook().getDataSourceCollection().factory("db", 0);
        src.setDriverName("org.h2.Driver");
        src.setDatabase(URL);
        JdbcQuery q = (JdbcQuery) src.getDataQueryCollection().factory("q");
        q.setQuery("select name from item", false);
        QueryContext qc = new QueryContext(q);
        JdbcQueryTable item = new JdbcQueryTable(qc, "ITEM", null, 0);
        item.loadColumns();
        // the join dialog lists the columns without "*"; the alias then asks for every column
        assertEquals("[ITEM!NAME, ITEM!QTY]", item.getColumnVector(false).toString());
        JdbcQueryTable alias = qc.cloneTable(item, "ITEM2");
        assertEquals("* 3", alias.getColumn(0).getName() + " " + alias.getColumnCount());
    }
}
