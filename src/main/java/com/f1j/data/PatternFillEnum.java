/*
 * Pairs each fill pattern name with an integer code through the inherited add and keeps a shared
 * instance built when the class loads; the public constructor still allows extra instances.
 */
package com.f1j.data;

import com.calnodor.util.Enumerator;

/**
 * Enumerator for the pattern fill enumeration.
 */
public class PatternFillEnum extends Enumerator
{
    private static final PatternFillEnum INSTANCE = new PatternFillEnum();

    /**
     * Constructor.
     */
    public PatternFillEnum()
    {
        super();
        add("none",             0);
        add("solid",            1);
        // Codes follow no listing order: gray75 takes 3 and gray50 takes 2, and the thin variants
        // take 11 to 16.
        add("gray75",           3);
        add("gray50",           2);
        add("gray25",           4);
        add("gray125",          17);
        add("gray0625",         18);
        add("horzstripe",       5);
        add("thinhorzstripe",   11);
        add("vertstripe",       6);
        add("thinvertstripe",   12);
        add("diagstripe",       8);
        add("thindiagstripe",   14);
        add("reversediagstripe",7);
        add("thinreversediagstripe", 13);
        add("diagcross",        9);
        add("thindiagcross" ,    16);
        add("thickdiagcross"    ,10);
        add("thinhorizcross",   15);
    }

    public final int getDefaultValue()
    {
        // -1 matches none of the codes added in the constructor.
        return -1;
    }

    public final boolean isNullable()
    {
        return false;
    }

    /**
     * Gets the enumerator instance.
     *
     * @return the instance
     */
    public static PatternFillEnum getInstance()
    {
        return INSTANCE;
    }
}
