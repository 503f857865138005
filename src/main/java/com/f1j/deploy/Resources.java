/*
 * Locale-specific resource table. getResources first looks for an instance on the group's locale
 * objects, then in a static LocaleObjCache. Failing both, it creates one by reflection and
 * registers it in the cache and with the group. getResourceData decodes entries by index through
 * StringDecoder.
 */
package com.f1j.deploy;

import com.calnodor.util.Group;
import com.calnodor.util.Locale;
import com.calnodor.util.LocaleObj;
import com.calnodor.util.LocaleObjCache;
import com.calnodor.util.RscBase;
import com.calnodor.util.StringDecoder;

public class Resources
  extends RscBase
{
  private static final String[] entries = {
                                           "",
                                           "",
                                           "",
                                           "",
                                           "",
                                           ""
  };

  /**
   * An index outside the entries array throws ArrayIndexOutOfBoundsException.
   */
  public String getResourceData(int index) {
    String data = entries[index];
    return data == null ? null : StringDecoder.decode(data).toString();
  }
  
  public Resources() {
    super(objType);
  }
  
  /**
   * Type id drawn once when the class initializes; it keys this class's objects in a group's
   * locale objects.
   */
  private static int objType = LocaleObj.getNextObjType();
  
  /**
   * A null group passes lcid 0, which getResources replaces with the default locale.
   */
  public static Resources getResources(Group group) {
    return getResources(group, (group == null) ? 0 : group.getUILocale());
  }
  
  /**
   * Creates a Resources object based upon the supplied group and LCID.
   *
   * @return the Resources object in the given locale
   * @param group represents the relevant F1Book/Group
   * @param lcid the desired locale code
   *
   * @see Group#getUILocale()
   * @see Group#addLocaleObj(LocaleObj)
   * @see Group#getLocaleObj(int, int, int)
   * @see #getResources(Group)
   */
  public static Resources getResources(Group group, int lcid) {
    if (lcid == 0) {
      lcid = Locale.getDefault();
    }
    Resources resources = null;
    LocaleObj localeObj = (group == null) ? null : group.getLocaleObj(objType, 0, lcid);
    if (localeObj == null) {
      // Locking the shared cache keeps the look-up, create and add steps together, so two threads
      // cannot each create and add an instance for the same locale.
      synchronized (cache) {
        localeObj = cache.get(0, lcid);
        if (localeObj == null) {
          try {
            // The class is loaded once and reused for every later locale.
            if (resourcesClass == null) {
              resourcesClass = classForName("");
            }
            
            resources = (Resources)Locale.createLocalizedInstance(resourcesClass, lcid);
          } catch (Throwable oops) {
            resources = new Resources();
          }
          
          resources.m_lcidUI = lcid;
          cache.add(resources);
        } else {
          resources = (Resources)localeObj;
        }
      }
      // Registration happens outside the lock, for both new and cached instances, so the next call
      // with this group is served from the group.
      if (group != null) {
        group.addLocaleObj(resources);
      }
    } else {
      resources = (Resources)localeObj;
    }
    return resources;
  }
  private static LocaleObjCache cache = new LocaleObjCache(4);
  static Class resourcesClass;
  
  /**
   * Turns ClassNotFoundException into NoClassDefFoundError, an Error that the Throwable catch in
   * getResources still handles.
   */
  static Class classForName(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException x) {
      throw new NoClassDefFoundError(x.getMessage());
    }
  }
}
