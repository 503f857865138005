/*
 * Lays out, paints and hit-tests one rectangle per value for bar-type series. Each bar gets its
 * own slot within a category cluster shared with the other bar series of the same type. update
 * sizes the rectangle list and creates or drops a trend line. computeLayout then fills each
 * rectangle, records whether its value runs backward, and feeds the trend line segments between
 * neighbouring bars. paintData and hitTest read those rectangles afterwards.
 */
package com.f1j.chart;

import com.f1j.math.DataIcon;
import com.f1j.paint.BoundsRect;
import com.f1j.paint.DrawContext;
import com.f1j.paint.PolygonData;
import com.f1j.paint.Rgn;
import com.calnodor.util.Array;

class BarSeries extends SeriesBase {
	private Array points = new Array();
	/**
	 * Present only when the source is stacked, has series lines set and the series holds more than
	 * one value. It carries size - 1 segments joining neighbouring bars.
	 */
	private PointSeries trendLine;
	
	BarSeries(ChartRenderer cr) {
		super(cr);
	}
	
	@Override
	public boolean supportsType(short type) {
		return type == 0 || type == 4;
	}

	@Override
	public CellRegion createPointModel() {
		return new FlaggedChartElement(this);
	}

	@Override
	public ItemRenderer createRenderer(CellRegion model) {
		return new BarItemRenderer(chartRenderer, model);
	}
	
	public void paintData(DrawContext dc) {
		boolean selected = spec.isSelected();
		boolean stacked = isStacked();
		short barStyle = getSource().getChartStyle();
		
		for ( int i=0; i<size; i++ ) {
			BoundsRect be = getPoint( i );
			SeriesInterface series = getSeries(i);
		
			chartRenderer.drawLayer(dc, series);
			
			if (selected) {
				dc.setPenBlack();
				ChartRenderer.drawRect(dc, be, false);
			} else {
				dc.setPenStyle(series.getDataAccess().getPen());
				
				if (barStyle == 0) {
					ChartRenderer.drawRect( dc, be, true );
				} else {
					// This is the flag set in computeLayout when the bar runs backward. It swaps
					// the start and end corners so the rounded fill runs the other way.
					boolean inverted = !getPointState(i).enabled;
					
					int x1,y1,x2,y2,dx,dy;
					if (stacked) {
						x1 = be.left;
						y1 = inverted ? be.getBottom() : be.top;
						x2 = be.getRight();
						y2 = inverted ? be.top : be.getBottom();
						dx = 1;
						dy = 0;
					} else {
						x1 = inverted ? be.left : be.getRight();
						y1 = be.top;
						x2 = inverted ? be.getRight() : be.left;
						y2 = be.getBottom();
						dx = 0;
						dy = 1;
					}
					
					ChartRenderer.drawRoundRect(dc, x1,y1,x2,y2, dx,dy, true);
				}
			}
		}
	}

	@Override
	public PolygonData getPointBounds(int i) {
		BoundsRect be = getPoint(i);
		return be.toRectCopy();
	}

	public void update(ChartSeriesSpec series) {
		super.update(series);
		
		resize(points, size);
		
		ChartValueSet vs = getSource().getSeriesLines();
		if (size > 1 && vs.isSet() && getSource().isStacked()) {
			if ( !hasTrendLine() ) {
				trendLine = new PointSeries(chartRenderer, 14, (short) 15, true, false);
			}
			trendLine.setModel(vs);
			trendLine.setCount(size - 1);
		} else {
			if ( hasTrendLine() ) {
				trendLine.clear();
				trendLine = null;
			}
		}
	}

	public void computeLayout(DrawContext dc) {
		BarChartHost chartModel = getChartModel();
		ValueScale dataSource = chartModel.getSeriesFor(spec);
		AxisMapping catS = chartModel.getLabelPaint(spec);
		PointList pointSeries = getPointList();
		ChartSource pointSource = getSource();
		boolean selected = spec.isSelected();
		boolean stacked = isStacked();
		boolean negated = dataSource.reversed;
		boolean trend = hasTrendLine();
		int typeCount = countSeriesOfType();
		// Slot of this series inside the cluster, counted as the earlier bar series that share its
		// type.
		int index = countPositiveValues();
		double clusterGap = pointSource.getGapWidth() / 100.0;
		double overlap = pointSource.getOverlap() / 100.0;
		double overlapWidth = (typeCount-1) * overlap;
		int endOther = 0;
		
		for (int i=0; i<size; i++) {
			PointValue pe = pointSeries.getItem(i);
			double catEnd = pe.getPosition();
			int catX1 = catS.toPixel(pe.getStart(), false);
			int catX2 = catS.toPixel(pe.getEnd(), false);
			int posEnd = dataSource.mapValue(catEnd);
			int maxWidth = dataSource.spanOf( catEnd );
			double slotWidth = typeCount + overlapWidth + clusterGap;
			double barWidth = maxWidth / slotWidth;
			// Example: two bars of this type, no overlap, gap 150 and a 70-pixel category give
			// slotWidth 3.5 and barWidth 20. The bars then start at 15 and 35, leaving 15 pixels
			// on each side.
			int barStart = (int)( (maxWidth - barWidth * (typeCount + overlapWidth)) / 2.0 + index * (barWidth + barWidth * overlap) );
			int barDepth = (int)DataIcon.roundHalf(barWidth);

			BoundsRect be = getPoint(i);
			boolean negative;
			
			// In this branch the value runs along y and the bar thickness along x. The else branch
			// swaps the axes.
			if (stacked) {
				be.left = negated ? posEnd - barStart - barDepth : posEnd + barStart;
				be.top = Math.min(catX1, catX2);
				be.width = barDepth;
				be.height = Math.abs(catX2 - catX1);
				
				// A selected bar shrinks to a one-pixel line through its centre.
				if (selected) {
					be.left = be.getCenterX();
					be.width = 1;
				}
				
				// An end pixel lying below the start pixel marks the bar as running backward. The
				// flag is stored on the point state for paintData.
				negative = catX2 > catX1;
				
				// Joins the previous bar's far edge at the previous end value to this bar's near
				// edge at this end value. endOther holds the previous end pixel and is only read
				// from the second bar on.
				if ( trend && i>0 ) {
					BoundsRect prev = getPoint(i-1);
					int x1 = negated ? prev.left : prev.getRight();
					int x2 = negated ? be.getRight() : be.left;
					trendLine.setPointBounds(i-1, x1,endOther, x2,catX2);
				}
			} else {
				be.left = Math.min(catX1, catX2);
				be.top = negated ? posEnd + barStart : posEnd - barStart - barDepth;
				be.width = Math.abs(catX2 - catX1);
				be.height = barDepth;
				
				if (selected) {
					be.top = be.getCenterY();
					be.height = 1;
				}
				
				negative = catX2 < catX1;
				
				if ( trend && i>0 ) {
					BoundsRect prev = getPoint(i-1);
					int y1 = negated ? prev.getBottom() : prev.top;
					int y2 = negated ? be.top : be.getBottom();
					trendLine.setPointBounds(i-1,endOther,y1, catX2,y2);
				}
			}
			
			getPointState(i).enabled = negative;
			getPointRenderer(i).paintBar(dc, be, stacked);
			
			endOther = catX2;
		}
	}
	
	@Override
	void hitTest(ChartSelector ms) {
		// The first bar containing the point wins.
		for (int i=0; i<size; i++) {
			BoundsRect be = getPoint(i);
			if ( be.containsPoint(ms.hitX, ms.hitY) ) {
				CellRegion pm = getItemRegion(i);
				paintSelection(ms, pm);
				break;
			}
		}
	}
	
	@Override
	void paintHighlight(DrawContext dc, ChartSelector ms) {
		if (isActive() && hasTrendLine() ) {
			beginGroup(dc);
			trendLine.visit(dc, ms);
			endGroup( dc );
		}
	}

	BoundsRect getPoint(int i) {
		return (BoundsRect) points.getObject(i);
	}

	private int countPositiveValues() {
		int result = 0;
		int pos = spec.getPosition();
		ChartSource ss = getSource();
		
		while (pos-- > 0) {
			if (isSameType(ss.getItem(pos))) {
				result++;
			}
		}
		
		return result;
	}
	
	private int countSeriesOfType() {
		int result = 0;
		ChartSource ss = getSource();
		int count = ss.getSeriesCount();
		
		// Counts every series in the source, this one included, that is a bar of the same type.
		while (count-- > 0) {
			if (isSameType(ss.getSeriesItem(count))) {
				result++;
			}
		}
		
		return result;
	}

	private boolean isSameType(ChartSeriesSpec compare) {
		return compare.getType() == spec.getType() && compare.isBar();
	}
	
	private boolean hasTrendLine() {
		return trendLine != null;
	}

	public boolean isStacked() {
		return getHost().visible;
	}

	private FlaggedChartElement getPointState(int index) {
		return (FlaggedChartElement) getItemRegion(index);
	}

	private BarItemRenderer getPointRenderer(int index) {
		return (BarItemRenderer) getItemRenderer(index);
	}

	public void addRegions(Rgn region) {
		ChartSelector.addAllBounds(region, points);
	}

	public void addRegion(Rgn rgn, int i) {
		BoundsRect be = getPoint(i);
		ChartSelector.addBoundsMarkers(rgn, be);
	}

}
