package com.f1j.ss.report;

import com.f1j.data.DataSourceCollection;
import com.f1j.data.plugin.F1PlugInException;
import com.f1j.data.query.DataQuery;
import com.f1j.data.query.DatabaseQuery;
import com.f1j.data.query.DatabaseQueryParameter;
import com.f1j.data.query.ReportParameterRef;
import com.f1j.data.source.Source;
import com.f1j.spreadsheet.BookImpl;
import com.f1j.spreadsheet.DefinedName;
import com.f1j.spreadsheet.Resources;
import com.calnodor.util.Cell;
import com.calnodor.util.DateTime;
import com.calnodor.util.F1Exception;
import com.calnodor.util.FormatBuffer;
import com.calnodor.util.Obj;
import com.calnodor.util.ObjectList;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

/**
 * The ReportParameters class manages parameters used in report generation.
 *   <p />It supports creating, finding, and deleting parameters of a Book.
 */
public class ReportParameters extends Obj implements ParameterFactory, ReportParameterCollection
{
    private ObjectList parameters;
	private BookImpl book;
	private boolean systemParamsLoaded = false;
	private boolean autoRefresh = true;
	private int nameCounter = 0;
	private String namePrefix = null;
	private boolean copied = false;
	private boolean runTimeSet = false;

    /**
     * String array of the names of all the system parameters
     */
    public static final String[] SYSTEM_PARAMETER_NAMES = {
        "AC_DRIVER_POLLING_INTERVAL",
        "AC_DRIVER_TIMEOUT",
        "AC_ENCYC_VOLUME_NAME",
        "AC_EXECUTABLE_FILE_PATH",
        "AC_EXECUTABLE_FILE_ROTP_PATH",
        "AC_EXECUTABLE_FILE_TYPE",
        "AC_EXECUTABLE_LOCAL_FILE_EXTENSION",
        "AC_EXECUTABLE_LOCAL_FILE_PATH",
        "AC_FACTORY_TIME",
        "AC_HOST_IP_ADDRESS",
        "AC_HOST_NAME",
        "AC_JDRV_PORT",
        "AC_KEEP_WORKSPACE_DIRECTORY",
        "AC_LAST_REPORT_RUN_TIME",
        "AC_OPEN_SERVER_LOCALEMAP_FILE_PATH",
        "AC_REPORT_HEADLINE",
        "AC_REPORT_OUTPUT_FILE_TYPE",
        "AC_REPORT_OUTPUT_LOCAL_FILE_EXTENSION",
        "AC_REPORT_OUTPUT_MODE",
        "AC_REPORT_OUTPUT_PATH",
        "AC_REPORT_OUTPUT_ROTP_PATH",
        "AC_REPORT_OUTPUT_VERSION_NAME",
        "AC_REQUEST_ID",
        "AC_REQUEST_LOCALE_CODE",
        "AC_REQUEST_LOCALE_ID",
        "AC_REQUEST_TYPE",
        "AC_SERVER_HOME",
        "AC_SERVER_VERSION",
        "AC_TRIGGER_TIME",
        "AC_USER",
        "AC_WORKSPACE_DIRECTORY"
    };

    /**
     * Type codes of all of the system parameters
     * (1 string, 2 integer, 4 date)
     */
    private static final int []SYSTEM_PARAMETER_TYPES = new int[]{
        2,
        2,
        1,
        1,
        1,
        1,
        1,
        1,
        2,
        1,
        1,
        2,
        1,
        4,
        1,
        1,
        1,
        1,
        1,
        1,
        1,
        1,
        1,
        1,
        1,
        1,
        1,
        1,
        2,
        1,
        1
    };

    /**
     * Default values of all of the system parameters
     */
    private static final String[] SYSTEM_PARAMETER_DEFAULTS = new String[]{
        "5",
        "-1",
        "",
        "",
        "",
        "vtf",
        "vtf",
        "C:/Program Files/ReportServer7/Server/encyc/file/10.dat",
        "-1091888601",
        "",
        "",
        "1569",
        "YES",
        "",
        "C:\\Program Files\\ReportServer7\\Server/etc/localemap.xml",
        "",
        "xls",
        "XLS",
        "VERSION",
        "",
        "",
        "",
        "5",
        "en_US",
        "en_US",
        "EXECUTE_JOB",
        "C:\\Program Files\\ReportServer7\\Server",
        "7",
        "-1091888601",
        "Administrator",
        "C:\\Program Files\\ReportServer7\\Server\\tmp\\Workspace_5_4b_fffefdfc_bedcb469_5bc"
    };


    /**
     * Creates a new ReportParameters object for the specified Book.
     * @param book  The Book to which the parameters are attached
     */
	public ReportParameters(BookImpl book)
    {
		super();
		this.book = book;
        this.parameters = new ObjectList();
    }

    public ReportParameters(ReportParameters other) throws F1Exception
    {
        this.book = other.book;
        // Marks this set as a copy, which stops resolveAll from rebuilding the list and makes
        // addParameter create ReportCell entries instead of BookParameter ones.
        this.copied = true;
        this.parameters = new ObjectList();
        ReportParameter []otherParameters = other.get();
        if (otherParameters != null)
        {
            for (int i = 0; i < otherParameters.length; i++)
            {
                ReportParameter between = otherParameters[i];
                // The final argument is false, so each copied parameter is re-added as a
                // ReportCell whatever its original class was.
                addParameter(between.getName(), between.getType(), between.getPreviewValue(),
                        between.isHidden(), between.isEnabled(), between.isStrippedInXLS(), false);
            }
        }
    }

    /**
     * Gets the next available parameter name, formed from a localized
     * prefix and a counter.
     *
     * @return The next available parameter name
     */
	public String nextParameterName()
    {
		if (namePrefix == null) {
			book.getLock();
			try {
				namePrefix = Resources.getResources(book.getGroup()).getString(59);
			}
			finally {
				book.releaseLock();
			}
		}
		// Counting starts after the last name handed out and skips names already in use, e.g. with
		// nameCounter 2 and the name for 3 taken, the result uses 4 and the counter becomes 4.
		int testCounter = nameCounter;
		String testName;
		do {
			testName = new StringBuffer(namePrefix).append(String.valueOf(++testCounter)).toString();
		} while (findParameter(testName) != null);
		nameCounter = testCounter;
		return testName;
	}

	/**
	 * Attempts to convert all unresolved parameters to their concrete
	 * ReportParameters.
	 * @throws F1Exception if this <code>ReportParameters</code> object
	 *          is invalid
	 */
	public void resolveAll() throws F1Exception
    {
        if (!copied)
        {
            ObjectList newList = new ObjectList();
            int n = parameters.getSize();
            for(int i = 0 ; i < n ; ++i)
            {
                ReportParameter rp = (ReportParameter) parameters.getObject(i);
                // BookParameter entries are resolved in place, other entries with a type of 0 or
                // more are wrapped in a new BookParameter, and the rest stay as ReportCell.
                if (rp instanceof BookParameter) {
                    ((BookParameter) rp).resolve();
                    newList.add((BookParameter) rp);
                }
                else if (rp.getType() >= 0) {
                    newList.add(new BookParameter(book, rp));
                }
                else {
                    newList.add((ReportCell) rp);
                }
            }
            // The list is replaced only after every entry has been handled, so an exception from
            // resolve leaves the old list unchanged.
            this.parameters = newList;
        }
	}

	public ReportParameter factory(String name, short type, String constraints) throws F1PlugInException
    {
		try {
			// Parameters created through the factory are added as cells and stripped, and
			// F1Exception is rethrown as F1PlugInException with the same error code.
			return addParameter(name, type, constraints, false, false, true, true);
		} catch (F1Exception e) {
			throw new F1PlugInException(e.getError());
		}
	}

	/**
	 * Creates a parameter with the given characteristics.
	 * @param name The name of the parameter.
	 * @param type The type of the parameter.
	 * @return The newly created ReportParameter
	 * @throws F1Exception if the name is invalid or already in use
	 */
	public ReportParameter addParameter(String name, short type, String constraints, boolean addRange, boolean resolve, boolean strip, boolean addCell) throws F1Exception
    {
		book.getLock();
		// A copied set never adds BookParameter entries, so every new parameter becomes a
		// ReportCell.
		if (copied) addCell = false;
		try {
			// The name is checked while the book lock is held; the duplicate check below runs
			// after the lock is released.
			if (!DefinedName.isValidName(book.getGroup(), name)) {
				// invalid name
				throw new F1Exception((short) 31, name);
			}
		} finally {
			book.releaseLock();
		}
		// A duplicate name throws error 57 before any parameter object is built.
		if (findParameter(name) != null) {
			throw new F1Exception((short) 57);
		}
        ReportParameter rpram = null;
        if (addCell && (type >= 0))
        {
            rpram = new BookParameter(this.book, name, type, constraints, addRange, resolve, strip);
            if (findParameter(name) == null) this.parameters.add((BookParameter) rpram);
        }
        else
        {
            rpram = new ReportCell(this.book, name, type, constraints, addRange, resolve, strip);
            if (findParameter(name) == null) this.parameters.add((ReportCell) rpram);
        }
		return rpram;
	}

	/**
     * Gets the specified parameter, adding the parameter to the
	 * Book if necessary.
	 *
	 * @param name
	 *            The name of the parameter.
	 * @param addRange
	 * @param resolve
	 * @throws F1Exception if this <code>ReportParameters</code> object 
	 *          is invalid
	 */
	public ReportParameter getOrAddParameter(String name, boolean addRange, boolean resolve) throws F1Exception
    {
		ReportParameter rpram = findParameter(name);
		if (rpram != null) return rpram;
        // The type is not given here, so a new parameter always becomes a BookParameter, even in a
        // copied set.
        rpram = new BookParameter(this.book, name, addRange, resolve);
        if (findParameter(name) == null)
            this.parameters.add((BookParameter) rpram);
        return rpram;
	}

	/**
     * Gets the number of parameters in the Book.
	 *
	 * @return The number of parameters.
	 */
	public int getParameterCount()
    {
		return parameters.getSize();
	}

	/**
     * Gets the parameter with the specified name.
	 *
     * @param name The name of the desired parameter
     * @return The parameter with the name specified or null if no parameter
     *     with the specified name exists
	 */
	public ReportParameter findParameter(String name)
    {
		// A null name matches nothing rather than being compared against each entry.
		if (name == null)
			return null;
		int n = parameters.getSize();
		for (int i = 0; i < n; ++i) {
            ReportParameter thisRP = (ReportParameter)parameters.getObject(i);
            if (name.equals(thisRP.getName())) {
                return thisRP;
            }
		}
		return null;
	}

	/**
     * Returns an array of the parameters in this collection.
	 *
	 * @return An array of the parameters in the collection, empty if there
	 *         are no parameters.
	 */
	public ReportParameter[] get()
    {
		int n = parameters.getSize();
		ReportParameter[] names = new ReportParameter[n];
		for (int i = 0; i < n; i++) {
            names[i] = (ReportParameter) parameters.getObject(i);
		}
		return names;
	}

	/**
     * Deletes the parameter with the specified name from the Book.
	 *
	 * @param name
	 *            The name of the parameter to delete.
	 */
	public void delete(String name)
    {
		int n = parameters.getSize();
		for (int i = 0; i < n; i++) {
            ReportParameter rp = (ReportParameter)parameters.getObject(i);
            // Only the first match is disposed and removed; a null name throws a
            // NullPointerException once the list has entries.
            if (name.equals(rp.getName()))
            {
                rp.dispose();
                parameters.remove(parameters.getObject(i));
                return;
            }
		}
	}

	/**
	 * Returns true if no parameters have been defined
	 *          
	 * @return This <code>ReportParameters</code> object is empty
	 */
	public boolean isEmpty()
    {
        return parameters.isEmpty();
	}
	
	/**
     * Returns true if the parameter named is a known system parameter
     * @param parameter The parameter to check
     * @return
     *      True if the parameter is a system parameter
	 */
	public boolean isSystemParameter(ReportParameter parameter)
    {
        // Matching is by exact, case-sensitive name against the fixed list.
        for (int i = 0; i < SYSTEM_PARAMETER_NAMES.length; i++)
        {
            if (SYSTEM_PARAMETER_NAMES[i].equals(parameter.getName()))
            {
                return true;
            }
        }
        return false;
    }

	/**
     * Indicates whether the parameter resolution should be performed
     * automatically. The default value is true.
     *
     * @return Whether or not parameter resolution is done automatically.
     */
	public boolean isAutoRefresh() {
		return autoRefresh;
	}

	/**
     * Manually allows for a refresh of all resolved parameters.  This method
	 * also turns off the auto-refresh mode.
	 * @throws F1Exception if this <code>ReportParameters</code> object 
	 *          is invalid
	 */
	public void refresh(DataSourceCollection sources) throws F1Exception
    {
		// Auto-refresh is switched off before resolving, and system parameters are added only on
		// the first refresh.
		autoRefresh = false;
		resolveAll();
		clearComputedValues();
		if (!systemParamsLoaded) {
			addSystemParameters();
		}
		sources.refreshParameters();
	}

	/**
	 * Resolves the parameters and has every query of the sources take their current values.
	 */
	public void bind(DataSourceCollection sources) throws F1Exception
	{
		resolveAll();
		clearComputedValues();
		sources.refreshParameters();
	}

	/**
	 * Removes the parameters that no query of the book uses; system parameters stay.
	 */
	public void purge()
	{
		ReportParameter[] all = get();
		for (int i = 0; all != null && i < all.length; i++)
		{
			if (!isSystemParameter(all[i]) && !isUsed(all[i].getName()))
				delete(all[i].getName());
		}
	}

	private boolean isUsed(String name)
	{
		Source[] sources = book.getDataSourceCollection().get();
		for (int i = 0; sources != null && i < sources.length; i++)
		{
			if (sources[i].getDataQueryCollection().isParameterUsed(name))
				return true;
		}
		return false;
	}

	/**
	 * Gives each parameter that has a defined name of the same name in the book that name's
	 * text as its value, then has the queries take the new values.
	 */
	public void setToDefinedNames(DataSourceCollection sources)
	{
		ReportParameter[] all = get();
		for (int i = 0; all != null && i < all.length; i++)
		{
			try
			{
				String text = book.getDefinedName(all[i].getName(), 0, 0);
				if (text != null && text.length() > 0)
					all[i].setValue(text);
			}
			catch (Exception e)
			{
				// names that do not exist or do not evaluate leave the parameter as it was
			}
		}
		sources.refreshParameters();
	}

	public ReportParameter add(String name, String value, boolean strip) throws F1Exception
	{
		ReportParameter p = findParameter(name);
		if (p == null)
			p = addParameter(name, (short) 1, value, false, false, strip, true);
		return p;
	}

	/**
	 * Adds a parameter for every named parameter that a query of the sources uses.
	 */
	public void addFromDataSources(DataSourceCollection dsc) throws F1Exception
	{
		Source[] sources = dsc.get();
		for (int i = 0; sources != null && i < sources.length; i++)
		{
			DataQuery[] queries = sources[i].getDataQueryCollection().get();
			for (int j = 0; queries != null && j < queries.length; j++)
			{
				if (!(queries[j] instanceof DatabaseQuery))
					continue;
				DatabaseQueryParameter[] params = ((DatabaseQuery) queries[j]).getParameterCollection().get();
				for (int k = 0; params != null && k < params.length; k++)
				{
					if (params[k] != null && params[k].isNamedParameter() && params[k].getName() != null)
						getOrAddParameter(params[k].getName(), false, false);
				}
			}
		}
	}

	/**
	 * Removes every parameter and starts the name counter again.
	 */
	public void reset()
	{
		parameters = new ObjectList();
		systemParamsLoaded = false;
		nameCounter = 0;
	}

	public void setParameter(String name, String value, boolean add)
	{
		try
		{
			ReportParameter p = add ? getOrAddParameter(name, false, false) : findParameter(name);
			if (p != null)
			{
				ReportParameterRef.validateValue(book.getGroup(), p.getType(), value);
				p.setValue(value);
			}
		}
		catch (F1Exception e)
		{
			// a value the parameter's type rejects leaves the old one
		}
	}

	/**
	 * Removes parameter computed values set during unresolved parameter
	 * resolution
	 * @throws F1Exception if this <code>ReportParameters</code> object 
	 *          is invalid
	 */
	public void clearComputedValues() throws F1Exception {
        // Every entry stays in the list; only BookParameter entries hold a computed value.
        int n = parameters.getSize();
        for(int i = 0 ; i < n ; ++i)
        {
            ReportParameter rp = (ReportParameter) parameters.getObject(i);
            if (rp instanceof BookParameter)
                ((BookParameter)rp).clearComputedValue();
        }
	}

	/**
	 * Sets AC_LAST_REPORT_RUN_TIME to the current time
	 */
	public void applyRunTime() {
		if (systemParamsLoaded) {
			// Index 13 of SYSTEM_PARAMETER_NAMES is AC_LAST_REPORT_RUN_TIME.
			ReportParameter runtimeParam = findParameter(SYSTEM_PARAMETER_NAMES[13]);
			try {
				// The time is written only when the value is blank, or when an earlier call
				// already wrote it, so a value the user gave is left alone.
				if (runtimeParam != null && (runTimeSet || runtimeParam.getValue() == null || runtimeParam.getValue().trim().length() < 1)) {
					runTimeSet = true;
                    Cell c = new Cell();
					c.setNumber(DateTime.getCurrentExcelTime());
                    FormatBuffer fb = new FormatBuffer();
					// The current time is formatted with the book's number format 22; any failure
					// is ignored and the value stays as it was.
					book.getValueFormat(22).formatValue(book.getGroup(), c, fb);
					runtimeParam.setValue(fb.toString());
				}
            } catch (Throwable t)
            {
			}
		}
	}
	
	/**
	 * Clears AC_LAST_REPORT_RUN_TIME
	 */
	public void clearRunTime() {
		// The value is cleared only if applyRunTime set it, so a user-supplied run time is kept.
		if (systemParamsLoaded && runTimeSet) {
			ReportParameter runtimeParam = findParameter(SYSTEM_PARAMETER_NAMES[13]);
			try {
				if (runtimeParam != null) {
					runtimeParam.setValue("");
				}
			} catch (Throwable t) {
			}
			runTimeSet = false;
		}
	}

	public void addSystemParameters() throws F1Exception
    {
        for (int i = 0; i < SYSTEM_PARAMETER_NAMES.length; i++)
        {
            if (findParameter(SYSTEM_PARAMETER_NAMES[i]) == null)
            {
                // Existing parameters with system names keep their own type and value; only
                // missing ones get the built-in defaults.
                addParameter(SYSTEM_PARAMETER_NAMES[i], (short) SYSTEM_PARAMETER_TYPES[i],
                        SYSTEM_PARAMETER_DEFAULTS[i], false, false, true, true);
            }
        }
        // Defaults from the user's properties file are applied after the built-in ones, so they
        // take precedence.
        loadSystemParameterDefaults();
		systemParamsLoaded = true;
	}

    /**
     * Reads user.home/.f1j/ReportParams.properties and returns null if it is absent or cannot be
     * read.
     */
    private Properties loadPropertiesFile()
    {
        try
        {
            String userHomeDirectory = System.getProperty("user.home");
            if (userHomeDirectory == null) return null;
            String paramDefinitionFilePath = userHomeDirectory + File.separator + ".f1j" + File.separator
                    + "ReportParams.properties";
            File f = new File(paramDefinitionFilePath);
            if (!f.exists()) return null;
            Properties result =  new Properties();
            result.load(new FileInputStream(paramDefinitionFilePath));
            return result;
        } catch (Throwable t)
        {
        }
        return null;
    }

    private static int parseParameterType(String s)
    {
        // A null or unknown type name maps to string (1); nothing here maps to boolean (7).
        if (s == null || s.equalsIgnoreCase("string"))
        {
            return 1;
        }
        else if (s.equalsIgnoreCase("integer") || s.equalsIgnoreCase("int"))
        {
            return 2;
        }
        else if (s.equalsIgnoreCase("double"))
        {
            return 3;
        }
        else if (s.equalsIgnoreCase("date"))
        {
            return 4;
        }
        else if (s.equalsIgnoreCase("currency"))
        {
            return 5;
        }
        else if (s.equalsIgnoreCase("formula"))
        {
            return 6;
        }
        else
        {
            return 1;
        }
    }

    private void loadSystemParameterDefaults() throws F1Exception
    {
        final String paramProperyPrefix = "system.parameter";
        Properties props = loadPropertiesFile();
        if (props == null) return;
        // The keys are read in order from system.parameter0 upward, and the loop stops at the
        // first missing or empty name, so a gap in the numbering hides every later entry.
        for (int i = 0;; ++i)
        {
            String propertyKeyRoot = paramProperyPrefix + i + ".";
            String paramNameKey = propertyKeyRoot + "name";
            String name = props.getProperty(paramNameKey, null);
            if (name == null || name.length() <= 0) break;
            String paramDefaultKey = propertyKeyRoot + "default";
            String defaultValue = props.getProperty(paramDefaultKey, "");
            String paramTypeKey = propertyKeyRoot + "type";
            String type = props.getProperty(paramTypeKey, "string");
            short typeValue = (short)parseParameterType(type);
            ReportParameter rp = findParameter(name);
            // An entry whose name matches no existing parameter is skipped without creating one.
            if (rp != null)
            {
                rp.setValue(defaultValue);
                rp.setType(typeValue);
            }
        }
    }
}
