/*
 * Text and number formatting for one axis: font, color source index, alignment, number format and
 * whether that format follows the data. The model's shared axes instance is the root. Only the
 * root binds to the parent model's style with index 0. Every other instance stores a null font and
 * index -1, so getTextObj and getSourceIndex fall back to the root. writeAll and readAll move this
 * state to and from a ChartFormat.
 */
package com.f1j.chart;

import com.f1j.paint.Font2;
import com.f1j.paint.TextFormat;
import com.calnodor.util.FormatBuffer;
import com.calnodor.util.FormatSpec;

public class ChartAxisData extends ChartContainer
	implements ChartElement {
	public ChartLayout styleFlags = new ChartLayout();
	public FormatSpec numberFormat;
	public TextFormat textStyle = new TextFormat();
	public boolean valueFormatLinked;
	private Font2 textObj;
	private int sourceIndex;

	public ChartAxisData(ChartModelImpl model) {
		super(model);
	}

	public void copyFrom(ChartAxisData other) {
		super.copyFrom(other);
		this.styleFlags.copyFrom(other.styleFlags);
		// Font and number format are passed through this object's parent model. If the model is
		// null or the call throws, the source object is kept as is. A null font skips the mapping,
		// but a null format does not.
		this.textObj = resolveText(other.textObj);
		this.numberFormat = resolveFormat(other.numberFormat);
		this.valueFormatLinked = other.valueFormatLinked;
		this.sourceIndex = other.sourceIndex;
		this.textStyle.copyFrom(other.textStyle);
	}

	public boolean isEqualTo(ChartAxisData other) {
		// The number format is compared by identity, not by content.
		return (super.sameAs(other)) && (hasSameTextSource(other))
				&& (this.numberFormat == other.numberFormat)
				&& (this.valueFormatLinked == other.valueFormatLinked)
				&& (this.textStyle.isEqualTo(other.textStyle));
	}

	public boolean hasSameTextSource(ChartAxisData other) {
		return (this.textObj == other.textObj)
				&& (this.sourceIndex == other.sourceIndex);
	}

	public Font2 getTextObj() {
		return hasTextObj() ? this.textObj : getDefaultText();
	}

	public int getSourceIndex() {
		// -1 is the inherit marker that lookupRootIndex gives non-root instances. Such an instance
		// returns the root's index, which is 0 after the root's own refreshBindings.
		return this.sourceIndex == -1 ? getDefaultIndex() : this.sourceIndex;
	}

	public ChartLayout getStyleFlags() {
		return this.styleFlags;
	}

	public TextFormat getTextStyle() {
		return this.textStyle;
	}

	public void initState(boolean forceVisible, boolean useDefaultFont) {
		super.reset(forceVisible);
		this.styleFlags.setUseDefaultFont(useDefaultFont);
		// Bindings are refreshed before the format lookup, so a non-root instance ends with no
		// font of its own and index -1.
		refreshBindings();
		this.numberFormat = lookupRootFormat();
		this.valueFormatLinked = true;
		this.textStyle.setHorizontalAlignment(2);
		this.textStyle.setVerticalAlignment(1);
		this.textStyle.setAutoText(false);
		this.textStyle.setRotation(0);
	}

	public boolean isDefaultSource() {
		// A non-root instance with a null font and -1 also matches the null and -1 that the
		// lookups return for it, so it counts as default as well.
		return (hasDefaultIndex()) && (this.textObj == lookupRootText());
	}

	public boolean hasDefaultIndex() {
		return this.sourceIndex == lookupRootIndex();
	}

	public boolean isAvailable() {
		return true;
	}

	public void setSourceIndex(int index) {
		this.sourceIndex = index;
	}

	public void setTextObj(Font2 font) {
		this.textObj = font;
	}

	ChartDataSource getParentModel() {
		return super.model.getLayout();
	}

	boolean hasTextObj() {
		return this.textObj != null;
	}

	void onChanged() {
	}

	void refreshBindings() {
		this.textObj = lookupRootText();
		this.sourceIndex = lookupRootIndex();
	}

	void markUsed() {
		if (hasTextObj()) {
			this.textObj.setUsed();
		}
	}

	Font2 getDefaultText() {
		return super.model.axes.getTextObj();
	}

	int getDefaultIndex() {
		return super.model.axes.getSourceIndex();
	}

	public FormatBuffer appendTo(FormatBuffer buffer) {
		return buffer;
	}

	void writeFormats(ChartFormat format) {
		format.setValueFormatObject(this.numberFormat);
		format.setValueFormatLinkedToDataSource(this.valueFormatLinked);
	}

	void writeFontTo(ChartFormat format) {
		format.loadFont(getTextObj());
		format.setFontColorIndex(getSourceIndex());
		try {
			// Any failure from setChanged is swallowed, so writing the font does not throw from
			// here.
			format.setChanged((short) 6, false);
		} catch (Throwable ignored) {
		}
	}

	void applyTextTo(ChartFormat other) {
		// writes the font with the effective color index, then restores it
		Font2 font = getTextObj();
		// The font object may be the root's shared one, so its own color index is put back after
		// writing.
		int index = font.colorIndex;
		font.colorIndex = getSourceIndex();
		other.writeFont(font);
		font.colorIndex = index;
	}

	void writeAll(ChartFormat format) {
		super.writeTo(format);
		writeFontTo(format);
		format.loadAlignment(this.textStyle);
		writeFormats(format);
	}

	void readFormats(ChartFormat format) {
		// Only the parts the format marks as used are read; all other fields keep their current
		// values.
		if (format.hasUsedValueFormat()) {
			if (format.hasUsed((short) 16)) {
				this.numberFormat = format.getValueFormatObject();
			}
			if (format.hasUsed((short) 507)) {
				this.valueFormatLinked = format
						.isValueFormatLinkedToDataSource();
			}
		}
	}

	void accept(ChartFormat format) {
		format.applyMarkerFormat(this);
	}

	void readAll(ChartFormat format) {
		// Base state is read first, then the marker format, then alignment if used, and the value
		// formats last.
		super.readFrom(format);
		accept(format);
		if (format.hasUsedAlignment()) {
			format.storeAlignment(this.textStyle);
		}
		readFormats(format);
	}

	private Font2 resolveText(Font2 value) {
		Font2 result = value;
		try {
			ChartDataSource model = getParentModel();
			if ((value != null) && (model != null)) {
				result = model.applyStyle(value);
			}
		} catch (Throwable ignored) {
		}
		return result;
	}

	private FormatSpec resolveFormat(FormatSpec value) {
		FormatSpec result = value;
		try {
			ChartDataSource model = getParentModel();
			if (model != null) {
				result = model.applyFormatter(value);
			}
		} catch (Throwable ignored) {
		}
		return result;
	}

	private Font2 lookupRootText() {
		// Only the model's axes instance gets the parent style; every other instance gets null and
		// inherits.
		return this == super.model.axes ? getParentModel().getStyle() : null;
	}

	private int lookupRootIndex() {
		return this == super.model.axes ? 0 : -1;
	}

	private FormatSpec lookupRootFormat() {
		return getParentModel().getFormatter();
	}
}
