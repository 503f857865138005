package com.f1j.swing.data;

import com.f1j.swing.tools.WindowBoundsStore;
import com.calnodor.util.F1Exception;
import com.calnodor.util.Obj;
import com.calnodor.util.RecentList;
import com.calnodor.util.StringList;

import java.awt.Rectangle;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Properties;

/**
 * Contains persistent settings for the data product.
 * 
 * @see WindowBoundsStore
 */
public class DataSettings extends WindowBoundsStore {

	/** Initialize a new instance of this class. */
	public DataSettings() {
		super();
		// resetDefaults runs after the field initializers, so its values are the ones a new
		// instance starts with.
		resetDefaults();
	}

	/** Reset property values to defaults. */
	private void resetDefaults() {
		try {
			// Holds at most 10 driver names until load applies the stored maximum.
			recentDrivers = new RecentList(10);
			recentDsn = null;
			recentType = null;
			recentEditorType = 0;
			recentEditorTab = 0;
			defaultDestination = null;
			currentProfile = null;
			option = 1;
			version = 1;
			warning = false;
			copyPrivileges = true;
			this.locale = null;
			this.showOdbcWarning = true;
			this.showRemoveBandsWarning = true;
		} catch (Exception e) { /* ignore parameter exceptions */
		}
		maxUrlCount = 10;
		recentUrls = new Hashtable();
		preferences = new StringList();
		// Duplicate entries are allowed in the extra settings list.
		preferences.setUnique(false);

		// Zero-size bounds until load or setQueryEditorBounds replaces them.
		queryEditorBounds = new Rectangle(0, 0, 0, 0);
	}

	/**
	 * A missing or non-numeric value gives defValue, e.g. "x" with default 10 gives 10. The value
	 * is not trimmed, so " 5" also gives the default.
	 */
	private static int getIntProperty(Properties props, String key,
			int defValue) {
		try {
			String val = props.getProperty(key);
			if (val == null || (val.length() < 0)) {
				return defValue;
			}
			return Integer.parseInt(val);
		} catch (Exception ex) {
			return defValue;
		}
	}

	/** Populates the settings from the specified stream. */
	public void load(InputStream in) throws F1Exception, IOException {
		try {
			Properties props = new Properties();
			props.load(in);

			// Set before loadRecentDrivers, so loading evicts down to the stored limit.
			recentDrivers.setMaxCount(getIntProperty(props,
					"f1j.datapipes.RecentDatabaseDriverMaxCount", 10));

			// Must be set before addRecentUrl creates per-driver lists, which take their size from
			// it.
			maxUrlCount = getIntProperty(props,
					"f1j.datapipes.RecentDatabaseURLMaxCount", 10);

			loadRecentDrivers(props
					.getProperty("f1j.datapipes.RecentDatabaseDrivers"));

			if (!recentDrivers.isEmpty()) {
				String[] driverNames = (String[]) (recentDrivers
						.copyToArray(new String[0]));
				for (int i = 0; i < driverNames.length; i++) {
					String driverName = driverNames[i];

					// Reads from the highest index down, e.g. .10 to .1 for a limit of 10, so the
					// entry saved as .1 is added last. Indexes above the limit are never read.
					for (int j = maxUrlCount; j > 0; j--) {
						String url = props
								.getProperty("f1j.datapipes.RecentDatabaseURL."
										+ driverName + "." + String.valueOf(j));
						if (url != null) {
							addRecentUrl(driverName, url);
						}
					}
				}
			}

			restoreBounds(
					props.getProperty("f1j.datapipes.QueryEditorBounds"),
					queryEditorBounds);

			recentDsn = getStringProperty(props, "f1j.datapipes.RecentDSN");
			recentType = getStringProperty(props, "f1j.datapipes.RecentType");
			recentEditorType = getIntProperty(props,
					"f1j.datapipes.RecentEditorType", 0);
			recentEditorTab = getIntProperty(props,
					"f1j.datapipes.RecentEditorTab", 0);

			defaultDestination = props.getProperty("f1j.deploy.DefaultDestination");
			if (defaultDestination!=null) {
				// An empty value becomes null and anything else is trimmed. toProperties writes "
				// " for an empty destination, so it comes back here as "" rather than null.
				defaultDestination=(defaultDestination.length()<1?null:defaultDestination.trim());
			}
			currentProfile = getStringProperty(props, "f1j.deploy.CurrentProfile");
			option = getIntProperty(props, "f1j.deploy.Option", 1);
			version = getIntProperty(props, "f1j.deploy.Version", 1);
			// Stored as 0 or 1; any nonzero number reads as true.
			warning = getIntProperty(props,	"f1j.deploy.Warning", 0) != 0;
			copyPrivileges = getIntProperty(props, "f1j.deploy.CopyPrivileges",	1) != 0;
			locale = getStringProperty(props, "f1j.deploy.Locale");

			this.showOdbcWarning = (getIntProperty(props,
					"f1j.rangewizard.ShowODBCWarning", 1) != 0);

			this.showRemoveBandsWarning = (getIntProperty(props,
					"f1j.reportrange.ShowRemoveBandsWarning", 1) != 0);
		} catch (IOException e) {
			resetDefaults();
			throw e;
		} catch (F1Exception e) {
			resetDefaults();
			throw e;
		} catch (NumberFormatException e) {
			resetDefaults();
			// A non-numeric value is reported as an F1Exception rather than a
			// NumberFormatException.
			throw new F1Exception((short) 1);
		}
	}

	/**
	 * Trims the value; a missing or all-blank value gives null.
	 */
	private final static String getStringProperty(Properties props, String key) {
		String result =	props.getProperty(key);
		if (result != null) {
			result = result.trim();
			if (result.length() < 1) {
				result = null;
			}
		}
		return result;
	}

	/** Saves the settings. */
	public void save2(OutputStream out) throws F1Exception, IOException {
		Properties props = toProperties();
		props.save(out, null);
	}

	public Properties toProperties() throws F1Exception {
		Properties props = new Properties();

		String[] drivers = (String[]) (recentDrivers.copyToArray(new String[0]));
		saveStrings(props, "f1j.datapipes.RecentDatabaseDrivers", drivers);
		// Writes the maximum count, not the number of drivers, so load restores the limit.
		props.put("f1j.datapipes.RecentDatabaseDriverMaxCount",
				String.valueOf(getRecentDriverCount()));
		props.put("f1j.datapipes.RecentDatabaseURLMaxCount", String
				.valueOf(maxUrlCount));
		if (drivers != null) {
			for (int i = 0; i < drivers.length; i++) {
				String driver = drivers[i];
				String[] urls = getRecentUrls(driver);
				if (urls != null) {
					// Numbered from 1, so urls[0] is saved as .1, the last one load adds back.
					for (int j = 0; j < urls.length; j++)
						props.put("f1j.datapipes.RecentDatabaseURL." + driver
								+ "." + String.valueOf(j + 1), urls[j]);
				}

			}
		}

		saveBounds(props, "f1j.datapipes.QueryEditorBounds", queryEditorBounds);

		// Null is written as "", which getStringProperty reads back as null.
		props.put("f1j.datapipes.RecentDSN", recentDsn == null ? "" : recentDsn);
		props.put("f1j.datapipes.RecentType", recentType == null ? ""
				: recentType);
		props.put("f1j.datapipes.RecentEditorType", String
				.valueOf(recentEditorType));
		props.put("f1j.datapipes.RecentEditorTab", String
				.valueOf(recentEditorTab));

		if (defaultDestination == null) {
			props.put("f1j.deploy.DefaultDestination", "");
		} else {
			// A single space keeps an empty destination distinct from null across a save and load.
			props.put("f1j.deploy.DefaultDestination",
					defaultDestination.length() < 1 ? " "
							: defaultDestination.trim());
		}
		props.put("f1j.deploy.CurrentProfile",
				currentProfile == null ? "" : currentProfile);
		props.put("f1j.deploy.Option", String.valueOf(option));
		props.put("f1j.deploy.Version", String.valueOf(version));
		props.put("f1j.deploy.Warning", warning ? "1" : "0");
		props.put("f1j.deploy.CopyPrivileges", copyPrivileges ? "1" : "0");
		props.put("f1j.deploy.Locale", locale == null ? "" : locale);

		props.put("f1j.rangewizard.ShowODBCWarning",
				(showOdbcWarning ? "1" : "0"));
		props.put("f1j.reportrange.ShowRemoveBandsWarning",
				(showRemoveBandsWarning ? "1" : "0"));
		return props;
	}

	/**
	 * Gets the bounding rectangle of the query editor.
	 * 
	 * @return The query editor bounds.
	 * @see #setQueryEditorBounds
	 */
	public Rectangle getQueryEditorBounds() {
		return queryEditorBounds;
	}

	/**
	 * Sets the bounding rectangle of the query editor.
	 * 
	 * @param bounds
	 *            The query editor bounds.
	 * @see #getQueryEditorBounds
	 */
	public void setQueryEditorBounds(Rectangle bounds) {
		queryEditorBounds = bounds;
	}

	/**
	 * @return The maximum number of recent database drivers kept in settings.
	 * @see #addRecentDriver
	 */
	public int getRecentDriverCount() {
		return recentDrivers.getMaxCount();
	}

	/**
	 * Adds a recent database driver.
	 * 
	 * @param driverName
	 *            The driver name.
	 * @exception F1Exception
	 *                Thrown if the driver cannot be added.
	 * @see #getRecentDriverCount
	 */
	public void addRecentDriver(String driverName) throws F1Exception {
		recentDrivers.addRecent(driverName);
		// Adding a driver can evict an older one; that driver's URLs are cleared with it.
		pruneRemovedDrivers();
	}

	/**
	 * Sets the recent data source name.
	 * 
	 * @param dsn
	 *            The data source name.
	 * @see #getRecentDsn
	 */
	public void setRecentDsn(String dsn) {
		this.recentDsn = dsn;
	}

	/**
	 * Gets the recent data source name.
	 * 
	 * @return The DSN.
	 * @see #setRecentDsn
	 */
	public String getRecentDsn() {
		return this.recentDsn;
	}

	/**
	 * Sets the recent type of query.
	 * 
	 * @param type
	 *            The query type.
	 * @see #getRecentType
	 */
	public void setRecentType(String type) {
		this.recentType = type;
	}

	/**
	 * Sets the recent editor type, clamped to the range 0 to 2.
	 * 
	 * @param value
	 *            The editor type.
	 * @see #getRecentEditorType
	 */
	public void setRecentEditorType(int value) {
		if (value < 0)
			value = 0;
		else if (value > 2)
			value = 2;
		this.recentEditorType = value;
	}

	/**
	 * Gets the recent editor type.
	 * 
	 * @return The editor type.
	 * @see #setRecentEditorType
	 */
	public int getRecentEditorType() {
		return this.recentEditorType;
	}

	/**
	 * Sets the active tab in the editor, clamped to the range 0 to 1.
	 * 
	 * @param value
	 *            The tab value.
	 * @see #getRecentEditorTab
	 */
	public void setRecentEditorTab(int value) {
		if (value < 0)
			value = 0;
		else if (value > 1)
			value = 1;
		this.recentEditorTab = value;
	}

	/**
	 * Gets the active tab in the editor.
	 * 
	 * @return The tab value.
	 * @see #setRecentEditorTab
	 */
	public int getRecentEditorTab() {
		return this.recentEditorTab;
	}

	/**
	 * @return The recent type of query.
	 * @see #setRecentType
	 */
	public String getRecentType() {
		return this.recentType;
	}

	/**
	 * Gets the recent database drivers stored in settings.
	 * 
	 * @return The driver names; or null if no drivers are stored.
	 */
	public String[] getRecentDrivers() {
		// Returns null rather than an empty array when no drivers are stored.
		String[] recent = null;
		if (!recentDrivers.isEmpty()) {
			recent = (String[]) recentDrivers.copyToArray(new String[0]);
		}
		return recent;
	}

	/**
	 * Adds a recent database connection string.
	 * 
	 * @param driverName
	 *            The name of the database driver.
	 * @exception F1Exception
	 *                Throws BAD_ARGUMENT if the driver name is unknown.
	 * @see #getRecentDriverCount
	 * @see #getRecentUrls
	 */
	public void addRecentUrl(String driverName, String url) throws F1Exception {
		// The driver must already be a recent driver, or a bad-argument F1Exception is thrown.
		if (!recentDrivers.includes(driverName)) {
			Obj.throwF1BadArgument();
		}
		RecentList storedUrls = (RecentList) recentUrls
				.get(driverName);
		if (storedUrls == null) {
			// The size comes from maxUrlCount when the list is created; a later change to
			// maxUrlCount does not resize existing lists.
			storedUrls = new RecentList(
					maxUrlCount);
			recentUrls.put(driverName, storedUrls);
		}
		storedUrls.addRecent(url);
	}

	/**
	 * Clears recent URLs (if any) for the specified driver.
	 * 
	 * @param driverName
	 *            The database driver name.
	 */
	public void clearRecentUrls(String driverName) {
		RecentList urlList = (RecentList) recentUrls.get(driverName);
		if (urlList != null) {
			urlList.clear();
		}
	}

	/**
	 * Gets the recent URLs (if any) stored for a database driver.
	 * 
	 * @param driverName
	 *            The database driver name.
	 * @return The array of saved URLs; or null if no URLs are stored.
	 */
	public String[] getRecentUrls(String driverName) throws F1Exception {
		if (!recentDrivers.includes(driverName)) {
			Obj.throwF1BadArgument();
		}
		String[] urls = null;
		RecentList urlList = (RecentList) recentUrls.get(driverName);
		if (urlList != null && !urlList.isEmpty()) {
			urls = (String[]) (urlList.copyToArray(new String[0]));
		}
		return urls;
	}

	/**
	 * Empties the URL lists of evicted drivers; their map entries stay in place.
	 */
	private void pruneRemovedDrivers() {
		if (recentDrivers.hasEvicted()) {
			Object[] removedDrivers = recentDrivers.getEvicted();
			for (int i = 0; i < removedDrivers.length; i++) {
				clearRecentUrls((String) removedDrivers[i]);
			}
		}
	}

	private void loadRecentDrivers(String input) throws F1Exception {
		if (input != null) {
			String[] drivers = splitValues(input);
			// Adds from the last name to the first, so the first stored name is added last.
			for (int i = drivers.length; i > 0;)
				addRecentDriver(drivers[--i]);
		}
	}

	/** Gets the default destination. */
	public String getDefaultDestination() {
		return defaultDestination;
	}

	/** Sets the default destination. */
	public void setDefaultDestination(String newDefaultDestination) {
		defaultDestination = newDefaultDestination;
	}

	/** Gets the current profile. */
	public String getCurrentProfile() {
		return currentProfile;
	}

	/** Sets the current profile. */
	public void setCurrentProfile(String newCurrentProfile) {
		currentProfile = newCurrentProfile;
	}

	/** Gets the option. */
	public int getOption() {
		return option;
	}

	/** Sets the option. */
	public void setOption(int newOption) {
		option = newOption;
	}

	/** Gets the version. */
	public int getVersion() {
		return version;
	}

	/** Sets the version. */
	public void setVersion(int newVersion) {
		version = newVersion;
	}

	/** Gets the warning. */
	public boolean isWarning() {
		return warning;
	}

	/** Sets the warning. */
	public void setWarning(boolean newWarning) {
		warning = newWarning;
	}

	/** Gets the copyPrivileges. */
	public boolean isCopyPrivileges() {
		return copyPrivileges;
	}

	/** Sets the copyPrivileges. */
	public void setCopyPrivileges(boolean newCopyPrivileges) {
		copyPrivileges = newCopyPrivileges;
	}

	public boolean isShowOdbcWarning() {
		return showOdbcWarning;
	}

	public void setShowOdbcWarning(boolean showOdbcWarning) {
		this.showOdbcWarning = showOdbcWarning;
	}

	public boolean isShowRemoveBandsWarning() {
		return showRemoveBandsWarning;
	}

	public void setShowRemoveBandsWarning(boolean showRemoveBandsWarning) {
		this.showRemoveBandsWarning = showRemoveBandsWarning;
	}

	/** The default deploy destination. */
	private String defaultDestination = null;

	/** The current deploy profile. */
	private String currentProfile = null;

	/** The deploy option. */
	private int option = 1;

	/** The deploy version. */
	private int version = 1;

	/** Whether the deploy warning is enabled. */
	private boolean warning = false;

	/** Whether privileges are copied on deploy. */
	private boolean copyPrivileges = false;

	private String locale = null;

	/** Stores the query editor bounds. */
	private Rectangle queryEditorBounds;

	/** The recent database drivers. */
	private RecentList recentDrivers;

	/** The recent data source name. */
	private String recentDsn;

	/** The recent query type. */
	private String recentType;

	/** The recent query editor type. */
	private int recentEditorType;

	/** The active tab in the editor. */
	private int recentEditorTab;

	/** The maximum number of recent URLs to be stored for each driver. */
	private int maxUrlCount;

	/** Recent URLs keyed by driver name. */
	private Hashtable recentUrls;

	private boolean showOdbcWarning = true;

	private boolean showRemoveBandsWarning = true;

	/** Extra settings list. */
	private StringList preferences;
}
