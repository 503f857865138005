/*
 * Collects settings for writing a workbook: file type, code page, open and save passwords,
 * encryption and a strip-parameters flag. Constructors chain down to the five- or six-argument
 * forms. One constructor takes file type, code page, open password and encryption from a
 * ReadResults and can first check the given save password against it. Setters return this so calls
 * can be chained.
 */
package com.f1j.spreadsheet;

import com.calnodor.util.F1Exception;

public class WriteParams implements Constants
{
    short fileType;
    int codePage;
    String openPassword;
    String savePassword;
    boolean stripParameters;
    short encryption;

    public WriteParams(WriteParams wp)
    {
        // Copies all six fields, stripParameters included, through the six-argument constructor.
        this(wp.fileType, wp.codePage, wp.openPassword, wp.savePassword, wp.encryption, wp.stripParameters);
    }

    public WriteParams()
    {
        // The chain runs () to (13) to (13, 0) to the five-argument form with null passwords and
        // encryption 0; 13 is also the file type a new ReadResults starts with.
        this((short)13);
    }

    public WriteParams(short fileType)
    {
        this(fileType, 0);
    }

    public WriteParams(short fileType, int codePage)
    {
        this(fileType, codePage, null, null, (short)0);
    }

    public WriteParams(ReadResults rr, String pwd, boolean confirm)
        throws F1Exception
    {
        // File type, code page, open password and encryption come from the read results, but the
        // save password is the pwd argument, and stripParameters ends up false.
        this(rr.fileType, rr.codePage, rr.openPassword, pwd, rr.encryption);
        // With confirm false no check is made; with confirm true the check still passes whenever
        // rr has no stored save hash, because testSavePassword returns true in that case.
        if(confirm && !rr.testSavePassword(pwd))
            throw new F1Exception((short)64);
    }

    public WriteParams(short fileType, int codePage, String openPassword, String savePassword, short encryption)
    {
        // The five-argument form always leaves stripParameters false.
        stripParameters = false;
        this.fileType = fileType;
        this.codePage = codePage;
        this.openPassword = openPassword;
        this.savePassword = savePassword;
        this.encryption = encryption;
    }

    public WriteParams(short fileType, int codePage, String openPassword, String savePassword, short encryption, boolean stripParameters)
    {
        this.stripParameters = false;
        this.fileType = fileType;
        this.codePage = codePage;
        this.openPassword = openPassword;
        this.savePassword = savePassword;
        this.encryption = encryption;
        // This last assignment decides the stored value.
        this.stripParameters = stripParameters;
    }

    public final int getCodePage()
    {
        return codePage;
    }

    public final short getEncryption()
    {
        return encryption;
    }

    public final short getFileType()
    {
        return fileType;
    }

    public final String getOpenPassword()
    {
        return openPassword;
    }

    public final String getSavePassword()
    {
        return savePassword;
    }

    public final boolean getStripParameters()
    {
        return stripParameters;
    }

    public final WriteParams setCodePage(int value)
    {
        codePage = value;
        return this;
    }

    public final WriteParams setEncryption(short value)
    {
        encryption = value;
        return this;
    }

    public final WriteParams setFileType(short value)
    {
        fileType = value;
        return this;
    }

    public final WriteParams setOpenPassword(String value)
    {
        openPassword = value;
        return this;
    }

    public final WriteParams setSavePassword(String value)
    {
        savePassword = value;
        return this;
    }

    public final WriteParams setStripParameters(boolean value)
    {
        stripParameters = value;
        return this;
    }
}
