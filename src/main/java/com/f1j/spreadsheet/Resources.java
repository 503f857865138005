/*
 * Supplies a per-locale Resources object whose getResourceData turns an integer key into a decoded
 * string from a static table. getResources looks first in the caller's Group, then in a shared
 * cache keyed by locale, and only then creates a localized instance, falling back to a plain
 * Resources if creation throws. A cached or new instance is then registered with the group, so the
 * next call for that group and locale takes the first path.
 */
package com.f1j.spreadsheet;

import com.calnodor.util.Group;
import com.calnodor.util.Locale;
import com.calnodor.util.LocaleObj;
import com.calnodor.util.LocaleObjCache;
import com.calnodor.util.RscBase;
import com.calnodor.util.StringDecoder;

public class Resources extends RscBase
{
    private static final String resourceStrings[] = {
        "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", ""
    };
    /**
     * Assigned once when the class loads; the same id keys the group lookup and is passed to each
     * instance through the constructor.
     */
    private static int resourceObjType = LocaleObj.getNextObjType();
    private static LocaleObjCache resourceCache = new LocaleObjCache(4);
    static Class resourceClass;

    public String getResourceData(int key)
    {
        // the blank table is shorter than the keys its callers use
        String retVal = key >= 0 && key < resourceStrings.length ? resourceStrings[key] : null;
        // Negative or out-of-range keys give null instead of throwing; a hit goes through
        // StringDecoder before it is returned.
        return retVal != null ? StringDecoder.decode(retVal).toString() : null;
    }

    public Resources()
    {
        super(resourceObjType);
    }

    public static Resources getResources(Group group)
    {
        // A null group gives locale 0, which the two-argument form replaces with
        // Locale.getDefault().
        return getResources(group, group != null ? group.getUILocale() : 0);
    }

    public static Resources getResources(Group group, int locid)
    {
        if(locid == 0)
            locid = Locale.getDefault();
        Resources resources;
        LocaleObj localeNls = group != null ? group.getLocaleObj(resourceObjType, 0, locid) : null;
        if(localeNls == null)
        {
            // The lock makes the cache lookup and the add one step, so two threads asking for the
            // same locale cannot both create and add an instance; adding to the group happens
            // after the lock is released.
            synchronized(resourceCache)
            {
                LocaleObj cached = resourceCache.get(0, locid);
                if(cached == null)
                {
                    try
                    {
                        resources = (Resources)Locale.createLocalizedInstance(resourceClass != null ? resourceClass : (resourceClass = class$("")), locid);
                    }
                    catch(Throwable throwable)
                    {
                        // Any Throwable, errors included, falls back to a base instance, so a
                        // failed localized creation still yields a usable object.
                        resources = new Resources();
                    }
                    // The requested locale is stamped on the instance before it goes into the
                    // cache.
                    resources.m_lcidUI = locid;
                    resourceCache.add(resources);
                }
                else
                {
                    resources = (Resources)cached;
                }
            }
            if(group != null)
                group.addLocaleObj(resources);
        }
        else
        {
            resources = (Resources)localeNls;
        }
        return resources;
    }

    static Class class$(String s)
    {
        try
        {
            return Class.forName(s);
        }
        catch(ClassNotFoundException e)
        {
            // Turns the checked ClassNotFoundException into an unchecked error with the same
            // message; in getResources the surrounding catch of Throwable absorbs it.
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
