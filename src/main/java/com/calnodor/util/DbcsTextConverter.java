/*
 * Converts between a code page of one- and two-byte characters and UTF-16 text using tables a
 * subclass fills: m_sbToUnicode for single bytes and m_dbToUnicode per lead byte, where a non-null
 * row marks a lead byte. initTables must run after those tables are filled and before encoding,
 * since it builds the reverse table from them. Decoding keeps a lead byte that ends one chunk in
 * the inherited hanging-byte fields so the next continueToUnicode call completes the pair.
 */
package com.calnodor.util;

public abstract class DbcsTextConverter extends TextConverter {
    protected char[] m_sbToUnicode;
    protected char[][] m_dbToUnicode = new char[256][];
    /**
     * Reverse table keyed by char: the top 6 bits pick one of 64 blocks and the low 10 bits a slot
     * in a 1024-byte block. Plane 0 holds the first byte and plane 1 the trail byte, 0 meaning
     * none. Example: char 0x4E2D is block 19, slot 557.
     */
    private byte[][][] m_fromUnicode = new byte[2][64][];
    private static final int kLeftIndexShift = 10;
    private static final int kRightIndexCount = 1024;
    private static final int kLeftIndexCount = 64;
    private static final int kRightIndexMask = 1023;

    /**
     * Single-byte entries go in first, so a char mapped both ways ends up with its double-byte
     * encoding; zero entries are skipped since zero marks no mapping. Both planes of a block are
     * allocated together so plane 1 exists wherever plane 0 does.
     */
    protected void initTables() {
        int i;
        int ch;
        for (i = 0; i < 256; ++i) {
            int low;
            if (this.m_sbToUnicode[i] != 0) {
                ch = this.m_sbToUnicode[i] >> 10;
                low = 1023 & this.m_sbToUnicode[i];
                if (this.m_fromUnicode[0][ch] == null) {
                    this.m_fromUnicode[0][ch] = new byte[1024];
                    this.m_fromUnicode[1][ch] = new byte[1024];
                }

                this.m_fromUnicode[0][ch][low] = (byte) i;
            }
        }

        for (i = 0; i < 256; ++i) {
            if (this.m_dbToUnicode[i] != null) {
                for (int j = 0; j < 256; ++j) {
                    if (this.m_dbToUnicode[i][j] != 0) {
                        ch = this.m_dbToUnicode[i][j] >> 10;
                        int low = 1023 & this.m_dbToUnicode[i][j];
                        if (this.m_fromUnicode[0][ch] == null) {
                            this.m_fromUnicode[0][ch] = new byte[1024];
                            this.m_fromUnicode[1][ch] = new byte[1024];
                        }

                        this.m_fromUnicode[0][ch][low] = (byte) i;
                        this.m_fromUnicode[1][ch][low] = (byte) j;
                    }
                }
            }
        }

    }

    /**
     * With out null it only counts the bytes needed. Returns the byte count, or -1 once out has no
     * room for the next byte. Each char yields one or two mapped bytes, or the replacement byte
     * when unmapped.
     */
    public int continueFromUnicode(byte[] out, TextBuffer text, int offset, int count, byte replacement) {
        boolean hasOut = out != null;
        int written = 0;
        byte value = 0;

        for (int i = 0; i < count; ++i) {
            if (hasOut && written == out.length) {
                return -1;
            }

            char ch = text.charAt(offset + i);
            int high = ch >> 10;
            int low = 1023 & ch;
            if ((this.m_fromUnicode[0][high] != null && (value = this.m_fromUnicode[0][high][low]) != 0) || ch == 0) {
                if (hasOut) {
                    out[written] = value;
                }

                ++written;
                if ((value = this.m_fromUnicode[1][high][low]) != 0) {
                    if (hasOut) {
                        if (written == out.length) {
                            return -1;
                        }

                        out[written] = value;
                    }

                    ++written;
                }
            } else {
                if (hasOut) {
                    out[written] = replacement;
                }

                ++written;
            }
        }

        return written;
    }

    /**
     * Reuses or creates text and clears it, so it holds only this call's chars. Each mapped byte
     * or pair yields one char and each unmapped one the replacement, both bytes of a pair being
     * consumed. A lead byte at the end of the input is held back, not decoded.
     */
    public TextBuffer continueToUnicode(TextBuffer text, byte[] bytes, int offset, int count, char replacement) {
        if (text == null) {
            text = new TextBuffer();
        } else {
            text.clear();
        }

        if (count == 0) {
            return text;
        }

        int pos;
        int lead;
        if (this.m_nHangingBytes > 0) {
            // lead byte left over from the previous call
            pos = -1;
            lead = this.m_hangingBytes[0] & 255;
            this.m_nHangingBytes = 0;
        } else {
            pos = 0;
            lead = bytes[offset + pos] & 255;
        }

        while (true) {
            if (this.m_dbToUnicode[lead] == null) {
                char ch;
                // Byte 0 decodes to its own table entry; any other byte with a zero entry is
                // unmapped.
                if ((ch = this.m_sbToUnicode[lead]) == 0 && lead != 0) {
                    text.appendChar(replacement);
                } else {
                    text.appendChar(ch);
                }
            } else {
                // Example: bytes lead, trail, lead with count 3 decode one pair, then the last
                // lead is saved here and finished by the next call.
                if (++pos >= count) {
                    this.m_nHangingBytes = 1;
                    this.m_hangingBytes[0] = (byte) lead;
                    return text;
                }

                int trail = bytes[offset + pos] & 255;
                char ch;
                if ((ch = this.m_dbToUnicode[lead][trail]) == 0) {
                    text.appendChar(replacement);
                } else {
                    text.appendChar(ch);
                }
            }

            if (++pos >= count) {
                return text;
            }

            lead = bytes[offset + pos] & 255;
        }
    }
}
