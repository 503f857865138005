package com.f1j.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.FileWriter;
import java.sql.DriverManager;
import java.sql.Statement;
import java.sql.Types;

import org.junit.Test;

import com.calnodor.util.F1Exception;
import com.f1j.BehindTrialCheck;
import com.f1j.data.handler.DelimitedText;
import com.f1j.data.query.FileQuery;
import com.f1j.data.query.JdbcQuery;
import com.f1j.data.query.MetaDataMapper;
import com.f1j.data.query.QueryParameterCollection;
import com.f1j.data.source.File;
import com.f1j.data.source.JDBC;
import com.f1j.spreadsheet.BookImpl;
import com.f1j.swing.JBook;

/** Sources of a JBook fill data ranges on refresh: a JDBC database, a text file and an XML file. */
public class DataSourceRefreshTest extends BehindTrialCheck {
    static final String URL = "jdbc:h2:mem:sources;DB_CLOSE_DELAY=-1";

    static Statement db() throws Exception {
        Statement s = DriverManager.getConnection(URL).createStatement();
        s.execute("create table if not exists item(name varchar(20), qty int)");
        s.execute("delete from item");
        s.execute("insert into item values('b', 2), ('a', 5), ('c', 9)");
        return s;
    }

    /** A JDBC source with a query on item, bound to a range at A1. */
    static JdbcQuery jdbcRange(JBook book, String sql) throws Exception {
        JDBC src = (JDBC) book.getDataSourceCollection().factory("db", 0);
        src.setDriverName("org.h2.Driver");
        src.setDatabase(URL);
        JdbcQuery q = (JdbcQuery) src.getDataQueryCollection().factory("q");
        q.setQuery(sql, false);
        book.getDataRangeCollection(0).setDataQuery(book.getDataRangeCollection(0).factory("r", 0, 0), q);
        return q;
    }

    static String rows(JBook book) throws Exception {
        return rows(book, 0);
    }

    static String rows(JBook book, int top) throws Exception {
        StringBuilder b = new StringBuilder();
        for (int r = top; r < top + 5 && book.getText(0, r, 0).length() > 0; r++)
            b.append(book.getText(0, r, 0)).append(',').append(book.getText(0, r, 1)).append(book.getType(0, r, 1) == 1 ? "#" : "").append(';');
        return b.toString();
    }

    @Test
    public void jdbcRefreshFillsRowsAndFollowsTheDatabase() throws Exception {
        Statement s = db();
        JBook book = new JBook();
        jdbcRange(book, "select name, qty from item where qty < 9 order by name");
        book.getDataSourceCollection().refresh();
        assertEquals("NAME,QTY;a,5#;b,2#;", rows(book));
        s.execute("update item set qty = 1 where name = 'c'");
        book.getDataSourceCollection().refresh();
        assertEquals("NAME,QTY;a,5#;b,2#;c,1#;", rows(book));
    }

    @Test
    public void reportParameterIsBoundIntoTheQuery() throws Exception {
        db();
        JBook book = new JBook();
        JdbcQuery q = jdbcRange(book, "select name, qty from item where qty > :minq order by name");
        ((QueryParameterCollection) q.getParameterCollection()).addInputParameter(0, 4, Types.INTEGER, "3", null, "minq");
        book.getDataSourceCollection().refresh();
        assertEquals("NAME,QTY;a,5#;c,9#;", rows(book));
        ((BookImpl) book.getBook()).getReportParameterCollection().setParameter("minq", "6", false);
        book.getDataSourceCollection().refresh();
        assertEquals("NAME,QTY;c,9#;", rows(book));
    }

    @Test
    public void bookKeepsItsSourceQueryParameterAndRangeWhenWrittenAndRead() throws Exception {
        Statement s = db();
        JBook book = new JBook();
        JdbcQuery q = jdbcRange(book, "select name, qty from item where qty > :minq and name <> :skip and name <> :omit order by name");
        ((QueryParameterCollection) q.getParameterCollection()).addInputParameter(0, 4, Types.INTEGER, "3", null, "minq");
        ((QueryParameterCollection) q.getParameterCollection()).addInputParameter(1, 4, Types.VARCHAR, "\"c\"", null, "skip");
        ((QueryParameterCollection) q.getParameterCollection()).addInputParameter(2, 4, Types.VARCHAR, "F1", null, "omit");
        book.setText(0, 5, "a");
        ((BookImpl) book.getBook()).getReportParameterCollection().setParameter("minq", "lots", false);   // refused: not a number
        ((BookImpl) book.getBook()).getReportParameterCollection().refresh(book.getDataSourceCollection());
        book.setText(0, 5, "b");
        book.getDataSourceCollection().refresh();   // omit follows F1 after the parameters' refresh
        assertEquals("NAME,QTY;a,5#;", rows(book));
        java.io.File f = java.io.File.createTempFile("book", ".vts");
        f.deleteOnExit();
        book.write(f.getPath(), com.f1j.spreadsheet.Constants.eFileCurrentFormat);
        JBook back = new JBook();
        back.read(f.getPath());
        s.execute("update item set qty = 4 where name = 'b'");
        back.getDataSourceCollection().refresh();   // with the values written: qty > 3, name not c, not F1's b
        assertEquals("NAME,QTY;a,5#;", rows(back));
        ((BookImpl) back.getBook()).getReportParameterCollection().refresh(back.getDataSourceCollection());
        back.setText(0, 5, "a");
        back.getDataSourceCollection().refresh();   // omit follows F1
        assertEquals("NAME,QTY;b,4#;", rows(back));
    }

    @Test
    public void missingTableAndWrongPasswordGiveTheRefreshError() throws Exception {
        db();
        JBook book = new JBook();
        JdbcQuery q = jdbcRange(book, "select name, qty from item where qty = 2");
        book.getDataSourceCollection().refresh();
        q.setQuery("select name from nosuch", false);
        refreshFails(book);
        q.setQuery("select name, qty from item", false);
        ((JDBC) q.getDataSource()).setPassword("wrong");
        refreshFails(book);
        assertEquals("NAME,QTY;b,2#;", rows(book));
        book.setText(4, 0, "still");
        assertEquals("still", book.getText(4, 0));
    }

    static void refreshFails(JBook book) throws Exception {
        try {
            book.getDataSourceCollection().refresh();
            fail("refresh passed");
        } catch (F1Exception e) {
            assertEquals(76, e.getError());
        }
    }

    /** The query "q" of a new file source of this type, over a temporary file holding text. */
    static FileQuery fileQuery(JBook book, String name, String suffix, String text, int fileType) throws Exception {
        File source = (File) book.getDataSourceCollection().factory(name, 2);
        source.setFilePath(file(suffix, text));
        source.setFileType(fileType);
        source.setCodePage((short) 1252);
        return (FileQuery) source.getDataQueryCollection().factory("q");
    }

    static String file(String suffix, String text) throws Exception {
        java.io.File f = java.io.File.createTempFile("src", suffix);
        f.deleteOnExit();
        FileWriter w = new FileWriter(f);
        w.write(text);
        w.close();
        return f.getPath();
    }

    @Test
    public void textAndXmlFilesFillRanges() throws Exception {
        JBook book = new JBook();
        FileQuery q = fileQuery(book, "csv", ".csv", "name,qty\nb,2\na,5\n", 2);
        q.setUseHeaderRow(true);
        ((DelimitedText) q.getDataHandler()).setDelimiters(",");
        ((DelimitedText) q.getDataHandler()).setStartRow(2);
        // the field mapping page's choice of a number type for qty
        MetaDataMapper types = new MetaDataMapper(q.getMetaData(true), q);
        q.setMapper(types);
        types.setFieldType(1, 32);
        book.getDataRangeCollection(0).setDataQuery(book.getDataRangeCollection(0).factory("r", 0, 0), q);
        File xml = (File) book.getDataSourceCollection().factory("xml", 2);
        xml.setFilePath(file(".xml", "<items><item><name>b</name><qty>2</qty></item><item><name>a</name><qty>5</qty></item></items>"));
        xml.setFileType(3);
        book.getDataRangeCollection(0).setDataSource(book.getDataRangeCollection(0).factory("x", 10, 0), xml);
        book.getDataSourceCollection().refresh();
        assertEquals("name,qty;b,2#;a,5#;", rows(book));
        assertEquals("name,qty;b,2#;a,5#;", rows(book, 10));
    }

    @Test
    public void xmlPercentAndCurrencyKeepTheFormatTheyWereWrittenIn() throws Exception {
        JBook book = new JBook();
        File xml = (File) book.getDataSourceCollection().factory("xml", 2);
        xml.setFilePath(file(".xml", "<items><item><name>b</name><qty>12.5%</qty></item><item><name>a</name><qty>$7</qty></item></items>"));
        xml.setFileType(3);
        book.getDataRangeCollection(0).setDataSource(book.getDataRangeCollection(0).factory("x", 0, 0), xml);
        book.getDataSourceCollection().refresh();
        assertEquals("name,qty;b,12.50%#;a,$7#;", rows(book));
    }

    @Test
    public void utf8TextKeepsFourByteCharsAndMarksAnInvalidByte() throws Exception {
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        bytes.write("x\ud83d\ude00y,2\nc".getBytes("UTF-8"));
        bytes.write(0xe9);                                  // a Latin-1 e acute, not UTF-8
        bytes.write("d,5\n".getBytes("UTF-8"));
        String path = file(".csv", "");
        java.nio.file.Files.write(java.nio.file.Paths.get(path), bytes.toByteArray());
        JBook book = new JBook();
        File source = (File) book.getDataSourceCollection().factory("utf8", 2);
        source.setFilePath(path);
        source.setFileType(2);
        source.setCodePage((short) -535);                   // the file page's UTF-8 choice
        FileQuery q = (FileQuery) source.getDataQueryCollection().factory("q");
        ((DelimitedText) q.getDataHandler()).setDelimiters(",");
        book.getDataRangeCollection(0).setDataQuery(book.getDataRangeCollection(0).factory("r", 0, 0), q);
        book.getDataSourceCollection().refresh();
        assertEquals("x\ud83d\ude00y,2;c\ufffdd,5;", rows(book, 1));
    }

    @Test
    public void xmlReadFromAReaderIsTransformedWithItsAccentsWhateverItsDeclaredEncoding() throws Exception {
        JBook book = new JBook();
        DataRange r = book.getDataRangeCollection(0).factory("x", 0, 0);
        r.getXSLTDocument().setDocument("<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'><xsl:template match='/'>"
                + "<range><xsl:for-each select='items/item'><row><name><xsl:value-of select='name'/></name></row></xsl:for-each></range></xsl:template></xsl:stylesheet>");
        new com.f1j.data.handler.XML(((BookImpl) book.getBook()).getGroup()).refreshFromReader(new java.io.StringReader(
                "<?xml version='1.0' encoding='ISO-8859-1'?><items><item><name>caf\u00e9</name></item></items>"),
                true, book.getDataSourceCollection().getAdapter(), new DataRange[] {r});
        assertEquals("caf\u00e9", book.getText(1, 0));
    }

    @Test
    public void readOverrideSetsASpreadsheetParameterGivenByItsValueAlone() throws Exception {
        db();
        JBook book = new JBook();
        JdbcQuery q = jdbcRange(book, "select name, qty from item where qty > :minq order by name");
        ((QueryParameterCollection) q.getParameterCollection()).addInputParameter(0, 4, Types.INTEGER, "3", null, "minq");
        java.io.File f = java.io.File.createTempFile("book", ".vts");
        f.deleteOnExit();
        book.write(f.getPath(), com.f1j.spreadsheet.Constants.eFileCurrentFormat);
        java.util.Properties override = new java.util.Properties();
        override.setProperty("ssparam.minq", "6");
        JBook back = new JBook();
        back.read(f.getPath(), new com.f1j.spreadsheet.ReadParams().setDataPipesOverrideProperties(override));
        back.getDataSourceCollection().refresh();
        assertEquals("NAME,QTY;c,9#;", rows(back));
    }

    @Test
    public void positionalTextSkipsItsHeaderRowAndSplitsTheFirstDataRow() throws Exception {
        JBook book = new JBook();
        FileQuery q = fileQuery(book, "txt", ".txt", "nm12\nab34\ncd56\n", 4);
        ((com.f1j.data.handler.PositionalText) q.getDataHandler()).setDataPositions(new int[] {2});
        ((com.f1j.data.handler.PositionalText) q.getDataHandler()).setStartRow(2);
        book.getDataRangeCollection(0).setDataQuery(book.getDataRangeCollection(0).factory("r", 0, 0), q);
        book.getDataSourceCollection().refresh();
        assertEquals("column0,column1;ab,34;cd,56;", rows(book));
    }

    @Test
    public void sortColumnClearedInAFullGridMovesTheLaterColumnsUp() {
        String[] cols = {"A", "B", "C"};
        com.f1j.swing.data.SortTableModel grid = new com.f1j.swing.data.SortTableModel(null, new String[] {"column", "order", "group"}, " ");
        for (String c : cols)
            grid.addRow(new Object[] {new com.f1j.swing.data.CellValue(cols, c), new com.f1j.swing.data.CellValue(cols, "A"), Boolean.FALSE});
        grid.setValueAt(" ", 0, 0);
        String shown = "";
        for (int r = 0; r < 3; r++)
            shown += ((com.f1j.swing.data.CellValue) grid.getValueAt(r, 0)).getValue() + ";";
        assertEquals("B;C; ;", shown);
    }

    @Test
    public void sqlServerQueryBracketsAColumnNamedByDigitsInTheSelectList() throws Exception {
        JBook book = new JBook();
        JdbcQuery q = jdbcRange(book, "select name from item");
        ((JDBC) q.getDataSource()).setDriverName("com.microsoft.jdbc.sqlserver.SQLServerDriver");
        ((JDBC) q.getDataSource()).setUserName("sa");
        com.f1j.data.query.QueryContext qc = new com.f1j.data.query.QueryContext(q);
        qc.addField(new com.f1j.data.query.QueryColumn(qc, 0, "sales!2019", null, 0, true, 0, false), -1);
        assertEquals("SELECT sales.[2019]", qc.buildSql(false).split("\n")[0]);
    }

    @Test
    public void queryEditorOpensWithTheQuerysFieldAsSaved() throws Exception {
        JBook book = new JBook();
        JdbcQuery q = jdbcRange(book, "select name from item");
        com.f1j.data.query.QueryContext qc = new com.f1j.data.query.QueryContext(q);
        q.setQueryContext(qc);
        qc.addField(new com.f1j.data.query.QueryColumn(qc, 2, "qty*2", null, 0, false, 1, false), -1);   // hidden, sorted
        com.f1j.swing.data.QueryFilterTable grid = new com.f1j.swing.data.QueryEditorPanel(book, q).getDiagramSelection();
        assertEquals("qty*2", grid.getCellValue(1, 0));
        assertEquals(Boolean.FALSE, grid.getCellValue(4, 0));
    }
}
