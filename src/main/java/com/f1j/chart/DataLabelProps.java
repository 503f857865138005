package com.f1j.chart;

/** Properties of a data label: placement, position, type and text.
  */
public interface DataLabelProps extends ChartItemProps {
  /**
   * Returns the default placement for the label type.
   */
  short getPlacement();

  /** Returns the label position.
 */
  short getPosition();

  /** Returns the label type.
 */
  short getType();

  /**
   * Returns the label text.
   */
  String getText();

  /** Return whether the label text is automatic as opposed to user-modified
 */
  boolean isAutoText();

  /** Set the text for the DataLabel
   * @param text the text to set
   * @param auto true to set to auto
   */
  void setText(String text, boolean auto);

  /** The format of this part. */
  Format getFormat();

  void setFormat(Format format) throws com.calnodor.util.F1Exception;
}
