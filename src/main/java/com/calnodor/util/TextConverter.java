package com.calnodor.util;

/**
	The base class of all text converters  
*/
public abstract class TextConverter
{
	/** converts Unicode text into the non-Unicode code page */
	public int fromUnicode(
									   byte[] abBuff,
									   TextBuffer pszText,
									   int cchStart,
									   int cchConvert,
									   byte bErr
									   )
	{
		// Starting a conversion from Unicode resets no state, so fromUnicode and
		// continueFromUnicode behave alike here.
		return continueFromUnicode( abBuff, pszText, cchStart, cchConvert, bErr );
	}
	
	/** converts Unicode into the non-Unicode code page */
	public abstract int continueFromUnicode(
									   byte[] abBuff,
									   TextBuffer pszText,
									   int cchStart,
									   int cchConvert,
									   byte bErr
									   );
	
	/** converts text in code page to TextBuffer */
	public TextBuffer toUnicode
									 (
									   TextBuffer pszTextTarg, /* pszText of converted TextBuffer    */
									   byte[] pszTextSource,
									   int cchStart,
									   int cchLen,             /* length of TextBuffer to convert      */
									   char chErr
									   )
	{
		/*
			Start collecting hanging bytes
		 */
		m_nHangingBytes = 0;
		
		// toUnicode starts fresh by discarding hanging bytes. The continue variants keep them, so
		// a character split across two source buffers can be completed. m_hangingBytes holds at
		// most 4 such bytes.
		return continueToUnicode( pszTextTarg, pszTextSource, cchStart, cchLen, chErr );
	}
	
	/** converts text in code page to TextBuffer */
	public abstract TextBuffer continueToUnicode
									 (
									   TextBuffer pszTextTarg, /* pszText of converted TextBuffer    */
									   byte[] pszTextSource,
									   int cchStart,
									   int cchLen,             /* length of TextBuffer to convert      */
									   char chErr
									   );
									   
	 /** converts Unicode text into the non-Unicode code page */							
	public int fromUnicode
									   (
									  byte[] abBuff,
									  TextBuffer pszText,
									  int cchStart,
									  int cchConvert
									   )
	{
		// Unmappable characters become '?' unless the caller passes its own error byte.
		return fromUnicode( abBuff, pszText, cchStart, cchConvert, (byte)'?' );
	}
	
	/** continues converting Unicode text, using '?' for unmappable characters */							
	public int continueFromUnicode
									   (
									  byte[] abBuff,
									  TextBuffer pszText,
									  int cchStart,
									  int cchConvert
									   )
	{
		return continueFromUnicode( abBuff, pszText, cchStart, cchConvert, (byte)'?' );
	}
	
	/** converts text in code page to TextBuffer, using U+FFFD for invalid bytes */							
	public TextBuffer toUnicode
									 (
									   TextBuffer pszTextTarg,
									   byte[] pszTextSource,
									   int cchStart,
									   int cchLen
									   )
	{
		/*
			Start collecting hanging bytes
		 */
		m_nHangingBytes = 0;
		
		// Same reset as the five-argument toUnicode; invalid bytes become U+FFFD.
		return continueToUnicode( pszTextTarg, pszTextSource, cchStart, cchLen, '\ufffd' );
	}
	
	/** continues converting text in code page, using U+FFFD for invalid bytes */
	public TextBuffer continueToUnicode
									 (
									   TextBuffer pszTextTarg,
									   byte[] pszTextSource,
									   int cchStart,
									   int cchLen
									   )
	{
		return continueToUnicode( pszTextTarg, pszTextSource, cchStart, cchLen, '\ufffd' );
	}
	
	/** tells whether the code page can be converted */
	public abstract boolean isSupportedCodePage(short uCodePage);
	
	/** sets the specified code page to be used subsequently for conversions */
	public abstract void setCodePage(short uCodePage) throws F1Exception;
	
	/** number of bytes left over from the previous conversion */
	protected int  m_nHangingBytes = 0;
	
	/** bytes left over from the previous conversion */
	protected byte []m_hangingBytes
		= new byte[4]
		;
}
