/*
 * Reads a TextBuffer as a series of strings, one per nextSegment call, and returns null once the
 * text is used up.
 */
package com.f1j.ss.report.xsl;

import com.calnodor.util.Obj;
import com.calnodor.util.TextBuffer;

// Splits text at two delimiters used in turn; empty segments are skipped.
public class EscapedSegmentReader extends Obj
{
    /**
     * Index 0 is the escape character alone, and index 1 is the escape character followed by a
     * slash; delimiterIndex picks which one ends the current segment.
     */
    private static final TextBuffer[] delimiters;
    private final TextBuffer text;
    private int delimiterIndex;
    private int position;

    static {
        delimiters = new TextBuffer[] { new TextBuffer("\u001b"), new TextBuffer("\u001b/") };
    }

    public EscapedSegmentReader(final TextBuffer text) {
        super();
        this.delimiterIndex = 0;
        this.text = text;
        this.position = 0;
    }

    public boolean hasMore() {
        return this.position < this.text.length();
    }

    public String nextSegment() {
        if (!this.hasMore()) {
            return null;
        }
        String s = null;
        // Example: "a", ESC, "b", ESC, "/", "c" yields "a" (ESC at 1), then "b" (ESC/ at 3), then
        // "c", with no delimiter left.
        final int indexOfBuffer = this.text.indexOfBuffer(this.position, EscapedSegmentReader.delimiters[this.delimiterIndex]);
        if (indexOfBuffer != -1) {
            // A delimiter at the current position is stepped over and the delimiter swaps before
            // the search repeats; this can return null if the text ends there.
            if (indexOfBuffer == this.position) {
                this.position = indexOfBuffer + EscapedSegmentReader.delimiters[this.delimiterIndex].length();
                this.delimiterIndex = ++this.delimiterIndex % 2;
                return this.nextSegment();
            }
            s = new String(this.text.chars, this.position, indexOfBuffer - this.position);
            this.position = indexOfBuffer + EscapedSegmentReader.delimiters[this.delimiterIndex].length();
        }
        else {
            // With no further delimiter, the rest of the text becomes one segment.
            s = new String(this.text.chars, this.position, this.text.length() - this.position);
            this.position = this.text.length();
        }
        this.delimiterIndex = ++this.delimiterIndex % 2;
        return s;
    }
}
