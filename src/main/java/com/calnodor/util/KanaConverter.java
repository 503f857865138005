package com.calnodor.util;

/**
 * A KanaConverter object converts text between halfwidth and fullwidth
 * character forms. The mode given when the converter is created selects the
 * conversion.
 */
public class KanaConverter extends Obj {

        protected static char[] smallKanaMap = 
        "".toCharArray();

    protected static char[] symbolMap = "".toCharArray();
    protected static char[] punctuationMap = "".toCharArray();
    protected static char[] jamoMap = new char[52];


    protected static char[] halfKanaMap = 
        "".toCharArray();

    protected static char[] jamoSourceMap = 
        "".toCharArray();
	protected static char[] katakanaMap = new char[14];

    protected static char[] wonSignMap = 
        "".toCharArray();

    protected static char[] voicedKanaMap = 
        "".toCharArray();

    protected static char[] voicedMarkMap = 
        "".toCharArray();

    static {
        // Initialize new conversion tables 
        for (int i = 0; i < jamoMap.length; i++) {
            jamoMap[i] = '\u0000';
        }

        for (int i = 0; i < jamoSourceMap.length; i++) {
            char prevalue = jamoSourceMap[i];
            if (prevalue > 0x3130 && prevalue < 0x3165) {
            	jamoMap[prevalue - 0x3131] = (char) (i + 0xFFA0);
            }
        }

        for (int i = 0; i < katakanaMap.length; i++) {
            katakanaMap[i] = '\u0000';
        }

        for (int i = 0; i < symbolMap.length; i++) {
            char prevalue = symbolMap[i];
            if (prevalue > 0x30A1 && prevalue < 0x30B1 ) {
            	katakanaMap[prevalue - 0x30A2] = (char) (i + 0XFFE0);
            }
        }
    }
    
    /**
     * The characters to convert.
     */
    public char[] text;

    /**
     * The index at which the text to convert ends.
     */
     public int length;
     
    /**
     * The next character that is going to be converted or copied straightaway.
     */
    public int position;

    /**
     * The mode to convert by.
     */
    public int mode;

    /**
     * A character that needs to be returned next before anything else.
     */
    public char pendingChar;

    /**
     * A Flag as to whether there's a character waiting to be returned.
     */
    public boolean hasPendingChar;

    /**
     * Drops the text and any pending character.
     */
    public void clear() {
        text = null;
        length = 0;
        position = 0;
        hasPendingChar = false;
        pendingChar = '\u0000';
    }

    /**
     * Returns the next converted character and moves past it in the text
     * if requested.
     * @param	incPos	indicates whether to increment the character position
     * @return		the converted character, or a null character if there is
     *			no more text left.
     */
    public char nextChar(boolean incPos) {
        if (position >= length && !hasPendingChar)
    	    return '\u0000';
    	char preconv = '\u0000';
    	char postconv = '\u0000';
    	int inpos = 0;
    	switch (mode) {
    		case 1 : {
    		    // to halfwidth forms
	    		if (hasPendingChar) {
	    		    hasPendingChar = false;
	    		    return pendingChar;
	    		}
	    		char currentChar = text[position];
	    		if (incPos)
	    		    position++;
	    		if (currentChar > 0x2189 && currentChar < 0x2194)
	    		    return (char)(currentChar + 0xDE59);
	    		if (currentChar > 0x2501 && currentChar < 0x25CC) {
		    		switch (currentChar) {
		    		    case '\u2502' :
		    			    return '\uffe8';
		    		    case '\u25A0' :
		    			    return '\uffed';
		    		    case '\u25CB' :
		    			    return '\uffee';
		    		}
		    		return currentChar;
	    		}
	    		if (currentChar > 0x3000 && currentChar < 0x300E) {
		    		postconv = punctuationMap[currentChar - 0x3001];
		    		
		    		if (postconv == '\u0000')
		    		    return currentChar;
		    		else
		    		    return postconv;
	    		}
	    		if (currentChar > 0x309A && currentChar < 0x30FF) {
		    		postconv = smallKanaMap[currentChar - 0x309B];
		    		
		    		if (postconv == '\u0000')
		    		    return currentChar;
		    		
		    		// a second character, if any, is returned by the next call
		    		char foldedChar = voicedMarkMap[currentChar - 0x309B];
		    		if (foldedChar == '\u0000')
		    		    return postconv;
		    		if (incPos) {
		    		    pendingChar = foldedChar;
		    		    hasPendingChar = true;
		    		}
		    		char converted = smallKanaMap[postconv - 0x309B];
		    		
		    		if (converted == '\u0000')
		    			return postconv;
		    		
	    			return converted;
	    		}
	    		if (currentChar > 0x3130 && currentChar < 0x3165)
	    		    return jamoMap[currentChar - 0x3131];
	    		if (currentChar > 0xFF00 && currentChar < 0xFF5F)
	    		    return (char)(currentChar - 0xFEE0);
	    		if (currentChar > 0xFFDF && currentChar < 0xFFE7)
	    		    return symbolMap[currentChar - 0xFFE0];
	    		return currentChar;
    		}
    		case 2 : {
	    		// to fullwidth forms, joining halfwidth voicing marks
	    		inpos = position + 1;
	    		preconv = text[position];
	    		if (incPos)
	    		    position++;
	    		if (preconv > 0x20 && preconv < 0x7F)
	    			return (char)(preconv + 0xFEE0);
	    		if (preconv > 0xA1 && preconv < 0xB0) {
	    			postconv = katakanaMap[preconv - 0xA2];
	    			if (postconv == '\u0000')
	    				return preconv;
	    			return postconv;
	    		}
	    		if (preconv > 0xFF60 && preconv < 0xFFA0) {
	    			postconv = halfKanaMap[preconv - 0xFF61];
	    			if (inpos < length) {
	    				char nextChar = text[inpos];
	    				if (nextChar == 0xff9e && postconv > '\u30a5' && postconv < 0x30fe && voicedKanaMap[postconv - 0x30A6] != 0) {
	    					if ((postconv > '\u30aa' && postconv < 0x30dc) || postconv == 0x30fd) {
	    						if (incPos)
	    							position++;
	    						return (char) (postconv + 1);
	    					}
	    					if (postconv > '\u30ee' && postconv < 0x30f3) {
	    						if (incPos)
	    							position++;
	    						return (char) (postconv + 8);
	    					}
	    					if (postconv == '\u30a6') {
	    						if (incPos)
	    							position++;
	    						return '\u30f4';
	    					}
	    				}
	    				if (nextChar == 0xff9f && postconv > '\u30ce' && postconv < 0x30dc && voicedKanaMap[postconv - 0x30A6] != 0) {
	    					if (incPos)
	    						position++;
	    					return (char) (postconv + 2);
	    				}
	    			}
	    			return postconv;
	    		}
	    		if (preconv > 0xFF9F && preconv < 0xFFDD) {
	    			postconv = jamoSourceMap[preconv - 0xFFA0];
	    			if (postconv == '\u0000')
	    			    return preconv;
	    			else
	    			    return postconv;
	    		}
	    		if (preconv > 0xFFE7 && preconv < 0xFFEF)
	    		    return wonSignMap[preconv - 0xFFE8];
	    		return preconv;
    		}
    		case 4 : {
	    		// from halfwidth and fullwidth forms to regular characters
	    		preconv = text[position];
	    		if (incPos)
	    		    position++;
	    		if (preconv > 0xFF00 && preconv < 0xFF5F)
	    		    return (char)(preconv - 0xFEE0);
	    		if (preconv > 0xFF60 && preconv < 0xFFA0)
	    			return halfKanaMap[preconv - 0xFF61];
	    		if (preconv > 0xFF9F && preconv < 0xFFDD) {
		    		postconv = jamoSourceMap[preconv - 0xFFA0];
		    		if (postconv == '\u0000')
		    		    return preconv;
		    		else
		    		    return postconv;
	    		}
	    		if (preconv > 0xFFDF && preconv < 0xFFE7)
	    		    return symbolMap[preconv - 0xFFE0];
	    		if (preconv > 0xFFE7 && preconv < 0xFFEF)
	    		    return wonSignMap[preconv - 0xFFE8];
				return preconv;    		
    		}
    		default :
    			acassert(true /* Invalid conversion mode */);
    	}
    	
		return '\u0000';
    }
/**
 * Returns the next character in the string and updates its position.
 */  
public char nextChar() {
	return nextChar(true);
}
    
	 /**
	  * Sets the text and resets the position. 
	  * @param   theText the string of characters this kana converter will 
	  * process
	  */
	 public void setText(String theText) {
		 setText(theText.toCharArray(), 0, theText.length());
	 }

	 /**
	  * Sets the text and resets the position. 
	  * @param   theText the characters this kana converter will process
	  */
	 public void setText(char[] theText, int start, int len) {
		 text = theText;
		 position = start;
		 length = len;
		 hasPendingChar = false;
		 pendingChar = '\u0000';
	 }

	 /**
	  * The default constructor for this kana converter.
	  */
	  public KanaConverter() {};
	 
	 /**
	  * Creates a kana converter for the given text and conversion mode.
	  */
	 public KanaConverter(String theText, short theMode) {
		 mode = theMode;
		 setText(theText);
	 }
}
