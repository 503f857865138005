/*
 * Pairs a short code with message text. The no-argument constructor leaves the message null and
 * the code 0, and afterwards only the message can be changed.
 */
package com.calnodor.util;

public class CodeMessage {

  private String message;

  private short code;

  public CodeMessage() {
    message = null;
  }

  public CodeMessage(short error, String msg) {
    message = msg;
    code = error;
  }

  public String getMessage() {
    return message;
  }

  public short getCode() {
    return code;
  }

  public void setMessage(String msg) {
    message = msg;
  }

  public static final int errorCodes[] = {91, 92, 0, 93, 94, 95, 96, 97, 98, 99, 100};
}
