/*
 * Splits text into plain and bracketed parts and keeps a doubling array of short codes with a
 * count.
 */
package com.f1j.spreadsheet;

import com.calnodor.util.IndexObj;
import com.calnodor.util.TextBuffer;

public class FormattedText extends IndexObj {

	public String plainText;
  public String bracketText;
  
  
  public short kind;
  

  
  
  /**
   * Bracket contents are appended after any text already buffered, so "ab[cd]ef" gives bracketText
   * "abcd" and plainText "ef"; the last closed bracket wins, and an unclosed bracket drops
   * everything from that point. Unless aKind is 3, text with no brackets moves into bracketText,
   * leaving plainText empty.
   */
  void parseText (String rawText, short aKind) {
    TextBuffer aBuffer = new TextBuffer (rawText.length());
    char aChar;
    plainText = "";
    bracketText = "";
    codeCount = 0;
    int aCount, i;
    aCount = rawText.length();
    for (i = 0; i < aCount; i++)
    {
      aChar = rawText.charAt (i);
      if (aChar == '[')
      {
        while (++i < aCount)
        {
          aChar = rawText.charAt (i);
          if (aChar == ']')
          {
            bracketText = aBuffer.toString();
            break;
          }
          else
          {
            aBuffer.appendChar (aChar);
          }
        }
        aBuffer.clear();
      }
      else
        aBuffer.appendChar (aChar);
    }
    plainText = aBuffer.toString();
    kind = aKind;
    if (kind != 3 && bracketText.length() == 0 && plainText.length() != 0)
    {
      String aTemp = bracketText;
      bracketText = plainText;
      plainText = aTemp;
    }
  }
  
  /**
   * Counts one more code and doubles the array once the count reaches its length: at length 16, a
   * count going from 15 to 16 makes a 32-slot array holding the first 16 codes.
   */
  public void growCharBuffer()
  {
    if(++codeCount >= codes.length) {
      short[] newStyles = new short[codes.length * 2];
      System.arraycopy(codes,0,newStyles,0,codeCount);
      codes = newStyles;
    }
  }

  public short[] codes;
  public int codeCount;
  public int extraFlagsA, extraFlagsB;
  
  FormattedText() {
	plainText = "";
    bracketText = "";
    codes = new short[16];
    codeCount = 0;
  }
}
