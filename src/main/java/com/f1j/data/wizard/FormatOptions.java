package com.f1j.data.wizard;

import java.util.Vector;

/**
 * The value formats the wizard applies to a report's fields: per field, a format type (0 for no
 * conversion) and a number format, and whether conversion is on at all.
 */
public class FormatOptions {
    /** The format choice of one field. */
    public static class Field {
        private final String name;
        private int formatType;
        private String format;

        /**
         * A new field starts with format type 0 (no conversion) and a null format.
         */
        Field(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        public int getFormatType() {
            return formatType;
        }

        public void setFormatType(int type) {
            formatType = type;
        }

        public String getFormat() {
            return format;
        }

        public void setFormat(String format) {
            this.format = format;
        }
    }

    /**
     * Fields are kept in the order given to setFieldNames; when a name repeats, getField finds the
     * first.
     */
    private final Vector fields = new Vector();
    private boolean conversionEnabled;

    /** Starts over with the given fields, none converted. */
    public void setFieldNames(String[] names) {
        fields.removeAllElements();
        // A null array leaves no fields.
        for (int i = 0; names != null && i < names.length; i++)
            fields.addElement(new Field(names[i]));
    }

    public String[] getFieldNames() {
        String[] names = new String[fields.size()];
        for (int i = 0; i < names.length; i++)
            names[i] = ((Field) fields.elementAt(i)).getName();
        return names;
    }

    /** The field of that name; null when the report has none. */
    public Field getField(String name) {
        for (int i = 0; i < fields.size(); i++) {
            Field f = (Field) fields.elementAt(i);
            // The match is exact and case-sensitive; the first field with the name wins.
            if (f.getName().equals(name))
                return f;
        }
        return null;
    }

    public boolean isConversionEnabled() {
        return conversionEnabled;
    }

    public void setConversionEnabled(boolean enabled) {
        conversionEnabled = enabled;
    }
}
