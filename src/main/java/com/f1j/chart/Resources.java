package com.f1j.chart;

import com.calnodor.util.Group;
import com.calnodor.util.Locale;
import com.calnodor.util.LocaleObj;
import com.calnodor.util.LocaleObjCache;
import com.calnodor.util.RscBase;
import com.calnodor.util.StringDecoder;

/**
 * Text resource class
 * Contains encoded text strings, looked up per locale
 */
public class Resources extends RscBase {

    private static final String[] encodedStrings = {
        "", "", "", "", "",
        "", "", "", "", 
        "", "", "", "", "", "", "", "", "", "", 
        "", "", "", "", "", "", "", "", "", "", 
        "", "", "", "", "", ""
    };

    private static int objType = LocaleObj.getNextObjType();

    private static LocaleObjCache cache = new LocaleObjCache(4);

    /**
     * Default constructor.
     */
    public Resources() {
        super(objType);
    }

    /**
     * Returns the instance of <code>Resources</code> associated with the
     * specified <code>Group</code>.
     */
    public static Resources getResources(Group group) {
        int lcid = group == null ? 0 : group.getUILocale();
        return Resources.getResources(group, lcid);
    }

    /**
     * Returns the instance of <code>Resources</code> associated with the
     * specified <code>Group</code> and UI locale.
     */
    public static Resources getResources(Group group, int m_lcidUI) {
        if (m_lcidUI == 0) {
            m_lcidUI = Locale.getDefault();
        }

        LocaleObj obj = null;
        Resources rs;
        if (group == null)
            obj = null;
        else 
            obj = group.getLocaleObj(objType, 0, m_lcidUI);
        if (obj == null) {
            synchronized (cache) {
                obj = cache.get(0, m_lcidUI);
                if (obj == null) {
                    try {
                        rs = (Resources) Locale.createLocalizedInstance(
                                resourcesClass == null
                                ? (resourcesClass = class$("")) :
                                resourcesClass, m_lcidUI);
                    }
                    catch (Throwable t) {
                        rs = new Resources();
                    }
                    rs.m_lcidUI = m_lcidUI;
                    cache.add(rs);
                }
                else {
                    rs = (Resources) obj;
                }
            }
            if (group != null) {
                group.addLocaleObj(rs);
            }
        }
        else {
            rs = (Resources) obj;
        }
        return rs;
    }

    /**
     * Returns the resource string associated with <code>index</code>.
     */
    public String getResourceData(int index) {
        String encodedString = encodedStrings[index];
        return encodedString == null ? null : StringDecoder.decode(encodedString).toString();
    }

    /**
     * Returns the text of resource <code>index</code>; a blank entry is an empty text.
     */
    public String getResourceText(int index) {
        String text = super.getResourceText(index);
        return text == null ? "" : text;
    }

    /**
     * Returns the resource table's entry at <code>index</code> as bytes, as it is held.
     */
    public byte[] getBlob(int index) {
        return toBytes(encodedStrings[index]);
    }

    static Class resourcesClass;
    static Class class$(String s) {
        try {
            return Class.forName(s);
        }
        catch (ClassNotFoundException x) {
            throw new NoClassDefFoundError(x.getMessage());
        }
    }
}
