package com.calnodor.util;

public class Directory___utf extends Directory
{

    /**
     * A text converter name gets the "___utf" suffix. Every other name falls back to the plain
     * class.
     */
    public Class findLocalizedClass(String s)
    {
        Class class1 = findLocalizedClass(s, s_listTextConverter, "___utf", null,
                                    null);
        if(class1 == null)
        {
            class1 = super.findLocalizedClass(s);
        }
        return class1;
    }
}
