package com.f1j.stdgui;

import com.calnodor.util.CommandTable;
import com.calnodor.util.ControlInfo;
import com.calnodor.util.Group;
import com.calnodor.util.Locale;
import com.calnodor.util.LocaleObj;
import com.calnodor.util.LocaleObjCache;
import com.calnodor.util.ResourceString;
import com.calnodor.util.RscBase;
import com.calnodor.util.StringDecoder;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;

/**
 * The menus, dialogs, strings and icons of the user interface, one table a locale. The table is
 * kept encoded as it is, blank here: ids past it read as blank, and an icon that is not there is a
 * blank image.
 */
public class Resources extends RscBase {
    private static final String[] encodedResources = new String[] { "" };

    /**
     * One type number for every Resources object, used as its key both in a group's locale objects
     * and in the shared cache.
     */
    private static int objType = LocaleObj.getNextObjType();

    /**
     * Shared by all groups; it is only read and filled while locked.
     */
    private static LocaleObjCache cache = new LocaleObjCache(4);

    public Resources() {
        super(objType);
    }

    public String getResourceData(int n) {
        // Negative ids read as blank too, rather than throwing.
        String s = n >= 0 && n < encodedResources.length ? encodedResources[n] : "";
        return s == null ? null : StringDecoder.decode(s).toString();
    }

    public static Resources getResources(Group group) {
        // A null group asks for locale 0, which the next method turns into the default locale.
        return getResources(group, group == null ? 0 : group.getUILocale());
    }

    public static Resources getResources(Group group, int lcidUI) {
        if (lcidUI == 0)
            lcidUI = Locale.getDefault();
        // The group's own copy is looked up first and needs no lock.
        LocaleObj localeObj = group == null ? null : group.getLocaleObj(objType, 0, lcidUI);
        if (localeObj != null)
            return (Resources) localeObj;
        // Under the lock, threads that miss at the same time build one instance for the locale and
        // share it.
        synchronized (cache) {
            localeObj = cache.get(objType, 0, lcidUI);
            if (localeObj == null) {
                try {
                    localeObj = (Resources) Locale.createLocalizedInstance(Resources.class, lcidUI);
                } catch (Throwable e) {
                    localeObj = new Resources();
                }
                localeObj.m_lcidUI = lcidUI;
                cache.add(localeObj);
            }
        }
        // Handing the object to the group lets the group's next lookup skip the shared cache.
        if (group != null)
            group.addLocaleObj(localeObj);
        return (Resources) localeObj;
    }

    public static Resources forGroup(Group group) {
        return getResources(group);
    }

    public static Resources forBook(Group group) {
        return getResources(group);
    }

    public static Resources getInstance(Group group) {
        return getResources(group);
    }

    public static Resources getGroupResources(Group group) {
        return getResources(group);
    }

    public static Resources get(Group group) {
        return getResources(group);
    }

    public static Resources getStrings(Group group) {
        return getResources(group);
    }

    /** Loads the group's resources ahead of their first use. */
    public static void init(Group group) {
        getResources(group);
    }

    public String getString(int id) {
        return getResourceText(id);
    }

    public String getMessage(int id) {
        return getResourceText(id);
    }

    public String getLabel(int id) {
        return getFirstLine(id);
    }

    /** The text without the mnemonic marker. */
    public String getPlainString(int id) {
        String s = getResourceText(id);
        // Every ampersand is removed, not only the first.
        return s == null ? null : s.replace("&", "");
    }

    public char getMnemonic(int id) {
        return getMnemonicChar(id);
    }

    public char getChar(int id) {
        String s = getResourceText(id);
        // '\0' stands for a missing or empty text.
        return s == null || s.length() == 0 ? '\0' : s.charAt(0);
    }

    public String getResource(short marker, int id) {
        return lookupTaggedResource(marker, id);
    }

    public String format(int id, String item) {
        return getFormattedString(id, item);
    }

    public String formatString(int id, String item) {
        return getFormattedString(id, item);
    }

    /** The menu or list whose items are resource rowStart, with their strings in resource rowEnd. */
    public ResourceString getRange(int rowStart, int rowEnd) {
        return new ResourceString(getResourceData(rowStart), getResourceData(rowEnd), null);
    }

    public CommandTable getCommandTable(int id) {
        return getFormatString(id);
    }

    public ControlInfo getDialogInfo(int dialogId, int variant) {
        return getCaptionedText(dialogId, variant);
    }

    /** The icon image with the id, or a blank 16 by 16 image. */
    public Image getImage(int id) {
        byte[] bytes = getBytes(id);
        if (bytes != null && bytes.length > 0) {
            Image image = Toolkit.getDefaultToolkit().createImage(bytes);
            if (image != null)
                return image;
        }
        // A new image on each call; ARGB pixels start at zero, so it is fully transparent.
        return new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
    }
}
