/*
 * Picks and caches a locale-specific Directory subclass, then uses it to turn class names into
 * localized variants by appending suffixes and loading them with Class.forName. getDirectory tries
 * candidate subclass names from most to least specific, instantiates the first that loads, stamps
 * it with the locale ID and stores it in a cache shared under one lock. Subclasses override
 * findLocalizedClass(String) to try their own suffixed names first and then fall back through
 * super, ending in the base version that loads the name unchanged. The static name lists decide
 * which class names a suffix scheme applies to.
 */
package com.calnodor.util;

public class Directory extends com.calnodor.util.LocaleObj
{
    /**
     * Class names that get an encoding suffix: Directory__1252 pairs this list with "__1252" and
     * Directory___utf with "___utf".
     */
    protected static final String s_listTextConverter[] =
    {
        "com.f1j.util.TextConverter"
    };
    protected static final String s_listSortTable[] =
    {
        "com.f1j.util.WeightTable"
    };
    protected static final String s_listEnabled[] =
    {
        "com.f1j.calc.Resources",
        "com.f1j.ss.pvt.Resources",
        "com.f1j.stdgui.pvt.Resources",
        "com.f1j.util.pvt.Resources"
    };
    protected static final String s_listTranslated[] =
    {
        "com.f1j.chart.Resources",
        "com.f1j.data.Resources",
        "com.f1j.mvc.Resources",
        "com.f1j.ss.Resources",
        "com.f1j.stdgui.Resources",
        "com.f1j.util.Resources"
    };

    /**
     * Compares with equals, so a null name gives false. list and each of its entries must be
     * non-null.
     * The scan runs from the last entry down to the first.
     */
    protected static final boolean isInList(String name, String list[])
    {
        // The test reads i before it is decremented, so the first index checked is length - 1, and
        // an empty list leaves the loop at once with false.
        for(int i = list.length; i-- > 0;)
        {
            if(list[i].equals(name))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Only for a known regional locale whose language code is in languages. It tries className +
     * "_" + language and gives null when that class is absent or any step throws.
     */
    protected final Class findLanguageLocalizedClass(String className,
                                                     String forClassName, String languages[])
    {
        Class localized = null;
        // m_lcidUI is the locale ID that getDirectory stamps on the instance after construction;
        // for a locale that is not a known regional one, no language variant is tried.
        if(Locale.isKnownRegionalLocale(m_lcidUI))
        {
            try
            {
                String language = Locale.getLanguage(m_lcidUI);
                if(isInList(language, languages))
                {
                    // Example: className "X" with language "sv" in the list loads "X_sv"; a
                    // missing class throws ClassNotFoundException, which the catch turns into
                    // null.
                    localized = Class.forName((new StringBuffer()).append(className).
                                           append("_").append(language).toString());
                }
            }
            catch(Exception exception)
            {
                localized = null;
            }
        }
        return localized;
    }

    /**
     * A name in list is tried with suffix and returned at once if it loads. If that load fails,
     * lookup still falls through to altList, which may be null, with altSuffix. The result is null
     * when neither list holds className.
     */
    protected static final Class findLocalizedClass(String className,
        String list[], String suffix, String altList[], String altSuffix)
    {
        Class localized = null;
        try
        {
            // Returning from inside the try means a successful primary load skips altList; only a
            // thrown exception or a name not in list reaches the second attempt.
            if(isInList(className, list))
            {
                return Class.forName((new StringBuffer()).append(className).append(
                        suffix).toString());
            }
        }
        catch(Exception exception)
        {
            localized = null;
        }
        try
        {
            if(altList != null && isInList(className, altList))
            {
                localized = Class.forName((new StringBuffer()).append(className).append(
                        altSuffix).toString());
            }
        }
        catch(Exception exception1)
        {
            localized = null;
        }
        return localized;
    }

    /**
     * Base case: loads className unchanged. Any failure gives null instead of an exception.
     */
    public Class findLocalizedClass(String className)
    {
        try
        {
            // Subclasses reach this through super as the last step of their chains, so it has to
            // stay a load of the unchanged name.
            return Class.forName(className);
        }
        catch(Exception exception)
        {
            return null;
        }
    }

    public final Class findLocalizedClass(Class cls)
    {
        // Goes through the overridable String version, so the subclass chosen by getDirectory
        // decides the lookup; a null cls throws NullPointerException.
        return findLocalizedClass(cls.getName());
    }

    public Directory()
    {
        // s_nObjType is assigned during class initialization, which finishes before any
        // constructor runs, so the tag passed up is already set.
        super(s_nObjType, 0, 0);
    }

    protected static String getFamilyExtension(short family)
    {
        // Families 1 to 7 map to suffixes that getDirectory appends to the base name; any other
        // value gives null.
        switch(family)
        {
            default:
                return null;

            case 1:
                return "___we";

            case 2:
                return "___pe";

            case 3:
                return "___fe";

            case 4:
                return "___me";

            case 5:
                return "___in";

            case 6:
                return "___th";

            case 7:
                return "___utf";
        }
    }

    public static Directory getDirectory(short codePage)
    {
        // The code page is normalized, mapped to a locale ID and handed to the int overload, where
        // a result of 0 falls back to the default locale.
        return getDirectory(Locale.codePage2LocaleID(Locale.
                                                     normalizeCodePage(codePage)));
    }

    public static Directory getDirectory(int lcid)
    {
        // Because 0 is replaced before the lookup, it and an explicit default ID share one cache
        // entry.
        if(lcid == 0)
        {
            lcid = Locale.getDefault();
        }
        // Lookup, creation and insertion all run under this lock, so concurrent callers for the
        // same locale get one shared instance.
        synchronized(s_cache)
        {
            Directory directory = (Directory)s_cache.get(lcid, lcid);
            if(directory == null)
            {
                Class directoryClass = null;
                try
                {
                    // Candidates run from most to least specific: "_oem_" plus language, "_" plus
                    // language, "__" plus code page, the family suffix, then the base class
                    // itself. Each later step runs only while directoryClass is still null.
                    if(Locale.isKnownRegionalLocale(lcid))
                    {
                        directoryClass = Class.forName((new StringBuffer()).
                                               append((class$com$f1j$util$Directory == null ? (class$com$f1j$util$Directory = class$("com.f1j.util.Directory")) : class$com$f1j$util$Directory).getName()).
                                               append("_oem_").
                                               append(Locale.getLanguage(lcid)).
                                               toString());
                    }
                }
                catch(Exception exception)
                {
                    directoryClass = null;
                }
                try
                {
                    if(directoryClass == null && Locale.isKnownRegionalLocale(lcid))
                    {
                        directoryClass = Class.forName((new StringBuffer()).
                                               append((class$com$f1j$util$Directory == null ? (class$com$f1j$util$Directory = class$("com.f1j.util.Directory")) : class$com$f1j$util$Directory).getName()).
                                               append("_").
                                               append(Locale.getLanguage(lcid)).
                                               toString());
                    }
                }
                catch(Exception exception1)
                {
                    directoryClass = null;
                }
                if(directoryClass == null)
                {
                    try
                    {
                        // Example: a code page of 1252 gives the suffix "__1252"; trim removes
                        // surrounding whitespace from the whole name.
                        directoryClass = Class.forName((new StringBuffer()).
                                               append((class$com$f1j$util$Directory == null ? (class$com$f1j$util$Directory = class$("com.f1j.util.Directory")) : class$com$f1j$util$Directory).getName()).
                                               append("__").
                                               append(Locale.
                            getCodePage(lcid)).
                                               toString().trim());
                    }
                    catch(Exception exception2)
                    {
                        directoryClass = null;
                    }
                }
                if(directoryClass == null)
                {
                    try
                    {
                        directoryClass = Class.forName((new StringBuffer()).
                                               append((class$com$f1j$util$Directory == null ? (class$com$f1j$util$Directory = class$("com.f1j.util.Directory")) : class$com$f1j$util$Directory).getName()).
                                               append(getFamilyExtension(Locale.getFamily(lcid))).
                                               toString());
                    }
                    catch(Exception exception3)
                    {
                        directoryClass = null;
                    }
                }
                if(directoryClass == null)
                {
                    directoryClass = (class$com$f1j$util$Directory == null ? (class$com$f1j$util$Directory = class$("com.f1j.util.Directory")) : class$com$f1j$util$Directory);
                }
                try
                {
                    // newInstance needs an accessible no-argument constructor; if it throws, a
                    // plain Directory is built instead, so this path does not end in null.
                    directory = (Directory)directoryClass.newInstance();
                }
                catch(Exception exception4)
                {
                    directory = new Directory();
                }
                // Both locale IDs are set to the requested lcid before caching;
                // findLanguageLocalizedClass reads m_lcidUI later.
                directory.m_lcidUI = lcid;
                directory.m_lcidFormat = lcid;
                // Added only after a cache miss, so later calls with this lcid reuse the instance
                // while the cache holds it.
                s_cache.add(directory);
            }
            return directory;
        }
    }

    static Class class$(String s)
    {
        try
        {
            // A missing class is rethrown as NoClassDefFoundError, an Error that the catch
            // (Exception) blocks in getDirectory do not intercept.
            return Class.forName(s);
        }
        catch(ClassNotFoundException classnotfoundexception)
        {
            throw new NoClassDefFoundError(classnotfoundexception.getMessage());
        }
    }

    private static int s_nObjType = com.calnodor.util.LocaleObj.getNextObjType();
    private static LocaleObjCache s_cache = new LocaleObjCache(4);
    /**
     * Holds the Class object once class$ has loaded it on first use, and its name is the prefix of
     * every candidate in getDirectory.
     */
    static Class class$com$f1j$util$Directory;

}
