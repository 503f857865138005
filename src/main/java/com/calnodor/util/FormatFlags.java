/*
 * Holds a count and two boolean flags. clear sets them to zero and false, copyFrom takes all three
 * from another instance, and sameAs compares all three.
 */
package com.calnodor.util;

class FormatFlags extends Obj implements java.io.Serializable {
  //------------------------------------------------------Field declarations
  int count;
  boolean enabled;
  boolean visible;

  public void clear ( ) {
    count = 0;
    enabled = false;
    visible = false;
  }

  void copyFrom(FormatFlags flags) {
    count = flags.count;
    enabled =flags.enabled;
    visible =flags.visible;
  }

  boolean sameAs (FormatFlags flags) {
    return (count == flags.count) && (enabled == flags.enabled)
        && (visible == flags.visible);
  }
} // FormatFlags
