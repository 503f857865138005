package com.f1j.se;

import com.calnodor.util.F1Exception;
import com.calnodor.util.Group;
import com.calnodor.util.Locale;
import com.calnodor.util.TextBuffer;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

/**
 * Decrypts a workbook with the password to open it (the default password when none is given),
 * from the data of its file password record: the XOR method (RotateCipher with a key block built
 * from the password) or RC4 (Rc4Cipher, keyed anew for every 1024 bytes of the stream from an MD5
 * digest of password and salt).
 */
public class RecordDecryptor extends RecordFilter {
    /** The password a workbook that is only protected against writing is encrypted with. */
    private static final String DEFAULT_PASSWORD = "VelvetSweatshop";
    /**
     * RC4 takes a new key for every 1024 bytes: byte p of the stream is in block p / 1024.
     */
    private static final int RC4_BLOCK = 1024;

    private StreamCipher cipher;
    /**
     * Set only for RC4. Whether it is null picks the branch in setPosition, encrypt and decrypt.
     */
    private byte[] rc4BaseKey;
    /**
     * Stream position of the next byte the cipher handles.
     */
    private int position;

    /**
     * Reads length bytes of the file password record from data[offset]; password is the one the
     * file was opened with, null or empty for the default. The XOR method takes the password in the
     * group's code page.
     */
    public RecordDecryptor(Group group, int streamPosition, byte[] data, int offset, int length, String password)
            throws F1Exception {
        if (password == null || password.length() == 0)
            password = DEFAULT_PASSWORD;
        // The record is copied, so cipherInfo keeps its own bytes apart from the caller's buffer.
        byte[] info = new byte[length];
        System.arraycopy(data, offset, info, 0, length);
        cipherInfo = info;
        // Type is the little-endian short in bytes 0 and 1. A record shorter than 6 bytes counts
        // as type 0, the XOR method.
        int type = length >= 6 ? (info[0] & 0xFF | (info[1] & 0xFF) << 8) : 0;
        cipherType = type;
        // RC4 needs 54 bytes: salt at 6 to 21, verifier at 22 to 37, verifier digest at 38 to 53.
        // Type 1 with a shorter record falls to the XOR branch.
        if (type == 1 && length >= 6 + 48) {
            byte[] salt = new byte[16];
            System.arraycopy(info, 6, salt, 0, 16);
            rc4BaseKey = rc4BaseKey(password, salt);
            cipher = new Rc4Cipher();
            // a password whose verifier does not match the verifier's digest does not open it
            if (!MessageDigest.isEqual(verifierHash(rc4BaseKey, info), Arrays.copyOfRange(info, 38, 54)))
                throw new F1Exception((short) 64);
        } else {
            // Room for two bytes per character. len is the number of bytes the conversion actually
            // wrote.
            byte[] pw = new byte[password.length() * 2];
            int len = Locale.getTextConverter(group).fromUnicode(pw, new TextBuffer(password), 0, password.length());
            cipher = new RotateCipher(CipherTables.buildKeyBlock(CipherTables.hashBytes(pw, len), pw, len), 16);
            // a password whose verifier is not the file's does not open it
            if (length >= 6 && (short) (info[4] & 0xFF | info[5] << 8) != CipherTables.checksum(pw, len, true))
                throw new F1Exception((short) 64);
        }
        // This has to come last: it keys the cipher from rc4BaseKey or from the cipher set above.
        setPosition(streamPosition);
    }

    /**
     * MD5 of the UTF-16LE password. Its first 5 bytes, each followed by the 16-byte salt, are
     * repeated 16 times (336 bytes). The first 5 bytes of that buffer's MD5 are the base key.
     */
    private static byte[] rc4BaseKey(String password, byte[] salt) {
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            byte[] h0 = md5.digest(password.getBytes("UTF-16LE"));
            byte[] buf = new byte[16 * 21];
            for (int i = 0; i < 16; i++) {
                System.arraycopy(h0, 0, buf, i * 21, 5);
                System.arraycopy(salt, 0, buf, i * 21 + 5, 16);
            }
            byte[] key = new byte[5];
            System.arraycopy(md5.digest(buf), 0, key, 0, 5);
            return key;
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5 and UTF-16LE, so these are not expected to
            // happen.
            throw new IllegalStateException(e.toString());
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e.toString());
        }
    }

    /**
     * MD5 of the base key followed by the block number as 4 little-endian bytes; block 1 adds 01
     * 00 00 00. Gives a 16-byte key.
     */
    private static byte[] blockKey(byte[] baseKey, int block) {
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.update(baseKey);
            md5.update(new byte[] { (byte) block, (byte) (block >> 8), (byte) (block >> 16), (byte) (block >> 24) });
            return md5.digest();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e.toString());
        }
    }

    /**
     * The MD5 digest of the verifier at info[22] as the record keeps it after the verifier: both
     * encrypted in turn with the first block's key.
     */
    private static byte[] verifierHash(byte[] baseKey, byte[] info) {
        // Copied so that decrypting it leaves info unchanged.
        byte[] verifier = new byte[16];
        System.arraycopy(info, 22, verifier, 0, 16);
        Rc4Cipher rc4 = new Rc4Cipher();
        rc4.setKey(blockKey(baseKey, 0), 16);
        // The verifier takes the first 16 bytes of block 0's key stream. The digest must be
        // encrypted afterwards on the same cipher, where the verifier left off.
        rc4.decrypt(verifier, 0, 16);
        try {
            byte[] hash = MessageDigest.getInstance("MD5").digest(verifier);
            rc4.encrypt(hash, 0, 16);
            return hash;
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e.toString());
        }
    }

    public void setKey(byte[] key, int keyLength) {
        cipher.setKey(key, keyLength);
    }

    /** Moves to a position of the stream. */
    public void setPosition(int position) {
        // For RC4, rekeys for the block and skips into it; position 2500 keys block 2 and skips
        // 452 bytes.
        this.position = position;
        if (rc4BaseKey != null) {
            cipher.setKey(blockKey(rc4BaseKey, position / RC4_BLOCK), 16);
            cipher.skip(position % RC4_BLOCK);
        } else {
            cipher.setPosition(position);
        }
    }

    public void skip(int count) {
        // Goes through setPosition, so RC4 rekeys when the skip crosses into another block.
        setPosition(position + count);
    }

    /**
     * The XOR method's file password record for password (type 0, key, verifier), with which this
     * encrypts what it decrypts.
     */
    public static byte[] filePass(Group group, String password) {
        // Same conversion as the constructor, so the key and verifier match what it checks.
        byte[] pw = new byte[password.length() * 2];
        int len = Locale.getTextConverter(group).fromUnicode(pw, new TextBuffer(password), 0, password.length());
        short key = CipherTables.hashBytes(pw, len), verifier = CipherTables.checksum(pw, len, true);
        // Type 0, key and verifier, each as a little-endian short.
        return new byte[] { 0, 0, (byte) key, (byte) (key >> 8), (byte) verifier, (byte) (verifier >> 8) };
    }

    /**
     * The RC4 file password record for password (type 1, version 1.1, salt, verifier, the
     * verifier's digest), with a random salt and verifier.
     */
    public static byte[] rc4FilePass(String password) {
        // 54 bytes, the least the constructor takes as an RC4 record.
        byte[] info = new byte[54];
        new java.security.SecureRandom().nextBytes(info);
        // Each pair holds 1 as a little-endian short: type 1, then version 1 and 1.
        info[0] = info[2] = info[4] = 1;
        info[1] = info[3] = info[5] = 0;
        // the random bytes at info[22] stand as the encrypted verifier
        System.arraycopy(verifierHash(rc4BaseKey(password, Arrays.copyOfRange(info, 6, 22)), info), 0, info, 38, 16);
        return info;
    }

    public void encrypt(byte[] buf, int start, int end) {
        // RC4 runs through decrypt, which rekeys at block boundaries. The XOR method advances
        // position here itself.
        if (rc4BaseKey != null) {
            decrypt(buf, start, end);
            return;
        }
        cipher.encrypt(buf, start, end);
        position += end - start;
    }

    public void decrypt(byte[] buf, int start, int end) {
        // An empty or reversed range does nothing.
        while (start < end) {
            int n = end - start;
            if (rc4BaseKey != null)
                n = Math.min(n, RC4_BLOCK - position % RC4_BLOCK);
            cipher.decrypt(buf, start, start + n);
            start += n;
            position += n;
            // Reaching a boundary exactly keys the next block before its first byte.
            if (rc4BaseKey != null && position % RC4_BLOCK == 0)
                setPosition(position);
        }
    }
}
