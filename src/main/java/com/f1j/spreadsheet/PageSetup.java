/*
 * Holds a sheet's print settings on top of the fields inherited from ChartState: header and footer
 * text, row and column page breaks, print flags, scale and fitting, centering, paper and page
 * numbering. Most setters store a value and then call refresh, which calls markSheetDirty(false)
 * and so sets the sheet state's valid flag to true. Page break edits call markSheetDirty(true)
 * instead, which sets that flag false and lays the sheet out again. copyFrom and applyLocale both
 * clear the text and breaks first and then refill them.
 */
package com.f1j.spreadsheet;

import com.f1j.paint.ChartState;
import com.calnodor.util.BasicLocaleInfo;
import com.calnodor.util.RscBase;

public class PageSetup extends ChartState implements SheetOptionsView {
	Sheet sheet;

	/**
	 * Both lists are built once with this setup as owner and never replaced, so the getters hand
	 * out the live lists.
	 */
	PageBreaks rowBreaks; 
	PageBreaks colBreaks;

	boolean headerFooterEnabled;
	boolean printHeadings;
	boolean printGridLines;
	
	String header;
	String footer;
	
	/**
	 * -1 means unset for both; applyLocale puts them back to -1.
	 */
	private int firstPageNumber=-1;
	private int pageScale=-1;

	PageSetup(Sheet sheet) {
		this.sheet = sheet;
		rowBreaks = new PageBreaks(this);
		colBreaks = new PageBreaks(this);
	}
			
	/**
	 * Flags, margins and scale stay; each break list's clear calls back markSheetDirty(true).
	 */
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
	 * The inherited state is copied first, then text and breaks are cleared and refilled; the
	 * break arrays are cloned, so later edits to either setup leave the other alone.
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
		defaultHeader = info.defaultHeader;
		defaultFooter = info.defaultFooter;
		fitToPage = info.fitToPage;
		centerHorizontally = info.centerHorizontally;
		centerVertically = info.centerVertically;
		pageStart = info.pageStart;
		printResolution = info.printResolution;
		autoFirstPageNumber = info.autoFirstPageNumber;
		
		rowBreaks.copyFrom(info.rowBreaks);
		colBreaks.copyFrom(info.colBreaks);
	}
	

	public void applyLocale(BasicLocaleInfo info) {
		
		super.applyLocale(info);
		
		clear();
		
		printGridLines = false;
		printHeadings = false;
		headerFooterEnabled=true;
		
		// Header and footer text come from resource entries 35 and 36 of the book group's
		// resources for the locale's UI language id.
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
	 * sheet must be a SheetImpl when set, or the casts throw; a null sheet makes this do nothing.
	 */
	void markSheetDirty(boolean pageBreaks) {
		if (sheet != null) {
			((SheetImpl)sheet).sheetState.setValid(!pageBreaks);
			if (pageBreaks) {
				((SheetImpl)sheet).updateLayout(false, false, false);
			}
		}
	}
	// Print settings read from the file or set through the book model. Margins are in inches.

	String defaultHeader;
	String defaultFooter;
	boolean fitToPage;
	boolean centerHorizontally;
	boolean centerVertically;
	int pageStart = 1;
	int printResolution;
	boolean autoFirstPageNumber = true;

	public double getFooterMargin() {
		return footerMargin;
	}

	public void setFooterMargin(double inches) {
		footerMargin = inches;
		refresh();
	}

	public double getHeaderMargin() {
		return headerMargin;
	}

	public void setHeaderMargin(double inches) {
		headerMargin = inches;
		refresh();
	}

	/**
	 * setMargins takes top and left together, so each of these two setters passes the other
	 * margin's current value to keep it.
	 */
	public void setTopMargin(double inches) {
		setMargins(inches, getLeftMargin());
		refresh();
	}

	public void setLeftMargin(double inches) {
		setMargins(getTopMargin(), inches);
		refresh();
	}

	public int getCopies() {
		return copies;
	}

	/**
	 * Unlike most setters this one does not call refresh; the same holds for the page numbering,
	 * left-to-right, no-color, header/footer-enabled and print-headings setters.
	 */
	public void setNumberOfCopies(int count) {
		copies = count;
	}

	public int getPaperSize() {
		return paperSize;
	}

	public void setPaperSize(short size) {
		paperSize = size;
		refresh();
	}

	/** A custom paper of width by height, in twips. */
	public void setPaperSize(int width, int height) {
		paperSize = 0;
		setPaperWidth(width);
		setPaperHeight(height);
		refresh();
	}

	/** The scale in percent, or -1 when the pages are fitted instead. */
	public int getScale() {
		return fitToPage ? -1 : scale;
	}

	public void setScale(int percent) {
		scale = percent;
		pageScale = percent;
		refresh();
	}

	public int getScaleFitHPages() {
		return fitWidth;
	}

	public int getScaleFitVPages() {
		return fitHeight;
	}

	public void setFitToPage(boolean fit) {
		fitToPage = fit;
		refresh();
	}

	public void setFitHPages(int pages) {
		fitWidth = pages;
		refresh();
	}

	public void setFitVPages(int pages) {
		fitHeight = pages;
		refresh();
	}

	public int getStartPageNumber() {
		return autoFirstPageNumber ? -1 : pageStart;
	}

	/**
	 * A negative number turns automatic numbering on but is still stored: after -1
	 * getStartPageNumber returns -1, after 3 automatic numbering is off and it returns 3.
	 */
	public void setStartPageNumber(int number) {
		autoFirstPageNumber = number < 0;
		pageStart = number;
		firstPageNumber = number;
	}

	public boolean isAutoPageNumbering() {
		return autoFirstPageNumber;
	}

	public void setAutoPageNumbering(boolean auto) {
		autoFirstPageNumber = auto;
	}

	public boolean isHCenter() {
		return centerHorizontally;
	}

	public void setHCenter(boolean center) {
		centerHorizontally = center;
		refresh();
	}

	public boolean isVCenter() {
		return centerVertically;
	}

	public void setVCenter(boolean center) {
		centerVertically = center;
		refresh();
	}

	public boolean isLandscape() {
		return landscape;
	}

	public void setLandscape(boolean on) {
		landscape = on;
		refresh();
	}

	public boolean isLeftToRight() {
		return leftToRight;
	}

	public void setLeftToRight(boolean on) {
		leftToRight = on;
	}

	public boolean isNoColor() {
		return blackAndWhite;
	}

	public void setNoColor(boolean on) {
		blackAndWhite = on;
	}

	/**
	 * Writes the same printHeadings flag as setPrintHeadings but also calls refresh.
	 */
	public void setRowHeading(boolean on) {
		printHeadings = on;
		refresh();
	}
}
