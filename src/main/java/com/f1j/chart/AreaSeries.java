/*
 * Builds one closed band polygon per series. The top edge comes from the end values and the bottom
 * edge from the start values in reverse order. Painting, hit testing and region markers all share
 * this polygon. update must size the vertex arrays to size times getPointsPerValue before
 * computeLayout fills them.
 */
package com.f1j.chart;

import com.f1j.paint.BoundsRect;
import com.f1j.paint.DrawContext;
import com.f1j.paint.PolygonData;
import com.f1j.paint.Rgn;

class AreaSeries extends SeriesBase {
	PolygonData polygon = new PolygonData();
	
	AreaSeries(ChartRenderer cr) {
		super(cr);
	}
	
	@Override
	public boolean isActive() {
		// A closed area needs more than two vertices. With two vertices per value, that means two
		// or more values.
		return polygon.count > 2;
	}
	
	@Override
	public boolean supportsType(short type) {
		return type == 2;
	}

	@Override
	public void paintData(DrawContext dc) {
		dc.setPenStyle(spec.getOptions().getFontSpec());
		chartRenderer.paintItem(dc, spec);
		ChartRenderer.drawPath(dc, polygon);
	}

	@Override
	public PolygonData getPointBounds(int idx) {
		BoundsRect workspace = chartRenderer.getScratchRect();
		// A zero-size box at the vertex, grown by the border margins, gives a small hit box around
		// it.
		workspace.setRect(polygon.xs[idx],polygon.ys[idx], 0,0);
		workspace.inflate(chartRenderer.borderX, chartRenderer.borderY);
		return workspace.toRectCopy();
	}

	@Override
	public PolygonData getPolygon() {
		return polygon;
	}
	
	@Override
	public void update(ChartSeriesSpec series) {
		super.update(series);
		
		int pc = size * getPointsPerValue();
		
		if (polygon.count != pc) {
			// new size
			polygon.xs = new int[pc];
			polygon.ys = new int[pc];
			polygon.count = pc;
		}
	}
	
	public void computeLayout(DrawContext dc) {
		AxisMapping catS = getXValueAxis();
		AxisMapping valS = getYValueAxis();
		PointList pointSeries = getPointList();
		// Example with size 3: value 0 fills vertices 0 and 5, value 1 fills 1 and 4, and value 2
		// fills 2 and 3.
		int bottom = size * 2 - 1;

		for (int i=0; i<size; i++) {
		    PointValue pv = pointSeries.getItem(i);
		    int endCat = catS.toPixel( pv.getPosition(), false);
		    int endV = valS.toPixel( pv.getEnd(), false );
		    int startV = valS.toPixel( pv.getStart(), false );
		    // This is the midpoint of the end and start value pixels. It is passed to the item
		    // renderer together with the category pixel.
		    int startCat = (endV + startV) * 50 / 100;
		    polygon.xs[i] = endCat;
		    polygon.xs[bottom] = endCat;
			polygon.ys[i] = endV;
			polygon.ys[bottom] = startV;
			ItemRenderer pi = getItemRenderer(i);
			pi.paintSegment( dc, endCat, startCat);
			bottom--;
		}
	}
	
	@Override
	void hitTest(ChartSelector ms) {
		if ( polygon.contains(ms.hitX, ms.hitY) ) {
			ms.setPending(this);
		}
	}

	short getPointsPerValue() {
		return 2;
	}

	public void addRegions(Rgn region) {
		ChartSelector.addAllMarkers(region, polygon);
	}

	@Override
	public void addRegion(Rgn rgn, int i) {
	}

}
