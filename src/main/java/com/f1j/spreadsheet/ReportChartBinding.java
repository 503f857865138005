/*
 * Feeds chart data to the charting layer from one of three sources. Unbound, each query goes to
 * the GRChart itself; bound to a report data range whose banding is active, the superclass
 * supplies generated data; bound without banding, answers come from series arrays derived from the
 * sheet cells the chart's formulas reference. Binding is lazy: a stored range name is resolved by
 * ensureBind, and reset then runs buildSeries, rebuildIfDirty and releaseSeries in turn.
 * layoutDirty and dataDirty record pending work between resets, set by dimension changes and
 * report events.
 */
package com.f1j.spreadsheet;

import com.f1j.chart.ChartBook;
import com.f1j.chart.ChartModel2;
import com.f1j.chart.ChartModelImpl;
import com.f1j.data.DataRange;
import com.f1j.paint.Font2;
import com.f1j.paint.Palette;
import com.f1j.ss.report.CellView;
import com.f1j.ss.report.ParameterListener;
import com.f1j.ss.report.ReportDataRange;
import com.f1j.ss.report.ReportEvent;
import com.calnodor.util.Array;
import com.calnodor.util.BasicLocaleInfo;
import com.calnodor.util.Cell;
import com.calnodor.util.F1Exception;
import com.calnodor.util.FormatSpec;
import com.calnodor.util.Group;
import com.calnodor.util.Obj;

public class ReportChartBinding extends ChartBook implements ParameterListener {
	private GRChart chart;
	/**
	 * Series built from cell ranges; when non-empty it takes the place of the chart's own series
	 * list in activeSeriesList.
	 */
	private Array seriesArray;
	private boolean layoutDirty;
	private boolean dataDirty;
	private ReportDataRange reportRange;
	/**
	 * Held only while unbound; once bound, getRangeName reads the name from the report range.
	 */
	private String rangeName;
	int rows;
	int cols;
	double valueMin;
	double valueMax;
	boolean autoScale;
	private NameExpression categoryCells = new NameExpression();
	private NameExpression valueCells = new NameExpression();
	private NameExpression labelCells = new NameExpression();

	/**
	 * Both flags start set so the first reset rebuilds the layout and data.
	 */
	ReportChartBinding(GRChart chart) {
		super(chart.getGroup2());
		this.chart = chart;
		this.seriesArray = new Array();
		this.rows = 1;
		this.cols = 4;
		this.valueMin = 0.0D;
		this.valueMax = 100.0D;
		this.autoScale = true;
		this.layoutDirty = true;
		this.dataDirty = true;
	}

	/**
	 * Removing the listener stops report events reaching this binding; the name is cleared as
	 * well, so after unbind nothing is left to rebind by.
	 */
	public void unbind() {
		if (this.isBound()) {
			this.reportRange.removeListener(this);
			this.reportRange = null;
		}

		this.rangeName = null;
	}

	/**
	 * Copies the range name, not the live binding, so the copy binds lazily on its next reset.
	 */
	public void copyFrom(ReportChartBinding source, CopyContext context) throws F1Exception {
		this.setRangeName(source.getRangeName());
		this.chart.copySeries(source.seriesArray, this.seriesArray, context);
		this.rows = source.rows;
		this.cols = source.cols;
		this.valueMin = source.valueMin;
		this.valueMax = source.valueMax;
		this.autoScale = source.autoScale;
		this.layoutDirty = true;
		this.dataDirty = true;
	}

	public GRChart getChart() {
		return this.chart;
	}

	public String getRangeName() {
		return this.isBound() ? this.reportRange.getName() : this.rangeName;
	}

	public GRChart.SeriesArray getSeries(int index) {
		// Bound without banding reads from the active series list; every other case asks the
		// chart.
		return !this.isBound() || this.isReportBacked() ? this.getSeriesFromChart(index) : this.seriesAt(index);
	}

	public double getValueMax() {
		return this.valueMax;
	}

	public double getValueMin() {
		return this.valueMin;
	}

	public int getColumnCount() {
		return this.cols;
	}

	public int getRowCount() {
		return this.rows;
	}

	public boolean isBound() {
		return this.reportRange != null;
	}

	public boolean bindIfNeeded() {
		this.ensureBind();
		return this.isBound();
	}

	public boolean isAutoScale() {
		return this.autoScale;
	}

	/**
	 * Setting the current name again drops any binding while keeping its name, so the next
	 * ensureBind searches for the range anew.
	 */
	public void refresh() {
		this.setRangeName(this.getRangeName());
		this.markLayoutDirty();
	}

	public void bind(ReportDataRange range) {
		this.unbind();
		this.reportRange = range;
		this.reportRange.addListener(this);
	}

	public void setRangeName(String name) {
		this.unbind();
		this.rangeName = name;
	}

	/**
	 * Each dimension must lie in 1 to 100; a bad value throws before any field changes, and the
	 * chart lock is released in every case.
	 */
	public void setDimensions(int rows, int cols, double min, double max, boolean autoScale)
			throws F1Exception {
		this.chart.lock();

		try {
			if (rows < 1 || rows > 100 || cols < 1 || cols > 100) {
				Obj.throwF1BadArgument();
			}

			this.rows = rows;
			this.cols = cols;
			this.valueMin = min;
			this.valueMax = max;
			this.markLayoutDirty();
		} finally {
			this.chart.unlock();
		}

	}

	public void onCreated(ReportEvent event) {
	}

	public void onDeleted(ReportEvent event) {
	}

	public void onRefreshed(ReportEvent event) {
	}

	public void onStarted(ReportEvent event) {
	}

	/**
	 * Only marks the data; the rebuild waits for the next reset.
	 */
	public void onChanged(ReportEvent event) {
		this.dataDirty = true;
	}

	public void onFinished(ReportEvent event) {
		this.refresh();
	}

	public void init() {
	}

	/**
	 * Binding comes first so the later steps see the bound state; buildSeries acts only when
	 * banding is active and rebuildIfDirty only when it is not, so at most one of them rebuilds.
	 */
	public void reset() {
		this.ensureBind();
		this.buildSeries();
		this.rebuildIfDirty();
		this.releaseSeries();
	}

	public boolean isEmpty() {
		if (this.isBound()) {
			return !this.isReportBacked();
		} else {
			return this.chart.isEmpty();
		}
	}

	/**
	 * This and the getters below dispatch the same way: chart when unbound, superclass when
	 * banding is active, derived series otherwise.
	 */
	public Cell getCellAt(int index) {
		if (this.isBound()) {
			if (this.isReportBacked()) {
				return super.getCellAt(index);
			} else {
				return this.getFirstSeries().getCategoryCell(index);
			}
		} else {
			return this.chart.getCategoryCell(index);
		}
	}

	public Cell getValueAt(int series, int row, int col) {
		if (this.isBound()) {
			if (this.isReportBacked()) {
				return super.getValueAt(series, row, col);
			} else {
				return this.seriesAt(series).getPointCell(row, col + 1);
			}
		} else {
			return this.chart.getRange(series, row, col);
		}
	}

	public int getSeriesSize(int series) {
		if (this.isBound()) {
			if (this.isReportBacked()) {
				return super.getSeriesSize(series);
			} else {
				return this.seriesAt(series).getValueCount(1);
			}
		} else {
			return this.chart.getLevel(series);
		}
	}

	public int getSize2() {
		if (this.isBound()) {
			if (this.isReportBacked()) {
				return super.getSize2();
			} else {
				return this.activeSeriesList().getSize();
			}
		} else {
			return this.chart.getSize2();
		}
	}

	public Cell getSeriesValues(int series) {
		if (this.isBound()) {
			if (this.isReportBacked()) {
				return super.getSeriesValues(series);
			} else {
				return this.seriesAt(series).getFirstNameCell();
			}
		} else {
			return this.chart.getValue2(series);
		}
	}

	public Cell getSeriesNames(int series) {
		if (this.isBound()) {
			if (this.isReportBacked()) {
				return super.getSeriesNames(series);
			} else {
				return this.seriesAt(series).getLabelCell();
			}
		} else {
			return this.chart.getLabel(series);
		}
	}

	public boolean isReady() {
		if (this.isBound()) {
			return this.isReportBacked();
		} else {
			return this.chart.isReady();
		}
	}

	public boolean isEditable() {
		if (this.isBound()) {
			return this.isReportBacked();
		} else {
			return this.chart.isEditable();
		}
	}

	public Cell getCellValue(short type, int index) {
		return this.chart.getCellValue(type, index);
	}

	public Font2 getStyle() {
		return this.chart.getStyle();
	}

	public FormatSpec getFormatter() {
		return this.chart.getFormatter();
	}

	public Font2 applyStyle(Font2 style) throws F1Exception {
		return this.chart.applyStyle(style);
	}

	public Group getGroup2() {
		return this.chart.getGroup2();
	}

	public Palette getPalette2() {
		return this.chart.getPalette2();
	}

	public Cell getHeader() {
		return this.chart.getHeader();
	}

	public FormatSpec applyFormatter(FormatSpec format) throws F1Exception {
		return this.chart.applyFormatter(format);
	}

	public int getPageCount() {
		return this.chart.getRecalcLevel();
	}

	public String[] getLocalizedLabels(int index, BasicLocaleInfo info) {
		return this.chart.getLocalizedLabels(index, info);
	}

	public boolean isLocked() {
		return this.chart.isLocked();
	}

	public Font2 mergeStyle(Font2 style) {
		return this.chart.mergeStyle(style);
	}

	public FormatSpec mergeFormatter(FormatSpec format) {
		return this.chart.mergeFormatter(format);
	}

	public void putValue(String first, String second) throws F1Exception {
		this.chart.putValue(first, second);
	}

	public void removeAt(int change) throws F1Exception {
		this.chart.removeAt(change);
	}

	public void setFlag(boolean flag) {
		this.chart.setFlag(flag);
	}

	public int countItems(boolean flag) {
		return this.chart.countItems(flag);
	}

	public String getText2(int index, boolean flag) throws F1Exception {
		return this.chart.getText2(index, flag);
	}

	public String getDisplayText(int index, boolean flag) throws F1Exception {
		return this.chart.getDisplayText(index, flag);
	}

	public boolean hasChanges() {
		return this.chart.hasChanges();
	}

	public void commit() throws F1Exception {
		this.chart.commit();
	}

	public void addItem(ChartModel2 model, int index, boolean flag) throws F1Exception {
		this.chart.addItem(model, index, flag);
	}

	public void setAutoUpdate(boolean autoUpdate) throws F1Exception {
		this.chart.setAutoUpdate(autoUpdate);
	}

	private BookImpl getBook() {
		return this.chart.getBook();
	}

	private ChartModelImpl getChartModel() {
		return this.chart.chartView;
	}

	private SheetImpl getSheet() {
		return ((GRObject) this.chart).sheet;
	}

	private void ensureBind() {
		if (!this.isBound()) {
			ReportDataRange range = this.findReportRange();
			if (range != null) {
				this.bind(range);
			}
		}
	}

	/**
	 * Searches the chart's own sheet first, then the others in sheet order, returning the first
	 * match; null without a stored name.
	 */
	private ReportDataRange findReportRange() {
		if (this.hasRangeName()) {
			SheetImpl ownSheet = this.getSheet();
			ReportDataRange range = this.findRangeIn(ownSheet);
			if (range != null) {
				return range;
			} else {
				BookImpl book = this.getBook();
				int sheetCount = book.getSheetCount();

				for (int i = 0; i < sheetCount; ++i) {
					SheetImpl sheet = book.sheets[i];
					if (sheet != ownSheet) {
						ReportDataRange other = this.findRangeIn(sheet);
						if (other != null) {
							return other;
						}
					}
				}

				return null;
			}
		} else {
			return null;
		}
	}

	/**
	 * A data range of that name that is not a report range counts as not found.
	 */
	private ReportDataRange findRangeIn(SheetImpl sheet) {
		DataRange range = sheet.getDataRangeCollection().find(this.rangeName);
		return range == null ? null : (range.isReportRange() ? (ReportDataRange) range : null);
	}

	private GRChart.SeriesArray getAxisSeries() {
		return this.chart.getFirstSeries();
	}

	private GRChart.SeriesArray getSeriesFromChart(int index) {
		return this.chart.getSeries(index);
	}

	private Array getSeriesList() {
		return this.chart.seriesList;
	}

	private GRChart.SeriesArray getFirstSeries() {
		return this.seriesAt(0);
	}

	private GRChart.SeriesArray seriesAt(int index) {
		return (GRChart.SeriesArray) this.activeSeriesList().getObject(index);
	}

	private Array activeSeriesList() {
		return this.hasSeriesArray() ? this.seriesArray : this.getSeriesList();
	}

	/**
	 * Besides flagging the layout, asks the chart model to announce a data change.
	 */
	private void markLayoutDirty() {
		this.layoutDirty = true;
		this.getChartModel().fireDataChangedIfReady();
	}

	/**
	 * Reads reportRange unchecked, so callers test isBound first.
	 */
	private boolean isReportBacked() {
		return this.reportRange.isBandingActive();
	}

	private boolean hasRangeName() {
		return this.rangeName != null;
	}

	private boolean hasSeriesArray() {
		return this.seriesArray.getSize() > 0;
	}

	/**
	 * With auto scale it sizes the data to rows series of cols values each, names every series
	 * from the chart model, fills values at random between valueMin and valueMax, then links each
	 * row cell to the model's value reference. layoutDirty is cleared even when auto scale is off.
	 */
	private void buildSeries() {
		if (this.isBound() && this.isReportBacked() && this.layoutDirty) {
			if (this.isAutoScale()) {
				ChartModelImpl model = this.getChartModel();
				this.ensureSize(this.rows);

				for (int series = 0; series < this.rows; ++series) {
					this.ensureRows(series, this.cols);
					Cell name = super.getSeriesValues(series);
					if (name == null) {
						name = new Cell();
						super.setDefault(series, name);
					}

					name.setValue(model.getSeriesName(series));
				}

				this.randomize(this.valueMin, this.valueMax);
				int count = super.getCount();
				this.setRowListSize(count);

				for (int i = 0; i < count; ++i) {
					super.setRowCell(i, model.getValueRef(i));
				}
			}

			this.layoutDirty = false;
		}

	}

	/**
	 * Only when the chart is dirty: a bound binding with derived series pushes them to the chart
	 * first, then the chart is reset.
	 */
	private void releaseSeries() {
		if (this.chart.dirty) {
			if (this.isBound() && this.hasSeriesArray()) {
				this.chart.refreshSeries(this.seriesArray, true);
			}

			this.chart.reset();
		}

	}

	/**
	 * Turns the given ranges into chart series. Each non-empty cell is collected once, ordered by
	 * column then row, and mapped to its report cell; the distinct report cells are ordered by
	 * accepts. Cells of the last report cell become values, and cells of the first become series
	 * names, only when there are two or more report cells and one value range results.
	 */
	void buildFromRanges(NameExpression ranges) {
		try {
			NameExpression valueRanges = new NameExpression();
			CellRange categoryRange = null;
			CellRange nameRange = null;
			Array cells = new Array();
			int rangeCount = ranges.size();

			for (int i = 0; i < rangeCount; ++i) {
				CellRange range = ranges.rangeAt(i);
				int columnCount = range.getColumnCount();

				for (int col = 0; col < columnCount; ++col) {
					int rowCount = range.getRowCount();

					for (int row = 0; row < rowCount; ++row) {
						this.addCellSorted(cells, new CellPoint(range.left + col, range.top + row));
					}
				}
			}

			int cellCount = cells.getSize();
			if (cellCount > 0) {
				Array reportCells = new Array();

				for (int i = 0; i < cellCount; ++i) {
					CellView view = this.getReportCell((CellPoint) cells.getObject(i));
					if (view != null) {
						this.addReportSorted(reportCells, view);
					}
				}

				int reportCount = reportCells.getSize();
				NameExpression lastCells = new NameExpression();
				NameExpression firstCells = new NameExpression();
				CellView last = (CellView) reportCells.getObject(reportCount - 1);
				CellView first = reportCount > 1 ? (CellView) reportCells.getObject(0) : null;

				for (int i = 0; i < cellCount; ++i) {
					CellPoint point = (CellPoint) cells.getObject(i);
					CellView view = this.getReportCell(point);
					if (view == last) {
						lastCells.addCell(point);
					} else if (view == first) {
						firstCells.addCell(point);
					}
				}

				// Values forming one range make a single series; otherwise the first cell of the
				// first range becomes the categories and every other row its own series.
				if (lastCells.isSingleRange()) {
					valueRanges.addRangeItem(lastCells.rangeAt(0));
				} else {
					categoryRange = this.splitCategories(lastCells, valueRanges);
				}

				if (valueRanges.isSingleRange() && firstCells.isNotEmpty()) {
					nameRange = firstCells.rangeAt(0);
				}
			}

			// Names read like Sheet1!Chart3_Series2_Values for sheet Sheet1, chart ID 3 and the
			// second series.
			String prefix = this.getSheet().getName() + "!" + "Chart"
					+ this.chart.getID() + "_";
			int seriesCount = valueRanges.size();

			for (int i = 0; i < seriesCount; ++i) {
				String seriesPrefix = "Series" + (i + 1) + "_";
				GRChart.SeriesArray series = this.chart.createSeriesArray();
				this.getSeriesList().add(series);
				CellRange values = valueRanges.rangeAt(i);
				String valuesName = prefix + seriesPrefix + "Values";
				series.getSlotAt(1).defineName(values, valuesName, false);
				// Only the first series gets a categories name; later ones copy the category
				// formula from the axis series, the first in the chart's list.
				if (categoryRange != null) {
					if (i == 0) {
						String categoriesName = prefix + "Categories";
						series.getSlotAt(2).defineName(categoryRange, categoriesName, false);
					} else {
						series.setFormulaAt(2, this.getAxisSeries().getFormulaAt(2));
					}
				}

				if (nameRange != null) {
					String seriesName = prefix + seriesPrefix + "Name";
					series.getSlotAt(0).defineName(nameRange, seriesName, false);
				}
			}
		} catch (Throwable e) {
			// series generation is best effort; failures leave the chart as it is
		}

	}

	/**
	 * Uses only the first column of each range. With two source ranges of three and two rows, the
	 * first range's top cell becomes the categories and the other four rows become four
	 * single-cell targets.
	 */
	private CellRange splitCategories(NameExpression source,
			NameExpression target) {
		CellRange categories = null;
		int count = source.size();

		for (int i = 0; i < count; ++i) {
			CellRange range = source.rangeAt(i);
			int start = 0;
			if (i == 0) {
				categories = new CellRange(range.left, range.top);
				start++;
			}

			int rowCount = range.getRowCount();

			for (int row = start; row < rowCount; ++row) {
				CellRange cell = new CellRange(range.left, range.top
						+ row);
				target.addRangeItem(cell);
			}
		}

		return categories;
	}

	private CellView getReportCell(CellPoint point) {
		return this.reportRange.getCell(point.col, point.row);
	}

	/**
	 * Skips duplicates and empty or missing sheet cells, then inserts so the list stays ordered by
	 * column, then row: into (col 1, row 5), (col 2, row 1), a point at col 2, row 0 goes at index
	 * 1.
	 */
	private void addCellSorted(Array cells, CellPoint point) {
		if (!cells.containsEqual(point)) {
			Cell cell = this.getSheet().getCell(point.col, point.row);
			if (cell != null && !cell.isEmpty()) {
				int index = 0;
				int size = cells.getSize();

				for (int i = 0; i < size; ++i) {
					CellPoint other = (CellPoint) cells.getObject(i);
					if (point.col > other.col) {
						++index;
					} else {
						if (point.col != other.col || point.row <= other.row) {
							break;
						}

						++index;
					}
				}

				if (index != -1) {
					cells.insert(index, 1);
					cells.setObject(index, point);
				}
			}
		}

	}

	/**
	 * Inserts the view after the leading run of views it accepts, stopping at the first it does
	 * not; a view already listed is skipped.
	 */
	private void addReportSorted(Array views, CellView view) {
		if (!views.contains((Obj) view)) {
			int index = 0;
			int size = views.getSize();

			for (int i = 0; i < size; ++i) {
				CellView other = (CellView) views.getObject(i);
				if (!view.accepts(other)) {
					break;
				}

				++index;
			}

			views.insert(index, 1);
			views.setObject(index, (Obj) view);
		}

	}

	/**
	 * Evaluates the axis series' formula in that slot and collects its ranges into target; false
	 * when the slot has no formula or the result cannot be collected.
	 */
	private boolean fillSeries(int slot, NameExpression target) {
		GRChart.SeriesSlot seriesSlot = this.getAxisSeries().getSlotAt(slot);
		if (seriesSlot.hasFormula()) {
			EvalResult result = this.chart.evaluateFormula(seriesSlot.formula);
			if (result.isCollectable()) {
				result.collectRanges(target);
				return true;
			}
		}

		return false;
	}

	/**
	 * Clearing seriesArray first means that, when the checks below fail, activeSeriesList falls
	 * back to the chart's own series. Derived series are built only when the chart has no x values
	 * and exactly one series whose slots 0 and 1 both yield ranges: each category range gets the
	 * value ranges from its column up to the next category's, with slot 2 copied from the axis
	 * series.
	 */
	private void buildFromCells() {
		this.seriesArray.setSize(0, true);
		if (!this.chart.usesXValues()) {
			if (this.getSeriesList().getSize() == 1
					&& this.fillSeries(0, this.categoryCells)
					&& this.fillSeries(1, this.valueCells)) {
				GRChart.SeriesArray axis = this.getAxisSeries();
				SheetImpl sheet = this.categoryCells.sheet;
				int count = this.categoryCells.size();

				for (int i = 0; i < count; ++i) {
					CellRange range = this.categoryCells.rangeAt(i);
					CellRange next = null;
					if (i < count - 1) {
						next = this.categoryCells.rangeAt(i + 1);
					}

					this.collectSeries(range, next, this.valueCells,
							this.labelCells);
					GRChart.SeriesArray series = this.chart.createSeriesArray();
					this.seriesArray.add(series);
					series.setFormulaAt(1, this.chart.regionToFormula(sheet, this.labelCells));
					series.setFormulaAt(0, this.chart.rangeToFormula(sheet, range));
					series.setFormulaAt(2, axis.getFormulaAt(2));
				}

			}
		}
	}

	/**
	 * Resets target before filling, so one NameExpression serves every series. With categories
	 * starting at columns 2 and 5 and values at 2, 3, 5 and 7, the first category gets 2 and 3,
	 * the last 5 and 7.
	 */
	private void collectSeries(CellRange range, CellRange next,
			NameExpression source, NameExpression target) {
		int count = source.size();
		target.count = 0;

		for (int i = 0; i < count; ++i) {
			CellRange candidate = source.rangeAt(i);
			if (candidate.left >= range.left
					&& (next == null || candidate.left < next.left)) {
				target.addRangeItem(candidate);
			}
		}

	}

	/**
	 * Runs only when bound without banding and marked dirty by a report change.
	 */
	private void rebuildIfDirty() {
		if (this.dataDirty && this.isBound() && !this.isReportBacked()) {
			this.buildFromCells();
			this.dataDirty = false;
		}

	}
}
