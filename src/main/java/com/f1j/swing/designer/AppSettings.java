package com.f1j.swing.designer;

import com.f1j.mvc.View;
import com.f1j.swing.tools.WindowBoundsStore;
import com.calnodor.util.F1Exception;
import com.calnodor.util.Locale;
import com.calnodor.util.Obj;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.Properties;

import javax.swing.UIManager;

/**
 * AppSettings stores user specific information related to the SSDes.
 *
 *
 */
public class AppSettings extends WindowBoundsStore
{

    /**
     * Default is 3, set in setDefaults.
     */
    private int undoLimit;
    private int language;
    private int recentFileMaxCount;
    private String defaultLookAndFeel;
    private String defaultFileLocation;
    /**
     * Most recent first. Starts empty, and prependRecentFile and setRecentFileMaxCount keep its
     * length at or below recentFileMaxCount.
     */
    private String[] recentFiles;
    private boolean childMax,
            toolbarStandard,
            toolbarFormat,
            toolbarDrawing;

    //Begin Report specific
    private boolean toolbarReport;
    private boolean utf8,
            bigEndian,
            createVtf;
    private int vtfParameterVersion;
    private java.awt.Rectangle helpBounds,
            designerBounds;
    private int refreshAllMode;
    private boolean validateXml;
    private boolean displayMessagesOnError;
    private Rectangle messagesBounds;
    private boolean logDataRangeXml;
    private boolean logDataRangeXmlOnErrorOnly;
    private String xmlLogPath;
    private String browser;
    private String helpFilePath;
    private String callbackDir;
    private String callbackClass;
    private boolean showFlatHeaders;
    private boolean cacheQuery;
    private String userHome;
    private String settingsDir;
    private boolean deferDataQueries;
    private int dataManagerState;
    //End Report specific

    /**
     * Constructor for AppSettings
     *
     * @param createDir whether to set up the settings directory
     */
    AppSettings(boolean createDir)
    {
        // Without createDir, userHome and settingsDir stay null, so isSettingsAvailable is false.
        // Then load and save do nothing and the folder fallbacks in setFileLocation and
        // setXmlLogDir are skipped.
        if (createDir)
        {
            try
            {
                //All user specific settings will be relative to the SSDes
                //home directory in ${user.home}\.f1j
                userHome = System.getProperty("user.home");
                settingsDir =
                        userHome
                        + System.getProperty("file.separator")
                        + ".f1j";

                //Create directory if necessary
                File dir = new File(settingsDir);
                // The result is ignored; save creates the folder again if it is still missing.
                dir.mkdir();
            }
            catch (Throwable t)
            {
                //ignore folder creation errors
            }
        }
        // Runs after the folder fields are set, because the location fallbacks only apply when
        // isSettingsAvailable is true.
        setDefaults();
    }

    /**
     * Loads the persistant settings stored in "<USER_HOME>\.f1j\f1j.properties"
     */
    void load()
    {

        // Stays null unless a file was opened, so the finally block knows whether to close.
        FileInputStream fis = null;

        try
        {
            // With no settings folder, every field keeps its setDefaults value.
            if (isSettingsAvailable())
            {
                boolean legacyProps = false;
                try
                {
                    // The legacy "properties" file is only read when f1j.properties is missing. If
                    // both are missing, the exception reaches the outer catch and the defaults
                    // stay.
                    fis = new FileInputStream(new File(settingsDir, "f1j.properties"));
                }
                catch (FileNotFoundException fnf)
                {
                    // retry with legacy properties file name
                    legacyProps = true;
                    fis = new FileInputStream(new File(settingsDir, "properties"));
                }

                // In this branch, the first key that is missing or malformed throws to the outer
                // catch. Fields read before it keep their loaded values; later ones keep their
                // defaults.
                if (legacyProps)
                {
                    // Only what a single read returns, up to 8192 bytes, is parsed. It is decoded
                    // with the platform charset.
                    byte[] props = new byte[8192];
                    fis.read(props);
                    String strProps = new String(props);

                    //Chart specific settings
                    undoLimit = readInt("UndoLimit", strProps);
                    childMax = readBoolean("ChildMax", strProps);
                    toolbarStandard = readBoolean("ToolbarStandard", strProps);
                    toolbarFormat = readBoolean("ToolbarFormat", strProps);
                    toolbarDrawing = readBoolean("ToolbarDrawing", strProps);
                    defaultLookAndFeel = readString("DefaultLookAndFeel", strProps);
                    // readBounds changes the existing Rectangle in place and clamps it to the
                    // screen.
                    readBounds("DesignerBounds", strProps, designerBounds);
                    readBounds("HelpBounds", strProps, helpBounds);
                    // These are static flags on View, so they apply to every view, not to this
                    // settings object.
                    com.f1j.mvc.View.m_bShowChartTips = readBoolean("ShowTips", strProps);
                    com.f1j.mvc.View.m_bShowWizard = readBoolean("ShowWizard", strProps);
                    language = readInt("Language", strProps);
                    // Must be read before the list below, because prependRecentFile caps the list
                    // by this count.
                    recentFileMaxCount = readInt("RecentFileMaxCount", strProps);
                    // Goes through prependRecentFile, so saved files that no longer exist are
                    // dropped.
                    loadRecentFiles(strProps);
                    // A saved folder that no longer exists is replaced by the user home folder.
                    setFileLocation(readString("DefaultFileLocation", strProps));

                    //Report specific settings
                    utf8 = readBoolean("UTF8", strProps);
                    bigEndian = readBoolean("BigEndian", strProps);
                }
                else
                {
                    // A missing integer key makes parseInt throw, which ends the load. Fields read
                    // before it keep their loaded values and later ones keep defaults. A missing
                    // boolean key reads as false unless a default string is given.
                    Properties props = new Properties();
                    props.load(fis);

                    //Chart specific settings
                    undoLimit = Integer.parseInt(props.getProperty("UndoLimit"));
                    childMax = Boolean.valueOf(props.getProperty("ChildMax")).booleanValue();
                    toolbarStandard = Boolean.valueOf(props.getProperty("ToolbarStandard")).booleanValue();
                    toolbarFormat = Boolean.valueOf(props.getProperty("ToolbarFormat")).booleanValue();
                    toolbarDrawing = Boolean.valueOf(props.getProperty("ToolbarDrawing")).booleanValue();
                    defaultLookAndFeel = props.getProperty("DefaultLookAndFeel");
                    restoreBounds(props.getProperty("DesignerBounds"), designerBounds);
                    restoreBounds(props.getProperty("HelpBounds"), helpBounds);
                    View.m_bShowChartTips = Boolean.valueOf(props.getProperty("ShowTips")).booleanValue();
                    View.m_bShowWizard = Boolean.valueOf(props.getProperty("ShowWizard")).booleanValue();
                    language = Integer.parseInt(props.getProperty("Language"));
                    recentFileMaxCount = Integer.parseInt(props.getProperty("RecentFileMaxCount"));
                    // Read after RecentFileMaxCount for the same capping reason as in the legacy
                    // branch.
                    loadRecentFileList(props.getProperty("RecentFiles"));
                    setFileLocation(props.getProperty("DefaultFileLocation"));

                    //Report specific settings
                    utf8 = Boolean.valueOf(props.getProperty("UTF8")).booleanValue();
                    bigEndian = Boolean.valueOf(props.getProperty("BigEndian"));
                    refreshAllMode = Integer.valueOf(props.getProperty("RefreshAllMode"));
                    validateXml = Boolean.valueOf(props.getProperty("ValidateXML")).booleanValue();
                    displayMessagesOnError = Boolean.valueOf(props.getProperty("DisplayMessagesOnError")).booleanValue();
                    // Keeps the 0,0,0,0 default when nothing was saved, which WindowListDialog
                    // treats as "center on the owner".
                    restoreBounds(props.getProperty("MessagesBounds"), messagesBounds);
                    logDataRangeXml = Boolean.valueOf(props.getProperty("LogDataRangeXML")).booleanValue();
                    logDataRangeXmlOnErrorOnly = Boolean.valueOf(props.getProperty("LogDataRangeXMLOnErrorOnly")).booleanValue();
                    // A missing folder is replaced by xml_logs under the user home.
                    setXmlLogDir(props.getProperty("XMLLogPath"));
                    browser =  props.getProperty("Browser");
                    helpFilePath = props.getProperty("HelpFilePath");
                    callbackDir = props.getProperty("CallbackDir");
                    callbackClass = props.getProperty("CallbackClass");
                    //Report toolbar is shown when the setting is missing
                    toolbarReport = Boolean.valueOf(props.getProperty("ToolbarReport", "true")).booleanValue();
                    createVtf = Boolean.valueOf(props.getProperty("CreateVTF")).booleanValue();
                    // If this key is missing, the throw skips the last two keys. They then keep
                    // their defaults, which are also true.
                    vtfParameterVersion = Integer.parseInt(props.getProperty("VTFParameterVersion"));
                    // Like ToolbarReport, a missing key means true for this key and the next.
                    showFlatHeaders = Boolean.valueOf(props.getProperty("ShowFlatHeaders", "true")).booleanValue();
                    cacheQuery = Boolean.valueOf(props.getProperty("CacheQuery", "true")).booleanValue();
                }
            }
        }
        catch (Throwable e)
        {
            // no settings found
            //defaults should be used
        }
        finally
        {
            // Close errors are ignored, so they cannot undo a load that succeeded.
            try
            {
                if (fis != null)
                {
                    fis.close();
                }
            }
            catch (Throwable ig)
            {
            }
        }
    }

    /** For performing the "put" operation.
     * Exceptions are traced, not thrown.
     */
    private static final void putString(Properties props, String key, String value)
    {
        // Errors are traced and the key is simply left out. A null field is written as empty text
        // and reads back as empty, not null.
        try
        {
            //Properties does not accept null values
            props.put(key, (value == null) ? "" : value);
        }
        catch (Exception e)
        {
            Obj.actrace("Preferences.put(" + key + ") got exception e=" + e);
        }
    }

    /** For performing the "put" operation.
     * Exceptions are traced, not thrown.
     */
    private static final void putInt(Properties props, String key, int value)
    {
        try
        {
            // Every put helper ends in putString, so values are stored as text.
            putString(props, key, String.valueOf(value));
        }
        catch (Exception e)
        {
            Obj.actrace("Preferences.put(" + key + ") got exception e=" + e);
        }
    }

    /** For performing the "put" operation.
     * Exceptions are traced, not thrown.
     */
    private static final void putBoolean(Properties props, String key, boolean value)
    {
        try
        {
            putString(props, key, String.valueOf(value));
        }
        catch (Exception e)
        {
            Obj.actrace("Preferences.put(" + key + ") got exception e=" + e);
        }
    }

    /**
     * Stores the persistant settings into "<USER_HOME>\.f1j\f1j.properties"
     */
    void save()
    {

        FileOutputStream fos = null;

        try
        {
            // Without a settings folder nothing is written, and the fields stay in memory only.
            if (isSettingsAvailable())
            {
                Properties props = new Properties();

                //Chart specific settings
                putInt(props, "UndoLimit", undoLimit);
                putBoolean(props, "ChildMax", childMax);
                putBoolean(props, "ToolbarStandard", toolbarStandard);
                putBoolean(props, "ToolbarFormat", toolbarFormat);
                putBoolean(props, "ToolbarDrawing", toolbarDrawing);
                putString(props, "LookAndFeel", UIManager.getLookAndFeel().getClass().getName());
                // Writes the look and feel active at save time, not the defaultLookAndFeel field.
                // That is the value load restores.
                putString(props, "DefaultLookAndFeel", UIManager.getLookAndFeel().getClass().getName());
                saveBounds(props, "DesignerBounds", designerBounds);
                saveBounds(props, "HelpBounds", helpBounds);
                putBoolean(props, "ShowTips", com.f1j.mvc.View.m_bShowChartTips);
                putBoolean(props, "ShowWizard", com.f1j.mvc.View.m_bShowWizard);
                putInt(props, "Language", language);
                putInt(props, "RecentFileMaxCount", recentFileMaxCount);
                saveStrings(props, "RecentFiles", recentFiles);
                putString(props, "DefaultFileLocation", defaultFileLocation);

                //Report specific settings
                putBoolean(props, "UTF8", utf8);
                putBoolean(props, "BigEndian", bigEndian);
                putInt(props, "RefreshAllMode", refreshAllMode);
                putBoolean(props, "ValidateXML", validateXml);
                putBoolean(props, "DisplayMessagesOnError", displayMessagesOnError);
                saveBounds(props, "MessagesBounds", messagesBounds);
                putBoolean(props, "LogDataRangeXML", logDataRangeXml);
                putBoolean(props, "LogDataRangeXMLOnErrorOnly", logDataRangeXmlOnErrorOnly);
                putString(props, "XMLLogPath", xmlLogPath);
                putString(props, "Browser", browser);
                putString(props, "HelpFilePath", helpFilePath);
                putString(props, "CallbackDir", callbackDir);
                putString(props, "CallbackClass", callbackClass);
                putBoolean(props, "ToolbarReport", toolbarReport);
                putBoolean(props, "CreateVTF", createVtf);
                putInt(props, "VTFParameterVersion", vtfParameterVersion);
                putBoolean(props, "ShowFlatHeaders", showFlatHeaders);
                putBoolean(props, "CacheQuery", cacheQuery);

                // Creates the folder again in case the constructor's mkdir failed or the folder
                // was removed since.
                File dir = new File(settingsDir);
                if (!dir.exists())
                {
                    dir.mkdir();
                }
                // always store properties to "f1j.properties"
                fos = new FileOutputStream(new File(settingsDir, "f1j.properties"));
                // Only f1j.properties is ever written. After one save, later loads always take the
                // Properties branch, not the legacy one.
                props.save(fos, null);
            }
        }
        catch (Throwable e)
        {
        }
        finally
        {
            try
            {
                if (fos != null)
                {
                    fos.close();
                }
            }
            catch (Throwable ig)
            {
            }
        }
    }

    /**
     * Sets the undo limit
     */
    void setUndoLimit(int undoLimit)
    {
        this.undoLimit = undoLimit;
    }

    // The names below are the ones the Designer and its windows use for the settings above.

    /** Whether the data queries of an opened book wait until the user starts them. */
    boolean isDeferDataQueries()
    {
        return deferDataQueries;
    }

    /** The data manager window's state, kept between its uses in this session. */
    int getDataManagerState()
    {
        return dataManagerState;
    }

    void setDataManagerState(int state)
    {
        dataManagerState = state;
    }

    int getLocaleId()
    {
        return getLanguage();
    }

    Rectangle getBounds()
    {
        return getDesignerBounds();
    }

    String getCurrentDir()
    {
        return getDefaultFileLocation();
    }

    void setCurrentDir(String dir)
    {
        setDefaultFileLocation(dir);
    }

    String getDataPath()
    {
        return getDefaultFileLocation();
    }

    void addRecentFile(String file, boolean add)
    {
        updateRecentFile(file, add);
    }

    boolean isMaximized()
    {
        return isChildMax();
    }

    void setMaximized(boolean max)
    {
        setChildMax(max);
    }

    boolean isWestToolBarVisible()
    {
        return isToolbarDrawing();
    }

    void setWestToolBarVisible(boolean show)
    {
        setToolbarDrawing(show);
    }

    boolean isSouthToolBarVisible()
    {
        return isToolbarFormat();
    }

    void setSouthToolBarVisible(boolean show)
    {
        setToolbarFormat(show);
    }

    boolean isBottomToolBarVisible()
    {
        return toolbarReport;
    }

    void setBottomToolBarVisible(boolean show)
    {
        toolbarReport = show;
    }

    boolean isUtf8Text()
    {
        return isUtf8();
    }

    boolean isUtf16BigEndian()
    {
        return isBigEndian();
    }

    boolean isSaveBigEndian()
    {
        return isBigEndian();
    }

    boolean isWriteVtf()
    {
        return isCreateVtf();
    }

    int getVtfVersion()
    {
        return getVtfParameterVersion();
    }

    boolean isShowMessages()
    {
        return isDisplayMessagesOnError();
    }

    void setShowMessages(boolean show)
    {
        setDisplayMessagesOnError(show);
    }

    boolean isCacheData()
    {
        return isCacheQuery();
    }

    String getHelpApplication()
    {
        return getBrowser();
    }

    void setHelpApplication(String application)
    {
        setBrowser(application);
    }

    String getHelpDocument()
    {
        return getHelpFilePath();
    }

    void setHelpDocument(String document)
    {
        setHelpFilePath(document);
    }

    /**
     * Returns the undo limit
     */
    int getUndoLimit()
    {
        return undoLimit;
    }

    /**
     * Returns the default look & feel
     */
    String getLookAndFeel()
    {
        // Null when a loaded file had no DefaultLookAndFeel. In that case the platform look is
        // used.
        if (defaultLookAndFeel == null)
        {
            return UIManager.getSystemLookAndFeelClassName();
        }
        return defaultLookAndFeel;
    }

    /**
     * Returns the current language
     */
    int getLanguage()
    {
        return language;
    }

    /**
     * Sets the current language
     */
    void setLanguage(int newLanguage)
    {
        language = newLanguage;
    }

    /**
     * Gets the default file location
     */
    String getDefaultFileLocation()
    {
        return defaultFileLocation;
    }

    /**
     * Sets the default file location
     */
    void setDefaultFileLocation(String dir)
    {
        defaultFileLocation = dir;
    }

    /**
     * Specifies whether to create v-vtf files or not.
     */
    public void setCreateVtf(boolean createVtf)
    {
        this.createVtf = createVtf;
    }

    /**
     * Reports whether to create v-vtf files
     */
    public boolean isCreateVtf()
    {
        return this.createVtf;
    }

    /**
     * Sets the vtf parameter version to report in the V-VTF file.
     */
    public void setVtfParameterVersion(int vtfVersion)
    {
        vtfParameterVersion = vtfVersion;
    }

    /**
     * Returns the vtf parameter version to report in the V-VTF file.
     */
    public int getVtfParameterVersion()
    {
        return vtfParameterVersion;
    }

    /**
     * Returns whether or not to maximize the view windows
     */
    boolean isChildMax()
    {
        return childMax;
    }

    /**
     * Sets whether or not to maximize the view windows
     */
    void setChildMax(boolean max)
    {
        childMax = max;
    }

    /**
     * Returns whether or not to show the standard toolbar
     */
    boolean isToolbarStandard()
    {
        return toolbarStandard;
    }

    /**
     * Sets whether or not to show the standard toolbar
     */
    void setToolbarStandard(boolean show)
    {
        toolbarStandard = show;
    }

    /**
     * Returns whether or not to show the format toolbar
     */
    boolean isToolbarFormat()
    {
        return toolbarFormat;
    }

    /**
     * Sets whether or not to show the format toolbar
     */
    void setToolbarFormat(boolean show)
    {
        toolbarFormat = show;
    }

    /**
     * Returns whether or not to show the drawing toolbar
     */
    boolean isToolbarDrawing()
    {
        return toolbarDrawing;
    }

    /**
     * Sets whether or not to show the drawing toolbar
     */
    void setToolbarDrawing(boolean show)
    {
        toolbarDrawing = show;
    }

    boolean isUtf8()
    {
        return utf8;
    }

    void setUtf8(boolean utf8)
    {
        this.utf8 = utf8;
    }

    boolean isBigEndian()
    {
        return bigEndian;
    }

    void setBigEndian(boolean bigEndian)
    {
        this.bigEndian = bigEndian;
    }

    /**
     * Gets the bounds of the designer relative to the the main screen
     */
    java.awt.Rectangle getDesignerBounds()
    {
        return designerBounds;
    }

    /**
     * Returns the recent file max count
     */
    int getRecentFileMaxCount()
    {
        return recentFileMaxCount;
    }

    /**
     * Returns the number of recent files
     */
    int getRecentFileCount()
    {
        return recentFiles.length;
    }

    /**
     * Gets the array of recent files
     */
    String[] getRecentFiles()
    {
        // Returns a copy, so callers cannot change the stored list.
        String[] ret = new String[recentFiles.length];
        for (int i = 0; i < ret.length; ++i)
        {
            ret[i] = recentFiles[i];
        }
        return ret;
    }

    /**
     * Sets the recent file max count, which cannot exceed 9
     */
    void setRecentFileMaxCount(int maxCount) throws F1Exception
    {
        // Only 0 to 9 are accepted. 0 turns the list off, because prependRecentFile then adds
        // nothing.
        if (maxCount < 0 || maxCount > 9)
        {
            Obj.throwF1BadArgument();
        }

        // Only shrinking trims the list, keeping the newest entries. For example, going from 4 to
        // 2 with files [a,b,c,d] keeps [a,b]. Growing leaves the list as it is.
        if (maxCount < recentFileMaxCount)
        {
            String[] rf = new String[Math.min(maxCount, recentFiles.length)];
            System.arraycopy(recentFiles, 0, rf, 0, rf.length);
            recentFiles = rf;
        }

        recentFileMaxCount = maxCount;
    }

    /**
     * Updates the recent file list by adding the file to the top of the list,
     * or removing the file depending on the value of add. In the case that add
     * is true and the file exists on disk, the file is put at the top of the list;
     * otherwise the file is removed.
     */
    void updateRecentFile(String file, boolean add)
    {
        File f = new File(file);
        // Matching ignores case, so paths that differ only in case count as one entry.
        int index = indexOfRecentFile(file);
        boolean exists = (index != -1);

        // A file is only added if it exists on disk. When add is false, or the file is gone, the
        // entry is removed.
        if (add && f.exists())
        {
            if (!exists)
            {
                prependRecentFile(file);
            }
            else
            {
                // Removing first moves the entry to the front without a duplicate. It also keeps a
                // full list from dropping its oldest entry unnecessarily.
                removeRecentFile(file);
                prependRecentFile(file);
            }
        }
        else if (exists)
        {
            removeRecentFile(file);
        }
    }

    int getRefreshAllMode()
    {
        return this.refreshAllMode;
    }

    void setRefreshAllMode(int mode)
    {
        this.refreshAllMode = mode;
    }

    boolean isValidateXml()
    {
        return validateXml;
    }

    void setValidateXml(boolean validate)
    {
        this.validateXml = validate;
    }

    boolean isDisplayMessagesOnError()
    {
        return this.displayMessagesOnError;
    }

    void setDisplayMessagesOnError(boolean display)
    {
        this.displayMessagesOnError = display;
    }

    void setBrowser(String browser)
    {
        this.browser = browser;
    }

    String getBrowser()
    {
        return this.browser;
    }

    void setHelpFilePath(String path)
    {
        helpFilePath = path;
    }

    String getHelpFilePath()
    {
        return this.helpFilePath;
    }

    Rectangle getMessagesBounds()
    {
        return this.messagesBounds;
    }

    void setMessagesBounds(Rectangle bounds)
    {
        this.messagesBounds = bounds;
    }

    void setLogDataRangeXml(boolean log)
    {
        this.logDataRangeXml = log;
    }

    boolean isLogDataRangeXml()
    {
        return logDataRangeXml;
    }

    void setLogDataRangeXmlOnErrorOnly(boolean onErrorOnly)
    {
        this.logDataRangeXmlOnErrorOnly = onErrorOnly;
    }

    boolean isLogDataRangeXmlOnErrorOnly()
    {
        return this.logDataRangeXmlOnErrorOnly;
    }

    void setXmlLogPath(String path)
    {
        this.xmlLogPath = path;
    }

    String getXmlLogPath()
    {
        return xmlLogPath;
    }

    boolean isCacheQuery()
    {
        return this.cacheQuery;
    }

    ///////////////////////////////////////////////////////////////////////////
    //                                                                       //
    //                           PRIVATE METHODS                             //
    //                                                                       //
    ///////////////////////////////////////////////////////////////////////////
    /**
     * Adds the filename to the front of the recent file list
     */
    private void prependRecentFile(String file)
    {
        // With a max of 0, or a file not on disk, the list is left unchanged.
        if ((recentFileMaxCount > 0) && new File(file).exists())
        {
            // A full list drops its oldest entry. For example, with max 4, [a,b,c,d] plus e gives
            // [e,a,b,c]. A list that is not full grows: [a,b] plus e gives [e,a,b].
            boolean fullList = (recentFiles.length == recentFileMaxCount);

            String[] rf = new String[recentFiles.length + (fullList ? 0 : 1)];
            rf[0] = file;
            System.arraycopy(recentFiles, 0, rf, 1, recentFiles.length
                    - (fullList ? 1 : 0));
            recentFiles = rf;
        }
    }

    /**
     * Returns the index of the specified recent file
     */
    private int indexOfRecentFile(String file)
    {
        for (int i = 0; i < recentFiles.length; ++i)
        {
            // Entries must be non-null.
            if (recentFiles[i].equalsIgnoreCase(file))
            {
                return i;
            }
        }

        return -1;
    }

    /**
     * Removes the filename from the recent file list
     */
    private void removeRecentFile(String file)
    {
        // The new array is one shorter, so callers must make sure the file is in the list.
        String[] rf = new String[recentFiles.length - 1];
        int index = indexOfRecentFile(file);
        int i, j;

        for (i = 0, j = 0; i < recentFiles.length; ++i)
        {
            if (i != index)
            {
                rf[j++] = recentFiles[i];
            }
        }

        recentFiles = rf;
    }

    /**
     * Sets default file location based on if it exists
     */
    private void setFileLocation(String location)
    {
        // Without a settings folder, the given location is kept even if it does not exist.
        if (isSettingsAvailable() && !new File(location).exists())
        {
            location = userHome;
        }

        this.defaultFileLocation = location;
    }

    private void setXmlLogDir(String location)
    {
        if (isSettingsAvailable())
        {
            if (!new File(location).exists())
            {
                //If the log directory does not exist, fall back to
                //the "USER_HOME"\xml_logs directory
                File dir = new File(userHome, "xml_logs");
                try
                {
                    // If the canonical path cannot be resolved, the location passed in is kept.
                    location = dir.getCanonicalPath();
                }
                catch (Exception e)
                {
                    //ignore error, use the original location specified
                }
            }
        }
        this.xmlLogPath = location;
    }

    private boolean isSettingsAvailable()
    {
        // Both are set only by the constructor when createDir is true.
        return ((userHome != null) && (settingsDir != null));
    }

    /**
     * Sets the default settings
     */
    private void setDefaults()
    {
        undoLimit = 3;
        childMax = true;
        toolbarStandard = true;
        toolbarFormat = true;
        toolbarDrawing = true;
        defaultLookAndFeel = UIManager.getSystemLookAndFeelClassName();

        // make the designer window smaller than the screen, with its height
        // three quarters of the smaller of its width and the screen height
        Dimension d = getScreenSize2();
        final int w = d.width;
        final int h = d.height;

        // Example for a 1280x1024 screen: x=128, y=102, width=832, height=min(832,1024)*3/4=624.
        designerBounds = new Rectangle(
                (w * 10) / 100,
                (h * 10) / 100,
                w * 65 / 100,
                (((w * 65 / 100) < h) ? (w * 65 / 100) : h) * 3 / 4);

        // 20% margin on each side. On a 1280x1024 screen this gives x=256, y=204, width=768,
        // height=614.
        helpBounds = new Rectangle(
                (w * 20) / 100,
                (h * 20) / 100,
                (w * (100 - 20 - 20)) / 100,
                (h * (100 - 20 - 20)) / 100);
        // A zero width means "no saved bounds"; WindowListDialog then centers itself on the
        // designer.
        messagesBounds = new Rectangle(0, 0, 0, 0);

        com.f1j.mvc.View.m_bShowChartTips = false;
        com.f1j.mvc.View.m_bShowWizard = true;

        language = Locale.getDefault();
        // Must stay within the 0 to 9 range that setRecentFileMaxCount enforces.
        recentFileMaxCount = 4;
        recentFiles = new String[0];
        // Takes the user home fallback when the settings folder is known.
        setFileLocation("");
        utf8 = false;
        bigEndian = true;
        refreshAllMode = 2;
        this.validateXml = true;
        this.logDataRangeXml = true;
        this.displayMessagesOnError = true;
        this.logDataRangeXmlOnErrorOnly = true;
        setXmlLogDir("");
        this.browser = "";
        helpFilePath = "";
        callbackDir = "";
        callbackClass = "";
        this.toolbarReport = true;
        this.createVtf = true;
        vtfParameterVersion = 2;
        showFlatHeaders = true;
        cacheQuery = true;
    }

    /**
     * Reads the boolean value for the given key from the properties
     */
    private boolean readBoolean(String key, String props) throws Throwable
    {
        return Boolean.valueOf(parseValues(key, props)[0]).booleanValue();
    }

    /**
     * Reads the bounds for the given key from the properties
     */
    private void readBounds(String key, String props,
            Rectangle bounds) throws Throwable
    {
        // Needs at least four integers. Fewer throw to load's catch before the Rectangle is
        // changed.
        int[] iArray = readIntArray(key, props);
        bounds.setBounds(iArray[0], iArray[1], iArray[2], iArray[3]);
        clampToScreen(bounds);
    }

    /**
     * Reads the integer value for the given key from the properties
     */
    private int readInt(String key, String props) throws Throwable
    {
        return Integer.valueOf(parseValues(key, props)[0]).intValue();
    }

    /**
     * Reads the integer array for the given key from the properties
     */
    private int[] readIntArray(String key, String props) throws Throwable
    {
        String[] values = parseValues(key, props);
        int[] ret = new int[values.length];
        for (int i = 0; i < values.length; ++i)
        {
            ret[i] = Integer.valueOf(values[i]).intValue();
        }
        return ret;
    }

    /**
     * Loads the recent files from the given properties
     */
    private void loadRecentFiles(String props) throws Throwable
    {
        String[] sa = readStringArray("RecentFiles", props);
        // Walks backwards so that prepending rebuilds the saved order. For example, saved [a,b,c]
        // is prepended as c, b, a to give [a,b,c]. With a max of 2, the first two saved files
        // [a,b] are kept.
        for (int i = sa.length; i > 0; )
        {
            prependRecentFile(sa[--i]);
        }
    }

    /**
     * Reads the string for the given key from the properties
     */
    private String readString(String key, String props) throws Throwable
    {
        return parseValues(key, props)[0];
    }

    /**
     * Reads the string array for the given key from the properties
     */
    private String[] readStringArray(String key, String props) throws Throwable
    {
        return parseValues(key, props);
    }

    private void loadRecentFileList(String list)
    {
        String[] sa = splitValues(list);
        // Walks backwards for the same reason as loadRecentFiles.
        for (int i = sa.length; i > 0; )
        {
            prependRecentFile(sa[--i]);
        }
    }

    /**
     * Parses out the values according to the specified key from the properties
     */
    private String[] parseValues(String key, String props) throws Throwable
    {
        // Takes the first occurrence of the key text anywhere, so the key text must not appear
        // earlier, for example inside another key or a value.
        int idx = props.indexOf(key);
        int idx2 = props.indexOf("=", idx);
        // The value ends at the next newline. A last line with no newline is not found and throws.
        int idx3 = props.indexOf("\n", idx2);
        if ((idx == -1) || (idx2 == -1) || (idx3 == -1))
        {
            throw new Throwable();
        }
        return tokenize(props.substring(idx2 + 1, idx3));
    }
}
