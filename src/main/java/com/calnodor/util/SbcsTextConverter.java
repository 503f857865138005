/*
 * Converts between a single-byte encoding and Unicode using the 256-entry m_toUnicode table and a
 * reverse table that initTables derives from it. Subclasses fill m_toUnicode and then call
 * initTables before any continueFromUnicode call, because the reverse table starts with all rows
 * empty.
 */
package com.calnodor.util;

public abstract class SbcsTextConverter extends TextConverter {

	protected char [] m_toUnicode;
	/**
	 * Sparse reverse table with 64 rows of 1024 bytes, created on demand, where a 0 byte means
	 * unmapped.
	 */
	private   byte [][] m_fromUnicode = new byte[kLeftIndexCount][];
	private static final int kLeftIndexShift = 10;
	private static final int kRightIndexCount = 1024;
	private static final int kLeftIndexCount = 64;
	private static final int kRightIndexMask = 1023;


	protected void initTables()
	{
		int i;
//  Build up the array of pointers to 1K rows.
		for ( i = 0; i < 256; ++i )
			if ( m_toUnicode[i] != '\0' )
			{
				// For example, char 0x20AC (8364) goes to row 8364>>10 = 8 and column 8364&1023 =
				// 172.
				int leftIndex = m_toUnicode[i] >> kLeftIndexShift;
				int rightIndex = m_toUnicode[i] & kRightIndexMask;
				if ( m_fromUnicode[leftIndex] == null )
					m_fromUnicode[leftIndex] = new byte[kRightIndexCount];
				m_fromUnicode[leftIndex][rightIndex] = (byte) (i);
			}
	}

	public int continueFromUnicode(byte dstText[], TextBuffer srcText,
		int srcStart, int srcLen, byte defaultSymbol)
	{
		// A null destination only reports the needed length, and a destination that is too short
		// returns -1.
		if (dstText==null) return srcLen;
		if ( dstText.length < srcLen )
			return -1;
		byte srcByte = 0 ;
		for ( int i = 0 ; i < srcLen ; i++ )
		{
			int leftIndex = srcText.charAt(srcStart + i) >> kLeftIndexShift;
			// Characters with no row or a 0 entry get defaultSymbol, except char 0.
			if ( m_fromUnicode[leftIndex] != null  &&
			     (srcByte = m_fromUnicode[leftIndex][srcText.charAt(srcStart + i) & kRightIndexMask]) != 0  ||
			                srcText.charAt(srcStart + i) == 0)
				dstText[i] = srcByte;
			else
				dstText[i] = defaultSymbol;
		}
		return srcLen;
	}
	public TextBuffer continueToUnicode(TextBuffer dst, byte src[],
			int srcStart, int dstLen, char defaultSymbol) {
		if (dst==null) dst = new TextBuffer(dstLen);
		dst.setLength(dstLen);
		for ( int i = 0; i < dstLen; ++i )
		{
			int codePage = src[srcStart + i] & 0xFF;	// map byte -128..-1 to 128..255
			char unicodeValue;
			// A 0 entry means unmapped, except for byte 0, which keeps its table value.
			if ( (unicodeValue = m_toUnicode[codePage]) == 0  &&
			             !(codePage==0))  // allow '\0'
				unicodeValue = defaultSymbol;
			dst.chars[i] = unicodeValue;
		}
		return dst;
	}
}
