/*
 * Same lookup as Directory_en, passed unchanged through super.
 */
package com.calnodor.util;

public class Directory_oem_en
    extends Directory_en
{

    public Class findLocalizedClass(String className)
    {
        return super.findLocalizedClass(className);
    }
}
