/*
 * Declares read access to three sheet view flags: full screen, titles and auto filter.
 */
package com.f1j.spreadsheet;

interface SheetOptionsView {
	boolean isFullScreen();
	boolean isShowTitles();
	boolean isAutoFilter();
}
