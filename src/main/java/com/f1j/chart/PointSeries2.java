/*
 * Holds a list of rectangles that are either filled with the chart options' style or hit-tested,
 * depending on whether a draw context is given. setChartModel binds the options and empties the
 * list, after which addBounds appends boxes. Type 17 changes the fill index and the name resource.
 */
package com.f1j.chart;

import com.f1j.paint.BoundsRect;
import com.f1j.paint.DrawContext;
import com.f1j.paint.Rgn;
import com.calnodor.util.Array;
import com.calnodor.util.F1Exception;

class PointSeries2 extends Array implements ChartPart {
	private ChartOptions chartModel;
	private ChartRenderer parent;
	private short seriesType;
	
	PointSeries2( ChartRenderer cr, short type ) {
		parent = cr;
		seriesType = type;
	}
	
	void addBounds( int x1, int y1, int x2, int y2 ) {
		add( new BoundsRect(x1, y1, x2, y2) );
	}
	
	void paintOrSelect(DrawContext dc, ChartSelector ms) {
		// A null context means selection mode. When the selector is not empty, the first box
		// containing its point sets this part pending. Otherwise the selector tries to match this
		// part as a whole.
		if (dc != null) {
			dc.setPenStyle(chartModel.getFontSpec());
			parent.paintFill(dc, chartModel.getDataSource(), isReversed() ? 1 : 0);
			for (int i=0; i<size; i++) {
				ChartRenderer.drawRect(dc, getBox(i), true);
			}
		} else {
			if (!ms.isNone()) {
				for (int i=0; i<size; i++) {
					BoundsRect r = getBox(i);
					if (r.containsPoint(ms.hitX, ms.hitY)) {
						ms.setPending(this);
						return;
					}
				}
			} else {
				ms.tryMatch(this);
			}
		}
	}
	
	BoundsRect getBox(int i) {
		return (BoundsRect) getObject(i);
	}

	void setChartModel(ChartOptions cg) {
		chartModel = cg;
		setSize( 0, false );
	}
	
	void reset() {
		setSize(0, false);
	}
	
	private boolean isReversed() {
		return seriesType == 17;
	}

	@Override
	public ChartDragTracker createDragTracker(ChartInteractionHandler handler) {
		return null;
	}

	@Override
	public void finish() {
		// no op
	}

	@Override
	public void readBounds(int[] indices) {
		// no op
	}

	@Override
	public void addRegions(Rgn region) {
		for (int i=size; i-->0;) {
			BoundsRect pb = getBox(i);
			ChartSelector.addCornerMarkers(region, pb);
		}
	}

	@Override
	public Format getFormat() {
		return chartModel.getFormat();
	}

	@Override
	public Object getTarget() {
		return chartModel;
	}

	@Override
	public String getName() {
		return parent.getResourceById( isReversed() ? 23 : 24);
	}

	@Override
	public short getKind() {
		return seriesType;
	}

	@Override
	public boolean isSelectable() {
		return false;
	}

	@Override
	public boolean hasItems() {
		// Whether items exist follows the open-close bars option, not the box count.
		return parent.getOptions().isOpenCloseBarsVisible();
	}

	@Override
	public void applyFormat(Format format) throws F1Exception {
		chartModel.setFormat(format);
	}
	
}
