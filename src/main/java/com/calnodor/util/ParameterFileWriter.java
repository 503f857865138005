package com.calnodor.util;

import java.io.IOException;
import java.io.Writer;

/**
 * Writes a book's parameters as text: first the number of entries, then one line an entry with
 * the name, the value, the value type and the hidden, required and ad hoc flags (1 or 0),
 * separated by tabs. Tabs and line breaks in names and values are written as \t, \n and \\.
 */
public class ParameterFileWriter {
    private final Writer out;
    private final short fileType;

    public ParameterFileWriter(Group group, Writer out, short fileType) {
        this.out = out;
        this.fileType = fileType;
    }

    public void writeCount(int count) throws IOException {
        out.write(Integer.toString(count));
        out.write('\n');
    }

    public void writeParameter(String name, String value, short type) throws IOException {
        writeParameterWithFlags(name, value, type, false, false, false);
    }

    public void writeParameterWithFlags(String name, String value, short type, boolean hidden, boolean required,
            boolean adHoc) throws IOException {
        // A null name or value is written as an empty field, so it reads back as an empty string.
        out.write(escape(name));
        out.write('\t');
        out.write(escape(value));
        out.write('\t');
        out.write(Short.toString(type));
        out.write('\t');
        out.write(hidden ? '1' : '0');
        out.write('\t');
        out.write(required ? '1' : '0');
        out.write('\t');
        out.write(adHoc ? '1' : '0');
        out.write('\n');
    }

    private static String escape(String s) {
        if (s == null)
            return "";
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Backslashes are doubled so that the text \t in a value stays apart from an escaped
            // tab.
            if (c == '\\')
                sb.append("\\\\");
            else if (c == '\t')
                sb.append("\\t");
            else if (c == '\n')
                sb.append("\\n");
            else if (c != '\r')
                sb.append(c);
        }
        return sb.toString();
    }

    public void finish() throws IOException {
        // This flushes but does not close the writer, which stays the caller's to close.
        out.flush();
    }
}
