package com.f1j.ss.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.StringReader;
import java.io.StringWriter;
import java.sql.DriverManager;
import java.sql.Statement;
import java.sql.Types;

import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.junit.Test;

import com.f1j.BehindTrialCheck;
import com.f1j.data.DataRange;
import com.f1j.data.query.JdbcQuery;
import com.f1j.data.query.QueryParameterCollection;
import com.f1j.data.source.JDBC;
import com.f1j.spreadsheet.BookImpl;
import com.f1j.spreadsheet.GRObject;
import com.f1j.spreadsheet.SheetImpl;
import com.f1j.swing.JBook;
import com.f1j.swing.JBookPaintTest;

/** A report range over a query grouped by region: its stylesheet, its layout and its parameters. */
public class ReportRangeTest extends BehindTrialCheck {
    static final String URL = "jdbc:h2:mem:report;DB_CLOSE_DELAY=-1";

    /**
     * A report range at A1:C5 (header, REGION band, detail, REGION footer, grand total) with "Sales"
     * in the header band, "Total" in the grand total and the given formulas in its bands.
     */
    static DataRange report(JBook book, String sql, String mina, String... formulas) throws Exception {
        Statement s = DriverManager.getConnection(URL).createStatement();
        s.execute("create table if not exists sale(region varchar(10), item varchar(10), amount int)");
        s.execute("delete from sale");
        s.execute("insert into sale values('east','a',1),('west','b',10),('east','c',2),('west','d',20)");
        JDBC src = (JDBC) book.getDataSourceCollection().factory("db", 0);
        src.setDriverName("org.h2.Driver");
        src.setDatabase(URL);
        JdbcQuery q = (JdbcQuery) src.getDataQueryCollection().factory("q");
        q.setQuery(sql, false);
        q.setGroupingColumns(new int[] { 1 });
        if (mina != null)
            ((QueryParameterCollection) q.getParameterCollection()).addInputParameter(0, 4, Types.INTEGER, mina, null, "mina");
        if (sql.contains(":skip")) {   // a cursor and a boolean parameter
            ((QueryParameterCollection) q.getParameterCollection()).addInputParameter(1, 4, -10, "Dan", null, "skip");
            ((QueryParameterCollection) q.getParameterCollection()).addInputParameter(2, 4, 16391, "TRUE", null, "big");
        }
        DataRange r = book.getDataRangeCollection(0).createReportRange("rep", 0, 0, 4, 2);
        book.getDataRangeCollection(0).setDataQuery(r, q);
        book.setText(0, 0, "Sales");
        book.setText(4, 0, "Total");
        for (int i = 0; i < formulas.length; i += 2)
            book.setFormula(formulas[i].charAt(1) - '1', formulas[i].charAt(0) - 'A', formulas[i + 1]);
        ((ReportRange) r).getDefinition().exportXslt();
        return r;
    }

    static int count(String text, String part) {
        return text.split(part, -1).length - 1;
    }

    @Test
    public void exportedStylesheetLaysOutGroupsAndRows() throws Exception {
        JBook book = new JBook();
        DataRange r = report(book, "select region, item, amount from sale order by region, item", null);
        File log = File.createTempFile("rsml", ".xml");
        log.deleteOnExit();
        r.getXSLTDocument().setLogFilePath(log.getPath());
        book.getDataSourceCollection().refresh();
        StringWriter out = new StringWriter();
        TransformerFactory.newInstance()
                .newTransformer(new StreamSource(new StringReader(r.getXSLTDocument().getDocument().toString())))
                .transform(new StreamSource(log), new StreamResult(out));
        // header, then per region its band row, two detail rows and its footer, then the grand total
        assertEquals(2, count(out.toString(), "<begin-group name=\"REGION\"/>"));
        assertEquals(10, count(out.toString(), "<row group="));
        assertEquals("Total", book.getText(9, 0));
    }

    @Test
    public void parameterReachesTheReportQuery() throws Exception {
        JBook book = new JBook();
        DataRange r = report(book, "select region, item, amount from sale where amount > :mina order by region, item", "5");
        book.getDataSourceCollection().refresh();
        assertEquals("Total", book.getText(5, 0));
        ((BookImpl) book.getBook()).getReportParameterCollection().setParameter("mina", "0", false);
        book.getDataSourceCollection().refresh();
        assertEquals("", book.getText(5, 0));
        assertEquals("Total", book.getText(9, 0));
    }

    @Test
    public void groupedReportLaysOutFieldsSubtotalsAndGrandTotal() throws Exception {
        JBook book = new JBook();
        DataRange r = report(book, "select region, item, amount from sale order by region, item", null,
                "A2", "@REGION", "A3", "C3*2", "B3", "@ITEM", "C3", "@AMOUNT", "C4", "SUM(@AMOUNT)", "C5", "SUM(@AMOUNT)");
        // refreshed as the report wizard's model does it
        ReportImpl wizard = new ReportImpl(((BookImpl) book.getBook()).getGroup(), (ReportRange) r);
        wizard.getOptions().initialize(r.getQuery().getMetaData(true), null);
        wizard.configure(r, new String[] { "REGION" });
        wizard.refresh();
        book.recalc(); // a book that is not shown recalculates when asked
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < 11; i++)
            rows.append(book.getText(i, 0)).append(',').append(book.getText(i, 1)).append(',').append(book.getText(i, 2)).append(';');
        // a detail formula's relative references follow its row
        assertEquals("Sales,,;east,,;2,a,1;4,c,2;,,3;west,,;20,b,10;40,d,20;,,30;Total,,33;,,;", rows.toString());
        assertEquals("SUM(C7:C8)", book.getFormula(8, 2));
    }

    @Test
    public void stylesheetWhoseRowsNameNoRowKeepsFormulasAsWritten() throws Exception {
        JBook book = new JBook();
        DataRange r = report(book, "select region, item, amount from sale order by region, item", null,
                "A3", "C3*2", "C3", "@AMOUNT", "C4", "SUM(@AMOUNT)");
        r.getXSLTDocument().setDocument(r.getXSLTDocument().getDocument().toString().replaceAll(" row=\"\\d+\"", ""));
        book.getDataSourceCollection().refresh();
        assertEquals("C3*2 SUM(C7:C8)", book.getFormula(6, 0) + " " + book.getFormula(8, 2));
    }

    @Test
    public void refreshAfterAnEmptyRunMovesFormulasToEachRow() throws Exception {
        JBook book = new JBook();
        report(book, "select region, item, amount from sale where amount > :mina order by region, item", "100",
                "A3", "C3*2", "C3", "@AMOUNT", "C4", "SUM(@AMOUNT)", "C5", "SUM(@AMOUNT)");
        book.getDataSourceCollection().refresh();
        assertEquals("Total", book.getText(1, 0));
        ((BookImpl) book.getBook()).getReportParameterCollection().setParameter("mina", "0", false);
        book.getDataSourceCollection().refresh();
        book.recalc();
        assertEquals("C7*2 SUM(C7:C8) 33", book.getFormula(6, 0) + " " + book.getFormula(8, 2) + " " + book.getText(9, 2));
    }

    @Test
    public void movedRangeRefreshesWithFormulasAtItsNewPlace() throws Exception {
        JBook book = new JBook();
        DataRange r = report(book, "select region, item, amount from sale order by region, item", null,
                "A3", "C3*$E$1", "B3", "B2+A3", "C3", "@AMOUNT", "C4", "SUM(@AMOUNT)");
        r = r.move(r.getSheet(), 3, 1); // to B4, as the data range dialog moves it
        book.getDataSourceCollection().refresh();
        assertEquals("D6*$E$1 C5+B6 SUM(D6:D7)", book.getFormula(5, 1) + " " + book.getFormula(5, 2) + " " + book.getFormula(7, 3));
        book.setNumSheets(2);
        r.move(book.getBook().getSheet(1), 1, 2); // to Sheet2!C2
        book.getDataSourceCollection().refresh();
        book.setSheet(1);
        assertEquals("E4*$E$1 D3+C4 SUM(E4:E5)", book.getFormula(3, 2) + " " + book.getFormula(3, 3) + " " + book.getFormula(5, 4));
    }

    @Test
    public void stylesheetWithoutEmptyCellsRefreshesAfterAnEmptyRun() throws Exception {
        JBook book = new JBook();
        DataRange r = report(book, "select region, item, amount from sale where amount > :mina order by region, item", "100",
                "C3", "@AMOUNT", "C4", "COUNT(@AMOUNT)", "B5", "SUM(@AMOUNT)");
        // a hand stylesheet: no empty cells at the ends of its rows (the band row has none), no formula-origin
        r.getXSLTDocument().setDocument(r.getXSLTDocument().getDocument().toString()
                .replaceAll("(<cell col=\"\\d+\"/>\\s*)+</row>", "</row>").replace(" formula-origin=\"$A$1\"", ""));
        book.getDataSourceCollection().refresh(); // header and grand total: the range narrows to A:B
        ((BookImpl) book.getBook()).getReportParameterCollection().setParameter("mina", "0", false);
        book.getDataSourceCollection().refresh();
        book.recalc();
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < 10; i++)
            rows.append(book.getText(i, 0)).append(',').append(book.getText(i, 1)).append(',').append(book.getText(i, 2)).append(';');
        assertEquals("Sales,,;,,;,,1;,,2;,,2;,,;,,10;,,20;,,2;Total,33,;", rows.toString());
        assertEquals("COUNT(C7:C8)", book.getFormula(8, 2));
    }

    @Test
    public void refreshReadsTheFormulaOriginOnce() throws Exception {
        JBook book = new JBook();
        DataRange r = report(book, "select region, item, amount from sale order by region, item", null,
                "A3", "C3*2", "B3", "A3+C3", "C3", "@AMOUNT", "C4", "SUM(@AMOUNT)");
        DriverManager.getConnection(URL).createStatement()
                .execute("insert into sale select 'r' || mod(x, 20), 'i' || x, mod(x, 7) from system_range(1, 3000)");
        String xsl = r.getXSLTDocument().getDocument().toString();
        // at A1 the stylesheet without its origin writes the same formulas
        String[] docs = { xsl.replace(" formula-origin=\"$A$1\"", ""), xsl };
        long[] ms = new long[2];
        for (int i = 0; i < 2; i++) {
            r.getXSLTDocument().setDocument(docs[i]);
            book.getDataSourceCollection().refresh();
            long t = System.nanoTime();
            book.getDataSourceCollection().refresh();
            ms[i] = (System.nanoTime() - t) / 1000000;
        }
        assertTrue(ms[1] + " ms with the origin, " + ms[0] + " without", ms[1] < 2 * ms[0] + 100);
    }

    @Test(timeout = 60000)
    public void templateWithFunctionsOfFieldsPaintsAllItsCells() throws Exception {
        JBook book = new JBook();
        report(book, "select region, item, amount from sale order by region, item", null,
                "A4", "COUNT(@AMOUNT)", "C4", "SUM(@AMOUNT)");
        book.setSelection(3, 0, 3, 1); // A4:B4 merged
        com.f1j.spreadsheet.CellFormat cf = book.getCellFormat();
        cf.setMergeCells(true);
        book.setCellFormat(cf);
        book.setSelection(0, 0, 0, 0);
        Rectangle[] box = new Rectangle[4];
        BufferedImage img = JBookPaintTest.paint(book, new int[][] {{0, 0, 0, 0}, {3, 0, 3, 1}, {3, 2, 3, 2}, {7, 3, 7, 3}}, box);
        // the header, the merged and the plain formula show; a cell below the range stays empty
        assertTrue(JBookPaintTest.ink(img, box[0]) > 0 && JBookPaintTest.ink(img, box[1]) > 0 && JBookPaintTest.ink(img, box[2]) > 0);
        assertEquals(0, JBookPaintTest.ink(img, box[3]));
    }

    @Test
    public void reportSavedAfterARefreshIsReadBackAsAReport() throws Exception {
        JBook book = new JBook();
        report(book, "select region, item, amount from sale where amount > :mina and item <> :skip and (:big or amount < 15) order by region, item", "1",
                "A2", "@REGION", "C3", "@AMOUNT", "C4", "SUM(@AMOUNT)");
        book.getDataSourceCollection().refresh();
        File f = File.createTempFile("report", ".vts");
        f.deleteOnExit();
        book.write(f.getPath(), com.f1j.spreadsheet.Constants.eFileCurrentFormat);
        JBook back = new JBook();
        back.read(f.getPath());
        DataRange r = back.getDataRangeCollection(0).get()[0];
        assertTrue(r instanceof ReportRange);
        assertEquals(5, r.getCellFormattingMode());
        assertEquals(2, count(r.getXSLTDocument().getDocument().toString(), "<begin-group"));
        // read back with its parameter's value (amount > 1), which the read refreshes with
        assertEquals("west", back.getText(4, 0));
        assertEquals("SUM(C6:C7)", back.getFormula(7, 2));
        back.recalc();
        assertEquals("2 30", back.getText(3, 2) + " " + back.getText(7, 2));
        // the cursor and the boolean parameter are still listed and take their values
        ((BookImpl) back.getBook()).getReportParameterCollection().setParameter("skip", "c", false);
        ((BookImpl) back.getBook()).getReportParameterCollection().setParameter("big", "FALSE", false);
        back.getDataSourceCollection().refresh();
        back.recalc();
        assertEquals("west 10", back.getText(1, 0) + " " + back.getText(3, 2));
    }

    @Test
    public void reportReadAndWrittenTwiceKeepsItsTotals() throws Exception {
        JBook book = new JBook();
        report(book, "select region, item, amount from sale order by region, item", null,
                "A2", "@REGION", "C3", "@AMOUNT", "C4", "SUM(@AMOUNT)", "C5", "SUM(@AMOUNT)");
        book.getDataSourceCollection().refresh();
        for (int i = 0; i < 2; i++) {
            File f = File.createTempFile("report", ".vts");
            f.deleteOnExit();
            book.write(f.getPath(), com.f1j.spreadsheet.Constants.eFileCurrentFormat);
            book = new JBook();
            book.read(f.getPath());
        }
        book.recalc();
        assertEquals("3 30 33", book.getText(4, 2) + " " + book.getText(8, 2) + " " + book.getText(9, 2));
    }

    @Test(timeout = 60000)
    public void copyingASheetsObjectsPutsTheReportObjectOnTheTargetSheetOnly() throws Exception {
        JBook book = new JBook();
        report(book, "select region, item, amount from sale order by region, item", null, "C3", "@AMOUNT");
        book.getDataSourceCollection().refresh();
        book.setNumSheets(2);
        book.setSheet(1);
        book.getSSController().copyAllObjectsFromSheet(book.getBook().getSheet(0));
        assertEquals("1 1", objectCount(book, 0) + " " + objectCount(book, 1));
    }

    /** The number of drawing objects in the sheet's object list. */
    static int objectCount(JBook book, int sheet) throws Exception {
        int n = 0;
        for (GRObject o = ((SheetImpl) book.getBook().getSheet(sheet)).getFirstGRObject(); o != null; o = o.getNextObject())
            n++;
        return n;
    }

    /** Leaves the range when told it is finished, as a chart bound to the report does. */
    static class Leaver implements ParameterListener {
        final ReportDataRange range;
        boolean heard;
        Leaver(ReportDataRange range) { this.range = range; range.addListener(this); }
        public void onFinished(ReportEvent e) { heard = true; range.removeListener(this); }
        public void onCreated(ReportEvent e) {}
        public void onChanged(ReportEvent e) {}
        public void onDeleted(ReportEvent e) {}
        public void onRefreshed(ReportEvent e) {}
        public void onStarted(ReportEvent e) {}
    }

    @Test
    public void deletedRangeTellsEachListenerThatLeavesOnIt() throws Exception {
        JBook book = new JBook();
        ReportDataRange r = (ReportDataRange) report(book, "select region, item, amount from sale order by region, item", null);
        Leaver a = new Leaver(r), b = new Leaver(r);
        book.getDataRangeCollection(0).delete(r);
        assertTrue(a.heard && b.heard);
    }

    @Test
    public void copiedBandsLeadUpToTheCopysRoot() throws Exception {
        JBook book = new JBook();
        ReportSheet sheet = ((ReportDataRange) report(book, "select region, item, amount from sale order by region, item", null)).getBands();
        ReportBands copy = new ReportBands(sheet.getQuerySource());
        copy.copy(sheet.getLayout(), BookImpl.defaultCopyInfo);
        assertTrue(((CellView) copy.getEntries().getObject(copy.getEntries().getSize() - 1)).accepts(copy.getRoot()));
    }

    @Test
    public void dateParameterGivenAsASerialNumberTakesThatDate() throws Exception {
        JBook book = new JBook();
        ReportParameter p = ((BookImpl) book.getBook()).getReportParameterCollection().addParameter("d", (short) 4, null, false, false, false, false);
        p.setValue("36526"); // a date as a cell holds it
        assertEquals("{d '2000-01-01'}", p.getCurrentValue().getString());
    }
}
