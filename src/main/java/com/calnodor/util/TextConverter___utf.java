package com.calnodor.util;

public class TextConverter___utf extends TextConverter
{
	private short m_eCodePage = 1200;	// default: UTF-16LE

	/**
	 * This method should answer whether it can perform a conversion for a
	 * supplied code page.
	 */
	public boolean isSupportedCodePage(short f1j_eCodePage) {
		return (f1j_eCodePage == 1200		// UTF-16LE
			|| f1j_eCodePage == 1201		// UTF-16BE
			|| f1j_eCodePage == -535);		// UTF-8
	}

	/**
	 * setCodePage selects UTF-8, UTF-16LE or UTF-16BE.
	 */
	public void setCodePage(short f1j_eCodePage)
						throws com.calnodor.util.F1Exception {
		// Any other value throws and leaves the current code page unchanged.
		if (f1j_eCodePage != 1200
			&& f1j_eCodePage != 1201
			&& f1j_eCodePage != -535)
			throw new F1Exception((short)45);
		m_eCodePage = f1j_eCodePage;	// set the code page
	}

	/**
	 * fromUnicode is given a buffer of values including Unicode alphabets,
	 * diacriticals, cjk, and punctuation chars.
	 */
	public int fromUnicode(byte[] f1j_abDest
						, com.calnodor.util.TextBuffer f1j_cbSrc
						, int f1j_ibSrcFirst
						, int f1j_cbSrc2
						, byte f1j_chChar) {

		// UTF-8 has no prefix, so continue using current mode
		if (m_eCodePage != 1200
			 && m_eCodePage != 1201)
			return continueFromUnicode( f1j_abDest, f1j_cbSrc
				, f1j_ibSrcFirst, f1j_cbSrc2, f1j_chChar);

		// if null destination then just return required size
		if (f1j_abDest == null)
				return (f1j_cbSrc2 * 2) + 2;

		// if not enough space then return error
		if (f1j_abDest.length < (f1j_cbSrc2 * 2) + 2)
			return -1;

		// The result is two bytes per char plus the two-byte mark, so three chars need 8 bytes. A
		// short buffer returns -1 before anything is written.
		if (m_eCodePage == 1200) {
			// given two characters c1 and c2 (in this order)
			// fill buffer with digits: FF FE c1Lo c1Hi c2Lo c2Hi
			f1j_abDest[0] = (byte)0xFF;	// UTF16LE prefix
			f1j_abDest[1] = (byte)0xFE;
			for (int i = 0; i < f1j_cbSrc2; ++i) {
				char f1j_cbTemp = f1j_cbSrc.chars[ f1j_ibSrcFirst + i];
				f1j_abDest[(2 * i) + 2] = (byte)(f1j_cbTemp);
				f1j_abDest[(2 * i) + 3] = (byte)(f1j_cbTemp >> 8);
			}
		}
		else {
			// given two characters c1 and c2 (in this order)
			// fill buffer with digits: FE FF c1Hi c1Lo c2Hi c2Lo
			f1j_abDest[0] = (byte)0xFE;	// UTF16BE prefix
			f1j_abDest[1] = (byte)0xFF;
			for (int i = 0; i < f1j_cbSrc2; ++i) {
				char f1j_cbTemp = f1j_cbSrc.chars[ f1j_ibSrcFirst + i];
				f1j_abDest[(2 * i) + 2] = (byte)(f1j_cbTemp >> 8);
				f1j_abDest[(2 * i) + 3] = (byte)(f1j_cbTemp);
			}
		}
		return (f1j_cbSrc2 * 2) + 2;
	}

	/**
	 * continueFromUnicode is given a buffer of values including Unicode
	 * alphabets, diacriticals, cjk, and punctuation chars.
	 */
	public int continueFromUnicode(byte[] f1j_abDest
						, com.calnodor.util.TextBuffer f1j_cbSrc
						, int f1j_ibSrcFirst
						, int f1j_cbSrc2
						, byte f1j_chChar) {
		// if we are in UTF16LE or UTF16BE mode then write each character
		// as two bytes, low byte first or high byte first.
		if (m_eCodePage == 1200
			 || m_eCodePage == 1201) {

			// if null destination then just return required size
			if (f1j_abDest == null)
				return f1j_cbSrc2 * 2;

			// if not enough space then return error
			if (f1j_abDest.length < f1j_cbSrc2 * 2)
				return -1;

			// given two characters c1 and c2 (in this order)
			// fill buffer with digits: c1Lo c1Hi c2Lo c2Hi
			if (m_eCodePage == 1200) {
				for (int i = 0; i < f1j_cbSrc2; ++i) {
					char f1j_cbTemp = f1j_cbSrc.chars[ f1j_ibSrcFirst + i];
					f1j_abDest[i * 2	  ] = (byte)(f1j_cbTemp);
					f1j_abDest[i * 2 + 1] = (byte)(f1j_cbTemp >> 8);
				}
			}

			// given two characters c1 and c2 (in this order)
			// fill buffer with digits: c1Hi c1Lo c2Hi c2Lo
			else {
				for (int i = 0; i < f1j_cbSrc2; ++i) {
					char f1j_cbTemp = f1j_cbSrc.chars[ f1j_ibSrcFirst + i];
					f1j_abDest[i * 2	  ] = (byte)(f1j_cbTemp >> 8);
					f1j_abDest[i * 2 + 1] = (byte)(f1j_cbTemp);
				}
			}
			return f1j_cbSrc2 * 2;
		}
			// write each character as either one, two or three
			// bytes depending on the range of the unicode
			// character

			char ch;
			// With a null destination nothing is written and only the byte count is returned.
			int f1j_cbBuf = (f1j_abDest != null) ? f1j_abDest.length : 0;
			int  f1j_LenLoc  = 0;		// count of bytes used so far
			for (int i = 0; i < f1j_cbSrc2; i++) {
				ch = f1j_cbSrc.charAt(f1j_ibSrcFirst + i);
				// Each char takes one byte up to 0x7F, two up to 0x7FF, and three otherwise, each
				// surrogate half included; 0xE9 becomes C3 A9 and 0x20AC becomes E2 82 AC.
				if (ch <= 0x007f) {
					if (f1j_abDest != null) {
						// ensure we dont overshoot the buffer.
						if (f1j_LenLoc == f1j_cbBuf)
							return -1;
						f1j_abDest[f1j_LenLoc] = (byte)ch;
					}
					f1j_LenLoc += 1;
				}
				else if (ch <= 0x07ff) {		// (1 << 11) - 1
					if (f1j_abDest != null) {
						// ensure we dont overshoot the buffer.
						if (f1j_LenLoc+1 >= f1j_cbBuf)
							return -1;
						f1j_abDest[f1j_LenLoc++] = (byte)(0xc0 | ch >>> 6);
						if (f1j_LenLoc == f1j_cbBuf)
							return -1;
						f1j_abDest[f1j_LenLoc++] = (byte)(0x80 | (ch & 0x3f));
					}
					else
						f1j_LenLoc += 2;
				}
				else {
					if (f1j_abDest != null) {
						// ensure we dont overshoot the buffer.
						if (f1j_LenLoc+2 >= f1j_cbBuf)
							return -1;
						f1j_abDest[f1j_LenLoc++] = (byte)(0xe0 | ch >>> 12);
						f1j_abDest[f1j_LenLoc++] = (byte)(0x80 | (ch >>> 6) & 0x3f);
						f1j_abDest[f1j_LenLoc++] = (byte)(0x80 | (ch & 0x3f));
					}
					else
						f1j_LenLoc += 3;
				}
			}

			return f1j_LenLoc;
	}

	/**
	 * continueToUnicode accepts characters in 4 byte increments starting with
	 * bits F0, 3 byte increments starting with bits E0 or 2 byte increments
	 * with bits 0xC0
	 */
	public TextBuffer continueToUnicode(TextBuffer rsDest
						, byte[] f1j_abSrc
						, int f1j_ibSrcFirst
						, int f1j_cbSrc2
						, char f1j_chChar) {

		if (rsDest == null)
			rsDest = new TextBuffer();
		else rsDest.clear();

		if (m_eCodePage != 1200
			 && m_eCodePage != 1201) {
			int f1j_chTmp;
			int f1j_chTmp2;
			int f1j_chTmp3;

		 for (int i = f1j_ibSrcFirst; i < f1j_ibSrcFirst + f1j_cbSrc2; i++) {
				f1j_chTmp = ((int)f1j_abSrc[i]) & 0xff;
				// Bytes with the high bit set collect in m_hangingBytes, which keeps its contents
				// between calls, so a sequence split across two calls still completes.
				if ((f1j_chTmp & 0x80) != 0) {
					// add to the buffer
					m_hangingBytes[m_nHangingBytes++] = (byte)f1j_chTmp;
					// if we have 2 or more then try to make a character
					if (m_nHangingBytes > 1) {
						f1j_chTmp = m_hangingBytes[0] & 0xff;
						// 4 bytes F0-F7,80-BF,80-BF,80-BF
						if ((f1j_chTmp & 0xf8) == 0xf0) {
							if (m_nHangingBytes < 4)
								continue;
							f1j_chTmp2 = m_hangingBytes[1] & 0xff;
							f1j_chTmp3 = m_hangingBytes[2] & 0xff;
							// range check bytes
							if ((f1j_chTmp2 & 0xc0) == 0x80
									&& (f1j_chTmp3 & 0xc0) == 0x80
									&& (m_hangingBytes[3] & 0xc0) == 0x80) {

								// Example: F0 9F 98 80 gives 0x1F600, appended as D83D DE00.
								f1j_chTmp = ((f1j_chTmp & 0x7) << 18)
												  | ((f1j_chTmp2 & 0x3f) << 12)
												  | ((f1j_chTmp3 & 0x3f) << 6)
												  | (m_hangingBytes[3] & 0x3f);
								rsDest.appendChar((char)(0xd7c0 + (f1j_chTmp >> 10)));
								rsDest.appendChar((char)(0xdc00 | (f1j_chTmp & 0x3ff)));
							}
							else
								rsDest.appendChar(f1j_chChar);
						}
						// 3 bytes E0-EF,80-BF,80-BF
						else if ((f1j_chTmp & 0xf0) == 0xe0) {
							if (m_nHangingBytes < 3)
								continue;
						f1j_chTmp2 = m_hangingBytes[1] & 0xff;
						f1j_chTmp3 = m_hangingBytes[2] & 0xff;
						// range check bytes
						if ((f1j_chTmp2 & 0xc0) == 0x80
								&& (f1j_chTmp3 & 0xc0) == 0x80) {

							// Example: E2 82 AC gives 0x2000 | 0x80 | 0x2C = 0x20AC.
							f1j_chTmp = ((f1j_chTmp & 0xf) << 12)
											  | ((f1j_chTmp2 & 0x3f) << 6)
											  | (f1j_chTmp3 & 0x3f);
							rsDest.appendChar((char)f1j_chTmp);
							}
						else
							rsDest.appendChar(f1j_chChar);
						}
						// 2 bytes C0-DF,80-BF
						else if ((f1j_chTmp & 0xe0) == 0xc0) {
							if (m_nHangingBytes < 2)
								continue;
							f1j_chTmp2 = m_hangingBytes[1] & 0xff;
							// range check bytes
							if ((f1j_chTmp2 & 0xc0) == 0x80) {
								f1j_chTmp = ((f1j_chTmp & 0x1f) << 6)
												  | (f1j_chTmp2 & 0x3f);
								rsDest.appendChar((char)f1j_chTmp);
							}
							else
								rsDest.appendChar(f1j_chChar);
						}
						else
							rsDest.appendChar(f1j_chChar);
						// After two bytes whose lead is not E0-F7, three whose lead is E0-EF or
						// four whose lead is F0-F7, the pending bytes are dropped; those that
						// formed no character gave the error character.
						m_nHangingBytes = 0;
					}
				}
				else {
					// A byte below 0x80 abandons any unfinished sequence, which gives the
					// error character, and is appended unchanged.
					if (m_nHangingBytes > 0)
						rsDest.appendChar(f1j_chChar);
					m_nHangingBytes = 0;
					rsDest.appendChar((char)f1j_chTmp);
				}
			}
			return rsDest;
			}

			// UTF-16 decoding; a swapped byte order mark switches the byte order
			boolean bigEndian = (m_eCodePage == 1201);
			if (f1j_cbSrc2 == 0)
				return rsDest;

			char f1j_chTmp;
			int i;
			// A byte left over from the previous call is the first byte of this character.
			if (m_nHangingBytes > 0) {
				// complete the character whose first byte was left over
				if (bigEndian)
					f1j_chTmp = (char)(m_hangingBytes[0] << 8 | f1j_abSrc[f1j_ibSrcFirst] & 0xff);
				else
					f1j_chTmp = (char)(m_hangingBytes[0] & 0xff | f1j_abSrc[f1j_ibSrcFirst] << 8);
				i = 1;
				m_nHangingBytes = 0;
			}
			else {
				if (f1j_cbSrc2 == 1) {
					m_hangingBytes[0] = f1j_abSrc[f1j_ibSrcFirst];
					m_nHangingBytes = 1;
					return rsDest;
				}
				if (bigEndian)
					f1j_chTmp = (char)(f1j_abSrc[f1j_ibSrcFirst] << 8 | f1j_abSrc[f1j_ibSrcFirst + 1] & 0xff);
				else
					f1j_chTmp = (char)(f1j_abSrc[f1j_ibSrcFirst] & 0xff | f1j_abSrc[f1j_ibSrcFirst + 1] << 8);
				i = 2;
			}
			for (;;) {
				// U+FFFE flips the byte order only for the rest of this call, since bigEndian is
				// reset from m_eCodePage on every call. U+FEFF is dropped wherever it appears.
				if (f1j_chTmp == '\ufffe')			// swapped byte order mark
					bigEndian = !bigEndian;
				else if (f1j_chTmp != '\ufeff')		// skip byte order mark
					rsDest.appendChar(f1j_chTmp);
				if (i >= f1j_cbSrc2)
					break;
				if (f1j_cbSrc2 - i == 1) {
					// keep the odd byte for the next call
					m_hangingBytes[0] = f1j_abSrc[f1j_ibSrcFirst + i++];
					m_nHangingBytes = 1;
					break;
				}
				if (bigEndian)
					f1j_chTmp = (char)(f1j_abSrc[f1j_ibSrcFirst + i++] << 8 | f1j_abSrc[f1j_ibSrcFirst + i++] & 0xff);
				else
					f1j_chTmp = (char)(f1j_abSrc[f1j_ibSrcFirst + i++] & 0xff | f1j_abSrc[f1j_ibSrcFirst + i++] << 8);
			}
			return rsDest;
	}
}
