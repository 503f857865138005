/*
 * Encodes a locale in a single int and converts between that int and two-letter language and
 * country codes, Windows abbreviations, code pages, character sets and font families. The top four
 * bits give the kind of locale (regional, code page, API, file or init); the lower bits hold a
 * language, country and sort order, or a code page, or file-format fields, which the static
 * predicates and getters read with the masks and shifts declared here. Lookups needing data walk
 * string tables in fixed-width records or parallel language arrays. Font, locale-info, comparator,
 * converter and default-locale requests all go through one shared static LocaleInfoFactory, which
 * must be installed before they or normalizeCodePage(0) are called.
 */
package com.calnodor.util;

/**
 * Only static members appear below, so callers use the class directly rather than through
 * instances.
 */
abstract public class Locale {

    static public final int kRegionalLocale = 0x00000000; //actual locale is locale-particular
    
    /**
     * Locale kinds live in the top four bits and are tested against kLocaleTypeMask by equality.
     * kInitLocale has the same bits as kAPILocale and kFileLocale combined but is still a separate
     * kind, because the predicates compare the masked value rather than testing single bits.
     */
    static public final int kCodePageLocale = 0x10000000;
    static public final int kAPILocale      = 0x20000000;
    static public final int kFileLocale     = 0x40000000;
    static public final int kInitLocale     = 0x60000000;

    /**
     * This top bit lies inside kLocaleTypeMask, so a locale with it set is never a known regional
     * locale; isKindOfRegionalLocale accepts it separately.
     */
    static public final int kLocaleUnknownWindowsMask = 0x80000000;
        
    /**
     * Layout of a regional locale: language in bits 0-10 (two 5-bit letters plus the non-ISO bit
     * 10), country in bits 11-21 (two 5-bit letters in bits 16-20 and 11-15, plus non-ISO bit 21),
     * and sort order in bits 22-25. The language and country fields do not overlap, so OR-ing them
     * equals adding them.
     */
    static public final int kLocaleTypeMask       = 0xf0000000;
    static public final int kLocaleSortOrderMask  = 0x03c00000;
    static public final int kLocaleCountryMask    = 0x003ff800; //country (absent if 0x000 is used) - basis for concrete locale
    static public final int kLocaleLanguageMask   = 0x000007ff; //language (ISO-639, two chars) - basis for concrete locale
    /**
     * File locales reuse the low bits differently: F1 version in bits 10-14, BIFF version in bits
     * 5-9 and file type in bits 0-4, so these masks overlap the language and country masks and are
     * only meaningful once the type bits say kFileLocale.
     */
    static public final int kLocaleF1VersionMask  = 0x00007c00;
    static public final int kLocaleBiffVersionMask = 0x000003e0;
    static public final int kLocaleFileTypeMask   = 0x0000001f;
    /**
     * For code-page locales the low 16 bits hold the code page as an unsigned value; getCodePage
     * casts it back to short.
     */
    static public final int kLocaleCodePageMask   = 0x0000ffff;
    static public final int kLocaleLanguageCountryMask = kLocaleCountryMask | kLocaleLanguageMask;

    static public final int kLocaleLanguageShift   = 0;
    static public final int kLocaleCountryShift   = 11;

    static public final int kJavaAPI = 0x00000000;
    static public final int kXmlAPI  = 0x00000001;
    
    static public final int kF1File = 0x00000000;
    static public final int kExcelFile = 0x00000001;

    static public final int kDoubleStreamFile = 0x00008000;

    static public final int kLocaleWindowsDataMask     = 0x000fffff;

    static public final int kBiffVersionShift = 5;
    
    /**
     * Each BIFF constant places its version number in bits 5-9; for example kBIFF8 is 8 << 5 =
     * 0x100, which kLocaleBiffVersionMask (0x3e0) keeps intact.
     */
    static public final int kBIFF5   = 5 << kBiffVersionShift;
    static public final int kBIFF7   = 7 << kBiffVersionShift;
    static public final int kBIFF8   = 8 << kBiffVersionShift;
    static public final int kBIFF9   = 9 << kBiffVersionShift;
    static public final int kBIFF10  = 10 << kBiffVersionShift;
    
    static public final int kF1VersionShift      = 10;
    /**
     * Each F1 constant places its version in bits 10-14; kF13 is 3 << 10 = 0xc00, inside
     * kLocaleF1VersionMask (0x7c00).
     */
    static public final int kF13        = 3 << kF1VersionShift;
    static public final int kF14       = 4 << kF1VersionShift;
    static public final int kF15        = 5 << kF1VersionShift;
    static public final int kF16   = 6 << kF1VersionShift;
    static public final int kF17  = 7 << kF1VersionShift;
    static public final int kF18 = 8 << kF1VersionShift;
    static public final int kF19 = 9 << kF1VersionShift;
    
    /**
     * Bit 21, just above the two 5-bit country letters; country2LocaleID sets it when the country
     * string is longer than two characters.
     */
    static public final int kNonIsoCountry  = 0x00200000;
    /**
     * Addition binds tighter than shift, so this is 1 << (0 + 10) = 0x400, bit 10, just above the
     * two 5-bit language letters; language2LocaleID sets it for codes longer than two characters.
     */
    static public final int kNonIsoLanguage = 1 << kLocaleLanguageShift + 10;
    
    static public final short eSortOrderDefault  = 0x00;
    
    /**
     * Country fields as country2LocaleID builds them: first letter (A=1) shifted left 16, second
     * letter shifted left 11. For example "DE" gives 4 << 16 | 5 << 11 = 0x40000 | 0x2800 =
     * 0x42800, which is _lcidGermany.
     */
    static public final int _lcidAustria              = 0x001a000;
    static public final int _lcidBelgium              = 0x0022800;
    static public final int _lcidBrazil               = 0x0029000;
    static public final int _lcidCroatia              = 0x0089000;
    static public final int _lcidChina                = 0x0037000;
    static public final int _lcidCzechRepublic        = 0x003d000;
    static public final int _lcidDenmark              = 0x0045800;
    static public final int _lcidEstonia              = 0x0052800;
    static public final int _lcidFinland              = 0x0064800;
    static public final int _lcidFrance               = 0x0069000;
    static public final int _lcidGermany              = 0x0042800;
    static public final int _lcidGreece               = 0x0079000;
    static public final int _lcidHongKong             = 0x0085800;
    static public final int _lcidHungary              = 0x008a800;
    static public final int _lcidIreland              = 0x0092800;
    static public final int _lcidIsrael               = 0x0096000;
    static public final int _lcidItaly                = 0x009a000;
    static public final int _lcidJapan                = 0x00a8000;
    static public final int _lcidLatvia               = 0x00cb000;
    static public final int _lcidLithuania            = 0x00ca000;
    static public final int _lcidLuxembourg           = 0x00ca800;
    static public final int _lcidMacau                = 0x00d7800;
    static public final int _lcidNetherlands          = 0x00e6000;
    static public final int _lcidNorway               = 0x00e7800;
    static public final int _lcidPoland               = 0x0106000;
    static public final int _lcidPortugal             = 0x010a000;
    static public final int _lcidRomania              = 0x0127800;
    static public final int _lcidRussia               = 0x012a800;
    static public final int _lcidSaudiArabia          = 0x0130800;
    static public final int _lcidSlovakia             = 0x0135800;
    static public final int _lcidSlovenia             = 0x0134800;
    static public final int _lcidSouthKorea           = 0x00b9000;
    static public final int _lcidSpain                = 0x0059800;
    static public final int _lcidSweden               = 0x0132800;
    static public final int _lcidSwitzerland          = 0x0034000;
    static public final int _lcidTaiwan               = 0x014b800;
    static public final int _lcidThailand             = 0x0144000;
    static public final int _lcidTurkey               = 0x0149000;
    static public final int _lcidUnitedStates         = 0x0159800;
    static public final int _lcidYugoslavia           = 0x019a800;

    /**
     * Code pages held as signed shorts. Values above 32767 come out negative, as eCodePageUTF8
     * (-535) does; codePage2LocaleID and getCodePageNetworkName mask with 0xFFFF so -535 is
     * handled as 0xFDE9 (65001).
     */
    static public final short eCodePageDefaultANSI  =    0;
    static public final short eCodePageWinThai  = 874;
    static public final short eCodePageWinJapanese  = 932;
    static public final short eCodePageWinChineseSimplified  = 936;
    static public final short eCodePageWinKorean  = 949;
    static public final short eCodePageWinChineseTraditional  = 950;
    static public final short eCodePageUTF16LE  = 1200;
    static public final short eCodePageUTF16BE  = 1201;
    static public final short eCodePageWinCentralEurope  = 1250;
    static public final short eCodePageWinCyrillic  = 1251;
    static public final short eCodePageWinWestern  = 1252;
    static public final short eCodePageWinGreek  = 1253;
    static public final short eCodePageWinTurkish  = 1254;
    static public final short eCodePageWinHebrew  = 1255;
    static public final short eCodePageWinArabic  = 1256;
    static public final short eCodePageWinBaltic  = 1257;
    static public final short eCodePageWinVietnamese  = 1258;
    static public final short eCodePageWinJohab = 1361;
    static public final short eCodePageUTF8         = -535;
    
    /**
     * Character-set values returned by getCharSet, which reads them from s_charSetTable.
     */
    static public final short eCharSetANSI        = 0x0000;
    static public final short eCharSetDefault     = 0x0001;
    static public final short eCharSetSymbol      = 0x0002;
    static public final short eCharSetShiftJIS    = 0x0080;
    static public final short eCharSetHangul      = 0x0081;
    static public final short eCharSetGB2312      = 0x0086;
    static public final short eCharSetOEM         = 0x00ff;
    static public final short eCharSetJohab       = 0x0082;
    static public final short eCharSetHebrew      = 0x00B1;
    static public final short eCharSetArabic      = 0x00B2;
    static public final short eCharSetGreek       = 0x00A1;
    static public final short eCharSetTurkish     = 0x00A2;
    static public final short eCharSetVietnamese  = 0x00A3;
    static public final short eCharSetThai        = 0x00DE;
    static public final short eCharSetEastEurope  = 0x00EE;
    static public final short eCharSetRussian     = 0x00CC;
    static public final short eCharSetMac         = 0x004D;
    static public final short eCharSetBaltic      = 0x00BA;

    /**
     * Read by getCharSet as pairs of chars: the character set at even index i-1 and the code page
     * it belongs to at odd index i.
     */
    protected static final String s_charSetTable = "";
    
    
    /**
     * Family values returned by getFamily, which reads them from s_familyTable; eFamilyNone is its
     * result when no entry matches.
     */
    static public final short eFamilyFarEastern      = 3;
    static public final short eFamilyIndic           = 5;
    static public final short eFamilyMiddleEastern   = 4;
    static public final short eFamilyPanEuropean     = 2;
    
    static public final short eFamilyThai            = 6;
    static public final short eFamilyUnicode         = 7;
    static public final short eFamilyWestern         = 1;

    static public final short eFamilyNone = 0;


    /**
     * Read by getFamily as pairs of chars: code page, then family.
     */
    protected static final String s_familyTable = "";

    
    /**
     * Read by windowsAbbr2LocaleID as 5-char records: three abbreviation chars, then a language
     * char and a country char whose low bytes become the language and country fields.
     */
    protected static final String s_windowsAbbrTable = "";

    /**
     * Read by getCodePage as pairs of chars: an 11-bit language field, then its code page.
     */
    protected static final String s_codePageTable = "";
       
     
    /**
     * Language fields as language2LocaleID builds them: first letter (a=1) shifted left 5, OR
     * second letter. For example "de" gives 4 << 5 | 5 = 0x85, which is _lcidGerman. Variants add
     * bit 0x400 (kNonIsoLanguage) to a base code: _lcidNorwegianNynorsk 0x5cf is 0x1cf | 0x400,
     * and _lcidSpanishTraditional 0x4b3 is 0xb3 | 0x400.
     */
    static public final int _lcidAlbanian             = 0x0271;
    static public final int _lcidArabic               = 0x0032;
    static public final int _lcidBasque               = 0x00b5;
    static public final int _lcidBulgarian            = 0x0047;
    static public final int _lcidChineseSimplified    = 0x0348;
    static public final int _lcidChineseTraditional   = 0x0748;
    static public final int _lcidCroatian             = 0x0112;
    static public final int _lcidCzech                = 0x0073;
    static public final int _lcidDanish               = 0x0081;
    static public final int _lcidDutch                = 0x01cc;
    static public final int _lcidEnglish              = 0x00ae;
    static public final int _lcidEstonian             = 0x00b4;
    static public final int _lcidFaroese              = 0x00cf;
    static public final int _lcidFinnish              = 0x00c9;
    static public final int _lcidFrench               = 0x00d2;
    static public final int _lcidGerman               = 0x0085;
    static public final int _lcidGreek                = 0x00ac;
    static public final int _lcidHebrew               = 0x0105;
    static public final int _lcidHebrewObsolete       = 0x0137;
    static public final int _lcidHungarian            = 0x0115;
    static public final int _lcidIcelandic            = 0x0133;
    static public final int _lcidIndonesian           = 0x0124;
    static public final int _lcidIndonesianObsolete   = 0x012e;
    static public final int _lcidItalian              = 0x0134;
    static public final int _lcidJapanese             = 0x0141;
    static public final int _lcidKorean               = 0x016f;
    static public final int _lcidLatvian              = 0x0196;
    static public final int _lcidLithuanian           = 0x0194;
    static public final int _lcidNorwegianBokmal      = 0x01cf;
    static public final int _lcidNorwegianNynorsk     = 0x05cf;
    static public final int _lcidPolish               = 0x020c;
    static public final int _lcidPortugueseBrazilian  = 0x0614;
    static public final int _lcidPortugueseIberian     = 0x0214;
    static public final int _lcidRomanian             = 0x024f;
    static public final int _lcidRussian              = 0x0255;
    static public final int _lcidSerbianCyrillic      = 0x0272;
    static public final int _lcidSerbianLatin         = 0x0268;
    static public final int _lcidSlovak               = 0x026b;
    static public final int _lcidSlovenian            = 0x026c;
    static public final int _lcidSpanish              = 0x00b3;
    static public final int _lcidSpanishTraditional   = 0x04b3;
    static public final int _lcidSwedish              = 0x0276;
    static public final int _lcidThai                 = 0x0288;
    static public final int _lcidTurkish              = 0x0292;
    static public final int _lcidYiddish              = 0x0329;
    static public final int _lcidYiddishObsolete      = 0x0149;

    /**
     * Full regional ids OR a language field with a country field; the type bits stay 0, so each is
     * a known regional locale. For example lcidGerman = 0x85 | 0x42800 = 0x42885.
     */
    static public final int lcidArabic = _lcidArabic     | _lcidSaudiArabia;
    static public final int lcidBasque = _lcidBasque     | _lcidSpain;
    static public final int lcidChineseSimplified = _lcidChineseSimplified | _lcidChina;
    static public final int lcidChineseTraditional      = _lcidChineseTraditional          | _lcidTaiwan;
        
    static public final int lcidCroatian                = _lcidCroatian         | _lcidCroatia;

    static public final int lcidCzech   = _lcidCzech | _lcidCzechRepublic;
    static public final int lcidDanish  = _lcidDanish | _lcidDenmark;
    static public final int lcidDutch   = _lcidDutch | _lcidNetherlands;
    static public final int lcidEnglish = _lcidEnglish | _lcidUnitedStates;
    static public final int lcidEstonian     = _lcidEstonian | _lcidEstonia;
    static public final int lcidFinnish      = _lcidFinnish  | _lcidFinland ;
    static public final int lcidFrench = _lcidFrench | _lcidFrance;
    static public final int lcidGerman = _lcidGerman | _lcidGermany;
    static public final int lcidGreek  = _lcidGreek  | _lcidGreece;
    static public final int lcidHebrew = _lcidHebrew | _lcidIsrael;
    static public final int lcidHungarian = _lcidHungarian | _lcidHungary;
    static public final int lcidItalian = _lcidItalian | _lcidItaly;
    static public final int lcidJapanese = _lcidJapanese | _lcidJapan;
    static public final int lcidKorean = _lcidKorean | _lcidSouthKorea;
    static public final int lcidLatvian = _lcidLatvian | _lcidLatvia;
    static public final int lcidLithuanian = _lcidLithuanian | _lcidLithuania;
    static public final int lcidNorwegian = _lcidNorwegianBokmal | _lcidNorway;
    static public final int lcidPolish  = _lcidPolish | _lcidPoland;
    
    static public final int lcidPortugueseBrazilian   = _lcidPortugueseBrazilian | _lcidBrazil;
    static public final int lcidPortugueseIberian        = _lcidPortugueseIberian     | _lcidPortugal;

    static public final int lcidRomanian = _lcidRomanian | _lcidRomania;
    static public final int lcidRussian  = _lcidRussian | _lcidRussia;
    static public final int lcidSerbian                 = _lcidSerbianCyrillic | _lcidYugoslavia;
   
    static public final int lcidSlovak = _lcidSlovak | _lcidSlovakia;
    static public final int lcidSlovenian = _lcidSlovenian | _lcidSlovenia;
    static public final int lcidSpanish                 = _lcidSpanish | _lcidSpain;
    static public final int lcidSwedish = _lcidSwedish | _lcidSweden;
    
    static public final int lcidThai         = _lcidThai | _lcidThailand;
    static public final int lcidTurkish      = _lcidTurkish | _lcidTurkey;

    /**
     * getLanguageNames treats this array and the two below as parallel: index j here pairs with
     * s_installedLanguages[j] and s_enabledLanguages[j], which hold resource indices for the name
     * text. The two later arrays must be at least as long as this one.
     */
    static public final int[] s_supportedLanguages =
    {
    };

    /**
     * Resource index used for the name of s_supportedLanguages[j] when that language's class
     * loads, or when it is English.
     */
    static public final int[] s_installedLanguages =
    {
    };

    /**
     * Fallback resource index for s_supportedLanguages[j] when its class cannot be loaded.
     */
    static public final int[] s_enabledLanguages =
    {
    };

    /**
     * lcidDefault is 0, which has regional type bits and no language, country or sort order; the
     * getDefault* helpers below pass it to the factory for both format and UI locale.
     */
    static public final int _lcidDefaultSort        = 0x00000000;

    static public final int lcidDefault             = 0x00000000;
    static public final int lcidEnglishUSA          = lcidEnglish;
    static public final int lcidAPI                 = 0x20000000;
    static public final int lcidInit                = 0x60000000;
    /**
     * lcidXmlFile equals kAPILocale | kXmlAPI, and lcidUnicodeCodePage is a code-page locale
     * holding 1200.
     */
    static public final int lcidXmlFile             = 0x20000001;
    /**
     * File ids combine kFileLocale with version and type fields. For example 0x40000121 masks to
     * 0x120 (9 << 5, kBIFF9) under kLocaleBiffVersionMask and to 1 (kExcelFile) under
     * kLocaleFileTypeMask, and lcidExcel97And5File adds kDoubleStreamFile (0x8000) to it.
     */
    static public final int lcidExcel5File          = 0x400000e1;
    static public final int lcidExcel97File         = 0x40000121;
    static public final int lcidExcel97And5File     = 0x40008121;
    static public final int lcidFormulaOne3File     = 0x40000ce0;
    static public final int lcidFormulaOne6File     = 0x40001920;
    static public final int lcidFormulaOne7File     = 0x40001d20;
    static public final int lcidUnicodeCodePage     = kCodePageLocale | eCodePageUTF16LE;
    static public final int lcidExcelFile           = 0x40000001;
    static public final int lcidF1File              = 0x40000000;

    /**
     * Same as the flagged overload with true.
     */
    public static final int[] getInstalledLanguages() {
        return getInstalledLanguages(true);
    }

    /**
     * Runs two passes so the result is exactly sized and keeps the order of s_supportedLanguages:
     * the first marks and counts usable entries, the second copies the marked ones. lcidEnglish
     * always counts; any other entry counts only if Class.forName succeeds on a name built from
     * its language code. The flag only selects the prefix string placed before that code.
     */
    public static final int[] getInstalledLanguages(boolean bexactLocale) {
        boolean[] bfound = new boolean[s_supportedLanguages.length];
        int count = 0;
        for (int i = 0; i < bfound.length; i++) {
            bfound[i] =  (s_supportedLanguages[i] == lcidEnglish);
            if (bfound[i]) {
                count++;
            } else {
                // Any Throwable from the lookup, including a missing class or linkage error, just
                // leaves the entry unmarked.
                try {
                    if (Class.forName(new StringBuffer().append(bexactLocale ? "" : "").append(getLanguage(s_supportedLanguages[i])).toString()) != null) {
                        count++;
                        bfound[i] = true;
                    }
                } catch (Throwable e) {
                }
            }
        }

        int[] ret = new int[count];
        int idx = 0;
        for (int i = 0; i < bfound.length; i++) {
            if (bfound[i]) {
                ret[idx++] = s_supportedLanguages[i];
            }
        }
        return ret;
    }

    /**
     * Compares only the language bits, so English with any country or sort order returns true
     * without a class lookup; any other language is available only if its class loads, and any
     * failure gives false.
     */
    public static final boolean isAvailableUILocale(int locale) {
        if ((locale & kLocaleLanguageMask) == _lcidEnglish) {
            return true;
        } else
            try {
            if (Class.forName(new StringBuffer().append("").append(getLanguage(locale)).toString()) != null) {
                return true;
            }
        } catch (Throwable e) {
        }
        return false;
    }

    /**
     * For each requested locale, finds its index j in s_supportedLanguages by exact int match
     * (language, country and sort order all count), then reads the name from the resources for
     * base. When the locale is unlisted or its chosen index is negative, the decimal id is used
     * instead; for example 133 (0x85) would yield text built from "133".
     */
    public static final String[] getLanguageNames(int[] languages, int base) {
        RscBase resources = Resources.getResources(null, base);
        String[] strs = new String[languages.length];
        for (int i = 0; i < languages.length; i++) {
            int resourceIndex = -1;
            // Stops at the first match, so a duplicate in s_supportedLanguages never gets used.
            for (int j = 0; j < s_supportedLanguages.length; j++) {
                if (s_supportedLanguages[j] == languages[i]) {
                    if (s_supportedLanguages[j] == lcidEnglish) {
                        resourceIndex = s_installedLanguages[j];
                    } else {
                        try {
                            if (Class.forName(new StringBuffer().append("").append(getLanguage(languages[i])).toString()) != null) {
                                resourceIndex = s_installedLanguages[j];
                            }
                        } catch (Throwable e) {
                        }
                        // Falls back to the enabled-language index only when the class probe left
                        // resourceIndex negative.
                        if (resourceIndex < 0) {
                            resourceIndex = s_enabledLanguages[j];
                        }
                    }
                    break;
                }
            }
            if (resourceIndex < 0) {
                strs[i] = new StringBuffer().append("").append(Integer.toString(languages[i])).append("").toString();
            } else {
                strs[i] = resources.getResourceText(resourceIndex);
            }
        }
        return strs;
    }

    
    /**
     * Maps a letter to 1-26 regardless of case, so 'a' and 'A' both give 1; any other char,
     * including the punctuation between 'Z' and 'a', gives 0, which leaves that letter slot empty
     * in an id.
     */
    protected static final int alpha2Number(char ch) {
        if (ch <= 'z') {
            if (ch >= 'a') {
                return (ch - 'a' + 1);
            } else if (ch >= 'A' && ch <= 'Z') {
                return (ch - 'A' + 1);
            }
        }
        return 0;
    }

    /**
     * Accepts only three-character strings and scans s_windowsAbbrTable five chars at a time,
     * comparing all three chars case-sensitively. Other lengths or no match give 0; a null string
     * throws NullPointerException.
     */
    public static final int windowsAbbr2LocaleID(String winVal) {
        if (winVal.length() == 3) {
            char ch = winVal.charAt(0);
            int length = s_windowsAbbrTable.length();
            // table entries: 3 abbreviation chars, language id, country id
            for (int i = 0; i < length; i+=5) {
                if (
                        s_windowsAbbrTable.charAt(i) == ch
                        &&
                        winVal.charAt(1) == s_windowsAbbrTable.charAt(i+1) 
                        &&
                        winVal.charAt(2) == s_windowsAbbrTable.charAt(i+2) 
                   ) {
                     // The low byte of the fourth char becomes the language field and the low byte
                     // of the fifth, shifted left 11, the country field; type and sort bits stay
                     // 0, so a hit is a known regional locale.
                     return ((s_windowsAbbrTable.charAt(i+3) & 0xFF) | ((s_windowsAbbrTable.charAt(i+4) & 0xFF) << 11));   
                }
            }
            return 0;
        } else {
            return 0; 
        }       
    }

    /**
     * Builds a java.util.Locale from the first two chars of the language code and the country code
     * of the matched id. A zero or non-regional id falls back to the Java locale of getDefault(),
     * which needs an installed factory.
     */
    public static final java.util.Locale windowsAbbr2JavaLocale(String winVal) {
        int localeId = windowsAbbr2LocaleID(winVal);
        if (localeId != 0 && isKnownRegionalLocale(localeId)) {
            return new java.util.Locale(getLanguage(localeId).substring(0,2), getCountry(localeId));
        } else {
            return getJavaLocale(getDefault());
        }
   }

    /**
     * Encodes the first two chars with alpha2Number into the 11-bit language field, setting
     * kNonIsoLanguage when the string is longer than two chars. The string must have at least two
     * chars, otherwise charAt(1) throws. Example: "de" gives 0x85.
     */
    public static final int language2LocaleID(String winVal) {
        if (winVal.length() > 2) {
            if (winVal.equals("")) return _lcidChineseSimplified;
            if (winVal.equals("")) return _lcidChineseTraditional;
            if (winVal.equals("")) return _lcidPortugueseBrazilian;
            if (winVal.equals("")) return _lcidPortugueseIberian;
        }
        int localeID = alpha2Number(winVal.charAt(0)) << 5 | alpha2Number(winVal.charAt(1)) | ((winVal.length() > 2) ? kNonIsoLanguage :  0);
        // Three older codes are folded into their current ones, so the result never equals
        // _lcidIndonesianObsolete, _lcidHebrewObsolete or _lcidYiddishObsolete.
        switch (localeID) {
        case _lcidIndonesianObsolete:
            return _lcidIndonesian;
        case _lcidHebrewObsolete:
            return _lcidHebrew;
        case _lcidYiddishObsolete:
            return _lcidYiddish;
        default:
            return localeID;
        }
    }

    /**
     * Null or empty gives 0, an id with no country. Otherwise the first letter goes into bits
     * 16-20 and the second into bits 11-15, plus kNonIsoCountry for longer strings. A one-char
     * string throws at charAt(1). Example: "DE" gives 0x42800.
     */
    public static final int country2LocaleID(String winVal) {
        if (winVal == null || winVal.length() == 0) {
            return 0; //Unknown Locale
        } else {
            return alpha2Number(winVal.charAt(0)) << 16 | alpha2Number(winVal.charAt(1)) << 11 | ((winVal.length() > 2) ? kNonIsoCountry :  0);
        }
    }

    /**
     * Moves the sort order into bits 22 and up; values above 15 spill past kLocaleSortOrderMask
     * into the type bits.
     */
    public static final int sortOrder2LocaleID (short sortOrder) {
        return sortOrder << 22;
    }
    
    /**
     * Combines the three encoded fields with OR. A null or empty country leaves the country field
     * 0, so the id means "language only". Example: ("de", "DE", 0) gives 0x85 | 0x42800 = 0x42885,
     * which is lcidGerman.
     */
    public static final int makeLocaleID(String language, String country, short sortOrder) {
        int l = 0;
        int c = 0;
        int s = 0;
        l = language2LocaleID(language);
        if (country != null && country.length() > 0)
            c = country2LocaleID(country);
        s = sortOrder2LocaleID(sortOrder);
        // The language is adjusted after the country is known: simplified Chinese with Hong Kong,
        // Macau or Taiwan becomes traditional, and Iberian Portuguese with Brazil becomes
        // Brazilian. Every other language passes through unchanged.
        switch (l) {
        case _lcidChineseSimplified:
            switch (c) {
            case _lcidHongKong:
            case _lcidMacau:
            case _lcidTaiwan:
                l = _lcidChineseTraditional;
                break;
            default:
                //fall thru
            }
            break;
        case _lcidPortugueseIberian:
            if (c == _lcidBrazil) {
                l = _lcidPortugueseBrazilian;
            }
            break;
        default:
            //fall thru
        }
        return l | c | s;
    }

    /**
     * Only 0 is replaced, by the code page of the factory's default locale, so this needs an
     * installed factory when given 0; any other value, including negative ones, is returned as is.
     */
    public static final short normalizeCodePage(short codePage) {
        if (codePage == 0) {
            return getCodePage(getDefault());
        }
        return codePage;
    }

    /**
     * Zero is normalized first so the result never stores 0. The 0xFFFF mask stops sign extension
     * from a negative short reaching the type bits: -535 becomes 0x1000FDE9.
     */
    public static final int codePage2LocaleID(short codePage) {
        codePage = normalizeCodePage(codePage);
        return kCodePageLocale | (codePage & 0x0000FFFF);
    }

    /**
     * Chooses a fixed id for modes 0x0100, 0x0200 and 0x0300 and the factory default for anything
     * else, then asks the factory for basic info. parseModeToExtendedLocaleInfo and
     * parseModeToLCID use the same mapping, so a change must be made in all three.
     */
    public static final BasicLocaleInfo parseModeToBasicLocaleInfo(Group group, int mode) {
        int lcid = 0;
        switch (mode) {
        case 0x0100:
            lcid = 536870912;
            break;
        case 0x0200:
            lcid =  1610612736;
            break;
        case 0x0300:
            lcid = 536870912;
            break;
        default:
            lcid = getDefault();
            break;
        }
        return getBasicLocaleInfo(group, lcid);
    }

    /**
     * Same mode mapping as parseModeToBasicLocaleInfo, returning extended info instead.
     */
    public static final ExtendedLocaleInfo parseModeToExtendedLocaleInfo(Group group, int mode) {
        int lcid = 0;
        switch (mode) {
        case 0x0100:
            lcid = 536870912;
            break;
        case 0x0200:
            lcid =  1610612736;
            break;
        case 0x0300:
            lcid = 536870912;
            break;
        default:
            lcid = getDefault();
            break;
        }
        return getExtendedLocaleInfo(group, lcid);
    }

    /**
     * Same mode mapping, returning the id itself; only the default branch needs the factory.
     */
    public static final int parseModeToLCID(Group group, int mode) {
        int lcid = 0;
        switch (mode) {
        case 0x0100:
            lcid = 536870912;
            break;
        case 0x0200:
            lcid =  1610612736;
            break;
        case 0x0300:
            lcid = 536870912;
            break;
        default:
            lcid = getDefault();
            break;
        }
        return lcid;
    }
    
    /**
     * Looks only at the country field, so the language, sort order and type bits do not affect the
     * answer. Example: 0x42885 masks to 0x42800, Germany, giving true.
     */
    public static final boolean isEuroCountry(int localeID) {
        switch (localeID&kLocaleCountryMask) {
        case _lcidBelgium:
        case _lcidFinland:
        case _lcidGermany:
        case _lcidSpain:
        case _lcidFrance:
        case _lcidItaly:
        case _lcidLuxembourg:
        case _lcidNetherlands:
        case _lcidPortugal:
        case _lcidAustria:
        case _lcidIreland:
            return true;
        default:
            return false;
        }
    }
    
    /**
     * Only known regional locales are changed. Only the language field is replaced, keeping
     * country and sort order, and only for the two variant codes that carry bit 0x400. Example:
     * Spanish traditional with Spain, 0x4b3 | 0x59800, becomes 0xb3 | 0x59800.
     */
    public static final int getBaseLanguage(int localeID) {
        int idx = localeID & kLocaleLanguageMask;
        if (isKnownRegionalLocale(localeID)) {
            switch (idx) {
            case _lcidSpanishTraditional:
                return localeID & ~kLocaleLanguageMask | _lcidSpanish;
            case _lcidNorwegianNynorsk:
                return localeID & ~kLocaleLanguageMask |  _lcidNorwegianBokmal;
            }
        }
        return localeID;
    }

    /**
     * Both ids are reduced to their language bits before comparison, so countries and sort orders
     * are ignored and the masked values always pass the regional check. Example:
     * _lcidSpanishTraditional and _lcidSpanish both reduce to 0xb3 and compare equal.
     */
    public static final boolean areSameLanguage(int localeID1, int localeID2) {
        return getBaseLanguage(localeID1 & kLocaleLanguageMask)
               ==
               getBaseLanguage(localeID2 & kLocaleLanguageMask);
    }
 
    /**
     * Treats pLocale as a pattern: a zero sort order or zero country in pLocale matches anything,
     * but the language must match exactly, and locale must be a known regional locale. Example:
     * pLocale 0x85 matches both 0x42885 (German, Germany) and 0x1a085 (German, Austria).
     */
    public static final boolean isParticularOf(int pLocale, int locale) {
            return isKnownRegionalLocale(locale)
                   &&
                   ((pLocale & kLocaleSortOrderMask) == 0 || (pLocale & kLocaleSortOrderMask) == (locale & kLocaleSortOrderMask))
                   &&
                   ((pLocale & kLocaleCountryMask) == 0 || (pLocale & kLocaleCountryMask) == (locale & kLocaleCountryMask))
                   &&
                   ((pLocale & kLocaleLanguageMask) == (locale & kLocaleLanguageMask));
        
    }

    /**
     * True only when all four type bits are 0, so ids with kLocaleUnknownWindowsMask set are
     * excluded.
     */
    public static final boolean isKnownRegionalLocale(int locale) {
       return (locale & kLocaleTypeMask) == kRegionalLocale;
    }

    public static final boolean isKindOfAPILocale(int locale) {
        return (locale & kLocaleTypeMask) == kAPILocale;
    }

    public static final boolean isKindOfFileLocale(int locale) {
        return (locale & kLocaleTypeMask) == kFileLocale;
    }

    public static final boolean isKindOfInitLocale(int locale) {
        return (locale & kLocaleTypeMask) == kInitLocale;
    }

    /**
     * Exact comparisons on the type nibble, so code-page, regional and unknown-Windows ids all
     * give false.
     */
    public static final boolean isAnyInternalLocale(int locale) {
       return  (locale & kLocaleTypeMask) == kAPILocale ||
               (locale & kLocaleTypeMask) == kFileLocale ||
               (locale & kLocaleTypeMask) == kInitLocale;
    }

    public static final boolean isUnknownWindowsLocale(int locale) {
       return (locale & kLocaleUnknownWindowsMask) != 0;
    }
    
    /**
     * Either known regional or flagged as an unknown Windows locale; the flag alone qualifies
     * whatever the other type bits are.
     */
    public static final boolean isKindOfRegionalLocale(int locale) {
        return (locale & kLocaleUnknownWindowsMask) != 0 ||
               (locale & kLocaleTypeMask) == kRegionalLocale;
    }
    
    public static final boolean isCodePageLocale(int locale) {
        return (locale & kLocaleTypeMask) == kCodePageLocale;
    }
    
    /**
     * Decodes the language field: 0 gives null, the four language-plus-region variants return
     * their own strings, and any other value gives two lowercase letters. Example: 0x85 gives 'd'
     * (4) and 'e' (5), so "de". A zero letter slot yields the char before 'a'.
     */
    public static final String getLanguage(int locale) {
        switch (locale & kLocaleLanguageMask) {
        case 0:
            return null;              //Unknown
        case _lcidChineseTraditional:
            return  "";
        case _lcidChineseSimplified:
            return  "";
        case _lcidPortugueseBrazilian:
            return  "";
        case _lcidPortugueseIberian:
            return "";
        default:
            StringBuffer isoLang = new StringBuffer();
            isoLang.append((char)(((locale & (0x3E0)) >> 5) + 'a' - 1));
            isoLang.append((char)((locale & (0x1F)) + 'a' - 1));
            if ((locale & kNonIsoLanguage) != 0) {
                isoLang.append("");
            }
            return isoLang.toString();
        }
    }
    
    /**
     * Returns a string with no letters when the country field is 0; otherwise decodes bits 16-20
     * and 11-15 to uppercase letters. Example: 0x42800 gives 'D' (4) and 'E' (5), so "DE".
     */
    public static final String getCountry(int locale) {
        if ((locale & kLocaleCountryMask) == 0) {
            return "";
        } else {
            StringBuffer isoCountry = new StringBuffer();
            isoCountry.append((char)(((locale & (0x1F0000)) >> 16) + 'A' - 1));
            isoCountry.append((char)(((locale & (0xF800)) >> 11) + 'A' - 1));
            if ((locale & kNonIsoCountry) != 0) {
                isoCountry.append("");
            }
            return isoCountry.toString();
        }
    }

    /**
     * Writes the two language letters, then "_" and the two country letters only when a country is
     * present and kNonIsoCountry is clear. Otherwise the four special languages get their own
     * suffix. The non-ISO language bit is not reflected in the text. Example: 0x42885 gives
     * "de_DE".
     */
    public static final String getISOLanguage(int locale) { //Iso-639_639-3 locale
        if ((locale & kLocaleLanguageMask) == 0) {
            return null;                            //Unknown
        } else {
            StringBuffer isoLocale = new StringBuffer();
    	    isoLocale.append((char)(((locale & (0x3E0)) >> 5) + 'a' - 1)); //ISO 639
    	    isoLocale.append((char)((locale & (0x1F)) + 'a' - 1));       //ISO 639  
            if ((locale & kLocaleCountryMask) != 0 && ((locale & kNonIsoCountry) == 0))
            { //ISO 3166
                isoLocale.append('_');
                isoLocale.append((char)(((locale & (0x1F0000)) >> 16) + 'A' - 1));
    	        isoLocale.append((char)(((locale & (0xF800)) >> 11) + 'A' - 1));
            } else {
                switch (locale & kLocaleLanguageMask) {
                case _lcidChineseTraditional:
                    isoLocale.append("");
                    break;
                case _lcidChineseSimplified:
                    isoLocale.append("");
                    break;
                case _lcidPortugueseBrazilian:
                    isoLocale.append("");
                    break;
                case _lcidPortugueseIberian:
                    isoLocale.append("");
                    break;
                default:
                    //no-op                            
                }
            }
            return isoLocale.toString();
        }
    }

    public static final short getSortOrder(int locale) {
        return (short)((locale & 0x00f00000) >> 22);
    }

    /**
     * Code-page ids return their stored value directly; every other kind looks up its language
     * field in s_codePageTable, so country and sort order do not matter. The table is scanned in
     * (language, code page) pairs and the first match wins.
     */
    public static final short getCodePage(int locale) {
        if (isCodePageLocale(locale)) {
            return (short)(locale  & kLocaleCodePageMask);
        } else {
            char winVal =  (char)(locale  & kLocaleLanguageMask);

            int length = s_codePageTable.length();
            for (int i = 0; i < length; i+=2) {
                if (winVal == s_codePageTable.charAt(i)) {
                    return (short)s_codePageTable.charAt(i + 1);
                }
            }
            //Unicode, or Western while the table is blank
            return length == 0 ? eCodePageWinWestern : eCodePageUTF16LE;
        }
    }

    /**
     * True only for the four double-byte Windows code pages; Johab and the Unicode pages are not
     * counted.
     */
    public static final boolean usesCJKCodePage(int locale) {
        short codePage = getCodePage(locale);
        return codePage == eCodePageWinJapanese ||
               codePage == eCodePageWinChineseSimplified ||
               codePage == eCodePageWinKorean ||
               codePage == eCodePageWinChineseTraditional;
    }

    // high 16 bits: first character of the range, low 16 bits: last character
    public static final int getCodePageOptimizationRange(int locale) {
        // Ids that are neither code-page nor regional (API, file, init or unknown-Windows) are
        // read as Western before the switch. Example: Cyrillic returns 0x040004ff, so the range
        // runs from 0x0400 to 0x04ff.
        if (!isCodePageLocale(locale) && !isKnownRegionalLocale(locale))
            locale = kCodePageLocale | eCodePageWinWestern;
        switch(getCodePage(locale)) {
        case eCodePageWinWestern:
           return 0x0100024f;
        case eCodePageWinJapanese:
           return 0xff00ffef;
        case eCodePageWinChineseSimplified:
           return 0xff00ffef;
        case eCodePageWinChineseTraditional:
           return 0xff00ffef;
        case eCodePageWinKorean:
           return 0xff00ffef;
        case eCodePageWinJohab:
           return 0xff00ffef;
        case eCodePageWinCentralEurope:
           return 0x0100024f;
        case eCodePageWinCyrillic:
           return 0x040004ff;
        case eCodePageWinTurkish:
           return 0x0100024f;
        case eCodePageWinBaltic:
           return 0x0100024f;
        case eCodePageWinThai:
           return 0x0e000e7f;
        case eCodePageWinGreek:
           return 0x037003ff;
        case eCodePageWinHebrew:
           return 0x059005ff;
        case eCodePageWinArabic:
           return 0x060006ff;
        case eCodePageWinVietnamese:
           return 0x0100036f;
        // Any other code page, including UTF-8, UTF-16 and the ANSI default, gets 0 in both
        // halves.
        default:
           return 0x00000000;
        }
    }

    /**
     * Normalizes first, so 0 looks up the default code page. The loop starts at 1 and steps by 2
     * because code pages sit at odd indexes and their character sets at the even index before
     * them; with no match the result is 0.
     */
    public static final short getCharSet(short codePage) {
        codePage = normalizeCodePage(codePage);
        int length = s_charSetTable.length();
        for (int i = 1; i < length; i+=2) {
           if (codePage == (short)s_charSetTable.charAt(i)) {
               return (short)s_charSetTable.charAt(i -1);
           }
        }
        return eCodePageDefaultANSI;
    }

    /**
     * Normalizes first, then scans (code page, family) pairs and returns eFamilyNone when nothing
     * matches.
     */
    public static final short getFamily(short codePage) {
        codePage = normalizeCodePage(codePage);
        int length = s_familyTable.length();
        for (int i = 0; i < length; i+=2) {
            if (codePage ==  (short)s_familyTable.charAt(i)) {
                    return (short)s_familyTable.charAt(i + 1);
            }
        }
        return eFamilyNone;
    }

    /**
     * Resolves the locale's code page first, so two locales sharing a code page always share a
     * family.
     */
    public static final short getFamily(int locale) {
        return getFamily(getCodePage(locale));
    }

    protected static final String s_countryCodeTable = "";

    /**
     * Non-regional kinds (API, file, init, code page) return 1; an unknown-Windows id returns 0
     * without a table search; known regional ids look up their 11-bit country field in
     * s_countryCodeTable pairs and return 0 when it is absent.
     */
    public static final int getCountryCode(int locale) {
        if (!isKindOfRegionalLocale(locale)) {
            return 1;
        }
        if (isKnownRegionalLocale(locale)) {
            // Shifting the country field down 11 keeps both letters and the non-ISO bit. Example:
            // Germany, 0x42800 >> 11 = 0x85.
            short code =  (short)((locale & kLocaleCountryMask) >> 11);
            int length = s_countryCodeTable.length();
            for (int i = 0; i < length; i+=2) {
                if (code ==  (short)s_countryCodeTable.charAt(i)) {
                    return (int)s_countryCodeTable.charAt(i + 1);
                }
            }
        }
        return 0;
    }

    /**
     * The id must carry a language, since getLanguage returns null for language 0 and substring
     * would then throw. Only the first two chars of the language are used, so variant codes reduce
     * to their base letters; the country may be a string with no letters.
     */
    public static java.util.Locale getJavaLocale(int lcid) {
        String lang = Locale.getLanguage(lcid).substring(0,2);
        String country = Locale.getCountry(lcid);
        return new java.util.Locale(lang, country);
    }

    /**
     * Shared by every delegating method below; each dereferences it, so a setter must run first or
     * those calls throw NullPointerException.
     */
    static public LocaleInfoFactory s_localeInfoFactory  = null;

    /**
     * Synchronized and set only when nothing is installed, so the first factory wins and later
     * calls, including setDefaultLocaleInfoFactory, are silently ignored.
     */
    static public synchronized void setLocaleInfoFactory (LocaleInfoFactory localeInfoFactory) {
        if (s_localeInfoFactory == null) {
            s_localeInfoFactory = localeInfoFactory;
        }
    }

    /**
     * Installs LocaleInfoFactoryImpl only if no factory is installed yet.
     */
    static public synchronized void setDefaultLocaleInfoFactory () {
        if (s_localeInfoFactory == null) {
            s_localeInfoFactory = new LocaleInfoFactoryImpl();
        }
    }

    static public String getUIFont(int matchLocale) {
        return s_localeInfoFactory.getUIFont(matchLocale);
    }

    static public String getDocFontSerif(int matchLocale) {
        return s_localeInfoFactory.getDocFontSerif(matchLocale);
    }

    static public String getDocFontSansSerif(int matchLocale) {
        return s_localeInfoFactory.getDocFontSansSerif(matchLocale);
    }

    /**
     * Ignores the locale and does not consult the factory.
     */
    static public String getFixedCharWidthFont(int matchLocale) {
        return "";
    }

    /**
     * The three-argument forms reach the factory; the one-id overloads pass the same id as both
     * format and UI locale, and the profile overloads read both from the profile, which must be
     * non-null there.
     */
    static public BasicLocaleInfo getBasicLocaleInfo(Group profile, int fmtLocale, int uiLocale) {
        return s_localeInfoFactory.getBasicLocaleInfo(profile, fmtLocale, uiLocale);
    }

    static public BasicLocaleInfo getBasicLocaleInfo(Group profile, int lcid) {
        return getBasicLocaleInfo(profile, lcid, lcid);
    }

    /**
     * Reads the format and UI locales from the profile, so profile must not be null here, unlike
     * the explicit-id overloads.
     */
    static public BasicLocaleInfo getBasicLocaleInfo(Group profile) {
        return getBasicLocaleInfo(profile, profile.getFormatLocale(), profile.getUILocale());
    }

    /**
     * Same delegation pattern as getBasicLocaleInfo, returning extended info.
     */
    static public ExtendedLocaleInfo getExtendedLocaleInfo(Group profile, int fmtLocale, int uiLocale) {
        return s_localeInfoFactory.getExtendedLocaleInfo(profile, fmtLocale, uiLocale);
    }

    static public ExtendedLocaleInfo getExtendedLocaleInfo(Group profile, int lcid) {
        return getExtendedLocaleInfo(profile, lcid, lcid);
    }

    static public ExtendedLocaleInfo getExtendedLocaleInfo(Group profile) {
        return getExtendedLocaleInfo(profile, profile.getFormatLocale(), profile.getUILocale());
    }

    /**
     * Same delegation pattern again, returning the factory's comparator.
     */
    static public StringComparator getStringComparator(Group profile, int fmtLocale, int uiLocale) {
        return s_localeInfoFactory.getStringComparator(profile, fmtLocale, uiLocale);
    }

    static public StringComparator getStringComparator(Group profile, int lcid) {
        return getStringComparator(profile, lcid, lcid);
    }

    static public StringComparator getStringComparator(Group profile) {
        return getStringComparator(profile, profile.getFormatLocale(), profile.getUILocale());
    }

    /**
     * Overload choice matters: a short argument is treated as a code page (0 replaced by the
     * default), while an int argument goes to the locale overload below and is first turned into a
     * code page.
     */
    static public TextConverter getTextConverter(short codePage) {
        return s_localeInfoFactory.getTextConverter(normalizeCodePage(codePage));
    }

    /**
     * For a code-page id this passes its stored code page; for any other kind the code page comes
     * from its language.
     */
    static public TextConverter getTextConverter(int uiLocale) {
        return s_localeInfoFactory.getTextConverter(getCodePage(uiLocale));
    }

    /**
     * Uses the profile's UI locale, not its format locale.
     */
    static public TextConverter getTextConverter(Group profile) {
        return s_localeInfoFactory.getTextConverter(getCodePage(profile.getUILocale()));
    }
    
    /**
     * Builds a fresh array on every call, so callers may change the result.
     */
    static public short[] getSupportedCodePages() {
        return new short[] {
                  };
    }

    /**
     * Unlike getSupportedCodePages, this depends on the installed factory.
     */
    static public short[] getInstalledCodePages() {
        return s_localeInfoFactory.getInstalledCodePages();
    }
    
    /**
     * Normalizes first, so 0 names the default code page. Recognized pages map to fixed resource
     * indices read from the profile's resources; any other page returns null without touching
     * resources.
     */
    static public String getCodePageName(Group profile, short codePage) {
        int idx = -1;
        switch (normalizeCodePage(codePage)) {
        case eCodePageWinThai:
            idx = 111;
            break;
        case eCodePageWinJapanese:
            idx = 112;
            break;
        case eCodePageWinChineseSimplified:
            idx = 113;
            break;
        case eCodePageWinKorean:
            idx = 114;
            break;
        case eCodePageWinChineseTraditional:
            idx = 115;
            break;
        case eCodePageWinCentralEurope:
            idx = 101;
            break;
        case eCodePageWinCyrillic:
            idx = 102;
            break;
        case eCodePageWinWestern:
            idx = 103;
            break;
        case eCodePageWinGreek:
            idx = 104;
            break;
        case eCodePageWinTurkish:
            idx = 105;
            break;
        case eCodePageWinHebrew:
            idx = 106;
            break;
        case eCodePageWinArabic:
            idx = 107;
            break;
        case eCodePageWinBaltic:
            idx = 108;
            break;
        case eCodePageWinVietnamese:
            idx = 109;
            break;
        case eCodePageWinJohab:
            idx = 110;
            break;
        case eCodePageUTF8:
            idx = 116;
            break;
        case eCodePageUTF16LE:
            idx = 117;
            break;
        case eCodePageUTF16BE:
            idx = 118;
            break;
        }
        // The resources are only requested after a code page has been recognized.
        return (idx  < 0) ? null : Resources.getResources(profile).getResourceText(idx);
    }


    /**
     * Normalizes first. The four double-byte pages, UTF-8 and UTF-16BE have fixed names;
     * single-byte Windows pages get a name built from their number, and UTF-16LE, Johab and
     * anything else give null.
     */
    static public String getCodePageNetworkName(short codePage) {
        codePage = normalizeCodePage(codePage);
        switch (codePage) {
        case eCodePageWinJapanese:
            return "";
        case eCodePageWinChineseSimplified:
            return "";
        case eCodePageWinKorean:
            return "";
        case eCodePageWinChineseTraditional:
            return "";
        case eCodePageUTF8:
            return "";
        case eCodePageUTF16BE:
            return "";
        case eCodePageWinThai:
        case eCodePageWinCentralEurope:
        case eCodePageWinCyrillic:
        case eCodePageWinWestern:
        case eCodePageWinGreek:
        case eCodePageWinTurkish:
        case eCodePageWinHebrew:
        case eCodePageWinArabic:
        case eCodePageWinBaltic:
        case eCodePageWinVietnamese:
            // Masking with 0xFFFF prints the code page as an unsigned number, e.g. 1252 becomes
            // "1252".
            return new StringBuffer().append("").append(Integer.toString(codePage & 0xFFFF)).toString();
        case eCodePageUTF16LE:
        case eCodePageWinJohab:
        default:
            return null;
        }
    }

    /**
     * Delegates to the factory and also feeds normalizeCodePage(0), windowsAbbr2JavaLocale and the
     * parseMode fallbacks.
     */
    static public int getDefault() {
           return s_localeInfoFactory.getDefault();
    }

    /**
     * Passes a null profile and lcidDefault (0) as both locales; the factory must accept a null
     * profile here.
     */
    static public BasicLocaleInfo getDefaultBasicLocaleInfo() {
           return getBasicLocaleInfo(null, lcidDefault, lcidDefault);
    }

    static public ExtendedLocaleInfo getDefaultExtendedLocaleInfo() {
           return getExtendedLocaleInfo(null, lcidDefault, lcidDefault);
    }

    static public StringComparator getDefaultStringComparator() {
           return getStringComparator(null, lcidDefault, lcidDefault);
    }

    /**
     * Turns the code page into a code-page locale (0 normalized first) and then uses the locale
     * overload.
     */
    static public Object createLocalizedInstance(Class c, short codePage) throws java.lang.ClassNotFoundException, java.lang.InstantiationException, java.lang.IllegalAccessException {
           return createLocalizedInstance(c, codePage2LocaleID(codePage));
    }

    /**
     * Only regional and code-page ids look for a localized class; other kinds, a missing Directory
     * or no localized class all fall back to a new instance of c itself. newInstance exceptions
     * propagate to the caller.
     */
    static public Object createLocalizedInstance(Class c, int uiLocale) throws java.lang.ClassNotFoundException, java.lang.InstantiationException, java.lang.IllegalAccessException {
           if (Locale.isKnownRegionalLocale(uiLocale) || Locale.isCodePageLocale(uiLocale)) {
               //really locale specific
               Directory dir = Directory.getDirectory(uiLocale);
               // getDirectory may return null, in which case no localized lookup is attempted.
               if (dir != null) {
                    Class locClass = dir.findLocalizedClass(c);
                    if (locClass != null) {
                        return locClass.newInstance();
                    }
               }
           }
           return c.newInstance();
    }

}
