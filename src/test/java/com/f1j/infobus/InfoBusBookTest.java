package com.f1j.infobus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.VetoableChangeListener;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.infobus.ArrayAccess;
import javax.infobus.DataItem;
import javax.infobus.DataItemAddedEvent;
import javax.infobus.DataItemChangeListener;
import javax.infobus.DataItemChangeManager;
import javax.infobus.DataItemDeletedEvent;
import javax.infobus.DataItemRevokedEvent;
import javax.infobus.DataItemValueChangedEvent;
import javax.infobus.DbAccess;
import javax.infobus.ImmediateAccess;
import javax.infobus.InfoBus;
import javax.infobus.InfoBusDataConsumer;
import javax.infobus.InfoBusDataProducer;
import javax.infobus.InfoBusEventListener;
import javax.infobus.InfoBusItemRequestedEvent;
import javax.infobus.InfoBusItemAvailableEvent;
import javax.infobus.InfoBusItemRevokedEvent;
import javax.infobus.InfoBusMember;
import javax.infobus.InfoBusMemberSupport;
import javax.infobus.RowsetCursorMovedEvent;
import javax.infobus.ScrollableRowsetAccess;

import org.junit.Test;

import com.f1j.BehindTrialCheck;
import com.f1j.spreadsheet.BookImpl;

/** An InfoBusBook hosted as an applet publishes a sheet range; a consumer on its bus reads it. */
public class InfoBusBookTest extends BehindTrialCheck {
    /** The applet host's part: the parameters, as an applet tag gives them. */
    static InfoBusBook host(String... nameValues) {
        final Map<String, String> params = new HashMap<String, String>();
        for (int i = 0; i < nameValues.length; i += 2)
            params.put(nameValues[i], nameValues[i + 1]);
        InfoBusBook book = new InfoBusBook();
        book.setStub(new AppletStub() {
            public boolean isActive() { return true; }
            public URL getDocumentBase() { return null; }
            public URL getCodeBase() { return null; }
            public String getParameter(String name) { return params.get(name); }
            public AppletContext getAppletContext() { return null; }
            public void appletResize(int width, int height) { }
        });
        book.init();
        return book;
    }

    /** A plain bus member that consumes items and records what it hears. */
    static class Consumer implements InfoBusMember, InfoBusDataConsumer, DataItemChangeListener {
        final InfoBusMemberSupport support = new InfoBusMemberSupport(this);
        final List<String> heard = new ArrayList<String>();
        public InfoBus getInfoBus() { return support.getInfoBus(); }
        public void setInfoBus(InfoBus bus) throws java.beans.PropertyVetoException { support.setInfoBus(bus); }
        public void addInfoBusVetoableListener(VetoableChangeListener l) { support.addInfoBusVetoableListener(l); }
        public void removeInfoBusVetoableListener(VetoableChangeListener l) { support.removeInfoBusVetoableListener(l); }
        public void addInfoBusPropertyListener(PropertyChangeListener l) { support.addInfoBusPropertyListener(l); }
        public void removeInfoBusPropertyListener(PropertyChangeListener l) { support.removeInfoBusPropertyListener(l); }
        public void dataItemAvailable(InfoBusItemAvailableEvent e) { heard.add("available " + e.getDataItemName()); }
        public void dataItemRevoked(InfoBusItemRevokedEvent e) { heard.add("revoked " + e.getDataItemName()); }
        public void propertyChange(PropertyChangeEvent e) { }
        public void dataItemValueChanged(DataItemValueChangedEvent e) { heard.add("changed"); }
        public void dataItemAdded(DataItemAddedEvent e) { }
        public void dataItemDeleted(DataItemDeletedEvent e) { }
        public void dataItemRevoked(DataItemRevokedEvent e) { }
        public void rowsetCursorMoved(RowsetCursorMovedEvent e) { }
    }

    static String value(ArrayAccess array, int row, int col) {
        return ((ImmediateAccess) array.getItemByCoordinates(new int[] {row, col})).getValueAsString();
    }

    /** Shows the book in a frame, as its applet host does; its engine runs once the shown book has painted. */
    static javax.swing.JFrame shown(InfoBusBook book) throws Exception {
        final javax.swing.JFrame frame = new javax.swing.JFrame();
        javax.swing.SwingUtilities.invokeAndWait(() -> {
            frame.getContentPane().add(book);
            frame.setSize(400, 300);
            frame.setVisible(true);
        });
        for (int i = 0; i < 100 && book.getBook().getGroup().getThreadPool() == null; i++)
            Thread.sleep(50);
        return frame;
    }

    @Test
    public void publishesARangeReadAndChangedOnTheBus() throws Exception {
        InfoBusBook book = host("infoBusName", "sales bus", "outputDataItemName1", "Sales", "outputDataFormula1", "A1:B2");
        // shown, as its applet host shows it, the book recalculates by itself after a change
        javax.swing.JFrame frame = shown(book);
        book.getJBook().setNumber(0, 0, 10);
        book.getJBook().setNumber(0, 1, 20);
        book.getJBook().setText(1, 0, "east");
        book.getJBook().setFormula(1, 1, "A1+B1");
        book.getJBook().recalc();

        Consumer consumer = new Consumer();
        consumer.support.joinInfoBus("sales bus");
        InfoBus.get("sales bus").addDataConsumer(consumer);
        book.start();
        assertTrue(consumer.heard.toString(), consumer.heard.contains("available Sales"));

        ArrayAccess array = (ArrayAccess) InfoBus.get("sales bus").findDataItem("Sales", null, consumer);
        assertNotNull(array);
        assertEquals(2, array.getDimensions()[0]);
        assertEquals(2, array.getDimensions()[1]);
        assertEquals("10", value(array, 0, 0));
        assertEquals("east", value(array, 1, 0));
        assertEquals("30", value(array, 1, 1));

        ((DataItemChangeManager) array).addDataItemChangeListener(consumer);
        book.getJBook().setNumber(0, 0, 15);
        for (int i = 0; i < 100 && !consumer.heard.contains("changed"); i++)
            Thread.sleep(50);
        assertTrue(consumer.heard.toString(), consumer.heard.contains("changed"));
        assertEquals("35", value(array, 1, 1));

        javax.swing.SwingUtilities.invokeAndWait(frame::dispose);
    }

    @Test
    public void anItemIsFoundWithItsValuesWhileTheShownBookRecalculates() throws Exception {
        InfoBusBook book = host("infoBusName", "busy bus", "outputDataItemName1", "Budget", "outputDataFormula1", "B3:D4");
        javax.swing.JFrame frame = shown(book);
        // sums over column D keep the engine recalculating while start() publishes the item
        for (int row = 0; row < 4000; row++)
            book.getJBook().setFormula(row, 7, "SUM($D$1:$D$1600)");
        InfoBusBook consumerBook = host("infoBusName", "busy bus", "inputDataItemName1", "Budget", "inputDataFormula1", "A1");
        consumerBook.start();
        Consumer consumer = new Consumer();
        consumer.support.joinInfoBus("busy bus");
        for (int round = 1; round <= 5; round++) {
            book.getJBook().setNumber(3, 3, round);
            book.start();
            ArrayAccess budget = (ArrayAccess) InfoBus.get("busy bus").findDataItem("Budget", null, consumer);
            assertEquals("2 3", budget.getDimensions()[0] + " " + budget.getDimensions()[1]);
            assertEquals("" + round, value(budget, 1, 2));
            book.stop();
        }
        javax.swing.SwingUtilities.invokeAndWait(frame::dispose);
    }

    @Test
    public void aListenerBesideAConsumerBookHearsEachChangeOfItsItem() throws Exception {
        InfoBusBook book = host("infoBusName", "budget bus", "outputDataItemName1", "Budget", "outputDataFormula1", "B3:D4",
                "outputDataItemName2", "Net", "outputDataFormula2", "F1");
        javax.swing.JFrame frame = shown(book);
        book.getJBook().setNumber(2, 1, 3);
        book.getJBook().setFormula(0, 5, "SUM(B3:D4)");
        // the consumer book rebinds each of its two items on each change of it
        InfoBusBook consumerBook = host("infoBusName", "budget bus", "inputDataItemName1", "Budget", "inputDataFormula1", "A1",
                "inputDataItemName2", "Net", "inputDataFormula2", "A5");
        consumerBook.start();
        book.start();
        Consumer consumer = new Consumer();
        consumer.support.joinInfoBus("budget bus");
        ArrayAccess budget = (ArrayAccess) InfoBus.get("budget bus").findDataItem("Budget", null, consumer);
        ((DataItemChangeManager) budget).addDataItemChangeListener(consumer);
        Consumer netListener = new Consumer();
        netListener.support.joinInfoBus("budget bus");
        DataItemChangeManager net = (DataItemChangeManager) InfoBus.get("budget bus").findDataItem("Net", null, netListener);
        net.addDataItemChangeListener(netListener);
        book.getJBook().setNumber(2, 1, 5);
        for (int i = 0; i < 100 && !(consumer.heard.contains("changed") && netListener.heard.contains("changed")); i++)
            Thread.sleep(50);
        assertEquals("[changed]", consumer.heard.toString());
        assertEquals("[changed]", netListener.heard.toString());
        assertEquals("5 5", consumerBook.getJBook().getText(0, 0) + " " + consumerBook.getJBook().getText(4, 0));
        // a range item and a single-cell item hear nothing when no value of theirs changes
        book.getJBook().setNumber(2, 1, 5);
        book.getJBook().setNumber(9, 0, 1);
        for (int i = 0; i < 3; i++)
            book.getJBook().recalc();
        Thread.sleep(500);
        assertEquals("[changed]", consumer.heard.toString());
        assertEquals("[changed]", netListener.heard.toString());
        javax.swing.SwingUtilities.invokeAndWait(frame::dispose);
    }

    @Test
    public void removingOneListenerLeavesTheOthersHearingEachChangeOnce() throws Exception {
        InfoBusBook book = host("infoBusName", "stock bus", "outputDataItemName1", "Stock", "outputDataFormula1", "A1:C3");
        javax.swing.JFrame frame = shown(book);
        book.start();
        int listeners = ((BookImpl) book.getBook()).getBookListenerCount();
        Consumer a = new Consumer(), b = new Consumer(), c = new Consumer();
        a.support.joinInfoBus("stock bus");
        DataItemChangeManager stock = (DataItemChangeManager) InfoBus.get("stock bus").findDataItem("Stock", null, a);
        stock.addDataItemChangeListener(a);
        stock.addDataItemChangeListener(b);
        stock.addDataItemChangeListener(c);
        stock.removeDataItemChangeListener(a);
        for (int n = 1; n <= 2; n++) {
            book.getJBook().setNumber(1, 1, 40 + n);
            for (int i = 0; i < 100 && c.heard.size() < n; i++)
                Thread.sleep(50);
            Thread.sleep(300);
        }
        assertEquals("[] [changed, changed] [changed, changed]", a.heard + " " + b.heard + " " + c.heard);
        // the recalc listener stays while one listener is left and goes with the last
        stock.removeDataItemChangeListener(b);
        int withC = ((BookImpl) book.getBook()).getBookListenerCount() - listeners;
        stock.removeDataItemChangeListener(c);
        assertEquals("1 0", withC + " " + (((BookImpl) book.getBook()).getBookListenerCount() - listeners));
        // removing a listener already gone, or one never added, leaves the one held hearing each change once
        Consumer d = new Consumer();
        stock.removeDataItemChangeListener(c);
        stock.addDataItemChangeListener(d);
        stock.removeDataItemChangeListener(new Consumer());
        book.getJBook().setNumber(1, 1, 50);
        for (int i = 0; i < 100 && d.heard.isEmpty(); i++)
            Thread.sleep(50);
        Thread.sleep(300);
        assertEquals("[changed]", d.heard.toString());
        javax.swing.SwingUtilities.invokeAndWait(frame::dispose);
    }

    /** A rowset of orders (item, qty, price; rows and columns from 1) on a bus of its own, recording what is written back. */
    static class Orders implements ScrollableRowsetAccess, DataItem, DataItemChangeManager, InfoBusDataProducer {
        Object[][] rows = {{"bolts", 12, 0.35}, {"nuts", 40, 0.1}};
        int[] types = {java.sql.Types.VARCHAR, java.sql.Types.INTEGER, java.sql.Types.DOUBLE};
        final List<String> written = new ArrayList<String>();
        int row;
        public int getColumnCount() { return types.length; }
        public int getColumnDatatypeNumber(int column) { return types[column - 1]; }
        public Object getColumnItem(final int column) {
            final Object value = rows[row - 1][column - 1];
            return new ImmediateAccess() {
                public Object getValueAsObject() { return value; }
                public String getValueAsString() { return "" + value; }
                public String getPresentationString(java.util.Locale locale) { return "" + value; }
                public void setValue(Object v) { }
            };
        }
        public void setColumnValue(int column, Object value) { written.add(row + " " + column + " " + value); }
        public boolean next() { return row < rows.length && ++row > 0; }
        public boolean first() { row = 1; return true; }
        public boolean absolute(int r) { row = r; return true; }
        public int getRow() { return row; }
        public boolean canInsert() { return false; }
        public boolean canUpdate() { return true; }
        public boolean canDelete() { return false; }
        public void newRow() { }
        public void deleteRow() { }
        public void lockRow() { }
        public DbAccess getDb() { return null; }
        public InfoBusEventListener getSource() { return this; }
        public Object getProperty(String name) { return null; }
        public void release() { }
        public void addDataItemChangeListener(DataItemChangeListener l) { }
        public void removeDataItemChangeListener(DataItemChangeListener l) { }
        public void dataItemRequested(InfoBusItemRequestedEvent e) { if (e.getDataItemName().equals("Orders")) e.setDataItem(this); }
        public void propertyChange(PropertyChangeEvent e) { }
    }

    @Test
    public void aBoundRowsetShowsAndWritesBackEveryColumn() throws Exception {
        Orders orders = new Orders();
        InfoBus.get("shop bus").addDataProducer(orders);
        InfoBusBook book = host("infoBusName", "shop bus", "inputDataItemName1", "Orders", "inputDataFormula1", "B2:D3");
        book.setCommitMode(1);
        javax.swing.JFrame frame = shown(book);
        book.start();
        assertEquals("nuts 40 0.1", book.getJBook().getText(2, 1) + " " + book.getJBook().getEntry(2, 2) + " " + book.getJBook().getEntry(2, 3));
        book.getJBook().setNumber(2, 3, 0.12);
        for (int i = 0; i < 100 && orders.written.isEmpty(); i++)
            Thread.sleep(50);
        assertEquals("[2 3 0.12]", orders.written.toString());
        book.getJBook().setNumber(5, 2, 50);
        book.getJBook().setNumber(5, 3, 0.2);
        // one paste changes the quantity and the price of the second order in one recalc
        book.getJBook().copyRange(5, 2, 5, 3, book.getJBook(), 2, 2, 2, 3);
        for (int i = 0; i < 100 && orders.written.size() < 3; i++)
            Thread.sleep(50);
        assertEquals("[2 3 0.12, 2 2 50, 2 3 0.2]", orders.written.toString());
        javax.swing.SwingUtilities.invokeAndWait(frame::dispose);
    }

    @Test
    public void twoItemsAndASingleCellItemEachHoldTheirRange() throws Exception {
        InfoBusBook book = host("infoBusName", "two items", "outputDataItemName1", "Sales", "outputDataFormula1", "A1:B2",
                "outputDataItemName2", "Tax", "outputDataFormula2", "C3");
        book.getJBook().setNumber(0, 1, 20);
        book.getJBook().setNumber(2, 2, 0.25);
        Consumer consumer = new Consumer();
        consumer.support.joinInfoBus("two items");
        book.start();
        ArrayAccess sales = (ArrayAccess) InfoBus.get("two items").findDataItem("Sales", null, consumer);
        assertNotNull(sales);
        assertEquals("2 2", sales.getDimensions()[0] + " " + sales.getDimensions()[1]);
        assertEquals("20", value(sales, 0, 1));
        ArrayAccess tax = (ArrayAccess) InfoBus.get("two items").findDataItem("Tax", null, consumer);
        assertEquals("1 1", tax.getDimensions()[0] + " " + tax.getDimensions()[1]);
        assertEquals("0.25", value(tax, 0, 0));
        // a value read first keeps it when other cells are read after it
        ImmediateAccess first = (ImmediateAccess) sales.getItemByCoordinates(new int[] {0, 1});
        tax.getItemByCoordinates(new int[] {0, 0});
        assertEquals("20", first.getValueAsString());
    }

    @Test
    public void aConsumerBookShowsThePublishedValuesInItsCells() throws Exception {
        InfoBusBook producer = host("infoBusName", "books", "outputDataItemName1", "Prices", "outputDataFormula1", "A1:A2");
        producer.getJBook().setNumber(0, 0, 1.5);
        producer.getJBook().setText(1, 0, "list");
        producer.start();

        InfoBusBook consumer = host("infoBusName", "books", "inputDataItemName1", "Prices", "inputDataFormula1", "C3");
        consumer.start();
        assertEquals(1.5, consumer.getJBook().getNumber(2, 2), 0);
        assertEquals("list", consumer.getJBook().getText(3, 2));
    }

    @Test
    public void stoppingRevokesTheItemsAndLeavesTheBus() throws Exception {
        InfoBusBook book = host("infoBusName", "stop bus", "outputDataItemName1", "Totals", "outputDataFormula1", "A1");
        Consumer consumer = new Consumer();
        consumer.support.joinInfoBus("stop bus");
        InfoBus.get("stop bus").addDataConsumer(consumer);
        book.start();
        assertNotNull(InfoBus.get("stop bus").findDataItem("Totals", null, consumer));
        book.stop();
        assertTrue(consumer.heard.toString(), consumer.heard.contains("revoked Totals"));
        assertEquals(null, book.getInfoBus());
        assertEquals(null, InfoBus.get("stop bus").findDataItem("Totals", null, consumer));
    }

    /** Shows a book binding orders into range, written back, with a published Total at G1 (sum) that total listens to. */
    static InfoBusBook boundWithATotal(Orders orders, String bus, String range, String sum, Consumer total) throws Exception {
        InfoBus.get(bus).addDataProducer(orders);
        InfoBusBook book = host("infoBusName", bus, "inputDataItemName1", "Orders", "inputDataFormula1", range,
                "outputDataItemName1", "Total", "outputDataFormula1", "G1");
        book.setCommitMode(1);
        shown(book);
        book.getJBook().setFormula(0, 6, sum);
        book.start();
        book.getJBook().recalc();
        total.support.joinInfoBus(bus);
        ((DataItemChangeManager) InfoBus.get(bus).findDataItem("Total", null, total)).addDataItemChangeListener(total);
        return book;
    }

    @Test
    public void aRowsetWiderThanItsRangeIsShownWholeAndWrittenBackOverTheRangesColumns() throws Exception {
        Orders orders = new Orders() {{
            rows = new Object[][] {{"bolts", 12, 0.35, "B"}, {"nuts", 40, 0.1, "A"}, {"pins", 7, 0.02, "C"}};
            types = new int[] {java.sql.Types.VARCHAR, java.sql.Types.INTEGER, java.sql.Types.DOUBLE, java.sql.Types.CHAR};
        }};
        Consumer total = new Consumer();
        InfoBusBook book = boundWithATotal(orders, "narrow bus", "B3:D5", "SUM(C3:C5)", total);
        assertEquals("pins 7 0.02 [C]", book.getJBook().getText(4, 1) + " " + book.getJBook().getEntry(4, 2) + " "
                + book.getJBook().getEntry(4, 3) + " [" + book.getJBook().getEntry(4, 4) + "]");
        // an edit in the third row is written back, and the published total hears the same pass
        book.getJBook().setNumber(4, 2, 9);
        for (int i = 0; i < 100 && (orders.written.isEmpty() || total.heard.isEmpty()); i++)
            Thread.sleep(50);
        assertEquals("[3 2 9] [changed]", orders.written + " " + total.heard);
        javax.swing.SwingUtilities.invokeAndWait(javax.swing.SwingUtilities.getWindowAncestor(book)::dispose);
    }

    @Test
    public void anEditInARangeCellThatTheRowsetLacksWritesNothingAndLeavesLaterListenersTheirPass() throws Exception {
        Orders orders = new Orders() {{
            rows = new Object[][] {{"bolts", 12}, {"nuts", 40}, {"pins", 7}, {"rivets", 3}};
            types = new int[] {java.sql.Types.VARCHAR, java.sql.Types.INTEGER};
        }};
        Consumer total = new Consumer();
        InfoBusBook book = boundWithATotal(orders, "short bus", "B2:E3", "SUM(B2:E5)", total);
        // D3 lies in the range, past the rowset's two columns, while its rows run past the range's
        book.getJBook().setNumber(2, 3, 8);
        for (int i = 0; i < 100 && total.heard.isEmpty(); i++)
            Thread.sleep(50);
        assertEquals("rivets [] [changed]", book.getJBook().getText(4, 1) + " " + orders.written + " " + total.heard);
        javax.swing.SwingUtilities.invokeAndWait(javax.swing.SwingUtilities.getWindowAncestor(book)::dispose);
    }

    @Test
    public void aRowsetBoundAgainOnARestartShowsItsNewRows() throws Exception {
        Orders orders = new Orders();
        InfoBus.get("again bus").addDataProducer(orders);
        InfoBusBook book = host("infoBusName", "again bus", "inputDataItemName1", "Orders", "inputDataFormula1", "B2:D3");
        book.start();
        book.stop();
        orders.rows = new Object[][] {{"pins", 7, 0.02}, {"nuts", 40, 0.1}};
        book.start();
        assertEquals("pins", book.getJBook().getText(1, 1));
    }

    @Test
    public void itemsBoundInCodeAreBoundAndPublishedAgainOnARestart() throws Exception {
        Orders orders = new Orders();
        InfoBus.get("code bus").addDataProducer(orders);
        InfoBusBook book = host("infoBusName", "code bus");
        book.start();
        book.setInputDataItem("Orders", "B2:D3");
        book.setOutputDataItem("Total", "A1");
        book.stop();
        orders.rows = new Object[][] {{"pins", 7, 0.02}, {"nuts", 40, 0.1}};
        Consumer consumer = new Consumer();
        consumer.support.joinInfoBus("code bus");
        InfoBus.get("code bus").addDataConsumer(consumer);
        book.start();
        assertEquals("pins [available Total]", book.getJBook().getText(1, 1) + " " + consumer.heard);
    }

    @Test
    public void aFormulaItemAfterANamedItemIsPublishedToo() throws Exception {
        InfoBusBook book = host("infoBusName", "formula bus", "outputDataItemName1", "Sales", "outputDataFormula1", "A1:B2",
                "outputDataFormula2", "C3");
        Consumer consumer = new Consumer();
        consumer.support.joinInfoBus("formula bus");
        InfoBus.get("formula bus").addDataConsumer(consumer);
        book.start();
        assertEquals("[available Sales, available C3]", consumer.heard.toString());
    }
}
