/*
 * Pairs each link type name with an integer code; the private constructor leaves getInstance's
 * shared instance as the only one.
 */
package com.f1j.data;

import com.calnodor.util.Enumerator;

/**
 * Enumerator for the various link types.
 */
public final class LinkTypeEnum extends Enumerator
{

    private static final LinkTypeEnum INSTANCE = new LinkTypeEnum();

    private LinkTypeEnum()
    {
        super();
        add("absoluteurl", 1);
        add("relativeurl", 2);
        add("absolutefilepath", 3);
        add("relativefilepath", 4);
        add("networkfilepath", 5);
        // intradocument takes code 0 though added last, so the codes run 0 to 5 with no gaps.
        add("intradocument", 0);
    }

    public int getDefaultValue()
    {
        return -1;
    }

    public boolean isNullable()
    {
        return false;
    }

    /**
     * Gets the enumerator instance.
     *
     * @return the instance
     */
    public static LinkTypeEnum getInstance()
    {
        return INSTANCE;
    }
}
