package com.f1j.spreadsheet;

import com.calnodor.util.CopyInfo;
import com.calnodor.util.F1Exception;
import com.calnodor.util.Obj;

import java.io.Serializable;

public class FormatRun extends Obj implements Serializable
{

    /**
     * Cross-book copies also remap the format into the target book's table.
     */
    public FormatRun cloneFor(CopyContext copyinfo)
        throws F1Exception
    {
        return new FormatRun(this, copyinfo);
    }

    public void copyFrom(FormatRun formatrun, CopyInfo copyinfo)
        throws F1Exception
    {
        copyFields(formatrun);
        CopyContext copycontext = (CopyContext)copyinfo;
        // A null or same-book context keeps the same CellFormat2 reference.
        if(copycontext != null && copycontext.isCrossBook())
            format = copycontext.targetBook.formatList.mapFrom(copycontext.sourceBook.formatList, format, copycontext);
    }

    public String toString()
    {
        return super.toString();
    }

    FormatRun(int i, int j, boolean flag, CellFormat2 cellformat2)
    {
        // The start is left at 0, and RunList.mergeRuns recomputes it from the previous run's end.
        end = i;
        init(j, flag, cellformat2);
    }

    FormatRun(FormatRun formatrun)
    {
        copyFields(formatrun);
    }

    FormatRun(FormatRun formatrun, CopyInfo copyinfo)
        throws F1Exception
    {
        copyFrom(formatrun, copyinfo);
    }

    void init(int i, boolean flag, CellFormat2 cellformat2)
    {
        runSize = i;
        collapsed = flag;
        // New runs are hidden with useDefault false, so mergeRuns applies the list defaults to
        // them.
        hidden = true;
        format = cellformat2;
        useDefault = false;
        selected = false;
        outlineLevel = 0;
    }

    void setSizeAndFlags(int i, boolean flag, boolean flag1)
    {
        // A size of 0 means "use the default" and leaves runSize unchanged. A negative size also
        // leaves runSize unchanged but clears useDefault.
        useDefault = i == 0;
        if(i > 0)
            runSize = i;
        hidden = flag;
        collapsed = flag1;
    }

    /**
     * previous and next are not copied, so the caller must link the copy into a list.
     */
    void copyFields(FormatRun formatrun)
    {
        start = formatrun.start;
        end = formatrun.end;
        runSize = formatrun.runSize;
        format = formatrun.format;
        hidden = formatrun.hidden;
        collapsed = formatrun.collapsed;
        selected = formatrun.selected;
        useDefault = formatrun.useDefault;
        outlineLevel = formatrun.outlineLevel;
    }

    int compareProps(FormatRun formatrun)
    {
        // Formats are compared by reference, so equal-looking formats from different instances are
        // treated as different.
        return runSize != formatrun.runSize || format != formatrun.format || hidden != formatrun.hidden || collapsed != formatrun.collapsed || outlineLevel != formatrun.outlineLevel || selected != formatrun.selected || useDefault != formatrun.useDefault ? 1 : 0;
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

    public final int getSize()
    {
        // A run using the default reports size 0.
        return !useDefault ? runSize : 0;
    }

    public final boolean isDefault()
    {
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
    transient FormatRun previous;
    transient FormatRun next;
}
