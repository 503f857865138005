package com.f1j.chart;

import com.f1j.paint.ClipHelper;
import com.f1j.paint.LineFormat;

/**
 * The fill and line of a series, point or trend line, read from its format.
 */
class SeriesAppearance {
   private final ClipHelper fill = new ClipHelper();
   private final LineFormat line = new LineFormat();

   SeriesAppearance(com.calnodor.util.Format format) {
      this.fill.set(format.getPattern(), format.getPatternFGIndex(), format.getPatternBGIndex(), format.isPatternAuto());
      // A named pattern is set on top of the pattern fields only when the format has one.
      if(format.getPatternURL() != null) {
         this.fill.setPatternName(format.getPatternURL());
      }
      // An automatic line leaves the LineFormat at its defaults; style, colour and weight are
      // copied only for a line set by hand.
      if(!format.isLineAuto()) {
         this.line.setStyle(format.getLineStyle());
         this.line.setColor(format.getLineColorIndex());
         this.line.setWidth(format.getLineWeight());
      }
   }

   ClipHelper getFill() {
      return this.fill;
   }

   LineFormat getLine() {
      return this.line;
   }
}
