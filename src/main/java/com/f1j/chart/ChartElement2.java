/*
 * Base scale for an axis: an Array whose entries are read as Cells, plus a stored value with
 * active, highlighted and enabled flags, and separate crossing settings. Every optional
 * AxisScaleObject getter and setter throws the invalid-object-type error here, so a subclass
 * supports a setting by overriding that pair. Changes report back to the owning ChartAxis: value
 * and crossing edits through requestUpdate, display flags through requestRedraw. Formatting uses
 * each cell's own format or the axis number format, depending on the axis's linked flag.
 */
package com.f1j.chart;

import com.calnodor.util.Array;
import com.calnodor.util.Cell;
import com.calnodor.util.CopyInfo;
import com.calnodor.util.DoubleList;
import com.calnodor.util.F1Exception;
import com.calnodor.util.FormatBuffer;
import com.calnodor.util.FormatSpec;
import com.calnodor.util.Group;
import com.calnodor.util.Obj;

public abstract class ChartElement2 extends Array implements AxisScaleObject {
	public double value;
	public boolean active;
	public boolean highlighted;
	public boolean enabled;
	/**
	 * The owning axis; every change notice and model lookup goes through it.
	 */
	ChartAxis series;
	// Where the crossing axis meets this scale: at the maximum, at an automatic base, or at baseValue.
	public boolean crossesAtMax;
	public boolean autoBase = true;
	public double baseValue;

	ChartElement2(ChartAxis axis) {
		this.series = axis;
	}

	public void copy(Obj other, CopyInfo info) throws F1Exception {
		copyFrom((ChartElement2) other);
	}

	/**
	 * Copies only value and the three flags. copyBase adds the crossing fields.
	 */
	public void copyFrom(ChartElement2 other) {
		this.enabled = other.enabled;
		this.highlighted = other.highlighted;
		this.value = other.value;
		this.active = other.active;
	}

	public boolean isValid() {
		return this.series.isChartReady();
	}

	public abstract boolean isDefined();

	public double getValue() {
		return this.value;
	}

	public Cell getItem(int index) {
		// The cast assumes each stored entry is a Cell.
		return (Cell) getObject(index);
	}

	public abstract short getKind();

	/**
	 * The scale kind: 0 manual divisions, 1 linear, 2 date, 3 divisions.
	 */
	public short getAxisType() {
		return getKind();
	}

	public abstract int getLevel();

	public int getLength() {
		return super.size;
	}

	public boolean isActive() {
		return this.active;
	}

	public boolean isEnabled() {
		return this.enabled;
	}

	public boolean isHighlighted() {
		return this.highlighted;
	}

	public boolean showsLabels() {
		return this.series.labelFormat.isVisible();
	}

	public void setEnabled(boolean state) {
		if (this.enabled != state) {
			this.enabled = state;
			requestRedraw(true);
		}
	}

	public void setValueAndActive(double newValue, boolean state)
			throws F1Exception {
		// isValidValue accepts every value in this class. When an override rejects one, the call
		// throws before any state changes.
		if (!isValidValue(newValue)) {
			Obj.throwF1BadArgument();
		}
		// Nothing is sent when neither field changes; otherwise one requestUpdate(false) covers
		// both.
		if ((this.value != newValue) || (this.active != state)) {
			this.value = newValue;
			this.active = state;
			requestUpdate(false);
		}
	}

	public abstract boolean isNumeric();

	boolean isValidValue(double newValue) {
		return true;
	}

	public void onIndexChanged(int newIndex) {
	}

	public void onIndexRemoved(int index) {
	}

	public void setHighlighted(boolean state) {
		if (this.highlighted != state) {
			this.highlighted = state;
			// The document is marked dirty before the redraw is requested.
			getChartRef().markDocumentDirty();
			requestRedraw(true);
		}
	}

	public FormatBuffer formatItem(int index, FormatBuffer buffer) {
		Cell cell = getItem(index);
		FormatSpec format = null;
		if (cell != null) {
			// A missing cell leaves the format null. When linked, the cell's own format is used.
			// When unlinked, the axis text's number format is used, so every label shares one
			// format.
			if (this.series.textProps.valueFormatLinked)
				format = getIndexFormat(index);
			else {
				format = this.series.textProps.numberFormat;
			}
		}
		return getChartModel().formatValue(cell, format, buffer);
	}

	public short getStyleCode() throws F1Exception {
		return Obj.throwF1InvalidObjectTypeInt();
	}

	public int getMarkerSize() throws F1Exception {
		return Obj.throwF1InvalidObjectTypeInt();
	}

	public int getLineWidth() throws F1Exception {
		return Obj.throwF1InvalidObjectTypeInt();
	}

	public int getFillPattern() throws F1Exception {
		return Obj.throwF1InvalidObjectTypeInt();
	}

	public abstract int getFormatIndex();

	public double getOpacity() throws F1Exception {
		return Obj.throwF1InvalidObjectTypeInt();
	}

	public double getMinValue() throws F1Exception {
		return Obj.throwF1InvalidObjectTypeInt();
	}

	public double getMaxValue() throws F1Exception {
		return Obj.throwF1InvalidObjectTypeInt();
	}

	public double getScale() throws F1Exception {
		return Obj.throwF1InvalidObjectTypeInt();
	}

	public int getPosition() throws F1Exception {
		return Obj.throwF1InvalidObjectTypeInt();
	}

	public int getAlignment() throws F1Exception {
		return Obj.throwF1InvalidObjectTypeInt();
	}

	public boolean isBold() throws F1Exception {
		return Obj.throwF1InvalidObjectTypeBool();
	}

	public boolean isItalic() throws F1Exception {
		return Obj.throwF1InvalidObjectTypeBool();
	}

	public boolean isUnderlined() throws F1Exception {
		return Obj.throwF1InvalidObjectTypeBool();
	}

	public boolean isStrikethrough() throws F1Exception {
		return Obj.throwF1InvalidObjectTypeBool();
	}

	public boolean isShadowed() throws F1Exception {
		return Obj.throwF1InvalidObjectTypeBool();
	}

	public boolean isRounded() throws F1Exception {
		return Obj.throwF1InvalidObjectTypeBool();
	}

	public boolean isDashed() throws F1Exception {
		return Obj.throwF1InvalidObjectTypeBool();
	}

	public void setAutoScale(boolean state) throws F1Exception {
		Obj.throwF1InvalidObjectType();
	}

	public void setInverted(boolean state) throws F1Exception {
		Obj.throwF1InvalidObjectType();
	}

	public void setLogScale(boolean state) throws F1Exception {
		Obj.throwF1InvalidObjectType();
	}

	public void setReversed(boolean state) throws F1Exception {
		Obj.throwF1InvalidObjectType();
	}

	public void setStacked(boolean state) throws F1Exception {
		Obj.throwF1InvalidObjectType();
	}

	public void setStyleWithIndex(short style, int index) throws F1Exception {
		Obj.throwF1InvalidObjectType();
	}

	public void setSmooth(boolean state) throws F1Exception {
		Obj.throwF1InvalidObjectType();
	}

	public void setLineWidth(int width) throws F1Exception {
		Obj.throwF1InvalidObjectType();
	}

	public void setFilled(boolean state) throws F1Exception {
		Obj.throwF1InvalidObjectType();
	}

	public void setFillPattern(int pattern) throws F1Exception {
		Obj.throwF1InvalidObjectType();
	}

	public void setOpacity(double value) throws F1Exception {
		Obj.throwF1InvalidObjectType();
	}

	public void setRange(double lower, double upper) throws F1Exception {
		Obj.throwF1InvalidObjectType();
	}

	public void setPosition(int position) throws F1Exception {
		Obj.throwF1InvalidObjectType();
	}

	public void setScale(double newScale) throws F1Exception {
		Obj.throwF1InvalidObjectType();
	}

	public void setAlignment(int alignment) throws F1Exception {
		Obj.throwF1InvalidObjectType();
	}

	abstract void initialize();

	public double getDefaultValue() {
		return 0.0D;
	}

	public int getDefaultCount() {
		return 1;
	}

	public DoubleList getDefaultBorder() {
		return null;
	}

	public double scaleValue(double value, boolean state) {
		return 0.0D;
	}

	public void onAttached() {
	}

	public void onDetached() {
	}

	int findIndexAt(int sourceIndex) {
		return sourceIndex;
	}

	FormatBuffer formatStored(int offset, FormatBuffer buffer) {
		return getChartModel().formatValue(getItemAt(offset), null, buffer);
	}

	ChartModelImpl getChartModel() {
		return this.series.getContext();
	}

	ChartDataSource getRootModel() {
		return this.series.getRootModel();
	}

	Group getSeriesGroup() {
		return getChartModel().getGroup();
	}

	FormatSpec getIndexFormat(int index) {
		Cell cell = getItem(index);
		return cell != null ? cell.getFormat() : null;
	}

	FormatSpec getPointFormat(int offset) {
		Cell cell = getItemAt(offset);
		return cell != null ? cell.getFormat() : null;
	}

	double getDefaultUpper() {
		return 1.7976931348623157E+308D;
	}

	double getDefaultLower() {
		return 1.7976931348623157E+308D;
	}

	ChartData getChartRef() {
		return this.series.owner;
	}

	Cell getLastItem() {
		// Reads the entry at size - 1.
		return getItem(super.size - 1);
	}

	void resetState() {
		this.highlighted = false;
		this.enabled = false;
		this.value = 0.0D;
		this.active = true;
	}

	boolean hasDefaultKind() {
		// True only on an axis whose type code is 0, such as PrimaryGroup.
		return this.series.getTypeCode() == 0;
	}

	void requestUpdate(boolean complete) {
		// Both notices forward to the axis. requestUpdate sends mask 3, plus 2048 when complete is
		// true.
		this.series.requestUpdate(complete);
	}

	void requestRedraw(boolean markDirty) {
		this.series.requestRedraw(markDirty);
	}

	boolean isPointInRange(int index) {
		return true;
	}

	private Cell getItemAt(int offset) {
		return (Cell) getObject(offset);
	}

	// Scale settings the subclasses support.
	public double getMajorUnit() throws F1Exception {
		return Obj.throwF1InvalidObjectTypeInt();
	}

	public void setMajorUnit(double value) throws F1Exception {
		Obj.throwF1InvalidObjectType();
	}

	public double getMinorUnit() throws F1Exception {
		return Obj.throwF1InvalidObjectTypeInt();
	}

	public void setMinorUnit(double value) throws F1Exception {
		Obj.throwF1InvalidObjectType();
	}

	public double getMaximum() throws F1Exception {
		return Obj.throwF1InvalidObjectTypeInt();
	}

	public double getMinimum() throws F1Exception {
		return Obj.throwF1InvalidObjectTypeInt();
	}

	public boolean isAutoMaximum() throws F1Exception {
		return Obj.throwF1InvalidObjectTypeBool();
	}

	public void setAutoMaximum(boolean value) throws F1Exception {
		Obj.throwF1InvalidObjectType();
	}

	public boolean isAutoMinimum() throws F1Exception {
		return Obj.throwF1InvalidObjectTypeBool();
	}

	public void setAutoMinimum(boolean value) throws F1Exception {
		Obj.throwF1InvalidObjectType();
	}

	public boolean isAutoMajorUnit() throws F1Exception {
		return Obj.throwF1InvalidObjectTypeBool();
	}

	public void setAutoMajorUnit(boolean value) throws F1Exception {
		Obj.throwF1InvalidObjectType();
	}

	public boolean isAutoMinorUnit() throws F1Exception {
		return Obj.throwF1InvalidObjectTypeBool();
	}

	public void setAutoMinorUnit(boolean value) throws F1Exception {
		Obj.throwF1InvalidObjectType();
	}

	public boolean isAutomatic() throws F1Exception {
		return Obj.throwF1InvalidObjectTypeBool();
	}

	public void setAutomatic(boolean value) throws F1Exception {
		Obj.throwF1InvalidObjectType();
	}

	public boolean isLogarithmic() throws F1Exception {
		return Obj.throwF1InvalidObjectTypeBool();
	}

	public void setLogarithmic(boolean value) throws F1Exception {
		Obj.throwF1InvalidObjectType();
	}

	public short getUnit() throws F1Exception {
		return Obj.throwF1InvalidObjectTypeInt();
	}

	public int getUnitInterval() throws F1Exception {
		return Obj.throwF1InvalidObjectTypeInt();
	}

	public void setUnitAndInterval(short unit, int interval) throws F1Exception {
		Obj.throwF1InvalidObjectType();
	}

	public int getMajorDivisions() throws F1Exception {
		return Obj.throwF1InvalidObjectTypeInt();
	}

	public void setMajorDivisions(int count) throws F1Exception {
		Obj.throwF1InvalidObjectType();
	}

	public int getMinorDivisions() throws F1Exception {
		return Obj.throwF1InvalidObjectTypeInt();
	}

	public void setMinorDivisions(int count) throws F1Exception {
		Obj.throwF1InvalidObjectType();
	}

	/** Copies the state and the crossing settings. */
	void copyBase(ChartElement2 other) {
		// Adds the crossing state that copy and copyFrom leave out.
		copyFrom(other);
		this.crossesAtMax = other.crossesAtMax;
		this.autoBase = other.autoBase;
		this.baseValue = other.baseValue;
	}

	ChartAxis getAxis() {
		return this.series;
	}

	ChartAxis getChart() {
		return this.series;
	}

	ChartData getData() {
		return getChartRef();
	}

	/** The category axis is the one of type code 0. */
	boolean isXAxis() {
		return hasDefaultKind();
	}

	Cell getCell(int index) {
		return getItem(index);
	}

	public Cell getPoint(int index) {
		return getItem(index);
	}

	void resetDefaults() {
		this.crossesAtMax = false;
		this.autoBase = true;
		this.baseValue = 0.0D;
		// A scale's own reset may give the crossing another default.
		resetState();
	}

	void invalidate(boolean postChange) {
		requestUpdate(postChange);
	}

	/**
	 * How far, in axis units, a trend line may be forecast before the first or after the last
	 * value. A plain scale sets no bound.
	 */
	double getMaxBackForecast() {
		return Double.MAX_VALUE;
	}

	double getMaxForwardForecast() {
		return Double.MAX_VALUE;
	}

	/** Drops what the scale worked out from the data. */
	void clearCache() {
		// Goes through invalidate(false), which reaches the axis as requestUpdate(false) with
		// dirty mask 3.
		invalidate(false);
	}

	/*
	 * The crossing settings the dialogs edit are the fields the scale draws with and the file
	 * reader fills: crossesAtMax, autoBase and baseValue.
	 */
	public boolean isCrossMax() {
		return this.crossesAtMax;
	}

	public void setCrossMax(boolean crossMax) {
		// Only a real change sends an update.
		if (this.crossesAtMax != crossMax) {
			this.crossesAtMax = crossMax;
			invalidate(false);
		}
	}

	public boolean isAutomaticIntersection() {
		return this.autoBase;
	}

	public double getIntersection() {
		return this.baseValue;
	}

	public void setIntersection(double value, boolean automatic) throws F1Exception {
		setBaseValue(value, automatic);
	}

	public void setBaseValue(double value, boolean isAuto) throws F1Exception {
		// isValidPosition defers to isValidValue, so every position passes in this class, and a
		// rejection would throw before any field changes. For example, setting 2.5 with isAuto
		// false stores baseValue 2.5 and autoBase false, and sends one update.
		if (!isValidPosition(value)) {
			Obj.throwF1BadArgument();
		}
		if (this.baseValue != value || this.autoBase != isAuto) {
			this.baseValue = value;
			this.autoBase = isAuto;
			invalidate(false);
		}
	}

	/** Category and date scales narrow the crossing values they take. */
	boolean isValidPosition(double position) {
		return isValidValue(position);
	}

	public boolean isCrossBetween() {
		// The crossing-between flag is stored on the axis, not on the scale. Both calls forward
		// there, so the axis decides which scale class carries it.
		return this.series.isCrossBetween();
	}

	public void setCrossBetween(boolean state) {
		this.series.setCrossBetween(state);
	}
}
