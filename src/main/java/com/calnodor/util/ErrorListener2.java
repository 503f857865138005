/*
 * The callback that ErrorDispatcher.fireError calls with each reported CodeMessage.
 */
package com.calnodor.util;

public interface ErrorListener2 {
  public void handleError(CodeMessage cm);
}
