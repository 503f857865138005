/*
 * Keeps one series' trend line (type, polynomial order, moving-average period, forecasts,
 * intercept and label) and turns it into a curve. Each setter validates, stores only a changed
 * value and calls notifyChange, which can invalidate the chart data and rebuild the automatic
 * label, and always tells the series. computeTrend fills the model's shared scratch grids with the
 * points, fits them through MatrixSolver or averages them, evaluates the result over the sampled
 * range and writes it into the model's shared trend point list. grids[0] holds y values, grids[1]
 * x powers, grids[2] evaluation points and grids[3] the automatic-intercept flag.
 */
package com.f1j.chart;

import com.f1j.math.MatrixSolver;
import com.calnodor.util.Array;
import com.calnodor.util.Cell;
import com.calnodor.util.CellGrid;
import com.calnodor.util.CopyInfo;
import com.calnodor.util.F1Exception;
import com.calnodor.util.FormatBuffer;
import com.calnodor.util.Obj;
import com.calnodor.util.TextBuffer;

public class TrendLine extends ChartFormatBase implements LabelSpec {
   /**
    * NaN means automatic; a fixed value is subtracted from y before the fit and added back to the
    * evaluated curve.
    */
   public double intercept;
   public double backForecast;
   public double forwardForecast;
   public boolean displayEquation;
   public boolean displayRSquared;
   public short period;
   public short order;
   public short trendType;
   public PointBase label;
   /**
    * Owning series; it supplies the data points and is told of every change.
    */
   private ChartSeries2 series;
   private TextBuffer text;
   /**
    * When true, buildLabel regenerates the text from the type, period and series name.
    */
   private boolean autoText;
   /**
    * Range of x found by the last fillXValues; fillPowerColumns uses it for scatter and bubble
    * charts, so fillXValues must run first.
    */
   private double minX;
   private double maxX;

   TrendLine(ChartSeries2 series) {
      this.series = series;
      this.text = new TextBuffer();
      this.label = new ProxyChartModel(this);
   }

   public Obj clone(CopyInfo info) throws F1Exception {
      // info must be a ChartCopyInfo; its series, not this one's, becomes the copy's owner.
      ChartSeries2 owner = ((ChartCopyInfo)info).series;
      TrendLine copy = new TrendLine(owner);
      copy.copy(this, info);
      return copy;
   }

   public void copy(Obj source, CopyInfo info) throws F1Exception {
      this.copyFrom((TrendLine)source);
   }

   public void copyFrom(TrendLine source) {
      // The owner series and the cached minX and maxX are not copied.
      super.copyFrom(source);
      this.text.assign(source.text);
      this.label.copyFrom(source.label);
      this.autoText = source.autoText;
      this.displayEquation = source.displayEquation;
      this.displayRSquared = source.displayRSquared;
      this.intercept = source.intercept;
      this.backForecast = source.backForecast;
      this.forwardForecast = source.forwardForecast;
      this.period = source.period;
      this.order = source.order;
      this.trendType = source.trendType;
   }

   public void bindTo(ChartSeries2 owner) {
      // Only the owner's default point format is loaded; the owner is not stored as this line's
      // series.
      this.format.load(owner.pointStore.defaultFormat);
   }

   public void invalidate() {
      this.series.sendDataChange(false);
   }

   public int getTypeCode() {
      return 30;
   }

   public int getSubtype() {
      return 0;
   }

   public double getBackForecast() {
      return this.backForecast;
   }

   public double getForwardForecast() {
      return this.forwardForecast;
   }

   public int getIndex() {
      // Position of this trend line in the series' point list, which remove uses to take it out.
      return this.series.points.find(this);
   }

   /** The series this trend line belongs to. */
   public int getSeriesIndex() {
      return this.series.getSeriesIndex();
   }

   /** Takes this trend line off its series. */
   public void remove() throws F1Exception {
      this.series.removePoint(this.getIndex());
   }

   public double getIntercept() {
      // An automatic (NaN) intercept reads as 0.0; isInterceptNaN tells the two apart.
      return this.isInterceptNaN() ? 0.0 : this.intercept;
   }

   public FormatBuffer appendText(FormatBuffer buffer) {
      buffer.append(this.text);
      return buffer;
   }

   public String getText() {
      return this.text.toString();
   }

   public int getOrder() {
      return this.order;
   }

   public int getPeriod() {
      return this.period;
   }

   public int getSeriesCount() {
      return this.series.getSize3();
   }

   public short getTrendType() {
      return this.trendType;
   }

   public boolean isInterceptNaN() {
      return Double.isNaN(this.intercept);
   }

   public boolean isAutoText() {
      return this.autoText;
   }

   public boolean isFormatModified() {
      return this.format.isModified();
   }

   public boolean isDisplayEquation() {
      return this.displayEquation;
   }

   public boolean isDisplayRSquared() {
      return this.displayRSquared;
   }

   public void setDisplayEquation(boolean displayEquation) {
      // Display flags need only a notice: no recalc, no invalidation, no label rebuild.
      if (this.displayEquation != displayEquation) {
         this.displayEquation = displayEquation;
         this.notifyChange(false, false, false);
      }

   }

   public void setDisplayRSquared(boolean displayRSquared) {
      if (this.displayRSquared != displayRSquared) {
         this.displayRSquared = displayRSquared;
         this.notifyChange(false, false, false);
      }

   }

   public void setBackForecast(double backForecast) throws F1Exception {
      // Forecasts request a recalc and invalidate the values because they widen the sampled x
      // range in fillPowerColumns.
      if (!ChartDefaults.isValidForecast(backForecast)) {
         Obj.throwF1BadArgument();
      }

      if (this.backForecast != backForecast) {
         this.backForecast = backForecast;
         this.notifyChange(true, true, false);
      }

   }

   public void setForwardForecast(double forwardForecast) throws F1Exception {
      if (!ChartDefaults.isValidForecast(forwardForecast)) {
         Obj.throwF1BadArgument();
      }

      if (this.forwardForecast != forwardForecast) {
         this.forwardForecast = forwardForecast;
         this.notifyChange(true, true, false);
      }

   }

   public void setIntercept(double intercept, boolean auto) throws F1Exception {
      if (auto) {
         // NaN never equals NaN, so asking for automatic always notifies, even when it already was
         // automatic.
         intercept = Double.NaN;
      }

      if (this.intercept != intercept) {
         this.intercept = intercept;
         this.notifyChange(false, true, false);
      }

   }

   public void setOrder(int order) throws F1Exception {
      if (!ChartDefaults.isValidOrder(order)) {
         Obj.throwF1BadArgument();
      }

      if (this.order != order) {
         this.order = (short)order;
         this.notifyChange(false, true, false);
      }

   }

   /**
    * Valid range is 2 through the point count minus 1; with 10 points, 2..9. The values are
    * invalidated and the label is rebuilt, because the automatic moving-average text includes the period.
    */
   public void setPeriod(int period) throws F1Exception {
      if (period < 2 || period >= this.series.getSize3()) {
         Obj.throwF1BadArgument();
      }

      if (this.period != period) {
         this.period = (short)period;
         this.notifyChange(false, true, true);
      }

   }

   public void setText(String value, boolean auto) {
      // A notice is sent even when neither flag nor text changed.
      this.autoText = auto;
      if (!auto) {
         this.text.assignString(value);
      }

      this.notifyChange(false, false, true);
   }

   public void setTrendType(short trendType) throws F1Exception {
      if (!ChartDefaults.isValidTrendType(trendType)) {
         Obj.throwF1BadArgument();
      }

      if (this.trendType != trendType) {
         this.trendType = trendType;
         this.notifyChange(false, true, true);
      }

   }

   public boolean hasFitFormula() {
      // Types 0 to 3 have a formula; -1 and 4 do not.
      switch(this.trendType) {
      case 0:
      case 1:
      case 2:
      case 3:
         return true;
      default:
         return false;
      }
   }

   public boolean usesRegression() {
      return this.trendType != 4;
   }

   boolean isLinear() {
      return this.trendType == 0;
   }

   void updateFormat() {
      this.label.notifyChanged(false);
   }

   ChartModelImpl getContext() {
      return this.series.getHost();
   }

   ChartData getAxes() {
      return this.series.chartData;
   }

   double getForecastValue(boolean forward) {
      // A moving average has no forecast, so it reports 0.0 either way.
      return this.usesRegression() ? (forward ? this.forwardForecast : this.backForecast) : 0.0;
   }

   void resetFormat() {
      // Type -1 is the default; buildLabel runs last because it reads the autoText, trendType and
      // period set just above.
      this.format.setDefaults(true);
      this.label.reset(true);
      this.displayRSquared = false;
      this.displayEquation = false;
      this.intercept = Double.NaN;
      this.forwardForecast = 0.0;
      this.backForecast = 0.0;
      this.order = 2;
      this.period = 2;
      this.trendType = -1;
      this.autoText = true;
      this.buildLabel();
   }

   void onChanged() {
      this.notifyChange(false, false, false);
   }

   void notifyChange(boolean recalc, boolean invalidateValues, boolean rebuildLabel) {
      // The data is invalidated and the label rebuilt before the series is told, so the series
      // sees the new state.
      if (invalidateValues) {
         this.series.chartData.invalidate(true);
      }

      if (rebuildLabel) {
         this.buildLabel();
      }

      this.series.sendDataChange(recalc);
   }

   void updateLayout() {
      this.label.notifyChanged(true);
   }

   void updateText() {
      this.buildLabel();
   }

   void buildLabel() {
      // Manual text is left alone. Type 4 puts the period and series name into a formatted string;
      // the other types each pick their own resource id, and an unlisted type keeps id 0.
      if (this.autoText) {
         ChartModelImpl model = this.getContext();
         String seriesName = this.series.getTitle();
         String labelText;
         if (this.trendType == 4) {
            labelText = model.getFormattedString(32, String.valueOf(this.period), seriesName);
         } else {
            int resourceId = 0;
            switch(this.trendType) {
            case -1:
               resourceId = 27;
               break;
            case 0:
               resourceId = 28;
               break;
            case 1:
               resourceId = 29;
               break;
            case 2:
               resourceId = 30;
               break;
            case 3:
               resourceId = 31;
            }

            labelText = model.getResourceString(6, resourceId, seriesName);
         }

         this.text.assignString(labelText);
      }

   }

   public PointList computeTrend(int resolution) {
      // Only visible points are fitted, yet fillPowerColumns samples a span of series.getSize3()
      // points.
      Array points = this.series.getVisiblePoints();
      int pointCount = points.getSize();
      if (pointCount > 1) {
         ChartModelImpl model = this.getContext();
         // Shared scratch grids; solveExpression swaps grids[0] and grids[1] inside this array, so
         // the swap stays for later users.
         CellGrid[] grids = model.getArrays();
         boolean byIndex = false;
         switch(this.trendType) {
         // Type -1 fits a single power of x (isLinear is false) and samples only at data
         // positions, resolution 1.
         case -1:
            this.fillXValues(points, grids[0], grids[1]);
            this.applyIntercept(grids, true);
            this.fillPowerColumns(grids[2], 1, false, false);
            // After the swap grids[0] is the evaluated curve, which is where the intercept is
            // added back.
            if (!this.solveExpression(grids, 4, false)) {
               return null;
            }

            this.applyIntercept(grids, false);
            // grids[1] now holds the old y grid and is refilled with output x positions; zeroBased
            // puts category positions at 0..n-1 while the fit used 1..n.
            this.fillPowerColumns(grids[1], 1, false, true);
            break;
         // Type 0 uses order power columns, sampled resolution times between data points.
         case 0:
            this.fillXValues(points, grids[0], grids[1]);
            this.applyIntercept(grids, true);
            this.fillPowerColumns(grids[2], resolution, false, false);
            if (!this.solveExpression(grids, 4, false)) {
               return null;
            }

            this.applyIntercept(grids, false);
            this.fillPowerColumns(grids[1], resolution, false, true);
            break;
         // Type 1 fits ln y against x and evaluates c * b^x.
         case 1:
            this.fillXValues(points, grids[0], grids[1]);
            this.applyIntercept(grids, true);
            this.fillPowerColumns(grids[2], resolution, false, false);
            if (!this.solveExpression(grids, 4, true)) {
               return null;
            }

            this.applyIntercept(grids, false);
            this.fillPowerColumns(grids[1], resolution, false, true);
            break;
         // Type 2 fits y against ln x; evaluation points are kept positive before their logs are
         // taken.
         case 2:
            this.fillXValues(points, grids[0], grids[1]);
            this.takeLogs(grids[1]);
            this.fillPowerColumns(grids[2], resolution, true, false);
            this.takeLogs(grids[2]);
            if (!this.solveExpression(grids, 3, false)) {
               return null;
            }

            this.fillPowerColumns(grids[1], resolution, false, true);
            break;
         // Type 3 fits ln y against ln x, which evaluates as c * x^a.
         case 3:
            this.fillXValues(points, grids[0], grids[1]);
            this.takeLogs(grids[1]);
            this.fillPowerColumns(grids[2], resolution, true, false);
            this.takeLogs(grids[2]);
            if (!this.solveExpression(grids, 3, true)) {
               return null;
            }

            this.fillPowerColumns(grids[1], resolution, false, true);
            break;
         case 4:
            // Moving average: each window's mean is written over the window's first cell
            CellGrid averages = this.fillYValues(grids[0]);
            // fillYValues reads every series point, hidden ones included.
            int count = averages.getRows();
            double sum = 0.0;

            // Sliding sum: the window's first raw value is subtracted before it is overwritten,
            // and later steps only read cells ahead of it. Example, period 3 and values 2, 4, 6,
            // 8: position 3 writes 4 into cell 0, position 4 writes 6 into cell 1.
            for(int position = 1; position <= count; ++position) {
               sum += averages.getCell(position - 1, 0).getNumber();
               if (position >= this.period) {
                  double average = sum / this.period;
                  Cell first = averages.getCell(position - this.period, 0);
                  sum -= first.getNumber();
                  first.setNumber(average);
               }
            }

            // Each average belongs to its window's last point; in the example, 2 averages placed
            // at indexes 2 and 3.
            int offset = this.period - 1;
            int averageCount = count - offset;
            averages.resize(averageCount, 1);
            grids[1].resize(averageCount, 1);
            CellGrid xColumn = grids[1];
            boolean hasX = model.isBubbleOrScatter();

            for(int row = 0; row < averageCount; ++row) {
               double x = hasX ? this.series.getSeriesData(row + offset).getPrimaryValue() : row + offset;
               xColumn.getCell(row, 0).setNumber(x);
            }

            // Category charts keep point indexes here, mapped back to series data below.
            byIndex = !hasX;
         }

         CellGrid yValues = grids[0];
         CellGrid xValues = grids[1];
         // The model's shared list, reused and resized on each call.
         PointList result = this.getContext().getTrendPoints();
         int rows = yValues.getRows();
         // Indexed results keep only visible points, with each point's getItemCount as x;
         // otherwise every row becomes one TrendPoint.
         if (byIndex) {
            result.setSize(0, false);

            for(int row = 0; row < rows; ++row) {
               SeriesData point = this.series.getSeriesData((int)xValues.getCell(row, 0).getNumber());
               if (point.isVisible()) {
                  result.add(point.getItemCount(), yValues.getCell(row, 0).getNumber());
               }
            }

            return result;
         } else {
            result.setSize(rows, true);

            for(int row = 0; row < rows; ++row) {
               TrendPoint trendPoint = result.getPoint(row);
               trendPoint.setX(xValues.getCell(row, 0).getNumber());
               trendPoint.setY(yValues.getCell(row, 0).getNumber());
            }

            return result;
         }
      } else {
         return null;
      }
   }

   /**
    * Writes one row per sample x holding x, x^2 and so on up to the power count. Rows are (span -
    * 1) * resolution + 1; e.g. 5 category points, resolution 4, no forecast: 17 rows from 1 to 5
    * in steps of 0.25.
    */
   private void fillPowerColumns(CellGrid grid, int resolution, boolean positiveOnly, boolean zeroBased) {
      boolean hasX = this.getContext().isBubbleOrScatter();
      int pointCount = this.series.getSize3();
      int span = pointCount;
      short powers = this.isLinear() ? this.order : 1;
      double start;
      double end;
      if (hasX) {
         start = this.minX;
         end = this.maxX;
      } else if (zeroBased) {
         start = 0.0;
         end = pointCount - 1;
      } else {
         start = 1.0;
         end = pointCount;
      }

      if (this.usesRegression()) {
         ChartElement2 axis = this.getAxes().getPrimaryRedrawer();
         // Forecasts are capped by the primary axis; span is truncated to an int while start and
         // end move by the full amount. Example: back forecast 1.5 on 5 points gives span 6 and
         // start -0.5.
         if (this.backForecast != 0.0) {
            double back = Math.min(axis.getMaxBackForecast(), this.backForecast);
            span = (int)(span + back);
            start -= back;
         }

         if (this.forwardForecast != 0.0) {
            double forward = Math.min(axis.getMaxForwardForecast(), this.forwardForecast);
            span = (int)(span + forward);
            end += forward;
         }

         // For log-based fits on axis type 2, a back forecast reaching zero or below starts at
         // 0.5, keeping every sample positive.
         if (positiveOnly && start <= 0.0 && this.backForecast != 0.0 && axis.getAxisType() == 2) {
            start = 0.5;
         }
      }

      int rows = (span - 1) * resolution + 1;
      grid.resize(rows, powers);
      double step = (end - start) / (rows - 1);

      for(int row = 0; row < rows; ++row) {
         double x = start + row * step;

         for(int power = 0; power < powers; ++power) {
            grid.getCell(row, power).setNumber(Math.pow(x, power + 1));
         }
      }

   }

   private CellGrid fillYValues(CellGrid grid) {
      int count = this.series.getSize3();
      grid.resize(count, 1);

      for(int row = 0; row < count; ++row) {
         grid.getCell(row, 0).setNumber(this.series.getSeriesData(row).getRawValue());
      }

      return grid;
   }

   private void fillXValues(Array points, CellGrid yColumn, CellGrid xColumns) {
      boolean hasX = this.getContext().isBubbleOrScatter();
      int size = points.getSize();
      short powers = this.isLinear() ? this.order : 1;
      yColumn.resize(size, 1);
      xColumns.resize(size, powers);
      this.minX = Double.POSITIVE_INFINITY;
      this.maxX = Double.NEGATIVE_INFINITY;

      for(int row = 0; row < size; ++row) {
         SeriesData point = (SeriesData)points.getObject(row);
         double y = point.getRawValue();
         yColumn.getCell(row, 0).setNumber(y);
         // Category x is the point's series index plus one, so the first point sits at 1.
         double x = hasX ? point.getPrimaryValue() : point.getSeriesIndex() + 1;

         for(int power = 0; power < powers; ++power) {
            xColumns.getCell(row, power).setNumber(Math.pow(x, power + 1));
         }

         this.minX = Math.min(this.minX, x);
         this.maxX = Math.max(this.maxX, x);
      }

   }

   /**
    * The subtract pass also stores in grids[3] whether the intercept is automatic. A fixed
    * intercept of 2 turns y = 5 into 3, and the add pass puts 2 back on each value; automatic or
    * zero leaves y untouched.
    */
   private void applyIntercept(CellGrid[] grids, boolean subtract) {
      boolean autoIntercept = this.isInterceptNaN();
      if (subtract) {
         grids[3].resize(1, 1);
         grids[3].getCell(0, 0).setBoolean(autoIntercept);
      }

      if (autoIntercept || this.intercept == 0.0) {
         return;
      }

      CellGrid yColumn = grids[0];
      int rows = yColumn.getRows();

      for(int row = 0; row < rows; ++row) {
         Cell cell = yColumn.getCell(row, 0);
         cell.setNumber(cell.getNumber() + (subtract ? -this.intercept : this.intercept));
      }

   }

   /**
    * Only column 0 is logged; Math.log gives -Infinity for 0 and NaN for negatives.
    */
   private void takeLogs(CellGrid grid) {
      int rows = grid.getRows();

      for(int row = 0; row < rows; ++row) {
         Cell cell = grid.getCell(row, 0);
         cell.setNumber(Math.log(cell.getNumber()));
      }

   }

   /**
    * kind 4 reads the grids[3] flag and fits without a constant when the intercept is fixed; any
    * other kind always fits with one.
    */
   private boolean solveExpression(CellGrid[] grids, int kind, boolean multiplicative) {
      CellGrid yColumn = grids[0];
      CellGrid xColumns = grids[1];
      CellGrid evalPoints = grids[2];
      CellGrid flags = grids[3];
      boolean withConstant = true;
      if (kind == 4) {
         withConstant = flags.getCell(0, 0).value != 0.0;
      }

      if (!this.fitMatrix(grids, withConstant, multiplicative)) {
         return false;
      } else {
         new CellGrid();
         // After the fit, grids[0] holds the coefficients; swap so grids[0] receives the evaluated values
         CellGrid coefficientsGrid = yColumn;
         CellGrid results = xColumns;
         grids[0] = results;
         grids[1] = coefficientsGrid;
         int rows = evalPoints.getRows();
         results.resize(rows, 1);
         // The coefficient for power p + 1 sits at last - (p + 1), the constant at last; with
         // order 2 the row is [a2, a1, c], and x = 3 gives a1*3 + a2*9 + c.
         Cell[] coefficients = coefficientsGrid.getRow(0);
         int last = coefficientsGrid.getCols() - 1;

         for(int row = 0; row < rows; ++row) {
            double sum = 0.0;
            double value;
            // Each coefficient is raised to its evaluation column and the product scaled by the
            // constant, e.g. c * b^x for one column.
            if (multiplicative) {
               double product = 1.0;

               for(int column = 0; column < last; ++column) {
                  product *= Math.pow(coefficients[last - (column + 1)].value, evalPoints.getCell(row, column).value);
               }

               value = product * coefficients[last].value;
            } else {
               for(int column = 0; column < last; ++column) {
                  sum += coefficients[last - (column + 1)].value * evalPoints.getCell(row, column).value;
               }

               value = sum + coefficients[last].value;
            }

            results.getCell(row, 0).setNumber(value);
         }

         return true;
      }
   }

   /**
    * Solves through MatrixSolver for coefficients of grids[0] against the columns of grids[1]. It
    * returns false when a log is needed of a non-positive y or factoring fails; on success
    * grids[0] is one row, powers first and constant last.
    */
   private boolean fitMatrix(CellGrid[] grids, boolean withConstant, boolean logY) {
      CellGrid yGrid = grids[0];
      CellGrid xGrid = grids[1];
      int rows = yGrid.getRows();
      int columns = yGrid.getCols();
      int rowCount = rows;
      yGrid.resize(3, columns * rows);
      Cell[] firstRow = yGrid.getRow(0);

      for(int row = 0; row < rowCount; ++row) {
         firstRow[row * columns].copyFrom(yGrid.getCell(row, 0));
      }

      // Keep a copy of the y values in row 2
      Cell[] source = yGrid.cells[0];
      Cell[] target = yGrid.cells[2];
      int index = columns * rows;

      while(index-- > 0) {
         target[index].copyFrom(source[index]);
      }

      int xColumnCount = xGrid.getCols();
      xGrid.getRows();
      int sampleCount = rowCount * columns;
      // A column of ones is appended so the constant is solved like any other coefficient.
      if (withConstant) {
         xGrid.resize(sampleCount, xColumnCount + 1);

         for(int row = 0; row < sampleCount; ++row) {
            xGrid.getCell(row, xColumnCount).setNumber(1.0);
         }

         ++xColumnCount;
      }

      // Copies of each x row go backupOffset rows down, past the sampleCount data rows, before
      // factor works on the grid.
      int backupOffset = sampleCount + xColumnCount + 2;
      xGrid.resize(backupOffset + sampleCount, xColumnCount);
      xGrid.resize(sampleCount, xColumnCount);

      for(int row = 0; row < sampleCount; ++row) {
         Cell y = yGrid.getCell(2, row);
         if (logY) {
            // A non-positive y has no logarithm, so the whole fit fails and computeTrend returns
            // null.
            if (y.value <= 0.0) {
               return false;
            }

            y.value = Math.log(y.value);
         }

         Cell[] current = xGrid.getRow(row);
         Cell[] backup = xGrid.getRow(row + backupOffset);

         for(int column = 0; column < xColumnCount; ++column) {
            backup[column].copyFrom(current[column]);
         }
      }

      if (MatrixSolver.factor(xGrid) != 0) {
         return false;
      } else {
         double largest = 0.0;
         // Row sampleCount is read as one value per column after factoring; a largest magnitude of
         // 5000 makes the cutoff 5e-9.
         Cell[] pivots = xGrid.getRow(sampleCount);

         for(int column = 0; column < xColumnCount; ++column) {
            double magnitude = Math.abs(pivots[column].value);
            if (magnitude > largest) {
               largest = magnitude;
            }
         }

         // Entries negligible against the largest one are cleared
         double threshold = largest * 1.0E-12;

         for(int column = 0; column < xColumnCount; ++column) {
            if (Math.abs(pivots[column].value) < threshold) {
               pivots[column].value = 0.0;
            }
         }

         MatrixSolver.solve(xGrid, yGrid);
         // Without a constant, an extra slot set to 0 gives the row the same shape, constant last.
         if (!withConstant) {
            ++xColumnCount;
         }

         yGrid.resize(1, xColumnCount);
         if (!withConstant) {
            yGrid.getCell(0, xColumnCount - 1).setNumber(0.0);
         }

         // Reverse all coefficients but the last one
         Cell[] coefficients = yGrid.getRow(0);
         // E.g. [p, q, r, c] becomes [r, q, p, c].
         int high = xColumnCount - 2;
         int low = 0;

         while(low < high) {
            Cell swap = coefficients[high];
            coefficients[high] = coefficients[low];
            coefficients[low] = swap;
            --high;
            ++low;
         }

         if (logY) {
            // Undoes the log of y: every coefficient, constant included, is exponentiated, so a
            // forced-zero constant becomes a factor of 1.
            for(int column = 0; column < xColumnCount; ++column) {
               Cell coefficient = yGrid.getCell(0, column);
               coefficient.value = Math.exp(coefficient.value);
            }

            return true;
         }

         return true;
      }
   }
}
