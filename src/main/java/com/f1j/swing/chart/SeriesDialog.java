package com.f1j.swing.chart;

import com.f1j.chart.ChartDefaults;
import com.f1j.swing.JChart;
import com.calnodor.util.F1Exception;

/**
 * SeriesDialog is a container for panels which support editing the properties 
 * of the selected chart series.
 *
 * <P>This dialog contains the following property pages:
 *
 * <UL>
 *      <LI>Trendline
 * </UL>
 */
public class SeriesDialog extends ChartDialogBase {

    /**
     * The page index is static, so every SeriesDialog shares the last page shown.
     */
    private static int pageIndex = 0;

	public SeriesDialog(JChart parent) throws F1Exception {
		 
		super(parent, true, 91);
		
		checkSelectionValid();
		addFormatPanel(ChartDefaults.createDefaultTextFormat());
		
		addPage(new TrendLinePanel(this));
	}
	
	/** 1 when the dialog edits a trend line just added to the series. */
	private int mode = 0;

	void setMode(int mode) {
		this.mode = mode;
	}

	int getMode() {
		return mode;
	}

	protected int getPageIndex() {
		return pageIndex;
	}
	
	protected void setPageIndex(int pageIndex) {
		// Writing through this to a static field still updates the shared value for all instances.
		this.pageIndex = pageIndex;
	}

	/**
	 * Only chart type 19 is accepted.
	 */
	boolean isSupportedType(short chartType) {

		switch (chartType) {
			case 19:
				return true;
			default:
				return false;
		}
	}	
}
