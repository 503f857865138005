package com.f1j.data;

import com.calnodor.util.CopyInfo;
import com.calnodor.util.F1Exception;
import com.calnodor.util.Obj;
import com.calnodor.util.TempFiles;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * Holds validation, caching, export and schema file options.
 */
public class BookOptions extends Obj
{
    private boolean validating = false;

    private File schemaFile = null;

    private File customFile = null;

    private boolean caching = false;

    private boolean exportEnabled = false;

    private boolean logXml = false;

    private boolean logAll = false;

    private String xmlLogPath = null;
    /** The Designer's data settings that a book starts from. */
    private int dataOptions;
    private String dataDefaults;
    private String dataLocation;
    private boolean dataEnabled = true;

    /*
     * (non-javadoc)
     *
     * @see com.calnodor.util.Obj#copy(com.calnodor.util.Obj, com.calnodor.util.CopyInfo)
     */
    public void copy(Obj obj, CopyInfo info) throws F1Exception
    {
        super.copy(obj, info);
        BookOptions opts = (BookOptions) obj;
        this.validating = opts.validating;
        this.caching = opts.caching;
        this.exportEnabled = opts.exportEnabled;
        this.logXml = opts.logXml;
        this.logAll = opts.logAll;
        this.xmlLogPath = opts.xmlLogPath;
        // The schema file is not copied from the source. This call makes sure this instance has
        // its own generated file, which only this instance's finalize deletes.
        getSchemaPath();
        // The custom file is rebuilt from the source's path. A null custom file in the source
        // leaves this one unchanged.
        if (opts.getCustomFile() != null) setCustomFilePath(opts.getCustomFile().getPath());
    }

    /**
     * Flag indicating whether or not XML documents should be validated against their Schema.
     *
     * @return true if validation is enabled
     */
    public boolean isValidating()
    {
        return validating;
    }

    /**
     * Sets whether XML documents should be validated against their Schema.
     *
     * @param validating boolean flag
     */
    public void setValidating(boolean validating)
    {
        this.validating = validating;
    }

    /**
     * Indicates whether or not caching is enabled.
     *
     * @return true if caching is enabled
     */
    public boolean isCaching()
    {
        return caching;
    }

    /**
     * Sets the indicator for caching.
     *
     * @param caching boolean flag
     */
    public void setCaching(boolean caching)
    {
        this.caching = caching;
    }

    /**
     * Indicates if the export is enabled for the data source.
     *
     * @return true if the export is enabled.
     */
    public boolean isExportEnabled()
    {
        return exportEnabled;
    }

    /**
     * Sets the data source export enabled indicator.
     *
     * @param exportEnabled boolean flag
     */
    public void setExportEnabled(boolean exportEnabled)
    {
        this.exportEnabled = exportEnabled;
    }

    public void setValidateXml(boolean validate)
    {
        setValidating(validate);
    }

    /**
     * Whether the XML of a data range refresh is saved to the log directory.
     */
    public boolean isSavingOutput()
    {
        return logXml;
    }

    public void setLogDataRangeXml(boolean log)
    {
        this.logXml = log;
    }

    /**
     * Whether the saved XML is kept even when the transform reported no errors.
     */
    public boolean isSavingAlways()
    {
        return logAll;
    }

    public void setLogAll(boolean logAll)
    {
        this.logAll = logAll;
    }

    public void setXmlLogPath(String path)
    {
        this.xmlLogPath = path == null || path.trim().length() == 0 ? null : path.trim();
    }

    /**
     * The directory saved XML goes to: the XML log path, or else the system's temporary directory.
     */
    public File getOutputDirectory()
    {
        return new File(xmlLogPath != null ? xmlLogPath : System.getProperty("java.io.tmpdir"));
    }

    /**
     * Returns the canonical path of the generated schema file, creating the file if needed.
     *
     * @return the path to the schema, or null if it cannot be determined
     */
    public String getSchemaPath()
    {
        String result = null;
        // The file is created lazily and creation is tried again on every call while schemaFile is
        // null.
        if (schemaFile == null) {
            createSchemaFile();
        }
        if (schemaFile == null) {
            return null;
        }
        try {
            result = schemaFile.getCanonicalPath();
        } catch (IOException e) {
            // An I/O error while resolving the canonical path returns null.
            result = null;
        }
        return result;
    }

    /**
     * Returns the custom schema file or schema directory.
     *
     * @return the custom file, or null if none is set
     */
    public File getCustomFile()
    {
        return customFile;
    }

    /**
     * Sets the path to a custom schema file or schema directory.
     *
     * @param schema the path
     */
    public void setCustomFilePath(String schema)
    {
        // The File is not checked for existence, and a null path throws NullPointerException from
        // the File constructor.
        customFile = new File(schema);
    }

    /**
     * Writes the schema text into a new temporary file. Any failure leaves schemaFile null.
     */
    private void createSchemaFile()
    {
        try {
            File xsd = TempFiles.createTempFile("esd", "xsd");
            PrintWriter w = new PrintWriter(new FileWriter(xsd));
            w.write(new SchemaText().getSchema());
            w.close();
            // The field is assigned only after the write and close succeed, so a partly written
            // file is never recorded.
            this.schemaFile = xsd;
        } catch (Exception ex) {
            schemaFile = null;
        }
    }

    /**
     * The generated file is removed when this object is garbage-collected; nothing else in this
     * class deletes it.
     */
    public void setDataOptions(int options)
    {
        dataOptions = options;
    }

    public void setDataDefaults(String defaults)
    {
        dataDefaults = defaults;
    }

    public void setDataLocation(String location)
    {
        dataLocation = location;
    }

    public void setDataEnabled(boolean enabled)
    {
        dataEnabled = enabled;
    }

    protected void finalize()
    {
        if (schemaFile != null) schemaFile.delete();
    }
}
