package com.calnodor.util;

/**
 * Chooses the locale-specific classes used for one locale id. getDirectory caches one instance per
 * id, and subclasses override findLocalizedClass(String) to try their variants before the plain
 * name.
 */
public class Directory extends com.calnodor.util.LocaleObj
{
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
     * Compares with equals, so a null s gives false. sa and each of its entries must be non-null.
     * The scan runs from the last entry down to the first.
     */
    protected static final boolean isInList(String s, String sa[])
    {
        for(int i = sa.length; i-- > 0;)
        {
            if(sa[i].equals(s))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Only for a known regional locale whose language code is in as. It tries s + "_" + language
     * and gives null when that class is absent or any step throws.
     */
    protected final Class findLanguageLocalizedClass(String s,
                                                     String s1, String as[])
    {
        Class class1 = null;
        if(Locale.isKnownRegionalLocale(m_lcidUI))
        {
            try
            {
                String s2 = Locale.getLanguage(m_lcidUI);
                if(isInList(s2, as))
                {
                    class1 = Class.forName((new StringBuffer()).append(s).
                                           append("_").append(s2).toString());
                }
            }
            catch(Exception exception)
            {
                class1 = null;
            }
        }
        return class1;
    }

    /**
     * A name in as is tried with suffix s1 and returned at once if it loads. If that load fails,
     * lookup still falls through to as1, which may be null, with suffix s2. The result is null
     * when neither list holds s.
     */
    protected static final Class findLocalizedClass(String s,
        String as[], String s1, String as1[], String s2)
    {
        Class class1 = null;
        try
        {
            if(isInList(s, as))
            {
                return Class.forName((new StringBuffer()).append(s).append(
                        s1).toString());
            }
        }
        catch(Exception exception)
        {
            class1 = null;
        }
        try
        {
            if(as1 != null && isInList(s, as1))
            {
                class1 = Class.forName((new StringBuffer()).append(s).append(
                        s2).toString());
            }
        }
        catch(Exception exception1)
        {
            class1 = null;
        }
        return class1;
    }

    /**
     * Base case: loads s unchanged. Any failure gives null instead of an exception.
     */
    public Class findLocalizedClass(String s)
    {
        try
        {
            return Class.forName(s);
        }
        catch(Exception exception)
        {
            return null;
        }
    }

    /**
     * Goes through the overridable String form, so a subclass's localized lookup applies here too.
     */
    public final Class findLocalizedClass(Class class1)
    {
        return findLocalizedClass(class1.getName());
    }

    public Directory()
    {
        // Every Directory, subclasses included, shares one object type. Both locale ids start at 0
        // until getDirectory sets them.
        super(s_nObjType, 0, 0);
    }

    /**
     * Family codes 1 to 7 map to a class-name suffix. Any other code gives null.
     */
    protected static String getFamilyExtension(short word0)
    {
        switch(word0)
        {
            default:
                return null;

            case 1: // '\001'
                return "___we";

            case 2: // '\002'
                return "___pe";

            case 3: // '\003'
                return "___fe";

            case 4: // '\004'
                return "___me";

            case 5: // '\005'
                return "___in";

            case 6: // '\006'
                return "___th";

            case 7: // '\007'
                return "___utf";
        }
    }

    /**
     * The short is taken as a code page. It is normalized and turned into a locale id before the
     * cache lookup.
     */
    public static Directory getDirectory(short word0)
    {
        return getDirectory(Locale.codePage2LocaleID(Locale.
                                                     normalizeCodePage(word0)));
    }

    /**
     * 0 means the default locale. The whole lookup-create-add runs under the cache lock, so two
     * threads asking for one id get one instance.
     */
    public static Directory getDirectory(int i)
    {
        if(i == 0)
        {
            i = Locale.getDefault();
        }
        synchronized(s_cache)
        {
            Directory directory1 = (Directory)s_cache.get(i, i);
            if(directory1 == null)
            {
                Class class1 = null;
                try
                {
                    // Most specific first: "_oem_" + language, then "_" + language, then "__" +
                    // code page, then the family suffix, then Directory itself. Each step runs
                    // only while no class has been found.
                    if(Locale.isKnownRegionalLocale(i))
                    {
                        class1 = Class.forName((new StringBuffer()).
                                               append((class$com$f1j$util$Directory == null ? (class$com$f1j$util$Directory = class$("com.f1j.util.Directory")) : class$com$f1j$util$Directory).getName()).
                                               append("_oem_").
                                               append(Locale.getLanguage(i)).
                                               toString());
                    }
                }
                catch(Exception exception)
                {
                    class1 = null;
                }
                try
                {
                    if(class1 == null && Locale.isKnownRegionalLocale(i))
                    {
                        class1 = Class.forName((new StringBuffer()).
                                               append((class$com$f1j$util$Directory == null ? (class$com$f1j$util$Directory = class$("com.f1j.util.Directory")) : class$com$f1j$util$Directory).getName()).
                                               append("_").
                                               append(Locale.getLanguage(i)).
                                               toString());
                    }
                }
                catch(Exception exception1)
                {
                    class1 = null;
                }
                if(class1 == null)
                {
                    try
                    {
                        class1 = Class.forName((new StringBuffer()).
                                               append((class$com$f1j$util$Directory == null ? (class$com$f1j$util$Directory = class$("com.f1j.util.Directory")) : class$com$f1j$util$Directory).getName()).
                                               append("__").
                                               append(Locale.
                            getCodePage(i)).
                                               toString().trim());
                    }
                    catch(Exception exception2)
                    {
                        class1 = null;
                    }
                }
                if(class1 == null)
                {
                    try
                    {
                        // A null suffix from getFamilyExtension is appended as the text "null", so
                        // the name tried is the base name followed by "null".
                        class1 = Class.forName((new StringBuffer()).
                                               append((class$com$f1j$util$Directory == null ? (class$com$f1j$util$Directory = class$("com.f1j.util.Directory")) : class$com$f1j$util$Directory).getName()).
                                               append(getFamilyExtension(Locale.getFamily(i))).
                                               toString());
                    }
                    catch(Exception exception3)
                    {
                        class1 = null;
                    }
                }
                if(class1 == null)
                {
                    class1 = (class$com$f1j$util$Directory == null ? (class$com$f1j$util$Directory = class$("com.f1j.util.Directory")) : class$com$f1j$util$Directory);
                }
                try
                {
                    // A found class that cannot be instantiated, or is not a Directory, falls back
                    // to a plain Directory. A caller always gets an instance.
                    directory1 = (Directory)class1.newInstance();
                }
                catch(Exception exception4)
                {
                    directory1 = new Directory();
                }
                // Set after construction: the no-argument constructor leaves both ids at 0, and a
                // cached entry must carry its own id.
                directory1.m_lcidUI = i;
                directory1.m_lcidFormat = i;
                s_cache.add(directory1);
            }
            return directory1;
        }
    }

    /**
     * Loads a class by name. A missing class becomes NoClassDefFoundError, which the callers'
     * catch (Exception) blocks do not absorb.
     */
    static Class class$(String s)
    {
        try
        {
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
     * Filled on first use by the getDirectory lookups and reused after that.
     */
    static Class class$com$f1j$util$Directory;

}
