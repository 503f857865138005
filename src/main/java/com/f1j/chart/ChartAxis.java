/*
 * Base for a chart axis. It owns the text props, title, two tick item specs, label and title
 * formats, frame, and a scale object in values whose class follows the scale kind: 0 manual
 * divisions, 1 linear, 2 date. Subclasses pick the scale in ensureValues and supply the type code
 * and index. Change notices from the parts pass through requestUpdate or requestRedraw into
 * setDirtyBits, which gives a bit mask to the host model's fireAxisChanged. The host
 * ChartModelImpl is always reached through the owning ChartData.
 */
package com.f1j.chart;

import com.calnodor.util.CopyInfo;
import com.calnodor.util.F1Exception;
import com.calnodor.util.Obj;

public abstract class ChartAxis extends ChartFormatBase
	implements ChartAxisObject, ChartGroupSpec {
	public ChartAxisData textProps;
	public ChartSeriesTitle title;
	public ChartItem xAxis;
	public ChartItem yAxis;
	public ChartItemAdapter labelFormat;
	public ChartItemAdapter titleFormat;
	public ChartElement2 values;
	public ChartBox frame;
	ChartData owner;
	boolean visible;
	/** The item shown alone; while null, every item shows. */
	ChartItem activeItem;

	boolean showsAllItems() {
		return this.activeItem == null;
	}

	ChartAxis(ChartData chart) {
		this.owner = chart;
		// ensureValues runs before the other parts exist and while values is still null. An
		// override must therefore build only the scale and must not touch the fields set below.
		ensureValues();
		this.textProps = new ChartAxisData(this.owner.host);
		this.title = new ChartSeriesTitle(this);
		this.xAxis = new ChartItem(this);
		this.yAxis = new ChartItem(this);
		this.labelFormat = new ChartItemAdapter(this);
		this.titleFormat = new ChartItemAdapter(this);
		this.frame = new ChartBox(this.owner.host);
	}

	public abstract int getIndexOfType();

	/** Value axes (type 1) stand upright unless the chart is a bar chart (type 4). */
	public boolean isVertical() {
		// Example: for type 0 in a bar chart, false != true gives true, so the category axis
		// stands upright. For type 1 in a bar chart, true != true gives false.
		return (getTypeCode() == 1) != (this.owner.host.getChartTypeCode() == Constants.eBar);
	}

	public void copy(Obj other, CopyInfo info) throws F1Exception {
		ChartAxis axis = (ChartAxis) other;
		super.copyFrom(axis);
		this.xAxis.copyFrom(axis.xAxis);
		this.yAxis.copyFrom(axis.yAxis);
		this.labelFormat.copyFrom(axis.labelFormat);
		this.titleFormat.copyFrom(axis.titleFormat);
		this.title.copyFrom(axis.title);
		this.textProps.copyFrom(axis.textProps);
		this.frame.copyFrom(axis.frame);
		// A source holding a different scale class is cloned, with the copy info's model pointed
		// at this axis first. A scale of the same kind is copied into the existing object.
		if (this.values.getKind() != axis.values.getKind()) {
			((ChartCopyInfo) info).model = this;
			this.values = ((ChartElement2) axis.values.clone(info));
		} else {
			this.values.copy(axis.values, info);
		}
		this.visible = axis.visible;
	}

	public boolean isChartReady() {
		return this.owner.isCustomFormatActive();
	}

	/** The group's share of the plot: its axis length ratio. */
	public int getWidth() {
		return getLevelCount();
	}

	public ChartElement getTextProps() {
		return this.textProps;
	}

	public int getLevelCount() {
		return 1;
	}

	public ChartValueSet getLabelFormat() {
		return this.labelFormat;
	}

	public ChartValueSet getTitleFormat() {
		return this.titleFormat;
	}

	public ChartItemSpec getXAxis() {
		return this.xAxis;
	}

	public ChartItemSpec getYAxis() {
		return this.yAxis;
	}

	public AxisScaleObject getValues() {
		return this.values;
	}

	public ManualDivisionScale getBarValues() {
		return (ManualDivisionScale) this.values;
	}

	public DivisionScale getAreaValues() {
		return (DivisionScale) this.values;
	}

	public DateScale getScatterValues() {
		return (DateScale) this.values;
	}

	public LinearAxisScale getLineValues() {
		return (LinearAxisScale) this.values;
	}

	public ChartTextObject getTitle() {
		return this.title;
	}

	public boolean isAutoScaled() throws F1Exception {
		return Obj.throwF1InvalidObjectTypeBool();
	}

	/**
	 * Needs both the axis flag and the format's own visible flag.
	 */
	public boolean isEffectivelyVisible() {
		return (this.visible) && (super.format.isVisible());
	}

	public boolean isRenderable() {
		return true;
	}

	public boolean isBarKind() {
		return this.values.getKind() == 0;
	}

	public boolean isPieKind() {
		return this.values.getKind() == 3;
	}

	public boolean isLineKind() {
		return this.values.getKind() == 1;
	}

	public boolean isScatterKind() {
		return this.values.getKind() == 2;
	}

	public abstract boolean hasNoItems();

	public int getSeriesCount() throws F1Exception {
		return Obj.throwF1InvalidObjectTypeInt();
	}

	ChartModelImpl getContext() {
		return this.owner.host;
	}

	ChartDataSource getRootModel() {
		return getContext().getLayout();
	}

	public boolean isSet() {
		return this.visible;
	}

	public void setVisible(boolean state) {
		if (this.visible != state) {
			this.visible = state;
			// Turning the axis on while its format is none also switches the format to type 1.
			if ((state) && (super.format.isNone())) {
				super.format.setType(1);
			}
			requestUpdate(true);
		}
	}

	public void setIndexValue(int value) throws F1Exception {
		Obj.throwF1InvalidObjectType();
	}

	public abstract short getTypeCode();

	public void setKind(short kind) {
		if (this.values.getKind() != kind) {
			// A kind outside 0 to 2 matches no case and keeps the current scale, which is still
			// reset below.
			switch (kind) {
			case 0:
				this.values = new ManualDivisionScale(this);
				break;
			case 1:
				this.values = new LinearAxisScale(this);
				break;
			case 2:
				this.values = new DateScale(this);
			}

			this.values.resetDefaults();
		}
	}

	public void setKindCode(short kind) throws F1Exception {
		Obj.throwF1InvalidObjectType();
	}

	public void setAutoScaled(boolean state) throws F1Exception {
		Obj.throwF1InvalidObjectType();
	}

	public abstract void ensureValues();

	void refreshTextAndTitle() {
		this.textProps.refreshBindings();
		this.title.refreshBindings();
	}

	void markTextUsed() {
		this.textProps.getTextObj().setUsed();
		this.title.getTextObj().setUsed();
	}

	void setDirtyBits(int styleMask, boolean fullRefresh) {
		if (fullRefresh) {
			// Example: requestUpdate(true) sends 3 | 2048 = 2051, while requestRedraw(false) sends
			// 1536.
			styleMask |= 2048;
		}
		getContext().fireAxisChanged(styleMask);
	}

	void saveTo(ChartFormat format) {
		this.textProps.writeAll(format);
		// The last scale item becomes the value format sample, and the format of the first item's
		// cell becomes the label format.
		format.setValueFormatSample(this.values.getLastItem());
		format.applyLabelFormat(this.values.getIndexFormat(0));
		super.saveTo(format);
	}

	void applyFrom(ChartFormat format) {
		this.textProps.readAll(format);
		super.applyFrom(format);
	}

	void onChanged() {
		requestUpdate(false);
	}

	void onReset() {
	}

	void requestUpdate(boolean fullRefresh) {
		setDirtyBits(3, fullRefresh);
	}

	void requestRedraw(boolean fullRefresh) {
		setDirtyBits(1536, fullRefresh);
	}

	void resetFormat() {
		// Order matters here. textProps.initState sets autoText to false, and the next line turns
		// it back on for the axis. ensureValues then puts in the subclass's scale kind before that
		// scale's defaults are reset.
		this.visible = true;
		super.format.setVisible(true);
		this.textProps.initState(true, true);
		this.textProps.textStyle.setAutoText(true);
		this.labelFormat.resetFormat();
		this.titleFormat.resetFormat();
		this.xAxis.init((short) 3, 60);
		this.yAxis.init((short) 0, 30);
		this.title.initState(true, true);
		ensureValues();
		this.values.resetDefaults();
	}

	/**
	 * The crossing axis meets this one between categories rather than on them. The flag is the
	 * manual flag of a category scale; other scales never cross between.
	 */
	public boolean isCrossBetween() {
		return (this.values instanceof ManualDivisionScale) && ((ManualDivisionScale) this.values).manual;
	}

	public void setCrossBetween(boolean state) {
		// Scales other than the category scale ignore the call. A change to the flag requests a
		// full update.
		if ((this.values instanceof ManualDivisionScale) && (isCrossBetween() != state)) {
			((ManualDivisionScale) this.values).manual = state;
			requestUpdate(true);
		}
	}

	boolean isOnTickMarks() {
		return !isCrossBetween();
	}

	/**
	 * Empty space, in category slots, before the first (end false) or after the last (end true)
	 * category: half a slot when the crossing axis sits between categories.
	 */
	double getMargin(boolean end) {
		// Both ends get the same value. For example, when the crossing axis sits between
		// categories there is 0.5 before the first slot and 0.5 after the last.
		return isCrossBetween() ? 0.5D : 0.0D;
	}

	void invalidateLayout() {
		requestUpdate(true);
	}

	boolean isUnlinked() {
		// Unlinked means the axis uses its own number format. ChartElement2.formatItem uses that
		// format only in this case.
		return !this.textProps.valueFormatLinked;
	}

	com.calnodor.util.FormatSpec getNumberFormat() {
		return this.textProps.numberFormat;
	}

	void clearCache() {
		this.values.clearCache();
	}
}
