/*
 * Describes a link: its kind as one of the k constants, its link string, tooltip and range text.
 */
package com.f1j.spreadsheet;

public interface Hyperlink {
  int kUnknown = -1;
  int kRange = 0;
  int kURLAbs = 1;
  int kURLRel = 2;
  int kFileAbs = 3;
  int kFileRel = 4;
  int kNet = 5;

  int getType();

  String getLinkString();

  String getToolTipString();

  String[] getRanges();

  String getRange();
}
