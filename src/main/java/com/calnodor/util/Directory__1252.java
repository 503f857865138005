package com.calnodor.util;

public class Directory__1252 extends Directory
{

    /**
     * Tries a language weight table (da, es, fi, no, sv) first, then a "__1252" text converter,
     * then the plain class.
     */
    public Class findLocalizedClass(String s)
    {
        Class class1 = findLanguageLocalizedClass(s,
                                                  "com.f1j.util.WeightTable",
                                                  s_weightTableLanguages);
        if(class1 == null)
        {
            class1 = findLocalizedClass(s, s_listTextConverter, "__1252",
                                        null, null);
        }
        if(class1 == null)
        {
            class1 = super.findLocalizedClass(s);
        }
        return class1;
    }

    private static final String s_weightTableLanguages[] =
    {
        "da", "es", "fi", "no", "sv"
    };
}
