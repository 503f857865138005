package com.calnodor.util;

/**
 * An object that depends on locales: it is cached by its object type and the format and user
 * interface locale ids it was made for.
 */
public class LocaleObj extends Obj {
    /**
     * Starts at 0, so the first type handed out is 1.
     */
    private static int s_nNextObjType;

    public int m_nObjType;
    public int m_lcidFormat;
    public int m_lcidUI;

    public LocaleObj(int nObjType, int lcidFormat, int lcidUI) {
        m_nObjType = nObjType;
        m_lcidFormat = lcidFormat;
        m_lcidUI = lcidUI;
    }

    /** A new object type, different from every one handed out before. */
    public static synchronized int getNextObjType() {
        // Synchronized so two classes loading at once never get the same type.
        return ++s_nNextObjType;
    }
}
