/*
 * Keeps one chart series as an array of per-position SeriesData entries, grown on demand by
 * getSeriesData, beside a separate list of TrendLine entries that the point and auxiliary methods
 * manage. Options, marker layout, data labels and a label template live in their own objects, and
 * createFormat and applyFormat move them to and from a ChartFormat. Mutators mark the chart data
 * dirty through notifyChange and then fire a series event through sendChange with state or data
 * flags. buildValues turns the visible entries into plot points, using the host chart's flags and
 * the owning ChartData for stacking totals and axis groups.
 */
package com.f1j.chart;

import com.calnodor.util.Array;
import com.calnodor.util.Cell;
import com.calnodor.util.CopyInfo;
import com.calnodor.util.F1Exception;
import com.calnodor.util.FormatBuffer;
import com.calnodor.util.Obj;

/**
 * A series: a collection of points, each represented by a SeriesData.
 */
public class ChartSeries2 extends Array implements ChartSeriesSpec {

	/**
	 * Series options, returned by getOptions and copied, reset and formatted alongside layout and
	 * dataRef.
	 */
	public ChartContainer pointStore;
	public DataLabel dataRef;
	public Marker layout;
	/**
	 * Owning collection; supplies the host model, axis groups, stacking settings and the series
	 * list used for position.
	 */
	ChartData chartData;
	/**
	 * Series with equal axisIndex are summed together by getTotalAt.
	 */
	public int axisIndex;
	/**
	 * reset sets groupCount 100 and plotType 4; isDefault checks these values only when the chart
	 * data is empty.
	 */
	public int groupCount;
	public int plotType;
	public boolean selected;
	public boolean hidden;
	public short state;
	/** The line through the points is smoothed. */
	public boolean smoothed;
	/**
	 * getPointCount and the point methods count these TrendLine entries, not the SeriesData
	 * entries held in the array itself.
	 */
	Array points;
	public PointBase labels;
	/**
	 * updateKind forces this to the chart type code unless the chart is a combination.
	 */
	short kind;
	/**
	 * Taken from the layout source in initPoints and formatted into the title.
	 */
	private Cell cell;
	/**
	 * Index into the layout source; also returned by getKind and used for layout defaults and
	 * change events.
	 */
	private int seriesIndex;

	ChartSeries2(ChartData data, int index) {
		this.chartData = data;
		this.seriesIndex = index;
		this.pointStore = new ChartContainer(getHost());
		this.dataRef = new DataLabel(this);
		this.points = new Array();
		this.layout = new Marker();
		this.labels = new SeriesPoint(this);
	}

	/**
	 * Returns -1 without adding when the chart data is empty and fails once 255 trend lines exist;
	 * otherwise createPoint returns the new index.
	 */
	public int addPoint() throws F1Exception {
		if (isEmpty())
			return -1;
		if (getPointCount() >= 255)
			throwF1General();
		return createPoint();
	}

	/**
	 * Appends a reset TrendLine, marks the document dirty and fires a data change with the extra
	 * flag; with 3 entries already, the result is 3.
	 */
	public int createPoint() {
		TrendLine point = new TrendLine(this);
		point.resetFormat();
		this.points.add(point);
		this.points.shrink();
		notifyChange();
		sendDataChange(true);
		return getPointCount() - 1;
	}

	public boolean isValidSeriesIndex(int index) {
		return (index >= 0) && (index < this.chartData.getSize());
	}

	public boolean isKindAllowed(short kind) {
		return (getHost().getChartTypeCode() == Constants.eCombination)
				&& (ChartDefaults.isValidComboType(kind));
	}

	/**
	 * The new series starts at index 0 under the target model's series collection; copy then
	 * overwrites the index and every setting from this one.
	 */
	public Obj clone(CopyInfo info) throws F1Exception {
		ChartCopyInfo copyInfo = (ChartCopyInfo) info;
		ChartSeries2 series = new ChartSeries2(
				copyInfo.sheet.series, 0);
		series.copy(this, info);
		return series;
	}

	public void copy(Obj obj, CopyInfo info) throws F1Exception {
		ChartSeries2 source = (ChartSeries2) obj;
		((ChartCopyInfo) info).series = this;
		super.copy(obj, info);
		this.points.copy(source.points, info);
		this.dataRef.copyFrom(source.dataRef);
		this.pointStore.copyFrom(source.pointStore);
		this.layout.copyFrom(source.layout);
		this.labels.copyFrom(source.labels);
		this.groupCount = source.groupCount;
		this.plotType = source.plotType;
		this.axisIndex = source.axisIndex;
		this.seriesIndex = source.seriesIndex;
		this.kind = source.kind;
		this.selected = source.selected;
		this.hidden = source.hidden;
		this.smoothed = source.smoothed;
	}

	public SeriesData createSeriesData(int index) {
		SeriesData seriesData = new SeriesData(this, index);
		seriesData.syncFromSpec();
		return seriesData;
	}

	public boolean isEmpty() {
		return this.chartData.isEmpty();
	}

	/**
	 * Sums the rounded values of this series' own entries, unlike getTotalAt which crosses series.
	 */
	public double getTotal() {
		double total = 0.0D;
		for (int j = this.size; j-- > 0;) {
			total += getSeriesData(j).getRoundedValue();
		}
		return total;
	}

	// Sums the value at the given position over all series on the same axis.
	public double getTotalAt(int index) {
		// Reading getSeriesData(index) grows a shorter series up to index, so this call can add
		// entries to other series.
		double total = 0.0D;
		for (int j = this.chartData.getSize(); j-- > 0;) {
			ChartSeries2 series = this.chartData.getSeriesAt(j);
			if (this.axisIndex == series.axisIndex) {
				total += series.getSeriesData(index).getRoundedValue();
			}
		}
		return total;
	}

	public int getBaseIndex() {
		return 0;
	}

	public int getFlags() {
		return ChartDefaults.getPaletteColor(getKind(), isDisplayed());
	}

	public ChartOptions getOptions() {
		return this.pointStore;
	}

	public DataLabelProps getDataLabelProps() {
		return this.dataRef;
	}

	public SeriesInterface getSeriesAt(int index) {
		return getSeriesData(index);
	}

	/**
	 * Indexes past the end first grow the array with new SeriesData, so a high index changes the
	 * size instead of failing.
	 */
	public SeriesData getSeriesData(int index) {
		if (index >= this.size) {
			ensureSize(index + 1);
		}
		return (SeriesData) getObject(index);
	}

	public int getSize3() {
		return this.size;
	}

	/** The SeriesData at index, as the file reader addresses it. */
	public SeriesData dataAt(int index) {
		return getSeriesData(index);
	}

	public int dataCount() {
		return getSize3();
	}

	public void setType(short type) {
		setKind(type);
	}

	/**
	 * One formatted value per entry in order; an empty series gives an empty array.
	 */
	public String[] getNames() {
		String[] names = new String[this.size];
		for (int i = 0; i < this.size; i++) {
			names[i] = getSeriesData(i).getFormattedValue();
		}
		return names;
	}

	/**
	 * Writes options, layout and labels into a fresh format, then converts its stored indexes to
	 * values; applyFormat does the reverse conversion before reading.
	 */
	public Format createFormat() {
		ChartFormat format = new ChartFormat(getHost());
		this.pointStore.writeTo(format);
		this.layout.writeTo(format);
		this.dataRef.writeTo(format);
		format.indexes2Values();
		return format;
	}

	/**
	 * Returns the series index, not the kind code; getFlags passes it to the palette colour
	 * lookup.
	 */
	public int getKind() {
		return this.seriesIndex;
	}

	public String getTitle() {
		return formatTitleInto(getHost().getFormatBuffer()).toString();
	}

	public int getPosition() {
		return this.chartData.seriesList.find(this);
	}

	/**
	 * Empties the host array first, then keeps entries with valid data in their order.
	 */
	public Array getVisiblePoints() {
		Array visible = getHost().getArray();
		visible.setSize(0, false);
		for (int i = 0; i < this.size; i++) {
			SeriesData seriesData = getSeriesData(i);
			if (seriesData.hasValidData()) {
				visible.add(seriesData);
			}
		}
		return visible;
	}

	/**
	 * Stacking applies only to the kinds isStackableKind accepts, and bubble sizes are scaled
	 * against the largest magnitude in the chart data.
	 */
	public PointList buildValues() {
		ChartModelImpl host = getHost();
		Array visible = getVisiblePoints();
		PointList pointList = host.getPointList();
		boolean editable = host.isEditable();
		boolean sized = host.isType9();
		boolean stackable = isStackableKind();
		boolean stacked = stackable ? this.chartData.isStacked() : false;
		double base = stackable ? getAxisElement().getValue() : 0.0D;
		double maxSize = sized ? this.chartData.getMaxMagnitude() : 0.0D;
		int n = visible.getSize();
		// Editable and sized or stackable gives 3, editable otherwise 2, not editable 1; an
		// editable line series, kind 1, gets 2.
		pointList.setDimensions(editable ? sized ? 3 : stackable ? 3 : 2 : 1);
		pointList.setSize(n, true);
		for (int i = n; i-- > 0;) {
			PlotPoint plotPoint = pointList.getPoint(i);
			SeriesData seriesData = (SeriesData) visible.getObject(i);
			if (editable) {
				plotPoint.setX(seriesData.getPrimaryValue());
				plotPoint.setY(seriesData.getStackedValue(true));
			} else {
				plotPoint.setY(seriesData.getRoundedValue());
			}
			if (sized) {
				double size = seriesData.getTertiaryValue();
				// A size of 5 with a largest magnitude of 20 puts the base at 0.25.
				plotPoint.setBase(size / maxSize);
			} else if (stackable) {
				if (stacked) {
					double value = seriesData.getStackedValue(false);
					if (this.chartData.secondaryAxis) {
						// On a secondary axis the stacked value becomes a share of the axis total
						// at that entry's position.
						value /= getTotalAt(find(seriesData));
					}
					// The base sits below Y by the stacked value: Y 30 and value 10 give base 20.
					plotPoint.setBase(plotPoint.getY() - value);
				} else {
					// Unstacked stackable series start at the axis element's value.
					plotPoint.setBase(base);
				}
			}
		}
		// Sorts only on a date category axis (scale kind 2) of a chart that is not bubble or scatter.
		if ((getPrimaryGroup().values.getKind() == 2) && (host.isNotBubbleOrScatter())) {
			pointList.sort();
		}
		return pointList;
	}

	public short getKindCode() {
		return this.kind;
	}

	public LabelSpec getPointSpec(int index) {
		return getPoint(index);
	}

	/**
	 * Inserts a new trend line at index, with default settings, and returns it.
	 */
	public TrendLine addAuxiliary(int index) {
		// Unlike createPoint, this sends no data change event; only the document is marked dirty.
		TrendLine line = new TrendLine(this);
		line.resetFormat();
		this.points.insert(index, 1);
		this.points.setObject(index, line);
		notifyChange();
		return line;
	}

	public int auxiliaryCount() {
		return getPointCount();
	}

	public TrendLine getPoint(int index) {
		return (TrendLine) this.points.getObject(index);
	}

	public int getPointCount() {
		return this.points.getSize();
	}

	public int getEditablePointCount() {
		return (getHost().canEditFormat()) ? getPointCount() : 0;
	}

	public int getSeriesIndex() {
		return this.seriesIndex;
	}

	public int getAxisIndex() {
		return this.axisIndex;
	}

	/**
	 * True for any kind except the line kinds 1 and 8, or for a line when the chart data is empty.
	 */
	public boolean isDisplayed() {
		return (!isLine()) || (isEmpty());
	}

	public boolean isSelected() {
		return this.selected;
	}

	public boolean isHidden() {
		return this.hidden;
	}

	public boolean isLine() {
		return (this.kind == 1) || (this.kind == 8);
	}

	public boolean isBar() {
		return (this.kind == 0) || (this.kind == 4);
	}

	public boolean isNonDefaultPlot() {
		return (this.plotType != 4) && (isBar()) && (isEmpty());
	}

	public FormatBuffer formatInto(FormatBuffer buffer) {
		return formatTitleInto(buffer);
	}

	public FormatBuffer formatTitleInto(FormatBuffer buffer) {
		return getHost().formatValue(this.cell, null, buffer);
	}

	/**
	 * Every part must match its defaults; plotType 4 and groupCount 100 matter only when the chart
	 * data is empty, and zoom must be 0 unless the host is editable.
	 */
	public boolean isDefault() {
		return (this.pointStore.isDefault(false))
				&& (this.layout.matchesDefaults(this.seriesIndex))
				&& (this.dataRef.type == 0)
				&& (!this.selected)
				&& (!this.hidden)
				&& ((!isEmpty()) || ((this.plotType == 4) && (this.groupCount == 100)))
				&& ((getHost().isEditable()) || (this.chartData.zoom == 0));
	}

	/**
	 * Rejects indexes outside the trend line list before removing.
	 */
	public void removePoint(int index) throws F1Exception {
		if ((index < 0) || (index >= getPointCount())) {
			throwF1BadArgument();
		}
		removePointAt(index);
	}

	/**
	 * When no points remain across the chart data the host arrays are cleared, then axis element
	 * and redrawer caches are dropped before events fire.
	 */
	public void removePointAt(int index) {
		this.points.delete(index, 1);
		this.points.shrink();
		if (this.chartData.getPointCount() == 0) {
			getHost().clearArrays();
		}
		clearCaches();
		notifyChange();
		sendDataChange(true);
	}

	public void setSelected(boolean selected) {
		// Fires a state change only when the value actually changes.
		if (this.selected != selected) {
			this.selected = selected;
			sendStateChange(false);
		}
	}

	/**
	 * Fills only slots from the old size onward with new SeriesData; shrinking runs no loop.
	 */
	public void ensureSize(int size) {
		int k = getSize();
		if (k != size) {
			setSize(size, true);
			for (int m = k; m < size; m++) {
				SeriesData seriesData = createSeriesData(m);
				setObject(m, seriesData);
			}
		}
	}

	/**
	 * Converts values back to indexes before the three apply steps, then refreshes the chart data
	 * and fires a data change.
	 */
	public void applyFormat(Format format) throws F1Exception {
		ChartFormat chartFormat = (ChartFormat) format;
		chartFormat.values2Indexes();
		applyPointStoreFormat(chartFormat);
		applyLayoutFormat(chartFormat);
		applyDataLabelFormat(chartFormat);
		refreshChartData();
		sendDataChange(true);
	}

	/**
	 * Writes the flag to every entry and fires a state change even when the value is unchanged.
	 */
	public void setHidden(boolean hidden) {
		this.hidden = hidden;
		for (int i = this.size; i-- > 0;) {
			getSeriesData(i).visible = hidden;
		}
		sendStateChange(false);
	}

	/**
	 * The index is checked against the series count; the series is removed and reinserted there,
	 * so the series between old and new position shift by one.
	 */
	public void setPosition(int index) throws F1Exception {
		if (!isValidSeriesIndex(index)) {
			throwF1BadArgument();
		}
		if (getPosition() != index) {
			this.chartData.seriesList.remove(this);
			this.chartData.seriesList.insert(index, 1);
			this.chartData.seriesList.setObject(index, this);
			this.chartData.seriesList.shrink();
			notifyChange();
			sendDataChange(true);
		}
	}

	/**
	 * Ignores kinds that isKindAllowed rejects, which is every kind unless the host is a
	 * combination chart.
	 */
	public void setKind(short kind) {
		if (!isKindAllowed(kind)) {
			return;
		}
		if (this.kind != kind) {
			this.kind = kind;
			notifyChange();
			sendDataChange(true);
		}
	}

	/**
	 * The change applies only when the index differs and the chart data is not empty, and the
	 * group count grows to axisIndex + 1 when it is too small.
	 */
	public void setAxisIndex(int axisIndex) throws F1Exception {
		if (!ChartDefaults.isValidComboType((short) axisIndex)) {
			throwF1BadArgument();
		}
		if ((this.axisIndex != axisIndex) && (!isEmpty())) {
			this.axisIndex = axisIndex;
			if (axisIndex >= this.chartData.getAxisGroupCount()) {
				this.chartData.setGroupCount(axisIndex + 1, false);
			}
			notifyChange();
			this.chartData.refreshAxisGroups();
			sendDataChange(true);
		}
	}

	// 500 compares label type and position between points, 501 only the position.
	boolean isChangedAt(short property) {
		// The first entry only seeds the previous values, so a series with 0 or 1 entries, or any
		// other property code, gives false.
		short previousType = 0;
		short previousPosition = 0;
		for (int i = 0; i < this.size; i++) {
			SeriesData seriesData = getSeriesData(i);
			DataLabel label = seriesData.label;
			short type = label.type;
			short position = label.getPosition2();
			if (i != 0) {
				switch (property) {
				case 500:
					if (type != previousType) {
						return true;
					}
					// falls through to the position check
				case 501:
					if (position != previousPosition) {
						return true;
					}
					break;
				default:
				}
			}
			previousType = type;
			previousPosition = position;
		}
		return false;
	}

	ChartModelImpl getHost() {
		return this.chartData.host;
	}

	ChartDataSource getLayoutSource() {
		return getHost().getLayout();
	}

	PrimaryGroup getPrimaryGroup() {
		return this.chartData.primaryGroup;
	}

	ChartElement2 getRedrawer() {
		return this.chartData.getPrimaryRedrawer();
	}

	AxisGroup getAxisGroup() {
		return this.chartData.getAxisGroup(this.axisIndex);
	}

	ChartElement2 getAxisElement() {
		return getAxisGroup().values;
	}

	/**
	 * These are the defaults isDefault checks; updateKind runs last so the kind follows the
	 * current chart type.
	 */
	void reset() {
		this.axisIndex = 0;
		this.groupCount = 100;
		this.plotType = 4;
		this.selected = (this.hidden = false);
		this.points.setSize(0, true);
		this.layout.setDefaults(this.seriesIndex);
		this.pointStore.reset(false);
		this.dataRef.reset();
		this.labels.markDirty();
		updateKind();
	}

	/**
	 * Marks the label template, each entry's point and each trend line's label dirty.
	 */
	void refreshAll() {
		this.labels.markDirty();
		for (int i = 0; i < this.size; i++) {
			getSeriesData(i).point.markDirty();
		}
		int pointCount = getPointCount();
		for (int i = 0; i < pointCount; i++) {
			getPoint(i).label.markDirty();
		}
	}

	/**
	 * Detaches the data label, template, every entry and every trend line label; markDirtyAll
	 * attaches the same set.
	 */
	void markDirty() {
		this.dataRef.detach();
		this.labels.detach();
		for (int i = 0; i < this.size; i++) {
			getSeriesData(i).detach();
		}
		int pointCount = getPointCount();
		for (int i = 0; i < pointCount; i++) {
			getPoint(i).label.detach();
		}
	}

	void markDirtyAll() {
		this.dataRef.attach();
		this.labels.attach();
		for (int i = 0; i < this.size; i++) {
			getSeriesData(i).attach();
		}
		int pointCount = getPointCount();
		for (int i = 0; i < pointCount; i++) {
			getPoint(i).label.attach();
		}
	}

	void clearCaches() {
		getAxisElement().clearCache();
		getRedrawer().clearCache();
	}

	/**
	 * Reads the series cell and entry count from the layout source at seriesIndex, resizes to that
	 * count, then rebuilds each entry's points and each trend line's label.
	 */
	void initPoints() {
		ChartDataSource source = getLayoutSource();
		this.cell = source.getValue2(this.seriesIndex);
		int size = source.getLevel(this.seriesIndex);
		ensureSize(size);
		for (int j = this.size; j-- > 0;) {
			getSeriesData(j).rebuildPoints();
		}
		for (int j = getPointCount(); j-- > 0;) {
			getPoint(j).buildLabel();
		}
	}

	void notifyChange() {
		this.chartData.markDocumentDirty();
	}

	void refreshChartData() {
		this.chartData.refreshIfSingle();
	}

	/**
	 * On a combination chart an invalid kind falls back to 0; any other chart type becomes the
	 * kind itself, and each entry's size is reset after.
	 */
	void updateKind() {
		short chartType = getHost().getChartTypeCode();
		if (chartType == Constants.eCombination) {
			if (!ChartDefaults.isValidComboType(this.kind)) {
				this.kind = 0;
			}
		} else {
			this.kind = chartType;
		}
		for (int j = this.size; j-- > 0;) {
			getSeriesData(j).resetSize();
		}
	}

	/**
	 * Kinds 0, 2, 3 and 4 get stacking and base values in buildValues.
	 */
	private boolean isStackableKind() {
		return (this.kind == 2) || (this.kind == 3) || (this.kind == 4)
				|| (this.kind == 0);
	}

	/**
	 * State changes send 48 and data changes 1536; extra adds 2048, so sendDataChange(true) sends
	 * 3584.
	 */
	void sendChange(int flags, boolean extra) {
		if (extra) {
			flags |= 2048;
		}
		getHost().fireSeriesChanged(flags, this.seriesIndex);
	}

	void sendStateChange(boolean extra) {
		sendChange(48, extra);
	}

	void sendDataChange(boolean extra) {
		sendChange(1536, extra);
	}

	void setSeriesIndex(int seriesIndex) {
		this.seriesIndex = seriesIndex;
	}

	/**
	 * Does nothing unless the format has a point format; otherwise loads it into the template,
	 * every entry's point and every trend line label.
	 */
	void loadFormat(ChartFormat format) {
		if (!format.hasPointFormat()) {
			return;
		}
		this.labels.loadFrom(format);
		for (int i = 0; i < this.size; i++) {
			getSeriesData(i).point.loadFrom(format);
		}
		int pointCount = getPointCount();
		for (int i = 0; i < pointCount; i++) {
			getPoint(i).label.loadFrom(format);
		}
	}

	/**
	 * Each apply step reads the series-level object first and then the matching object in every
	 * entry, so a format set on the series reaches each entry.
	 */
	void applyPointStoreFormat(ChartFormat format) {
		this.pointStore.readFrom(format);
		for (int i = this.size; i-- > 0;) {
			getSeriesData(i).container.readFrom(format);
		}
	}

	void applyLayoutFormat(ChartFormat format) {
		this.layout.readFrom(format);
		for (int i = this.size; i-- > 0;) {
			getSeriesData(i).marker.readFrom(format);
		}
	}

	void applyDataLabelFormat(ChartFormat format) {
		this.dataRef.readFrom(format);
		for (int i = this.size; i-- > 0;) {
			getSeriesData(i).label.readFrom(format);
		}
	}

	/**
	 * Starts from positive or negative infinity, so an empty series returns that infinity.
	 */
	double getExtremeValue(boolean minimum) {
		double extreme = minimum ? (1.0D / 0.0D) : (-1.0D / 0.0D);
		for (int i = 0; i < this.size; i++) {
			double value = getSeriesData(i).getPrimaryValue();
			extreme = minimum ? Math.min(value, extreme) : Math.max(value, extreme);
		}
		return extreme;
	}
}
