/*
 * Declares what chart code reads and changes on one series item, implemented here by SeriesData.
 * The default methods derive appearance, colour swapping and line weight from toFormat and
 * isNegativeValue rather than from stored fields.
 */
package com.f1j.chart;

import com.calnodor.util.F1Exception;
import com.calnodor.util.FormatBuffer;

/** Interface for SeriesData
  */
public interface SeriesInterface {
  boolean isActive();
  boolean isNegativeValue();

  int getBaseOffset();
  int getDisplayIndex();
  int getColorIndex();
  ChartContainerProps getDataAccess();
  int getItemCount();
  DataLabelProps getLabelProps();
  int getSelectedIndex();
  int getClampedIndex();

  Format toFormat();
  int getSeriesIndex();
  Marker getMarkerSettings();
  int getSeriesOrdinal();
  short getType();
  boolean isVisible();
  boolean hasValidData();
  void setIndex(int i);
  void setIndexNoNotify(int newIndex);

  void setVisible(boolean visible);
  void applyFormat(Format format) throws F1Exception;
  FormatBuffer formatValueText(FormatBuffer buffer);

  FormatBuffer formatLabelText(FormatBuffer buffer);

  default SeriesAppearance getAppearance() {
    // Each call builds a new format through toFormat, which in SeriesData writes the container,
    // marker and label into a fresh ChartFormat.
    return new SeriesAppearance(toFormat());
  }

  /** A negative value paints with fore and back colours swapped. */
  default boolean isSwapped() {
    return isNegativeValue();
  }

  /** A point with a pattern fill is still filled solid. */
  default boolean isForceSolid() {
    return false;
  }

  /**
   * Builds the whole format just to read one value from it.
   */
  default int getLineWeight() {
    return toFormat().getLineWeight();
  }
}
