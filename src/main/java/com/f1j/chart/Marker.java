package com.f1j.chart;

import com.calnodor.util.Obj;

// Marker controls the appearance of markers on charts
public class Marker extends Obj {
 // Fields:
 public int size;
 public short style;
 public int foregroundIndex;
 public int backgroundIndex;
 public boolean auto;

 // Initialize the instance by reading fields from another Marker
 public void copyFrom(Marker marker) {
  size = marker.size;
  style = marker.style;
  foregroundIndex = marker.foregroundIndex;
  backgroundIndex = marker.backgroundIndex;
  auto = marker.auto;
 }

 // Check if another Marker instance has identical field values
 public boolean sameAs(Marker marker) {
  return size == marker.size &&
         style == marker.style &&
         foregroundIndex == marker.foregroundIndex &&
         backgroundIndex == marker.backgroundIndex &&
         auto == marker.auto;
 }

 // bulk set all marker properties
  public void set(int background, int foreground, int size, short style, boolean auto) {
    backgroundIndex = background;
    foregroundIndex = foreground;
    this.size = size;
    this.style = style;
    this.auto = auto;
  }

  // Sets all marker properties to their default values for the given index.
  void setDefaults(int index) {
    // Background takes the plain palette color and foreground the fill color, which is -1 for
    // style codes 4, 5 and 9.
    size = ChartDefaults.getAutoSize();
    style = ChartDefaults.getLineStyleCode(index);
    backgroundIndex = ChartDefaults.getColorIndex(index);
    foregroundIndex = ChartDefaults.getFillColorIndex(index);
    auto = true;
  }

  // Checks whether the marker is automatic or equals the defaults for the given index.
  boolean matchesDefaults(int seriesType) {
    // An automatic marker always matches the defaults, whatever its stored values are.
    if (auto) {
      return true;
    } else {
      return (size == ChartDefaults.getAutoSize()) &&
             (style == ChartDefaults.getLineStyleCode(seriesType)) &&
             (backgroundIndex == ChartDefaults.getColorIndex(seriesType)) &&
             (foregroundIndex == ChartDefaults.getFillColorIndex(seriesType));
    }
  }

  // Writes the marker properties to the given format
  void writeTo(ChartFormat format) {
    format.setMarkerAuto(auto);
    format.setMarkerForeground(foregroundIndex);
    format.setMarkerBackground(backgroundIndex);
    format.applyMarkerSize(size);
    format.applyMarkerStyle(style);
  }

  // Reads the marker properties that are defined in the given format.
  void readFrom(ChartFormat format) {
    if (format.hasMarkerFormatSet()) {
      // Only properties marked as defined in the format are copied, so undefined ones keep their
      // current values.
      if (format.hasDefined((short) 504))
        foregroundIndex = format.getMarkerForeground();

      if (format.hasDefined((short) 503))
        backgroundIndex = format.getMarkerBackground();

      if (format.hasDefined((short) 505))
        size = format.getMarkerSize();

      if (format.hasDefined((short) 502))
        style = format.getMarkerStyle();

      if (format.hasDefined((short) 506))
        auto = format.isMarkerAuto();
    }
  }

  /**
   * An automatic marker always reports the default size of 100, not its stored size.
   */
  int getSize()
    { return auto ? ChartDefaults.getAutoSize() : size; }
}
