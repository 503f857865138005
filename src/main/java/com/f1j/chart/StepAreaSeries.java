/*
 * Area band drawn as steps, with each value filling four vertices. The top is a flat segment from
 * the value's position to the next at its end value. A matching flat bottom at its start value is
 * written from the far end of the array.
 */
package com.f1j.chart;

import com.f1j.paint.BoundsRect;
import com.f1j.paint.DrawContext;
import com.f1j.paint.PolygonData;

class StepAreaSeries extends AreaSeries {
	StepAreaSeries(ChartRenderer cr) {
		super(cr);
	}
	
	@Override
	public boolean supportsType(short type) {
		return type == 3;
	}

	@Override
	public PolygonData getPointBounds(int idx) {
		BoundsRect bounds = chartRenderer.getScratchRect();
		
		int ix = idx * 2;
		int catL = polygon.xs[ix++];
		int catR = polygon.xs[ix];
		// Walks back to index 2 * idx, the vertex holding the step's top value.
		int valB = polygon.ys[ix -= 1];
		
		bounds.setRect(Math.min(catL,catR), valB, Math.abs(catR - catL), 0);
		bounds.inflate(0, chartRenderer.borderY);
		
		return bounds.toRectCopy();
	}
	
	public void computeLayout(DrawContext dc) {
		ValueScale valSrc = getChartModel().getSeriesFor(spec);
		AxisMapping dimS = getChartModel().getLabelPaint(spec);
		PointList pointSeries = getPointList();
		int cat, bottomIX = 0, bottom = 0, count = getSize() * 2, topIX;
		
		// Runs once per value. Example with two values: the first fills vertices 0, 1, 6 and 7,
		// and the second fills 2, 3, 4 and 5.
		for (topIX = count * 2 - 1; bottomIX < count; topIX -= 2) {
		    PointValue pv = pointSeries.getItem(bottomIX / 2);
		    double nextPt = pv.getPosition();
		    
			int leftV = valSrc.mapValue(nextPt);
			int rightV = valSrc.mapValue(nextPt + 1.0D);
			int leftCat = (leftV + rightV) * 50 / 100;
			
			int endV = dimS.toPixel( pv.getEnd(), false );
			int startV = dimS.toPixel( pv.getStart(), false );
			cat = (endV + startV) * 50 / 100;

			polygon.xs[bottomIX] = leftV;
			polygon.xs[topIX] = leftV;
			polygon.xs[bottomIX + 1] = rightV;
			polygon.xs[topIX-1] = rightV;
			polygon.ys[bottomIX] = endV;
			polygon.ys[bottomIX+1] = endV;
			polygon.ys[topIX] = startV;
			polygon.ys[topIX-1] = startV;
			
			ItemRenderer pi = getItemRenderer(bottom);
			pi.paintSegment(dc, leftCat, cat);
			
			bottomIX += 2;
			bottom++;
		}
	}

	short getPointsPerValue() {
		return 4;
	}
}
