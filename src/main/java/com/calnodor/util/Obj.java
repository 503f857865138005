package com.calnodor.util;

import com.f1j.paint.Font2;

import java.awt.Toolkit;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

public class Obj
{
	public static final boolean s_bDebug = false;
	public static final boolean s_bOlap = false;
	public static final boolean s_bTrace = false;
	public static final boolean s_bTimer = false;
	public static final boolean s_bBidi = false;
	
	/**
	 * The <code>PrintStream</code> used for debug output, if and when needed.
	 */
	private static PrintStream ps = null;

	/**
	 * Font2 is built with the values shown; their meaning is defined by Font2.
	 */
	public static final Font2 statusFont = new Font2("SansSerif", 200, false, false);

	/**
	 * The major version number for the Java version of Formula One.
	 */
	public static final int	majorVersion = 10;

	/**
	 * The minor version number for the Java version of Formula One.
	 */
	public static final int	minorVersion = 0;

	/**
	 * The micro version number for the Java version of Formula One.
	 */
	public final static int	microVersion = 1;

	/**
	 * The build number for the Java version of Formula One.
	 */
	public static final int	build = 22;

	/**
	 * Indicates whether this version is a beta version.
	 */
	public static final boolean	beta = false;

	public static final boolean	backgroundPaint = false;

	public static final boolean	useBackgroundThread = true;

	/**
	 * An empty string.
	 */
	public static final String emptyString = "";

	/**
	 * An empty character buffer.  This instance is shared and should NEVER
	 * be modified.
	 */
	public static final TextBuffer emptyCharBuffer = new TextBuffer();

	/**
	 * The number of pixels per inch in the X direction on the screen.
	 */
	public static int SCREEN_XPI = 96;

	/**
	 * The number of pixels per inch in the Y direction on the screen.
	 */
	public static int SCREEN_YPI = 96;

	/**
	 * Path component separator characters include '/', '\' (for Windows
	 * pathnames), and ':' (for MacOS).
	 */
	public static final char SLASH = '/';

	/**
	 * Path component separator characters include '/', '\' (for Windows
	 * pathnames), and ':' (for MacOS).
	 */
	public static final char BACKSLASH = '\\';

	public static final short NO_CURSOR = -1;
	public static final short DEFAULT_CURSOR = 0;
	public static final short N_CURSOR = 1;
	public static final short NE_CURSOR = 2;
	public static final short E_CURSOR = 3;
	public static final short SE_CURSOR = 4;
	public static final short S_CURSOR = 5;
	public static final short SW_CURSOR = 6;
	public static final short W_CURSOR = 7;
	public static final short NW_CURSOR = 8;
	public static final short CROSSHAIR_CURSOR = 9;
	public static final short VERTICAL_RESIZE_CURSOR = 10;
	public static final short HORIZONTAL_RESIZE_CURSOR = 11;
	public static final short HAND_CURSOR = 12;
	public static final short MOVE_CURSOR = 13;
	public static final short SCROLL_UP_CURSOR = 14;
	public static final short SCROLL_DOWN_CURSOR = 15;
	public static final short SCROLL_LEFT_CURSOR = 16;
	public static final short SCROLL_RIGHT_CURSOR = 17;
	public static final short SCROLL_STAT_CURSOR = 18;
	public static final short SCROLL_HSTAT_CURSOR = 19;
	public static final short SCROLL_VSTAT_CURSOR = 20;
	public static final short ARROW_CURSOR = 21;
	public static final short IBEAM_CURSOR = 22;
	public static final short HOURGLASS_CURSOR = 23;
	public static final short ARROW_AND_QUESTION_CURSOR = 24;
	public static final short NO_DROP_CURSOR = 25;
	public static final short ARROW_AND_HOURGLASS_CURSOR = 26;
	public static final short ICON_CURSOR = 27;
	public static final short SIZE_ALL_CURSOR = 28;
	public static final short CUSTOM_CURSOR = 99;

	/**
	 * Determine if the given character is a path separator character.  The
	 * characters that may be path separators include the backslash ('\\'), the
	 * slash ('/'), and the colon (':').  Although only one is really valid on
	 * any particular platform, we will accept all on all platform since the
	 * resulting value is irrelevant, just a string of characters.  From that
	 * string, the Java APIs will decide in a platform specific way which
	 * character is valid and which is not.
	 *
	 * @param ch the character to be checked for validity as a path separator
	 * @return <code>true</code> iff the character is valid as a path component
	 * 	separator
	 */
	public static boolean isPathSeparator(char ch) {
		// All three separators are accepted on every platform, whatever the host OS.
		return ch == SLASH
			|| ch == BACKSLASH
			|| ch == ':' ;
	}

	/**
	 * Resets the instance to the default values.
	 */
	public void clear() {
		// Nothing here
	}

	/**
	 * Returns a deep copy of this object.  This method must be defined by all
	 * subclasses that have data members that may be modified as part of the
	 * the class's operation.
	 *
	 * @param info the <code>CopyInfo</code> instance used by all objects cloned
	 * 	as part of the outer object's clone operation.
	 * @return a deep copy of this instance, or <code>null</code> if cloning is
	 * 	not supported.
	 * @exception F1Exception for certain conditions such as an invalid handle
	 * 	for a native resource.
	 */
	public Obj clone(CopyInfo info) throws F1Exception {
		return null;	// Cloning is not supported by default
	}

	/**
	 * Copies the given object into this one.  This method must be defined by
	 * all subclasses that have data members that may be modified as part of
	 * the the class's operation.
	 *
	 * @param obj the other instance to be copied into this instance.
	 * @param info the <code>CopyInfo</code> instance used by all objects cloned
	 * 	as part of the outer object's clone operation.
	 * @exception F1Exception for certain conditions such as an invalid handle
	 * 	for a native resource.
	 */
	public void copy(Obj obj, CopyInfo info) throws F1Exception {
		// Nothing to do
	}

	/**
	 * Compares the this instance with another <code>Obj</code>.
	 * <p>
	 * This method is just like <code>compare(Obj)</code> with the exception
	 * that this method takes a <code>CopyInfo</code> except the
	 * <code>CopyInfo</code> instance should be used for any ancillary objects
	 * that must be cloned.
	 * </p>
	 * @see #compare(com.calnodor.util.Obj)
	 * @param other the other <code>Obj</code> to be compared with this instance.
	 * @param info a <code>CopyInfo</code> instance used to clone any
	 *	ancillary objects.
	 * @return 0 if this instance is equal to the other instance, less than 0 if
	 * 	this instance is 'less than' the other instance, or greater than 0 if
	 * 	this instance is 'greater than' the other instance.  In general, if
	 * 	the objects can participate in mathematical operations then 'less than'
	 * 	and 'greater than' are the predictable set (e.g. {'less than', 'equals',
	 * 	'greater than'}).  If the object can not participate in mathematical
	 * 	operations but does imply an ordering (which might be obvious based on
	 * 	member variables) then the set should still work ('people before dogs',
	 * 	'dogs before fish', {'people before fish'} implying {'less than',
	 * 	'equals', greater than'}).  If the object has no inherent ordering then
	 * 	any arbitrary set can be used, {0, 1, 2} is the preferable set.
	 */
	public int compare(Obj other, CopyInfo info) {
		// The default compare overloads call each other. A subclass must override at least one of
		// them, or calling either recurses until the stack overflows.
		return compare(other);
	}

	/**
	 * Compares the this instance with another <code>Obj</code>.
	 * @param other the other <code>Obj</code> to be compared with this instance.
	 * @return 0 if this instance is equal to the other instance, less than 0 if
	 * 	this instance is 'less than' the other instance, or greater than 0 if
	 * 	this instance is 'greater than' the other instance.  In general, if
	 * 	the objects can participate in mathematical operations then 'less than'
	 * 	and 'greater than' are the predictable set (e.g. {'less than', 'equals',
	 * 	'greater than'}.  If the object can not participate in mathematical
	 * 	operations but does imply an ordering (which might be obvious based on
	 * 	member variables) then the set should still work ('people before dogs',
	 * 	'dogs before fish', {'people before fish'} implying {'less than',
	 * 	'equals', greater than'}).  If the object has no inherent ordering then
	 * 	any arbitrary set can be used, {0,1,2} is preferable.
	 */
	public int compare(Obj other) {
		return compare(other, null);
	}

	public boolean equals(Obj other) {
		return compare(other) == 0;
	}

	public boolean equals(Obj other, CopyInfo info) {
		return compare(other, info) == 0;
	}

	/**
	 * Determines if the data structure is empty.  This is used ONLY for
	 * diagnostic purposes.
	 *
	 * @return <code>true</code> if the data structure is empty, i.e. size() == 0
	 * 	<code>false</code> otherwise.
	 */
	public boolean isEmpty() {
		return false;
	}

	/**
	 * Removes unnecessary data from the data structure.  Does nothing by
	 * default.
	 */
	public void shrink(){

	}

	/**
	 * Indicates whether this copy of Formula One is a trial version.
	 *
	 * @return <code>true</code> if this is a trial version, <code>false</code>
	 * 		otherwise.
	 */
	public static final boolean isTrial() {
		return TrialLicense.trial;
	}

	public static void acassert(boolean expr) {

	}

	public static void acassert(boolean expr, String fileName) {

	}

	public static void verify(boolean expr) {

	}

	/**
	 * Per-thread date formatter used to time-stamp trace output.  Use
	 * getTraceDateTimeFormatter to get the formatter for the current Thread.
	 */
	private static final ThreadLocal m_TLS_traceFmt = new ThreadLocal() {
		protected Object initialValue() {
			return new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS");
		}
	};

	private static DateFormat getTraceDateTimeFormatter() {
		return (DateFormat)m_TLS_traceFmt.get();
	}

	/**
	 * Each message is prefixed with a timestamp and the thread name. If formatting fails, the
	 * message is still printed with the exception appended.
	 */
	public static void actrace(String message) {
		try {
			message = "[" + getTraceDateTimeFormatter().format(new Date()) + "]["
				+ Thread.currentThread().getName() + "] " + message;
		} catch (Throwable e) {
			message = message + " e=" + e;
		}
		getPrintStream().println(message);
	}

	/**
	 * A convenience method to call actrace.  It calls String.valueOf(int) and passes the result to actrace(String).
	 */
	public static void actrace(int arg) {
		actrace(String.valueOf(arg));
	}

	/**
	 * A convenience method to call actrace.  It calls String.valueOf(double) and passes the result to
	 * actrace(String).
	 */
	public static void actrace(double arg) {
		actrace(String.valueOf(arg));
	}

	public static void actraceSimple(String st) {
		getPrintStream().println(st);
	}

	public static void actraceSimpleIndent(String st) {
		getPrintStream().println("\t" + st);
	}

	public static void dumpDebugInfo (Throwable t, String msg)
	{
	}

	public static final void dumpStack() {
	}

	/**
	 * Returns the <code>PrintStream</code> used for regular output messages.
	 *
	 * @return The <code>PrintStream</code> used for regular output messages.
	 */
	public static final PrintStream getPrintStream(){
		// Output defaults lazily to System.out until a stream is set.
		if (ps == null)
			ps = System.out;

		return ps;
	}

	public static void setPrintStream(PrintStream printStream){
		ps = printStream;
	}

	public static void setFilePrintStream(String fileName) throws FileNotFoundException {
		FileOutputStream fos = new FileOutputStream(fileName);
		// Autoflush is on so that trace lines reach the file even if the stream is never closed.
		setPrintStream(new PrintStream(fos, true));
	}

	/**
	 * Fills mem[start .. start+count-1], working backwards. A count of zero or less writes
	 * nothing.
	 */
	public static final void memset(byte[] mem, int start, int count, byte value){
		for (;count-- > 0;){
			mem[start + count] = value;
		}
	}

	public static final void memzero(byte[] mem, int start, int count){
		for (;count-- > 0;){
			mem[start + count] = (byte)0;
		}
	}

	public static final int min(int n1, int n2){
		return (n1 < n2) ? n1 : n2;
	}

	public static final boolean equals(boolean[] b1, boolean b2[]){

		if (b1 == null)
			return b2 == null;

		if (b2 == null || b1.length != b2.length)
			return false;

		for (int i = b1.length; i-- > 0; ){
			if (b1[i] != b2[i]){
				return false;
			}
		}
		return true;
	}

	public static final boolean[] clone(boolean[] b){
		if (b == null)
			return null;

		int length = b.length;
		boolean nb[] = new boolean[length];

		System.arraycopy(b, 0, nb, 0, length);

		return nb;
	}

	public static final boolean equals(byte[] b1, byte b2[]){

		if (b1 == null)
			return b2 == null;

		if (b2 == null || b1.length != b2.length)
			return false;

		for (int i = b1.length; i-- > 0; ){
			if (b1[i] != b2[i]){
				return false;
			}
		}
		return true;
	}

	/**
	 * length must not exceed b.length, or arraycopy throws.
	 */
	public static final byte[] clone(byte[] b, int length){
		byte nb[] = new byte[length];
		System.arraycopy(b, 0, nb, 0, length);
		return nb;
	}

	public static final byte[] clone(byte[] b){
		if (b == null)
			return null;

		return clone(b, b.length);
	}

	/**
	 * Truncates or zero-pads to length. array must not be null.
	 */
	public static final int[] realloc(int[] array, int length) {
		int newArray[] = new int[length];
		System.arraycopy(array, 0, newArray, 0, (length < array.length ? length : array.length));

		return newArray;
	}

	/**
	 * Grows the array by <code>resize</code> elements when it is shorter than
	 * <code>length</code>.
	 * @param arrayType the component type of the array.
	 * @param array the array to check
	 * @param length the minimum length the array must be.
	 * @param resize the number of elements to add when the array is too short.
	 * @return the possibly reallocated array.  Does not modify the skeleton of <code>array</code>.
	 */
	public static Object[] checkSize(Class arrayType, Object[] array, int length, int resize) {
		int arrayLen = ( array == null) ? 0 : array.length ;
		if (length > arrayLen) {
			Object[] newArray = (Object[])Array.newInstance(arrayType,arrayLen+resize);

			if (arrayLen > 0)
				System.arraycopy(array,0,newArray,0,arrayLen);

			array = newArray;
		}

		return(array);
	}

	/**
	 * Reads a little-endian 16-bit value. The char cast keeps it in 0..65535, even when the high
	 * byte is negative. For example bytes 0x34, 0x12 give 0x1234.
	 */
	public static final int getWord(byte[] hb, int offset){
		return (char)((hb[offset] & 0x00ff) | (hb[offset + 1]  << 8));
	}

	/**
	 * Stores the low 16 bits of w, low byte first, which matches getWord.
	 */
	public static void putWord(byte[] hb, int offset , int w){
		hb[offset] = (byte)w;
		hb[offset + 1] = (byte)(w >> 8);
	}

	public static final int getHScrollWidth(){
		return 16;
	}

	public static final int getHScrollHeight(){
		return 16;
	}

	public static final int getVScrollWidth(){
		return 16;
	}

	/**
	 * Compares two strings for equality.
	 *
	 * @param str0 the first <code>String</code> to be compared to.
	 * @param str1 the second <code>String</code> to be compared to.
	 * @return <code>true</code> if str0 equals str1, <code>false</code>
	 * 		otherwise.
	 */
	public static boolean strEqual(String str0, String str1) {
		// Two nulls are equal, and a null is never equal to a non-null.
		boolean bEqual = str0 == null && str1 == null;

		if (!bEqual) {
			bEqual = str0 != null && str0.equals(str1);
		}

		return bEqual;
	}

	/**
	 * Case-insensitive wildcard match of cur0 (the pattern) against cur1. '?' matches any single
	 * char and '*' matches any run of chars. A char 0 from nextChar is taken as end of text. On a
	 * match the cursors are left where matching stopped; on failure both offsets are restored.
	 */
	public static boolean strMatch(TextCursor cur0, TextCursor cur1){
		//will move the start pointer if I do not do this
		int nOff0 = cur0.offset;
		int nOff1 = cur1.offset;
		for ( ; ; )
		{
			char ch0 = Character.toUpperCase(cur0.nextChar());
			int nPos1 = cur1.offset;
			char ch1 = Character.toUpperCase(cur1.nextChar());

			// '?' consumes one char of cur1, but it cannot match past the end of cur1.
			if ( ch0 == '?' )
			{
				if ( ch1 == 0 )
					break;
			}
			else if ( ch0 == '*' )
			{
				// A trailing '*' matches whatever is left of cur1.
				if ( cur0.peekChar() == 0 )
					return true;

				// The '*' may match no chars, so the char read into ch1 is not consumed.
				cur1.offset = nPos1;

				// Each later start position in cur1 is tried against the rest of the pattern. A
				// failed recursive call restores both offsets, so advancing cur1 here moves on
				// from the same point.
				while ( !cur1.atEnd() )
				{
					if ( strMatch(cur0, cur1) )
						return true;

					cur1.advance();
				}

				break;
			}
			else if ( ch0 != ch1 )
			{
				break;
			}

			// Both sides reached 0 together, so the whole pattern matched.
			if ( ch0 == 0 )
				return true;
		}

		// Reset for next call
		cur0.offset = nOff0;
		cur1.offset = nOff1;

		return false;
	}

	public static void deleteFile(String filePath) {
		new File(filePath).delete();
	}

	public static void beep() {
		Toolkit.getDefaultToolkit().beep();
	}

	public static final long getTickCount() {
		return System.currentTimeMillis();
	}

	public static String[] m_timerStrings;
	public static long[] m_timerTickStarts;
	public static long[] m_timerTickEnds;
	public static int m_nTimerTicks;

	public static void startTimer(String msg) {
	}

	public static void addTimerTick(String msg)	{
	}

	public static void dumpTimerTicks()	{
	}

	/**
	 * Compares len1 chars of oper1 with len2 chars of oper2, code unit by code unit. A shorter
	 * prefix sorts first, and a differing char returns c1 - c2. For example "ab" against "ac"
	 * gives 'b' - 'c' = -1.
	 */
	public static int directCompare(char[] oper1, int len1, char[] oper2, int len2) {

		int k = 0;
		char c1, c2;

		do
		{
			if (k == len1)
			{
				if (k == len2)
					break;
				return -1;
			}
			else if (k == len2)
			{
				return 1;
			}
			else if ((c1 = oper1[k]) != (c2 = oper2[k]))
				return c1 - c2;
		} while (++k != -1);

		return 0;
	}

	/**
	 * Cached Java version numbers.
	 */
	private static int[] m_iVerArray = null;

	/**
	 * Parses java.version into major, minor and micro, once, and caches the result. Each dotted
	 * field takes its first run of digits, and a field with no digits gives 0. For example
	 * "1.4.2_05" gives {1, 4, 2}. When there is no dot, the leftover text fills slot j.
	 */
	public static int[] getVersionNumbers(){

		if (m_iVerArray == null)
		{
			m_iVerArray = new int[3];
			m_iVerArray[0] = 0;
			m_iVerArray[1] = 0;
			m_iVerArray[2] = 0;

			int j=0;
			final String vString = System.getProperty("java.version");
			String vm = null;
			String vmSubStr = vString;
			int i = -1;
			String numSubStr;
			StringBuffer buf = new StringBuffer();

			while ( (i=vmSubStr.indexOf('.')) != -1 && j < 3)
			{
				numSubStr = vmSubStr.substring(0,i);

				for (int k=0; k<numSubStr.length(); k++)
				{
					if (Character.isDigit(numSubStr.charAt(k)))
					{
						buf.append(numSubStr.charAt(k));
					}
					else
					{
						if (buf.length() > 0)
							break;
					}
				}

				try
				{
					if (buf.length() > 0)
						m_iVerArray[j] = Integer.parseInt(new String(buf));
					else
						m_iVerArray[j] = 0;
				} catch (Exception e) {
					m_iVerArray[j] = 0;
				}

				buf.setLength(0);

				vmSubStr = vmSubStr.substring(i+1);
				vm = vmSubStr;
				j++;
			}

			// Fewer than two dotted fields were read, so the remainder after the last dot, or the
			// whole string, fills slot j.
			if ((j<2) && ((vm= vmSubStr) != null) && vm.length() > 0)
			{
				int k = 0;
				while (k < vm.length())
				{
					if (Character.isDigit(vm.charAt(k)))
					{
						buf.append(vm.charAt(k));
						k++;
						continue;
					}
					else
					{
						if (buf.length() > 0)
							break;

						k++;
						continue;
					}
				}

				try
				{
					if (buf.length() > 0)
						m_iVerArray[j] = Integer.parseInt(new String(buf));
					else
						m_iVerArray[j] = 0;
				}
				catch (Exception e)
				{
					m_iVerArray[j] = 0;
				}
			}

			// The remainder after the last dot fills the next slot. When j was below 2, the block
			// above has already written this same slot with the same value.
			if ((j<3) && ((vm= vmSubStr) != null) && vm.length() > 0)
			{
				int k = 0;
				while (k < vm.length())
				{
					if (Character.isDigit(vm.charAt(k)))
					{
						buf.append(vm.charAt(k));
						k++;
						continue;
					}
					else if (buf.length() > 0)
					{
						break;
					}
					else
						k++;
				}

				try
				{
					if (buf.length() > 0)
						m_iVerArray[j] = Integer.parseInt(new String(buf));
					else
						m_iVerArray[j] = 0;
				}
				catch (Exception e)
				{
					m_iVerArray[j] = 0;
				}
			}
		}
		return (m_iVerArray);
	}

	/**
	 * These checks look at the minor number of a 1.x version; a major past 1, such as "9.0.1" or
	 * "17.0.2", is later than all of them.
	 */
	public static boolean isJava2orBetter() {
		int[] iVerArray = getVersionNumbers();
		return(iVerArray[0] > 1 || iVerArray[0] > 0 && iVerArray[1] > 1);
	}

	public static boolean isJava1dot3orBetter() {
		int[] iVerArray = getVersionNumbers();
		return(iVerArray[0] > 1 || iVerArray[0] > 0 && iVerArray[1] > 2);
	}

	public static boolean isJava1dot4orBetter() {
		int[] iVerArray = getVersionNumbers();
		return(iVerArray[0] > 1 || iVerArray[0] > 0 && iVerArray[1] > 3);
	}

	/**
	 * Resolves the <code>index</code> to a mapped <code>Class</code> and returns
	 * that via a call to {@link Class#forName}.
	 *
	 * @param	index	the index into to {@link Mapper#m_strMap}.
	 * @return	The mapped <code>Class</code>
	 * @exception	java.lang.ClassNotFoundException	thrown when the mapped
	 * 	class cannot be found.
	 */
	public static Class getMapperClass(short index) throws ClassNotFoundException {
		return Class.forName(Mapper.m_strMap[index]);
	}

	/**
	 * Resolves the <code>index</code> to a mapped <code>Class</code> and returns
	 * that via a calls through <code>getMapperClass</code> to
	 * <kbd>Class.forName(String).newInstance()</kbd>.
	 *
	 * @param	index	the index into to {@link Mapper#m_strMap}.
	 * @return	An instance of the <code>Class</code> resolved via
	 * 	<code>getMapperClass</code>.
	 * @see #getMapperClass(short)
	 */
	public static Object getMapperInstance(short index) throws Throwable {
		return getMapperClass(index).newInstance();
	}

	/**
	 * Resolves the <code>index</code> to a mapped <code>Class</code> and returns
	 * that via a calls through <code>getMapperClass</code> to
	 * <kbd>getMapperClass(index).getConstructor(types).newInstance(initArgs)</kbd>.
	 *
	 * @param	cls	the index into to {@link Mapper#m_strMap}.
	 * @param	initArgs	the constructor arguments.
	 * @return	An instance of the <code>Class</code> resolved via
	 * 	<code>getMapperClass</code>.
	 * @see #getMapperClass(short)
	 */
	public static Object getMapperInstance(short cls, Object[] initArgs)
		throws Throwable {

		// Constructor types come from the runtime classes of the arguments. A null argument
		// therefore throws NullPointerException, and a constructor declared with a supertype or
		// primitive parameter is not found.
		int nArgs = initArgs.length;
		Class[] types = new Class[nArgs];

		for (int i = 0; i < nArgs; i++) {
			types[i] = initArgs[i].getClass();
		}
		Class mapClass = getMapperClass(cls);
		Constructor ctor = mapClass.getConstructor(types);
		return ctor.newInstance(initArgs);
	}

	/**
	 * Throws an <code>F1Exception</code> with the given error code.
	 *
	 * @param	nErrorCode	the error (class) code of the exception to be
	 * 	thrown.
	 * @exception	com.calnodor.util.F1Exception	thrown with the given
	 * 	error code.
	 */
	public static void throwF1Exception(short nErrorCode) throws F1Exception {
		throw new F1Exception(nErrorCode);
	}

	public static void throwF1BadArgument() throws F1Exception {
		throwF1Exception((short) 2);
	}

	public static void throwF1General() throws F1Exception {
		throwF1Exception((short) 1);
	}

	public static void throwF1InvalidSelection() throws F1Exception {
		throwF1Exception((short) 35);
	}

	public static void throwF1InvalidObjectType() throws F1Exception {
		throwF1Exception((short) 37);
	}

	public static boolean throwF1InvalidObjectTypeBool() throws F1Exception {
		throwF1InvalidObjectType();
		return false;
	}

	public static short throwF1InvalidObjectTypeInt() throws F1Exception {
		throwF1InvalidObjectType();
		return 0;
	}

	public static void throwF1BadFormula() throws F1Exception {
		throwF1Exception((short) 4);
	}

	public static final void arraycopy(byte[] sbuf, int sidx, byte[] dbuf,
		int didx, int cnt) {

		// Handles overlapping ranges within one array. A forward copy is used when the source lies
		// at or after the destination, and a backward copy otherwise, so no source element is
		// overwritten before it is read.
		if (sbuf == dbuf && sidx >= didx) {
			for (int i = 0; i < cnt; i++) {
				dbuf[didx + i] = sbuf[sidx + i];
			}
		} else {
			while (cnt > 0) {
				cnt--;
				dbuf[didx + cnt] = sbuf[sidx + cnt];
			}
		}
	}

	public static final void arraycopy(char[] sbuf, int sidx, char[] dbuf,
		int didx, int cnt) {

		if (sbuf == dbuf && sidx >= didx) {
			for (int i = 0; i < cnt; i++) {
				dbuf[didx + i] = sbuf[sidx + i];
			}
		} else {
			while (cnt > 0) {
				cnt--;
				dbuf[didx + cnt] = sbuf[sidx + cnt];
			}
		}
	}

	/**
	 * Gets an array <code>Object</code>s from the elements of a <code>Vector</code>
	 * reference.  This method is the same as calling {@link #toArray(Vector,Object[])}
	 * with a zero-length array of <code>Object</code>s.
	 *
	 * @param	vect	the <code>Vector</code> from which to get the array.
	 * @return	An array <code>Object</code>s representing the current contents
	 * 	of the <code>Vector</code>.
	 * @see #toArray(Vector,Object[]) toArray
	 */
	public static final Object[] toArray(Vector vect) {
		return toArray(vect, new Object[0]);
	}

	/**
	 * Gets an array of the elements of a <code>Vector</code> reference. The
	 * <code>Vector</code> may be empty.  An interesting fact about the return
	 * value is that its type is not <code>Object[]</code> but something more
	 * specific like <code>String[]</code>.
	 *
	 * @param	vect	the <code>Vector</code> from which to get the array.
	 * @param	carray the array to be used but returned array will not always be
	 * 	this array if <code>carray</code> is not the correct size.
	 * @return	An array of elements of <code>Object</code> representing the
	 * 	current contents of the <code>Vector</code>.  The length of the array
	 * 	of objects will be same as <code>carray</code> in most cases.
	 * @see #toArray(Vector) toArray
	 */
	public static final Object[] toArray(Vector vect, Object[] carray) {
		// The array must hold every element. If carray is too short, a new array of the same
		// component type is made.
		if (carray.length < vect.size()) {
			carray = (Object[])Array.newInstance(
				carray.getClass().getComponentType(), vect.size());
		}
		int i = 0;

		Enumeration en = vect.elements();
		Object obj;
		while (en.hasMoreElements()) {
			obj = en.nextElement();
			// Elements must be instances of the component type, or
			// ArrayStoreException is thrown.
			if (carray.getClass().getComponentType().isInstance(obj)) {
				carray[i++] = obj;
			} else {
				throw new ArrayStoreException();
			}
		}
		// As with Collection.toArray, a longer array gets a null just after the last element.
		if (carray.length > vect.size()) {
			carray[i] = null;
		}
		return(carray);
	}

	/** The version number of the JDK we're running on, or -1 if unknown. */
	private static double m_dJDKVersionNumber = -1;

	/**
	 * Gets the JDK version we're running on as a <code>double</code>.  The
	 * "java.version" system property is a string that has the form:
	 * <b>Md.m.p </b><i>*</i>
	 *  The integers <b>M</b>, <b>m</b> and <b>p</b> indicate the major,
	 * minor, and point versions of the JDK. The <b>.</b> character represents
	 * the decimal point used to separate the value of any two subsequent
	 * integers.  The <i>*</i> represents any number of digits and/or periods
	 * after the point version.<p>
	 * The points indicate a decreasing order of magnitude and in this way this
	 * algorithm builds the value of D for the string.  This algorithm should
	 * handle bad (<i>D</i>) and incompletely formed strings: <b>But anything
	 * parsed after the first non-numeric character (except the points) will not
	 * be included in the return value.</b>
	 *
	 * @return	The JDK version for the JRE under which we're running.
	 * @see java.lang.System#getProperty(String)
	 */
	public static double getJDKVersionNumber() {
		// -1 marks "not yet computed". A null property leaves the cached value at 0.
		if (m_dJDKVersionNumber < 0) {
			m_dJDKVersionNumber = 0;
			String version = System.getProperty("java.version");

			if (version != null) {
				int point = version.indexOf('.');
				if (point >= 0) {
					int mult = 1;
					char c;

					for (int i = point - 1; i >= 0; mult *= 10) {
						c = version.charAt(i--);
						if (Character.isDigit(c)) {
							m_dJDKVersionNumber += mult * (c - '0');
						} else {
							break;
						}
					}
					mult = 10;
					for (int i = point + 1, n = version.length(); i < n; ) {

						c = version.charAt(i++);
						if (c != '.') {
							if (Character.isDigit(c)) {
								m_dJDKVersionNumber += (c - '0') / (double)mult;
								mult *= 10;
							} else {
								break;
							}
						}
					}
				}
			}
		}
		return m_dJDKVersionNumber;
	}

	private static boolean m_bIsDesignerRunning = false;

	public static boolean isDesignerRunning() {
		return m_bIsDesignerRunning;
	}

	public static void setDesignerRunning(boolean bVal) {
		m_bIsDesignerRunning = bVal;
	}

/**
 * Cached Class for java.util.Properties, filled on first use by the static initialiser.
 */
static Class propertiesClass;
	/** Loads a class by name, rethrowing a missing class as
	 *  {@link NoClassDefFoundError}.
	 */
	static Class classForName( String className){
		try {
	       return Class.forName( className);
		} catch( ClassNotFoundException e) {
	       throw new NoClassDefFoundError( e.getMessage());
		}
	}

	static {
		// Only when TrialLicense.trial is set, class loading checks the timeout. More than 37 days
		// left counts as a tampered timeout, so the timeout is pulled to now and days becomes 0,
		// and the Error below is thrown at once.
		if (TrialLicense.trial) {
			long tDate = System.currentTimeMillis();
			// Whole days left, as a fraction. The 24.0 forces double arithmetic, so 36 hours left
			// gives 1.5 rather than 1.
			double days = (TrialLicense.timeout - tDate) / (1000 * 60 * 60 * 24.0);
			if (days > 37.0) {
				TrialLicense.timeout = tDate;
				days = 0;
			}
			Date date = new Date(TrialLicense.timeout);
			if (days <= 7.0) {
				System.out.println("\n\n" +
					"This is a trial version of Formula One which will expire\n" +
					"on or about " + date.toString() + "\n\n" +
					"To inquire about purchasing a license, please\n" +
					"contact Sample Vendor Inc. at:\n\n" +
					"    Sample Vendor Inc.\n" +
					"    100 Example Road, Suite 1\n" +
					"    Sample City, ZZ 00000\n" +
					"    555-0100 or 555-0101\n" +
					"    Fax: 555-0102\n" +
					"    www.vendor.example\n" +
					"    sales@vendor.example\n");
			}
			// check for expired version
			if (days <= 0) {
				// An Error thrown here aborts static initialisation, so every later use of Obj
				// fails with NoClassDefFoundError for the rest of the JVM's life.
				throw new Error("\n\nThis trial version of Formula One has timed out.\n\n");
			}
		}

		// Turn off Apache Axis logging through Log4J when it is available
		try {
			// Log4j is looked up by reflection, so it is only needed when present. Any failure,
			// including its absence, is swallowed by the catch below.
			Method configMethod = Class
				.forName("org.apache.log4j.PropertyConfigurator")
				.getMethod("configure",
					new Class[] {propertiesClass != null
					? propertiesClass
					: (propertiesClass = classForName("java.util.Properties"))});
			Properties props = new Properties();
			props.setProperty("log4j.logger.org.apache.axis", "OFF");
			configMethod.invoke(null, new Object[] {props});
		} catch (Throwable e1) {
			// do nothing
		}
	}
}
