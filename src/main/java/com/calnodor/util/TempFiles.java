/*
 * Creates uniquely named empty files, by default in the directory named by the java.io.tmpdir
 * property. Also offers timestamp strings, extension swapping and a check that a named item can be
 * opened. A file name is the prefix, then a counter, then the suffix. The static counter and the
 * cached directory are used only inside createTempFile, under LOCK.
 */
package com.calnodor.util;

import com.f1j.spreadsheet.BookImpl;
import com.f1j.spreadsheet.VersionInfo;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Random;

/**
 * Temporary file and file name helpers.
 */

public class TempFiles {
  private static final Object LOCK = new Object();
  private static int counter = -1;
  private static String tempDir;

  private static File nextTempFile(String prefix, String suffix, File dir) throws IOException {
    StringBuffer sb;

    // The first call seeds the counter with a random value from 0 to 65535, and each call adds
    // one. With a seed of 12345, prefix "abc" and suffix ".tmp", the first name is abc12346.tmp.
    if (counter == -1) {
      counter = (new Random()).nextInt();
      counter &= 0XFFFF;
    }

    counter++;

    sb = new StringBuffer();
    sb.append(prefix);
    sb.append(Integer.toString(counter));
    sb.append(suffix);

    return new File(dir, sb.toString());
  }

  private static String getTempDir() {
    if (tempDir == null) {
      tempDir = System.getProperty("java.io.tmpdir");
    }

    return tempDir;
  }

  public static File createTempFile(String prefix, String suffix, File directory) throws IOException {
    File f;

    if (prefix == null) {
      throw new NullPointerException();
    }

    if (prefix.length() < 3) {
      throw new IllegalArgumentException("Prefix string too short");
    }

    if (suffix == null) {
      suffix = ".tmp";
    }

    synchronized (LOCK) {
      if (directory == null) {
        directory = new File(getTempDir());
      }

      // createNewFile returns false when the name is taken, so the loop moves to the next counter
      // value; an IOException from it propagates.
      do {
        f = nextTempFile(prefix, suffix, directory);
      } while (!f.createNewFile());
    }

    return f;
  }

  public static File createTempFile(String prefix, String suffix)
      throws IOException {
    return createTempFile(prefix, suffix, null);
  }

  public static String timestamp() {
    GregorianCalendar cal = new GregorianCalendar();
    StringBuffer buf = new StringBuffer();

    buf.append(cal.get(Calendar.YEAR));
    buf.append('_');
    // Calendar months start at 0, hence the +1. HOUR is the 12-hour field and nothing is
    // zero-padded, so 3:07:09.045 PM ends in .3_7_9.45.
    buf.append(cal.get(Calendar.MONTH) + 1);
    buf.append('_');
    buf.append(cal.get(Calendar.DAY_OF_MONTH));
    buf.append('.');
    buf.append(cal.get(Calendar.HOUR));
    buf.append('_');
    buf.append(cal.get(Calendar.MINUTE));
    buf.append('_');
    buf.append(cal.get(Calendar.SECOND));
    buf.append('.');
    buf.append(cal.get(Calendar.MILLISECOND));
    return buf.toString();
  }

  public static String replaceExtension( String pFileName, String newExt ) {
    // returns null when the name has no short extension
    String result = null;
    int sepIdx = pFileName.lastIndexOf( '.' );
    // For example, report.xls with csv gives report.csv. A name whose dot is at index 0, such as
    // .profile, gives null, and so does data.backup, where the extension is 7 characters counting
    // the dot.
    if (sepIdx > 0 && pFileName.length() - sepIdx < 5) {
      // an extension of at most four characters, dot included
      StringBuffer sb = new StringBuffer(pFileName.substring( 0, sepIdx ));

      sb.append( '.' );
      sb.append( newExt );

      result = sb.toString();
    }

    return result;
  }

  public static boolean fileExists( BookImpl book, String pItem ) {
    boolean result = false;

    // An empty name is false without a lookup, and any failure to locate or open the item is false
    // too. A stream that does open is closed at once, and errors on close are ignored.
    if ( pItem.length( ) != 0 ) {
      InputStream is = null;

      try {
         is = VersionInfo.openStream(VersionInfo.locate( book, pItem ) );
      }
      catch ( Exception e ) {
      }

      if ( is != null ) {
        try {
          is.close( );
        }
        catch ( Exception e ) {
        }
        result = true;
      }
    }

    return result;
  }

}
