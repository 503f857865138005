/*
 * Collects options for reading a workbook: a code page, an optional password, and an optional
 * data-pipes override given either as a file name or as a Properties object. Setters return the
 * same instance so calls can be chained, e.g. new ReadParams().setPassword(p).setCodePage(c).
 */
package com.f1j.spreadsheet;

import java.util.Properties;

public class ReadParams implements Constants
{
    int codePage;
    String password;
    String dataPipesOverrideFile;
    /**
     * At most one of dataPipesOverrideFile and dataPipesOverrideProperties is non-null at any
     * time: constructors null both, and each setter clears the other.
     */
    Properties dataPipesOverrideProperties;

    public ReadParams()
    {
        // Delegates to the code-page constructor with 0, leaving password and both override fields
        // null.
        this(0);
    }

    public ReadParams(String password)
    {
        this.codePage = 0;
        this.password = password;
        this.dataPipesOverrideFile = null;
        this.dataPipesOverrideProperties = null;
    }

    public ReadParams(int codePage)
    {
        this.codePage = codePage;
        this.password = null;
        this.dataPipesOverrideFile = null;
        this.dataPipesOverrideProperties = null;
    }

    public final int getCodePage()
    {
        return codePage;
    }

    public final String getDataPipesOverrideFile()
    {
        return dataPipesOverrideFile;
    }

    public final Properties getDataPipesOverrideProperties()
    {
        return dataPipesOverrideProperties;
    }

    public final String getPassword()
    {
        return password;
    }

    public final ReadParams setCodePage(int value)
    {
        codePage = value;
        return this;
    }

    /**
     * Setting a file discards any Properties set earlier, so whichever override was set last wins.
     */
    public final ReadParams setDataPipesOverrideFile(String file)
    {
        dataPipesOverrideFile = file;
        dataPipesOverrideProperties = null;
        return this;
    }

    public final ReadParams setDataPipesOverrideProperties(Properties properties)
    {
        dataPipesOverrideFile = null;
        dataPipesOverrideProperties = properties;
        return this;
    }

    public final ReadParams setPassword(String password)
    {
        this.password = password;
        return this;
    }
}
