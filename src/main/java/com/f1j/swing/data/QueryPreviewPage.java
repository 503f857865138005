/*
 * Shows a preview of the dialog's query results in a private workbook inside the query dialog.
 * createCustomControl builds the preview panel for control 780, and loadSettings asks it to load
 * results. Each load resets the workbook and copies the owner's query into a "Results" source,
 * query and data range, then refreshes to run it. It then writes field names as headings, formats
 * date, time and text columns, and sizes the sheet to the results. The panel also forwards key
 * presses to a key binding for which it is the command handler, which supports copying cells.
 */
package com.f1j.swing.data;

import com.f1j.data.DataRange;
import com.f1j.data.DataRangeCollection;
import com.f1j.data.DataSourceCollection;
import com.f1j.data.query.JdbcQuery;
import com.f1j.data.query.QueryMetaData;
import com.f1j.data.source.JDBC;
import com.f1j.data.source.Source;
import com.f1j.spreadsheet.BookImpl;
import com.f1j.spreadsheet.CellFormat;
import com.f1j.spreadsheet.CopyContext;
import com.f1j.ss.report.ReportParameters;
import com.f1j.swing.Dialog;
import com.f1j.swing.JBook;
import com.f1j.swing.MessageBox;
import com.f1j.swing.tools.ActionHandler;
import com.f1j.swing.tools.KeyBinding;
import com.f1j.swing.tools.ToolSpec;
import com.calnodor.util.F1Exception;
import com.calnodor.util.FormatSpec;
import com.calnodor.util.ControlInfo;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

class QueryPreviewPage extends QueryPanelBase {
	private ResultsPreviewPanel previewPanel;

	QueryPreviewPage(DataQueryDlg dialog) {
		super(dialog, 885);
	}

	protected void loadSettings() throws Throwable {
		previewPanel.loadResults();
	}

	protected void initComponents() {
		super.initComponents();
	}

	public JComponent createCustomControl(ControlInfo info) {
		switch (info.id) {
		case 780:
			previewPanel = new ResultsPreviewPanel((DataQueryDlg) dialog);
			return previewPanel;
		}
		return super.createCustomControl(info);
	}

	/**
	 * Holds its own JBook, and serves as both the key listener on that book and the handler for
	 * the binding's commands.
	 */
	class ResultsPreviewPanel extends JPanel implements KeyListener, ActionHandler {
		private DataQueryDlg owner;
		private JBook book;
		private String queryName = null;
		private DataRange range = null;
		private JdbcQuery jdbcQuery = null;
		private KeyBinding keyDispatcher;

		public ResultsPreviewPanel(DataQueryDlg owner) {
			super();
			this.owner = owner;
			book = new JBook();
			setLayout(new BorderLayout());
			add(book, BorderLayout.CENTER);
			book.addKeyListener(this);
		}

		/**
		 * Key presses go to the binding created at the end of loadResults.
		 */
		public void keyPressed(KeyEvent e) {
			keyDispatcher.handleKeyEvent(e);
		}

		public void keyReleased(KeyEvent e) {
		}

		public void keyTyped(KeyEvent e) {
		}

		/**
		 * Command 312 copies the selected cells; any other command, or a copy that throws, returns
		 * false.
		 */
		public boolean handleCommand(int code, int index, Component owner) {
			switch (code) {
			case 312:
				try {
					book.editCopy();
					return true;
				} catch (F1Exception f1e) {
				}
			}
			return false;
		}

		/**
		 * Every tool is reported as selectable.
		 */
		public boolean updateTool(ToolSpec spec, Component item) {
			spec.selectable = true;
			return true;
		}

		public void releaseCommand(int groupId) {
		}

		public int getMaxItems(int groupId) {
			return 0;
		}

		public void prepareCommand(int groupId) {
		}

		public KeyBinding getKeyBinding() {
			return keyDispatcher;
		}

		protected void loadResults() throws Throwable {
			String queryText = owner.getQuery2().getQuery();

			// When the text equals the last loaded query and the page is not editable, the current
			// preview is kept and nothing runs.
			if (queryName != null && !isEditable() && queryName.equals(queryText)) {
				return;
			}

			// A blank query text still resets the workbook below, so the preview ends up empty
			// with no query run.
			boolean hasQuery = trimToNull(queryText) != null;

			if (hasQuery) {
				clearPreview();
				getMetaDataArray();
			}

			queryName = queryText;

			book.getLock();
			try {
				// The workbook is reset on every load, then handed the owner book's report
				// parameters before the query is created.
				book.initWorkbook();

				((BookImpl) book.getBook()).setReportParameterCollection((ReportParameters) ((BookImpl) owner.getBook3().getBook()).getReportParameterCollection(false));

				configureBook();
				book.setMaxRow(0);
				book.setMaxCol(0);

				if (hasQuery) {
					// Returns the Results query bound to the Results range; refreshing the data
					// source collection runs it and fills that range.
					jdbcQuery = createResultsQuery();
					book.getDataSourceCollection().refresh();
				} else {
					jdbcQuery = null;
				}

				configureBook();

				if (jdbcQuery != null) {
					QueryMetaData meta = jdbcQuery.getMetaData(true);

					// rows
					int rMax = Math.max(jdbcQuery.getResultRowCount(), 1);
					// columns
					int cMax = Math.max(meta.getFieldCount(), 1);

					// rMax and cMax are at least 1. With zero result rows, row 0 is still kept and
					// the formats cover rows 0 to rMax - 1.
					int colCount = meta.getFieldCount();

					// Walks the fields from last to first, writing each name as a column heading.
					// Date, time, timestamp and text fields get a value format from the book's
					// list, applied down the whole result column.
					while (--colCount >= 0) {
						book.setColText(colCount, jdbcQuery.getMetaData(true).getFieldName(colCount));
						int fieldType = meta.getFieldType(colCount);
						if (fieldType == QueryMetaData.kTypeDate || fieldType == QueryMetaData.kTypeTime || fieldType == QueryMetaData.kTypeTimeStamp
								|| fieldType == QueryMetaData.kTypeText) {
							CellFormat cf = book.getCellFormat(0, colCount, 0, colCount);
							BookImpl bi = (BookImpl) book.getBook();
							FormatSpec fSpec;
							if (fieldType == QueryMetaData.kTypeDate) {
								fSpec = bi.getValueFormat(14);
							} else if (fieldType == QueryMetaData.kTypeTime) {
								fSpec = bi.getValueFormat(18);
							} else if (fieldType == QueryMetaData.kTypeTimeStamp) {
								fSpec = bi.getValueFormat(22);
							} else {
								fSpec = bi.getValueFormat(49);
							}
							cf.setValueFormatObject(fSpec);
							book.setCellFormat(cf, 0, colCount, rMax - 1, colCount);
						}
					}

					// Example: 12 rows and 3 fields give max row 11 and max col 2.
					book.setMaxRow(rMax - 1);
					book.setMaxCol(cMax - 1);
					book.setColWidthAuto(0, 0, 1073741823, cMax, true);

					// The warning comes after the layout, so the empty sheet is already shown with
					// its headings.
					if (jdbcQuery.getResultRowCount() == 0) {
						MessageBox.showMessageDialog(owner, owner.getResourceString(234), owner.getBook3().getApplicationName(),
								JOptionPane.WARNING_MESSAGE);

					}
				}

				book.requestFocus();
			} finally {
				book.releaseLock();
			}
			// The binding is rebuilt after every load from the book's group, which configureBook
			// sets.
			keyDispatcher = new KeyBinding(book.getBook().getGroup(), this, ((Dialog) dialog).resources, 935);
		}

		/** Forgets the previous results before the query runs again. */
		private void clearPreview() {
			jdbcQuery = null;
			queryName = null;
		}

		/**
		 * Report mode 1 is on while the view settings are applied and saved with saveViewInfo,
		 * then switched back to 0. An F1Exception stops the remaining steps.
		 */
		private void configureBook() {
			try {
				book.setReportMode((short) 1);
				book.setGroup("wizard");
				book.setShowEditBar(false);
				book.setShowEditBarCellRef(false);
				book.setShowTabs((short) 0);

				book.setShowTypeMarkers(false);
				book.setAllowEditHeaders(false);
				book.setAllowShortcutMenus(false);
				book.setAllowLockedCellsErrMsg(false);

				book.setShowHScrollBar((short) 2);
				book.setShowVScrollBar((short) 2);
				book.setShowRowHeading(false);

				// Resolution is dots per inch, so the size is 3 by 1.5 inches; at 96 dpi it is 288
				// by 144 pixels.
				int res = getToolkit().getScreenResolution();
				Dimension size = new Dimension(res * 300 / 100, res * 150 / 100);
				book.setPreferredSize(size);

				book.getBook().getSheet(0).setEnableProtection(true, null);
				book.saveViewInfo();

				book.setReportMode((short) 0);

				book.setVisible(true);
			} catch (F1Exception err) {
			}
		}

		/**
		 * Prepares the preview's Results query from the owner's query and ties it to a Results
		 * data range at the sheet's top-left cell.
		 */
		private JdbcQuery createResultsQuery() throws F1Exception {
			DataSourceCollection dsc = book.getDataSourceCollection();
			Source source = dsc.find("Results");
			// Connection settings are copied only when the Results source is new. An existing
			// source keeps its own settings, and its Results query is reused.
			boolean newSource = null == source;
			if (newSource) {
				source = dsc.factory("Results", 0);
				JDBC querySource = (JDBC) owner.getQuery2().getDataSource();
				((JDBC) source).setDatabase(querySource.getDatabase());
				((JDBC) source).setDriverName(querySource.getDriverName());
				((JDBC) source).setUserName(querySource.getUserName());
				((JDBC) source).setPassword(querySource.getPassword());
			}

			JdbcQuery query = (JdbcQuery) (newSource ? source.getDataQueryCollection().factory("Results") : source.getDataQueryCollection().find(
					"Results"));

			// The owner's query is copied across books into the preview query, which is then put
			// in preview mode and has its parameters refreshed.
			query.copy(owner.getQuery2(), new CopyContext((BookImpl) book.getBook(), (BookImpl) owner.getBook3().getBook()));
			query.setPreviewMode(true);

			query.refreshParameters();

			DataRangeCollection drc = book.getDataRangeCollection(0);
			range = drc.find("Results");

			// The range is created only once, without field names or automatic widths, because
			// loadResults writes headings with setColText and sizes the columns itself.
			if (range == null) {
				range = drc.factory("Results", 0, 0);
				range.setCellFormattingMode((short) 1);
				range.setIncludeFieldNames(false);
				range.setAdjustColWidth(false);
			}

			// Binding the range to the query lets the refresh in loadResults fill it.
			drc.setDataQuery(range, query);

			return query;
		}
	}
}
