package com.f1j.swing.data;

import com.f1j.data.DataQueryCollection;
import com.f1j.data.DataSourceCollection;
import com.f1j.data.query.DataQuery;
import com.f1j.data.query.QueryMetaData;
import com.f1j.data.query.RowSource;
import com.f1j.data.query.RenamedQueryMetaData;
import com.f1j.data.source.Source;
import com.f1j.spreadsheet.BookImpl;
import com.f1j.swing.JBook;
import com.calnodor.util.F1Exception;
import com.calnodor.util.Locale;

import java.awt.Dimension;

/**
 * Base class for wizards associated with an import.
 */
public class ImportWizard extends BaseDataPanel {
	private Source source;
	private DataQuery query;
	private boolean ownsQuery;
	private RenamedQueryMetaData metaDataModel;
	private Source resultsSource;
	private DataQuery resultsQuery;

	private JBook previewBook;

	/**
	 * Constructor
	 * 
	 * @param book
	 *            The JBook manipulated by this wizard.
	 * @param source
	 *            Source object for this data.
	 * @param query
	 *            Query object for this data, or null.
	 * @param titleId
	 *            Dialog ID passed to the base panel.
	 */
	public ImportWizard(JBook book, Source source, DataQuery query, int titleId) {
		super(book, titleId);

		this.source = source;

		if (query == null) {
			// Initialize our query object with an unused query
			// name in the datasource.

			DataQueryCollection qc = source.getDataQueryCollection();
			String name;
			String prefix = getResourceString(779);
			int num = 1;
			// Tries prefix1, prefix2 and so on until a name is not in use; if prefix1 and prefix2
			// exist, prefix3 is used.
			for (;;) {
				name = new StringBuffer().append(prefix).append(String.valueOf(num++)).toString();
				if (qc.find(name) == null) {
					break;
				}
			}

			try {
				// If creation fails, query stays null while ownsQuery is still set; disposeQuery
				// checks for null before deleting.
				this.query = qc.factory(name);
			} catch (Exception ignored) {
			}
			ownsQuery = true;
		} else {
			// Use an existing query object.
			this.query = query;
			ownsQuery = false;
		}
	}

	/**
	 * @return The query object being manipulated.
	 */
	DataQuery getQuery() {
		return query;
	}

	/**
	 * @return The source associated with the query object.
	 */
	protected Source getSource() {
		return source;
	}

	/**
	 * @return True if this wizard owns the query object.
	 */
	boolean isOwnQuery() {
		return ownsQuery;
	}

	/**
	 * Deletes the query only when this wizard created it; a caller's query is kept. Clearing both
	 * fields makes a second call do nothing.
	 */
	protected void disposeQuery() {
		if (query != null && ownsQuery) {
			source.getDataQueryCollection().delete(query);
		}

		ownsQuery = false;
		query = null;
		super.disposeQuery();
	}

	protected void prepareRows() {
		super.prepareRows();
		// For a query this wizard created, every page reloads its metadata and is marked dirty.
		if (ownsQuery) {
			for (int i = 0; i < getPageCount(); i++) {
				((WizardPage)getPage(i)).loadMetaData();
				((WizardPage)getPage(i)).setDirty(true);
			}
			invalidatePages(true);
		}
	}

	/** Invalid pages load their values again when they are next shown. */
	void invalidatePages(boolean invalid) {
		setAllPagesEnabled(!invalid);
	}

	protected void resetMetaData() {
		metaDataModel = null;
	}

	protected void loadMetaData() {
		try {
			// Metadata comes from the results query when one exists, otherwise from the wizard's
			// query.
			getMetaDataModel().setSource(resultsQuery == null ? getQuery().getRawMetaData(true) : resultsQuery.getRawMetaData(true));
		} catch (Throwable err) {
			handleError(err);
		}
	}

	protected RenamedQueryMetaData getMetaDataModel() {
		// Built on first use; resetMetaData forces a rebuild. After an error it returns null.
		if (metaDataModel == null) {
			try {
				metaDataModel = (resultsQuery == null ? new RenamedQueryMetaData(getQuery().getRawMetaData(true), getQuery())
						: new RenamedQueryMetaData(resultsQuery.getRawMetaData(true), resultsQuery));
			} catch (Throwable err) {
				handleError(err);
			}
		}

		return metaDataModel;
	}

	/**
	 * @return The workbook used for the text preview screens.
	 */
	protected JBook getPreviewBook() {
		// Created on first use with the working path of the main book.
		if (previewBook == null) {
			previewBook = new JBook();
			((BookImpl) previewBook.getBook()).setWorkingPath(((BookImpl) getBook3().getBook()).getWorkingPath());
		}

		return previewBook;
	}

	/**
	 * @return The Source object of the preview workbook used for results,
	 *         created with the given type if it does not exist yet.
	 */
	protected Source getResultsSource(int type) throws F1Exception {
		// Cached after the first call; type is used only when the source has to be created.
		if (resultsSource != null) {
			return resultsSource;
		}

		DataSourceCollection dsc = getPreviewBook().getDataSourceCollection();
		resultsSource = dsc.find("Results");
		if (resultsSource == null) {
			resultsSource = dsc.factory("Results", type);
		}

		return resultsSource;
	}

	/**
	 * @return A suitable DataQuery object for results and
	 * previewing, or null if there is no results source yet.
	 */
	protected DataQuery getResultsQuery() throws F1Exception {
		if (resultsQuery != null) {
			return resultsQuery;
		}
		// Returns null until getResultsSource has been called.
		if (resultsSource == null) {
			return null;
		}

		DataQueryCollection dqc = resultsSource.getDataQueryCollection();
		resultsQuery = dqc.find("Results");
		if (resultsQuery == null) {
			resultsQuery = dqc.factory("Results");
		}

		return resultsQuery;
	}

	/**
	 * Inserts data into the preview JBook.
	 * 
	 * @param book
	 *            The preview JBook.
	 * @param metaData
	 *            The meta data model displayed.
	 * @param source
	 *            The data row source.
	 * @throws F1Exception
	 */
	protected void fillPreview(JBook book, QueryMetaData metaData, RowSource source) throws F1Exception {
		// Shows field names and at most 50 data rows. Rows 0 to 50 are cleared first so no rows
		// from a longer earlier preview remain.
		int fieldCount = metaData.getFieldCount();
		book.setMaxCol(fieldCount - 1);

		book.clearRange(0, 0, 50, book.getMaxCol(), (short) 3);

		// Insert field names.

		for (int i = 0; i < fieldCount; i++) {
			book.setColText(i, metaData.getFieldName(i));
		}

		// Insert data rows.

		for (int row = 0; row < 50 && source.next(); row++) {
			for (int col = 0; col < fieldCount; col++) {
				book.setText(row, col, source.getString(col));
			}
		}

		// Adjust column widths.

		book.setColWidthAuto(0, 0, 1073741823, book.getLastCol(), false);
	}

	/**
	 * Configures a JBook for use in the preview window.
	 * 
	 * @param book
	 *            The JBook being configured.
	 */
	protected void configurePreview(JBook book) {
		// Sets up 100 blank column headings, 51 rows and a fixed-width font. An F1Exception skips
		// the remaining setup; the lock is always released.
		final int maxCols = 100;

		book.getLock();
		try {
			book.setGroup("wizard");
			book.setShowEditBar(false);
			book.setShowEditBarCellRef(false);
			book.setShowTabs((short) 0);
			book.setShowTypeMarkers(false);
			book.setShowRowHeading(false);

			book.setAllowEditHeaders(false);
			book.setAllowShortcutMenus(false);
			book.setAllowLockedCellsErrMsg(false);

			book.setMaxRow(50);
			book.setMaxCol(maxCols);

			for (int col = 0; col < maxCols; col++) {
				book.setColText(col, "");
			}

			int res = getToolkit().getScreenResolution();
			// 3 by 1.5 inches of screen resolution; at 96 dpi that is 288 by 144 pixels.
			Dimension size = new Dimension(res * 300 / 100, res * 150 / 100);
			book.setPreferredSize(size);
			book.setDefaultFont(Locale.getFixedCharWidthFont(book.getBook().getGroup().getUILocale()), 200);

			book.setColWidthAuto(0, 0, maxCols, 50, true);

			book.getBook().getSheet(0).setEnableProtection(true);
			book.setShowHScrollBar((short) 2);
			book.setShowVScrollBar((short) 2);

			book.setVisible(true);
		} catch (F1Exception err) {
		} finally {
			book.releaseLock();
		}
	}
}
