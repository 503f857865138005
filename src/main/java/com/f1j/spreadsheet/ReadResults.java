/*
 * Records what was learned when a workbook was read (code page, file type, encryption, passwords,
 * read-only and modified flags), tied to the book it came from. The copy constructor can drop all
 * password state. testSavePassword checks a candidate by converting it to bytes with the text
 * converter of the book's group and comparing the checksum of those bytes to the stored hash.
 */
package com.f1j.spreadsheet;

import com.f1j.se.CipherTables;
import com.calnodor.util.Locale;
import com.calnodor.util.TextBuffer;
import com.calnodor.util.TextConverter;

public class ReadResults implements Constants
{
    ReadResults(BookImpl book)
    {
        this.book = book;
        codePage = 0;
        fileType = 13;
        encryption = 0;
        openPassword = null;
        savePasswordUser = null;
        savePasswordHash = 0;
        readOnly = false;
        modified = false;
    }

    /**
     * Book, code page, file type, encryption and the modified flag are always copied; with
     * clearPasswords true, the open password, save user and hash are reset and readOnly becomes
     * false, otherwise those four are copied too.
     */
    ReadResults(ReadResults r, boolean clearPasswords)
    {
        book = r.book;
        codePage = r.codePage;
        fileType = r.fileType;
        encryption = r.encryption;
        modified = r.modified;
        if(clearPasswords)
        {
            openPassword = null;
            savePasswordUser = null;
            savePasswordHash = 0;
            readOnly = false;
        }
        else
        {
            openPassword = r.openPassword;
            savePasswordUser = r.savePasswordUser;
            savePasswordHash = r.savePasswordHash;
            readOnly = r.readOnly;
        }
    }

    BookImpl book;
    String openPassword;
    String savePasswordUser;
    /**
     * 0 means no save password; isSavePasswordProtected and testSavePassword both read it that
     * way.
     */
    short savePasswordHash;
    int codePage;
    boolean modified;
    short fileType;
    boolean readOnly;
    short encryption;

    public final int getCodePage()
    {
        return codePage;
    }

    public final short getEncryption()
    {
        return encryption;
    }

    public short getFileType()
    {
        return fileType;
    }

    public String getOpenPassword()
    {
        return openPassword;
    }

    public String getSavePasswordUser()
    {
        return savePasswordUser;
    }

    public boolean isModified()
    {
        return modified;
    }

    public boolean isReadOnly()
    {
        return readOnly;
    }

    public boolean isSavePasswordProtected()
    {
        return savePasswordHash != 0;
    }

    public boolean testSavePassword(String pwd)
    {
        // With no stored hash every candidate passes without being examined, including null.
        if(savePasswordHash == 0)
            return true;
        TextConverter conv = Locale.getTextConverter(book.getGroup());
        TextBuffer tb = new TextBuffer(pwd);
        // The buffer allows two bytes per character; len is how many bytes the converter actually
        // wrote, so only that prefix is checksummed. pwd must be non-null on this path.
        byte scratch[] = new byte[pwd.length() * 2];
        int len = conv.fromUnicode(scratch, tb, 0, tb.length);
        int pwdHash = CipherTables.checksum(scratch, len, true);
        return pwdHash == savePasswordHash;
    }

}
