/*
 * Gives the locale-specific Resources object for a group. It first asks the group for one it
 * already holds for this object type. It then tries a shared cache keyed by locale ID, and
 * otherwise creates a localized instance of a lazily loaded class. If creation fails it falls back
 * to a plain Resources. The result is cached and registered with the group. getResourceData
 * decodes entries of the encoded string table.
 */
package com.f1j.stdgui.pvt;

import com.calnodor.util.Group;
import com.calnodor.util.Locale;
import com.calnodor.util.LocaleObj;
import com.calnodor.util.LocaleObjCache;
import com.calnodor.util.RscBase;
import com.calnodor.util.StringDecoder;

public class Resources extends RscBase
{
   /**
    * getResourceData indexes this table directly and returns the StringDecoder result as a String.
    */
   private static final String[] encodedResources = new String[] { "", "", "", "" };

   private static int objType = LocaleObj.getNextObjType();

   private static LocaleObjCache cache = new LocaleObjCache(4);

   public String getResourceData(int n)
   {
      String s = encodedResources[n];

      return s == null ? null : StringDecoder.decode(s).toString();
   }

   public Resources()
   {
      super(objType);

   }

   public static Resources getResources(Group group)
   {
      return getResources(group, group == null ? 0 : group.getUILocale());
   }

   public static Resources getResources(Group group, int m_lcidUI)
   {
      // A zero locale ID, which the one-argument overload passes for a null group, means the
      // default locale.
      if (m_lcidUI == 0) m_lcidUI = Locale.getDefault();

      LocaleObj localeObj = group == null ? null : group.getLocaleObj(objType, 0, m_lcidUI);

      if (localeObj != null) return (Resources) localeObj;

      // Synchronizing on the shared cache also guards the lazy assignment of resourcesClass.
      synchronized (cache)
      {
         localeObj = cache.get(0, m_lcidUI);

         if (localeObj == null)
         {
            try
            {
	       Class cls = resourcesClass;
	       if (cls == null){
		  resourcesClass = cls = loadClass("");}
               localeObj = (Resources) Locale.createLocalizedInstance(cls, m_lcidUI);
            }
            catch (Throwable thrwble)
            {
               // Any failure to load or create the localized class, including the
               // NoClassDefFoundError from loadClass, yields a plain Resources instance, which is
               // still cached.
               localeObj = new Resources();
            }

            localeObj.m_lcidUI = m_lcidUI;
            cache.add(localeObj);
         }
      }

      if (group != null) group.addLocaleObj(localeObj);

      return (Resources) localeObj;
   }

   public static Resources getResourcesSync(Group group)
   {
      Resources rscs;

      // group must be non-null here; its lock is held across the lookup and released even if the
      // lookup throws.
      group.getLock();
      try
      {
         rscs = getResources(group, group.getUILocale());
      }
      finally
      {
         group.releaseLock();
      }
      return rscs;
   }
   static Class resourcesClass;
   static Class loadClass(String string)
   {
      try
      {
         return Class.forName(string);
      }
      catch (ClassNotFoundException e)
      {
         throw new NoClassDefFoundError(e.getMessage());
      }
   }
}
