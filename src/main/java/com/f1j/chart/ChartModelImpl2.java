/*
 * Wraps a ChartModel2 engine behind the ChartModel interface. Most public methods take the
 * engine's lock, make one or two delegating calls into an object the engine owns (data source,
 * plot, axis, series, data point, legend, trend line, print settings), and release the lock in a
 * finally block. Most settings come in two forms. One acts on whatever the ChartHost's selector
 * currently targets, after checking that the selection is of the expected kind; the other reaches
 * the object directly by axis id and index or by series and point index. The only state is the
 * engine and a lazily built ChartHost, whose selector feeds every selection-based call. A null
 * engine at construction is replaced by a fresh ChartModelImpl over a new ChartBook, and
 * setDataSource locks through the engine's Group rather than the engine itself.
 */
package com.f1j.chart;

import com.f1j.mvc.Edit;
import com.f1j.ui.ChartControl;
import com.calnodor.util.BasicLocaleInfo;
import com.calnodor.util.F1Exception;
import com.calnodor.util.Group;
import com.calnodor.util.Obj;

/**
 * Extends Obj for its static error helpers. Argument checks hand refused values to
 * Obj.throwF1BadArgument, and selection kind mismatches are handed to Obj.throwF1InvalidSelection.
 */
public class ChartModelImpl2 extends Obj
   implements ChartModel
{
   /**
    * The engine that every call delegates to and whose lock guards each call; it is non-null once
    * the constructor finishes and is assigned only in the constructor.
    */
   private ChartModel2 chartEngine;
   /**
    * Host that owns the selector behind all selection-based calls. It is set by the two-argument
    * constructor or created on first use by getLayoutEngine, and stays null until one of those
    * runs.
    */
   private ChartHost chartView;

   /**
    * With a non-null engine, the caller's instance is used as is and nothing else happens. With
    * null, a default ChartModelImpl is built, attached to a new ChartBook and initialised while
    * holding its own lock.
    */
   public ChartModelImpl2(ChartModel2 chartEngine)
   {
      super();
      // Stored before the null test so the field already holds the caller's engine when one is
      // given; the branch below overwrites it only in the null case.
      this.chartEngine = chartEngine;
      if(chartEngine == null)
      {
         // The field must be non-null before getLock below, because getLock delegates to
         // this.chartEngine.
         this.chartEngine = new ChartModelImpl();
         // Rebinding the parameter lets the following calls reach the new engine instead of the
         // null that was passed in.
         chartEngine = this.chartEngine;
         // The data source is attached before the lock is taken, so only reset, auto-update and
         // fireChanged run while locked.
         chartEngine.setDataSource(new ChartBook());

         getLock();
         try
         {
            // Reset runs first, so auto-update is switched on for the freshly reset engine and
            // fireChanged(true) comes last, once the engine is in its initial state.
            chartEngine.reset(true);
            chartEngine.setAutoUpdate(true);
            chartEngine.fireChanged(true);
         }
         finally
         {
            // Released in finally so a failure in reset, setAutoUpdate or fireChanged does not
            // leave the new engine locked.
            releaseLock();
         }
      }
   }

   /**
    * Runs the one-argument constructor first, so a null engine is already replaced by the default
    * one before the host is built.
    */
   public ChartModelImpl2(ChartModel2 chartEngine, ChartControl ctrl)
   {
      this(chartEngine);
      // Uses the field rather than the parameter: if null was passed, the host wraps the default
      // engine just created instead of null.
      chartView = new ChartHost(this.chartEngine, ctrl);
   }

   /**
    * Listener registration takes the same engine lock as every other call on this model;
    * removeChartListener mirrors it.
    */
   public void addChartListener(ChartListener listener)
   {
      getLock();

      try
      {
         this.chartEngine.addListener(listener);
      }
      finally
      {
         releaseLock();
      }
   }

   /**
    * Acts on the current selection: getSeriesSelection hands anything but a series selection to
    * Obj.throwF1InvalidSelection, and otherwise the selected series' addPoint result is returned.
    */
   public int addTrendLine()throws F1Exception
   {
      getLock();

      // The initial 0 only satisfies definite assignment. If the delegate throws, the exception
      // leaves after finally runs and this value is never returned; the same holds for every
      // result placeholder in this class.
      int result = 0;
      try
      {
         result = getSeriesSelection().addPoint();
      }
      finally
      {
         releaseLock();
      }

      return result;
   }

   /**
    * Same as the no-argument form, but the series is looked up by index through
    * chartEngine.getSeriesRef, so it works whatever is selected.
    */
   public int addTrendLine(int seriesIndex)throws F1Exception
   {
      getLock();

      int result = 0;
      try
      {
         result = getSeriesObject(seriesIndex).addPoint();
      }
      finally
      {
         releaseLock();
      }

      return result;
   }

   /**
    * Returns the data source's isEmpty answer, read while holding the engine lock.
    */
   public boolean isDirty()
   {
      getLock();

      boolean result = false;
      try
      {
         result = getDataSourceInternal().isEmpty();
      }
      finally
      {
         releaseLock();
      }

      return result;
   }

   /**
    * Stores the name and reference in the data source with putValue; getNamedRange reads names
    * through the engine instead of the data source.
    */
   public void setNamedRangeRef(String name, String ref)throws F1Exception
   {
      getLock();

      try
      {
         getDataSourceInternal().putValue(name, ref);
      }
      finally
      {
         releaseLock();
      }
   }

   /**
    * Needs some selection: getNonEmptySelection refuses only the eSelectionNone kind, so whatever
    * element is selected gets its refresh call.
    */
   public void refresh()throws F1Exception
   {
      getLock();

      try
      {
         getNonEmptySelection().refresh();
      }
      finally
      {
         releaseLock();
      }
   }

   /**
    * Calls removeAt on the data source with the given index; nothing on the selector is touched.
    */
   public void setActiveSeries(int seriesIndex)throws F1Exception
   {
      getLock();

      try
      {
         getDataSourceInternal().removeAt(seriesIndex);
      }
      finally
      {
         releaseLock();
      }
   }

   /**
    * Counterpart of clearCache: both write the same data-source flag, false here and true there.
    */
   public void updateLayout()
   {
      getLock();

      try
      {
         getDataSourceInternal().setFlag(false);
      }
      finally
      {
         releaseLock();
      }
   }

   public void clearCache()
   {
      getLock();

      try
      {
         getDataSourceInternal().setFlag(true);
      }
      finally
      {
         releaseLock();
      }
   }

   /**
    * Delegates to the data source's commit; the engine-level reset used by the constructor is not
    * involved.
    */
   public void reset()throws F1Exception
   {
      getLock();

      try
      {
         getDataSourceInternal().commit();
      }
      finally
      {
         releaseLock();
      }
   }

   /**
    * Turns the data source's auto-update off, and applyChanges turns it back on. This is the data
    * source's setting, separate from the engine-level one that setAutomaticLayout changes.
    */
   public void commitChanges()throws F1Exception
   {
      getLock();

      try
      {
         getDataSourceInternal().setAutoUpdate(false);
      }
      finally
      {
         releaseLock();
      }
   }

   public void applyChanges()throws F1Exception
   {
      getLock();

      try
      {
         getDataSourceInternal().setAutoUpdate(true);
      }
      finally
      {
         releaseLock();
      }
   }

   /**
    * countItems(false) on the data source; getLayoutVersion asks the same method with true.
    */
   public int getCategoryCount()
   {
      getLock();

      int result = 0;
      try
      {
         result = getDataSourceInternal().countItems(false);
      }
      finally
      {
         releaseLock();
      }

      return result;
   }

   /**
    * countItems(true) on the data source; setLayoutVersion writes through the engine's
    * setChartType instead, so reading and writing go to different objects.
    */
   public int getLayoutVersion()
   {
      getLock();

      int result = 0;
      try
      {
         result = getDataSourceInternal().countItems(true);
      }
      finally
      {
         releaseLock();
      }

      return result;
   }

   /**
    * getText2 with false; getCategoryName uses the same call with true, so one data-source method
    * serves both, switched by the flag.
    */
   public String getValueText(int ordinal)throws F1Exception
   {
      getLock();

      String result = null;
      try
      {
         result = getDataSourceInternal().getText2(ordinal, false);
      }
      finally
      {
         releaseLock();
      }

      return result;
   }

   public String getCategoryName(int cat)throws F1Exception
   {
      getLock();

      String result = null;
      try
      {
         result = getDataSourceInternal().getText2(cat, true);
      }
      finally
      {
         releaseLock();
      }

      return result;
   }

   /**
    * getDisplayText with false; getSeriesLabel passes true to the same data-source method.
    */
   public String getPercentText(int ordinal)throws F1Exception
   {
      getLock();

      String result = null;
      try
      {
         result = getDataSourceInternal().getDisplayText(ordinal, false);
      }
      finally
      {
         releaseLock();
      }

      return result;
   }

   public String getSeriesLabel(int ordinal)throws F1Exception
   {
      getLock();

      String result = null;
      try
      {
         result = getDataSourceInternal().getDisplayText(ordinal, true);
      }
      finally
      {
         releaseLock();
      }

      return result;
   }

   /**
    * Reads hasChanges on the data source; isRecalcPending returns exactly the same call.
    */
   public boolean isDataLoaded()
   {
      getLock();

      boolean result = false;
      try
      {
         result = getDataSourceInternal().hasChanges();
      }
      finally
      {
         releaseLock();
      }

      return result;
   }

   /**
    * Hands the engine itself to the data source's addItem, with the count and false; setChartIndex
    * makes the same call with true.
    */
   public void setCategoryCount(int count)throws F1Exception
   {
      getLock();

      try
      {
         getDataSourceInternal().addItem(chartEngine, count, false);
      }
      finally
      {
         releaseLock();
      }
   }

   public void setChartIndex(int index)throws F1Exception
   {
      getLock();

      try
      {
         getDataSourceInternal().addItem(chartEngine, index, true);
      }
      finally
      {
         releaseLock();
      }
   }

   /**
    * The format comes straight from the engine, not from any selected or indexed element.
    */
   public Format createFormat()
   {
      getLock();

      Format format = null;
      try
      {
         format = chartEngine.createFormat();
      }
      finally
      {
         releaseLock();
      }

      return format;
   }

   /**
    * Looked up by name through the engine; setNamedRangeRef writes through the data source
    * instead.
    */
   public Edit getNamedRange(String name)throws F1Exception
   {
      getLock();

      Edit edit = null;
      try
      {
         edit = chartEngine.getNamedRange(name);
      }
      finally
      {
         releaseLock();
      }

      return edit;
   }

   /**
    * Reads the plot's getValues array, which setDataPointIndices writes; the reference is handed
    * back after the lock is released.
    */
   public int[] getDataPointIndices()
   {
      getLock();

      int[] result = null;
      try
      {
         result = getPlotObject().getValues();
      }
      finally
      {
         releaseLock();
      }

      return result;
   }

   /**
    * Resolves the axis by id and index through chartEngine.getObject and converts it with
    * toFormat.
    */
   public Format getAxisFormat(short axisId, int index)throws F1Exception
   {
      getLock();

      Format format = null;
      try
      {
         format = getAxisObject(axisId, index).toFormat();
      }
      finally
      {
         releaseLock();
      }

      return format;
   }

   /**
    * Selection-based chain: selector, kind check for eSelectionAxis, cast to AxisObject, then
    * getScale. For example, with a series selected, the kind check refuses before any scale is
    * reached. All the other no-argument axis-scale methods follow this chain.
    */
   public short getAxisScaleUnit()throws F1Exception
   {
      getLock();

      short result = 0;
      try
      {
         result = getAxisScaleSelection().getUnit();
      }
      finally
      {
         releaseLock();
      }

      return result;
   }

   /**
    * Indexed form: the axis comes from chartEngine.getObject(axisId, index) and its scale from
    * getScale, independent of what is selected.
    */
   public short getAxisScaleUnit(short axisId, int index)throws F1Exception
   {
      getLock();

      short result = 0;
      try
      {
         result = getAxisScaleObject(axisId, index).getUnit();
      }
      finally
      {
         releaseLock();
      }

      return result;
   }

   /**
    * Unit interval is read on its own but written together with the unit by
    * setAxisScaleUnitAndInterval.
    */
   public int getAxisScaleUnitInterval()throws F1Exception
   {
      getLock();

      int result = 0;
      try
      {
         result = getAxisScaleSelection().getUnitInterval();
      }
      finally
      {
         releaseLock();
      }

      return result;
   }

   public int getAxisScaleUnitInterval(short axisId, int index)throws F1Exception
   {
      getLock();

      int result = 0;
      try
      {
         result = getAxisScaleObject(axisId, index).getUnitInterval();
      }
      finally
      {
         releaseLock();
      }

      return result;
   }

   /**
    * Returns the crossing value stored on the scale; setAxisScaleIntersection writes it together
    * with an automatic flag, which isAxisScaleAutomaticIntersection reads.
    */
   public double getAxisScaleIntersection()throws F1Exception
   {
      getLock();

      double result = 0.0D;
      try
      {
         result = getAxisScaleSelection().getIntersection();
      }
      finally
      {
         releaseLock();
      }

      return result;
   }

   public double getAxisScaleIntersection(short axisId, int index)throws F1Exception
   {
      getLock();

      double result = 0.0D;
      try
      {
         result = getAxisScaleObject(axisId, index).getIntersection();
      }
      finally
      {
         releaseLock();
      }

      return result;
   }

   /**
    * Returns the selected axis' getLevelCount; setAxisLengthRatio writes setIndexValue on the same
    * axis object.
    */
   public int getAxisLengthRatio()throws F1Exception
   {
      getLock();

      int result = 0;
      try
      {
         result = getAxisSelection().getLevelCount();
      }
      finally
      {
         releaseLock();
      }

      return result;
   }

   public int getAxisLengthRatio(short axisId, int index)throws F1Exception
   {
      getLock();

      int result = 0;
      try
      {
         result = getAxisObject(axisId, index).getLevelCount();
      }
      finally
      {
         releaseLock();
      }

      return result;
   }

   /**
    * Reads the scale's major unit; its automatic flag is read separately by
    * isAxisScaleAutoMajorUnit.
    */
   public double getAxisScaleMajorUnit()throws F1Exception
   {
      getLock();

      double result = 0.0D;
      try
      {
         result = getAxisScaleSelection().getMajorUnit();
      }
      finally
      {
         releaseLock();
      }

      return result;
   }

   public double getAxisScaleMajorUnit(short axisId, int index)throws F1Exception
   {
      getLock();

      double result = 0.0D;
      try
      {
         result = getAxisScaleObject(axisId, index).getMajorUnit();
      }
      finally
      {
         releaseLock();
      }

      return result;
   }

   /**
    * Maximum and minimum are read separately but written together by setAxisScaleValueRange.
    */
   public double getAxisScaleMaximum()throws F1Exception
   {
      getLock();

      double result = 0.0D;
      try
      {
         result = getAxisScaleSelection().getMaximum();
      }
      finally
      {
         releaseLock();
      }

      return result;
   }

   public double getAxisScaleMaximum(short axisId, int index)throws F1Exception
   {
      getLock();

      double result = 0.0D;
      try
      {
         result = getAxisScaleObject(axisId, index).getMaximum();
      }
      finally
      {
         releaseLock();
      }

      return result;
   }

   public double getAxisScaleMinimum()throws F1Exception
   {
      getLock();

      double result = 0.0D;
      try
      {
         result = getAxisScaleSelection().getMinimum();
      }
      finally
      {
         releaseLock();
      }

      return result;
   }

   public double getAxisScaleMinimum(short axisId, int index)throws F1Exception
   {
      getLock();

      double result = 0.0D;
      try
      {
         result = getAxisScaleObject(axisId, index).getMinimum();
      }
      finally
      {
         releaseLock();
      }

      return result;
   }

   /**
    * Minor unit of the selected axis' scale; the indexed overload below reads the same value by
    * axis id and index.
    */
   public double getAxisScaleMinorUnit()throws F1Exception
   {
      getLock();

      double result = 0.0D;
      try
      {
         result = getAxisScaleSelection().getMinorUnit();
      }
      finally
      {
         releaseLock();
      }

      return result;
   }

   public double getAxisScaleMinorUnit(short axisId, int index)throws F1Exception
   {
      getLock();

      double result = 0.0D;
      try
      {
         result = getAxisScaleObject(axisId, index).getMinorUnit();
      }
      finally
      {
         releaseLock();
      }

      return result;
   }

   /**
    * Reads getScaleType from the selected axis' scale; setAxisScaleType writes setKindCode on the
    * axis object itself, not on the scale.
    */
   public short getAxisScaleType()throws F1Exception
   {
      getLock();

      short result = 0;
      try
      {
         result = getAxisScaleSelection().getScaleType();
      }
      finally
      {
         releaseLock();
      }

      return result;
   }

   public short getAxisScaleType(short axisId, int index)throws F1Exception
   {
      getLock();

      short result = 0;
      try
      {
         result = getAxisScaleObject(axisId, index).getScaleType();
      }
      finally
      {
         releaseLock();
      }

      return result;
   }

   /**
    * The title object is the indexed axis' getTitle, and its getFormat is returned.
    */
   public Format getAxisTitleFormat(short axisId, int index)throws F1Exception
   {
      getLock();

      Format format = null;
      try
      {
         format = getAxisTitleObject(axisId, index).getFormat();
      }
      finally
      {
         releaseLock();
      }

      return format;
   }

   /**
    * Only a selection-based form exists: the selected axis' getTypeCode.
    */
   public short getAxisType()throws F1Exception
   {
      getLock();

      short result = 0;
      try
      {
         result = getAxisSelection().getTypeCode();
      }
      finally
      {
         releaseLock();
      }

      return result;
   }

   /**
    * Plot-level value read from the engine's series container; setBarGapRatio checks the value
    * with isValidOffset before writing.
    */
   public int getBarGapRatio()
   {
      getLock();

      int result = 0;
      try
      {
         result = getPlotObject().getBarGapRatio();
      }
      finally
      {
         releaseLock();
      }

      return result;
   }

   /**
    * Gap between categories, checked on write with isValidDistance.
    */
   public int getBarGapRatioBetweenCategories()
   {
      getLock();

      int result = 0;
      try
      {
         result = getPlotObject().getBarGapRatioBetweenCategories();
      }
      finally
      {
         releaseLock();
      }

      return result;
   }

   /**
    * Bubble size, checked on write with isValidGapWidth.
    */
   public int getBubbleSize()
   {
      getLock();

      int result = 0;
      try
      {
         result = getPlotObject().getBubbleSize();
      }
      finally
      {
         releaseLock();
      }

      return result;
   }

   /**
    * Hands out the engine itself. The lock guards only the field read, and the caller then uses
    * the engine without holding it.
    */
   public ChartModel2 getDataCache()
   {
      getLock();

      ChartModel2 result = null;
      try
      {
         result = chartEngine;
      }
      finally
      {
         releaseLock();
      }

      return result;
   }

   /**
    * Whole-chart format straight from the engine; setChartFormat writes it back the same way.
    */
   public Format getChartFormat()
   {
      getLock();

      Format format = null;
      try
      {
         format = chartEngine.getFormat();
      }
      finally
      {
         releaseLock();
      }

      return format;
   }

   /**
    * The chart title object is the engine's getAxesModel, reached through getChartTitleObject.
    */
   public Format getChartTitleFormat()
   {
      getLock();

      Format format = null;
      try
      {
         format = getChartTitleObject().getFormat();
      }
      finally
      {
         releaseLock();
      }

      return format;
   }

   /**
    * Reads getChartTypeCode; setChartType writes with setChartTypeFlag after an isValidType check.
    */
   public short getChartType()
   {
      getLock();

      short result = 0;
      try
      {
         result = chartEngine.getChartTypeCode();
      }
      finally
      {
         releaseLock();
      }

      return result;
   }

   /**
    * Not locked. On first call it builds the host with a null control if the two-argument
    * constructor was not used, then reuses it. Selection-based methods reach it through
    * getSelectionObject, so the lazy creation normally happens inside a locked call.
    */
   public ChartHost getLayoutEngine()
   {
      if(chartView == null)
         chartView = new ChartHost(chartEngine, null);

      return chartView;
   }

   /**
    * Series-level data label: the indexed series' getDataLabel, as opposed to the per-point label
    * used by the two-index overload.
    */
   public Format getDataLabelFormat(int seriesIndex)throws F1Exception
   {
      getLock();

      Format format = null;
      try
      {
         format = getDataLabelObject(seriesIndex).getFormat();
      }
      finally
      {
         releaseLock();
      }

      return format;
   }

   /**
    * Per-point label: the indexed data point's getLabelProps.
    */
   public Format getDataLabelFormat(int seriesIndex, int pointIndex)throws F1Exception
   {
      getLock();

      Format format = null;
      try
      {
         format = getDataLabelObjectAt(seriesIndex, pointIndex).getFormat();
      }
      finally
      {
         releaseLock();
      }

      return format;
   }

   /**
    * The data-label leader lines belong to the plot, so there is no per-series form.
    */
   public Format getDataLabelLinesFormat()
   {
      getLock();

      Format format = null;
      try
      {
         format = getPlotObject().getDataLabelLines().toFormat();
      }
      finally
      {
         releaseLock();
      }

      return format;
   }

   /**
    * Accepts either label selection kind, eSelectionDataPointLabel or
    * eSelectionSeriesDataPointLabel, through getDataLabelSelection.
    */
   public String getDataLabelText()throws F1Exception
   {
      getLock();

      String result = null;
      try
      {
         result = getDataLabelSelection().getText();
      }
      finally
      {
         releaseLock();
      }

      return result;
   }

   public String getDataLabelText(int seriesIndex, int pointIndex)throws F1Exception
   {
      getLock();

      String result = null;
      try
      {
         result = getDataLabelObjectAt(seriesIndex, pointIndex).getText();
      }
      finally
      {
         releaseLock();
      }

      return result;
   }

   /**
    * Refreshes the engine before reading getSize3 from the selected series; the indexed overload
    * skips that refresh.
    */
   public int getDataPointCount()throws F1Exception
   {
      getLock();

      int result = 0;
      try
      {
         // Runs before the selection check, so the engine is refreshed even when the check on the
         // next line then rejects the call.
         refreshDataCache();
         result = getSeriesSelection().getSize3();
      }
      finally
      {
         releaseLock();
      }

      return result;
   }

   /**
    * Unlike the no-argument form, it does not call refreshDataCache first; it reads getSize3 from
    * the series found by index.
    */
   public int getDataPointCount(int seriesIndex)throws F1Exception
   {
      getLock();

      int result = 0;
      try
      {
         result = getSeriesObject(seriesIndex).getSize3();
      }
      finally
      {
         releaseLock();
      }

      return result;
   }

   /**
    * Reads getSelectedIndex from the selected data point; setDataPointExplosion accepts only
    * values that isValidNullableIndex allows.
    */
   public int getDataPointExplosion()throws F1Exception
   {
      getLock();

      int result = 0;
      try
      {
         result = getDataPointSelection().getSelectedIndex();
      }
      finally
      {
         releaseLock();
      }

      return result;
   }

   /**
    * Data point by series and point index through chartEngine.getDataPoint, then its
    * getSelectedIndex.
    */
   public int getDataPointExplosion(int seriesIndex, int pointIndex)throws F1Exception
   {
      getLock();

      int result = 0;
      try
      {
         result = getDataPointObject(seriesIndex, pointIndex).getSelectedIndex();
      }
      finally
      {
         releaseLock();
      }

      return result;
   }

   /**
    * Read with toFormat, but setDataPointFormat writes through applyFormat.
    */
   public Format getDataPointFormat(int seriesIndex, int pointIndex)throws F1Exception
   {
      getLock();

      Format format = null;
      try
      {
         format = getDataPointObject(seriesIndex, pointIndex).toFormat();
      }
      finally
      {
         releaseLock();
      }

      return format;
   }

   /**
    * The series is found by name through the engine, and its point names are returned.
    */
   public String[] getDataPointNames(String name)throws F1Exception
   {
      getLock();

      String[] result = null;
      try
      {
         result = getSeriesByName(name).getDataPointNames();
      }
      finally
      {
         releaseLock();
      }

      return result;
   }

   /**
    * The returned data source is the engine's getLayout object, the same one the data-source
    * methods above use; the caller works with it after the lock is released.
    */
   public ChartDataSource getDataSource()
   {
      getLock();

      ChartDataSource result = null;
      try
      {
         result = getDataSourceInternal();
      }
      finally
      {
         releaseLock();
      }

      return result;
   }

   public int getDoughnutPercent()
   {
      getLock();

      int result = 0;
      try
      {
         result = getPlotObject().getDoughnutPercent();
      }
      finally
      {
         releaseLock();
      }

      return result;
   }

   /**
    * Down bars and up bars are separate plot children, both read with getFormat.
    */
   public Format getDownBarsFormat()
   {
      getLock();

      Format format = null;
      try
      {
         format = getPlotObject().getDownBars().getFormat();
      }
      finally
      {
         releaseLock();
      }

      return format;
   }

   /**
    * Drop lines, high-low lines, series lines and data-label lines convert with toFormat, while up
    * and down bars use getFormat.
    */
   public Format getDropLinesFormat()
   {
      getLock();

      Format format = null;
      try
      {
         format = getPlotObject().getDropLines().toFormat();
      }
      finally
      {
         releaseLock();
      }

      return format;
   }

   public Format getHighLowLinesFormat()
   {
      getLock();

      Format format = null;
      try
      {
         format = getPlotObject().getHighLowLines().toFormat();
      }
      finally
      {
         releaseLock();
      }

      return format;
   }

   /**
    * Delegates to the engine's lock. Every getLock in this class is paired with a releaseLock in a
    * finally block, and outside callers must keep the same pairing.
    */
   public void getLock()
   {
      chartEngine.getLock();
   }

   /**
    * The legend object is the engine's getDataTable, reached through getLegendObject.
    */
   public Format getLegendFormat()
   {
      getLock();

      Format format = null;
      try
      {
         format = getLegendObject().getFormat();
      }
      finally
      {
         releaseLock();
      }

      return format;
   }

   /**
    * Legend item by index through chartEngine.getSeriesItem.
    */
   public Format getLegendItemFormat(int index)throws F1Exception
   {
      getLock();

      Format format = null;
      try
      {
         format = getLegendItemObject(index).getFormat();
      }
      finally
      {
         releaseLock();
      }

      return format;
   }

   /**
    * Labels come from the legend object's getLabels.
    */
   public String[] getLegendNames()
   {
      getLock();

      String[] result = null;
      try
      {
         result = getLegendObject().getLabels();
      }
      finally
      {
         releaseLock();
      }

      return result;
   }

   /**
    * Reads the legend's getType; setLegendPlacement checks with isValidFillType before setType.
    */
   public short getLegendPlacement()
   {
      getLock();

      short result = 0;
      try
      {
         result = getLegendObject().getType();
      }
      finally
      {
         releaseLock();
      }

      return result;
   }

   /**
    * Division counts sit on the scale next to the unit values; their setters pass them through
    * without a check here.
    */
   public int getAxisScaleMajorDivisions()throws F1Exception
   {
      getLock();

      int result = 0;
      try
      {
         result = getAxisScaleSelection().getMajorDivisions();
      }
      finally
      {
         releaseLock();
      }

      return result;
   }

   public int getAxisScaleMajorDivisions(short axisId, int index)throws F1Exception
   {
      getLock();

      int result = 0;
      try
      {
         result = getAxisScaleObject(axisId, index).getMajorDivisions();
      }
      finally
      {
         releaseLock();
      }

      return result;
   }

   /**
    * The grid is reached through the indexed axis' getMajorGrid and converted with toFormat; the
    * minor grid works the same way through getMinorGrid.
    */
   public Format getMajorGridFormat(short axisId, int index)throws F1Exception
   {
      getLock();

      Format format = null;
      try
      {
         format = getAxisObject(axisId, index).getMajorGrid().toFormat();
      }
      finally
      {
         releaseLock();
      }

      return format;
   }

   /**
    * Tick length lives on the selected axis' major-ticks object; the minor forms use
    * getMinorTicks.
    */
   public int getMajorTickLength()throws F1Exception
   {
      getLock();

      int result = 0;
      try
      {
         result = getAxisSelection().getMajorTicks().getLength();
      }
      finally
      {
         releaseLock();
      }

      return result;
   }

   /**
    * Indexed axis, then its major ticks' length.
    */
   public int getMajorTickLength(short axisId, int index)throws F1Exception
   {
      getLock();

      int result = 0;
      try
      {
         result = getAxisObject(axisId, index).getMajorTicks().getLength();
      }
      finally
      {
         releaseLock();
      }

      return result;
   }

   /**
    * Style comes from the same major-ticks object as the length and the label position.
    */
   public short getMajorTickStyle()throws F1Exception
   {
      getLock();

      short result = 0;
      try
      {
         result = getAxisSelection().getMajorTicks().getStyle();
      }
      finally
      {
         releaseLock();
      }

      return result;
   }

   public short getMajorTickStyle(short axisId, int index)throws F1Exception
   {
      getLock();

      short result = 0;
      try
      {
         result = getAxisObject(axisId, index).getMajorTicks().getStyle();
      }
      finally
      {
         releaseLock();
      }

      return result;
   }

   public int getAxisScaleMinorDivisions()throws F1Exception
   {
      getLock();

      int result = 0;
      try
      {
         result = getAxisScaleSelection().getMinorDivisions();
      }
      finally
      {
         releaseLock();
      }

      return result;
   }

   public int getAxisScaleMinorDivisions(short axisId, int index)throws F1Exception
   {
      getLock();

      int result = 0;
      try
      {
         result = getAxisScaleObject(axisId, index).getMinorDivisions();
      }
      finally
      {
         releaseLock();
      }

      return result;
   }

   /**
    * Minor grid of the indexed axis, converted with toFormat.
    */
   public Format getMinorGridFormat(short axisId, int index)throws F1Exception
   {
      getLock();

      Format format = null;
      try
      {
         format = getAxisObject(axisId, index).getMinorGrid().toFormat();
      }
      finally
      {
         releaseLock();
      }

      return format;
   }

   /**
    * Minor-ticks length of the selected axis.
    */
   public int getMinorTickLength()throws F1Exception
   {
      getLock();

      int result = 0;
      try
      {
         result = getAxisSelection().getMinorTicks().getLength();
      }
      finally
      {
         releaseLock();
      }

      return result;
   }

   public int getMinorTickLength(short axisId, int index)throws F1Exception
   {
      getLock();

      int result = 0;
      try
      {
         result = getAxisObject(axisId, index).getMinorTicks().getLength();
      }
      finally
      {
         releaseLock();
      }

      return result;
   }

   /**
    * Minor-ticks style of the selected axis; the indexed overload below reads it by axis id and
    * index.
    */
   public short getMinorTickStyle()throws F1Exception
   {
      getLock();

      short result = 0;
      try
      {
         result = getAxisSelection().getMinorTicks().getStyle();
      }
      finally
      {
         releaseLock();
      }

      return result;
   }

   public short getMinorTickStyle(short axisId, int index)throws F1Exception
   {
      getLock();

      short result = 0;
      try
      {
         result = getAxisObject(axisId, index).getMinorTicks().getStyle();
      }
      finally
      {
         releaseLock();
      }

      return result;
   }

   /**
    * Reads getEmptyValuesType; the setter checks values with isValidLineStyle.
    */
   public short getPlotEmptyValuesType()
   {
      getLock();

      short result = 0;
      try
      {
         result = getPlotObject().getEmptyValuesType();
      }
      finally
      {
         releaseLock();
      }

      return result;
   }

   public Format getPlotFormat()
   {
      getLock();

      Format format = null;
      try
      {
         format = getPlotObject().getFormat();
      }
      finally
      {
         releaseLock();
      }

      return format;
   }

   /**
    * Print settings are the engine's getFormatCache object, shared by all the print getters and
    * setters.
    */
   public double getPrintBottomMargin()
   {
      getLock();

      double result = 0.0D;
      try
      {
         result = getPrintSettings().getBottomMargin();
      }
      finally
      {
         releaseLock();
      }

      return result;
   }

   public double getPrintLeftMargin()
   {
      getLock();

      double result = 0.0D;
      try
      {
         result = getPrintSettings().getLeftMargin();
      }
      finally
      {
         releaseLock();
      }

      return result;
   }

   /**
    * Paper size is the one print value besides margins and flags whose setter has no argument
    * check here.
    */
   public short getPrintPaperSize()
   {
      getLock();

      short result = 0;
      try
      {
         result = getPrintSettings().getPaperSize();
      }
      finally
      {
         releaseLock();
      }

      return result;
   }

   public double getPrintRightMargin()
   {
      getLock();

      double result = 0.0D;
      try
      {
         result = getPrintSettings().getRightMargin();
      }
      finally
      {
         releaseLock();
      }

      return result;
   }

   /**
    * Print scale, which setPrintScale checks with isValidZoom.
    */
   public int getPrintScale()
   {
      getLock();

      int result = 0;
      try
      {
         result = getPrintSettings().getScale();
      }
      finally
      {
         releaseLock();
      }

      return result;
   }

   /**
    * Reads getStyle from the print settings; setPrintSize checks with isValidCount3 before
    * setStyle.
    */
   public short getPrintSize()
   {
      getLock();

      short result = 0;
      try
      {
         result = getPrintSettings().getStyle();
      }
      finally
      {
         releaseLock();
      }

      return result;
   }

   public double getPrintTopMargin()
   {
      getLock();

      double result = 0.0D;
      try
      {
         result = getPrintSettings().getTopMargin();
      }
      finally
      {
         releaseLock();
      }

      return result;
   }

   /**
    * Builds a new Selection on each call and fills it from the selector with load, so the caller
    * gets a new object; setSelection writes one back with save.
    */
   public Selection getSelection()
   {
      getLock();

      Selection selection = null;
      try
      {
         selection = new Selection();
         selection.load(getSelectionObject());
      }
      finally
      {
         releaseLock();
      }

      return selection;
   }

   /**
    * Works for any non-empty selection kind and returns the target's targetFormat.
    */
   public Format getSelectionFormat()throws F1Exception
   {
      getLock();

      Format format = null;
      try
      {
         format = getNonEmptySelection().targetFormat();
      }
      finally
      {
         releaseLock();
      }

      return format;
   }

   /**
    * Series count from the plot; getSeriesRowCount below asks the data source's getSize2 instead.
    */
   public int getSeriesCount()
   {
      getLock();

      int result = 0;
      try
      {
         result = getPlotObject().getSeriesCount();
      }
      finally
      {
         releaseLock();
      }

      return result;
   }

   /**
    * Plot-wide explosion, which setExplosion checks with isValidSpacing; the per-point value is
    * getDataPointExplosion.
    */
   public int getExplosion()
   {
      getLock();

      int result = 0;
      try
      {
         result = getPlotObject().getExplosion();
      }
      finally
      {
         releaseLock();
      }

      return result;
   }

   /** The number of series rows in the data source. */
   public int getSeriesRowCount()
   {
      getLock();

      int result = 0;
      try
      {
         // Reads chartEngine.getLayout() directly, the same object getDataSourceInternal returns.
         result = chartEngine.getLayout().getSize2();
      }
      finally
      {
         releaseLock();
      }

      return result;
   }

   public Format getSeriesFormat(int seriesIndex)throws F1Exception
   {
      getLock();

      Format format = null;
      try
      {
         format = getSeriesObject(seriesIndex).getFormat();
      }
      finally
      {
         releaseLock();
      }

      return format;
   }

   /**
    * Tries three selection kinds in turn and returns the series index from the first that matches.
    */
   public int getSelectedSeriesIndex()throws F1Exception
   {
      getLock();

      try
      {
         // the selection may be a series, a data point or a trend line
         try
         {
            // A series selection answers directly; an F1Exception from its kind check is dropped
            // so the next kind is tried.
            return getSeriesSelection().getSeriesIndex();
         }
         catch(F1Exception ignored) { }
         try
         {
            // A data point reports its series through getSeriesOrdinal.
            return getDataPointSelection().getSeriesOrdinal();
         }
         catch(F1Exception ignored) { }
         // The last attempt is not wrapped, so with nothing matching, the trend-line check's
         // exception reaches the caller. For example, a selected trend line fails the first two
         // checks and its own getSeriesIndex gives the result. finally still releases the lock
         // even though the return happens inside try.
         return getTrendLineSelection().getSeriesIndex();
      }
      finally
      {
         releaseLock();
      }
   }

   public Format getSeriesLinesFormat()
   {
      getLock();

      Format format = null;
      try
      {
         format = getPlotObject().getSeriesLines().toFormat();
      }
      finally
      {
         releaseLock();
      }

      return format;
   }

   /**
    * The series name is the indexed series' getTitle.
    */
   public String getSeriesName(int seriesIndex)throws F1Exception
   {
      getLock();

      String result = null;
      try
      {
         result = getSeriesObject(seriesIndex).getTitle();
      }
      finally
      {
         releaseLock();
      }

      return result;
   }

   /**
    * All series names at once from the plot, without any selection.
    */
   public String[] getSeriesNames()
   {
      getLock();

      String[] result = null;
      try
      {
         result = getPlotObject().getSeriesNames();
      }
      finally
      {
         releaseLock();
      }

      return result;
   }

   /**
    * Display order is the selected series' getPosition; setSeriesDisplayOrder writes setPosition.
    */
   public int getSeriesDisplayOrder()throws F1Exception
   {
      getLock();

      int result = 0;
      try
      {
         result = getSeriesSelection().getPosition();
      }
      finally
      {
         releaseLock();
      }

      return result;
   }

   public int getSeriesDisplayOrder(int seriesIndex)throws F1Exception
   {
      getLock();

      int result = 0;
      try
      {
         result = getSeriesObject(seriesIndex).getPosition();
      }
      finally
      {
         releaseLock();
      }

      return result;
   }

   /**
    * Same fallback chain as getSelectedSeriesIndex, but ending with a data label. It tries the
    * series' getSeriesType, then the data point's getType, then the label's getType, and only the
    * label step's failure propagates.
    */
   public short getSeriesType()throws F1Exception
   {
      getLock();

      try
      {
         // the selection may be a series, a data point or a data label
         try
         {
            return getSeriesSelection().getSeriesType();
         }
         catch(F1Exception ignored) { }
         try
         {
            return getDataPointSelection().getType();
         }
         catch(F1Exception ignored) { }
         return getDataLabelSelection().getType();
      }
      finally
      {
         releaseLock();
      }
   }

   public short getSeriesType(int seriesIndex)throws F1Exception
   {
      getLock();

      short result = 0;
      try
      {
         result = getSeriesObject(seriesIndex).getSeriesType();
      }
      finally
      {
         releaseLock();
      }

      return result;
   }

   /**
    * The y axis that the selected series is plotted on; setSeriesYAxisIndex writes it without an
    * argument check here.
    */
   public int getSeriesYAxisIndex()throws F1Exception
   {
      getLock();

      int result = 0;
      try
      {
         result = getSeriesSelection().getYAxisIndex();
      }
      finally
      {
         releaseLock();
      }

      return result;
   }

   public int getSeriesYAxisIndex(int seriesIndex)throws F1Exception
   {
      getLock();

      int result = 0;
      try
      {
         result = getSeriesObject(seriesIndex).getYAxisIndex();
      }
      finally
      {
         releaseLock();
      }

      return result;
   }

   /**
    * Start angle from the plot; the setter checks it with isValidDegrees.
    */
   public int getStartAngle()
   {
      getLock();

      int result = 0;
      try
      {
         result = getPlotObject().getStartAngle();
      }
      finally
      {
         releaseLock();
      }

      return result;
   }

   /**
    * Tick frequency and tick-label frequency are separate scale values with separate setters.
    */
   public int getAxisScaleTickFrequency()throws F1Exception
   {
      getLock();

      int result = 0;
      try
      {
         result = getAxisScaleSelection().getTickFrequency();
      }
      finally
      {
         releaseLock();
      }

      return result;
   }

   public int getAxisScaleTickFrequency(short axisId, int index)throws F1Exception
   {
      getLock();

      int result = 0;
      try
      {
         result = getAxisScaleObject(axisId, index).getTickFrequency();
      }
      finally
      {
         releaseLock();
      }

      return result;
   }

   public int getAxisScaleTickLabelFrequency()throws F1Exception
   {
      getLock();

      int result = 0;
      try
      {
         result = getAxisScaleSelection().getTickLabelFrequency();
      }
      finally
      {
         releaseLock();
      }

      return result;
   }

   /**
    * Tick-label frequency of the indexed axis' scale.
    */
   public int getAxisScaleTickLabelFrequency(short axisId, int index)throws F1Exception
   {
      getLock();

      int result = 0;
      try
      {
         result = getAxisScaleObject(axisId, index).getTickLabelFrequency();
      }
      finally
      {
         releaseLock();
      }

      return result;
   }

   /**
    * Label position is kept on the major ticks, so there is no minor-ticks form.
    */
   public short getTickLabelPosition()throws F1Exception
   {
      getLock();

      short result = 0;
      try
      {
         result = getAxisSelection().getMajorTicks().getLabelPosition();
      }
      finally
      {
         releaseLock();
      }

      return result;
   }

   /**
    * Label position from the indexed axis' major ticks.
    */
   public short getTickLabelPosition(short axisId, int index)throws F1Exception
   {
      getLock();

      short result = 0;
      try
      {
         result = getAxisObject(axisId, index).getMajorTicks().getLabelPosition();
      }
      finally
      {
         releaseLock();
      }

      return result;
   }

   /**
    * Counted with the selected series' getPointCount; addTrendLine returns addPoint's result on
    * the same series.
    */
   public int getTrendLineCount()throws F1Exception
   {
      getLock();

      int result = 0;
      try
      {
         result = getSeriesSelection().getPointCount();
      }
      finally
      {
         releaseLock();
      }

      return result;
   }

   /**
    * Same count for the series found by index.
    */
   public int getTrendLineCount(int seriesIndex)throws F1Exception
   {
      getLock();

      int result = 0;
      try
      {
         result = getSeriesObject(seriesIndex).getPointCount();
      }
      finally
      {
         releaseLock();
      }

      return result;
   }

   /**
    * Forecast values are read from the selected trend line, which getTrendLineSelection accepts
    * only for eSelectionTrendLine.
    */
   public double getTrendLineForecastBackward()throws F1Exception
   {
      getLock();

      double result = 0.0D;
      try
      {
         result = getTrendLineSelection().getForecastBackward();
      }
      finally
      {
         releaseLock();
      }

      return result;
   }

   /**
    * Indexed trend line through chartEngine.getTrendLine(seriesIndex, trendLineIndex).
    */
   public double getTrendLineForecastBackward(int seriesIndex, int trendLineIndex)throws F1Exception
   {
      getLock();

      double result = 0.0D;
      try
      {
         result = getTrendLineObject(seriesIndex, trendLineIndex).getForecastBackward();
      }
      finally
      {
         releaseLock();
      }

      return result;
   }

   public double getTrendLineForecastForward()throws F1Exception
   {
      getLock();

      double result = 0.0D;
      try
      {
         result = getTrendLineSelection().getForecastForward();
      }
      finally
      {
         releaseLock();
      }

      return result;
   }

   public double getTrendLineForecastForward(int seriesIndex, int trendLineIndex)throws F1Exception
   {
      getLock();

      double result = 0.0D;
      try
      {
         result = getTrendLineObject(seriesIndex, trendLineIndex).getForecastForward();
      }
      finally
      {
         releaseLock();
      }

      return result;
   }

   /**
    * Trend line format converted with toFormat, while setTrendLineFormat writes with setFormat.
    */
   public Format getTrendLineFormat(int seriesIndex, int trendLineIndex)throws F1Exception
   {
      getLock();

      Format format = null;
      try
      {
         format = getTrendLineObject(seriesIndex, trendLineIndex).toFormat();
      }
      finally
      {
         releaseLock();
      }

      return format;
   }

   /**
    * Intercept value; whether it is automatic is a separate flag, read by
    * isTrendLineAutomaticIntercept, and setTrendLineIntercept writes both together.
    */
   public double getTrendLineIntercept()throws F1Exception
   {
      getLock();

      double result = 0.0D;
      try
      {
         result = getTrendLineSelection().getIntercept();
      }
      finally
      {
         releaseLock();
      }

      return result;
   }

   public double getTrendLineIntercept(int seriesIndex, int trendLineIndex)throws F1Exception
   {
      getLock();

      double result = 0.0D;
      try
      {
         result = getTrendLineObject(seriesIndex, trendLineIndex).getIntercept();
      }
      finally
      {
         releaseLock();
      }

      return result;
   }

   /**
    * Order and period are read and written as plain ints with no range check here.
    */
   public int getTrendLineOrder()throws F1Exception
   {
      getLock();

      int result = 0;
      try
      {
         result = getTrendLineSelection().getOrder();
      }
      finally
      {
         releaseLock();
      }

      return result;
   }

   public int getTrendLineOrder(int seriesIndex, int trendLineIndex)throws F1Exception
   {
      getLock();

      int result = 0;
      try
      {
         result = getTrendLineObject(seriesIndex, trendLineIndex).getOrder();
      }
      finally
      {
         releaseLock();
      }

      return result;
   }

   public int getTrendLinePeriod()throws F1Exception
   {
      getLock();

      int result = 0;
      try
      {
         result = getTrendLineSelection().getPeriod();
      }
      finally
      {
         releaseLock();
      }

      return result;
   }

   public int getTrendLinePeriod(int seriesIndex, int trendLineIndex)throws F1Exception
   {
      getLock();

      int result = 0;
      try
      {
         result = getTrendLineObject(seriesIndex, trendLineIndex).getPeriod();
      }
      finally
      {
         releaseLock();
      }

      return result;
   }

   /**
    * Text and its automatic flag are read separately and written together by setTrendLineText.
    */
   public String getTrendLineText()throws F1Exception
   {
      getLock();

      String result = null;
      try
      {
         result = getTrendLineSelection().getText();
      }
      finally
      {
         releaseLock();
      }

      return result;
   }

   public String getTrendLineText(int seriesIndex, int trendLineIndex)throws F1Exception
   {
      getLock();

      String result = null;
      try
      {
         result = getTrendLineObject(seriesIndex, trendLineIndex).getText();
      }
      finally
      {
         releaseLock();
      }

      return result;
   }

   public short getTrendLineType()throws F1Exception
   {
      getLock();

      short result = 0;
      try
      {
         result = getTrendLineSelection().getType();
      }
      finally
      {
         releaseLock();
      }

      return result;
   }

   /**
    * Type of the trend line found by series and trend-line index.
    */
   public short getTrendLineType(int seriesIndex, int trendLineIndex)throws F1Exception
   {
      getLock();

      short result = 0;
      try
      {
         result = getTrendLineObject(seriesIndex, trendLineIndex).getType();
      }
      finally
      {
         releaseLock();
      }

      return result;
   }

   public Format getUpBarsFormat()
   {
      getLock();

      Format format = null;
      try
      {
         format = getPlotObject().getUpBars().getFormat();
      }
      finally
      {
         releaseLock();
      }

      return format;
   }

   /**
    * Number of y axes from the plot; setYAxisCount checks with isValidPercentage and passes true
    * as its second argument.
    */
   public int getYAxisCount()
   {
      getLock();

      int result = 0;
      try
      {
         result = getPlotObject().getYAxisCount();
      }
      finally
      {
         releaseLock();
      }

      return result;
   }

   /**
    * The strings come from the engine for the given type and locale info; no model object is
    * involved.
    */
   public String[] getLocalizedNames(int type, BasicLocaleInfo localeInfo)
   {
      getLock();

      String[] result = null;
      try
      {
         result = chartEngine.getLocaleStrings(type, localeInfo);
      }
      finally
      {
         releaseLock();
      }

      return result;
   }

   /**
    * Calls fireDataChangedIfReady and then fireChanged(true); invalidateData makes only the first
    * of these calls.
    */
   public void invalidateRender()
   {
      getLock();

      try
      {
         // Runs before fireChanged, so the data step is issued before the general change notice.
         chartEngine.fireDataChangedIfReady();
         chartEngine.fireChanged(true);
      }
      finally
      {
         releaseLock();
      }
   }

   public void invalidateData()
   {
      getLock();

      try
      {
         chartEngine.fireDataChangedIfReady();
      }
      finally
      {
         releaseLock();
      }
   }

   /**
    * Asks the data source's isLocked while holding the engine lock; that flag is separate from the
    * lock that getLock manages.
    */
   public boolean isLocked()
   {
      getLock();

      boolean result = false;
      try
      {
         result = getDataSourceInternal().isLocked();
      }
      finally
      {
         releaseLock();
      }

      return result;
   }

   /**
    * Same call as isDataLoaded: the data source's hasChanges.
    */
   public boolean isRecalcPending()
   {
      getLock();

      boolean result = false;
      try
      {
         result = getDataSourceInternal().hasChanges();
      }
      finally
      {
         releaseLock();
      }

      return result;
   }

   /**
    * Reads the engine's isReady; setAutomaticLayout writes the engine's setAutoUpdate, which
    * differs from the data-source auto-update toggled by commitChanges and applyChanges.
    */
   public boolean isAutomaticLayout()
   {
      getLock();

      boolean result = false;
      try
      {
         result = chartEngine.isReady();
      }
      finally
      {
         releaseLock();
      }

      return result;
   }

   /**
    * Reads isAutoScaled on the selected axis; setAxisAdjacentVisible writes setAutoScaled.
    */
   public boolean isAxisAdjacentVisible()throws F1Exception
   {
      getLock();

      boolean result = false;
      try
      {
         result = getAxisSelection().isAutoScaled();
      }
      finally
      {
         releaseLock();
      }

      return result;
   }

   /**
    * isAutoScaled on the axis found by id and index.
    */
   public boolean isAxisAdjacentVisible(short axisId, int index)throws F1Exception
   {
      getLock();

      boolean result = false;
      try
      {
         result = getAxisObject(axisId, index).isAutoScaled();
      }
      finally
      {
         releaseLock();
      }

      return result;
   }

   /**
    * Automatic-intersection flag, set together with the value by setAxisScaleIntersection.
    */
   public boolean isAxisScaleAutomaticIntersection()throws F1Exception
   {
      getLock();

      boolean result = false;
      try
      {
         result = getAxisScaleSelection().isAutomaticIntersection();
      }
      finally
      {
         releaseLock();
      }

      return result;
   }

   public boolean isAxisScaleAutomaticIntersection(short axisId, int index)throws F1Exception
   {
      getLock();

      boolean result = false;
      try
      {
         result = getAxisScaleObject(axisId, index).isAutomaticIntersection();
      }
      finally
      {
         releaseLock();
      }

      return result;
   }

   /**
    * Cross-between is read per scale; canCrossBetween reports the engine's isEditableFormat.
    */
   public boolean isAxisScaleCrossBetween()throws F1Exception
   {
      getLock();

      boolean result = false;
      try
      {
         result = getAxisScaleSelection().isCrossBetween();
      }
      finally
      {
         releaseLock();
      }

      return result;
   }

   public boolean isAxisScaleCrossBetween(short axisId, int index)throws F1Exception
   {
      getLock();

      boolean result = false;
      try
      {
         result = getAxisScaleObject(axisId, index).isCrossBetween();
      }
      finally
      {
         releaseLock();
      }

      return result;
   }

   public boolean isAxisScaleCrossMax()throws F1Exception
   {
      getLock();

      boolean result = false;
      try
      {
         result = getAxisScaleSelection().isCrossMax();
      }
      finally
      {
         releaseLock();
      }

      return result;
   }

   public boolean isAxisScaleCrossMax(short axisId, int index)throws F1Exception
   {
      getLock();

      boolean result = false;
      try
      {
         result = getAxisScaleObject(axisId, index).isCrossMax();
      }
      finally
      {
         releaseLock();
      }

      return result;
   }

   /**
    * Reads isReversed; the setter writes setHighlighted on the same scale.
    */
   public boolean isAxisScaleReversed()throws F1Exception
   {
      getLock();

      boolean result = false;
      try
      {
         result = getAxisScaleSelection().isReversed();
      }
      finally
      {
         releaseLock();
      }

      return result;
   }

   public boolean isAxisScaleReversed(short axisId, int index)throws F1Exception
   {
      getLock();

      boolean result = false;
      try
      {
         result = getAxisScaleObject(axisId, index).isReversed();
      }
      finally
      {
         releaseLock();
      }

      return result;
   }

   /**
    * The scale's overall automatic flag, kept beside the separate auto flags for major unit,
    * maximum, minimum and minor unit.
    */
   public boolean isAxisScaleAutomatic()throws F1Exception
   {
      getLock();

      boolean result = false;
      try
      {
         result = getAxisScaleSelection().isAutomatic();
      }
      finally
      {
         releaseLock();
      }

      return result;
   }

   public boolean isAxisScaleAutomatic(short axisId, int index)throws F1Exception
   {
      getLock();

      boolean result = false;
      try
      {
         result = getAxisScaleObject(axisId, index).isAutomatic();
      }
      finally
      {
         releaseLock();
      }

      return result;
   }

   public boolean isAxisScaleAutoMajorUnit()throws F1Exception
   {
      getLock();

      boolean result = false;
      try
      {
         result = getAxisScaleSelection().isAutoMajorUnit();
      }
      finally
      {
         releaseLock();
      }

      return result;
   }

   public boolean isAxisScaleAutoMajorUnit(short axisId, int index)throws F1Exception
   {
      getLock();

      boolean result = false;
      try
      {
         result = getAxisScaleObject(axisId, index).isAutoMajorUnit();
      }
      finally
      {
         releaseLock();
      }

      return result;
   }

   public boolean isAxisScaleAutoMaximum()throws F1Exception
   {
      getLock();

      boolean result = false;
      try
      {
         result = getAxisScaleSelection().isAutoMaximum();
      }
      finally
      {
         releaseLock();
      }

      return result;
   }

   public boolean isAxisScaleAutoMaximum(short axisId, int index)throws F1Exception
   {
      getLock();

      boolean result = false;
      try
      {
         result = getAxisScaleObject(axisId, index).isAutoMaximum();
      }
      finally
      {
         releaseLock();
      }

      return result;
   }

   public boolean isAxisScaleAutoMinimum()throws F1Exception
   {
      getLock();

      boolean result = false;
      try
      {
         result = getAxisScaleSelection().isAutoMinimum();
      }
      finally
      {
         releaseLock();
      }

      return result;
   }

   public boolean isAxisScaleAutoMinimum(short axisId, int index)throws F1Exception
   {
      getLock();

      boolean result = false;
      try
      {
         result = getAxisScaleObject(axisId, index).isAutoMinimum();
      }
      finally
      {
         releaseLock();
      }

      return result;
   }

   public boolean isAxisScaleAutoMinorUnit()throws F1Exception
   {
      getLock();

      boolean result = false;
      try
      {
         result = getAxisScaleSelection().isAutoMinorUnit();
      }
      finally
      {
         releaseLock();
      }

      return result;
   }

   public boolean isAxisScaleAutoMinorUnit(short axisId, int index)throws F1Exception
   {
      getLock();

      boolean result = false;
      try
      {
         result = getAxisScaleObject(axisId, index).isAutoMinorUnit();
      }
      finally
      {
         releaseLock();
      }

      return result;
   }

   /**
    * Visibility of the selected axis; the indexed form reads the same flag by id and index.
    */
   public boolean isAxisVisible()throws F1Exception
   {
      getLock();

      boolean result = false;
      try
      {
         result = getAxisSelection().isVisible();
      }
      finally
      {
         releaseLock();
      }

      return result;
   }

   /**
    * Visibility of the axis found by id and index.
    */
   public boolean isAxisVisible(short axisId, int index)throws F1Exception
   {
      getLock();

      boolean result = false;
      try
      {
         result = getAxisObject(axisId, index).isVisible();
      }
      finally
      {
         releaseLock();
      }

      return result;
   }

   /**
    * Automatic-text flag of the selected data label, set together with the text by
    * setDataLabelText.
    */
   public boolean isDataLabelAutomaticText()throws F1Exception
   {
      getLock();

      boolean result = false;
      try
      {
         result = getDataLabelSelection().isAutoText();
      }
      finally
      {
         releaseLock();
      }

      return result;
   }

   /**
    * Automatic-text flag of one point's label, reached through getLabelProps.
    */
   public boolean isDataLabelAutomaticText(int seriesIndex, int pointIndex)throws F1Exception
   {
      getLock();

      boolean result = false;
      try
      {
         result = getDataLabelObjectAt(seriesIndex, pointIndex).isAutoText();
      }
      finally
      {
         releaseLock();
      }

      return result;
   }

   /**
    * Visibility of the plot-level data-label lines.
    */
   public boolean isDataLabelLinesVisible()
   {
      getLock();

      boolean result = false;
      try
      {
         result = getPlotObject().getDataLabelLines().isVisible();
      }
      finally
      {
         releaseLock();
      }

      return result;
   }

   public boolean isDropLinesVisible()
   {
      getLock();

      boolean result = false;
      try
      {
         result = getPlotObject().getDropLines().isVisible();
      }
      finally
      {
         releaseLock();
      }

      return result;
   }

   public boolean isHighLowLinesVisible()
   {
      getLock();

      boolean result = false;
      try
      {
         result = getPlotObject().getHighLowLines().isVisible();
      }
      finally
      {
         releaseLock();
      }

      return result;
   }

   /**
    * Tries the selected series first and reads isHidden. If that selection check throws an
    * F1Exception, it falls back to the selected data point's isVisible, whose failure propagates.
    */
   public boolean isInvertNegative()throws F1Exception
   {
      getLock();

      try
      {
         // falls back to the data point when the selection is no series
         try
         {
            return getSeriesSelection().isHidden();
         }
         catch(F1Exception ignored) { }
         return getDataPointSelection().isVisible();
      }
      finally
      {
         releaseLock();
      }
   }

   /**
    * The series form reads isHidden and the point form below reads isVisible, matching the two
    * branches of the no-argument form.
    */
   public boolean isInvertNegative(int seriesIndex)throws F1Exception
   {
      getLock();

      boolean result = false;
      try
      {
         result = getSeriesObject(seriesIndex).isHidden();
      }
      finally
      {
         releaseLock();
      }

      return result;
   }

   public boolean isInvertNegative(int seriesIndex, int pointIndex)throws F1Exception
   {
      getLock();

      boolean result = false;
      try
      {
         result = getDataPointObject(seriesIndex, pointIndex).isVisible();
      }
      finally
      {
         releaseLock();
      }

      return result;
   }

   /**
    * Legend visibility is the legend's isEnabled flag.
    */
   public boolean isLegendVisible()
   {
      getLock();

      boolean result = false;
      try
      {
         result = getLegendObject().isEnabled();
      }
      finally
      {
         releaseLock();
      }

      return result;
   }

   /**
    * Logarithmic flag of the scale; supportsLogScale tells whether the chart offers it.
    */
   public boolean isAxisScaleLogarithmic()throws F1Exception
   {
      getLock();

      boolean result = false;
      try
      {
         result = getAxisScaleSelection().isLogarithmic();
      }
      finally
      {
         releaseLock();
      }

      return result;
   }

   public boolean isAxisScaleLogarithmic(short axisId, int index)throws F1Exception
   {
      getLock();

      boolean result = false;
      try
      {
         result = getAxisScaleObject(axisId, index).isLogarithmic();
      }
      finally
      {
         releaseLock();
      }

      return result;
   }

   /**
    * Major-grid visibility of the selected axis.
    */
   public boolean isMajorGridVisible()throws F1Exception
   {
      getLock();

      boolean result = false;
      try
      {
         result = getAxisSelection().getMajorGrid().isVisible();
      }
      finally
      {
         releaseLock();
      }

      return result;
   }

   /**
    * Major-grid visibility of the axis found by id and index.
    */
   public boolean isMajorGridVisible(short axisId, int index)throws F1Exception
   {
      getLock();

      boolean result = false;
      try
      {
         result = getAxisObject(axisId, index).getMajorGrid().isVisible();
      }
      finally
      {
         releaseLock();
      }

      return result;
   }

   public boolean isMinorGridVisible()throws F1Exception
   {
      getLock();

      boolean result = false;
      try
      {
         result = getAxisSelection().getMinorGrid().isVisible();
      }
      finally
      {
         releaseLock();
      }

      return result;
   }

   public boolean isMinorGridVisible(short axisId, int index)throws F1Exception
   {
      getLock();

      boolean result = false;
      try
      {
         result = getAxisObject(axisId, index).getMinorGrid().isVisible();
      }
      finally
      {
         releaseLock();
      }

      return result;
   }

   /**
    * Plot flags such as open-close bars, percent, weighted pies, stacking and varied colours are
    * read and written directly on the engine's series container.
    */
   public boolean isOpenCloseBarsVisible()
   {
      getLock();

      boolean result = false;
      try
      {
         result = getPlotObject().isOpenCloseBarsVisible();
      }
      finally
      {
         releaseLock();
      }

      return result;
   }

   public boolean isPlotPercent()
   {
      getLock();

      boolean result = false;
      try
      {
         result = getPlotObject().isPercent();
      }
      finally
      {
         releaseLock();
      }

      return result;
   }

   public boolean isPiesWeighted()
   {
      getLock();

      boolean result = false;
      try
      {
         result = getPlotObject().isPiesWeighted();
      }
      finally
      {
         releaseLock();
      }

      return result;
   }

   /**
    * Print centring, orientation and colour flags, read from getFormatCache.
    */
   public boolean isPrintHCenter()
   {
      getLock();

      boolean result = false;
      try
      {
         result = getPrintSettings().isHCenter();
      }
      finally
      {
         releaseLock();
      }

      return result;
   }

   public boolean isPrintLandscape()
   {
      getLock();

      boolean result = false;
      try
      {
         result = getPrintSettings().isLandscape();
      }
      finally
      {
         releaseLock();
      }

      return result;
   }

   public boolean isPrintNoColor()
   {
      getLock();

      boolean result = false;
      try
      {
         result = getPrintSettings().isNoColor();
      }
      finally
      {
         releaseLock();
      }

      return result;
   }

   public boolean isPrintVCenter()
   {
      getLock();

      boolean result = false;
      try
      {
         result = getPrintSettings().isVCenter();
      }
      finally
      {
         releaseLock();
      }

      return result;
   }

   /**
    * Reads the selected series' isSelected; setSeriesDrawBarsAsLines writes setSelected.
    */
   public boolean isSeriesDrawBarsAsLines()throws F1Exception
   {
      getLock();

      boolean result = false;
      try
      {
         result = getSeriesSelection().isSelected();
      }
      finally
      {
         releaseLock();
      }

      return result;
   }

   /**
    * isSelected on the series found by index.
    */
   public boolean isSeriesDrawBarsAsLines(int seriesIndex)throws F1Exception
   {
      getLock();

      boolean result = false;
      try
      {
         result = getSeriesObject(seriesIndex).isSelected();
      }
      finally
      {
         releaseLock();
      }

      return result;
   }

   public boolean isSeriesLinesVisible()
   {
      getLock();

      boolean result = false;
      try
      {
         result = getPlotObject().getSeriesLines().isVisible();
      }
      finally
      {
         releaseLock();
      }

      return result;
   }

   public boolean isPlotStacked()
   {
      getLock();

      boolean result = false;
      try
      {
         result = getPlotObject().isStacked();
      }
      finally
      {
         releaseLock();
      }

      return result;
   }

   /**
    * Automatic-intercept flag of the selected trend line.
    */
   public boolean isTrendLineAutomaticIntercept()throws F1Exception
   {
      getLock();

      boolean result = false;
      try
      {
         result = getTrendLineSelection().isAutomaticIntercept();
      }
      finally
      {
         releaseLock();
      }

      return result;
   }

   /**
    * Same flag on the trend line found by series and trend-line index.
    */
   public boolean isTrendLineAutomaticIntercept(int seriesIndex, int trendLineIndex)throws F1Exception
   {
      getLock();

      boolean result = false;
      try
      {
         result = getTrendLineObject(seriesIndex, trendLineIndex).isAutomaticIntercept();
      }
      finally
      {
         releaseLock();
      }

      return result;
   }

   public boolean isTrendLineAutomaticText()throws F1Exception
   {
      getLock();

      boolean result = false;
      try
      {
         result = getTrendLineSelection().isAutomaticText();
      }
      finally
      {
         releaseLock();
      }

      return result;
   }

   public boolean isTrendLineAutomaticText(int seriesIndex, int trendLineIndex)throws F1Exception
   {
      getLock();

      boolean result = false;
      try
      {
         result = getTrendLineObject(seriesIndex, trendLineIndex).isAutomaticText();
      }
      finally
      {
         releaseLock();
      }

      return result;
   }

   /**
    * Equation and R-squared display flags exist only in selection-based form.
    */
   public boolean isTrendLineEquationShown()throws F1Exception
   {
      getLock();

      boolean result = false;
      try
      {
         result = getTrendLineSelection().isDisplayEquation();
      }
      finally
      {
         releaseLock();
      }

      return result;
   }

   public boolean isTrendLineRSquaredShown()throws F1Exception
   {
      getLock();

      boolean result = false;
      try
      {
         result = getTrendLineSelection().isDisplayRSquared();
      }
      finally
      {
         releaseLock();
      }

      return result;
   }

   public boolean isVarySeriesColors()
   {
      getLock();

      boolean result = false;
      try
      {
         result = getPlotObject().isVarySeriesColors();
      }
      finally
      {
         releaseLock();
      }

      return result;
   }

   /**
    * Delegates to the engine and must follow each getLock exactly once, as the finally blocks in
    * this class do.
    */
   public void releaseLock()
   {
      chartEngine.releaseLock();
   }

   /**
    * Removal takes the same lock as registration.
    */
   public void removeChartListener(ChartListener listener)
   {
      getLock();

      try
      {
         this.chartEngine.removeListener(listener);
      }
      finally
      {
         releaseLock();
      }
   }

   /**
    * Calls commit on the selected legend item; requires eSelectionLegendItem.
    */
   public void removeLegendItem()throws F1Exception
   {
      getLock();

      try
      {
         getLegendItemSelection().commit();
      }
      finally
      {
         releaseLock();
      }
   }

   /**
    * The indexed form calls commit on the item from chartEngine.getSeriesItem.
    */
   public void removeLegendItem(int index)throws F1Exception
   {
      getLock();

      try
      {
         getLegendItemObject(index).commit();
      }
      finally
      {
         releaseLock();
      }
   }

   /**
    * Calls remove on the selected trend line.
    */
   public void removeTrendLine()throws F1Exception
   {
      getLock();

      try
      {
         getTrendLineSelection().remove();
      }
      finally
      {
         releaseLock();
      }
   }

   /**
    * The series comes from the current selection, and the argument is what that series'
    * removeTrendLine receives, so a series must be selected.
    */
   public void removeTrendLine(int seriesIndex)throws F1Exception
   {
      getLock();

      try
      {
         getSeriesSelection().removeTrendLine(seriesIndex);
      }
      finally
      {
         releaseLock();
      }
   }

   /**
    * Fully indexed: the series by index, then removeTrendLine with the trend-line index.
    */
   public void removeTrendLine(int seriesIndex, int trendLineIndex)throws F1Exception
   {
      getLock();

      try
      {
         getSeriesObject(seriesIndex).removeTrendLine(trendLineIndex);
      }
      finally
      {
         releaseLock();
      }
   }

   /**
    * Any Throwable from the plot, including runtime errors, is caught and routed to
    * Obj.throwF1BadArgument; finally still releases the lock.
    */
   public void setDataPointIndices(int[] indices)throws F1Exception
   {
      getLock();

      try
      {
         getPlotObject().setDataPointIndices(indices);
      }
      catch(Throwable e)
      {
         Obj.throwF1BadArgument();
      }
      finally
      {
         releaseLock();
      }
   }

   /**
    * Writes the engine's setAutoUpdate; it is read back with isAutomaticLayout, which reports the
    * engine's isReady.
    */
   public void setAutomaticLayout(boolean automatic)
   {
      getLock();

      try
      {
         chartEngine.setAutoUpdate(automatic);
      }
      finally
      {
         releaseLock();
      }
   }

   public void setAxisAdjacentVisible(boolean visible)throws F1Exception
   {
      getLock();

      try
      {
         getAxisSelection().setAutoScaled(visible);
      }
      finally
      {
         releaseLock();
      }
   }

   /**
    * setAutoScaled on the axis found by id and index.
    */
   public void setAxisAdjacentVisible(short axisId, int index, boolean visible)throws F1Exception
   {
      getLock();

      try
      {
         getAxisObject(axisId, index).setAutoScaled(visible);
      }
      finally
      {
         releaseLock();
      }
   }

   /**
    * Unit and interval go to the scale in one call, so they are set together.
    */
   public void setAxisScaleUnitAndInterval(short unit, int unitInterval)throws F1Exception
   {
      getLock();

      try
      {
         getAxisScaleSelection().setUnitAndInterval(unit, unitInterval);
      }
      finally
      {
         releaseLock();
      }
   }

   /**
    * Same combined write on the indexed axis' scale.
    */
   public void setAxisScaleUnitAndInterval(short axisId, int index, short unit, int unitInterval)throws F1Exception
   {
      getLock();

      try
      {
         getAxisScaleObject(axisId, index).setUnitAndInterval(unit, unitInterval);
      }
      finally
      {
         releaseLock();
      }
   }

   public void setAxisScaleCrossBetween(boolean crossBetween)throws F1Exception
   {
      getLock();

      try
      {
         getAxisScaleSelection().setCrossBetween(crossBetween);
      }
      finally
      {
         releaseLock();
      }
   }

   public void setAxisScaleCrossBetween(short axisId, int index, boolean crossBetween)throws F1Exception
   {
      getLock();

      try
      {
         getAxisScaleObject(axisId, index).setCrossBetween(crossBetween);
      }
      finally
      {
         releaseLock();
      }
   }

   public void setAxisScaleCrossMax(boolean crossMax)throws F1Exception
   {
      getLock();

      try
      {
         getAxisScaleSelection().setCrossMax(crossMax);
      }
      finally
      {
         releaseLock();
      }
   }

   public void setAxisScaleCrossMax(short axisId, int index, boolean crossMax)throws F1Exception
   {
      getLock();

      try
      {
         getAxisScaleObject(axisId, index).setCrossMax(crossMax);
      }
      finally
      {
         releaseLock();
      }
   }

   /**
    * Writes the indexed axis' format with setFormat; getAxisFormat reads it back with toFormat.
    */
   public void setAxisFormat(short axisId, int index, Format format)throws F1Exception
   {
      getLock();

      try
      {
         getAxisObject(axisId, index).setFormat(format);
      }
      finally
      {
         releaseLock();
      }
   }

   /**
    * The value and the automatic flag go to setIntersection together.
    */
   public void setAxisScaleIntersection(double intersection, boolean automatic)throws F1Exception
   {
      getLock();

      try
      {
         getAxisScaleSelection().setIntersection(intersection, automatic);
      }
      finally
      {
         releaseLock();
      }
   }

   public void setAxisScaleIntersection(short axisId, int index, double intersection, boolean automatic)throws F1Exception
   {
      getLock();

      try
      {
         getAxisScaleObject(axisId, index).setIntersection(intersection, automatic);
      }
      finally
      {
         releaseLock();
      }
   }

   /**
    * Writes setIndexValue on the selected axis; getAxisLengthRatio reads getLevelCount.
    */
   public void setAxisLengthRatio(int ratio)throws F1Exception
   {
      getLock();

      try
      {
         getAxisSelection().setIndexValue(ratio);
      }
      finally
      {
         releaseLock();
      }
   }

   public void setAxisLengthRatio(short axisId, int index, int ratio)throws F1Exception
   {
      getLock();

      try
      {
         getAxisObject(axisId, index).setIndexValue(ratio);
      }
      finally
      {
         releaseLock();
      }
   }

   /**
    * Major unit is written unchecked; its automatic flag has its own setter,
    * setAxisScaleAutoMajorUnit.
    */
   public void setAxisScaleMajorUnit(double unit)throws F1Exception
   {
      getLock();

      try
      {
         getAxisScaleSelection().setMajorUnit(unit);
      }
      finally
      {
         releaseLock();
      }
   }

   public void setAxisScaleMajorUnit(short axisId, int index, double unit)throws F1Exception
   {
      getLock();

      try
      {
         getAxisScaleObject(axisId, index).setMajorUnit(unit);
      }
      finally
      {
         releaseLock();
      }
   }

   public void setAxisScaleMinorUnit(double unit)throws F1Exception
   {
      getLock();

      try
      {
         getAxisScaleSelection().setMinorUnit(unit);
      }
      finally
      {
         releaseLock();
      }
   }

   public void setAxisScaleMinorUnit(short axisId, int index, double unit)throws F1Exception
   {
      getLock();

      try
      {
         getAxisScaleObject(axisId, index).setMinorUnit(unit);
      }
      finally
      {
         releaseLock();
      }
   }

   /**
    * Minimum and maximum are set in one call; the individual values are read with
    * getAxisScaleMinimum and getAxisScaleMaximum.
    */
   public void setAxisScaleValueRange(double min, double max)throws F1Exception
   {
      getLock();

      try
      {
         getAxisScaleSelection().setValueRange(min, max);
      }
      finally
      {
         releaseLock();
      }
   }

   public void setAxisScaleValueRange(short axisId, int index, double min, double max)throws F1Exception
   {
      getLock();

      try
      {
         getAxisScaleObject(axisId, index).setValueRange(min, max);
      }
      finally
      {
         releaseLock();
      }
   }

   /**
    * Writes setHighlighted on the scale; isAxisScaleReversed reads isReversed.
    */
   public void setAxisScaleReversed(boolean reversed)throws F1Exception
   {
      getLock();

      try
      {
         getAxisScaleSelection().setHighlighted(reversed);
      }
      finally
      {
         releaseLock();
      }
   }

   public void setAxisScaleReversed(short axisId, int index, boolean reversed)throws F1Exception
   {
      getLock();

      try
      {
         getAxisScaleObject(axisId, index).setHighlighted(reversed);
      }
      finally
      {
         releaseLock();
      }
   }

   /**
    * Sets the scale's overall automatic flag.
    */
   public void setAxisScaleAutomatic(boolean automatic)throws F1Exception
   {
      getLock();

      try
      {
         getAxisScaleSelection().setAutomatic(automatic);
      }
      finally
      {
         releaseLock();
      }
   }

   public void setAxisScaleAutomatic(short axisId, int index, boolean automatic)throws F1Exception
   {
      getLock();

      try
      {
         getAxisScaleObject(axisId, index).setAutomatic(automatic);
      }
      finally
      {
         releaseLock();
      }
   }

   public void setAxisScaleAutoMajorUnit(boolean auto)throws F1Exception
   {
      getLock();

      try
      {
         getAxisScaleSelection().setAutoMajorUnit(auto);
      }
      finally
      {
         releaseLock();
      }
   }

   public void setAxisScaleAutoMajorUnit(short axisId, int index, boolean auto)throws F1Exception
   {
      getLock();

      try
      {
         getAxisScaleObject(axisId, index).setAutoMajorUnit(auto);
      }
      finally
      {
         releaseLock();
      }
   }

   public void setAxisScaleAutoMaximum(boolean auto)throws F1Exception
   {
      getLock();

      try
      {
         getAxisScaleSelection().setAutoMaximum(auto);
      }
      finally
      {
         releaseLock();
      }
   }

   public void setAxisScaleAutoMaximum(short axisId, int index, boolean auto)throws F1Exception
   {
      getLock();

      try
      {
         getAxisScaleObject(axisId, index).setAutoMaximum(auto);
      }
      finally
      {
         releaseLock();
      }
   }

   public void setAxisScaleAutoMinimum(boolean auto)throws F1Exception
   {
      getLock();

      try
      {
         getAxisScaleSelection().setAutoMinimum(auto);
      }
      finally
      {
         releaseLock();
      }
   }

   public void setAxisScaleAutoMinimum(short axisId, int index, boolean auto)throws F1Exception
   {
      getLock();

      try
      {
         getAxisScaleObject(axisId, index).setAutoMinimum(auto);
      }
      finally
      {
         releaseLock();
      }
   }

   public void setAxisScaleAutoMinorUnit(boolean auto)throws F1Exception
   {
      getLock();

      try
      {
         getAxisScaleSelection().setAutoMinorUnit(auto);
      }
      finally
      {
         releaseLock();
      }
   }

   public void setAxisScaleAutoMinorUnit(short axisId, int index, boolean auto)throws F1Exception
   {
      getLock();

      try
      {
         getAxisScaleObject(axisId, index).setAutoMinorUnit(auto);
      }
      finally
      {
         releaseLock();
      }
   }

   /**
    * Writes the indexed axis' title format.
    */
   public void setAxisTitleFormat(short axisId, int index, Format format)throws F1Exception
   {
      getLock();

      try
      {
         getAxisTitleObject(axisId, index).setFormat(format);
      }
      finally
      {
         releaseLock();
      }
   }

   public void setAxisVisible(boolean visible)throws F1Exception
   {
      getLock();

      try
      {
         getAxisSelection().setVisible(visible);
      }
      finally
      {
         releaseLock();
      }
   }

   public void setAxisVisible(short axisId, int index, boolean visible)throws F1Exception
   {
      getLock();

      try
      {
         getAxisObject(axisId, index).setVisible(visible);
      }
      finally
      {
         releaseLock();
      }
   }

   /**
    * Validates before locking: a value that isValidOffset refuses goes to Obj.throwF1BadArgument
    * before getLock is called, so no lock is held on that path. The other checked setters follow
    * the same pattern.
    */
   public void setBarGapRatio(int ratio)throws F1Exception
   {
      if(!ChartDefaults.isValidOffset(ratio))
         Obj.throwF1BadArgument();

      getLock();

      try
      {
         getPlotObject().setBarGapRatio(ratio);
      }
      finally
      {
         releaseLock();
      }
   }

   /**
    * Checked with isValidDistance.
    */
   public void setBarGapRatioBetweenCategories(int ratio)throws F1Exception
   {
      if(!ChartDefaults.isValidDistance(ratio))
         Obj.throwF1BadArgument();

      getLock();

      try
      {
         getPlotObject().setBarGapRatioBetweenCategories(ratio);
      }
      finally
      {
         releaseLock();
      }
   }

   /**
    * Checked with isValidGapWidth.
    */
   public void setBubbleSize(int size)throws F1Exception
   {
      if(!ChartDefaults.isValidGapWidth(size))
         Obj.throwF1BadArgument();

      getLock();

      try
      {
         getPlotObject().setBubbleSize(size);
      }
      finally
      {
         releaseLock();
      }
   }

   /**
    * The whole-chart format goes straight to the engine.
    */
   public void setChartFormat(Format format)throws F1Exception
   {
      getLock();

      try
      {
         chartEngine.setFormat(format);
      }
      finally
      {
         releaseLock();
      }
   }

   public void setChartTitleFormat(Format format)throws F1Exception
   {
      getLock();

      try
      {
         getChartTitleObject().setFormat(format);
      }
      finally
      {
         releaseLock();
      }
   }

   /**
    * Checked with isValidType, then written with setChartTypeFlag(type, true).
    */
   public void setChartType(short type)throws F1Exception
   {
      if(!ChartDefaults.isValidType(type))
         Obj.throwF1BadArgument();

      getLock();

      try
      {
         chartEngine.setChartTypeFlag(type, true);
      }
      finally
      {
         releaseLock();
      }
   }

   /**
    * Passes the value to the engine's setChartType; getLayoutVersion reads the data source's
    * countItems(true) instead.
    */
   public void setLayoutVersion(int wizardCode)throws F1Exception
   {
      getLock();

      try
      {
         chartEngine.setChartType(wizardCode);
      }
      finally
      {
         releaseLock();
      }
   }

   /**
    * Series-level label format; the three-argument overload targets one point's label.
    */
   public void setDataLabelFormat(int seriesIndex, Format format)throws F1Exception
   {
      getLock();

      try
      {
         getDataLabelObject(seriesIndex).setFormat(format);
      }
      finally
      {
         releaseLock();
      }
   }

   /**
    * Format of one point's label, reached through the data point's getLabelProps.
    */
   public void setDataLabelFormat(int seriesIndex, int pointIndex, Format format)throws F1Exception
   {
      getLock();

      try
      {
         getDataLabelObjectAt(seriesIndex, pointIndex).setFormat(format);
      }
      finally
      {
         releaseLock();
      }
   }

   /**
    * Format of the plot's data-label lines.
    */
   public void setDataLabelLinesFormat(Format format)throws F1Exception
   {
      getLock();

      try
      {
         getPlotObject().getDataLabelLines().setFormat(format);
      }
      finally
      {
         releaseLock();
      }
   }

   /**
    * Visibility of the plot's data-label lines, with no argument to check.
    */
   public void setDataLabelLinesVisible(boolean visible)
   {
      getLock();

      try
      {
         getPlotObject().getDataLabelLines().setVisible(visible);
      }
      finally
      {
         releaseLock();
      }
   }

   /**
    * Text and automatic flag are written to the selected label in one call.
    */
   public void setDataLabelText(String text, boolean auto)throws F1Exception
   {
      getLock();

      try
      {
         getDataLabelSelection().setText(text, auto);
      }
      finally
      {
         releaseLock();
      }
   }

   public void setDataLabelText(int seriesIndex, int pointIndex, String text, boolean auto)throws F1Exception
   {
      getLock();

      try
      {
         getDataLabelObjectAt(seriesIndex, pointIndex).setText(text, auto);
      }
      finally
      {
         releaseLock();
      }
   }

   /**
    * Checked with isValidNullableIndex, then written with setIndex on the selected data point.
    */
   public void setDataPointExplosion(int explosion)throws F1Exception
   {
      if(!ChartDefaults.isValidNullableIndex(explosion))
         Obj.throwF1BadArgument();

      getLock();

      try
      {
         getDataPointSelection().setIndex(explosion);
      }
      finally
      {
         releaseLock();
      }
   }

   /**
    * Same check, then setIndex on the point found by series and point index.
    */
   public void setDataPointExplosion(int seriesIndex, int pointIndex, int explosion)throws F1Exception
   {
      if(!ChartDefaults.isValidNullableIndex(explosion))
         Obj.throwF1BadArgument();

      getLock();

      try
      {
         getDataPointObject(seriesIndex, pointIndex).setIndex(explosion);
      }
      finally
      {
         releaseLock();
      }
   }

   /**
    * Writes with applyFormat; getDataPointFormat reads with toFormat.
    */
   public void setDataPointFormat(int seriesIndex, int pointIndex, Format format)throws F1Exception
   {
      getLock();

      try
      {
         getDataPointObject(seriesIndex, pointIndex).applyFormat(format);
      }
      finally
      {
         releaseLock();
      }
   }

   /**
    * Locks the engine's Group instead of the engine, unlike the other methods here, then hands the
    * source to setLayout; later data-source calls read it back through getLayout.
    */
   public void setDataSource(ChartDataSource source)
   {
      // The group is fetched once and released through the same local, so the release matches the
      // acquire.
      Group group = this.chartEngine.getGroup();
      group.getLock();

      try
      {
         this.chartEngine.setLayout(source);
      }
      finally
      {
         group.releaseLock();
      }
   }

   /**
    * Checked with isValidPercentSize.
    */
   public void setDoughnutPercent(int percent)throws F1Exception
   {
      if(!ChartDefaults.isValidPercentSize(percent))
         Obj.throwF1BadArgument();

      getLock();

      try
      {
         getPlotObject().setDoughnutPercent(percent);
      }
      finally
      {
         releaseLock();
      }
   }

   /**
    * Format of the plot's down bars, written with setFormat.
    */
   public void setDownBarsFormat(Format format)throws F1Exception
   {
      getLock();

      try
      {
         getPlotObject().getDownBars().setFormat(format);
      }
      finally
      {
         releaseLock();
      }
   }

   /**
    * Drop-line format on the plot.
    */
   public void setDropLinesFormat(Format format)throws F1Exception
   {
      getLock();

      try
      {
         getPlotObject().getDropLines().setFormat(format);
      }
      finally
      {
         releaseLock();
      }
   }

   public void setDropLinesVisible(boolean visible)
   {
      getLock();

      try
      {
         getPlotObject().getDropLines().setVisible(visible);
      }
      finally
      {
         releaseLock();
      }
   }

   /**
    * High-low-line format on the plot.
    */
   public void setHighLowLinesFormat(Format format)throws F1Exception
   {
      getLock();

      try
      {
         getPlotObject().getHighLowLines().setFormat(format);
      }
      finally
      {
         releaseLock();
      }
   }

   public void setHighLowLinesVisible(boolean visible)
   {
      getLock();

      try
      {
         getPlotObject().getHighLowLines().setVisible(visible);
      }
      finally
      {
         releaseLock();
      }
   }

   /**
    * Mirrors isInvertNegative. It calls the selected series' setHidden first; if that check throws
    * an F1Exception, it uses the selected data point's setVisible instead. A failure there
    * propagates after finally releases the lock.
    */
   public void setInvertNegative(boolean invert)throws F1Exception
   {
      getLock();

      try
      {
         getSeriesSelection().setHidden(invert);
      }
      catch(F1Exception ignored)
      {
         getDataPointSelection().setVisible(invert);
      }
      finally
      {
         releaseLock();
      }
   }

   /**
    * setHidden on the series found by index.
    */
   public void setInvertNegative(int seriesIndex, boolean invert)throws F1Exception
   {
      getLock();

      try
      {
         getSeriesObject(seriesIndex).setHidden(invert);
      }
      finally
      {
         releaseLock();
      }
   }

   /**
    * The point form writes setVisible, which is what isInvertNegative reads for a point.
    */
   public void setInvertNegative(int seriesIndex, int pointIndex, boolean invert)throws F1Exception
   {
      getLock();

      try
      {
         getDataPointObject(seriesIndex, pointIndex).setVisible(invert);
      }
      finally
      {
         releaseLock();
      }
   }

   /**
    * Legend format goes to the engine's getDataTable object.
    */
   public void setLegendFormat(Format format)throws F1Exception
   {
      getLock();

      try
      {
         getLegendObject().setFormat(format);
      }
      finally
      {
         releaseLock();
      }
   }

   /**
    * Format of the legend item from chartEngine.getSeriesItem.
    */
   public void setLegendItemFormat(int index, Format format)throws F1Exception
   {
      getLock();

      try
      {
         getLegendItemObject(index).setFormat(format);
      }
      finally
      {
         releaseLock();
      }
   }

   /**
    * Checked with isValidFillType, then written as the legend's type.
    */
   public void setLegendPlacement(short placement)throws F1Exception
   {
      if(!ChartDefaults.isValidFillType(placement))
         Obj.throwF1BadArgument();

      getLock();

      try
      {
         getLegendObject().setType(placement);
      }
      finally
      {
         releaseLock();
      }
   }

   /**
    * Legend visibility is the legend's setEnabled.
    */
   public void setLegendVisible(boolean visible)
   {
      getLock();

      try
      {
         getLegendObject().setEnabled(visible);
      }
      finally
      {
         releaseLock();
      }
   }

   public void setAxisScaleLogarithmic(boolean logarithmic)throws F1Exception
   {
      getLock();

      try
      {
         getAxisScaleSelection().setLogarithmic(logarithmic);
      }
      finally
      {
         releaseLock();
      }
   }

   public void setAxisScaleLogarithmic(short axisId, int index, boolean logarithmic)throws F1Exception
   {
      getLock();

      try
      {
         getAxisScaleObject(axisId, index).setLogarithmic(logarithmic);
      }
      finally
      {
         releaseLock();
      }
   }

   public void setAxisScaleMajorDivisions(int divisions)throws F1Exception
   {
      getLock();

      try
      {
         getAxisScaleSelection().setMajorDivisions(divisions);
      }
      finally
      {
         releaseLock();
      }
   }

   public void setAxisScaleMajorDivisions(short axisId, int index, int divisions)throws F1Exception
   {
      getLock();

      try
      {
         getAxisScaleObject(axisId, index).setMajorDivisions(divisions);
      }
      finally
      {
         releaseLock();
      }
   }

   /**
    * Major-grid format of the indexed axis.
    */
   public void setMajorGridFormat(short axisId, int index, Format format)throws F1Exception
   {
      getLock();

      try
      {
         getAxisObject(axisId, index).getMajorGrid().setFormat(format);
      }
      finally
      {
         releaseLock();
      }
   }

   /**
    * Works on the selected axis' major grid.
    */
   public void setMajorGridVisible(boolean visible)throws F1Exception
   {
      getLock();

      try
      {
         getAxisSelection().getMajorGrid().setVisible(visible);
      }
      finally
      {
         releaseLock();
      }
   }

   /**
    * Major-grid visibility on the axis found by id and index.
    */
   public void setMajorGridVisible(short axisId, int index, boolean visible)throws F1Exception
   {
      getLock();

      try
      {
         getAxisObject(axisId, index).getMajorGrid().setVisible(visible);
      }
      finally
      {
         releaseLock();
      }
   }

   /**
    * Length is written to the major-ticks object without a range check here.
    */
   public void setMajorTickLength(int length)throws F1Exception
   {
      getLock();

      try
      {
         getAxisSelection().getMajorTicks().setLength(length);
      }
      finally
      {
         releaseLock();
      }
   }

   public void setMajorTickLength(short axisId, int index, int length)throws F1Exception
   {
      getLock();

      try
      {
         getAxisObject(axisId, index).getMajorTicks().setLength(length);
      }
      finally
      {
         releaseLock();
      }
   }

   public void setMajorTickStyle(short style)throws F1Exception
   {
      getLock();

      try
      {
         getAxisSelection().getMajorTicks().setStyle(style);
      }
      finally
      {
         releaseLock();
      }
   }

   public void setMajorTickStyle(short axisId, int index, short style)throws F1Exception
   {
      getLock();

      try
      {
         getAxisObject(axisId, index).getMajorTicks().setStyle(style);
      }
      finally
      {
         releaseLock();
      }
   }

   public void setAxisScaleMinorDivisions(int divisions)throws F1Exception
   {
      getLock();

      try
      {
         getAxisScaleSelection().setMinorDivisions(divisions);
      }
      finally
      {
         releaseLock();
      }
   }

   public void setAxisScaleMinorDivisions(short axisId, int index, int divisions)throws F1Exception
   {
      getLock();

      try
      {
         getAxisScaleObject(axisId, index).setMinorDivisions(divisions);
      }
      finally
      {
         releaseLock();
      }
   }

   public void setMinorGridFormat(short axisId, int index, Format format)throws F1Exception
   {
      getLock();

      try
      {
         getAxisObject(axisId, index).getMinorGrid().setFormat(format);
      }
      finally
      {
         releaseLock();
      }
   }

   public void setMinorGridVisible(boolean visible)throws F1Exception
   {
      getLock();

      try
      {
         getAxisSelection().getMinorGrid().setVisible(visible);
      }
      finally
      {
         releaseLock();
      }
   }

   public void setMinorGridVisible(short axisId, int index, boolean visible)throws F1Exception
   {
      getLock();

      try
      {
         getAxisObject(axisId, index).getMinorGrid().setVisible(visible);
      }
      finally
      {
         releaseLock();
      }
   }

   public void setMinorTickLength(int length)throws F1Exception
   {
      getLock();

      try
      {
         getAxisSelection().getMinorTicks().setLength(length);
      }
      finally
      {
         releaseLock();
      }
   }

   public void setMinorTickLength(short axisId, int index, int length)throws F1Exception
   {
      getLock();

      try
      {
         getAxisObject(axisId, index).getMinorTicks().setLength(length);
      }
      finally
      {
         releaseLock();
      }
   }

   public void setMinorTickStyle(short style)throws F1Exception
   {
      getLock();

      try
      {
         getAxisSelection().getMinorTicks().setStyle(style);
      }
      finally
      {
         releaseLock();
      }
   }

   public void setMinorTickStyle(short axisId, int index, short style)throws F1Exception
   {
      getLock();

      try
      {
         getAxisObject(axisId, index).getMinorTicks().setStyle(style);
      }
      finally
      {
         releaseLock();
      }
   }

   public void setOpenCloseBarsVisible(boolean visible)
   {
      getLock();

      try
      {
         getPlotObject().setOpenCloseBarsVisible(visible);
      }
      finally
      {
         releaseLock();
      }
   }

   public void setPlotPercent(boolean percent)
   {
      getLock();

      try
      {
         getPlotObject().setPercent(percent);
      }
      finally
      {
         releaseLock();
      }
   }

   public void setPiesWeighted(boolean weighted)
   {
      getLock();

      try
      {
         getPlotObject().setPiesWeighted(weighted);
      }
      finally
      {
         releaseLock();
      }
   }

   /**
    * Checked with isValidLineStyle.
    */
   public void setPlotEmptyValuesType(short type)throws F1Exception
   {
      if(!ChartDefaults.isValidLineStyle(type))
         Obj.throwF1BadArgument();

      getLock();

      try
      {
         getPlotObject().setEmptyValuesType(type);
      }
      finally
      {
         releaseLock();
      }
   }

   public void setPlotFormat(Format format)throws F1Exception
   {
      getLock();

      try
      {
         getPlotObject().setFormat(format);
      }
      finally
      {
         releaseLock();
      }
   }

   /**
    * Margins are written as given, with no range check here.
    */
   public void setPrintBottomMargin(double margin)
   {
      getLock();

      try
      {
         getPrintSettings().setBottomMargin(margin);
      }
      finally
      {
         releaseLock();
      }
   }

   public void setPrintHCenter(boolean center)
   {
      getLock();

      try
      {
         getPrintSettings().setHCenter(center);
      }
      finally
      {
         releaseLock();
      }
   }

   public void setPrintLandscape(boolean landscape)
   {
      getLock();

      try
      {
         getPrintSettings().setLandscape(landscape);
      }
      finally
      {
         releaseLock();
      }
   }

   public void setPrintLeftMargin(double margin)
   {
      getLock();

      try
      {
         getPrintSettings().setLeftMargin(margin);
      }
      finally
      {
         releaseLock();
      }
   }

   public void setPrintNoColor(boolean noColor)
   {
      getLock();

      try
      {
         getPrintSettings().setNoColor(noColor);
      }
      finally
      {
         releaseLock();
      }
   }

   /**
    * Paper size goes to the print settings without a check here.
    */
   public void setPrintPaperSize(short paperSize)throws F1Exception
   {
      getLock();

      try
      {
         getPrintSettings().setPaperSize(paperSize);
      }
      finally
      {
         releaseLock();
      }
   }

   public void setPrintRightMargin(double margin)
   {
      getLock();

      try
      {
         getPrintSettings().setRightMargin(margin);
      }
      finally
      {
         releaseLock();
      }
   }

   /**
    * Checked with isValidZoom.
    */
   public void setPrintScale(int scale)throws F1Exception
   {
      if(!ChartDefaults.isValidZoom(scale))
         Obj.throwF1BadArgument();

      getLock();

      try
      {
         getPrintSettings().setScale(scale);
      }
      finally
      {
         releaseLock();
      }
   }

   /**
    * Checked with isValidCount3, then written with setStyle.
    */
   public void setPrintSize(short size)throws F1Exception
   {
      if(!ChartDefaults.isValidCount3(size))
         Obj.throwF1BadArgument();

      getLock();

      try
      {
         getPrintSettings().setStyle(size);
      }
      finally
      {
         releaseLock();
      }
   }

   public void setPrintTopMargin(double margin)
   {
      getLock();

      try
      {
         getPrintSettings().setTopMargin(margin);
      }
      finally
      {
         releaseLock();
      }
   }

   public void setPrintVCenter(boolean center)
   {
      getLock();

      try
      {
         getPrintSettings().setVCenter(center);
      }
      finally
      {
         releaseLock();
      }
   }

   /**
    * Writes the caller's Selection into the selector with save. A null selection fails inside the
    * try, and finally still releases the lock.
    */
   public void setSelection(Selection selection)throws F1Exception
   {
      getLock();

      try
      {
         selection.save(getSelectionObject());
      }
      finally
      {
         releaseLock();
      }
   }

   /**
    * Any non-empty selection accepts the format through applyFormat.
    */
   public void setSelectionFormat(Format format)throws F1Exception
   {
      getLock();

      try
      {
         getNonEmptySelection().applyFormat(format);
      }
      finally
      {
         releaseLock();
      }
   }

   /**
    * Writes setSelected on the selected series.
    */
   public void setSeriesDrawBarsAsLines(boolean asLines)throws F1Exception
   {
      getLock();

      try
      {
         getSeriesSelection().setSelected(asLines);
      }
      finally
      {
         releaseLock();
      }
   }

   public void setSeriesDrawBarsAsLines(int seriesIndex, boolean asLines)throws F1Exception
   {
      getLock();

      try
      {
         getSeriesObject(seriesIndex).setSelected(asLines);
      }
      finally
      {
         releaseLock();
      }
   }

   /**
    * Checked with isValidSpacing, then written as the plot-wide explosion.
    */
   public void setExplosion(int percent)throws F1Exception
   {
      if(!ChartDefaults.isValidSpacing(percent))
         Obj.throwF1BadArgument();

      getLock();

      try
      {
         getPlotObject().setExplosion(percent);
      }
      finally
      {
         releaseLock();
      }
   }

   public void setSeriesFormat(int seriesIndex, Format format)throws F1Exception
   {
      getLock();

      try
      {
         getSeriesObject(seriesIndex).setFormat(format);
      }
      finally
      {
         releaseLock();
      }
   }

   public void setSeriesLinesFormat(Format format)throws F1Exception
   {
      getLock();

      try
      {
         getPlotObject().getSeriesLines().setFormat(format);
      }
      finally
      {
         releaseLock();
      }
   }

   public void setSeriesLinesVisible(boolean visible)
   {
      getLock();

      try
      {
         getPlotObject().getSeriesLines().setVisible(visible);
      }
      finally
      {
         releaseLock();
      }
   }

   public void setSeriesDisplayOrder(int order)throws F1Exception
   {
      getLock();

      try
      {
         getSeriesSelection().setPosition(order);
      }
      finally
      {
         releaseLock();
      }
   }

   public void setSeriesDisplayOrder(int seriesIndex, int order)throws F1Exception
   {
      getLock();

      try
      {
         getSeriesObject(seriesIndex).setPosition(order);
      }
      finally
      {
         releaseLock();
      }
   }

   /**
    * Unlike the setters checked before locking, this check needs the series object, so it runs
    * inside the lock. The selected series' isKindAllowed decides whether the type is accepted
    * before setSeriesType.
    */
   public void setSeriesType(short type)throws F1Exception
   {
      getLock();

      try
      {
         ChartSeriesSpec seriesSpec = getSeriesSelection();
         // A refused type goes to Obj.throwF1BadArgument while the lock is held; the finally block
         // still releases it.
         if(!seriesSpec.isKindAllowed(type))
            Obj.throwF1BadArgument();

         seriesSpec.setSeriesType(type);
      }
      finally
      {
         releaseLock();
      }
   }

   /**
    * Same per-series check, with the series found by index.
    */
   public void setSeriesType(int seriesIndex, short type)throws F1Exception
   {
      getLock();

      try
      {
         ChartSeriesSpec seriesSpec = getSeriesObject(seriesIndex);
         if(!seriesSpec.isKindAllowed(type))
            Obj.throwF1BadArgument();

         seriesSpec.setSeriesType(type);
      }
      finally
      {
         releaseLock();
      }
   }

   /**
    * The y-axis index is written without a check here.
    */
   public void setSeriesYAxisIndex(int index)throws F1Exception
   {
      getLock();

      try
      {
         getSeriesSelection().setYAxisIndex(index);
      }
      finally
      {
         releaseLock();
      }
   }

   public void setSeriesYAxisIndex(int seriesIndex, int index)throws F1Exception
   {
      getLock();

      try
      {
         getSeriesObject(seriesIndex).setYAxisIndex(index);
      }
      finally
      {
         releaseLock();
      }
   }

   public void setPlotStacked(boolean stacked)
   {
      getLock();

      try
      {
         getPlotObject().setStacked(stacked);
      }
      finally
      {
         releaseLock();
      }
   }

   /**
    * Checked with isValidDegrees.
    */
   public void setStartAngle(int angle)throws F1Exception
   {
      if(!ChartDefaults.isValidDegrees(angle))
         Obj.throwF1BadArgument();

      getLock();

      try
      {
         getPlotObject().setStartAngle(angle);
      }
      finally
      {
         releaseLock();
      }
   }

   public void setAxisScaleTickFrequency(int frequency)throws F1Exception
   {
      getLock();

      try
      {
         getAxisScaleSelection().setTickFrequency(frequency);
      }
      finally
      {
         releaseLock();
      }
   }

   public void setAxisScaleTickFrequency(short axisId, int index, int frequency)throws F1Exception
   {
      getLock();

      try
      {
         getAxisScaleObject(axisId, index).setTickFrequency(frequency);
      }
      finally
      {
         releaseLock();
      }
   }

   public void setAxisScaleTickLabelFrequency(int frequency)throws F1Exception
   {
      getLock();

      try
      {
         getAxisScaleSelection().setTickLabelFrequency(frequency);
      }
      finally
      {
         releaseLock();
      }
   }

   public void setAxisScaleTickLabelFrequency(short axisId, int index, int frequency)throws F1Exception
   {
      getLock();

      try
      {
         getAxisScaleObject(axisId, index).setTickLabelFrequency(frequency);
      }
      finally
      {
         releaseLock();
      }
   }

   /**
    * Writes setKindCode on the selected axis, while getAxisScaleType reads the scale's
    * getScaleType.
    */
   public void setAxisScaleType(short type)throws F1Exception
   {
      getLock();

      try
      {
         getAxisSelection().setKindCode(type);
      }
      finally
      {
         releaseLock();
      }
   }

   public void setAxisScaleType(short axisId, int index, short type)throws F1Exception
   {
      getLock();

      try
      {
         getAxisObject(axisId, index).setKindCode(type);
      }
      finally
      {
         releaseLock();
      }
   }

   /**
    * Writes the label position on the major ticks, where getTickLabelPosition reads it.
    */
   public void setTickLabelPosition(short position)throws F1Exception
   {
      getLock();

      try
      {
         getAxisSelection().getMajorTicks().setLabelPosition(position);
      }
      finally
      {
         releaseLock();
      }
   }

   public void setTickLabelPosition(short axisId, int index, short position)throws F1Exception
   {
      getLock();

      try
      {
         getAxisObject(axisId, index).getMajorTicks().setLabelPosition(position);
      }
      finally
      {
         releaseLock();
      }
   }

   /**
    * Equation display flag on the selected trend line; the R-squared flag below has the same form.
    */
   public void setTrendLineEquationShown(boolean shown)throws F1Exception
   {
      getLock();

      try
      {
         getTrendLineSelection().setDisplayEquation(shown);
      }
      finally
      {
         releaseLock();
      }
   }

   public void setTrendLineRSquaredShown(boolean shown)throws F1Exception
   {
      getLock();

      try
      {
         getTrendLineSelection().setDisplayRSquared(shown);
      }
      finally
      {
         releaseLock();
      }
   }

   /**
    * Forecast values go to the selected trend line, and each has an indexed overload.
    */
   public void setTrendLineForecastBackward(double forecast)throws F1Exception
   {
      getLock();

      try
      {
         getTrendLineSelection().setForecastBackward(forecast);
      }
      finally
      {
         releaseLock();
      }
   }

   public void setTrendLineForecastBackward(int seriesIndex, int trendLineIndex, double forecast)throws F1Exception
   {
      getLock();

      try
      {
         getTrendLineObject(seriesIndex, trendLineIndex).setForecastBackward(forecast);
      }
      finally
      {
         releaseLock();
      }
   }

   public void setTrendLineForecastForward(double forecast)throws F1Exception
   {
      getLock();

      try
      {
         getTrendLineSelection().setForecastForward(forecast);
      }
      finally
      {
         releaseLock();
      }
   }

   public void setTrendLineForecastForward(int seriesIndex, int trendLineIndex, double forecast)throws F1Exception
   {
      getLock();

      try
      {
         getTrendLineObject(seriesIndex, trendLineIndex).setForecastForward(forecast);
      }
      finally
      {
         releaseLock();
      }
   }

   public void setTrendLineFormat(int seriesIndex, int trendLineIndex, Format format)throws F1Exception
   {
      getLock();

      try
      {
         getTrendLineObject(seriesIndex, trendLineIndex).setFormat(format);
      }
      finally
      {
         releaseLock();
      }
   }

   /**
    * Order is written without a range check here.
    */
   public void setTrendLineOrder(int order)throws F1Exception
   {
      getLock();

      try
      {
         getTrendLineSelection().setOrder(order);
      }
      finally
      {
         releaseLock();
      }
   }

   public void setTrendLineOrder(int seriesIndex, int trendLineIndex, int order)throws F1Exception
   {
      getLock();

      try
      {
         getTrendLineObject(seriesIndex, trendLineIndex).setOrder(order);
      }
      finally
      {
         releaseLock();
      }
   }

   public void setTrendLinePeriod(int period)throws F1Exception
   {
      getLock();

      try
      {
         getTrendLineSelection().setPeriod(period);
      }
      finally
      {
         releaseLock();
      }
   }

   public void setTrendLinePeriod(int seriesIndex, int trendLineIndex, int period)throws F1Exception
   {
      getLock();

      try
      {
         getTrendLineObject(seriesIndex, trendLineIndex).setPeriod(period);
      }
      finally
      {
         releaseLock();
      }
   }

   /**
    * The intercept and its automatic flag are written together.
    */
   public void setTrendLineIntercept(double intercept, boolean auto)throws F1Exception
   {
      getLock();

      try
      {
         getTrendLineSelection().setIntercept(intercept, auto);
      }
      finally
      {
         releaseLock();
      }
   }

   public void setTrendLineIntercept(int seriesIndex, int trendLineIndex, double intercept, boolean auto)throws F1Exception
   {
      getLock();

      try
      {
         getTrendLineObject(seriesIndex, trendLineIndex).setIntercept(intercept, auto);
      }
      finally
      {
         releaseLock();
      }
   }

   /**
    * Text and automatic flag are written together.
    */
   public void setTrendLineText(String text, boolean auto)throws F1Exception
   {
      getLock();

      try
      {
         getTrendLineSelection().setText(text, auto);
      }
      finally
      {
         releaseLock();
      }
   }

   public void setTrendLineText(int seriesIndex, int trendLineIndex, String text, boolean auto)throws F1Exception
   {
      getLock();

      try
      {
         getTrendLineObject(seriesIndex, trendLineIndex).setText(text, auto);
      }
      finally
      {
         releaseLock();
      }
   }

   public void setTrendLineType(short type)throws F1Exception
   {
      getLock();

      try
      {
         getTrendLineSelection().setType(type);
      }
      finally
      {
         releaseLock();
      }
   }

   public void setTrendLineType(int seriesIndex, int trendLineIndex, short type)throws F1Exception
   {
      getLock();

      try
      {
         getTrendLineObject(seriesIndex, trendLineIndex).setType(type);
      }
      finally
      {
         releaseLock();
      }
   }

   public void setUpBarsFormat(Format format)throws F1Exception
   {
      getLock();

      try
      {
         getPlotObject().getUpBars().setFormat(format);
      }
      finally
      {
         releaseLock();
      }
   }

   /**
    * Checked with isValidPercentage, then setYAxisCount(count, true) on the plot.
    */
   public void setYAxisCount(int count)throws F1Exception
   {
      if(!ChartDefaults.isValidPercentage(count))
         Obj.throwF1BadArgument();

      getLock();

      try
      {
         getPlotObject().setYAxisCount(count, true);
      }
      finally
      {
         releaseLock();
      }
   }

   public void setVarySeriesColors(boolean vary)
   {
      getLock();

      try
      {
         getPlotObject().setVarySeriesColors(vary);
      }
      finally
      {
         releaseLock();
      }
   }

   /**
    * Calls the plot's unexplode.
    */
   public void unexplode()
   {
      getLock();

      try
      {
         getPlotObject().unexplode();
      }
      finally
      {
         releaseLock();
      }
   }

   /**
    * Each capability query from here on returns one engine predicate read under the lock; this one
    * returns isFalse.
    */
   public boolean isExplodeLocked()
   {
      getLock();

      boolean result = false;
      try
      {
         result = chartEngine.isFalse();
      }
      finally
      {
         releaseLock();
      }

      return result;
   }

   /**
    * Returns the engine's isEditable; supportsLogScale reuses this method.
    */
   public boolean hasAxes()
   {
      getLock();

      boolean result = false;
      try
      {
         result = chartEngine.isEditable();
      }
      finally
      {
         releaseLock();
      }

      return result;
   }

   /**
    * Returns the engine's hasSeriesOfType.
    */
   public boolean hasBarOptions()
   {
      getLock();

      boolean result = false;
      try
      {
         result = chartEngine.hasSeriesOfType();
      }
      finally
      {
         releaseLock();
      }

      return result;
   }

   /**
    * Returns the engine's canEditSeries.
    */
   public boolean hasDataOptions()
   {
      getLock();

      boolean result = false;
      try
      {
         result = chartEngine.canEditSeries();
      }
      finally
      {
         releaseLock();
      }

      return result;
   }

   /**
    * Returns the engine's isPlotOnly.
    */
   public boolean supportsSeriesLines()
   {
      getLock();

      boolean result = false;
      try
      {
         result = chartEngine.isPlotOnly();
      }
      finally
      {
         releaseLock();
      }

      return result;
   }

   /**
    * Returns the engine's isDisplayable.
    */
   public boolean supportsStacking()
   {
      getLock();

      boolean result = false;
      try
      {
         result = chartEngine.isDisplayable();
      }
      finally
      {
         releaseLock();
      }

      return result;
   }

   /**
    * Returns the engine's isSingleSeriesType.
    */
   public boolean hasLineOptions()
   {
      getLock();

      boolean result = false;
      try
      {
         result = chartEngine.isSingleSeriesType();
      }
      finally
      {
         releaseLock();
      }

      return result;
   }

   /**
    * Returns the engine's isEditableFormat.
    */
   public boolean canCrossBetween()
   {
      getLock();

      boolean result = false;
      try
      {
         result = chartEngine.isEditableFormat();
      }
      finally
      {
         releaseLock();
      }

      return result;
   }

   /**
    * Returns the engine's canEditFormat.
    */
   public boolean supportsTrendLines()
   {
      getLock();

      boolean result = false;
      try
      {
         result = chartEngine.canEditFormat();
      }
      finally
      {
         releaseLock();
      }

      return result;
   }

   /**
    * Returns the engine's isSingleSeries.
    */
   public boolean supportsVaryColors()
   {
      getLock();

      boolean result = false;
      try
      {
         result = chartEngine.isSingleSeries();
      }
      finally
      {
         releaseLock();
      }

      return result;
   }

   /** A logarithmic scale needs a value axis, so only charts with axes offer it. */
   public boolean supportsLogScale()
   {
      // Takes no lock itself because hasAxes takes and releases it.
      return hasAxes();
   }

   /**
    * Returns the engine's isType9.
    */
   public boolean hasBubbleSizes()
   {
      getLock();

      boolean result = false;
      try
      {
         result = chartEngine.isType9();
      }
      finally
      {
         releaseLock();
      }

      return result;
   }

   /**
    * Lets through every selection kind except eSelectionNone; refresh and the selection-format
    * methods use it.
    */
   private ChartSelector getNonEmptySelection()throws F1Exception
   {
      ChartSelector selection = getSelectionObject();
      if(selection.getTargetKind() == eSelectionNone)
         Obj.throwF1InvalidSelection();

      return selection;
   }

   /**
    * The kind is tested against eSelectionAxis before the cast to AxisObject; the axis-scale
    * helper builds on this.
    */
   private AxisObject getAxisSelection()throws F1Exception
   {
      ChartSelector selection = getSelectionObject();
      if(selection.getTargetKind() != eSelectionAxis)
         Obj.throwF1InvalidSelection();

      return (AxisObject)selection.getTargetObject();
   }

   /**
    * Accepts two kinds, point label and series point label, and casts either to DataLabelProps.
    */
   private DataLabelProps getDataLabelSelection()throws F1Exception
   {
      ChartSelector selection = getSelectionObject();
      short kind = selection.getTargetKind();
      if(kind != eSelectionDataPointLabel && kind != eSelectionSeriesDataPointLabel)
         Obj.throwF1InvalidSelection();

      return (DataLabelProps)selection.getTargetObject();
   }

   /**
    * A data-point selection is cast to SeriesInterface, the same type getDataPointObject returns
    * for indexed access.
    */
   private SeriesInterface getDataPointSelection()throws F1Exception
   {
      ChartSelector selection = getSelectionObject();
      if(selection.getTargetKind() != eSelectionDataPoint)
         Obj.throwF1InvalidSelection();

      return (SeriesInterface)selection.getTargetObject();
   }

   /**
    * A legend-item selection is cast to PointInterface, the type chartEngine.getSeriesItem
    * returns.
    */
   private PointInterface getLegendItemSelection()throws F1Exception
   {
      ChartSelector selection = getSelectionObject();
      if(selection.getTargetKind() != eSelectionLegendItem)
         Obj.throwF1InvalidSelection();

      return (PointInterface)selection.getTargetObject();
   }

   /**
    * Has no check of its own; getAxisSelection does the check, so every no-argument axis-scale
    * call needs an axis selected.
    */
   private AxisScaleObject getAxisScaleSelection()throws F1Exception
   {
      return getAxisSelection().getScale();
   }

   /**
    * A series selection is cast to ChartSeriesSpec, the type getSeriesRef returns, so selected and
    * indexed series share one set of calls.
    */
   private ChartSeriesSpec getSeriesSelection()throws F1Exception
   {
      ChartSelector selection = getSelectionObject();
      if(selection.getTargetKind() != eSelectionSeries)
         Obj.throwF1InvalidSelection();

      return (ChartSeriesSpec)selection.getTargetObject();
   }

   /**
    * A trend-line selection is cast to LabelSpec, the type chartEngine.getTrendLine returns.
    */
   private LabelSpec getTrendLineSelection()throws F1Exception
   {
      ChartSelector selection = getSelectionObject();
      if(selection.getTargetKind() != eSelectionTrendLine)
         Obj.throwF1InvalidSelection();

      return (LabelSpec)selection.getTargetObject();
   }

   /**
    * Indexed axis lookup, which the axis-title and axis-scale helpers build on.
    */
   private AxisObject getAxisObject(short axisId, int index)throws F1Exception
   {
      return chartEngine.getObject(axisId, index);
   }

   private ChartTextObject getAxisTitleObject(short axisId, int index)throws F1Exception
   {
      return getAxisObject(axisId, index).getTitle();
   }

   private DataLabelProps getDataLabelObject(int seriesIndex)throws F1Exception
   {
      return getSeriesObject(seriesIndex).getDataLabel();
   }

   private DataLabelProps getDataLabelObjectAt(int seriesIndex, int pointIndex)throws F1Exception
   {
      return getDataPointObject(seriesIndex, pointIndex).getLabelProps();
   }

   /**
    * Data point by series and point index through the engine.
    */
   private SeriesInterface getDataPointObject(int seriesIndex, int pointIndex)throws F1Exception
   {
      return chartEngine.getDataPoint(seriesIndex, pointIndex);
   }

   /**
    * The engine's getLayout object serves as the data source for every data-source method.
    */
   private ChartDataSource getDataSourceInternal()
   {
      return chartEngine.getLayout();
   }

   /**
    * The legend is the engine's getDataTable.
    */
   private SeriesView getLegendObject()
   {
      return chartEngine.getDataTable();
   }

   private PointInterface getLegendItemObject(int index)throws F1Exception
   {
      return chartEngine.getSeriesItem(index);
   }

   /**
    * The plot is the engine's getSeriesContainer.
    */
   private ChartSource getPlotObject()
   {
      return chartEngine.getSeriesContainer();
   }

   /**
    * Print settings are the engine's getFormatCache.
    */
   private ChartStyle getPrintSettings()
   {
      return chartEngine.getFormatCache();
   }

   private AxisScaleObject getAxisScaleObject(short axisId, int index)throws F1Exception
   {
      return getAxisObject(axisId, index).getScale();
   }

   /**
    * Goes through getLayoutEngine, so the first selection-based call creates the host if needed.
    */
   private ChartSelector getSelectionObject()
   {
      return getLayoutEngine().getSelector();
   }

   private ChartSeriesSpec getSeriesObject(int seriesIndex)throws F1Exception
   {
      return chartEngine.getSeriesRef(seriesIndex);
   }

   private ChartSeriesSpec getSeriesByName(String name)throws F1Exception
   {
      return chartEngine.getSeriesByName(name);
   }

   /**
    * The chart title object is the engine's getAxesModel.
    */
   private ChartTextObject getChartTitleObject()
   {
      return chartEngine.getAxesModel();
   }

   private LabelSpec getTrendLineObject(int seriesIndex, int trendLineIndex)throws F1Exception
   {
      return chartEngine.getTrendLine(seriesIndex, trendLineIndex);
   }

   /**
    * Only getDataPointCount() calls this, and it does so before its selection check.
    */
   private void refreshDataCache()
   {
      chartEngine.refresh();
   }
}
