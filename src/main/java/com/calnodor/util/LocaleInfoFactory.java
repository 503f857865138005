package com.calnodor.util;

/**
 * Makes the locale dependent objects: locale settings, string comparators, text converters and
 * the fonts to use.
 */
public interface LocaleInfoFactory {
    int getDefault();

    /**
     * In LocaleInfoFactoryImpl, fmtLocale picks the locale data and uiLocale the weight table for
     * the texts.
     */
    BasicLocaleInfo getBasicLocaleInfo(Group group, int fmtLocale, int uiLocale);

    ExtendedLocaleInfo getExtendedLocaleInfo(Group group, int fmtLocale, int uiLocale);

    StringComparator getStringComparator(Group group, int fmtLocale, int uiLocale);

    /**
     * In LocaleInfoFactoryImpl this never returns null; on failure it falls back to the Unicode
     * converter.
     */
    TextConverter getTextConverter(short codePage);

    short[] getInstalledCodePages();

    String getUIFont(int locale);

    String getDocFontSerif(int locale);

    String getDocFontSansSerif(int locale);
}
