/*
 * Pairs each border style name with an integer code through the inherited add, and exposes one
 * shared instance built when the class loads.
 */
package com.f1j.data;

import com.calnodor.util.Enumerator;

/**
 * Enumerator for the border styles.
 */
public final class BorderStyleEnum extends Enumerator
{

    private static final BorderStyleEnum INSTANCE = new BorderStyleEnum();

    /**
     * Constructs the enumerator.
     */
    public BorderStyleEnum()
    {
        super();
        // Codes do not follow listing order: continuous maps to 7, while continuous1 maps to 1.
        add("none",           0);
        add("continuous",     7);
        add("continuous1",    1);
        add("continuous2",    2);
        add("continuous3",    5);
        add("dash",           3);
        add("dot",            4);
        add("double",         6);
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
    public static BorderStyleEnum getInstance()
    {
        return INSTANCE;
    }
}
