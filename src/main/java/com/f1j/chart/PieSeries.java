/*
 * Draws a full circle per value. Its centre comes from the position and end values, and its size
 * follows the start value. computeLayout rebuilds each circle path in the arc list that update
 * sized. Painting, hit testing and region markers reuse those paths.
 */
package com.f1j.chart;

import com.f1j.paint.BoundsRect;
import com.f1j.paint.DrawContext;
import com.f1j.paint.PolygonData;
import com.f1j.paint.Rgn;
import com.calnodor.util.Array;

class PieSeries extends SeriesBase {
	private Array arcs = new Array();
	
	PieSeries(ChartRenderer cr) {
		super(cr);
	}
	
	@Override
	public boolean supportsType(short type) {
		return type == 9;
	}

	@Override
	public void paintData(DrawContext dc) {
		for (int i=0; i<size; i++) {
			SeriesInterface series = getSeries(i);
			
			dc.setPenStyle(series.getDataAccess().getPen());
			
			chartRenderer.drawLayer(dc, series);
			
			ChartRenderer.drawPath(dc, getArc(i));
		}
	}
	
	@Override
	public PolygonData getPointBounds(int i) {
		return getArc(i);
	}
	
	public void update(ChartSeriesSpec series) {
		super.update(series);
		resizePolygons(arcs, size);
	}

	public void computeLayout(DrawContext dc) {
		AxisMapping h = getXValueAxis();
		AxisMapping v = getYValueAxis();
		PointList rows = getPointList();
		BoundsRect workspace = chartRenderer.getScratchRect();
		double scale = getSource().getScale() / 100.0;
		int maxExtent = Math.min(h.getExtent(), v.getExtent());
		
		for (int i=0; i<size; i++) {
			PointValue pv = rows.getItem(i);
			int x = h.toPixel(pv.getPosition(), false);
			int y = v.toPixel(pv.getEnd(), false);

			// The diameter is a quarter of the smaller axis extent, scaled by the percentage scale
			// and the start value. Example: extent 400, scale 100 and start 1 give 100 pixels and
			// a halfSize of 50.
			int pieSize = (int)( maxExtent * (scale * pv.getStart()) / 4.0);
			int halfSize = pieSize / 2;
			
			workspace.setRect(x-halfSize, y-halfSize, pieSize, pieSize);

			PolygonData ps = getArc(i);
			// The path starts at -90 degrees and sweeps 360, so each path is a whole circle.
			ChartRenderer.buildArcPath(ps, workspace, -90.0, 360.0, false);
			
			ItemRenderer pi = getItemRenderer(i);
			pi.paintMarker(dc, x, y, halfSize);
		}
	}
	
	@Override
	void hitTest(ChartSelector ms) {
		// The first circle containing the point is selected.
		for (int i=0; i<size; i++) {
			PolygonData ps = getArc(i);
			if ( ps.contains(ms.hitX, ms.hitY) ) {
				CellRegion pm = getItemRegion(i);
				paintSelection(ms, pm);
				break;
			}
		}
	}

	PolygonData getArc(int i) {
		return (PolygonData) arcs.getObject(i);
	}

	public void addRegions(Rgn region) {
		for (int i=size; i-->0;) {
			PolygonData arc = getArc(i);
			ChartSelector.addMedianMarker(region, arc);
		}
	}

	public void addRegion(Rgn rgn, int i) {
		PolygonData arc = getArc(i);
		ChartSelector.addMedianMarker(rgn, arc);
	}
	
}
