package com.f1j.ss.report.xml;

import com.f1j.data.RangeXmlReader;

/**
 * Reads the output of a report stylesheet into its range: "row" elements of "cell" elements,
 * laid out as they are, with no header row of field names.
 */
public class ReportRangeXmlReader extends RangeXmlReader {
    protected boolean writesFieldNames() {
        return false;
    }
}
