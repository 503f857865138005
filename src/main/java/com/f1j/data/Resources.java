package com.f1j.data;

import com.calnodor.util.Group;
import com.calnodor.util.Locale;
import com.calnodor.util.LocaleObj;
import com.calnodor.util.LocaleObjCache;
import com.calnodor.util.RscBase;
import com.calnodor.util.StringDecoder;

/**
 * Class holding bundled resources.
 */
public class Resources extends RscBase
{
   /**
    * Indexed by resource id; an id outside the array throws.
    */
   private final static String[] resourceData = new String[]
   {
      ""
      ,""
      ,""
      ,""
      ,""
      ,""
      ,""
      ,""
      ,""
      ,""
      ,""
      ,""
      ,""
      ,""
      ,""
      ,""
      ,""
      ,""
      ,""
      ,""
      ,""
      ,""
      ,""
      ,""
      ,""
      ,""
      ,""
      ,""
      ,""
      ,""
      ,""
      ,""
      ,""
      ,""
      ,""
      ,""
      ,""
      ,""
      ,""
      ,""
   };

   /**
    * One object type shared by every Resources instance, used to find it among a group's locale
    * objects.
    */
   private static int objType = LocaleObj.getNextObjType ();
   /**
    * Shared by all groups and guarded by synchronizing on itself.
    */
   private static LocaleObjCache cache = new LocaleObjCache (4);
   static Class resourcesClass;

   public String getResourceData(int rscId)
   {
      String string = resourceData[rscId];
      // A null entry is returned as it is, without decoding.
      if (string == null)
      {
         return string;
      }
      final StringDecoder stringDecoder = StringDecoder.decode (string);
      return stringDecoder.toString();
   }
   
   public Resources ()
   {
      super (objType);
   }
   
   /**
    * Get the resource object (create a new instance if we need to).
    */
   public static Resources getResources (Group group)
   {
      // Without a group, locale 0 is requested, which the next method replaces with the default
      // locale.
      return getResources (group, group == null ? 0 : group.getUILocale ());
   }
   
   public static Resources getResources (Group group, int requestedLocale)
   {
      Resources resources;
      // Locale 0 means no preference.
      if (requestedLocale == 0)
      {
         requestedLocale = Locale.getDefault ();
      }
      LocaleObj localeObj = null;
      if (group != null)
      {
         // The group's own copy is tried first, outside the lock.
         localeObj = group.getLocaleObj (objType, 0, requestedLocale);
      }
      if (localeObj == null)
      {
         // Lookup and creation share one lock, so two threads cannot both create and cache an
         // instance for the same locale.
         synchronized(cache)
         {
            localeObj = cache.get (0, requestedLocale);
            if (localeObj == null)
            {
               // Any failure to load or create the localized class falls back to a plain
               // Resources.
               try
               {
                  if (resourcesClass == null)
                  {
                     resourcesClass = loadClass ("");
                  }
                  resources = (Resources) Locale.createLocalizedInstance (resourcesClass,
                         requestedLocale);
               }
               catch (Throwable ignore)
               {
                  resources = new Resources ();
               }
               // Tagged with the requested locale before caching, so later lookups for that locale
               // find it.
               resources.m_lcidUI = requestedLocale;
               cache.add (resources);
            }
            else
            {
               resources = (Resources) localeObj;
            }
         }
         // Also registered with the group, so the group's next lookup skips the shared cache.
         if (group != null)
         {
            group.addLocaleObj (resources);
         }
      }
      else
      {
         resources = (Resources) localeObj;
      }
      return resources;
   }

   static Class loadClass (String className)
   {
      try
      {
         return Class.forName (className);
      }
      catch (ClassNotFoundException ex)
      {
         // Turned into an Error; getResources catches Throwable, so there it too ends in the
         // fallback.
         throw new NoClassDefFoundError (ex.getMessage ());
      }
   }
}
