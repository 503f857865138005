/*
 * Tries a "___utf" variant for names in s_listTextConverter, then loads the name unchanged.
 */
package com.calnodor.util;

public class Directory___utf extends Directory
{

    public Class findLocalizedClass(String className)
    {
        Class localized = findLocalizedClass(className, s_listTextConverter, "___utf", null,
                                    null);
        if(localized == null)
        {
            localized = super.findLocalizedClass(className);
        }
        return localized;
    }
}
