package com.f1j.swing;

import com.f1j.paint.BoundsRect;
import com.f1j.paint.DrawContext;
import com.f1j.paint.ImageMapDrawContext;
import com.f1j.spreadsheet.GRChart;
import com.f1j.spreadsheet.GRObject;
import com.f1j.spreadsheet.GRObjectPos;
import com.f1j.spreadsheet.SheetImpl;
import com.f1j.spreadsheet.SheetViewInfo;
import com.calnodor.util.F1Exception;
import com.calnodor.util.Obj;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Polygon;
import java.awt.Rectangle;

/**
 * This class uses JBook to create images and imagemaps from GRCharts.
 * <br>
 * @see  com.f1j.swing.ImageEncoder
 * @see  com.f1j.swing.JBook
 * @see  com.f1j.spreadsheet.GRChart 
 */
public class ChartImageEncoder extends ImageEncoder implements ImageDrawIF {

	private GRChart chart = null;
	
	// variables that are set in prepare()
	private int width;
	private int height;
	private int chartWidth;
	private int chartHeight;
	private int scale;

	/**
	 * Creates a ChartImageEncoder.
	 */
	public ChartImageEncoder() {
		super();
		setDrawer(this);
	}

	/**
	 * Encodes the specified chart into an image using the chart's original size
	 * and scale in its enclosing book.
	 * @param book the book that contains the given chart.
	 * @param chart the chart to be encoded.
	 * @exception F1Exception if an invalid parameter is passed.
	 */
	public void encode(JBook book, GRChart chart) throws F1Exception {
		// Only this overload checks its arguments before measuring; the others rely on prepare,
		// which runs after measure.
		if ((book == null) || (chart == null)) {
			Obj.throwF1BadArgument();
		}
		Rectangle bounds = measure(book, chart, true);
		prepare(book, chart,
				bounds.width, bounds.height,
				bounds.width, bounds.height,
				chart.getSheet().getViewInfo().getViewScale());
	}

	/**
	 * Encodes the specified chart into an image using the chart's original size
	 * and a 100% scale always
	 * @param book the book that contains the given chart.
	 * @param chart the chart to be encoded.
	 * @exception F1Exception if an invalid parameter is passed.
	 */
	public void encodeWithoutViewScale(JBook book, GRChart chart) throws F1Exception {
		// Measured without view scale so the chart size matches the fixed 100% scale passed to
		// prepare.
		Rectangle bounds = measure(book, chart, false);
		prepare(book, chart,
				bounds.width, bounds.height,
				bounds.width, bounds.height,
				100);
	}
	
	
	
	/**
	 * Encodes the specified chart into an image that is the specified
	 * width and height
	 * @param book the book that contains the given chart.
	 * @param chart the chart to be encoded.
	 * @param width the width of the image to be created.
	 * @param height the height of the image to be created.
	 * @exception F1Exception if an invalid parameter is passed.
	 */
	public void encode(JBook book, GRChart chart, int width, int height) throws F1Exception {
		// getOptimalSize shrinks dim to the scaled chart, so the image keeps the requested size
		// and the chart is centered within it.
		Dimension dim = new Dimension(width, height);
		int scale = getOptimalSize(book, chart, dim);
		prepare(book, chart, width, height, dim.width, dim.height, scale);
	}

	/**
	 * Encodes the specified chart into an image of the specified height, width, and scale
	 * @param book the book that contains the given chart.
	 * @param chart the chart to be encoded.
	 * @param width the width of the image to be created.
	 * @param height the height of the image to be created.
	 * @param scale the scale of the image to be created.
	 * @exception F1Exception if an invalid parameter is passed.
	 */
	public void encode(JBook book, GRChart chart, int width, int height, int scale) throws F1Exception {
		prepare(book, chart, width, height, width, height, scale);
	}
	
	/**
	 * Returns the text value of the data point specified by seriesName and pointName
	 * @param seriesName the name of the series containing the desired data point
	 * @param pointName the name of the data point.
	 * @exception F1Exception if an invalid parameter is passed.
	 */
	public String getDataPointValue(String seriesName, String pointName) throws F1Exception {
		// A point with no value is treated as a bad argument rather than returned as null.
		String value = getNestedMapNode((short) 105, seriesName, (short) 106, pointName).getValue();
        if (value == null) {
            Obj.throwF1BadArgument();
        }
		return value;
	}

	/**
	 * Returns the optimal scale for the specified width and height for the given chart.  
	 * <br>Use this method to get a scale that avoids clipping the image.
	 * The given dimension is adjusted to the size of the scaled chart.
	 * @param book the book that contains the given chart.
	 * @param chart the chart to get the optimal scale for. 
	 * @param dim dimension that contains the desired height and width of the image.
	 * @exception F1Exception if an invalid parameter is passed.
	 */
	public int getOptimalSize(JBook book, GRChart chart, java.awt.Dimension dim)	throws F1Exception {
		int scaleX;
		int scaleY;
		int optScale;
		int x;
		int y;
		
		// Only when both sides are non-positive is the chart's own size and sheet scale used; one
		// positive side takes the fitting path.
		if ((dim.width <= 0) && (dim.height <= 0)) {
			Rectangle bounds = measure(book, chart, true);
			dim.width = bounds.width;
			dim.height = bounds.height;
			optScale = getScale(book, chart);
		} else {
			Rectangle bounds = measure(book, chart, false);
			// A zero height in bounds gives an infinite ratio here; the fitting path assumes the
			// chart has a non-empty size.
			double ratio = (double) bounds.width / (double) bounds.height;
			// The other side needed to keep the chart's aspect ratio; rounding can overshoot by
			// one pixel, so x is pulled back when it lands exactly one past the requested width.
			x = (int) ((double) dim.height * ratio + 0.5d);
			if (x - 1 == dim.width) {
				// Rounding can overshoot by one pixel, so y is pulled back when it lands exactly
				// one past the requested height.
				x--;
			}
			y = (int) ((double) dim.width / ratio + 0.5d);
			if (y - 1 == dim.height) {
				y--;
			}
			scaleX = dim.width - x;
			scaleY = dim.height - y;
			double factor;
			// Fit by width when the width-driven height fits with less or equal slack; otherwise
			// fit by height. Example: bounds 400x200, dim 300x300 gives x=600, y=150, scaleX=-300,
			// so the height branch runs with factor 0.5.
			if ((scaleX >= 0) && ((scaleY < 0) || (scaleX <= scaleY))) {
				factor = (double) x / (double) bounds.width;
				y = (int) (factor * (double) bounds.height + 0.5d);
				// Rounding the derived side can exceed the requested box; it is clamped and the
				// factor recomputed so the scaled chart never spills past dim.
				if (y > dim.height) {
					y = dim.height;
					factor = (double) y / (double) bounds.height;
				}
			} else {
				factor = (double) y / (double) bounds.height;
				x = (int) (factor * (double) bounds.width + 0.5d);
				if (x > dim.width) {
					x = dim.width;
					factor = (double) x / (double) bounds.width;
				}
			}
			dim.width = x;
			dim.height = y;
			// Factor becomes a percentage rounded to nearest; 0.5 yields 50.
			optScale = (int) (factor * 100.0d + 0.5d);
		}
		return optScale;
	}

	/**
	 * Gets the polygon region for the specified chart as it appears in the image.
	 * @exception F1Exception 
	 */ 
	public Polygon getImageMapChartCoordinates() throws F1Exception {
		return getAreaPolygon((short) 100, null);
	}

	/**
	 * Gets the polygon region for the specified data point as it appears in the image.
	 * @param seriesName the name of the series that contains the desired data point.
	 * @param pointName the name of the data point. 
	 * @exception F1Exception if an invalid parameter is passed.
	 */	
	public Polygon getImageMapDataPointCoordinates(String seriesName, String pointName) throws F1Exception {
		return getNestedAreaPolygon((short) 105, seriesName, (short) 106, pointName);
	}

	/**
	 * Gets the polygon region for the legend as it appears in the image.
	 * @exception F1Exception if an invalid parameter is passed.
	 */	
	public Polygon getImageMapLegendCoordinates() throws F1Exception {
		return getAreaPolygon((short) 102, null);
	}

	/**
	 * Gets the polygon region for the specified legend item as it appears in the image.
	 * @param legendItem the name of the legend item to get the polygon region for
	 * @exception F1Exception if an invalid parameter is passed.
	 */	
	public Polygon getImageMapLegendItemCoordinates(String legendItem) throws F1Exception {
		return getAreaPolygon((short) 103, legendItem);
	}

	/**
	 * Gets the polygon region for the plot as it appears in the image.
	 * @exception F1Exception if an invalid parameter is passed.
	 */	
	public Polygon getImageMapPlotCoordinates() throws F1Exception {		
		return getAreaPolygon((short) 101, null);
	}

	/**
	 * Gets the polygon region for the specified series as it appears in the image.
	 * @param name the name of the series to get the polygon region for
	 * @exception F1Exception if an invalid parameter is passed.
	 */	
	public Polygon getImageMapSeriesCoordinates(String name) throws F1Exception {
		return getAreaPolygon((short) 105, name);
	}

	/**
	 * Gets the polygon region for the title as it appears in the image.
	 * @exception F1Exception if an invalid parameter is passed.
	 */	
	public Polygon getImageMapTitleCoordinates() throws F1Exception {		
		return getAreaPolygon((short) 104, null);
	}

	/**
	 * Sets the URL for the polygon representing the specified data point in the image map.
	 * @param seriesName the name of the series.
	 * @param pointName the name of the data point
	 * @param url the URL to set as the image map. 
	 * @exception F1Exception if an invalid parameter is passed.
	 */	
	public void setImageMapDataPointUrl(String seriesName, String pointName, String url) throws F1Exception {
		getNestedMapNode((short) 105, seriesName, (short) 106, pointName).setUrl(url);
	}

	/**
	 * Sets the URL for the polygon representing the specified legend item in the image map.
	 * @param legendItem the name of the legend item. 
	 * @param url the URL to set as the image map. 
	 * @exception F1Exception if an invalid parameter is passed.
	 */	
	public void setImageMapLegendItemUrl(String legendItem, String url) throws F1Exception {
		getMapNode((short) 103, legendItem).setUrl(url);
	}

	/**
	 * Sets the URL for the polygon representing the specified series in the image map.
	 * @param name the name of the series. 
	 * @param url the URL to set as the image map. 
	 * @exception F1Exception if an invalid parameter is passed.
	 */	
	public void setImageMapSeriesUrl(String name, String url) throws F1Exception {
		getMapNode((short) 105, name).setUrl(url);
	}

	/**
	 * Draws the prepared chart into the given draw context, centered in the image.
	 */
	public boolean encodeDraw(DrawContext dc) {

		// The chart is centered in the image; odd leftover space puts the extra pixel on the right
		// or bottom.
		int xOrg = (width - chartWidth) / 2;
		int yOrg = (height - chartHeight) / 2;

		// fill in the background: the chart's own area paints no fill
		dc.setFillColor(5);
		dc.setBrush(1);
		dc.fillRect(0, 0, width, height);

		// The origin shift is needed only when the chart does not fill the image exactly.
		if ((xOrg != 0) || (yOrg != 0)) {

			// move the origin of the drawContext
			dc.translate(xOrg, yOrg);
		}

		// scale the drawContext
		dc.setScale(scale);

		// An image-map context gets no whole-chart region added here; other contexts get one,
		// offset by the centering origin.
		if (! (dc instanceof ImageMapDrawContext)) {
			addImageMapArea(dc, (short) 0, xOrg, yOrg);
		}
		chart.draw(dc, chartWidth, chartHeight);

		return true;
	}

	/**
	 * Unimplemented - do not use.
	 */
	public boolean encodeDraw(Graphics g) {
		return false;
	}

	/**
	 * verifies the parameters and initializes private members
	 * @exception F1Exception if an invalid parameter is passed.
	 */
	private void prepare(JBook book, GRChart chart,
			int width, int height, int chartWidth, int chartHeight, int scale) throws F1Exception {
		
		// All sizes must be positive and the scale non-negative, because encodeDraw divides
		// leftover space and draws with these stored values.
		if ((book == null) || (chart == null) || 
			(width <= 0) || (height <= 0) || (scale < 0) || 
			(chartWidth <= 0) || (chartHeight <= 0)) 
		{
			Obj.throwF1BadArgument();
		}

		this.chart = chart;

		this.width = width;
		this.height = height;
		this.chartWidth = chartWidth;
		this.chartHeight = chartHeight;
		this.scale = scale;

		// The image is sized to the full width and height, not to the chart size, so centering
		// leaves a filled margin.
		prepareImage((SwingAdapter) book.getAdapter(), width, height);
	}

	/**
	 * returns the scale of a given object's sheet.
	 * @exception F1Exception if an invalid parameter is passed.
	 */
	private int getScale(JBook book, GRObject grObject) throws F1Exception {
		SheetImpl sheet = null;
		SheetViewInfo sheetViewInfo = null;
		int scale = 100;
		int oldSheet = -1;

		// The book's current sheet is switched to the chart's sheet to read its scale; finally
		// always restores the previous sheet, even on failure.
		try {
			oldSheet = book.getSheet();
			sheet = grObject.getSheet();
			book.setSheet(sheet.getSheetNumber());
			sheetViewInfo = sheet.getViewInfo();
			scale = sheetViewInfo.getViewScale();
		} finally {
			// oldSheet stays -1 if getSheet threw, so nothing is restored in that case.
			if ((book != null) && (oldSheet != -1)) {
				book.setSheet(oldSheet);
			}
		}
		return scale;
	}

	/**
	 * determines the measurement of a given object and sets it's sheet to a scale of 100 if necessary.
	 * @exception F1Exception if an invalid parameter is passed.
	 */
	private Rectangle measure(JBook book, GRObject grObject, boolean viewScale)	throws F1Exception {
		SheetImpl sheet = null;
		SheetViewInfo sheetViewInfo = null;
		int oldSheet = -1;
		int oldScale = -1;
		Rectangle rectangle;

		try {
			oldSheet = book.getSheet();
			sheet = grObject.getSheet();
			book.setSheet(sheet.getSheetNumber());
			sheetViewInfo = sheet.getViewInfo();
			// When view scale is to be ignored, the sheet is measured at 100% and its previous
			// scale is put back afterwards.
			if (! viewScale) {
				oldScale = sheetViewInfo.getViewScale();
				if (oldScale != 100) {
					sheetViewInfo.setViewScale(100);
				}
			}

			rectangle = new Rectangle();

			// Sheet type 1 measures from the object's twips size; other types map the object's
			// position to pixels through the book.
			if (sheet.getSheetType() == 1) {
				BoundsRect r = grObject.getTwipsCoordinates();
				rectangle.setSize(scaleToScreen(r.width), scaleToScreen(r.height));
			} else {
				GRObjectPos pos = grObject.getPos();
				book.objectPosToPixels(pos.getX1(), pos.getY1(), pos.getX2(), pos.getY2(), rectangle);
			}

			// The old scale is restored only on normal exit; an exception during measuring leaves
			// the sheet at 100%.
			if ((!viewScale) && (oldScale != 100)) {
				sheetViewInfo.setViewScale(oldScale);
			}
		} 
		finally {
			if ( (book!=null) && (oldSheet != -1) ) {
				book.setSheet(oldSheet);
			}
		}

		return rectangle;
	}

}
