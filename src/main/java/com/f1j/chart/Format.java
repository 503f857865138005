/*
 * Declares the chart-specific format properties as getter/setter pairs on top of the general
 * com.calnodor.util.Format: data label position and type, marker style, size, colours and auto
 * flag, fill shadow, and whether the value format follows the data source. The short-valued
 * properties take their codes from Constants.
 */
package com.f1j.chart;

public interface Format extends com.calnodor.util.Format, Constants {

	/**
	 * Returns an eDataLabelPosition code; the type getter below returns an eDataLabel code.
	 */
	public short getDataLabelPosition();
	public short getDataLabelType();
	/**
	 * Each marker colour has both a plain and an Index getter/setter pair.
	 */
	public int getMarkerBackground();
	public int getMarkerBackgroundIndex();
	public int getMarkerForeground();
	public int getMarkerForegroundIndex();
	public int getMarkerSize();
	public short getMarkerStyle();
	public boolean isFillShadow();
	public boolean isMarkerAuto();
	public boolean isValueFormatLinkedToDataSource();
	/**
	 * Only the position, type, marker size and marker style setters declare F1Exception; the
	 * boolean and colour setters declare none.
	 */
	public void setDataLabelPosition(short position) throws com.calnodor.util.F1Exception;
	public void setDataLabelType(short type) throws com.calnodor.util.F1Exception;
	public void setMarkerAuto(boolean markerAuto);
	public void setMarkerBackground(int markerBackground);
	public void setMarkerBackgroundIndex(int markerBackgroundIndex);
	public void setMarkerForeground(int markerForeground);
	public void setMarkerForegroundIndex(int markerForegroundIndex);
	public void setMarkerSize(int markerSize) throws com.calnodor.util.F1Exception;
	public void setMarkerStyle(short markerStyle) throws com.calnodor.util.F1Exception;
	public void setFillShadow(boolean fillShadow);
	public void setValueFormatLinkedToDataSource(boolean valueFormatLinked);
}
