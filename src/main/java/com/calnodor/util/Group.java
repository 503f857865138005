package com.calnodor.util;

import java.io.Serializable;
import java.util.Date;
import java.util.Hashtable;

/**
 * Holds the state shared between group members.
 */
public class Group extends Array implements  ParseConstants, Serializable {
	/**
	 * One pool shared by every group that calls useThreadPool; it is created on the first such
	 * call.
	 */
	private static ThreadPool sharedThreadPool;
	private ThreadPool m_threadPool;

	//=============================================================================
	// Fields & definitions - see also locks section
	
	private String name;	// defaults to null
	/**
	 * Head of the list of named groups. The list is linked through next and changed only under
	 * m_classLock.
	 */
	private static Group first;
	private Group next;
	/**
	 * Every constructed group is prepended here. A node whose group is gone returns null from get
	 * and is skipped by findAvailable.
	 */
	private static WeakNode longListFirst;
	
	private int m_lcidFormat;
	private int m_lcidUI;
	private short m_eCodePage; // Operating system code page

	private String	m_strAppName = null; // application name
	private String	m_strUserName = null; // user name

	private static final Object m_classLock = new Object();

	private static final boolean s_bDoTrace = false;
	private static final boolean s_bCheckLongWait = false;
	
	///////////////////////////////////////////////////////////////////////////
	// Locale info
	private BasicLocaleInfo m_bli;
	
	private ExtendedLocaleInfo m_eli;
	
	// For getTLS
	private Hashtable tls;

	public boolean m_bMetric;
	
	StringComparator m_stringComparator;
	private WeightTable m_wt;

	private StringParser firstSP;

	//
	// Locales
	private LocaleObjCache m_localeObjCache;
	
	//
	// Weighted text
	public CharWeight m_ctDecimalSeparator;
	public CellReference m_stTrue ;
	public CellReference m_stFalse;
	
	// Reusable objects - generally there is one of each of these
	Date tmpDate;
	/**
	 * Scratch objects reused across calls. Their contents are valid only until the next call that
	 * uses the same object.
	 */
	Cell tmpValue;
	TextBuffer s2ncb;
	TextBuffer eicSB1;
	TextBuffer eicSB2;

	public Group(java.util.Locale uiLocale) {
		this(com.calnodor.util.Locale.makeLocaleID(uiLocale.getLanguage(), uiLocale.getCountry(), (short) 0));
	}

	
	//
	// Number translation	
	public DateTime tmpDateTime;
	NumberFormatter formatD2D;
	DateTime formatDateTime;
	GroupSettings formatDigits[];
	
	private StringParser firstSPMyChars;
	
	// Number translation	
	private NumberFormatter d2d;
	
	// Book level state information.
	private final boolean m_bAllowDataRangeCopy = true;
	private final boolean m_bAllowDataRangeUndo = false;
	
	public Group() {
		this(0, 0);
	}
		
	public Group(java.util.Locale uiLocale, java.util.Locale formatLocale) {
		this(com.calnodor.util.Locale.makeLocaleID(uiLocale.getLanguage(), uiLocale.getCountry(), (short) 0),
		     com.calnodor.util.Locale.makeLocaleID(formatLocale.getLanguage(), formatLocale.getCountry(), (short) 0));
	}
		
	public Group(int lcidUI) {
		this(lcidUI, 0);
	}
	
	/**
	 * Zero for either id means the platform default. m_bli must be assigned before
	 * m_ctDecimalSeparator and m_bMetric are read from it, and m_wt must exist before the weighted
	 * texts are fetched.
	 */
	public Group(int lcidUI, int lcidFormat) {
		tmpDate = new Date();
		tmpValue = new Cell();
		s2ncb = new TextBuffer();
		eicSB1 = new TextBuffer();
		eicSB2 = new TextBuffer();
		
		tmpDateTime = new DateTime();
		formatD2D = new NumberFormatter();
		formatDateTime = new DateTime();
		d2d = new NumberFormatter();
		formatDigits = new GroupSettings[4];
			
		m_localeObjCache = new LocaleObjCache(16);
		
		longListFirst = new WeakNode(this,WeakNode.skipCleared(longListFirst));
		
		com.calnodor.util.Locale.setDefaultLocaleInfoFactory();
				
		for (int i = 0; i < 4; i++)
			formatDigits[i] = new GroupSettings(this);
		
		m_lcidFormat = (lcidFormat == 0)? com.calnodor.util.Locale.getDefault() : lcidFormat;
		m_lcidUI = (lcidUI == 0)? com.calnodor.util.Locale.getDefault() : lcidUI;

		// Fall back to a fixed UI locale when the requested one is not available
		if (!com.calnodor.util.Locale.isAvailableUILocale(m_lcidUI))
			m_lcidUI = 1415342;
		
		m_bli = getBasicLocaleInfo(m_lcidFormat, m_lcidUI);
		m_eli = getExtendedLocaleInfo(m_lcidFormat, m_lcidUI);
		
		m_eCodePage = com.calnodor.util.Locale.getCodePage(m_lcidUI);
		m_bMetric = getBasicLocaleInfo().m_bMetric;
		RscBase rsc = Resources.getResources(this);

		m_ctDecimalSeparator = m_bli.m_ctDecimalSeparator;

		m_stringComparator = com.calnodor.util.Locale.getStringComparator(this);
		
		m_wt = WeightTable.getInstance(this);
		
		m_stFalse = rsc.getWeightedText(m_wt, 39);
		m_stTrue = rsc.getWeightedText(m_wt, 38);
	}
	
	/**
	 * The second null check inside the lock stops two threads that both saw null from creating two
	 * pools.
	 */
	public void useThreadPool()
	{
		if (m_threadPool == null) {
			if (sharedThreadPool == null) {
				synchronized(m_classLock) {
					if (sharedThreadPool == null) {
						sharedThreadPool = new ThreadPool(1,64);
					}
				}
			}
			m_threadPool = sharedThreadPool;
		}
	}

	/**
	 * Null until useThreadPool has been called on this group.
	 */
	public ThreadPool getThreadPool()
	{
		return m_threadPool;
	}

	public String getName() {
		return name;
	}
	
	public synchronized void add(GroupMember member) {
		super.add((Obj) member);
		member.setGroup(this);
	}
	
	/**
	 * The member is detached first. Only named groups are in the list, so only they are unlinked
	 * once empty.
	 */
	public synchronized void remove(GroupMember member) {
		member.setGroup(null);
		super.remove((Obj) member);
		
		// A named group leaves the list once it has no members
		if (getSize() == 0 && name != null)
			removeFromList(this);
	}
	
	/**
	 * Moves member to the group named name and returns the group it ends up in. An empty name
	 * counts as null. If no group has the name, this group is renamed when member is its sole
	 * member; otherwise a new named group is created. A null name on a named group either clears
	 * the name (sole member) or moves member into a new unnamed group.
	 */
	public Group setName(String name, GroupMember member) throws F1Exception {
		Group grp = this;
		
		// Remember the owner of the lock
		Object lockerThread = lockOwner;
		
		if (name != null && name.length() == 0)
			name = null;
		
		if (name != null) {
			synchronized (m_classLock) {
				// See if we already have a group by that name
				for (grp = first; grp != null; grp = grp.next) {
					if (grp.name.equals(name))
						break;	// out of for loop
				}
				
				if (grp == null)
					if (getSize() == 1) {
						// We have the only member in the group
						grp = this;
						if (this.name == null)
							addToList(this);
						this.name = name;
					} else {
						// Create a new one and add it to the list
						grp = new Group();
						addToList(grp);
						grp.name = name;
					}
			}
		} else if (this.name != null) {
			synchronized (m_classLock) {
				if (getSize() == 1) {
					// We have the only member in the group, and it has 
					// a name - make it a group w/o name.
					this.name = null;
					removeFromList(this);
				} else
					grp = new Group();
			}
		}
		
		// Is this a different group?
		if (grp != this) {
			// Move the GroupMember from this group to the new one.
			grp.getLock(lockerThread);
			try {
				remove(member);
					
				// Hand our locks over to the other group
				int lockCount = unwindLock();
				// Every hold on this group is released and the same count is taken on grp. The
				// caller's later releases therefore balance on grp.
				grp.rewindLock(lockerThread, lockCount);
				
				// Add member to the other group while we've got the lock
				grp.add(member);
			} finally {
				// Drops only the hold taken just above; the handed-over holds stay.
				grp.releaseLock();
			}
		}
	
		return grp;
	}
	
	
	//=============================================================================
	// Fields & definitions - see also other fields section
	
	private Object lockOwner;
	
	/**
	 * The number of threads waiting for this lock.
	 */
	private int sleepingCount;
	
	/**
	 * Number of times the owner holds this lock.
	 * Modified by getLock, releaseLock.
	 */
	private int lockCount;
	
	/**
	 * Returns true if the current thread has locked the group.
	 */
	public boolean hasLock() {
		return lockOwner == Thread.currentThread();
	}
	
	/**
	 * Returns true if the given object owns the lock.
	 */
	public boolean hasLock (Object lockObject) {
		return lockOwner == lockObject;
	}

	/**
	 * Acquires a lock on the object.
	 */
	public void getLock() {
		getLock(Thread.currentThread());
	}

	/**
	 * wait() until this object is not being accessed.
	 */
	public void getLock(Object lockObject) {
		// Already ours: just count it
		if (lockObject == lockOwner) {
			lockCount++;
			return;
		}

		while (true) {
			synchronized (this) {
				// Does someone else already have the lock?
				if (lockOwner != null)
				{
					try {
						sleepingCount++;

						// wait gives up the monitor, so releaseLock can enter and notify.
						wait(	); // let release lock notify us 
					} catch (InterruptedException e) {
						// nothing to do -- we will continue
						// to wait for the lock
					} finally {
						sleepingCount--;
					}
				}
				else
				{
					// Now it's ours
					lockOwner = lockObject;
					lockCount = 1;
					return;
				}
			}
		}
	}

	/**
	 * Releases the lock on this object.
	 */
	public void releaseLock() {
		releaseLock(Thread.currentThread());
	}

	/**
	 * Allow access for other threads to read this object.
	 */
	public void releaseLock(Object releaser) {
		// The owner is cleared only when the count reaches zero.
		if (--lockCount == 0) 
			synchronized (this) 
			{ 
				lockOwner = null; 
				// notify wakes one waiter. It rechecks lockOwner in the loop, so a waiter that
				// loses the race waits again.
				if (sleepingCount != 0)
					notify(); // Only notify if someone's asleep.
			}
	}


	// Allow another thread to read the object.
	public void yield() {
		// Frees the lock for other threads, then takes back the same count for the previous owner.
		// Example: held 3 times, unwind returns 3 and rewind restores 3.
		Object cOwner = lockOwner; 
		int count = unwindLock(); 
		Thread.yield(); 
		rewindLock(cOwner, count); 
	}
	
	// Releases the lock completely and returns the number of locks held
	public int unwindLock() {
		return unwindLock(Thread.currentThread());
	}
	
	// Releases the lock completely and returns the number of locks held
	public int unwindLock(Object reason) {
		// Forcing the count to 1 makes one release clear the owner at any nesting depth. Returns 0
		// when reason is not the owner, and both rewindLock overloads then do nothing.
		int count = 0;
		if (hasLock(reason) == true) {
			count = lockCount;
			lockCount = 1; // manual rewindLock
			releaseLock(reason);
		}
		return count;
	}
	
	public void rewindLock(int lockCount) {
		if (lockCount > 0) {
			// Account for outer lock
			getLock(Thread.currentThread());
			// getLock left the count at 1, so adding lockCount - 1 restores the total: 3 becomes 1
			// + 2.
			this.lockCount += lockCount - 1;
		}
	}
	
	public void rewindLock(Object reason, int lockCount) {
		if (lockCount > 0) {
			// Account for outer lock; hang with it as a reason.
			getLock(reason);
			this.lockCount += lockCount - 1;
		}
	}

	/**
	 * Throws InterruptedException when other threads are waiting
	 * for the lock.
	 */
	public void checkForInterrupt() throws InterruptedException {
		// Lets a long-running holder stop when others wait. The lock itself is not released here.
		if (sleepingCount > 0)
			throw new InterruptedException();
	}

	
	//=============================================================================
	// Implementation
	
	private static void addToList(Group grp) {
		synchronized (m_classLock) {
			// New names go to the head of the list.
			grp.next = first;
			first = grp;
		}
	}

	private static void removeFromList(Group grp) {
		synchronized (m_classLock) {
			if (first != grp) {
				for (Group tmp = first; true; tmp = tmp.next)
					if (tmp.next == grp)
					{
						tmp.next = grp.next;
						break;
					}
			} else {
				first = grp.next;
			}
			grp.next = null;
		}
	}

	//=============================================================================
	//                                                   Localization
	//=============================================================================
	public final int getFormatLocale() {
		return m_lcidFormat;
	}
	
	public final int getUILocale() {
		return m_lcidUI;
	}

	public final java.util.Locale getJavaUILocale() {
		// substring(0, 2) keeps the first two letters of the language. A language string shorter
		// than two characters throws.
		return new java.util.Locale(com.calnodor.util.Locale.getLanguage(m_lcidUI).substring(0, 2),
        					com.calnodor.util.Locale.getCountry(m_lcidUI));
	}
	
	public final java.util.Locale getJavaFormatLocale() {
		return new java.util.Locale(com.calnodor.util.Locale.getLanguage(m_lcidFormat).substring(0, 2),
        					com.calnodor.util.Locale.getCountry(m_lcidFormat));
	}
	
	public final short getCodePage() {
		return m_eCodePage;
	}
	
	/**
	 * Overrides the value derived from the UI locale in the constructor.
	 */
	public final void setCodePage(short codePage) {
		m_eCodePage = codePage;
	}
	
	public final LocaleObj getLocaleObj(int objType, int lcidFormat, int lcidUI) {
		return m_localeObjCache.get(objType, lcidFormat, lcidUI);
	}
	
	public final void addLocaleObj(LocaleObj localeObj) {
		m_localeObjCache.add(localeObj);
	}
	
	public final BasicLocaleInfo getBasicLocaleInfo() {
		return m_bli;
	}
	
	public final BasicLocaleInfo getBasicLocaleInfo(int lcid) {
		return com.calnodor.util.Locale.getBasicLocaleInfo(this, lcid, lcid);
	}
	
	public final BasicLocaleInfo getBasicLocaleInfo(int lcidFormat, int lcidUI) {
		return com.calnodor.util.Locale.getBasicLocaleInfo(this, lcidFormat, lcidUI);
	}
	
	public final ExtendedLocaleInfo getExtendedLocaleInfo() {
		return m_eli;
	}
	
	public final ExtendedLocaleInfo getExtendedLocaleInfo(int lcid) {
		return com.calnodor.util.Locale.getExtendedLocaleInfo(this, lcid, lcid);
	}
	
	public final ExtendedLocaleInfo getExtendedLocaleInfo(int lcidFormat, int lcidUI) {
		return com.calnodor.util.Locale.getExtendedLocaleInfo(this, lcidFormat, lcidUI);
	}
	
	//=============================================================================
	//                                                   String stuff
	//=============================================================================
	public final StringComparator getStringComparator() {
        return m_stringComparator;
	}

	public boolean equalsSafeIgnoreCase(String str1, String str2) 
	{
		eicSB1.assignString(str1);
		eicSB2.assignString(str2);
		// Equality follows this group's locale comparator, not String.equalsIgnoreCase.
		return m_stringComparator.compare(eicSB1.chars,
										  eicSB1.length,
										  eicSB2.chars,
										  eicSB2.length,
										  true) == 0;
	}

	public final WeightTable getWeightTable() {
		return m_wt;
	}
	
	//=============================================================================
	//                                                  NumberParser stuff
	//=============================================================================
	public StringParser getStringParser() {
		// Parsers are pooled in two free lists: firstSP for parsers that do not own their chars,
		// firstSPMyChars for those that do. The head is reused when present.
		if (firstSP != null) {
			StringParser sp = firstSP;
			firstSP = sp.nextParser;
			sp.nextParser = null;
			return sp;
		}
		return new StringParser(this);
	}
	
	public StringParser getStringParser(String source) {
		StringParser sp;
		if (firstSPMyChars != null) {
			sp = firstSPMyChars;
			firstSPMyChars = sp.nextParser;
			sp.nextParser = null;
		}
		else
			sp = new StringParser(this);
		sp.setString(source);
		return sp;
	}
	
	public void release(NumberParser sp) {
		// Returns sp to the list matching ownsChars. A borrowed source is dropped so the pool does
		// not keep the caller's text reachable. sp must not be used after release.
		if (!(sp instanceof StringParser)) {
			return;
		}
		if (sp.ownsChars == false) {
			sp.source = null;
			sp.nextParser = firstSP;
			firstSP = (StringParser) sp;
		} else {
			sp.nextParser = firstSPMyChars;
			firstSPMyChars = (StringParser) sp;
		}
	}
	
	public StringParser getStringParser(char[] source, int begin, int end) {
		StringParser sp = getStringParser();
		sp.setSource(source, begin, end);
		return sp;
	}
	
	public StringParser getStringParser(NumberParser source) {
		StringParser sp = getStringParser();
		sp.copyFrom(source);
		return sp;
	}
	
	public StringParser getStringParser(NumberParser source, int begin, int end) {
		StringParser sp = getStringParser();
		sp.setSourceRange(source, begin, end);
		return sp;
	}
	
	public StringParser getStringParser(TextBuffer txBuf) {
		StringParser sp = getStringParser();
		sp.setSourceBuffer(txBuf);
		return sp;
	}
	
	
	
	//=============================================================================
	//                                        double <-> string conversion stuff
	//=============================================================================

    /**
     * Appends the default representation of the specified value to the
     * TextBuffer.
     */
	public void append(double val, TextBuffer buffer, CharWeight charWeight) {
		d2d.formatDefault(val, buffer, charWeight);
	}
	
	/**
	 * Appends the representation of the specified value to the buffer.
	 * @param val Value to convert.
	 * @param digits Number of digits to use.
	 * @param buffer Buffer to modify.
	 */
	public void append(double val, int digits, TextBuffer buffer, CharWeight charWeight) {
		d2d.formatTo(val, digits, buffer, charWeight);
	}
	
	/**
	 * Writes the default representation of the specified value to the buffer.
	 * @param val Value to convert.
	 * @param buffer Buffer to modify.
	 */
	public void init(double val, TextBuffer buffer, CharWeight charWeight) {
		buffer.clear();
		d2d.formatDefault(val, buffer, charWeight);
	}
	
	/**
	 * Writes the representation of the specified value to the buffer.
	 * @param val Value to convert.
	 * @param digits Number of digits to use.
	 * @param buffer Buffer to modify.
	 */
	public void init(double val, int digits, TextBuffer buffer, CharWeight charWeight) {
		buffer.clear();
		d2d.formatTo(val, digits, buffer, charWeight);
	}
	
	
	
	public void gc()  { 
		// Drops both free lists; later requests create new parsers.
		firstSPMyChars = null;
		firstSP = null;
	}
	
	// Returns the object of the named class kept by this group. If the
	// object does not exist in the table yet, a new object is instantiated
	// and stored.
	public Object getTLS(String name) {
		Class clazz = null;
		Object v = null;
		try {

		clazz = Class.forName(name);
			if (tls == null)
				tls = new Hashtable();
			
			if ((v = tls.get(clazz)) == null) {
				v = clazz.newInstance();
				tls.put(clazz, v);
			}
		} catch (Throwable e) { // throwable
			throw new Error(name);
		}
		return v;
	}

	public String getApplicationName() {
		// Loaded from resources on first use; setting null makes the next get reload it.
		if (m_strAppName == null) {
			RscBase rsc = Resources.getResources(this);
			m_strAppName = rsc.getResourceText(195);
		}
		return m_strAppName;
	}

	public void setApplicationName(String appName) {
		m_strAppName = appName;
	}

	public String getUserName() {
		if (m_strUserName == null) {
			m_strUserName = System.getProperty("user.name");
			// A missing user.name becomes an empty string, so it is cached and not read again.
			if (m_strUserName == null)
				m_strUserName = "";
		}
		return m_strUserName;
	}

	public void setUserName(String userName) {
		m_strUserName = userName;
	}

	private void checkLock() {
	}
	
	// Hidden program switches for F1Books/Groups

	public boolean isAllowDataRangeCopy() {
		return 	m_bAllowDataRangeCopy;
	}

	public boolean isAllowDataRangeUndo() {
		return 	m_bAllowDataRangeUndo;
	}


	/**
	 * Returns the group locked by the current thread if there is one.
	 * Otherwise returns null when needLock is set, else an unlocked group.
	 */
	public static Group findAvailable(boolean needLock){
		// Prefers a group locked by the current thread. Otherwise it returns the last unlocked
		// group met in the scan, or null when needLock is true.
		synchronized (m_classLock)
		{
			Group grp, tmp;
			grp = tmp = null;
			Thread thread = Thread.currentThread();
			// The head is reassigned with skipCleared's result before each scan.
			for(WeakNode node = longListFirst = WeakNode.skipCleared(longListFirst); node != null; node = node.next){
				tmp = (Group)node.get();
					if (tmp == null) continue;
					if (tmp.lockOwner == thread) return tmp;
					if (tmp.lockOwner == null) grp = tmp;
			}
			return needLock?null:grp;
		}
	}
}
