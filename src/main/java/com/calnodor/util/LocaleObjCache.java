/*
 * Stores locale objects in an array and finds them by linear search on object type, format locale
 * and UI locale, or on a subset of those keys.
 */
package com.calnodor.util;

/**
 * A simple cache of locale objects.
 */
public class LocaleObjCache {
	private LocaleObj m_localeObjs[];
	private int m_nLocaleObjs = 0;
	private int m_nGrowRate;

	public LocaleObjCache(int nGrowRate) {
		m_nGrowRate = nGrowRate;
		m_localeObjs = new LocaleObj[nGrowRate];
	}

	public LocaleObj get(int objType, int format, int ui) {
		int n = m_nLocaleObjs;
		// Scans newest first, so when duplicates exist the most recently added match is returned;
		// an empty cache returns null.
		while (n-- > 0) {
			LocaleObj localeObj = m_localeObjs[n];
			if (localeObj.m_nObjType == objType &&
				localeObj.m_lcidFormat == format &&
				localeObj.m_lcidUI == ui) {
				return localeObj;	// found it!
			}
		}
		return null;	// not found
	}
	
	public LocaleObj get(int format, int ui) {
		int n = m_nLocaleObjs;
		while (n-- > 0) {
			LocaleObj localeObj = m_localeObjs[n];
			if (localeObj.m_lcidFormat == format && localeObj.m_lcidUI == ui)
				return localeObj;	// found it!
		}
		return null;	// not found
	}

	public LocaleObj get(int ui) {
		int n = m_nLocaleObjs;
		while (n-- > 0) {
			LocaleObj localeObj = m_localeObjs[n];
			if (localeObj.m_lcidUI == ui)
				return localeObj;	// found it!
		}
		return null;	// not found
	}

	public void add(LocaleObj localeObj) {
		// Capacity starts at the given grow rate but each growth adds 16 slots; add does not check
		// for duplicates.
		if (m_nLocaleObjs == m_localeObjs.length) {
			LocaleObj[] tmp = new LocaleObj[m_nLocaleObjs + 16];
			int n = m_nLocaleObjs;
			while (n-- > 0)
				tmp[n] = m_localeObjs[n];
			m_localeObjs = tmp;
		}

		m_localeObjs[m_nLocaleObjs++] = localeObj;
	}
	
}
