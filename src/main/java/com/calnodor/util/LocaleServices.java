/*
 * Declares locale services used with a Group: text converters per code page, installed code pages,
 * comparators and basic or extended locale info built from primary and secondary locale IDs, font
 * names per language ID, and a default locale ID.
 */
package com.calnodor.util;

///////////////////////////////////////////////////////////////////////////////
// LocaleServices
public interface LocaleServices {
	TextConverter /*abstract*/ 	getTextConverter(short eCodePage);
	short[] /*abstract*/ 	getInstalledCodePages();
				
	StringComparator /*abstract*/ 	getStringComparator(Group gr, int nPrimaryLCID, int secondaryLCID);

	BasicLocaleInfo /*abstract*/ 	getBasicLocaleInfo(Group gr, int nPrimaryLCID, int nSecondaryLCID);
	ExtendedLocaleInfo /*abstract*/ getExtendedLocaleInfo(Group gr, int nPrimaryLCID, int nSecondaryLCID);

	String /*abstract*/  getUIFont(int langId);
	String /*abstract*/  getDocFontSerif(int langId);
	String /*abstract*/  getDocFontSansSerif(int langId);

	int /*abstract*/  getDefault();
}
