package com.calnodor.util;

/**
 * The strings of this package (the words TRUE and FALSE, format symbols, error texts), one table
 * a locale. The table is kept encoded as it is, blank here; ids past it read as blank.
 */
public class Resources extends RscBase {
    private static final String[] encodedResources = new String[] { "" };

    /**
     * Taken once, when the class loads; the group and the cache key every Resources lookup by it.
     */
    private static int objType = LocaleObj.getNextObjType();

    private static LocaleObjCache cache = new LocaleObjCache(4);

    public Resources() {
        super(objType);
    }

    public String getResourceData(int n) {
        // An id outside the table reads as blank rather than throwing.
        String s = n >= 0 && n < encodedResources.length ? encodedResources[n] : "";
        return s == null ? null : StringDecoder.decode(s).toString();
    }

    public String getString(int id) {
        return getResourceText(id);
    }

    public static Resources getResources(Group group) {
        return getResources(group, group == null ? 0 : group.getUILocale());
    }

    public static Resources getResources(Group group, int lcidUI) {
        // 0 means the default UI locale, and the lookups use the resolved id.
        if (lcidUI == 0)
            lcidUI = Locale.getDefault();
        LocaleObj localeObj = group == null ? null : group.getLocaleObj(objType, 0, lcidUI);
        if (localeObj != null)
            return (Resources) localeObj;
        // Locked so that two threads asking for one locale build and cache only one object.
        synchronized (cache) {
            localeObj = cache.get(objType, 0, lcidUI);
            if (localeObj == null) {
                try {
                    localeObj = (Resources) Locale.createLocalizedInstance(Resources.class, lcidUI);
                } catch (Throwable e) {
                    localeObj = new Resources();
                }
                localeObj.m_lcidUI = lcidUI;
                cache.add(localeObj);
            }
        }
        if (group != null)
            group.addLocaleObj(localeObj);
        return (Resources) localeObj;
    }
}
