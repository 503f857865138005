package com.f1j.spreadsheet;

import com.calnodor.util.CellReference;
import com.calnodor.util.TextBuffer;

/**
 * A text-writable item linked to the next one.
 */
public interface TextSerializable
{
    public abstract TextSerializable next();
    public abstract void writeText(TextBuffer textbuffer);
    public abstract CellReference getReference();

    /** The item this one now stands for: itself unless an implementor redirects it. */
    default TextSerializable getTarget() {
        return this;
    }
}
