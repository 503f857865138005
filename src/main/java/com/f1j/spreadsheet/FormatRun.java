/*
 * Represents one node of a doubly linked list of runs: an index span from start to end that shares
 * a size, a CellFormat2 and several display flags. copyFields copies the span and properties but
 * not the previous and next links. copyFrom also maps format into the target book's formatList for
 * a cross-book context. compareProps decides whether two runs carry the same properties, ignoring
 * their positions.
 */
package com.f1j.spreadsheet;

import com.calnodor.util.CopyInfo;
import com.calnodor.util.F1Exception;
import com.calnodor.util.Obj;

import java.io.Serializable;

public class FormatRun extends Obj implements Serializable
{

    public FormatRun cloneFor(CopyContext context)
        throws F1Exception
    {
        return new FormatRun(this, context);
    }

    /**
     * A null copyInfo counts as a same-book copy and leaves format unchanged.
     */
    public void copyFrom(FormatRun source, CopyInfo copyInfo)
        throws F1Exception
    {
        copyFields(source);
        CopyContext context = (CopyContext)copyInfo;
        if(context != null && context.isCrossBook())
            format = context.targetBook.formatList.mapFrom(context.sourceBook.formatList, format, context);
    }

    public String toString()
    {
        return super.toString();
    }

    /**
     * start stays 0 here, and hidden starts true.
     */
    FormatRun(int last, int size, boolean automatic, CellFormat2 format)
    {
        end = last;
        init(size, automatic, format);
    }

    FormatRun(FormatRun source)
    {
        copyFields(source);
    }

    FormatRun(FormatRun source, CopyInfo copyInfo)
        throws F1Exception
    {
        copyFrom(source, copyInfo);
    }

    void init(int size, boolean automatic, CellFormat2 cellFormat)
    {
        runSize = size;
        collapsed = automatic;
        hidden = true;
        format = cellFormat;
        useDefault = false;
        selected = false;
        outlineLevel = 0;
    }

    /**
     * A size of 0 sets useDefault and keeps runSize. A negative size keeps runSize and clears
     * useDefault. Example: size -1 on a run of size 20 leaves it at 20 with useDefault false.
     */
    void setSizeAndFlags(int size, boolean defaultSize, boolean automatic)
    {
        useDefault = size == 0;
        if(size > 0)
            runSize = size;
        hidden = defaultSize;
        collapsed = automatic;
    }

    void copyFields(FormatRun source)
    {
        start = source.start;
        end = source.end;
        runSize = source.runSize;
        format = source.format;
        hidden = source.hidden;
        collapsed = source.collapsed;
        selected = source.selected;
        useDefault = source.useDefault;
        outlineLevel = source.outlineLevel;
    }

    int compareProps(FormatRun other)
    {
        // start, end and the links are not compared.
        return runSize != other.runSize || format != other.format || hidden != other.hidden || collapsed != other.collapsed || outlineLevel != other.outlineLevel || selected != other.selected || useDefault != other.useDefault ? 1 : 0;
    }

    final CellFormat2 getFormat()
    {
        return format;
    }

    final int getStart()
    {
        return start;
    }

    final int getEnd()
    {
        return end;
    }

    /**
     * Reports 0 while useDefault is set, whatever runSize holds.
     */
    public final int getSize()
    {
        return !useDefault ? runSize : 0;
    }

    public final boolean isDefault()
    {
        // Also true when runSize is 0 and useDefault is clear.
        return useDefault || runSize == 0;
    }

    int start;
    int end;
    int runSize;
    CellFormat2 format;
    boolean hidden;
    boolean collapsed;
    boolean selected;
    boolean useDefault;
    byte outlineLevel;
    /**
     * copyFields never copies these links.
     */
    transient FormatRun previous;
    transient FormatRun next;
}
