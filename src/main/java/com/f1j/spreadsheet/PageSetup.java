package com.f1j.spreadsheet;

import com.f1j.paint.ChartState;
import com.calnodor.util.BasicLocaleInfo;
import com.calnodor.util.RscBase;

/**
 * Print settings of one sheet: header and footer text, three print flags, and row and column page
 * breaks. Changes reach the sheet through markSheetDirty.
 */
public class PageSetup extends ChartState implements SheetOptionsView {
	Sheet sheet;

	PageBreaks rowBreaks; 
	PageBreaks colBreaks;

	boolean headerFooterEnabled;
	boolean printHeadings;
	boolean printGridLines;
	
	String header;
	String footer;
	
	private int firstPageNumber=-1;
	private int pageScale=-1;

	PageSetup(Sheet sheet) {
		this.sheet = sheet;
		rowBreaks = new PageBreaks(this);
		colBreaks = new PageBreaks(this);
	}
			
	public void clear() {
		footer=null;
		header=null;
		rowBreaks.clear();
		colBreaks.clear();
	}
	
	public PageBreaks getColBreaks() {
		return colBreaks;
	}
	
	public String getFooter() {
		return footer;
	}
	
	public String getHeader() {
		return header;
	}
	
	public PageBreaks getRowBreaks() {
		return rowBreaks;
	}
	
	public boolean isShowTitles() {
		return printGridLines;
	}
	
	public boolean isAutoFilter() {
		return headerFooterEnabled;
	}
	
	public boolean isFullScreen() {
		return printHeadings;
	}
	
	public void setFooter(String footer) {
		this.footer = footer;
		refresh();
	}
	
	public void setHeader(String header) {
		this.header = header;
		refresh();
	}
	
	public void setPrintGridLines(boolean title) {
		this.printGridLines = title;
		refresh();
	}
	public void setHeaderFooterEnabled(boolean autoFilter) {
		this.headerFooterEnabled = autoFilter;
	}
	
	public void setPrintHeadings(boolean fullscreen) {
		this.printHeadings = fullscreen;
	}

	/**
	 * clear() drops the old breaks first. Header and footer go through the setters so the sheet is
	 * refreshed, and the break arrays are cloned, not shared.
	 */
	public void copyFrom(PageSetup info) {
		
		super.copyFrom(info);
		
		clear();
		
		headerFooterEnabled=info.headerFooterEnabled;				
		printHeadings=info.printHeadings;
		printGridLines=info.printGridLines;		

		setHeader(info.header);
		setFooter(info.footer);
		
		firstPageNumber = info.firstPageNumber;
		pageScale = info.pageScale;
		
		rowBreaks.copyFrom(info.rowBreaks);
		colBreaks.copyFrom(info.colBreaks);
	}
	

	/**
	 * Resets to defaults for the locale. Header and footer take resource texts 35 and 36 for the
	 * UI locale, and page scale and first page number go back to -1 as after construction.
	 */
	public void applyLocale(BasicLocaleInfo info) {
		
		super.applyLocale(info);
		
		clear();
		
		printGridLines = false;
		printHeadings = false;
		headerFooterEnabled=true;
		
		RscBase rsc = Resources.getResources(sheet.getBook().getGroup(), info.m_lcidUI);
		
		setHeader(rsc.getResourceText(35));
		setFooter(rsc.getResourceText(36));

		
		pageScale = -1;
		firstPageNumber = -1;
	}	

	public void refresh() {
		markSheetDirty(false);
	}

	/**
	 * With pageBreaks true the sheet state is marked invalid and the layout recomputed. Otherwise
	 * only setValid(true) is called. Nothing happens without a sheet.
	 */
	void markSheetDirty(boolean pageBreaks) {
		if (sheet != null) {
			((SheetImpl)sheet).sheetState.setValid(!pageBreaks);
			if (pageBreaks) {
				((SheetImpl)sheet).updateLayout(false, false, false);
			}
		}
	}
}
