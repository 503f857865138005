package com.f1j.swing.data;

import com.f1j.data.DataRange;
import com.f1j.data.DataRangeCollection;
import com.f1j.data.query.DataQuery;
import com.f1j.data.query.JdbcQuery;
import com.f1j.data.source.Source;
import com.f1j.mvc.Edit;
import com.f1j.spreadsheet.CellRange;
import com.f1j.spreadsheet.Constants;
import com.f1j.spreadsheet.UndoRecord;
import com.f1j.stdgui.Resources;
import com.f1j.swing.Dialog;
import com.f1j.swing.JBook;
import com.f1j.swing.tools.ComponentException;
import com.f1j.swing.tools.WizardDialog;
import com.f1j.swing.tools.WizardState;
import com.calnodor.util.F1Exception;

/** Wizard that binds a query to a report data range of the book. */
public class ControlContext extends WizardDialog implements Constants {

	public ControlContext(JBook book) {
		super(book, book.getAdapter(), Resources.forGroup(book.getBook().getGroup()),
				684);
		this.book = book;
	}

	/** The state the wizard's pages share. */
	WizardState getBindingModel() {
		return state;
	}

	JBook buildCardPanel() {
		return book;
	}

	protected WizardState createState() {
		// create the data source state instance
		state = new DataBindingModel(this);
		state.setBackEnabled(false);
		state.setNextEnabled(true);
		state.setFinishEnabled(false);
		state.setCancelEnabled(true);
		// Twelve pages, indices 0 to 11. applyChanges relies on index 7 being the TextEntryPanel.
		state.allocatePages(12);

		state.setPage(0, new BoldTitlePage(this));
		state.setPage(1, new DataSourcePage(this));
		state.setPage(2, new JdbcSourcePage(this));
		state.setPage(3, new SaveQueryPage(this));
		state.setPage(4, new QueryColumnsPage(this));
		state.setPage(5, new QueryParamControl(this));
		state.setPage(6, new SortPanel(this));
		state.setPage(7, new TextEntryPanel(this));
		state.setPage(8, new ValueFormatPanel(this));
		state.setPage(9, new IconListPanel(this));
		state.setPage(10, new SecondaryIconListPanel(this));
		state.setPage(11, new DataSourcePanel(this));
		return state;
	}

	/** Releases resources held by the query and the source. */
	private void updateTitle() {
		// Closes the query executor and releases the source connection. Called after a successful
		// apply and after a cancel.
		DataBindingModel model = (DataBindingModel) state;
		DataQuery query = model.getQuery();
		if (query != null && query instanceof JdbcQuery) {
			JdbcQuery jdbcQuery = ((JdbcQuery) query);
			if (jdbcQuery.getExecutor() != null) {
				jdbcQuery.getExecutor().close();
			}
		}
		if (model.getSource() != null) {
			model.getSource().releaseConnection();
		}
	}

	// Creates the data range if needed and refreshes it.
	protected void applyValues() throws Throwable {
		DataBindingModel model = (DataBindingModel) state;
		JBook book = buildCardPanel();

		// complete the range
		if (model.getRange() == null) {
			// generate unique name
			DataRangeCollection ranges = model.getRangeCollection();
			// The name must be unique within the book's data ranges.
			String name = DataManagerDlg.uniqueRangeName(ranges, model
					.getQuery(), getString(799));

			// get the bounding rect
			CellRange bounds = book.getSingleSelectedRange();
			// The new range covers the single selected range of the book.
			DataRange range = ranges.createReportRange(name, bounds.getLeft(),
					bounds.getTop(), bounds.getRight(), bounds.getBottom());

			// set the default styles
			range.setAdjustColWidth(false);
			range.setCellFormattingMode((short) 5);
			range.setInsertMode((short) 1);
			range.setResetAutoColumnWidthsAfterFirstRefresh(true);

			model.setRange(range, true);
		}

		// refresh the data range
		model.getReport().setDataRange(
				model.getRange());
		try {
			model.getReport().refresh();
		} catch (F1Exception e) {
			model.setButtonStates(true, true, true, true);
			// On refresh failure, all buttons are enabled and the wizard returns to page 7. The
			// cast below depends on that page being a TextEntryPanel.
			model.setPageIndex(7);
			showCurrentPage(true);
			throw new ComponentException(
					((TextEntryPanel) model.getCurrentPage())
							.checkFileSource(), e);
		}

		book.getDesigner().update();
		// Not reached when refresh fails, so the query and source stay open while the user
		// corrects the page.
		updateTitle();

	}

	/**
	 * Returns null when undo is unsupported or the record cannot be made; the wait state always
	 * ends.
	 */
	private UndoRecord createUndoRange() {
		if (canModify()) {
			UndoRecord undoRecord = null;
			beginWait();
			try {
				undoRecord = new UndoRecord(book.getSSController(), null, null,
						536870944,
						getTitle());
			} catch (F1Exception exception) {
				showError(exception);
				undoRecord = null;
			} finally {
				endWait();
			}
			return undoRecord;
		} else {
			return null;
		}
	}

	/** Creates the undo record on first use when data range undo is allowed. */
	protected boolean validateNext() throws Throwable {
		// The undo record is made once, on the first Next, and only if the group allows data range
		// undo.
		if (undoRange == null
				&& book.getBook().getGroup()
						.isAllowDataRangeUndo()) {
			undoRange = createUndoRange();
			addEdit(undoRange);
		}
		return super.validateNext();
	}

	/** Clears the wizard state and rolls back the undo range. */
	protected boolean cancel() throws Throwable {
		// State is cleared only when the base class accepts the cancel.
		boolean cancelled = super.cancel();

		// perform the roll-back event.
		if (cancelled) {
			updateTitle();

			// clear the data range, query and source
			DataBindingModel model = (DataBindingModel) state;
			model.setRange((DataRange) null, false);
			model.setQuery((DataQuery) null, false);
			model.setSource((Source) null, false);
		}

		// cancels the undo event, if applicable
		if (undoRange != null) {
			beginWait();
			// If rollback fails, the error is shown and control leaves the block; both paths
			// return cancelled.
			rollback: {
				try {
					undoRange.rollback();
				} catch (F1Exception exception) {
					showError(exception);
					break rollback;
				} finally {
					endWait();
				}
				return cancelled;
			}
		}

		return cancelled;
	}

	private JBook book;

	// the supervisory undo range
	private Edit undoRange;

}
