/*
 * Declares the trend-line settings a chart series carries (forecasts, intercept, order, period,
 * type, label text and display flags) plus computeTrend, which returns the fitted points. The
 * default methods add alternate names that forward to the core accessors, so an implementation
 * supplies only the core ones.
 */
package com.f1j.chart;

import com.calnodor.util.F1Exception;

public interface LabelSpec extends ChartValueSet {
   void invalidate();

   int getTypeCode();

   int getSubtype();

   double getBackForecast();

   double getForwardForecast();

   int getIndex();

   int getSeriesIndex();

   void remove() throws F1Exception;

   double getIntercept();

   String getText();

   int getOrder();

   int getPeriod();

   int getSeriesCount();

   short getTrendType();

   /**
    * In TrendLine, resolution multiplies the samples between neighbouring data points, and null
    * comes back for fewer than two visible points or a failed fit.
    */
   PointList computeTrend(int resolution);

   /** A fitted curve needs points between the data points; a moving average does not. */
   boolean usesRegression();

   boolean isInterceptNaN();

   boolean isAutoText();

   boolean isDisplayEquation();

   boolean isDisplayRSquared();

   void setDisplayEquation(boolean displayEquation);

   void setDisplayRSquared(boolean displayRSquared);

   void setBackForecast(double backForecast) throws F1Exception;

   void setForwardForecast(double forwardForecast) throws F1Exception;

   /**
    * In TrendLine, auto stores NaN whatever intercept is passed.
    */
   void setIntercept(double intercept, boolean auto) throws F1Exception;

   /**
    * In TrendLine, auto ignores the value and regenerates the text.
    */
   void setText(String value, boolean auto);

   void setOrder(int order) throws F1Exception;

   void setPeriod(int period) throws F1Exception;

   void setTrendType(short trendType) throws F1Exception;

   boolean hasFitFormula();

   /**
    * Alternate names; each forwards to the core method and adds no checks.
    */
   default double getForecastBackward() {
      return getBackForecast();
   }

   default double getForecastForward() {
      return getForwardForecast();
   }

   default void setForecastBackward(double value) throws F1Exception {
      setBackForecast(value);
   }

   default void setForecastForward(double value) throws F1Exception {
      setForwardForecast(value);
   }

   /** The trend type. */
   default short getType() {
      return getTrendType();
   }

   default void setType(short type) throws F1Exception {
      setTrendType(type);
   }

   /** An automatic intercept is stored as NaN. */
   default boolean isAutomaticIntercept() {
      return isInterceptNaN();
   }

   default boolean isAutomaticText() {
      return isAutoText();
   }

   default void setFormat(Format format) throws F1Exception {
      load(format);
   }

   /**
    * A new SeriesAppearance is built from toFormat on every call.
    */
   default com.f1j.paint.LineFormat getLine() {
      return new SeriesAppearance(toFormat()).getLine();
   }

   /** An automatic trend line takes its series' colour. */
   default int getColorIndex() {
      return getSeriesIndex();
   }

   default int getLineWeight() {
      return toFormat().getLineWeight();
   }
}
