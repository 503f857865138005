package com.f1j.se;

import com.calnodor.util.Obj;

/**
 * Decrypts the records of an encrypted workbook stream as they are read. cipherType is the
 * encryption type from the file (0 XOR, 1 RC4) and cipherInfo the file's encryption record.
 */
public abstract class RecordFilter extends Obj implements StreamCipher {
    /**
     * 0 for the XOR method, 1 for RC4.
     */
    public int cipherType;
    public Object cipherInfo;

    /**
     * A record's header starts at streamPosition in the stream; its data follows the header. RC4
     * keys its data by stream position; the XOR method starts at the end of the record's data.
     */
    public void startRecord(int streamPosition, int length) {
        // The header is 4 bytes. A record at 100 with 20 data bytes puts RC4 at 104 and the XOR
        // method at 124.
        setPosition(streamPosition + 4 + (cipherType == 1 ? 0 : length));
    }

    /** Decrypts length bytes of record data from offset. */
    public void process(byte[] buf, int offset, int length) {
        decrypt(buf, offset, offset + length);
    }

    public void encrypt(byte[] buf, int start, int end) {
        // Encrypting is the same operation as decrypting, unless a subclass overrides it.
        decrypt(buf, start, end);
    }
}
