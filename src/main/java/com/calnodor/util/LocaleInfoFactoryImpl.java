package com.calnodor.util;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;

/**
 * Takes the locale settings from the Java runtime's data for the locale: separators, date order,
 * AM and PM, currency, month and day names. The number formats are the usual built-in ones.
 */
public class LocaleInfoFactoryImpl implements LocaleInfoFactory {
    /** The built-in number formats, by their index (the file format's number); 23 to 36 are hidden. */
    private static final String[] VALUE_FORMATS = {
        "General", "0", "0.00", "#,##0", "#,##0.00",
        "$#,##0_);($#,##0)", "$#,##0_);[Red]($#,##0)", "$#,##0.00_);($#,##0.00)", "$#,##0.00_);[Red]($#,##0.00)",
        "0%", "0.00%", "0.00E+00", "# ?/?", "# ??/??", "m/d/yy", "d-mmm-yy", "d-mmm", "mmm-yy",
        "h:mm AM/PM", "h:mm:ss AM/PM", "h:mm", "h:mm:ss", "m/d/yy h:mm",
        "$#,##0_);($#,##0)", "$#,##0_);[Red]($#,##0)", "$#,##0.00_);($#,##0.00)", "$#,##0.00_);[Red]($#,##0.00)",
        "General", "General", "General", "m/d/yy", "General", "General", "General", "General", "General", "General",
        "#,##0_);(#,##0)", "#,##0_);[Red](#,##0)", "#,##0.00_);(#,##0.00)", "#,##0.00_);[Red](#,##0.00)",
        "_(* #,##0_);_(* (#,##0);_(* \"-\"_);_(@_)", "_($* #,##0_);_($* (#,##0);_($* \"-\"_);_(@_)",
        "_(* #,##0.00_);_(* (#,##0.00);_(* \"-\"??_);_(@_)", "_($* #,##0.00_);_($* (#,##0.00);_($* \"-\"??_);_(@_)",
        "mm:ss", "[h]:mm:ss", "mm:ss.0", "##0.0E+0", "@"
    };

    public int getDefault() {
        java.util.Locale l = java.util.Locale.getDefault();
        // A locale with no country is replaced by US English, so the ID always carries a country.
        if (l.getCountry().length() == 0)
            l = java.util.Locale.US;
        return Locale.makeLocaleID(l.getLanguage(), l.getCountry(), (short) 0);
    }

    private static java.util.Locale javaLocale(int lcid) {
        // The locales of the API, of files and of the built-in formats are fixed, as in US English
        if (Locale.isAnyInternalLocale(lcid))
            return java.util.Locale.US;
        try {
            return Locale.getJavaLocale(lcid);
        } catch (Throwable e) {
            // If the ID has no Java locale, the runtime's default is used instead of failing.
            return java.util.Locale.getDefault();
        }
    }

    public BasicLocaleInfo getBasicLocaleInfo(Group group, int fmtLocale, int uiLocale) {
        // Results are cached per group by type and both locales. With a null group, every call
        // builds a new object.
        LocaleObj o = group == null ? null : group.getLocaleObj(BasicLocaleInfo.getObjType(), fmtLocale, uiLocale);
        if (o != null)
            return (BasicLocaleInfo) o;
        BasicLocaleInfo info = new BasicLocaleInfo(fmtLocale, uiLocale);
        fill(info, group, fmtLocale, uiLocale);
        if (group != null)
            group.addLocaleObj(info);
        return info;
    }

    public ExtendedLocaleInfo getExtendedLocaleInfo(Group group, int fmtLocale, int uiLocale) {
        LocaleObj o = group == null ? null : group.getLocaleObj(ExtendedLocaleInfo.getObjType(), fmtLocale, uiLocale);
        if (o != null)
            return (ExtendedLocaleInfo) o;
        ExtendedLocaleInfo info = new ExtendedLocaleInfo(fmtLocale, uiLocale);
        fill(info, group, fmtLocale, uiLocale);
        // The basic settings are filled first, so an extended info also carries them.
        fillExtended(info, group, fmtLocale, uiLocale);
        if (group != null)
            group.addLocaleObj(info);
        return info;
    }

    private static void fill(BasicLocaleInfo info, Group group, int fmtLocale, int uiLocale) {
        java.util.Locale jl = javaLocale(fmtLocale);
        WeightTable wt = WeightTable.getInstance(group, uiLocale);
        DecimalFormatSymbols dfs = new DecimalFormatSymbols(jl);
        DateFormatSymbols dts = new DateFormatSymbols(jl);
        String pattern = datePattern(jl);
        char dateSep = '/';
        // The separator is the first character of the short date pattern that is neither a letter
        // nor a quote. For example, "dd.MM.yy" gives '.'. With no such character it stays '/'.
        for (int i = 0; i < pattern.length(); i++) {
            char c = pattern.charAt(i);
            if (!Character.isLetter(c) && c != '\'') {
                dateSep = c;
                break;
            }
        }
        int y = pattern.indexOf('y'), m = pattern.indexOf('M'), d = pattern.indexOf('d');
        // Year before month gives Ymd, and day before month gives Dmy. For example, "yy/MM/dd"
        // gives Ymd, "dd.MM.yy" gives Dmy, and "M/d/yy" falls to Mdy. A pattern without 'M' also
        // falls to Mdy.
        info.m_eDateOrder = y >= 0 && y < m ? BasicLocaleInfo.eDateOrderYmd
                : d >= 0 && d < m ? BasicLocaleInfo.eDateOrderDmy : BasicLocaleInfo.eDateOrderMdy;
        info.m_eDateTimeType = BasicLocaleInfo.eDateTimeTypeDefault;
        info.m_ctDateSeparator = new CharWeight(wt, dateSep);
        info.m_ctTimeSeparator = new CharWeight(wt, ':');
        String[] ampm = dts.getAmPmStrings();
        // getAmPmStrings holds AM at index 0 and PM at index 1.
        info.m_stAM = new CellReference(wt, ampm[0]);
        info.m_stPM = new CellReference(wt, ampm[1]);
        // The AM/PM format token is the fixed text "AM/PM", whatever the locale.
        info.m_stAMPM = new CellReference(wt, "AM/PM");
        info.m_ctDecimalSeparator = new CharWeight(wt, dfs.getDecimalSeparator());
        info.m_ctThousandsSeparator = new CharWeight(wt, dfs.getGroupingSeparator());
        info.m_stCurrencySymbol = new CellReference(wt, dfs.getCurrencySymbol());
        // Currency places, symbol placement and parenthesized negatives are fixed, not taken from
        // the locale.
        info.m_nCurrencyDecimalPlaces = 2;
        info.m_currencySymbolOnRight = new boolean[] { false, false };
        info.m_currencySymbolSeparated = new boolean[] { false, false };
        info.m_bNegativeParentheses = true;
        // Where ',' is the decimal separator, lists use ';' so "1,5" stays one number. Array
        // columns then use '\\', and rows always use ';'.
        char list = dfs.getDecimalSeparator() == ',' ? ';' : ',';
        info.m_ctListSeparator = new CharWeight(wt, list);
        info.m_listSepAsArray = new char[] { list };
        info.m_ctArrayColSeparator = new CharWeight(wt, list == ',' ? ',' : '\\');
        info.m_ctArrayRowSeparator = new CharWeight(wt, ';');
        info.m_ctUserEscape = new CharWeight(wt, '\\');
        info.m_ctAutoFillSeparator = new CharWeight(wt, ' ');
        String country = jl.getCountry();
        boolean us = "US".equals(country) || "CA".equals(country);
        // US and Canada get letter paper. Besides them, Britain is also not metric.
        info.m_bA4Paper = !us;
        info.m_bMetric = !us && !"GB".equals(country);
    }

    private static String datePattern(java.util.Locale jl) {
        DateFormat f = DateFormat.getDateInstance(DateFormat.SHORT, jl);
        // Falls back to "M/d/yy" when the runtime gives no pattern.
        return f instanceof SimpleDateFormat ? ((SimpleDateFormat) f).toPattern() : "M/d/yy";
    }

    private static void fillExtended(ExtendedLocaleInfo info, Group group, int fmtLocale, int uiLocale) {
        java.util.Locale jl = javaLocale(fmtLocale);
        WeightTable wt = WeightTable.getInstance(group, uiLocale);
        DateFormatSymbols dts = new DateFormatSymbols(jl);
        // getMonths can hold a 13th entry, so only the first 12 are taken. getWeekdays starts
        // Sunday at index 1, which is why the day names start at 1.
        info.m_longMonthNames = names(wt, dts.getMonths(), 0, 12);
        info.m_shortMonthNames = names(wt, dts.getShortMonths(), 0, 12);
        info.m_longDayNames = names(wt, dts.getWeekdays(), 1, 7);
        info.m_shortDayNames = names(wt, dts.getShortWeekdays(), 1, 7);
        // The alternate day names share the same arrays as the normal ones.
        info.m_altLongDayNames = info.m_longDayNames;
        info.m_altShortDayNames = info.m_shortDayNames;
        int n = VALUE_FORMATS.length;
        // A clone, so changing one info's formats cannot change the shared table.
        info.m_valueFormats = VALUE_FORMATS.clone();
        info.m_valueFormatHidden = new boolean[n];
        info.m_valueFormatIsCurrency = new boolean[n];
        info.m_valueFormatMapping = new int[n];
        info.m_valueFormatsToWrite = new byte[n];
        // The table has 50 formats, so each index fits in a byte. Mapping and write codes are the
        // identity.
        for (int i = 0; i < n; i++) {
            info.m_valueFormatMapping[i] = i;
            info.m_valueFormatsToWrite[i] = (byte) i;
            // A format counts as currency when it contains '$'. For example, index 5 does and
            // index 41 does not.
            info.m_valueFormatIsCurrency[i] = VALUE_FORMATS[i].indexOf('$') >= 0;
            info.m_valueFormatHidden[i] = i >= 23 && i <= 36;
        }
        String pattern = datePattern(jl);
        // For example, "dd.MM.yyyy" gives 4, 2 and 2 digits, and "M/d/yy" gives 2, 1 and 1.
        info.m_nYearDigits = pattern.indexOf("yyyy") >= 0 ? 4 : 2;
        info.m_nMonthDigits = pattern.indexOf("MM") >= 0 ? 2 : 1;
        info.m_nDayDigits = pattern.indexOf("dd") >= 0 ? 2 : 1;
        DateFormat tf = DateFormat.getTimeInstance(DateFormat.SHORT, jl);
        String time = tf instanceof SimpleDateFormat ? ((SimpleDateFormat) tf).toPattern() : "h:mm a";
        info.m_bWantAMPM = time.indexOf('a') >= 0;
        // AM/PM goes to the left only when 'a' comes before 'h'. With a 24-hour 'H' pattern, 'h'
        // is missing, so this is false.
        info.m_bLeftAMPM = time.indexOf('a') >= 0 && time.indexOf('a') < time.indexOf('h');
        info.m_nHourDigits = time.indexOf("HH") >= 0 || time.indexOf("hh") >= 0 ? 2 : 1;
    }

    private static CellReference[] names(WeightTable wt, String[] names, int from, int count) {
        CellReference[] r = new CellReference[count];
        for (int i = 0; i < count; i++)
            r[i] = new CellReference(wt, names[from + i]);
        return r;
    }

    public StringComparator getStringComparator(Group group, int fmtLocale, int uiLocale) {
        return StringComparator.getStringComparator(group, fmtLocale, uiLocale);
    }

    /** A converter for the code page: the Unicode ones, or a single byte table from the Java runtime. */
    public TextConverter getTextConverter(short codePage) {
        // Made before the try, so it can be returned if anything below throws.
        TextConverter___utf utf = new TextConverter___utf();
        try {
            if (utf.isSupportedCodePage(codePage)) {
                utf.setCodePage(codePage);
                return utf;
            }
            // isSupportedCodePage is not checked here. A page with no runtime charset gets the
            // windows-1252 table.
            return new CharsetTextConverter(codePage);
        } catch (Throwable e) {
            // Here the converter is returned without codePage set.
            return utf;
        }
    }

    public short[] getInstalledCodePages() {
        // A fixed list; the runtime is not asked which charsets it has.
        return new short[] { 1252, 1200, 1201, -535 };
    }

    public String getUIFont(int locale) {
        return "Dialog";
    }

    public String getDocFontSerif(int locale) {
        return "Serif";
    }

    public String getDocFontSansSerif(int locale) {
        return "SansSerif";
    }

    /** A single byte code page, its table taken from the Java runtime (windows-1252 by default). */
    static class CharsetTextConverter extends SbcsTextConverter {
        CharsetTextConverter(short codePage) throws F1Exception {
            setCodePage(codePage);
        }

        private static Charset charset(short codePage) {
            // A short is signed, so the mask gives the unsigned page number; for example, (short)
            // -1 gives 65535. The names are tried in this order.
            String[] names = { "windows-" + (codePage & 0xFFFF), "Cp" + (codePage & 0xFFFF), "x-IBM" + (codePage & 0xFFFF) };
            for (int i = 0; i < names.length; i++) {
                try {
                    // An illegal name throws; it is skipped and the next name is tried.
                    if (Charset.isSupported(names[i]))
                        return Charset.forName(names[i]);
                } catch (Exception e) {
                }
            }
            return null;
        }

        public boolean isSupportedCodePage(short cp) {
            Charset cs = charset(cp);
            // At most one byte per character means a single-byte page, which is all this converter
            // handles.
            return cs != null && cs.newEncoder().maxBytesPerChar() <= 1.0f;
        }

        public void setCodePage(short cp) throws F1Exception {
            Charset cs = charset(cp);
            if (cs == null)
                cs = Charset.forName("windows-1252");
            m_toUnicode = new char[256];
            CharsetDecoder dec = cs.newDecoder().onMalformedInput(CodingErrorAction.REPLACE)
                    .onUnmappableCharacter(CodingErrorAction.REPLACE).replaceWith("\0");
            // Byte 0 is not decoded and keeps the array's default '\0'.
            for (int i = 1; i < 256; i++) {
                try {
                    CharBuffer out = dec.decode(ByteBuffer.wrap(new byte[] { (byte) i }));
                    // Anything other than one plain character, including the replacement
                    // character, is stored as '\0'.
                    m_toUnicode[i] = out.length() == 1 && out.charAt(0) != '\ufffd' ? out.charAt(0) : '\0';
                } catch (Exception e) {
                    m_toUnicode[i] = '\0';
                }
            }
            // Called only after all 255 decoded entries are set.
            initTables();
        }
    }
}
