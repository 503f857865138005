/*
 * Exception whose message is looked up in Resources by numeric error code, optionally formatted
 * with one or two arguments. The message passed to super is resolved once, for the locale code
 * given at construction. getLocalizedMessage instead re-resolves the text in the current default
 * locale from the stored code and arguments.
 */
package com.f1j.deploy;

import com.calnodor.util.Locale;

public class DeployException extends Exception
{
  public DeployException(int errorCode) {
    super(Resources.getResources(null, 1415342).getResourceText(errorCode));
    setDetails(errorCode, null, null, null);
  }
  
  public DeployException(int errorCode, String message) {
    super(Resources.getResources(null, 1415342).getFormattedString(errorCode, message));
    setDetails(errorCode, message, null, null);
  }
  
  public DeployException(int errorCode, String message1, String message2) {
    super(Resources.getResources(null, 1415342).getFormattedString(errorCode, message1, message2));
    setDetails(errorCode, message1, message2, null);
  }
  
  private String arg1;
  private String arg2;
  private String arg3;
  private int errorCode;
  
  public String getLocalizedMessage() {
    int lcid = Locale.getDefault();
    // Whether to format depends only on arg1. The one-argument constructor leaves arg2 and arg3
    // null, and they are passed on as they are.
    if (arg1 != null) return Resources.getResources(null, lcid).getFormattedString(errorCode, arg1, arg2, arg3); 
    return Resources.getResources(null, lcid).getResourceText(errorCode);
  }
  
  /**
   * Called by every constructor, so each instance keeps its code and arguments for later
   * localization.
   */
  private void setDetails(int errorCode, String arg1, String arg2, String arg3) {
    this.errorCode = errorCode;
    this.arg1 = arg1;
    this.arg2 = arg2;
    this.arg3 = arg3;
  }
}
