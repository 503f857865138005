package com.f1j.chart;

import com.calnodor.util.Cell;
import com.calnodor.util.DoubleList;
import com.calnodor.util.F1Exception;
import com.calnodor.util.FormatBuffer;

/**
 * Public view of an axis scale. Where a scale kind lacks a property, the style getters and setters
 * throw F1Exception. ChartElement2 does this for all of them by default.
 */
public abstract interface AxisScaleObject {
	public abstract boolean isDefined();

	public abstract short getStyleCode() throws F1Exception;

	public abstract int getMarkerSize() throws F1Exception;

	public abstract double getValue();

	public abstract double getDefaultValue();

	public abstract int getLineWidth() throws F1Exception;

	public abstract int getDefaultCount();

	public abstract int getFillPattern() throws F1Exception;

	public abstract int getFormatIndex();

	public abstract double getMinValue() throws F1Exception;

	public abstract double getMaxValue() throws F1Exception;

	public abstract double getScale() throws F1Exception;

	public abstract double getOpacity() throws F1Exception;

	public abstract int getPosition() throws F1Exception;

	public abstract DoubleList getDefaultBorder();

	/**
	 * ChartElement2's default returns 0 for any input.
	 */
	public abstract double scaleValue(double paramDouble, boolean paramBoolean);

	public abstract int getAlignment() throws F1Exception;

	public abstract int getLevel();

	public abstract short getKind();

	public abstract Cell getItem(int paramInt);

	public abstract int getLength();

	public abstract boolean isBold() throws F1Exception;

	public abstract boolean isActive();

	public abstract boolean isItalic() throws F1Exception;

	public abstract boolean isUnderlined() throws F1Exception;

	public abstract boolean isStrikethrough() throws F1Exception;

	public abstract boolean isShadowed() throws F1Exception;

	public abstract boolean isNumeric();

	public abstract boolean isRounded() throws F1Exception;

	public abstract boolean isEnabled();

	public abstract boolean isDashed() throws F1Exception;

	public abstract boolean isHighlighted();

	/**
	 * The setters from here to setAlignment may throw for kinds that lack the property.
	 */
	public abstract void setAutoScale(boolean paramBoolean) throws F1Exception;

	public abstract void setInverted(boolean paramBoolean) throws F1Exception;

	public abstract void setLogScale(boolean paramBoolean) throws F1Exception;

	public abstract void setReversed(boolean paramBoolean) throws F1Exception;

	public abstract void setStacked(boolean paramBoolean) throws F1Exception;

	public abstract void setStyleWithIndex(short paramShort, int paramInt)
			throws F1Exception;

	public abstract void setSmooth(boolean paramBoolean) throws F1Exception;

	/**
	 * setEnabled and setHighlighted never throw. In ChartElement2 they redraw only on an actual
	 * change.
	 */
	public abstract void setEnabled(boolean paramBoolean);

	/**
	 * Throws when the value is rejected. No update is fired if neither the value nor the state
	 * changes.
	 */
	public abstract void setValueAndActive(double paramDouble,
			boolean paramBoolean) throws F1Exception;

	public abstract void setLineWidth(int paramInt) throws F1Exception;

	public abstract void setFilled(boolean paramBoolean) throws F1Exception;

	public abstract void setFillPattern(int paramInt) throws F1Exception;

	public abstract void setOpacity(double paramDouble) throws F1Exception;

	public abstract void setPosition(int paramInt) throws F1Exception;

	public abstract void setScale(double paramDouble) throws F1Exception;

	public abstract void setRange(double paramDouble1, double paramDouble2)
			throws F1Exception;

	public abstract void setHighlighted(boolean paramBoolean);

	public abstract void setAlignment(int paramInt) throws F1Exception;

	public abstract void onAttached();

	public abstract void onDetached();

	public abstract void onIndexChanged(int paramInt);

	public abstract void onIndexRemoved(int paramInt);

	/**
	 * Formats one item into the given buffer and returns the buffer from the formatting call.
	 */
	public abstract FormatBuffer formatItem(int paramInt,
			FormatBuffer paramFormatBuffer);
}
