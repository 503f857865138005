package com.f1j.se;

/**
 * A cipher applied byte by byte along a stream. encrypt and decrypt work on buf[start] up to
 * buf[end - 1].
 */
public interface StreamCipher {
    void setKey(byte[] key, int keyLength);

    /**
     * Moves the cipher to that byte of the stream; skip moves it forward by count bytes.
     */
    void setPosition(int position);

    void skip(int count);

    void encrypt(byte[] buf, int start, int end);

    void decrypt(byte[] buf, int start, int end);
}
