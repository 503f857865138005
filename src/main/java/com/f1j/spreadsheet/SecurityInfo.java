package com.f1j.spreadsheet;

/**
 * A book's protection as read from its file: the write-reservation password hash with the user
 * who set it, and the file's encryption type and encryption record.
 */
public class SecurityInfo {
    /**
     * A plain holder: its fields keep what the reader stored, unchecked here.
     */
    public short passwordHash;
    public String userName;
    public int encryptionType;
    public Object encryptionInfo;
}
