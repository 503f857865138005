/*
 * Shared base for series layouts that keeps one point renderer per point spec. It turns each
 * spec's computed trend into pixel segments. update resizes and rebinds the renderers, and
 * computeLabels fills their segments from the host's two axis mappings. paintItems then draws
 * them; both computeLabels and paintItems run only while the series is active.
 */
package com.f1j.chart;

import com.f1j.math.DataIcon;
import com.f1j.paint.DrawContext;
import com.calnodor.util.Array;

abstract class SeriesBase extends BarItem {
	private Array pointRenderers;
	
	SeriesBase(ChartRenderer cr) {
		super( cr );
	}
	
	public void update(ChartSeriesSpec series) {
		super.update(series);
		
		int pointCount = this.spec.getPointCount();
		
		if (pointCount > 0) {
			if (pointRenderers == null) {
				pointRenderers = new Array();
			}
			
			// Existing renderers are reused and only slots past the old size get new ones. Every
			// renderer is rebound to its spec below, even when the size is unchanged.
			int oldSize = getRendererCount();
			if (oldSize != pointCount) {
				pointRenderers.setSize(pointCount, true);
				
				// fill in the new slots with new renderers
				for (int i=oldSize; i<pointCount; i++) {
					pointRenderers.setObject(i, new PointRenderer(chartRenderer));
				}
			}
			
			for (int i=0; i<pointCount; i++) {
				PointRenderer r = getRenderer(i);
				r.setSpec( this.spec.getPointSpec(i) );
			}
		} else {
			// no more point renderers
			if (pointRenderers != null) {
				pointRenderers.clear();
				pointRenderers = null;
			}
		}
	}
	
	void hitTestPoints(ChartSelector ms) {
		// no op
	}
	
	void paintOverlay(DrawContext dc) {
		//no op
	}
	
	void paintHighlight( DrawContext dc, ChartSelector scope ) {
		// no op
	}
	
	void paintItems(DrawContext dc, ChartSelector ms) {
		if (isActive()) {
			int count = getRendererCount();
			if (count > 0) {
				beginGroup(dc);
				for (int i=0; i<count; i++) {
					PointRenderer r = getRenderer(i);
					r.paintHighlight(dc, ms);
				}
				endGroup(dc);
			}
		}
	}
	
	BarChartHost getChartModel() {
		return (BarChartHost) getHost();
	}

	AxisMapping getXValueAxis() {
		return getChartModel().getSeriesPaint(spec);
	}

	AxisMapping getYValueAxis() {
		return getChartModel().getLabelPaint(spec);
	}

	/**
	 * Linear search over the item regions, returning null when no region has that index.
	 */
	CellRegion findPointByIndex(int index) {
		for (int i=0; i<size; i++) {
			CellRegion pm = getItemRegion(i);
			if (pm.index == index) {
				return pm;
			}
		}
		
		return null;
	}
	
	PointRenderer getRenderer(int i) {
		return (PointRenderer) pointRenderers.getObject(i);
	}
	
	int getRendererCount() {
		return pointRenderers != null ? pointRenderers.getSize() : 0;
	}
	
	void computeLabels(DrawContext dc) {
		if (isActive()) {
			int count = getRendererCount();
			if (count > 0) {
				BarChartHost chartModel = getChartModel();
				AxisMapping chartS = chartModel.getSeriesPaint(spec);
				AxisMapping chartL = chartModel.getLabelPaint(spec);
				boolean vertical = ((SeriesHost)chartModel).visible;
				// Count of points requested from a regression trend, taken from the axis length
				// with 2 and 20 as limits.
				int maxPoints = DataIcon.clampRange(2, chartS.getLength(), 20);
				
				for (int i=0; i<count; i++) {
					PointRenderer r = getRenderer(i);
					LabelSpec cl = r.spec;
					// Fitted curves request maxPoints points; moving averages request 1.
					int fmt = cl.usesRegression() ? maxPoints : 1;
					PointList vs = cl.computeTrend(fmt);
					if (vs != null) {
						int labelCount = vs.getSize();
						// labelCount trend points give labelCount - 1 segments, each joining point
						// j-1 to point j.
						r.setPointCount(labelCount-1, fmt);
						
						int prevX = 0;
						int prevY = 0;
						
						for (int j=0; j<labelCount; j++) {
							PointValue pv = vs.getItem(j);
							int cat = chartS.toPixel( pv.getPosition(), false );
							int catL = chartL.toPixel(pv.getEnd(), false);
							// With a vertical host the label mapping gives y; otherwise the two
							// mappings swap.
							int y = vertical ? catL : cat;
							int x = vertical ? cat : catL;
							
							if (j>0) {
								r.setPointBounds(j-1, prevX,prevY, x,y);
							}
							
							prevX = x;
							prevY = y;
						}
					} else {
						// Without trend points the renderer is left with no segments.
						r.setPointCount(0, 0);
					}
				}
			}
		}
	}

}
