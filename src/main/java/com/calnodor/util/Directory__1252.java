/*
 * Resolves class names for code page 1252: first a language-suffixed variant when the UI language
 * is da, es, fi, no or sv, then a "__1252" variant for names in s_listTextConverter, then the
 * unchanged name.
 */
package com.calnodor.util;

public class Directory__1252 extends Directory
{

    public Class findLocalizedClass(String className)
    {
        Class localized = findLanguageLocalizedClass(className,
                                                  "com.f1j.util.WeightTable",
                                                  s_weightTableLanguages);
        if(localized == null)
        {
            localized = findLocalizedClass(className, s_listTextConverter, "__1252",
                                        null, null);
        }
        if(localized == null)
        {
            localized = super.findLocalizedClass(className);
        }
        return localized;
    }

    private static final String s_weightTableLanguages[] =
    {
        "da", "es", "fi", "no", "sv"
    };
}
