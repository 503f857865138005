/*
 * Positions a marker box per value and joins consecutive markers with straight segments for
 * line-type series. computeLayout fills the boxes after update has sized the list. paintData and
 * hitTest then walk the same boxes. When the source's empty-values mode is 0, both skip invalid
 * entries and break the line at them. Markers themselves are drawn in paintOverlay, and only for
 * boxes whose corner lies inside the bounds check.
 */
package com.f1j.chart;

import com.f1j.math.DataIcon;
import com.f1j.paint.BoundsRect;
import com.f1j.paint.DrawContext;
import com.f1j.paint.PolygonData;
import com.f1j.paint.Rgn;
import com.calnodor.util.Array;

class LineSeries extends SeriesBase {
	private Array points = new Array();
	
	LineSeries(ChartRenderer cr) {
		super(cr);
	}
	
	@Override
	public boolean supportsType(short type) {
		return type == 1 || type == 8;
	}

	@Override
	public void extendBounds(BoundsRect bounds) {
		super.extendBounds(bounds);

		int ptw = chartRenderer.insetX;
		int pth = chartRenderer.insetY;
		BoundsRect eb = getBoundsCheck();
		
		// Each box is grown by the inset only for the union and then shrunk back, because the
		// stored boxes are reused for painting and hit tests.
		for (int i=size; i-->0;) {
			BoundsRect pb = getPoint(i);
			if (eb.containsCorner(pb)) {
				pb.inflate(ptw,pth);
				bounds.union(pb);
				pb.inflate(-ptw,-pth);
			}
		}
	}
	
	@Override
	public void paintData(DrawContext dc) {
		if (getSource().getEmptyValuesType() == 0) {
			// idx advances only on entries with valid data, so point slots stay packed. An invalid
			// entry resets last, which leaves a gap in the line.
			int idx = 0;
			int count = spec.getSize3();
			BoundsRect last = null;
		
			for (int i=0; i<count; i++) {
				SeriesInterface series = spec.getSeriesAt(i);
				if (series.hasValidData()) {
					BoundsRect pb = getPoint(idx++);
					if (last != null) {
						chartRenderer.paintFrame(dc, series);
						dc.lineSegment(last.getCenterX(), last.getCenterY(), pb.getCenterX(), pb.getCenterY());
					}
					last = pb;
				} else {
					last = null;
				}
			}
			return;
		}
		
		BoundsRect last = null;
		
		for (int i=0; i<size; i++) {
			BoundsRect pb = getPoint(i);
			if (last != null) {
				chartRenderer.paintFrame(dc, getSeries(i));
				dc.lineSegment(last.getCenterX(), last.getCenterY(), pb.getCenterX(), pb.getCenterY());
			}
			last = pb;
		}
	}

	@Override
	public PolygonData getPointBounds(int i) {
		BoundsRect be = getPoint(i);
		
		BoundsRect workspace = chartRenderer.setScratchRect( be );
		// Grows the marker box to at least outerX by outerY, half on each side, while a larger box
		// keeps its size. Example: a 6-pixel-wide box with outerX 10 grows by 2 on each side.
		int ptw = chartRenderer.outerX - workspace.width;
		int pth = chartRenderer.outerY - workspace.height;
		workspace.inflate(Math.max(ptw / 2, 0), Math.max(pth / 2, 0));
		return workspace.toRectCopy();
	}
	
	@Override
	public PolygonData getPolygon() {
		// Uses the same vertex order as the area band, top edge forward and bottom edge backward.
		// Each edge lies borderY off the marker centre.
		int bottom = size * 2 - 1;
		PolygonData curve = new PolygonData(size * 2);
		
		for (int i=0; i<size; i++) {
			BoundsRect pb = getPoint(i);
			
			int x = pb.getCenterX();
			int y1 = pb.getCenterY() - chartRenderer.borderY;
			int y2 = pb.getCenterY() + chartRenderer.borderY;
			
			curve.xs[i] = x;
			curve.xs[bottom] = x;
			curve.ys[i] = y1;
			curve.ys[bottom] = y2;
			bottom--;
		}
		
		return curve;
	}
	
	public void update(ChartSeriesSpec series) {
		super.update(series);
		
		int np = getSize();
		
		resize(points, np);
	}
	
	@Override
	public void computeLayout(DrawContext dc) {
		AxisMapping pointS = getXValueAxis();
		AxisMapping labelS = getYValueAxis();
		PointList pointSeries = getPointList();
		
		for (int i=0; i<size; i++) {
			PointValue pe = pointSeries.getItem(i);
			int x = pointS.toPixel( pe.getPosition(), false );
			int y = labelS.toPixel( pe.getEnd(), false );
			
			BoundsRect pb = getPoint(i);
			SeriesInterface series = getSeries(i);
			
			Marker mark = series.getMarkerSettings();
			// The marker box is computed into the stored box pb, which later painting and hit
			// tests read.
			ChartRenderer.computeMarkerBounds(dc, x, y, -1, mark, pb, series.getDisplayIndex());
			
			ItemRenderer pi = getItemRenderer(i);
			pi.paintMarker(dc, x, y, 0);
		}
	}

	void hitTest(ChartSelector ms) {
		// Mirrors paintData, so a hit on a drawn segment selects the later of its two points.
		if (getSource().getEmptyValuesType() == 0) {
			int seriesPos = 0;
			int seriesCount = spec.getSize3();
			BoundsRect last = null;
		
			for (int i=0; i<seriesCount; i++) {
				SeriesInterface series = spec.getSeriesAt(i);
				if (series.hasValidData()) {
					BoundsRect pb = getPoint(seriesPos);
					if (last != null) {
						int x1 = last.getCenterX();
						int y1 = last.getCenterY();
						int x2 = pb.getCenterX();
						int y2 = pb.getCenterY();
						if (DataIcon.hitSegment(x1,y1,x2,y2, ms.hitX, ms.hitY)) {
							CellRegion pm = getItemRegion(seriesPos);
							paintSelection(ms, pm);
							return;
						}
					}
					last = pb;
					seriesPos++;
				} else {
					last = null;
				}
			}
			return;
		}
		
		BoundsRect last = null;
		
		for (int i=0; i<size; i++) {
			BoundsRect pb = getPoint(i);
			if (last != null) {
				int x1 = last.getCenterX();
				int y1 = last.getCenterY();
				int x2 = pb.getCenterX();
				int y2 = pb.getCenterY();
				if (DataIcon.hitSegment(x1,y1,x2,y2, ms.hitX, ms.hitY)) {
					CellRegion pm = getItemRegion(i);
					paintSelection(ms, pm);
					break;
				}
			}
			last = pb;
		}
	}
	
	/**
	 * Tests the marker boxes rather than the segments.
	 */
	void hitTestPoints(ChartSelector ms) {
		for (int i=0; i<size; i++) {
			BoundsRect pb = getPoint(i);
			if (pb.containsPoint(ms.hitX, ms.hitY)) {
				CellRegion pm = getItemRegion(i);
				paintSelection(ms, pm);
				break;
			}
		}
	}

	void paintOverlay(DrawContext dc) {
		BoundsRect bounds = getBoundsCheck();
		for (int i=0; i<size; i++) {
			BoundsRect pb = getPoint(i);
			if (bounds.containsCorner(pb)) {
				SeriesInterface series = getSeries(i);
				Marker mark = series.getMarkerSettings();
				chartRenderer.paintMarker(dc, mark, pb, series.getDisplayIndex());
			}
		}
	}

	BoundsRect getPoint(int i) {
		return (BoundsRect) points.getObject(i);
	}

	public void addRegions(Rgn region) {
		ChartSelector.addAllBounds(region, points);
	}

	/**
	 * The region marks only the centre of the marker box.
	 */
	public void addRegion(Rgn rgn, int i) {
		BoundsRect pb = getPoint(i);
		ChartSelector.addCenterOfBounds(rgn, pb);
	}
	
}
