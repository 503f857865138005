package com.calnodor.util;

/**
 * Reads strings out of tagged resource data, where each record is one char of type, two chars of
 * length (low half first) and then that many chars of text.
 */
public abstract class RscBase extends LocaleObj implements Marker {

	/**
	 * Constructor just passes the resource ID to LocaleObj
	 */
	protected RscBase(int resID)
	{
		super(resID,0,0);
	}

	/**
	 * Get the tagged-data associated with a specific resource name.
	 */
	public abstract String getResourceData(int resourceName);

	/**
	 * Look up the string stored after a specific marker in some tagged-data
	 * <p>
	 * @param marker is the marker ID to look for. If it is not present, <code>null</code> is returned.
	 *
	 * @param data is a buffer full of tagged-data, containing one or more strings. This
	 * string is formatted like:  <code>[marker][marker][marker]...</code>
	 * where each marker is formatted as follows:
	 *  <p><code>
	 * [marker.type-id]         (2 bytes)<br>
	 * [marker.length]          (4 bytes)<br>
	 * [marker.data]            (variable length)<br>
	 * </code>
	 */
	public String lookupTagged(short marker, String data)
	{
		if (data != null) {
			// The loop only starts a record while the three header chars still fit. This means
			// trailing data shorter than a header is ignored.
			int n=data.length()-2;
			int i=0;
			while (i<n) {
				short type=(short)data.charAt(i++);
				// The length is built from two chars, low 16 bits first. For example, chars
				// 0x0003, 0x0000 give 3, and 0x0000, 0x0001 give 65536.
				int len=((int)data.charAt(i++)&0xffff) | (((int)data.charAt(i++))<<16);
				int off=i;
				if (type==marker) {
					int end = off+len;
					// The first record of the matching type wins, and any later records of that
					// type are never seen. Data 1, 3, 0, 'a', 'b', 'c' with marker 1 yields "abc".
					return data.substring(off,end);
				}
				// Skip over this record's text to the next header.
				i=off+len;
			}
		}
		return null;
	}

	/**
	 * Same as <code>lookupTagged</code>, using the tagged-data associated with <code>resourceName</code>.
	 */
	public String lookupTaggedResource(short marker,int resourceName)
	{
		return lookupTagged(marker,getResourceData(resourceName));
	}

	/**
	 * Find the STRING value within STRING data.
	 */
	public String lookupString(String data)
	{
		return lookupTagged((short)1,data);
	}

	/**
	 * Return the string value associated with a specific resource.  This is useful for
	 * implementing getText() in derived classes.  It simply finds the resource data and
	 * feeds it directly to lookupString().
	 */
	public String getResourceText(int resourceName)
	{
		return lookupString(getResourceData(resourceName));
	}

	/**
	 * This simply looks up the STRING within <code>data</code> and creates a CellReference
	 * for it using <code>weights</code>.  If the string isn't there, the CellReference is
	 * created with <code>null</code>.
	 */
	public CellReference getWeightedText(WeightTable weights, String data) {
		return new CellReference(weights,lookupTagged((short)1,data));
	}

	/**
	 * This simply looks up the STRING within resource <code>resourceName</code>, and creates a CellReference
	 * for it using <code>weights</code>.
	 */
	public CellReference getWeightedText(WeightTable weights, int resourceName) {
		return getWeightedText(weights,getResourceData(resourceName));
	}

	/**
	 * This simply looks up the STRING within resource <code>resourceName</code>, and creates a CellReference
	 * for it using the <code>group</code>'s weight table.
	 */
	public CellReference getWeightedText(Group group, int resourceName) {
		return getWeightedText(WeightTable.getInstance(group),getResourceData(resourceName));
	}

	/**
	 * Look up a string, but return only its second line.
	 * A string is assumed to have one or two lines separated by '\n'.  This
	 * function is used to access the second (bottom) line.  If there is only
	 * one line, the <I>entire</I> string is returned.
	 */
	public String getSecondLine(String data) {
		String s = lookupString(data);
		if (s == null) return null;
		int i = s.indexOf('\n');
		if (i>=0) {
			String rest = s.substring(i + 1);	// rest of string after \n
			i = rest.indexOf('\n');
			if (i<0) return rest;				// only one line -- whole rest is second line
			// For "A\nB\nC" this returns "B", and for "Open\nFile" it returns "File". If another
			// '\n' follows the first one directly, as in "A\n\nC", the full string is returned.
			if (i>0) return rest.substring(0,i);	// length of the lower line is positive
		}										// otherwise, we return the full string
		return s;
	}

	public String getSecondLine(int resourceName) {
		return getSecondLine(getResourceData(resourceName));
	}

	/**
	 * Look up a string, but return only there up to its first line.
	 * A string is assumed to have one or two lines separated by '\n'.  This
	 * function is used to access the first (top) line.
	 */
	public String getFirstLine(String data) {
		String caption=lookupString(data);
		if (caption != null) {
			int i=caption.indexOf('\n');
			// With no '\n', the whole caption is the first line.
			if (i >= 0) caption=caption.substring(0,i);
		}
		return caption;
	}

	public String getFirstLine(int resourceName) {
		return getFirstLine(getResourceData(resourceName));
	}

	/**
	 * Get a "mnemonic" character for a STRING.
	 * @return the single character entry for "MNEMONIC_CHAR" which is
	 * included in the same string.  If none is specified, \0 is returned.
	 */
	public char getMnemonicChar(String data) {
		String s = lookupTagged((short)2,data);
		// An empty type-2 record is treated the same as a missing one.
		if (s != null && s.length()>=1) {
			return s.charAt(0);
		}
		return '\0';
	}

	public char getMnemonicChar(int resourceName) {
		return getMnemonicChar(getResourceData(resourceName));
	}

	/**
	 * Get a CharWeight for a given resource.
	 * @return a CharWeight kept in <code>weights</code> based on
	 * the single character entry for "MNEMONIC_CHAR" which is
	 * included in the same string.  If none is specified, null is returned.
	 */
	public CharWeight getWeightedChar(WeightTable weights, String data) {
		String s = lookupTagged((short)2,data);
		if (s != null && s.length()>=1) {
			return new CharWeight(weights, s.charAt(0));
		}
		return null;
	}

	public CharWeight getWeightedChar(WeightTable weights, int resourceName) {
		return getWeightedChar(weights,getResourceData(resourceName));
	}

	public CharWeight getWeightedChar(Group group, int resourceName) {
		return getWeightedChar(WeightTable.getInstance(group),getResourceData(resourceName));
	}

	/**
	 * Convert a string from a set of 16-bit characters into a sequence of 8-bit bytes.
	 */
	public static byte[] toBytes(String data) {
		return toBytes(data,0);
	}

	/**
	 * Convert part of a string from a set of 16-bit characters into a sequence of 8-bit bytes.
	 */
	public static byte[] toBytes(String data, int skip) {
		return encodeCharsAsBytes(data,skip);
	}

	/**
	 * Convert a string from a set of 16-bit characters into a sequence of 8-bit bytes.
	 */
	public static byte[] toBytes2(String data) {
		return encodeCharsAsBytes(data,0);
	}

	/**
	 * Convert each character from <code>skip</code> on into two bytes, low byte first.
	 */
	public static byte[] encodeCharsAsBytes(String data, int skip) {
		int n=(data.length()-skip)*2;
		byte[] result=new byte[n];
		for (int i=0; i<n; i+=2) {
			char c=data.charAt(skip+i/2);
			result[i]=(byte)(c&0x00ff);			// low byte
			result[i+1]=(byte)((c&0xff00)>>8);	// high byte, shifted down
			}
		return result;
	}

	/**
	 * Return the byte array associated with "<code>resourceName</code>", or <code>
	 * null</code> if not present.
	 */
	public byte[] getBytes(int resourceName) {
		String s = lookupTaggedResource((short)5,resourceName);
		if (s != null && s.length()>=1) {
			return toBytes(s);
		}
		return null;
	}

	/**
	 * Return the byte array associated with "<code>resourceName</code>", using
	 * BYTE_ORDER_2.  This function returns <code>null</code> if no BYTE_ORDER_2 entry
	 * is present.
	 */
	public byte[] getBytes2(int resourceName) {
		String s = lookupTaggedResource((short)10,resourceName);
		if (s != null && s.length()>=1) {
			return toBytes2(s);
		}
		return null;
	}

	/**
	 * Return the captioned-text built from the string in <code>marker</code> and
	 * up to two captions found in <code>data</code>.
	 */
	public ControlInfo getCaptionedText(String marker, String data) {
		String firstLine=null;
		String secondLine=null;
		if (data != null) {
			short type;
			int n=data.length()-2;
			int i=0;
			// Scanning stops as soon as a second type-4 record is found, so any further ones are
			// ignored.
			while (i<n && secondLine==null) {
				type=(short)data.charAt(i++);
				int len=((int)data.charAt(i++)&0xffff) | (((int)data.charAt(i++))<<16);
				int off=i;
				// The first type-4 record fills firstLine and the next one fills secondLine. If
				// only one exists, secondLine stays null.
				if (type==4) {
					if (firstLine==null) {
						firstLine=data.substring(off,off+len);
					} else
						secondLine=data.substring(off,off+len);
				}
				i=off+len;
			}
		}
		// The caption comes from the type-3 record in marker, not from data.
		return new ControlInfo(this,lookupTagged((short)3,marker),firstLine,secondLine);
	}

	public ControlInfo getCaptionedText(int idNameRes, int marker) {
		return getCaptionedText(getResourceData(idNameRes),getResourceData(marker));
	}

	/**
	 * Return the described-text built from the string in <code>marker</code> and
	 * up to two descriptions found in <code>data</code>.
	 */
	public ResourceString getDescribedText(String marker, String data) {
		String firstLine=null;
		String secondLine=null;
		if (data != null) {
			short type;
			int n=data.length()-2;
			int i=0;
			while (i<n && secondLine==null) {
				type=(short)data.charAt(i++);
				int len=((int)data.charAt(i++)&0xffff)|(((int)data.charAt(i++))<<16);
				int off=i;
				// Same two-slot scan as getCaptionedText, but using type-7 records.
				if (type==7) {
					if (firstLine==null) {
						firstLine=data.substring(off,off+len);
					} else
						secondLine=data.substring(off,off+len);
				}
				i=off+len;
			}
		}
		// The description comes from the type-6 record in marker.
		return new ResourceString(lookupTagged((short)6,marker),firstLine,secondLine);
	}

	public ResourceString getDescribedText(int idNameRes, int marker) {
		return getDescribedText(getResourceData(idNameRes),getResourceData(marker));
	}

	/**
	 * Create a CommandTable from a FORMAT_STRING <code>data</code>
	 */
	public CommandTable getFormatString(String data) {
		return new CommandTable(data);
	}

	/**
	 * Get a FORMAT_STRING <code>resourceName</code> as a CommandTable
	 */
	public CommandTable getFormatString(int resourceName) {
		return getFormatString(lookupTaggedResource((short)9,resourceName));
	}

	/**
	 * Static function to fold a mnemonic character into a string.
	 * Trailing '>', ':', ' ', "..." and the ellipsis character (2026) are
	 * skipped when the mnemonic has to be added in parentheses.
	 */
	public static final String formatMnemonic(String value, char c, boolean useWin32Mnemonic)
	{
		TextBuffer sb=new TextBuffer(value);

		if (useWin32Mnemonic) {
			for (int i=0;i<sb.length();i++) {
				if (sb.charAt(i)=='&') {
					// An existing '&' is doubled so it shows as a literal. The i++ steps past the
					// inserted copy so it is not doubled again.
					sb.insertRepeated('&',i++,1);
				}
			}
		}
		
		// compute the index and insert the mnemonic
		if (c!='\0') {
			int i=0;
			while (i<sb.length()&&sb.charAt(i)!=c) i++;
			// An exact match is preferred. Only if none exists is the first case-insensitive match
			// used.
			if (i>=sb.length()) {
				i=0;
				while (i<sb.length()&&Character.toUpperCase(sb.charAt(i))!=Character.toUpperCase(c)) i++;
			}

			// Example: "Save As..." with 'z' becomes "Save As(Z) ...", or "Save As(&Z) ..." with
			// useWin32Mnemonic.
			if (i >= sb.length()) {
				// can't find mnemonic, insert it as "(X)" before any trailing punctuation
				// just scan to find the length, without the trailers
				int cnt=i;
				while (cnt>0) {
					char test=sb.charAt(cnt-1);

					// special for Win32 interface -- handle an ellipsis at end
					if (cnt>3 && test=='.' && sb.charAt(cnt-2)=='.' && sb.charAt(cnt-3)=='.')
					  cnt-=2;
					else if (test!='>' && test!=':' && test!=' ' && test!='\u2026')
						break;	// found it, cnt is current
					cnt--;
				}
				i=cnt;		// insert after last character

				sb.insertChar('(',(i++));	// actual insertion is now
				if (useWin32Mnemonic) {
					sb.insertChar('&',(i++));
				}
				sb.insertChar(Character.toUpperCase(c),(i++));
				sb.insertChar(')',(i++));

				// If trailers follow the inserted "(X)" and do not start with a space, a space is
				// put in to separate them.
				if (i<sb.length() && sb.charAt(i)!=' ')
					sb.insertChar(' ',i);

			} else {
				if (useWin32Mnemonic) {
					// With '&' marking, the mnemonic is marked in place and no "(X)" is added.
					sb.insertChar('&',i);
				}
			}
		}

		return sb.toString();
	}

	/** 
	 * Same as formatMnemonic without '&' marking.
	 */
	public static final String formatMnemonic(String value, char c)
	{
		return formatMnemonic(value,c,false);
	}

	/** 
	 * Same as formatMnemonic, marking the mnemonic with '&'.
	 */
	public static final String formatMnemonicWithAmpersand(String value, char c)
	{
		return formatMnemonic(value,c,true);
	}

	/**
	 * Convert a format string into it constituent parts.  %1 is replaced with <code>item1</code>,
	 * <code>%2</code> is replaced with <code>item2</code>, and so on.
	 */
	public static String substitutePlaceholders(String template, String item1, String item2, String item3) {
		TextBuffer result = new TextBuffer();
		int length = template == null ? 0 : template.length();
		for (int i=0; i<length; i++) {
			char c = template.charAt(i);
			// A '%' as the last char has nothing after it, so it is copied as a literal.
			if (c == '%' && i < length-1) {
				// "%%" gives '%' and "%1" to "%3" give the items. Any other "%x" pair is dropped
				// entirely, so "%4" vanishes.
				switch (template.charAt(++i)) {
					case '%':	result.appendChar('%');	break;
					case '1':	result.appendString(item1);	break;
					case '2':	result.appendString(item2);	break;
					case '3':	result.appendString(item3);	break;
				}
			} else {
				result.appendChar(c);
			}
		}
		return result.toString();
	}

	/**
	 * Convert a format string into it constituent parts.  %1 is replaced with <code>item1</code>,
	 * <code>%2</code> is replaced with <code>item2</code>.
	 */
	public static String substitutePlaceholders(String template, String item1, String item2) {
		return substitutePlaceholders(template, item1, item2, null);
	}

	/**
	 * Convert a format string into it constituent parts.  %1 is replaced with <code>item1</code>.
	 */
	public static String substitutePlaceholders(String template, String item1) {
		return substitutePlaceholders(template, item1, null, null);
	}

	/**
	 * Convert a format string into it constituent parts.  %1 is replaced with <code>item1</code>,
	 * <code>%2</code> is replaced with <code>item2</code>, and so on.
	 */
	public String getFormattedString(int resourceName, String item1, String item2, String item3) {
		return substitutePlaceholders(getResourceText(resourceName),item1,item2,item3);
	}

	/**
	 * Convert a format string into it constituent parts.  %1 is replaced with <code>item1</code>,
	 * <code>%2</code> is replaced with <code>item2</code>.
	 */
	public String getFormattedString(int resourceName, String item1, String item2) {
		return getFormattedString(resourceName, item1, item2, null);
	}

	/**
	 * Convert a format string into it constituent parts.  %1 is replaced with <code>item1</code>.
	 */
	public String getFormattedString(int resourceName, String item1) {
		return getFormattedString(resourceName, item1, null, null);
	}

	/** The text as shown, with its mnemonic marked. */
	public static String toDisplay(String value, char mnemonic) {
		return formatMnemonic(value, mnemonic);
	}

	/** The text without mnemonic markers: '&' is dropped, "&&" stands for '&'. */
	public static String toValue(String value, char mnemonic) {
		if (value == null || value.indexOf('&') < 0)
			return value;
		StringBuffer sb = new StringBuffer(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if (c == '&' && i + 1 < value.length())
				c = value.charAt(++i);
			else if (c == '&')
				continue;
			sb.append(c);
		}
		return sb.toString();
	}

	public String getString(int resourceName) {
		return getResourceText(resourceName);
	}

	/** template with its placeholder replaced by item. */
	public static String format(String template, String item) {
		return substitutePlaceholders(template, item);
	}

	public static String substitute(String template, String item) {
		return substitutePlaceholders(template, item);
	}
}
