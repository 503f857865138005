/*
 * A stand-in for the report server's parameter-file writer AcReportParameters (outside code that
 * no registry serves): it keeps the parameters in order and writes one "name=value" line each.
 */
package com.actuate.ers.util;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

public class AcReportParameters {
    private final Map<String, String> values = new LinkedHashMap<String, String>();

    public void setParameter(String name, String value, boolean hidden, boolean required) {
        values.put(name, value == null ? "" : value);
    }

    public void setParameter(String name, int value, boolean hidden, boolean required) {
        values.put(name, Integer.toString(value));
    }

    /** An empty parameter of the given type. */
    public void setParameter(String name, Object value, int type, boolean hidden, boolean required) {
        values.put(name, value == null ? "" : value.toString());
    }

    public void setParameter(String name, double value, boolean hidden, boolean required, boolean isDate) {
        values.put(name, Double.toString(value));
    }

    public void setParameter(String name, Date value, boolean hidden, boolean required, boolean isDate) {
        values.put(name, value == null ? "" : Long.toString(value.getTime()));
    }

    public void write(OutputStream out) throws IOException {
        Writer writer = new OutputStreamWriter(out, "UTF-8");
        for (Map.Entry<String, String> e : values.entrySet()) {
            writer.write(e.getKey() + "=" + e.getValue() + "\n");
        }
        writer.flush();
    }
}
