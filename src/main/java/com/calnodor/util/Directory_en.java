/*
 * Adds no lookup of its own; every call goes through the Directory__1252 chain.
 */
package com.calnodor.util;

public class Directory_en extends Directory__1252
{

    public Class findLocalizedClass(String className)
    {
        return super.findLocalizedClass(className);
    }
}
