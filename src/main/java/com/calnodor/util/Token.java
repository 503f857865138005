package com.calnodor.util;

/**
 * A token: its first character, its start and end position, and its length.
 */

public class Token {
  /* ------------------------------------------------------------------- Fields */
  public char ch;
  /**
   * Token positions and length are stored as given.
   */
  public int start; // the starting point of this token
  public int end; // the ending point of this token
  public int length; // length of this token

}
