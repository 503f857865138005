package com.f1j.swing.data;

import com.calnodor.util.F1Exception;

/**
 * The data manager's preferences, read and written through the shared settings: which queries
 * the query chooser offers, and the recent database drivers and their database URLs.
 */
class DataManagerPrefs {
	private final DataSettings settings;

	/**
	 * Holds no state of its own; every call reads or writes the shared settings.
	 */
	DataManagerPrefs(DataSettings settings) {
		this.settings = settings;
	}

	/** 0 the default query, 1 all queries, 2 a named query. */
	int getQueryChoice() {
		return settings.getOption();
	}

	void setQueryChoice(int choice) {
		settings.setOption(choice);
	}

	/** The recent drivers, most recent first; null if none. */
	String[] getDrivers() {
		return settings.getRecentDrivers();
	}

	/**
	 * URLs are kept per driver name. An F1Exception from the settings reaches the caller.
	 */
	String[] getDatabases(String driverName) throws F1Exception {
		return settings.getRecentUrls(driverName);
	}

	void addDriver(String driverName) throws F1Exception {
		settings.addRecentDriver(driverName);
	}

	void addDatabase(String driverName, String url) throws F1Exception {
		settings.addRecentUrl(driverName, url);
	}
}
