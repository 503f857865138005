/*
 * Text field holding a date, converting between its text and a numeric date value. getNumber
 * parses the text as a date for the adapter's group and falls back to a plain number that
 * DateTime.isValidDate accepts; setNumber formats a number back into text through a shared
 * FormatSpec. Both run under the adapter lock and release it in finally. The constructor fills the
 * field from a fresh DateTime through loadFromDate and keeps the existing text if that fails.
 */
package com.f1j.swing.tools;

import com.f1j.awt.Adapter;
import com.calnodor.util.Cell;
import com.calnodor.util.DateTime;
import com.calnodor.util.FormatBuffer;
import com.calnodor.util.FormatSpec;
import com.calnodor.util.Group;
import com.calnodor.util.Locale;
import com.calnodor.util.StringParser;

public class DateNumberField extends FormatFieldBase {
    private Adapter adapter;
    private Cell numberBuffer;
    private DateTime dateValue;
    private FormatSpec numberFormatter;
    private FormatBuffer formatBuffer;

   /** Constructor.

    *
    *  @param parent the owner.
    *  @param format format id passed to the base field
    */
    public DateNumberField (Adapter parent, int format) {
        super (format);
        adapter = parent;
        numberBuffer = new Cell ();

        dateValue = new DateTime ();
        numberFormatter = new FormatSpec (0, false);
        formatBuffer = new FormatBuffer ();
        loadFromDate ();
    }

    public double getNumber () throws ComponentException {
        double value = 0.0;

        adapter.getLock ();

        try {
            String text = getText ();
            Group group = adapter.getGroup ();

            StringParser parser = group.getStringParser (text);

            // The text is first read as a date string for the group; only when that fails is it
            // read as a plain number.
            boolean dateValid = dateValue.stringToDateTime (group,
                parser, null);

            if (dateValid) {
                dateValue.dateTimeToNumber ();
                value = dateValue.m_nNumber;
            } else {
                try {
                    // Non-numeric text makes Double.valueOf throw, which, like a number rejected
                    // by isValidDate, ends in failParse.
                    double number = Double.valueOf (text);

                    if (DateTime.isValidDate (number))
                        value = number;
                    else
                        value = failParse ();
                } catch (Throwable any) {
                    value = failParse ();
                }
            }
        } finally {
            adapter.releaseLock ();
        }
        return value;
    }

    public void setNumber (double value) throws ComponentException {

        adapter.getLock ();

        try {
            boolean validInput = DateTime.isValidDate (value);

            // An invalid value throws here, before numberBuffer or the text change.
            if (!validInput)
                failParse ();

            numberBuffer.setValue (value);
            // values with a time part use value format 22, whole days 14
            int auto = value - (int)value > 0 ?
                22
                : 14;
            Group group = adapter.getGroup ();
            // numberFormatter is parsed anew from the chosen value format on every call, so it
            // always matches the latest value. Example: 45000.25 leaves 0.25 and uses format 22,
            // 45000.0 leaves 0 and uses 14.
            applyDateFormat (auto, group);

            numberFormatter.formatValue (group, numberBuffer, 
                formatBuffer);
            setText (formatBuffer.toString ());
        } finally {
            adapter.releaseLock ();
        }
    }

    /**
     * Always throws; the double return type lets getNumber use it inside assignments.
     */
    private double failParse () throws ComponentException {
        throw new ComponentException (this, 0x0000028E);
    }

    private void applyDateFormat (int where, Group group) {
        StringParser parser = group.getStringParser (
            group.getExtendedLocaleInfo ().m_valueFormats[where]);
        numberFormatter.parse (group, parser, null,
            Locale.getBasicLocaleInfo (group, 1610612736));
    }

    private void loadFromDate () {
        adapter.getLock ();
        try {
            dateValue.getDateTime (adapter.getGroup ());
            dateValue.dateToNumber ();
            // setNumber takes the adapter lock again while this call already holds it.
            setNumber (dateValue.m_nNumber);
        } catch (Throwable any) {
            // keep the current text if the date cannot be shown

        } finally {
            adapter.releaseLock ();
        }
    }
}
