package com.f1j.spreadsheet;

import com.f1j.chart.ChartAxis;
import com.f1j.chart.ChartAxisData;
import com.f1j.chart.ChartContainer;
import com.f1j.chart.ChartDataSource;
import com.f1j.chart.ChartEvent;
import com.f1j.chart.ChartHost;
import com.f1j.chart.ChartListener;
import com.f1j.chart.ChartListenerAdapter;
import com.f1j.chart.ChartModel;
import com.f1j.chart.ChartModel2;
import com.f1j.chart.ChartModelImpl;
import com.f1j.chart.ChartModelImpl2;
import com.f1j.chart.ChartRenderer;
import com.f1j.chart.ChartSelector;
import com.f1j.chart.LockingPainter;
import com.f1j.data.DataRange;
import com.f1j.mvc.Adapter;
import com.f1j.mvc.MouseInteraction;
import com.f1j.paint.Bounds;
import com.f1j.paint.BoundsRect;
import com.f1j.paint.Brush;
import com.f1j.paint.ClipHelper;
import com.f1j.paint.PenStyle;
import com.f1j.paint.DrawContext;
import com.f1j.paint.Font2;
import com.f1j.paint.Palette;
import com.f1j.paint.Pen;
import com.f1j.paint.TextFormat;
import com.f1j.ss.report.ReportDataRange;
import com.f1j.ui.ChartControl;
import com.f1j.ui.LightWeightComponent;
import com.calnodor.util.Array;
import com.calnodor.util.BasicLocaleInfo;
import com.calnodor.util.Cell;
import com.calnodor.util.CopyInfo;
import com.calnodor.util.F1Exception;
import com.calnodor.util.FormatSpec;
import com.calnodor.util.Group;
import com.calnodor.util.Obj;
import com.calnodor.util.ParseConstants;
import com.calnodor.util.StringParser;
import com.calnodor.util.TextBuffer;

import java.io.IOException;

public class GRChart extends GRRectangleBase implements ChartDataSource, com.f1j.chart.Constants, ParseConstants
{
	BookImpl bookMain;
	BookImpl bookLocal;

	boolean wizardPending;
	boolean dirty;
	boolean seriesInRows;
	boolean suspended;

	ChartModelImpl chartView;
	ChartModel chartModel;
	CopyContext copyContext;
	ChartListenerAdapter chartListener;

	SeriesSlot categoryRef = new SeriesSlot();
	SeriesSlot titleRef = new SeriesSlot();
	SeriesSlot xAxisRef = new SeriesSlot();
	SeriesSlot yAxisRef = new SeriesSlot();
	Array seriesValueRefs = new Array();
	Array seriesList = new Array();

	TextBuffer tempRanges = new TextBuffer();

	ReportChartBinding reportBinding;

	/** The range the chart stream names as the chart's data, and its flag bit. */
	SeriesSlot dataRange = new SeriesSlot();
	boolean rangeFlag;

	/** Set when the chart plots only the visible cells of its ranges. */
	boolean plotVisibleOnly;

	/** The frame bounds read from the chart stream, if it had any. */
	BoundsRecord frameBounds;

	BoundsRecord createBounds()
	{
		frameBounds = new BoundsRecord();
		return frameBounds;
	}
	
	/**
	 * Adds a series to an existing chart.
	 * 
	 * @throws F1Exception - if chart is full
	 **/
	public void addSeries() throws F1Exception
	{
		// A chart holds at most 255 series.
		if (getSize2() >= 255)
			Obj.throwF1General();
		lock();
		try
		{
			seriesList.add(createSeriesArray());
			// shrink trims spare capacity after the growth.
			seriesList.shrink();
			markChanged();
		}
		finally
		{
			unlock();
		}
	}
	
	/**
	 * Returns the title formula for a chart axis, or its text if it has no formula.
	 * 
	 * @param eAxis Axis index
	 * @param iGroup Group index
	 * @return Title formula or text
	 * @throws F1Exception if the axis or group is invalid
	 **/
	public String getAxisTitle(short eAxis, int iGroup) throws F1Exception
	{
		lock();
		try
		{
			return getSlot(eAxis, iGroup).getText(false);
		}
		finally
		{
			unlock();
		}
	}
	
	/**
	 * Returns the localized title formula for a chart axis, or its text if it has no formula.
	 * 
	 * @param eAxis Axis index
	 * @param iGroup Group index
	 * @return Localized title formula or text
	 * @throws F1Exception if the axis or group is invalid
	 **/
	public String getAxisTitleLocal(short eAxis, int iGroup) throws F1Exception
	{
		lock();
		try
		{
			return getSlot(eAxis, iGroup).getText(true);
		}
		finally
		{
			unlock();
		}
	}

	/**
	 * Returns formula for the Category axis of a chart.
	 * 
	 * @return Cell Reference i.e. "Sheet1!$B$1", or null
	 * @throws F1Exception if the chart has no categories
	 */
	public String getCategoryFormula() throws F1Exception
	{
		lock();
		try
		{
			checkCategoryAllowed();
			return getSize2() > 0 ? getFirstSeries().getSlotAt(2).getFormulaString(false) : null;
		}
		finally
		{
			unlock();
		}
	}

	/**
	 * Returns localized text of formula for the Category axis of a chart.
	 * 
	 * @return Localized cell reference, or null
	 * @throws F1Exception if the chart has no categories
	 */
	public String getCategoryFormulaLocal() throws F1Exception
	{
		lock();
		try
		{
			checkCategoryAllowed();
			return getSize2() > 0 ? getFirstSeries().getSlotAt(2).getFormulaString(true) : null;
		}
		finally
		{
			unlock();
		}
	}
	
	/**
	 * Returns a ChartModel representing this chart, creating it on first use.
	 * 
	 * @return the chart model
	 **/
	public ChartModel getChartModel()
	{
		if (chartModel == null)
		{
			chartModel = new ChartModelImpl2(chartView);
		}
		return chartModel;
	}
	
	/** Returns the chart's own model, the one it draws from. */
	public ChartModel2 getModel()
	{
		return chartView;
	}

	/**
	 * Returns the type of chart.
	 *
	 * @return Chart type.
	 */
	public short getChartType()
	{
		return getChartModel().getChartType();
	}
	
	/**
	 * Returns the range used to generate this chart.
	 * 
	 * @return Range i.e. "Sheet1!$A$1:$B$3", or null if the series do not form one range
	 */
	public String getLinkRange()
	{
		lock();
		try
		{
			return getLinkRangeText(false);
		}
		finally
		{
			unlock();
		}
	}
	
	/**
	 * Returns the localized range used to generate this chart.
	 * 
	 * @return Localized range, or null if the series do not form one range
	 */
	public String getLinkRangeLocal()
	{
		lock();
		try
		{
			return getLinkRangeText(true);
		}
		finally
		{
			unlock();
		}
	}

	/**
	 * Returns the name of the data series.
	 *
	 * @param iSeries 0-based series number
	 * @return series name
	 * @throws F1Exception if the series number is invalid
	 */
	public String getSeriesName(int iSeries) throws F1Exception
	{
		lock();
		try
		{
			return getSeriesChecked(iSeries).getName(iSeries, false);
		}
		finally
		{
			unlock();
		}
	}

	/**
	 * Returns the localized name of the data series.
	 * 
	 * @param iSeries 0-based series number
	 * @return Localized series name
	 * @throws F1Exception if the series number is invalid
	 */
	public String getSeriesNameLocal(int iSeries) throws F1Exception
	{
		lock();
		try
		{
			return getSeriesChecked(iSeries).getName(iSeries, true);
		}
		finally
		{
			unlock();
		}
	}

	/**
	 * Returns the title formula of the chart, or its text if it has no formula.
	 * 
	 * @return title formula or text
	 */
	public String getTitle()
	{
		lock();
		try
		{
			return titleRef.getText(false);
		}
		finally
		{
			unlock();
		}
	}

	/**
	 * Returns the localized title formula of the chart, or its text if it has no formula.
	 * 
	 * @return title formula or text
	 */
	public String getTitleLocal()
	{
		lock();
		try
		{
			return titleRef.getText(true);
		}
		finally
		{
			unlock();
		}
	}

	/**
	 * Returns formula of the x-value range for a data series.
	 * 
	 * @param iSeries 0-based series number
	 * @return formula string, or null
	 * @throws F1Exception if the chart has no x values or the series does not exist.
	 */
	public String getSeriesXValueFormula(int iSeries) throws F1Exception
	{
		lock();
		try
		{
			checkXAllowed();
			return getSeriesChecked(iSeries).getSlotAt(2).getFormulaString(false);
		}
		finally
		{
			unlock();
		}
	}

	/**
	 * Returns localized formula of the x-value range for a data series.
	 * 
	 * @param iSeries 0-based series number
	 * @return localized formula string, or null
	 * @throws F1Exception if the chart has no x values or the series does not exist.
	 */
	public String getSeriesXValueFormulaLocal(int iSeries) throws F1Exception
	{
		lock();
		try
		{
			checkXAllowed();
			return getSeriesChecked(iSeries).getSlotAt(2).getFormulaString(true);
		}
		finally
		{
			unlock();
		}
	}

	/**
	 * Returns formula of the y-value range for a data series.
	 * 
	 * @param iSeries 0-based series number
	 * @return formula string, or null
	 * @throws F1Exception if the series does not exist.
	 */
	public String getSeriesYValueFormula(int iSeries) throws F1Exception
	{
		lock();
		try
		{
			return getSeriesChecked(iSeries).getSlotAt(1).getFormulaString(false);
		}
		finally
		{
			unlock();
		}
	}

	/**
	 * Returns localized formula of the y-value range for a data series.
	 * 
	 * @param iSeries 0-based series number
	 * @return localized formula string, or null
	 * @throws F1Exception if the series does not exist.
	 */
	public String getSeriesYValueFormulaLocal(int iSeries) throws F1Exception
	{
		lock();
		try
		{
			return getSeriesChecked(iSeries).getSlotAt(1).getFormulaString(true);
		}
		finally
		{
			unlock();
		}
	}

	/**
	 * Returns formula of the size value range for a data series.
	 * 
	 * @param iSeries 0-based series number
	 * @return formula string, or null
	 * @throws F1Exception if the chart has no sizes or the series does not exist.
	 */
	public String getSeriesSizeValueFormula(int iSeries) throws F1Exception
	{
		lock();
		try
		{
			checkSizeAllowed();
			return getSeriesChecked(iSeries).getSlotAt(3).getFormulaString(false);
		}
		finally
		{
			unlock();
		}
	}

	/**
	 * Returns localized formula of the size value range for a data series.
	 * 
	 * @param iSeries 0-based series number
	 * @return formula string, or null
	 * @throws F1Exception if the chart has no sizes or the series does not exist.
	 */
	public String getSeriesSizeValueFormulaLocal(int iSeries) throws F1Exception
	{
		lock();
		try
		{
			checkSizeAllowed();
			return getSeriesChecked(iSeries).getSlotAt(3).getFormulaString(true);
		}
		finally
		{
			unlock();
		}
	}

	/**
	 * Returns whether the chart is linked through a single link formula.
	 *
	 * @return true if the chart has a link formula.
	 */
	public boolean isFormulaBacked()
	{
		lock();
		try
		{
			return hasLinkFormula();
		}
		finally
		{
			unlock();
		}
	}

	/**
	 * Are the series data stored as rows?  Or columns?
	 *
	 * @return true if series is stored as rows; false if they're in columns.
	 */
	public boolean isSeriesInRows()
	{
		lock();
		try
		{
			return seriesInRows;
		}
		finally
		{
			unlock();
		}
	}

	/**
	 * Remove a series from the chart.
	 *
	 * @param iSeries 0-based series number to be removed.
	 * @throws F1Exception
	 */
	public void removeSeries(int iSeries) throws F1Exception
	{
		// The index is checked before the size test, so an empty chart is reported as a bad
		// argument.
		checkSeriesIndex(iSeries);
		if (getSize2() < 1)
		{
			Obj.throwF1General();
		}
		lock();
		try
		{
			int size = getSize2();
			for (int i = 0; i < size; i++)
			{
				SeriesArray pArr = getSeries(i);
				// Default names depend on the position, so let them be rebuilt
				if (pArr.hasDefaultName(i))
				{
					pArr.getValueAt(0).clear();
				}
			}
			seriesList.delete(iSeries, 1);
			seriesList.shrink();
			// The plot drops its series entry too, so series indexes stay aligned between the list
			// and the plot.
			chartView.series.removeSeries(iSeries);
			markChanged();
		}
		finally
		{
			unlock();
		}
	}

	/**
	 * Sets a title for an axis.
	 * 
	 * @param eAxis Axis index
	 * @param iGroup Group index
	 * @param szTitle Title formula or text.
	 * @throws F1Exception if invalid string
	 */
	public void setAxisTitle(short eAxis, int iGroup, String szTitle) throws F1Exception
	{
		lock();
		try
		{
			SeriesSlot rRef = getSlot(eAxis, iGroup);
			markSlotDirty(eAxis, iGroup);
			rRef.setReferenceOrText(szTitle, false);
			markChanged();
		}
		finally
		{
			unlock();
		}
	}

	/**
	 * Sets a localized title for an axis.
	 * 
	 * @param eAxis Axis index.
	 * @param iGroup Group index.
	 * @param szTitle Localized title formula or text.
	 * @throws F1Exception if invalid formula
	 */
	public void setAxisTitleLocal(short eAxis, int iGroup, String szTitle) throws F1Exception
	{
		lock();
		try
		{
			SeriesSlot rRef = getSlot(eAxis, iGroup);
			markSlotDirty(eAxis, iGroup);
			rRef.setReferenceOrText(szTitle, true);
			markChanged();
		}
		finally
		{
			unlock();
		}
	}

	/**
	 * Sets the category range for a chart.
	 *
	 * @param szReference String Cell references i.e. "=Sheet1!$B$1"
	 * @throws F1Exception
	 */
	public void setCategoryFormula(String szReference) throws F1Exception
	{
		lock();
		try
		{
			checkCategoryAllowed();
			getFirstSeries().getSlotAt(2).setReference(szReference, false, true, true, true);
			shareCategories();
			markChanged();
		}
		finally
		{
			unlock();
		}
	}

	/**
	 * Sets the localized category range for a chart.
	 *
	 * @param szReference localized cell reference string
	 * @throws F1Exception
	 */
	public void setCategoryFormulaLocal(String szReference) throws F1Exception
	{
		lock();
		try
		{
			checkCategoryAllowed();
			getFirstSeries().getSlotAt(2).setReference(szReference, true, true, true, true);
			shareCategories();
			markChanged();
		}
		finally
		{
			unlock();
		}
	}

	/**
	 * Sets the type of chart.
	 *
	 * @param nType Chart type.
	 * @throws F1Exception
	 */
	public void setChartType(short nType) throws F1Exception
	{
		getChartModel().setChartType(nType);
	}

	/**
	 * Sets a chart range by using a string.
	 *
	 * @param szRange String Desired range i.e. "Sheet1!$A$1:$B$3"
	 * @param lBySeries boolean Are the series stored as rows or columns? True = rows,
	 *            false = columns.
	 * @throws F1Exception
	 */
	public void setLinkRange(String szRange, boolean lBySeries) throws F1Exception
	{
		lock();
		try
		{
			applyLinkRange(szRange, lBySeries, false, false);
			markChanged();
		}
		finally
		{
			unlock();
		}
	}

	/**
	 * Sets a localized chart range using a string.
	 *
	 * @param szRange Desired localized range
	 * @param lBySeries boolean Are the series stored as rows or columns? True = rows,
	 *            false = columns.
	 * @throws F1Exception
	 */
	public void setLinkRangeLocal(String szRange, boolean lBySeries) throws F1Exception
	{
		lock();
		try
		{
			applyLinkRange(szRange, lBySeries, true, false);
			markChanged();
		}
		finally
		{
			unlock();
		}
	}

	/**
	 * Sets the name of a data series.
	 *
	 * @param iSeries int Series number
	 * @param szName Series name formula or text
	 * @throws F1Exception Series number out of bounds
	 */
	public void setSeriesName(int iSeries, String szName) throws F1Exception
	{
		lock();
		try
		{
			getSeriesChecked(iSeries).getSlotAt(0).setReferenceOrText(szName, false);
			markChanged();
		}
		finally
		{
			unlock();
		}
	}

	/**
	 * Sets the localized name of a data series.
	 *
	 * @param iSeries int Series number
	 * @param szName Localized series name formula or text
	 * @throws F1Exception Series number out of bounds
	 */
	public void setSeriesNameLocal(int iSeries, String szName) throws F1Exception
	{
		lock();
		try
		{
			getSeriesChecked(iSeries).getSlotAt(0).setReferenceOrText(szName, true);
			markChanged();
		}
		finally
		{
			unlock();
		}
	}

	/**
	 * Sets the title for the Chart.
	 *
	 * @param szTitle Title formula or text.
	 * @throws F1Exception if invalid string
	 */
	public void setTitle(String szTitle) throws F1Exception
	{
		lock();
		try
		{
			titleRef.setReferenceOrText(szTitle, false);
			markChanged();
		}
		finally
		{
			unlock();
		}
	}

	/**
	 * Sets a localized title for the chart.
	 *
	 * @param szTitle Localized title formula or text.
	 * @throws F1Exception if invalid string
	 */
	public void setTitleLocal(String szTitle) throws F1Exception
	{
		lock();
		try
		{
			titleRef.setReferenceOrText(szTitle, true);
			markChanged();
		}
		finally
		{
			unlock();
		}
	}
	
	/**
	 * Set the x-value range for a data series.
	 *
	 * @param iSeries 0-based series number.
	 * @param szReference String Cell reference or range.
	 * @throws F1Exception if reference is invalid.
	 */
	public void setSeriesXValueFormula(int iSeries, String szReference) throws F1Exception
	{
		lock();
		try
		{
			checkXAllowed();
			getSeriesChecked(iSeries).getSlotAt(2).setReference(szReference, false, true, false, true);
			markChanged();
		}
		finally
		{
			unlock();
		}
	}

	/**
	 * Set the localized x-value range for a data series.
	 *
	 * @param iSeries 0-based series number.
	 * @param szReference Localized Cell reference or range.
	 * @throws F1Exception if reference is invalid.
	 */
	public void setSeriesXValueFormulaLocal(int iSeries, String szReference) throws F1Exception
	{
		lock();
		try
		{
			checkXAllowed();
			getSeriesChecked(iSeries).getSlotAt(2).setReference(szReference, true, true, false, true);
			markChanged();
		}
		finally
		{
			unlock();
		}
	}

	/**
	 * Change the y-value range for a data series.
	 *
	 * @param iSeries 0-based series number.
	 * @param szReference Cell reference
	 * @throws F1Exception if reference is invalid
	 */
	public void setSeriesYValueFormula(int iSeries, String szReference) throws F1Exception
	{
		lock();
		try
		{
			getSeriesChecked(iSeries).getSlotAt(1).setReference(szReference, false, true, false, false);
			markChanged();
		}
		finally
		{
			unlock();
		}
	}

	/**
	 * Set the localized y-value range for a data series.
	 *
	 * @param iSeries 0-based series number.
	 * @param szReference Localized reference string.
	 *
	 * @throws F1Exception if reference is invalid.
	 */
	public void setSeriesYValueFormulaLocal(int iSeries, String szReference) throws F1Exception
	{
		lock();
		try
		{
			getSeriesChecked(iSeries).getSlotAt(1).setReference(szReference, true, true, false, false);
			markChanged();
		}
		finally
		{
			unlock();
		}
	}

	/**
	 * Set the size value range for a data series.
	 *
	 * @param iSeries 0-based series number.
	 * @param szReference Cell reference.
	 * @throws F1Exception if reference is invalid.
	 */
	public void setSeriesSizeValueFormula(int iSeries, String szReference) throws F1Exception
	{
		lock();
		try
		{
			checkSizeAllowed();
			getSeriesChecked(iSeries).getSlotAt(3).setReference(szReference, false, true, false, true);
			markChanged();
		}
		finally
		{
			unlock();
		}
	}

	/**
	 * Set the localized size value range for a data series.
	 *
	 * @param iSeries 0-based series number.
	 * @param szReference Cell reference.
	 * @throws F1Exception if reference is invalid.
	 */
	public void setSeriesSizeValueFormulaLocal(int iSeries, String szReference) throws F1Exception
	{
		lock();
		try
		{
			checkSizeAllowed();
			getSeriesChecked(iSeries).getSlotAt(3).setReference(szReference, true, true, false, true);
			markChanged();
		}
		finally
		{
			unlock();
		}
	}

	/**
	 * Get the title formula of an axis with a leading "=", or its text.
	 *
	 * @param eAxis Axis index
	 * @param iGroup Group number
	 * @return Formula text
	 * @throws F1Exception if the axis or group is invalid
	 */
	public String getAxisFormula(short eAxis, int iGroup) throws F1Exception
	{
		lock();
		try
		{
			return getSlot(eAxis, iGroup).getFormulaText();
		}
		finally
		{
			unlock();
		}
	}

	/**
	 * Get the category range formula with a leading "=".
	 *
	 * @return String
	 * @throws F1Exception if the chart has no categories
	 */
	public String getCategoryFormulaText() throws F1Exception
	{
		lock();
		try
		{
			checkCategoryAllowed();
			return getFirstSeries().getSlotAt(2).getFormulaText();
		}
		finally
		{
			unlock();
		}
	}

	/**
	 * Get the formula to link all the data. If this can not be done as a single
	 * formula, this function will return NULL.
	 *
	 * @return Formula that links chart
	 */
	public String getLinkFormula()
	{
		lock();
		try
		{
			return buildLinkFormula();
		}
		finally
		{
			unlock();
		}
	}

	/**
	 * Name formula of the data series, or null if it has the default name.
	 *
	 * @param iSeries 0-based series number
	 * @return string
	 * @throws F1Exception if the series does not exist.
	 */
	public String getSeriesDisplayName(int iSeries) throws F1Exception
	{
		lock();
		try
		{
			return getSeriesChecked(iSeries).getNameFormulaText(iSeries);
		}
		finally
		{
			unlock();
		}
	}

	/**
	 * Get size value range formula for a data series.
	 *
	 * @param iSeries 0-based series number.
	 * @return String
	 * @throws F1Exception if the chart has no sizes or series does not exist.
	 */
	public String getSizeValueText(int iSeries) throws F1Exception
	{
		lock();
		try
		{
			checkSizeAllowed();
			return getSeriesChecked(iSeries).getSlotAt(3).getFormulaText();
		}
		finally
		{
			unlock();
		}
	}

	/**
	 * Get x-value range formula for a data series.
	 *
	 * @param iSeries 0-based series number.
	 * @return String
	 * @throws F1Exception if the chart has no x values or series does not exist.
	 */
	public String getXValueText(int iSeries) throws F1Exception
	{
		lock();
		try
		{
			checkXAllowed();
			return getSeriesChecked(iSeries).getSlotAt(2).getFormulaText();
		}
		finally
		{
			unlock();
		}
	}

	/**
	 * Get y-value range formula for a data series.
	 *
	 * @param iSeries 0-based series number.
	 * @return String Values formula
	 * @throws F1Exception if the series does not exist.
	 */
	public String getYValueText(int iSeries) throws F1Exception
	{
		lock();
		try
		{
			return getSeriesChecked(iSeries).getSlotAt(1).getFormulaText();
		}
		finally
		{
			unlock();
		}
	}

	/**
	 * Returns the title formula with a leading "=", or the title text.
	 *
	 * @return The title formula.
	 */
	public String getTitleText()
	{
		lock();
		try
		{
			return titleRef.getFormulaText();
		}
		finally
		{
			unlock();
		}
	}

	/**
	 * Change an axis title; a leading "=" makes it a formula.
	 *
	 * @param eAxis Axis index.
	 * @param iGroup Group number.
	 * @param szFormula Formula text
	 * @throws F1Exception
	 */
	public void setAxisFormula(short eAxis, int iGroup, String szFormula) throws F1Exception
	{
		lock();
		try
		{
			SeriesSlot rRef = getSlot(eAxis, iGroup);
			markSlotDirty(eAxis, iGroup);
			rRef.setFormulaOrText(szFormula);
			markChanged();
		}
		finally
		{
			unlock();
		}
	}

	/**
	 * Change the category range formula.
	 *
	 * @param szFormula The formula.
	 * @throws F1Exception
	 */
	public void setCategoryFormulaRaw(String szFormula) throws F1Exception
	{
		lock();
		try
		{
			checkCategoryAllowed();
			getFirstSeries().getSlotAt(2).setLocalReference(szFormula, true, true, true);
			shareCategories();
			markChanged();
		}
		finally
		{
			unlock();
		}
	}

	/**
	 * Link a range of cells to this chart.
	 *
	 * @param szRange String Desired reference
	 * @param lBySeries boolean Are the series stored as rows or columns? True = rows,
	 *            false = columns.
	 * @param lStoreFormula boolean Keep the range as the chart's link formula.
	 * @throws F1Exception
	 */
	public void setLinkRangeText(String szRange, boolean lBySeries, boolean lStoreFormula) throws F1Exception
	{
		lock();
		try
		{
			setLinkRangeFormula(szRange, lBySeries, lStoreFormula);
			markChanged();
		}
		finally
		{
			unlock();
		}
	}

	/**
	 * Change a series name; a leading "=" makes it a formula.
	 *
	 * @param iSeries 0-based series number.
	 * @param szName Formula or text for name
	 * @throws F1Exception Series number out of bounds
	 */
	public void setSeriesNameFormula(int iSeries, String szName) throws F1Exception
	{
		lock();
		try
		{
			getSeriesChecked(iSeries).getSlotAt(0).setFormulaOrText(szName);
			markChanged();
		}
		finally
		{
			unlock();
		}
	}

	/**
	 * Set the formula for the size value range for a data series.
	 *
	 * @param iSeries 0-based number of series.
	 * @param szFormula The range or formula to use.
	 * @throws F1Exception if formula is invalid.
	 */
	public void setSeriesSizeFormulaRaw(int iSeries, String szFormula) throws F1Exception
	{
		lock();
		try
		{
			checkSizeAllowed();
			getSeriesChecked(iSeries).getSlotAt(3).setLocalReference(szFormula, true, false, true);
			markChanged();
		}
		finally
		{
			unlock();
		}
	}

	/**
	 * Change the formula for the x-value range for a data series.
	 *
	 * @param iSeries 0-based number series.
	 * @param szFormula The range or formula to use.
	 * @throws F1Exception if formula is invalid.
	 */
	public void setSeriesXValueFormulaRaw(int iSeries, String szFormula) throws F1Exception
	{
		lock();
		try
		{
			checkXAllowed();
			getSeriesChecked(iSeries).getSlotAt(2).setLocalReference(szFormula, true, false, true);
			markChanged();
		}
		finally
		{
			unlock();
		}
	}

	/**
	 * Change the y-value range for a data series.
	 *
	 * @param iSeries 0-based series number.
	 * @param szFormula The range or formula to use.
	 * @throws F1Exception if formula is invalid.
	 */
	public void setSeriesYFormulaRaw(int iSeries, String szFormula) throws F1Exception
	{
		lock();
		try
		{
			getSeriesChecked(iSeries).getSlotAt(1).setLocalReference(szFormula, true, false, false);
			markChanged();
		}
		finally
		{
			unlock();
		}
	}

	/**
	 * Change the title of the chart; a leading "=" makes it a formula.
	 *
	 * @param szFormula The formula or text to use.
	 * @throws F1Exception if formula is invalid.
	 */
	public void setTitleRaw(String szFormula) throws F1Exception
	{
		lock();
		try
		{
			titleRef.setFormulaOrText(szFormula);
			markChanged();
		}
		finally
		{
			unlock();
		}
	}

	/**
	 * Returns the first cell of an axis title.
	 *
	 * @param eAxis Axis index.
	 * @param nGroup Group.
	 * @return the title cell, or null for axis 2
	 */
	public Cell getCellValue(short eAxis, int nGroup)
	{
		switch (eAxis)
		{
		case 0:
			return xAxisRef.value.getCell(0, 0);
		case 2:
			return null;
		default:
			return getSlotFor(nGroup).value.getCell(0, 0);
		}
	}

	/**
	 * Returns the largest number of y values of any series.
	 *
	 * @return int
	 */
	public int getCount()
	{
		int nMaxRows = 0;
		for (int i = getSize2(); i-- > 0;)
		{
			nMaxRows = Math.max(nMaxRows, getLevel(i));
		}

		return nMaxRows;
	}

	/**
	 * Return the category cell of a point.
	 *
	 * @param iPoint 0-based point number.
	 * @return Cell
	 */
	public Cell getCategoryCell(int iPoint)
	{
		return getFirstSeries().getCategoryCell(iPoint);
	}

	/**
	 * Retrieve a point's cell.
	 * 
	 * @param iSeries 0-based series number
	 * @param iPoint 0-based point number
	 * @param iAspect 0-based aspect; the slot used is one higher
	 * @return Cell Reference
	 */
	public Cell getRange(int iSeries, int iPoint, int iAspect)
	{
		// The aspect is shifted past slot 0, the name, so aspect 0 reads the values slot.
		return getSeries(iSeries).getPointCell(iPoint, ++iAspect);
	}

	/**
	 * Gets the number of y values in a series.
	 * 
	 * @param iSeries 0-based series number
	 * @return int
	 */
	public int getLevel(int iSeries)
	{
		return getSeries(iSeries).getValueCount(1);
	}

	/**
	 * Gets the default font to use with the data source.
	 *
	 * @return Font.
	 */
	public Font2 getStyle()
	{
		return getBook().getDefaultFont();
	}

	/**
	 * Gets a FormatSpec, which the data source can use to format any data.
	 * 
	 * @return FormatSpec
	 */
	public FormatSpec getFormatter()
	{
		return getBook().getDefaultValueFormat();
	}

	/**
	 * Translates a font into this book while a copy is in progress.
	 * 
	 * @param rFont Font 
	 * @return Style
	 * @throws F1Exception
	 */
	public Font2 applyStyle(Font2 rFont) throws F1Exception
	{
		if (copyContext != null && copyContext.needsTranslation())
		{
			return (Font2) copyContext.destBook.fontList.getObject(copyContext.destBook.fontList.intern(rFont));
		}

		return rFont;
	}

	/**
	 * Gets the group for this data source.
	 * 
	 * @return Group
	 */
	public Group getGroup2()
	{
		return getBook().getGroup();
	}

	/**
	 * Gets the palette to use with the data source.
	 * 
	 * @return Palette
	 */
	public Palette getPalette2()
	{
		return getBook().getPalette();
	}

	/**
	 * Gets the number of series in the given data source.
	 * 
	 * @return int
	 */
	public int getSize2()
	{
		return seriesList.getSize();
	}
	
	public Cell getValue2(int iSeries)
	{
		return getSeries(iSeries).getFirstNameCell();
	}
	
	public Cell getLabel(int iSeries)
	{
		return getSeries(iSeries).getLabelCell();
	}
	
	public Cell getHeader()
	{
		return titleRef.value.getCell(0, 0);
	}
	
	/**
	 * Gets an array of localized string labels to use.
	 *
	 * @param nLabelType The type of labels to use
	 * @param rLocinf Locale information object
	 * @return Array of string labels.
	 */
	public String[] getLocalizedLabels(int nLabelType, BasicLocaleInfo rLocinf)
	{
		return getBook().getValueFormats(nLabelType, rLocinf);
	}

	/**
	 * Translates a formatter into this book while a copy is in progress.
	 * 
	 * @param rFormatter FormatSpec 
	 * @return FormatSpec
	 * @throws F1Exception
	 */
	public FormatSpec applyFormatter(FormatSpec rFormatter) throws F1Exception
	{
		if (copyContext != null && copyContext.needsTranslation())
		{
			return (FormatSpec) copyContext.destBook.valueFormats.findOrCopy(copyContext.srcBook.valueFormats, rFormatter, copyContext);
		}

		return rFormatter;
	}

	/**
	 * Returns recalc level
	 * 
	 * @return int
	 */
	public int getRecalcLevel()
	{
		return getBook().getRecalcLevel();
	}

	/**
	 * Returns false.
	 * 
	 * @return boolean
	 */
	public boolean isReady()
	{
		return false;
	}

	/**
	 * Returns true.
	 * 
	 * @return boolean
	 */
	public boolean isLocked()
	{
		return true;
	}

	/**
	 * Returns true
	 * 
	 * @return boolean
	 */
	public boolean isEditable()
	{
		return true;
	}

	/**
	 * Merges a style and returns the result
	 * 
	 * @param rFont Font 
	 * @return Style
	 */
	public Font2 mergeStyle(Font2 rFont)
	{
		return (Font2) getBook().fontList.getObject(getBook().fontList.intern(rFont));
	}

	/**
	 * Merges a formatter and returns the result
	 * 
	 * @param rFormatter FormatSpec
	 * @return FormatSpec
	 */
	public FormatSpec mergeFormatter(FormatSpec rFormatter)
	{
		return (FormatSpec) getBook().valueFormats.getObject(getBook().valueFormats.intern(rFormatter));
	}

	/**
	 * Re-evaluates the chart formulas if anything changed since the last call.
	 */
	public void reset()
	{
		// Clean charts return at once; reset runs on every link range query, so this keeps queries
		// cheap.
		if (dirty)
		{
			if (hasLinkFormula())
			{
				NameExpression pOld = new NameExpression();
				NameExpression pNew = new NameExpression();
				
				// The link range is evaluated before and after the refresh; only a change in its
				// regions forces the series to be rebuilt.
				categoryRef.value.collectRanges(pOld);
				categoryRef.refresh();
				categoryRef.value.collectRanges(pNew);
				
				// The link range moved: rebuild the series from it
				if (!pOld.sameRanges(pNew) && !buildSeries(pNew.sheet, pNew, false))
				{
					// If the moved range yields no series, the old series are dropped rather than
					// left pointing at stale cells.
					seriesList.setSize(0,false);
				}
			}

			// Slots are refreshed with default names filled in after any rebuild, so rebuilt
			// series get names too.
			refreshSlots(true);
			// Cleared only after a full refresh, so the next reset skips the work until
			// markChanged sets it again.
			dirty = false;
		}
	}
	
	/**
	 * Returns true.
	 *
	 * @return boolean
	 */
	public boolean isEmpty()
	{
		return true;
	}

	/**
	 * Adds a copy of this chart to the user chart book.
	 * 
	 * @param szCaption - name given to the copied chart
	 * @param szChart - text stored with the copied chart
	 */
	public void putValue(String szCaption, String szChart) throws F1Exception
	{
		// An empty caption or a name already used, ignoring case, is refused.
		if (szCaption.length() == 0 || findSheetChart(szCaption, false) != null)
			Obj.throwF1BadArgument();
			
		BookImpl book = getBookInternal(false);
		// Each stored chart gets its own new last sheet; sheet 0 is never a chart.
		book.insertSheets(book.getSheetCount(), 1);

		SheetImpl pDriverSheet = book.sheets[book.getSheetCount() - 1];
		GRChart pDriverChart = (GRChart) pDriverSheet.addGRObject(
						(short) 5, 1.0, 1.0, 14.0, 14.0);
		CopyContext ctx = getBook().createCopyContext(pDriverSheet, sheet);

		ctx.setLinked(false);
		pDriverChart.copy(this, ctx);
		pDriverChart.setName(szCaption);
		// Cell A1 of the new sheet holds the text returned by getDisplayText.
		pDriverSheet.setText(0, 0, szChart);
	}
	
	/**
	 * Deletes a chart at a given position.
	 * 
	 * @param iPos 0-based deletion position.
	 */
	public void removeAt(int iPos) throws F1Exception
	{
		SheetImpl pSheet = getSheetAt(iPos, false);
		pSheet.book.deleteSheets(pSheet.getSheetNumber(), 1);
	}
	
	public void setFlag(boolean bLocal)
	{
		if (bLocal)
			bookLocal = null;
		else
			bookMain = null;
	}

	/**
	 * Applies a stored chart to a chart model.
	 *	
	 * @param rChart - chart that receives the stored chart
	 * @param iPos - position of the stored chart
	 * @param bLocal - true to use the built-in charts
	 */
	public void addItem(ChartModel2 rChart, int iPos, boolean bLocal) throws F1Exception
	{
		GRChart pDriverChart = getChartAt(iPos, bLocal);
		// While the stored chart is applied, its fonts and formats are translated from the chart
		// book into this book.
		copyContext = pDriverChart.getBook().createCopyContext(sheet, pDriverChart.sheet);
		try
		{
			rChart.copyFrom(pDriverChart.getChartView2());
		}
		finally
		{
			// Cleared even on failure so later style lookups do not translate.
			copyContext = null;
		}
	}

	/**
	 * Returns the number of stored charts.
	 * 
	 * @param bLocal - true to use the built-in charts
	 * @return count
	 */
	public int countItems(boolean bLocal)
	{
		// Sheet 0 is not a chart, so a book of 4 sheets holds 3 stored charts.
		return getBookInternal(bLocal).getSheetCount() - 1;
	}
	
	/**
	 * Returns the name of a stored chart.
	 * 
	 * @return chart name
	 * 
	 * @param iPos - position of the chart in the list
	 * @param bLocal - true to use the built-in charts
	 */
	public String getText2(int iPos, boolean bLocal) throws F1Exception
	{
		return getChartAt(iPos, bLocal).getName();
	}
	
	/**
	 * Returns the text stored with a chart.
	 * 
	 * @return chart caption
	 * 
	 * @param iPos - position of the chart in the list
	 * @param bLocal - true to use the built-in charts
	 */
	public String getDisplayText(int iPos, boolean bLocal) throws F1Exception
	{
		return getSheetAt(iPos, bLocal).getText(0, 0);
	}

	public boolean hasChanges()
	{
		return true;
	}
	
	public void commit() throws F1Exception
	{
		try
		{
			BookImpl book = getBookInternal(false);
			// Format 13 is one of the formats writeRecord saves charts in.
			book.write(book.sheets[0], getUserFilePath(), (short) 13);
		}
		catch (Throwable e)
		{
			Obj.throwF1General();
		}
	}
	
	/**
	 * Loads a chart book: the built-in charts from the resources, or the
	 * user charts from the user.chz file.
	 * 
	 * @param bOn	true for the built-in charts.
	 */
	public void setAutoUpdate(boolean bOn) throws F1Exception
	{
		if (bOn)
		{
			bookLocal = new BookImpl(getGroup2());
			try
			{
				bookLocal.readFromBlob(com.f1j.chart.Resources.getResources(getGroup2()).getBlob(34));
			}
			catch (Throwable e)
			{
				// A failed read of the built-in charts still leaves an empty book before the error
				// is raised.
				bookLocal.initBook();
				Obj.throwF1General();
			}
		}
		else
		{
			bookMain = new BookImpl(getGroup2());
			try
			{
				// A missing or unreadable file is not an error: the user starts with no stored
				// charts.
				bookMain.read(getUserFilePath());
			}
			catch (IOException e)
			{
				// no readable user file: start with an empty book
				bookMain.initBook();
			}
			catch (Throwable e)
			{
				bookMain.initBook();
				Obj.throwF1General();
			}
		}
	}
	
	BookImpl getBookInternal(boolean bLocal)
	{
		if (bLocal)
			return bookLocal;
		else
			return bookMain;
	}
	
	/**
	 * Gets the sheet holding a stored chart.
	 * 
	 * @param nPos	position of the chart
	 * @param bLocal	true to use the built-in charts
	 * @return	the sheet of the chart
	 */
	SheetImpl getSheetAt(int nPos, boolean bLocal) throws F1Exception
	{
		BookImpl book = getBookInternal(bLocal);
		// Skip worksheet 0
		if (nPos < 0 || nPos >= book.getSheetCount() - 1)
			Obj.throwF1BadArgument();

		// Position 0 maps to sheet 1 because sheet 0 holds no chart.
		return book.sheets[nPos + 1];
	}
	
	GRChart getChartAt(int nPos, boolean bLocal) throws F1Exception
	{
		SheetImpl pSheet = getSheetAt(nPos, bLocal);
		GRObject p = pSheet.getFirstGRObject();

		if (p == null)
			Obj.throwF1BadArgument();

		// The first graphic object on a chart sheet is taken as its chart.
		return (GRChart) p;
	}

	/**
	 * Finds a stored chart by its name.
	 * 
	 * @param szName the name of the chart to match.
	 * 
	 * @return	the found chart, or null if no chart is found.
	 */
	GRChart findSheetChart(String szName, boolean bLocal)
					throws F1Exception
	{
		GRChart chart;
		int i, nCount = countItems(bLocal);

		for (i = 0; i < nCount; i++)
		{
			chart = getChartAt(i, bLocal);
			if (getGroup2().equalsSafeIgnoreCase(chart.getName(), szName))
				return chart;
		}
		return null;
	}
	
	String getUserFilePath() throws Throwable
	{
		String szHome = System.getProperty("user.home");
		String szSeparator = System.getProperty("file.separator");
		return szHome + szSeparator + ".f1j" + szSeparator + "user.chz";
	}

	public GRChart(SheetImpl sheet)
	{
		super(sheet);
		chartView = new ChartModelImpl();
		chartView.setDataSource((ChartDataSource) this);
		chartView.reset(true);
		chartView.setAutoUpdate(true);
		chartListener = new ChartListenerAdapter()
		{
			public void modified()
			{
				// Mark the book as modified.
				getBook().setModified(true);
			}

			public void selectionChanged(ChartEvent pEvent)
			{
				for (ControlNode pAnchor = viewList; pAnchor != null; pAnchor = pAnchor.next)
				{
					if (pAnchor.component instanceof ChartControl)
					{
						short nNewSel = getChartView((ChartControl) pAnchor.component)
										.getTargetKind();
						// Kind 0 leaves the view untouched; kind 1 adds the chart to the
						// selection, and any other kind clears it.
						if (nNewSel != 0)
						{
							View pView = pAnchor.view.view;
							SelectionModel pSel = pView.getSelection();
							if (nNewSel == 1)
							{
								if (!pSel.contains(GRChart.this))
								{
									pSel.add(GRChart.this);
								}
							}
							else
							{
								pSel.clear();
								pView.invalidateSelection();
							}
						}
					}
				}
			}

			public void viewChanged(ChartEvent pEvent)
			{
				// Mark the book as modified.
				getBook().setModified(true);
			}
		};
		chartView.addChartListener((ChartListener) chartListener);
		dirty = true;
		suspended = false;
	}

	public GRObject copyTo(SheetImpl sheet, CopyInfo cp) throws F1Exception
	{
		GRChart pChart = new GRChart(sheet);
		pChart.copy(this, cp);
		return pChart;
	}

	public void copy(GRObject src, CopyInfo cp) throws F1Exception
	{
		super.copy(src, cp);

		GRChart pSrc = (GRChart) src;
		// Both charts share the copy context while copying, so applyStyle and applyFormatter on
		// either one translate into the destination book.
		copyContext = pSrc.copyContext = (CopyContext) cp;
		try
		{
			copySeries(pSrc.seriesList, seriesList, copyContext);
			categoryRef.copyFrom(pSrc.categoryRef, copyContext);
			titleRef.copyFrom(pSrc.titleRef, copyContext);
			xAxisRef.copyFrom(pSrc.xAxisRef, copyContext);
			yAxisRef.copyFrom(pSrc.yAxisRef, copyContext);

			// The destination grows to the source's group count, and each group title is copied.
			int nSize = pSrc.seriesValueRefs.getSize();
			ensureSlots(nSize);
			for (int i = 0; i < nSize; i++)
				getSlotFor(i).copyFrom(pSrc.getSlotFor(i),
								copyContext);
			chartView.copyFrom(pSrc.chartView);
			seriesInRows = pSrc.seriesInRows;
			suspended = pSrc.suspended;

			// Report bindings are copied only when the context includes reports; otherwise the
			// destination keeps its own binding.
			if (copyContext.includesReports())
			{
				if (pSrc.hasReport())
					ensureReport().copyFrom(pSrc.reportBinding, copyContext);
				else
					releaseReport();
			}
			dirty = true;
		}
		finally
		{
			// The shared context is always cleared so later style lookups no longer translate
			// fonts.
			pSrc.copyContext = null;
			copyContext = null;
		}
	}

	public void copySeries(Array src, Array dest, CopyContext copyContext)
					throws F1Exception
	{
		int nSize = src.getSize();
		// The destination is resized first and every entry then gets a fresh copy, so no slot is
		// shared with the source.
		dest.setSize(nSize, true);

		for (int i = 0; i < nSize; i++)
		{
			SeriesArray p = (SeriesArray) src.getObject(i);
			SeriesArray pNew = new SeriesArray();
			pNew.copyFrom(p, copyContext);
			dest.setObject(i, pNew);
		}
	}

	public void clear()
	{
		lock();
		try
		{
			sheet.removeGRObject(this);
		}
		catch (Throwable t)
		{
		}
		finally
		{
			unlock();
		}
	}

	public void delete()
	{
		releaseReport();
		super.delete();
	}

	public void filePrint(Adapter adaptor, boolean bDrawWYSIWYG, Object unused)
					throws F1Exception
	{
		LockingPainter painter = new LockingPainter(chartView, adaptor, unused);
		painter.update(bDrawWYSIWYG, true);
	}

	public ClipHelper getBrush()
	{
		return chartView.series.formats.fill;
	}

	public ChartModelImpl getChartView2()
	{
		return chartView;
	}

	public PenStyle getPen()
	{
		return chartView.series.formats.fontSpec;
	}

	public BoundsRect getTwipsCoordinates()
	{
		return chartView.getBounds();
	}

	public short getType()
	{
		return 5;
	}

	/**
	 * Same as usesXValues().
	 *
	 * @return boolean
	 */
	public boolean isXYChart()
	{
		return usesXValues();
	}

	/**
	 * Does the chart type use a category range
	 *
	 * @return boolean
	 */
	public boolean usesCategories()
	{
		return chartView.isNotBubbleOrScatter();
	}

	/**
	 * Does the chart type use X values
	 *
	 * @return boolean
	 */
	public boolean usesXValues()
	{
		return chartView.isBubbleOrScatter();
	}

	/**
	 * Does the chart type use sizes
	 *
	 * @return boolean
	 */
	public boolean usesSizes()
	{
		return chartView.isType9();
	}

	BookImpl getBook()
	{
		return sheet.book;
	}

	CalcEngine getCalcEngine()
	{
		return getBook().getCalcEngine();
	}

	SeriesArray createSeriesArray()
	{
		return new SeriesArray();
	}

	boolean finishSelect(Controller controller, int x, int y)
	{
		// Link the new chart to the current selection
		NameExpression sel = new NameExpression(controller.view.getSelection());
		boolean bHit = super.finishSelect(controller, x, y);
		
		// finishSelect returns true once the drawn object is complete
		if (bHit)
		{
			// In report design mode a selection inside a report range binds the chart to the
			// report, not to cells.
			ReportDataRange rng = findReportRange(sel); 
			if (rng != null)
			{
				ensureReport();
				reportBinding.bind(rng);
				reportBinding.buildFromRanges(sel);
			}
			else
			{
				buildSeries(sheet, sel, true);
			}
			// A newly drawn chart opens the wizard only if the view has wizards on.
			wizardPending = com.f1j.mvc.View.m_bShowWizard;
			markChanged();
		}
		
		return bHit;
	}
	
	ReportDataRange findReportRange(NameExpression range)
	{
		if (getBook().isReportModeDesign())
		{
			int size = sheet.dataRanges.getSize();
			for (int iRange = 0; iRange < size; iRange++)
			{
				DataRange itemRange = sheet.dataRanges.getDataRange(iRange);
				if (itemRange.isReportRange() && itemRange.getRange().containsAll(range))
					return (ReportDataRange)itemRange;
			}
			return null;
		}
		return null;
	}
	
	void releaseReport()
	{
		if (hasReport())
		{
			reportBinding.unbind();
			reportBinding.setRangeName(null);
			reportBinding = null;
			// Without a report the chart reads its data from this object again.
			chartView.setDataSource((ChartDataSource)this);
		}
	}
	
	ReportChartBinding ensureReport()
	{
		if (!hasReport())
		{
			reportBinding = new ReportChartBinding(this);
			chartView.setDataSource((ChartDataSource)reportBinding);
		}
		
		return reportBinding;
	}
	
	void detach()
	{
		if (hasReport())
		{
			reportBinding.unbind();
		}
		super.detach();
	}
	
	boolean hasReport()
	{
		return reportBinding != null;
	}
	
	boolean isReportActive()
	{
		return hasReport() && reportBinding.isBound();
	}

	LightWeightComponent createComponent(Adapter adaptor)
	{
		ChartControl p = adaptor.createChart(chartView);
		((ChartHost) p.getView()).addChartListener(chartListener);
		if (wizardPending)
		{
			wizardPending = false;
			// The wizard opens once, on the first component made after the chart was drawn.
			p.launchWizard(this);		
		}
		return p;
	}
	
	void updateSelection(LightWeightComponent comp, View v)
	{
		try
		{
			SelectionModel sel = v.getSelection();
			ChartSelector sel2 = getChartView((ChartControl) comp);
			short nNewSel = sel2.getTargetKind();
			
			if (sel.contains(this))
			{
				// The chart's own selection is set to match whether the view selects this object:
				// kind 1 if selected, 0 if not.
				if (nNewSel != 1)
					sel2.setTargetKind((short) 1);
			}
			else if (nNewSel != 0)
				sel2.setTargetKind((short) 0);

		}
		catch (Throwable t)
		{
		}
	}

	TextBuffer resetTempRanges()
	{
		tempRanges.clear();
		return tempRanges;
	}
	
	TextBuffer formatRange(SheetImpl sheet, CellRange pRange, boolean bLocal)
	{
		TextBuffer szTemp = resetTempRanges();
		VersionInfo.formatRange(sheet, pRange.left, pRange.top, 
			pRange.right, pRange.bottom,
			true, true, true, true, bLocal, szTemp);
		return szTemp;
	}
	
	CachedRange rangeToFormula(SheetImpl sheet, CellRange pRange)
	{
		CachedRange pCached;
		try
		{
			pCached = getCalcEngine().rangeToFormula(sheet, sheet.book, pRange);
		}
		catch (Throwable t)
		{
			pCached = null;
		}
		return pCached;
	}
	
	CachedRange regionToFormula(SheetImpl sheet, NameExpression rExpr)
	{
		CachedRange pCached;
		try
		{
			pCached = getCalcEngine().regionToFormula(sheet, sheet.book, rExpr);
		}
		catch (Throwable t)
		{
			pCached = null;
		}
		return pCached;
	}
	
	String buildLinkFormula()
	{
		String szRef = getLinkRangeText(true);

		if (szRef != null && szRef.length() > 0)
		{
			TextBuffer tmp = new TextBuffer(szRef);
			tmp.insert('=', 0);
			szRef = tmp.toString();
		}
		return szRef;
	}
	
	/**
	 * Returns the single range covering all series, or null if the series
	 * do not form one contiguous range.
	 */
	String getLinkRangeText(boolean bLocal)
	{
		// With a stored link formula, its text is returned directly and the series are not
		// checked.
		if (hasLinkFormula())
		{
			return categoryRef.getFormulaString(bLocal);
		}

		// Slots are re-evaluated first so the bounds and counts checked below are current.
		reset();

		CellRange aRange = new CellRange();
		EvalResult pLast = null;
		SheetImpl rangeSheet = sheet;
		boolean rows = seriesInRows;
		SeriesArray pSeries;

		for (int i = 0, nGroups = getSize2(); i < nGroups; i++)
		{
			pSeries = getSeries(i);

			// X-Y charts with their own x or size formulas cannot be expressed as one link range.
			if (usesXValues() && (pSeries.getFormulaAt(2) != null || pSeries.getFormulaAt(3) != null))
				return null;

			EvalResult pValue = pSeries.getValueAt(1);
			
			// Arrays, regions and computed values have no bounds to join, so such a series ends
			// the search.
			if (!pValue.isCell() && !pValue.isRange())
				return null;

			if (i == 0)
			{
				pValue.fillRef(aRange);
				rangeSheet = pValue.getSheet();
				// A lone cell counts as series in rows; otherwise a range no taller than it is
				// wide, e.g. 1x5 or 3x3, is read as series in rows.
				rows = pValue.isCell() ? true : pValue.getRowCount() <= pValue.getColCount();

				if (!usesXValues() && pSeries.getFormulaAt(2) != null)
				{
					EvalResult pXValue = pSeries.getValueAt(2);

					if (!pXValue.isCell() && !pXValue.isRange())
						return null;

					if (!isAdjacent(pXValue, pValue, (short) 0))
						return null;

					// An x range one row above the values widens the link range upward by one row;
					// one column to the left widens it by one column.
					if (isAdjacent(pXValue, pValue, (short) 1))
					{
						aRange.left--;
						rows = true;
					}
					else
					{
						if (!isAdjacent(pXValue, pValue, (short) 2))
							return null;

						aRange.top--;
						rows = false;
					}
				}
			}
			else
			{
				// Each later series must match the previous one in count and sit directly below or
				// beside it, or the series form no single range.
				if (!isAdjacent(pLast, pValue, (short) 0))
					return null;

				if (isAdjacent(pLast, pValue, (short) 1))
				{
					// Series stacked downward grow the range by one row; series side by side grow
					// it by one column.
					aRange.right++;	
					rows = true;
				}
				else
				{
					if (!isAdjacent(pLast, pValue, (short) 2))
						return null;

					aRange.bottom++;
					rows = false;
				}
			}

			// A name cell directly above the values means series run down columns; one directly to
			// the left means series run along rows.
			if (pSeries.getFormulaAt(0) != null)
			{
				EvalResult pLabelValue = pSeries.getValueAt(0);

				if (!pLabelValue.isCell())
					return null;

				if (isAdjacent(pLabelValue, pValue, (short) 1))
				{
					// Only the first series widens the start of the range for its name cell; later
					// series share that row or column.
					if (i == 0)
						aRange.left--;
						
					rows = false;
				}
				else
				{
					if (!isAdjacent(pLabelValue, pValue, (short) 2))
						return null;

					if (i == 0)
						aRange.top--;
						
					rows = true;
				}
			}
			else if (!pSeries.hasDefaultName(i))
				return null;

			pLast = pValue;
		}
		// The orientation found while walking the series is kept, so later rebuilds read the range
		// the same way.
		seriesInRows = rows;

		// Example: values in B2:B4 and C2:C4 with names in B1 and C1 give the range B1:C4.
		return unparseFormula(rangeToFormula(rangeSheet, aRange), bLocal).toString();
	}

	SeriesArray getSeries(int iSeries)
	{
		return (SeriesArray) seriesList.getObject(iSeries);
	}

	SeriesArray getFirstSeries()
	{
		return getSeries(0);
	}

	SeriesSlot getSlotFor(int nAxis)
	{
		if (nAxis >= seriesValueRefs.getSize())
			ensureSlots(nAxis + 1);

		return (SeriesSlot) seriesValueRefs.getObject(nAxis);
	}

	void ensureSlots(int nSize)
	{
		int nOld = seriesValueRefs.getSize();
		if (nOld != nSize)
		{
			seriesValueRefs.setSize(nSize, true);
			for (int i = nOld; i < nSize; i++)
				seriesValueRefs.setObject(i, new SeriesSlot());
		}
	}

	SeriesSlot getSlot(short eAxis, int iGroup) throws F1Exception
	{
		switch(eAxis)
		{
		// Group 0 of axis 0 uses the x axis slot and group 0 of axis 2 uses the y axis slot; other
		// groups fall through to the per-group slots.
		case 0:
			if (iGroup == 0)
				return xAxisRef;
			// falls through
		case 2:
			if (iGroup == 0)
				return yAxisRef;
			// falls through
		case 1:
			// Axis 1, and axes 0 or 2 with a group above 0, use the per-group title slot; the
			// group must be below the plot's group count.
			if (iGroup >= 0 && iGroup < chartView.series.getAxisGroupCount())
				return getSlotFor(iGroup);
			break;
		default:
			break;
		}

		// Error 2 marks a bad axis or group, and setReferenceOrText rethrows that error instead of
		// keeping the text.
		throw new F1Exception((short) 2);
	}

	void markSlotDirty(short eAxis, int iGroup)
	{
		ChartAxis rAxis = chartView.series.getAxis(eAxis, iGroup);
		if (rAxis.title.isShown() && rAxis.title.isDefaultSource())
		{
			TextFormat rFormat = ((ChartAxisData) rAxis.title).textStyle;
			rFormat.setAutoText(false);	
			rFormat.setMode(2);
		}
	}

	SeriesArray getSeriesChecked(int iSeries) throws F1Exception
	{
		checkSeriesIndex(iSeries);
		return getSeries(iSeries);
	}

	void checkSizeAllowed() throws F1Exception
	{
		if (!usesSizes())
			Obj.throwF1General();
	}

	void checkXAllowed() throws F1Exception
	{
		if (!usesXValues())
			Obj.throwF1General();
	}

	void checkCategoryAllowed() throws F1Exception
	{
		if (!usesCategories())
			Obj.throwF1General();
	}

	void checkSeriesIndex(int iSeries) throws F1Exception
	{
		if (iSeries < 0 || iSeries >= getSize2())
			Obj.throwF1BadArgument();
	}

	boolean hit(Controller controller, int width, int height, int x, int y,
					boolean bMarquee, MouseInteraction mouse)
	{
		if (super.hit(controller, width, height, x, y, bMarquee, mouse))
			return true;

		// A point anywhere inside the box, grown by 3 pixels, also hits.
		return super.isNearBox(x, y, width, height, false);
	}
	
	void markChanged()
	{
		dirty = true;
		chartView.fireDataChangedIfReady();
	}

	/**
	 * Checks two values on one sheet: 0 = same count, 1 = next one down,
	 * 2 = next one across.
	 */
	boolean isAdjacent(EvalResult pPrev, EvalResult pNext, short nAspect)
	{
		if (pPrev.getSheet() != pNext.getSheet())
			return false;
			
		switch(nAspect)
		{
		case 0:
			return pPrev.countElements() == pNext.countElements();
		case 1: // down
			return pPrev.getRow1() == pNext.getRow1() - 1 
				&& pPrev.getCol1() == pNext.getCol1();
		case 2: // across
			return pPrev.getCol1() == pNext.getCol1() - 1
			&& pPrev.getRow1() == pNext.getRow1();
		default:
			return false;
		}
	}

	/**
	 * Returns true for a non-empty value that may serve as a label: text, or a
	 * number of type 3 or 4.
	 */
	boolean isLabelValue(EvalResult value)
	{
		// A missing cell value is never a label.
		if (value == null)
			return false;

		if (value.isNumericResult())
		{
			short nExTyp = value.getType();
			// Numbers count as labels only for number types 3 and 4; text and other non-number
			// values always count.
			if (nExTyp != 3 && nExTyp != 4)
				return false;
		}
		return true;
	}

	boolean hasLinkFormula()
	{
		return categoryRef.hasFormula();
	}
	
	boolean isLabelRange(CellRange pRange, Sheet pSheet)
	{
		int nCols = pRange.getColCount();
		int nRows = pRange.getColumnCount();
		int nLimit = chartView.getMaxPoints();

		// Ranges beyond the point limit in either direction are not treated as labels, and their
		// cells are not read.
		if (nCols <= nLimit && nRows <= nLimit)
		{
			for (int col = 0; col < nCols; col++)
			{
				for (int row = 0; row < nRows; row++)
				{
					if (!isLabelValue(((SheetImpl) pSheet).getCellValue(pRange.left + row, pRange.top + col)))
						return false;
				}
			}
			return true;
		}
		// A range wider or taller than the point limit is not reported as labels, so it stays a
		// data series.
		return false;
	}

	boolean buildSeries(SheetImpl sheet, NameExpression rNames, boolean bResetLabels)
	{
		boolean bBuilt = false;
		int nSize = rNames.getRangeCount();
		if (nSize > 0)
		{
			getBook().checkRecalc();
			// The old series are dropped before the new ranges are added, so the list holds only
			// series from rNames.
			seriesList.setSize(0, false);

			for (int i = 0; i < nSize; i++)
			{
				// Only the first range supplies its own category column; later ranges reuse the
				// first series' categories.
				addRangeSeries(sheet, rNames.getRange(i), i == 0, bResetLabels);
			}
			
			// Values must be evaluated before the label test below can read their counts and
			// cells.
			refreshSlots(false);
			
			// Without categories, equally sized series may have one series
			// holding only labels; that one becomes the categories
			if (!usesXValues() && getSize2() > 0 && getFirstSeries().getFormulaAt(2) == null)
			{
				int nCount = getSize2();
				if (nCount > 1)
				{
					int chkXValues = 1;
					for (int i = 1; i < nCount; i++)
					{
						// Every series must hold the same number of values before any one of them
						// may become the categories.
						if (!isAdjacent(getSeries(i).getValueAt(1), getSeries(i - 1).getValueAt(1), (short) 0))
						{
							chkXValues = 0;
							break;
						}
					}
					
					if (chkXValues != 0)
					{
						for (int i = 0; i < nCount; i++)
						{
							SeriesArray arr = getSeries(i);
							EvalResult pValue = arr.getValueAt(1);
							CellRange avRange = new CellRange();
							pValue.fillRef(avRange);
							// The first series made only of labels is removed and its values
							// formula becomes slot 2 of every remaining series.
							if (isLabelRange(avRange, sheet))
							{
								CachedRange pXAxis = arr.getFormulaAt(1);
								seriesList.delete(i, 1);
								int nTotal = getSize2();
								
								for (int j = 0; j < nTotal; j++)
								{
									getSeries(j).setFormulaAt(2, pXAxis);
								}
								// Only one label series is promoted; the loop stops because the
								// deletion shifted the indexes.
								break;
							}
						}
					}
				}
			}
			seriesList.shrink();
			// Returns true once any range was processed, even if every range lay outside the used
			// area and no series was added.
			return true;
		}
		return bBuilt;
	}

	/**
	 * Adds the series found in one range, with series labels and categories
	 * taken from a leading row or column of labels.
	 *
	 * @param impl the sheet of the range
	 * @param pRef the range
	 * @param bFirst true for the first range; later ranges share its categories
	 * @param bResetLabels true to choose the series orientation from the range
	 */
	void addRangeSeries(SheetImpl impl, CellRange pRef, boolean bFirst, boolean bResetLabels)
	{
		CellRange aRef = new CellRange(pRef);
		boolean bWholeRows = aRef.isWholeRows();
		boolean bWholeCols = aRef.isWholeColumns();

		if (bWholeRows || bWholeCols)
		{
			CellRange aUsed = new CellRange();
			impl.getUsedRange(aUsed);
			
			// A whole-row or whole-column range is cut to the sheet's used area; outside that area
			// it adds no series.
			if (!aRef.intersect(aUsed))
				return;

			if (bResetLabels)
			{
				bResetLabels = false;
				// Whole columns mean series in columns; whole rows mean series in rows, and the
				// shape test below is skipped.
				seriesInRows = !bWholeCols;
			}
		}

		CellRange aHeaderRow = null;
		CellRange aLabelCol = null;

		if (!aRef.isSingleCell())
		{
			boolean hasHeaderRow = false;
			boolean hasLabelCol = false;

			boolean lHasRows = aRef.getColumnCount() > 1;
			boolean lHasCols = aRef.getColCount() > 1;

			// The top-left cell decides the labels: if it is empty, the first row and column are
			// both taken as labels when the range spans more than one of each.
			EvalResult v = impl.getCellValue(aRef.left, aRef.top);

			if (v != null && !v.isEmpty())
			{
				if (lHasCols)
				{
					if (lHasRows)
					{
						// In a two-dimensional range, a label in the top-right cell means a header
						// row and one in the bottom-left cell means a label column.
						hasHeaderRow = isLabelValue(impl.getCellValue(aRef.left, aRef.bottom));
						hasLabelCol = isLabelValue(impl.getCellValue(aRef.right, aRef.top));
					}
					else
						hasLabelCol = isLabelValue(v);
				}
				else
					hasHeaderRow = isLabelValue(v);
			}
			else
			{
				hasLabelCol = lHasCols;
				hasHeaderRow = lHasRows;
			}

			if (hasLabelCol)
			{
				if (hasHeaderRow)
				{
					// With both labels the corner cell belongs to neither; the data starts one row
					// down and one column right.
					aLabelCol = new CellRange(aRef.left + 1, aRef.top, aRef.right, aRef.top);
					aHeaderRow = new CellRange(aRef.left, aRef.top + 1, aRef.left, aRef.bottom);
					aRef.left++;
					aRef.top++;
				}
				else
				{
					aLabelCol = new CellRange(aRef.left, aRef.top, aRef.right, aRef.top);
					aRef.top++;
				}
			}
			else if (hasHeaderRow)
			{
				aHeaderRow = new CellRange(aRef.left, aRef.top, aRef.left, aRef.bottom);
				aRef.left++;
			}
		}

		int nCols = aRef.getColCount();
		int nRows = aRef.getColumnCount();

		// Example: after the labels are removed, 3 rows by 5 columns gives series in rows, and 5
		// rows by 3 columns gives series in columns.
		if (bResetLabels)
			seriesInRows = nRows <= nCols;

		// For series in rows the label column names the series and the
		// header row holds the categories
		if (seriesInRows)
		{
			// The two labels are swapped and nCols takes the row count, so the loop below makes
			// one series per row.
			CellRange tmp = aLabelCol;
			aLabelCol = aHeaderRow;
			aHeaderRow = tmp;
			nCols = nRows;
		}

		CellRange aCurr = new CellRange();

		for (int i = 0; i < nCols; i++)
		{
			SeriesArray pArr = createSeriesArray();
			seriesList.add(pArr);

			if (seriesInRows)
				aCurr.set(aRef.left + i, aRef.top, aRef.left + i, aRef.bottom);
			else
				aCurr.set(aRef.left, aRef.top + i, aRef.right, aRef.top + i);

			// A series formula may be null if the calc engine rejects the range; rangeToFormula
			// hides that failure.
			pArr.setFormulaAt(1, rangeToFormula(impl, aCurr));

			if (aHeaderRow != null)
			{
				int nRow = aHeaderRow.left;
				int nCol = aHeaderRow.top;

				if (seriesInRows)
					nRow += i;
				else
					nCol += i;

				// The name cell sits in the header at the same offset as the series, e.g. the
				// third series takes the third header cell.
				aCurr.setCell(nRow, nCol);
				pArr.setFormulaAt(0, rangeToFormula(impl, aCurr));
			}

			if (aLabelCol != null)
			{
				CachedRange value;
				// Later ranges share the first series' category formula so all series plot against
				// the same categories.
				if (bFirst)
					value = rangeToFormula(impl, aLabelCol);
				else
					value = getFirstSeries().getFormulaAt(2);
				
				pArr.setFormulaAt(2, value);
			}
		}
	}

	public void draw(DrawContext ae, int x, int y)
	{
		ChartRenderer rend = new ChartRenderer(chartView);
		rend.setSize(x, y);
		rend.setScalePercent(ae.getScale());
		rend.paint2(ae);
	}

	void paint(PaintContext ctx, int x, int y, Bounds rc)
	{
		draw(ctx.drawContext, x, y);
	}

	void draw(com.f1j.spreadsheet.DrawContext ctx, ControlNode node, int x, int y, Bounds rc)
	{
		draw(ctx.graphics, x, y);
	}

	void onPostRead() throws F1Exception
	{
		markChanged();
	}
	
	void refreshSlots(boolean bDirty)
	{
		titleRef.refresh();
		xAxisRef.refresh();
		yAxisRef.refresh();

		int nSize = seriesValueRefs.getSize();
		for (int i = 0; i < nSize; i++)
		{
			getSlotFor(i).refresh();
		}
		
		refreshSeries(seriesList, bDirty);
	}

	void refreshSeries(Array pList, boolean bDirty)
	{
		int nSize = pList.getSize();
		for (int i = 0; i < nSize; i++)
		{
			((SeriesArray) pList.getObject(i)).refresh(bDirty, i);
		}
	}
	
	void setCursor(LightWeightComponent pView, short nCursor)
	{
		(((ChartControl) pView).getAdapter()).setCursor(nCursor);
	}
		
	void namesChanged()
	{
		try
		{
			chartView.update(786432);
		}
		catch (F1Exception e)
		{}
	}
	
	void invalidateView()
	{
		chartView.refresh();
	}
	
	void setLinkRangeFormula(String szFormula, boolean bBySeries, boolean bStoreFormula)
					throws F1Exception
	{
		Group group = getGroup2();
		StringParser tokenizer = group
						.getStringParser(szFormula);
		try
		{
			// skip a leading '='
			tokenizer.skip((short) 61);

			applyLinkRange(tokenizer.toString(), bBySeries, true, bStoreFormula);
		}
		finally
		{
			group.release(tokenizer);
		}
	}

	void applyLinkRange(String szFormula, boolean bBySeries, boolean bLocal, boolean bStoreFormula)
					throws F1Exception
	{
		CachedRange pRange = parseFormula(szFormula, bLocal);
		if (pRange != null)
		{
			EvalResult value = evaluateFormula(pRange);
			NameExpression rExpr = new NameExpression();
			if (value.collectRanges(rExpr))
			{
				boolean aOldOrientation = seriesInRows;
				seriesInRows = bBySeries;

				if (buildSeries(rExpr.sheet, rExpr, false))
				{
					// The link formula is stored only on request; otherwise the series stand alone
					// and reset will not rebuild them.
					categoryRef.setFormula(bStoreFormula ? pRange : null);
					categoryRef.refresh();
					return;
				}

				// A failed build restores the old orientation before the bad argument error.
				seriesInRows = aOldOrientation;
			}
		}
		Obj.throwF1BadArgument();
	}
	
	void shareCategories()
	{
		int nSize = getSize2();
		CachedRange pCategory = getFirstSeries().getFormulaAt(2);
		
		for (int i = 1; i < nSize; i++)
		{
			// Only the formula is shared; each series evaluates its own categories value.
			getSeries(i).getSlotAt(2).setFormula(pCategory);
		}	
	}

	void setSeriesAt(SeriesArray pArr, int iSeries)
	{
		int nOld = getSize2();
		if (iSeries >= nOld)
		{
			seriesList.setSize(iSeries + 1, true);
			seriesList.setObject(iSeries, pArr);
		}
		else if (getSeries(iSeries) == null)
		{
			seriesList.setObject(iSeries, pArr);
		}
		else
		{
			// An occupied index makes the series go at the end instead.
			setSeriesAt(pArr, nOld);
		}
	}
	
	void removeEmptySeries()
	{
		for (int i = 0; i < getSize2(); i++)
		{
			if (getSeries(i) == null)
				seriesList.delete(i--, 1);
		}
	}

	ChartSelector getChartView(ChartControl view)
	{
		return ((ChartHost) view.getView()).getSelector();
	}
	
	BasicLocaleInfo getLocaleInfo(boolean bLocalized)
	{
		Group group = getGroup2();
		return bLocalized ? group.getBasicLocaleInfo() : group
						.getBasicLocaleInfo(536870912);
	}

	protected EvalResult evaluateFormula(CachedRange pFormula)
	{
		return getCalcEngine().evaluate(pFormula, sheet, 0, 0,
			false);
	}

	CachedRange parseFormula(String szText, boolean bLocalized) throws F1Exception
	{
		return getCalcEngine().parse(szText, getBook(), sheet, 0, 0,
			32, getLocaleInfo(bLocalized));
	}
	
	TextBuffer unparseFormula(CachedRange pRange, boolean bLocalized) 
	{
		return pRange == null ? null : getCalcEngine().unparse(pRange, 
		getBook(), null, 0, 0, getLocaleInfo(bLocalized));
	} 	
	
	public int getFormulaCount()
	{
		int nCount = 0;
		if (hasLinkFormula())
			nCount++;
		if (titleRef.hasFormula())
			nCount++;
		if (xAxisRef.hasFormula())
			nCount++;
		if (yAxisRef.hasFormula())
			nCount++;
			
		// Counts in the same order getFormula and getFormulaContainer walk.
		for (int i = seriesValueRefs.getSize(); i-- > 0;)
		{
			if (getSlotFor(i).hasFormula())
				nCount++;
		}

		for (int j = getSize2(); j-- > 0;)
		{
			SeriesArray pArr = getSeries(j);
			int nCnt2 = pArr.getSize();
			for (int k = nCnt2; k-- > 0;)
			{
				if (pArr.getFormulaAt(k) != null)
					nCount++;
			}
		}

		return nCount;
	}

	public CachedRange getFormula(int nIndex)
	{
		// The order here must match getFormulaCount and getFormulaContainer: link, title, x axis,
		// y axis, group slots from last, then series from last and their slots from last.
		int nCurr = 0;
		if (hasLinkFormula() && nCurr++ == nIndex)
			return categoryRef.formula;
		if (titleRef.hasFormula() && nCurr++ == nIndex)
			return titleRef.formula;
		if (xAxisRef.hasFormula() && nCurr++ == nIndex)
			return xAxisRef.formula;
		if (yAxisRef.hasFormula() && nCurr++ == nIndex)
			return yAxisRef.formula;

		CachedRange pTmp;
		for (int i = seriesValueRefs.getSize(); i-- > 0;)
		{
			pTmp = getSlotFor(i).formula;
			if (pTmp != null && nCurr++ == nIndex)
				return pTmp;
		}

		for (int j = getSize2(); j-- > 0;)
		{
			SeriesArray pArr = getSeries(j);
			for (int k = pArr.getSize(); k-- > 0;)
			{
				pTmp = pArr.getFormulaAt(k);
				if (pTmp != null && nCurr++ == nIndex)
					return pTmp;
			}
		}
		return null;
	}

	public FormulaContainer getFormulaContainer(int nIndex)
	{
		int nCurr = 0;
		if (hasLinkFormula() && nCurr++ == nIndex)
			return categoryRef;
		if (titleRef.hasFormula() && nCurr++ == nIndex)
			return titleRef;
		if (xAxisRef.hasFormula() && nCurr++ == nIndex)
			return xAxisRef;
		if (yAxisRef.hasFormula() && nCurr++ == nIndex)
			return yAxisRef;

		SeriesSlot pSlot;
		for (int i = seriesValueRefs.getSize(); i-- > 0;)
		{
			pSlot = getSlotFor(i);
			if (pSlot.hasFormula() && nCurr++ == nIndex)
				return pSlot;
		}

		for (int j = getSize2(); j-- > 0;)
		{
			SeriesArray pArr = getSeries(j);
			for (int k = pArr.getSize(); k-- > 0;)
			{
				pSlot = pArr.getSlotAt(k);
				if (pSlot.hasFormula() && nCurr++ == nIndex)
					return pSlot;
			}
		}
		return null;
	}

	int read(BinaryReader pRdr) throws Exception
	{
		int nOfs = super.read(pRdr);
		
		// Older formats or streams without the extension carry a separate rectangle record before
		// the chart.
		if (!isVersion13((BinaryStream) pRdr) || !pRdr.busy)
		{
			// read the rectangle
			pRdr.skipBytes(2);
			pRdr.skipBytes(16);
			readRect(pRdr);
		}

		// read the chart
		new ChartRecordParser(this, pRdr, false).parseRecords();

		return nOfs;
	}

	/** Reads the chart's bounds in twips: left, top, width and height. */
	void readRect(BinaryReader pRdr) throws Exception
	{
		int left = pRdr.readInt();
		int top = pRdr.readInt();
		int width = pRdr.readInt();
		int height = pRdr.readInt();
		chartView.getBounds().setRect(left, top, width, height);
	}

	/** Writes the chart's bounds as readRect reads them. */
	void writeRect(DataWriter pWtr) throws Exception
	{
		BoundsRect rect = chartView.getBounds();
		pWtr.writeInt(rect.left);
		pWtr.writeInt(rect.top);
		pWtr.writeInt(rect.width);
		pWtr.writeInt(rect.height);
	}

	void readExtra(BinaryReader pRdr) throws Exception
	{
		// read the chart
		new ChartRecordParser(this, pRdr, true).parseRecords();
	}

	protected boolean writeHeader(DataWriter pWtr) throws Exception
	{
		// only formats 4, 11 and 13 get the chart
		if (((BinaryStream) pWtr).lastRecordId != 4
		&& ((BinaryStream) pWtr).lastRecordId != 11
		&& ((BinaryStream) pWtr).lastRecordId != 13)
		{
			return false;
		}

		if (!super.writeHeader(pWtr))
			return false;

		// write the rectangle, in the object record where read takes it (2 + 16 bytes, then the rect)
		pWtr.writeZeros(2);
		pWtr.writePadding(16);
		writeRect(pWtr);
		pWtr.endRecord();

		// the chart's records keep full headers in the native stream too
		boolean bNative = pWtr.useInput;
		pWtr.useInput = false;
		try
		{
			new ChartRecordWriter(this, pWtr, false).write();
		}
		finally
		{
			pWtr.useInput = bNative;
		}

		return true;
	}

	void writeExtra(DataWriter pWtr) throws Exception
	{
		new ChartRecordWriter(this, pWtr, true).write();
	}

	/**
	 * The slots of one series: 0 = name, 1 = values, 2 = categories or
	 * x values, 3 = sizes.
	 */
	class SeriesArray extends Array
	{
		SeriesArray()
		{
			// Every series always has four slots, so getSlotAt(0) to getSlotAt(3) never return
			// null for a built series.
			setSize(4, true);
			for (int i = 0; i < getSize(); i++)
			{
				setObject(i, new SeriesSlot());
			}
		}

		public void copyFrom(SeriesArray rOther, CopyContext copyContext) throws F1Exception
		{
			for (int i = 0; i < getSize(); i++)
			{
				getSlotAt(i).copyFrom(rOther.getSlotAt(i), copyContext);
			}
		}

		SeriesSlot getSlotAt(int iSlot)
		{
			return (SeriesSlot) getObject(iSlot);
		}

		CachedRange getFormulaAt(int iSlot)
		{
			return getSlotAt(iSlot).formula;
		}

		EvalResult getValueAt(int iSlot)
		{
			return getSlotAt(iSlot).value;
		}

		Cell getCategoryCell(int iPoint)
		{
			EvalResult pCategories = getValueAt(2);
			return pCategories.isEmpty() ? chartView.getValueRef(iPoint) : pCategories.getElement(0, iPoint);
		}

		Cell getPointCell(int iPoint, int iSlot)
		{
			SeriesSlot slot = getSlotAt(iSlot);
			// A formula holding text values uses default categories, not the cell values, for its
			// points.
			if (slot.formula != null && slot.nameType != 3)
			{
				return slot.value.getElement(0, iPoint);
			}
			return chartView.getValueRef(iPoint);
		}

		TextBuffer getDefaultName(int iSeries)
		{
			return chartView.getSeriesName(iSeries);
		}

		String getNameFormulaText(int iSeries)
		{
			SeriesSlot slot = getSlotAt(0);
			String szName = slot.getFormulaText();
			if (!slot.hasFormula() && hasDefaultName(iSeries))
			{
				szName = null;
			}
			return szName;
		}

		String getName(int iSeries, boolean bLocalized)
		{
			String szName = getSlotAt(0).getFormulaString(bLocalized);
			if (szName == null && !hasDefaultName(iSeries))
			{
				return getNameValue();
			}
			return szName;
		}

		String getNameValue()
		{
			return getSlotAt(0).getValueText();
		}

		Cell getFirstNameCell()
		{
			return getValueAt(0).getCell(0, 0);
		}

		Cell getLabelCell()
		{
			return null;
		}

		int getValueCount(int iSlot)
		{
			return getValueAt(iSlot).countElements();
		}

		boolean hasDefaultName(int iSeries)
		{
			// A name equal to the default for its position counts as default, so a typed name
			// matching it is treated as default too.
			return getNameValue().equals(getDefaultName(iSeries).toString());
		}

		void refresh(boolean bDirty, int iSeries)
		{
			for (short s = 0; s < getSize(); s++)
			{
				SeriesSlot slot = getSlotAt(s);
				slot.refresh();
				if (bDirty)
				{
					if (s == 0)
					{
						// fill in the default name
						EvalResult pName = slot.value;
						// Only an empty name slot gets a default name; text typed by the user is
						// kept.
						if (pName.isEmpty())
						{
							pName.setText(getDefaultName(iSeries));
						}
					}
					else if (s == 2)
					{
						// The categories slot is checked for text after each refresh so point
						// cells know when to use default categories.
						slot.updateNameType();
					}
				}
			}
		}

		void setFormulaAt(int iSlot, CachedRange pFormula)
		{
			getSlotAt(iSlot).setFormula(pFormula);
		}

		void setNameText(String szName)
		{
			getSlotAt(0).setText(szName);
		}
	}
	
	/**
	 * Keeps a formula and its evaluated value, or a text value.
	 */
	class SeriesSlot extends Obj implements FormulaContainer
	{
		EvalResult value;
		CachedRange formula;
		
		/**
		 * 1, or 3 once a text value is found in the evaluated values
		 */
		short nameType;

		SeriesSlot()
		{
			value = GRChart.this.getCalcEngine().getValue();
			nameType = 1;
		}
		
		public void copyFrom(SeriesSlot rOther, CopyContext copyContext) 
							throws F1Exception
		{
			// The formula is copied through the copy context so references follow the destination
			// book.
			formula = rOther.hasFormula() ? rOther.formula.copy(
							copyContext) : null;
			value.copyFrom(rOther.value);
		}
		
		void defineName(CellRange pRange, String szName, boolean bLocal)
						throws F1Exception
		{
			String szExpr = formatRange(GRChart.this.sheet, pRange, bLocal).toString();
			getBook().setDefinedName(szName, szExpr, GRChart.this.sheet, 0,
							0, (short) 4096);
			// The slot refers to the new defined name, not to the range itself.
			setReference(szName, false, false, false, false);
		}
		
		void updateNameType()
		{
			nameType = 1;
			if (hasFormula())
			{
				// Only the first getMaxPoints values are checked, matching the number of points
				// the chart draws.
				int nSize = Math.min(chartView.getMaxPoints(), getValueCount());
							
				for (int i = 0; i < nSize; i++)
				{
					Cell values = value.getElement(0, i);
					if (values != null && values.isText())
					{
						// Any text among the values switches the slot to type 3, and getPointCell
						// then falls back to default categories.
						nameType = 3;
						return;
					}
				}
				return;
			}
		}
		
		int getValueCount()
		{
			return value.countElements();
		}
		
		String getFormulaText()
		{
			if (hasFormula())
			{
				TextBuffer szTmp = unparseFormula(formula, true);
				szTmp.insert('=', 0);

				return szTmp.toString();
			}
			
			return getValueText();
		}
		
		String getFormulaString(boolean bLocalized)
		{
			TextBuffer szTmp = unparseFormula(formula, bLocalized);
			return szTmp == null ? null : szTmp.toString();
		}
		
		String getText(boolean bLocalized)
		{
			String szRef = getFormulaString(bLocalized);

			if (szRef == null)
				szRef = getValueText();
								
			return szRef;
		}
		
		String getValueText()
		{
			TextBuffer szTmp = new TextBuffer();
			value.appendText(szTmp);
			return szTmp.toString();
		}

		boolean hasFormula()
		{
			return formula != null;
		}
		
		void refresh()
		{
			if (hasFormula())
			{
				// The value follows the formula; text typed without a formula survives the
				// refresh, while any other value is cleared.
				value.copyFrom(evaluateFormula(formula));
			}
			else if (!value.isText())
			{
				value.clear();
			}
		}
		
		public CachedRange setFormula(CachedRange pNewFormula)
		{
			CachedRange old = formula;
			formula = pNewFormula;
			// Clearing the value makes refresh with bDirty fill in a default name when this is the
			// name slot.
			value.clear();
			return old;
		}
		
		/**
		 * A leading "=" makes the string a formula; otherwise it is kept as text.
		 */
		void setFormulaOrText(String szFormula) throws F1Exception
		{
			Group group = getGroup2();
			StringParser tokenizer = group
							.getStringParser(szFormula);

			try
			{
				// Character 61 is '='; with it the rest parses as a localized reference, without
				// it the string is kept as text.
				if (tokenizer.skip((short) 61))
					setReference(tokenizer.toString(), true, false, 
										false, true);
				else
				{
					setFormula((CachedRange) null);
					if (szFormula.length() > 0)
						setText(szFormula);
				}
			}
			finally
			{
				group.release(tokenizer);
			}
		}
		
		void setLocalReference(String szFormula, boolean bAllowRegions, 
						boolean bAllow2D, boolean bOptional) throws F1Exception
		{
			Group group = getGroup2();
			StringParser tokenizer = group
							.getStringParser(szFormula);

			try
			{
				// skip a leading '='
				tokenizer.skip((short) 61);
				setReference(tokenizer.toString(), true, bAllowRegions, 
								bAllow2D, bOptional);
			}
			finally {
				group.release(tokenizer);
			}
		}

		void setReference(String szFormula, boolean bLocalized, boolean bAllowRegions, 
						boolean bAllow2D, boolean bOptional) throws F1Exception
		{
			CachedRange pNewFormula = parseFormula(szFormula, bLocalized);

			if (pNewFormula == null)
			{
				if (!bOptional)
					Obj.throwF1BadArgument();
			}
			else
			{
				EvalResult evalues = evaluateFormula(pNewFormula);

				SheetImpl pTestSheet = evalues.getSheet();
				boolean bValid;

				// References to hidden sheets are refused, whatever their shape.
				if (pTestSheet != null
								&& pTestSheet.isHidden())
				{
					bValid = false;
				}
				else if (evalues.isCell())
					bValid = true;
				else if (evalues.isRange())
				{
					// Unless 2D ranges are allowed, a range must be one
					// column wide or one row tall
					bValid = bAllow2D
									|| evalues.getRowCount() <= 1
									|| evalues.getColCount() <= 1;
				}
				else if (evalues.isArrayData())
				{
					if (bAllowRegions)
					{
						bValid = true;
						if (!bAllow2D)
						{
							NameExpression aRegion = new NameExpression();
							evalues.collectRanges(aRegion);
							for (
											int iRegion = 0, nRegions = aRegion.getRangeCount(); iRegion < nRegions; iRegion++)
							{
								CellRange range = aRegion.getRange(iRegion);
								if (range.getColumnCount() > 1 && range.getColCount() > 1)
								{
									bValid = false;
									break;
								}
							}
						}
					}
					else
						bValid = false;
				}
				else if (!evalues.isTabular()
								&& !evalues.isArrayFormula())
				{
					bValid = false;
				}
				else
				{
					// Arrays and vectors must be one-dimensional; the bAllow2D flag is not applied
					// to them.
					bValid = evalues.getRowCount() <= 1
									|| evalues.getColCount() <= 1;
				}

				if (!bValid)
				{
					Obj.throwF1BadArgument();
				}
			}

			// A null formula with bOptional clears the slot, since setFormula also clears the
			// cached value.
			setFormula(pNewFormula);
		}

		/**
		 * Sets a reference; if the string is no valid reference it is kept as text.
		 */
		void setReferenceOrText(String szFormula, boolean bLocal)
						throws F1Exception
		{
			try
			{
				setReference(szFormula, bLocal, false, false,
								true);
			}
			catch (F1Exception e)
			{
				// Error 2 is passed on; any other parse or validation failure leaves the string as
				// plain text.
				if (e.getError() == 2)
					throw e;
				setFormula((CachedRange) null);
			}
			
			// An empty string clears the slot; it is not stored as empty text.
			if (formula == null && szFormula.length() > 0)
				setText(szFormula);
		}
		
		void setText(String szFormula)
		{
			formula = null;
			value.setText(szFormula);
		}

		public CachedRange getFormula()
		{
			return formula;
		}

		public SheetImpl getSheet()
		{
			return GRChart.this.sheet;
		}

		public CachedRange swapFormula(CachedRange pNewFormula)
		{
			CachedRange temp = formula;
			formula = pNewFormula;
			return temp;
		}
	}
}
