package com.f1j.swing.chart;

import com.f1j.chart.ChartModel;
import com.f1j.chart.Constants;
import com.f1j.chart.Format;
import com.f1j.mvc.Edit;
import com.f1j.paint.ClipHelper;
import com.f1j.paint.PaintFormat;
import com.f1j.stdgui.Resources;
import com.f1j.swing.JChart;
import com.f1j.swing.tools.DialogBase;
import com.f1j.swing.tools.TabPage;
import com.calnodor.util.F1Exception;
import com.calnodor.util.Group;
import com.calnodor.util.Obj;

import java.awt.event.WindowEvent;

/**
 * ChartDialogBase.java -
 * <br />
 * <br />Internal class.
 *
 */
abstract class ChartDialogBase extends DialogBase implements Constants {
	private JChart chart;
	private Format format;
	ChartModel chartModel;

	/**
	 * Caches the chart's model at construction; subclasses read chartModel directly, so it is null
	 * only after the window closes.
	 */
	public ChartDialogBase(JChart chart, boolean modal, int titleId) {
		super(chart, chart.getAdapter(), Resources
				.forGroup(chart.getAdapter().getGroup()),
				modal, titleId);

		this.chart = chart;
		chartModel = this.chart.getChartModel();
		undoListener = chart.findUndoableEditListener();
	}

	/** The undo history that applied edits go to; the chart's unless removed. */
	private com.f1j.mvc.EditSink undoListener;

	/** Applied edits no longer go to that undo history. */
	public void removeUndoableEditListener(com.f1j.mvc.EditSink listener) {
		if (undoListener == listener)
			undoListener = null;
	}

	protected void applyEdit(Edit edit) throws F1Exception {
		if (edit != null && undoListener != null)
			undoListener.onCommand(edit);
	}

	/**
	 * Drops references to the chart, model and format once closed so a disposed dialog holds
	 * nothing alive; nothing may use them after this.
	 */
	public void windowClosed(WindowEvent e) {
		super.windowClosed(e);
		chart = null;
		chartModel = null;
		format = null;
	}

	public void windowOpened(WindowEvent e) {
		super.windowOpened(e);

		// Close the dialog if the chart control has already been destroyed.
		if (chart.isDestroyed()) {
			// Disposing here handles a dialog opened for a control that was torn down before the
			// window appeared.
			dispose();
		}
	}

	protected Edit getChartRange() throws F1Exception {
		return chartModel.getNamedRange(getTitle());
	}

	/** The chart's named range, so that the applied changes can be undone. */
	protected Edit buildModel() throws F1Exception {
		return getChartRange();
	}

	protected void onApplied() {
		applyChanges();
	}

	/*
	 * The page shown first is the one last selected. Each dialog keeps it in a static field
	 * through one of these pairs; by default the first page is shown.
	 */
	protected int getInitialPage() {
		return getIndex();
	}

	protected void storePage(int i) {
		setIndex(i);
	}

	protected int getIndex() {
		return getLastSelected();
	}

	protected void setIndex(int index) {
		setLastSelected(index);
	}

	protected int getLastSelected() {
		return getLastTab();
	}

	protected void setLastSelected(int index) {
		setLastTab(index);
	}

	protected int getLastTab() {
		return getPageIndex();
	}

	protected void setLastTab(int index) {
		setPageIndex(index);
	}

	protected int getPageIndex() {
		return 0;
	}

	protected void setPageIndex(int index) {
	}

	void addPanel(TabPage panel) {
		addPage(panel);
	}

	void addComponent(TabPage panel) {
		addPage(panel);
	}

	int getPanelCount() {
		return getPageCount();
	}

	void setPanelEnabled(TabPage panel, boolean enabled) {
		setTabEnabled(panel, enabled);
	}

	Group getEnvironment() {
		return getGroup();
	}

	/**
	 * Writes back only when the loaded format reports changes, then clears the change flags so a
	 * second apply does not resend them; a failure is shown to the user and the flags stay set.
	 */
	protected void applyChanges() {
		if (format != null && format.isAnythingChanged()) {
			try {
				setSelectionFormat(format);
				format.setAllChanged(false);
			} catch (Throwable th) {
				showError(th);
			}
		}
	}

	/**
	 * Every panel shares one format object, so an edit on any tab is seen by applyChanges; the
	 * super call runs even if loading failed.
	 */
	protected void loadValues() throws Throwable {
		try {
			format = getSelectionFormat();
			int panelCount = getPanelCount();

			for (int i = 0; i < panelCount; i++) {
				((PropertyPanel) getPage(i)).setFormat(format);
			}
		} catch (Throwable th) {
			// ignored
		}

		super.loadValues();
	}

	void addCustomPanel(int propertyId) {
		addPanel(new CustomControlPanel(this, propertyId));
	}

	FormatPanel addChartPanel(boolean fontColor) {
		FormatPanel panel = new FormatPanel(this,
				fontColor);
		addPanel(panel);
		return panel;
	}

	FormatPanel addSeriesPanel(ClipHelper dataFormat,
			boolean useAreaTexture) {
		FormatPanel panel = new FormatPanel(this,
				useAreaTexture, dataFormat);
		addPanel(panel);
		return panel;
	}

	void addLegendPanel() {
		addPanel(new LegendPanel(this));
	}

	void addAxisPanel() {
		addPanel(new AxisPanel(this));
	}

	void addSeriesOptionsPanel(boolean solidLineStyles) {
		PropertyPanel panel = new SeriesOptionsPanel(this);
		panel.setFlag(solidLineStyles);
		addPanel(panel);
	}

	DataPanel addDataPanel(int resId) {
		DataPanel panel = new DataPanel(this, resId);
		addPanel(panel);
		return panel;
	}

	void addValueFormatPanel() {
		addPanel(new ValueFormatPanel(this));
	}

	SelectionPanel addSelectionPanel() {
		SelectionPanel panel = new SelectionPanel(this);
		addPanel(panel);
		return panel;
	}

	SelectionPanel addFormatPanel(PaintFormat clipHelper) {
		SelectionPanel panel = new SelectionPanel(
				this, clipHelper);
		addPanel(panel);
		return panel;
	}

	void addChartOptionsPanel(boolean solidLineStyles) {
		PropertyPanel panel = new ChartOptionsPanel(this);
		panel.setFlag(solidLineStyles);
		addPanel(panel);
	}

	/**
	 * Throws an invalid-selection error when the current selection type is not one this dialog
	 * accepts; constructors call it before adding panels.
	 */
	void checkSelectionValid() throws F1Exception {
		if (!isSupportedType(getSelectionType())) {
			Obj.throwF1InvalidSelection();
		}
	}

	/**
	 * Can be overwritten by sub-classes to check the selection type.
	 */
	boolean isSupportedType(short selectionType) {
		return true;
	}

	/**
	 * Can be overwritten by sub-classes to check for data options.
	 */
	boolean hasSelectedData() {
		return chartModel.isLocked() && chartModel.hasDataOptions();
	}

	/**
	 * Can be overwritten by sub-classes to return their format.
	 */
	Format getSelectionFormat() throws Throwable {
		return chartModel.getSelectionFormat();
	}

	/**
	 * Can be overwritten by sub-classes to return their selection type.
	 */
	short getSelectionType() {
		return chartModel.getSelection().getType();
	}

	/**
	 * Can be overwritten by sub-classes to set their format.
	 */
	void setSelectionFormat(Format format) throws Throwable {
		chartModel.setSelectionFormat(format);
	}

	/**
	 * Only series types 1 and 8 count as supported.
	 */
	boolean isSeriesTypeSupported() throws F1Exception {
		short type = chartModel.getSeriesType();
		return type == 1 || type == 8;
	}
}
