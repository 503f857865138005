package com.calnodor.util;

import java.util.Calendar;

/**
 * A date and time, both as fields (month 1 to 12, weekday 1 Sunday to 7 Saturday) and as a
 * spreadsheet serial number m_nNumber: days since 1899-12-31 with the fraction for the time, where
 * serial 60 is the 29th of February 1900 that the 1900 date system counts. The flag argument 1
 * selects the 1904 date system (serial 0 is 1904-01-01).
 */
public class DateTime {
    /** The serial number of 9999-12-31, the last date there is. */
    public static final double MAX_DATE = 2958465;
    private static final int[] DAYS = { 31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31 };

    public int m_nYear = 1900;
    public int m_nMonth = 1;
    public int m_nDay = 1;
    public int m_nHour;
    public int m_n12Hour = 12;
    public int m_nMinute;
    public int m_nSecond;
    public int m_nMilliSecond;
    public int m_nWeekday = 1;
    public int m_nEraYear = 1900;
    public String m_strShortEraName = "";
    public String m_strMediumEraName = "";
    public String m_strLongEraName = "";
    public double m_nNumber;

    public DateTime() {
    }

    /** The date and time of a serial number of the 1900 date system. */
    public DateTime(double serial) {
        numberToDateTime(serial, 0);
    }

    // ------------------------------------------------------------------ static helpers

    public static boolean isLeapYear(int year) {
        return year % 4 == 0 && (year % 100 != 0 || year % 400 == 0);
    }

    public static boolean isValidDate(double serial) {
        // Any time on 9999-12-31 passes, because the bound is MAX_DATE + 1. Negative serials and
        // NaN fail.
        return serial >= 0 && serial < MAX_DATE + 1;
    }

    public static boolean isValidDate(int serial) {
        return isValidDate((double) serial);
    }

    private static int daysInMonth(int year, int month) {
        return month == 2 && isLeapYear(year) ? 29 : DAYS[month - 1];
    }

    /** Days from 0001-01-01 (day 0) to the given date. */
    private static long dayNumber(int year, int month, int day) {
        // This counts on the Gregorian calendar back to year 1, so dayNumber(1, 1, 1) is 0 and
        // dayNumber(2, 1, 1) is 365.
        long y = year - 1;
        long n = y * 365 + y / 4 - y / 100 + y / 400;
        for (int m = 1; m < month; m++)
            n += daysInMonth(year, m);
        return n + day - 1;
    }

    /**
     * These must stay after DAYS, since static fields start in text order and dayNumber reads
     * DAYS.
     */
    private static final long DAY_1899_12_30 = dayNumber(1899, 12, 30);
    private static final long DAY_1904_01_01 = dayNumber(1904, 1, 1);

    /** The current local date and time as a serial number. */
    public static double getCurrentExcelTime() {
        DateTime dt = new DateTime();
        dt.setNow();
        dt.dateTimeToNumber();
        return dt.m_nNumber;
    }

    /** Milliseconds since 1970 (UTC) of a serial number. */
    public static long numberToEpochMillis(double serial) {
        // Serial 25569.5 gives 43200000, half a day past the epoch.
        return Math.round((serial - 25569) * 86400000.0);
    }

    // ------------------------------------------------------------------ fields

    public void setDate(int month, int day, int year) {
        m_nMonth = month;
        m_nDay = day;
        m_nYear = year;
    }

    public void setTime(int hour, int minute, int second, int milliSecond) {
        m_nHour = hour;
        m_nMinute = minute;
        m_nSecond = second;
        m_nMilliSecond = milliSecond;
    }

    private void setNow() {
        Calendar c = Calendar.getInstance();
        setDate(c.get(Calendar.MONTH) + 1, c.get(Calendar.DATE), c.get(Calendar.YEAR));
        setTime(c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND), c.get(Calendar.MILLISECOND));
    }

    /** Today, as a serial number without time. */
    public boolean getDate(Group group) {
        setNow();
        setTime(0, 0, 0, 0);
        return dateToNumber();
    }

    /** Now, as the time of day alone. */
    public boolean getTime(Group group) {
        setNow();
        return timeToNumber(true);
    }

    /** Now, date and time. */
    public boolean getDateTime(Group group) {
        setNow();
        return dateTimeToNumber();
    }

    // ------------------------------------------------------------------ to numbers

    /**
     * Turns the date fields into m_nNumber. Months and days out of range roll over into the next
     * or previous ones. False when the date is outside the serial range.
     */
    public boolean dateToNumber() {
        // Months roll into years: month 13 of 2000 is January 2001, and month 0 is the previous
        // December.
        int year = m_nYear + Math.floorDiv(m_nMonth - 1, 12);
        int month = Math.floorMod(m_nMonth - 1, 12) + 1;
        if (year < 1 || year > 9999)
            return false;
        // The day is added as an offset, so day 0 is the last day of the previous month and day 32
        // of January is 1 February.
        long day = dayNumber(year, month, 1) + m_nDay - 1;
        double serial = day - DAY_1899_12_30;
        // Before 1 March 1900 the count starts one day later, from 1899-12-31. So 1900-01-01 (2
        // days after the base) is serial 1, and 1900-03-01 stays 61.
        if (serial < 61)
            serial--;
        // The fictitious 29 February 1900 would come out as 1 March; it is forced to 60.
        if (year == 1900 && month == 2 && m_nDay == 29)
            serial = 60;
        m_nNumber = serial;
        // This puts the rolled-over fields back in range and sets the weekday. m_nNumber is set
        // even when the date then proves invalid.
        numberToDate(serial, 0);
        return isValidDate(serial);
    }

    /** The time fields as a fraction of a day, alone when timeOnly, else added to the date. */
    public boolean timeToNumber(boolean timeOnly) {
        // The time is not range-checked when added to a date: 12:00 is 0.5, and hour 25 runs into
        // the next day.
        double t = ((m_nHour * 60.0 + m_nMinute) * 60.0 + m_nSecond + m_nMilliSecond / 1000.0) / 86400.0;
        if (timeOnly) {
            m_nNumber = t;
            // A time alone needs only the total under a day, so 0:90 is accepted as 1:30.
            return m_nHour >= 0 && m_nMinute >= 0 && m_nSecond >= 0 && t < 1;
        }
        if (!dateToNumber())
            return false;
        m_nNumber += t;
        return true;
    }

    public boolean dateTimeToNumber() {
        return timeToNumber(false);
    }

    // ------------------------------------------------------------------ from numbers

    /** Sets the date fields from a serial number; false when it is no valid date. */
    public boolean numberToDate(double serial, int flags) {
        if (!isValidDate(serial))
            return false;
        m_nNumber = serial;
        long whole = (long) Math.floor(serial);
        long day;
        if ((flags & 1) != 0) {
            // The 1904 system has no fictitious day; serial 0 is 1904-01-01.
            day = DAY_1904_01_01 + whole;
        } else if (whole == 60) {
            m_nYear = 1900;
            m_nMonth = 2;
            m_nDay = 29;
            m_nWeekday = 4;
            m_nEraYear = m_nYear;
            return true;
        } else {
            // Below 60 one day is added back, undoing the shift made in dateToNumber.
            day = DAY_1899_12_30 + whole + (whole < 60 ? 1 : 0);
        }
        // day / 366 + 1 is never past the true year, so the loop only counts up. For day 365 it
        // starts at year 1 and ends at year 2.
        int year = (int) (day / 366) + 1;
        while (dayNumber(year + 1, 1, 1) <= day)
            year++;
        int month = 1;
        long rest = day - dayNumber(year, 1, 1);
        while (rest >= daysInMonth(year, month)) {
            rest -= daysInMonth(year, month);
            month++;
        }
        m_nYear = year;
        m_nMonth = month;
        m_nDay = (int) rest + 1;
        // Day 0 (0001-01-01) comes out as 2, Monday, and each later day follows in turn.
        m_nWeekday = (int) ((day + 1) % 7) + 1;
        m_nEraYear = year;
        return true;
    }

    public boolean numberToDate(int serial, int flags) {
        return numberToDate((double) serial, flags);
    }

    /** Sets the date and the time fields from a serial number. */
    public boolean numberToDateTime(double serial, int flags) {
        if (!numberToDate(serial, flags))
            return false;
        setTimeOfDay(serial);
        return true;
    }

    /** The date of a serial number, for showing it in the locale. */
    public boolean numberToDate(ExtendedLocaleInfo locale, double serial, int decimals) {
        return numberToDate(serial, 0);
    }

    /** Date and time, the seconds rounded to the given number of decimals. */
    public boolean numberToDateTime(ExtendedLocaleInfo locale, double serial, int decimals) {
        return numberToDateTime(roundSeconds(serial, decimals), 0);
    }

    /** The time of day of a serial number, the seconds rounded to the given number of decimals. */
    public boolean numberToTime(double serial, int decimals) {
        if (serial < 0 || Double.isNaN(serial) || Double.isInfinite(serial))
            return false;
        serial = roundSeconds(serial, decimals);
        m_nNumber = serial;
        setTimeOfDay(serial);
        return true;
    }

    /** The time fields from the fraction of a serial number. */
    private void setTimeOfDay(double serial) {
        // Rounded to the millisecond, 0.75 gives 18:00. A fraction within half a millisecond of a
        // whole day is capped at 23:59:59.999, so the date fields already set do not roll.
        long ms = Math.round((serial - Math.floor(serial)) * 86400000.0);
        if (ms >= 86400000)
            ms = 86399999;
        m_nHour = (int) (ms / 3600000);
        m_nMinute = (int) (ms / 60000 % 60);
        m_nSecond = (int) (ms / 1000 % 60);
        m_nMilliSecond = (int) (ms % 1000);
        m_n12Hour = m_nHour % 12 == 0 ? 12 : m_nHour % 12;
    }

    private static double roundSeconds(double serial, int decimals) {
        // decimals is clamped to 0 to 3. With 0, the serial is rounded to the nearest whole
        // second.
        double scale = 86400.0 * Math.pow(10, Math.max(0, Math.min(decimals, 3)));
        return Math.floor(serial * scale + 0.5) / scale;
    }

    // ------------------------------------------------------------------ elapsed time

    public int getTotalHours() {
        // The small epsilon lets a product such as 0.5 * 24 that lands just under 12 still count
        // as 12.
        return (int) Math.floor(m_nNumber * 24 + 1e-9);
    }

    public int getTotalMinutes() {
        return (int) Math.floor(m_nNumber * 1440 + 1e-9);
    }

    public double getTotalSeconds() {
        return Math.floor(m_nNumber * 86400 + 1e-6);
    }

    // ------------------------------------------------------------------ periods

    public int getFirstMonthOfQuarter() {
        return (m_nMonth - 1) / 3 * 3 + 1;
    }

    public int getDaysInMonth() {
        return daysInMonth(m_nYear, m_nMonth);
    }

    public static short getDaysInMonth(int month, int year) {
        return (short) daysInMonth(year, month);
    }

    public int getDaysInQuarter() {
        int first = getFirstMonthOfQuarter(), n = 0;
        for (int m = first; m < first + 3; m++)
            n += daysInMonth(m_nYear, m);
        return n;
    }

    public int getDaysInYear() {
        return isLeapYear(m_nYear) ? 366 : 365;
    }

    /** Days in the count years from the start of this date's year. */
    public int getDaysInYears(int count) {
        // For a date in 2000, getDaysInYears(1) is 366 and getDaysInYears(4) is 1461.
        return (int) (dayNumber(m_nYear + count, 1, 1) - dayNumber(m_nYear, 1, 1));
    }

    /** The date, or date and time, as a JDBC escape such as {d '2001-12-31'}. */
    public String dateToJDBCEscape() {
        String date = pad(m_nYear, 4) + "-" + pad(m_nMonth, 2) + "-" + pad(m_nDay, 2);
        if (m_nHour == 0 && m_nMinute == 0 && m_nSecond == 0 && m_nMilliSecond == 0)
            return "{d '" + date + "'}";
        return "{ts '" + date + " " + pad(m_nHour, 2) + ":" + pad(m_nMinute, 2) + ":" + pad(m_nSecond, 2)
                + (m_nMilliSecond != 0 ? "." + pad(m_nMilliSecond, 3) : "") + "'}";
    }

    private static String pad(int v, int width) {
        String s = Integer.toString(v);
        while (s.length() < width)
            s = "0" + s;
        return s;
    }

    // ------------------------------------------------------------------ parsing

    public boolean stringToDateTime(Group group, NumberParser parser, Object info) {
        return stringToDateTime(group, parser, info, null);
    }

    /**
     * Reads a date, a time, or a date and a time from the parser's remaining text, with the numbers
     * of the date in the locale's order and separated by the date separator, '/', '-' or '.',
     * and the time as hours:minutes[:seconds[.fraction]] with an optional AM or PM. Sets the fields
     * and m_nNumber (also the parser's parsedDate); false, with the parser back where it was, when
     * the text is none of these.
     */
    public boolean stringToDateTime(Group group, NumberParser parser, Object info, ExtendedLocaleInfo locale) {
        int from = parser.pos;
        BasicLocaleInfo li = locale != null ? locale : group == null ? null : group.getBasicLocaleInfo();
        char dateSep = li == null || li.m_ctDateSeparator == null ? '/' : li.m_ctDateSeparator.ch;
        char timeSep = li == null || li.m_ctTimeSeparator == null ? ':' : li.m_ctTimeSeparator.ch;
        int order = li == null ? 0 : li.m_eDateOrder;
        parser.skipLeadingSpaces();
        int[] parts = new int[3];
        int count = 0;
        boolean hasDate = false, hasTime = false;
        int save = parser.pos;
        while (count < 3 && readInt(parser)) {
            parts[count++] = parser.intValue;
            char c = parser.peekChar();
            // A character equal to the time separator never counts as a date separator, so with a
            // '.' time separator "12.30" is read as a time.
            if (count < 3 && (c == dateSep || c == '/' || c == '-' || c == '.') && c != timeSep) {
                parser.advance();
            } else {
                break;
            }
        }
        // A single number, or numbers followed by the time separator, is re-read below as a time.
        if (count >= 2 && parser.peekChar() != timeSep) {
            hasDate = true;
            Calendar now = Calendar.getInstance();
            int y, m, d;
            // With two numbers the current year is used. Year-first order takes them as month and
            // day.
            if (count == 2) {
                y = now.get(Calendar.YEAR);
                m = order == 1 ? parts[1] : parts[0];
                d = order == 1 ? parts[0] : parts[1];
            } else if (order == 2) {
                y = parts[0];
                m = parts[1];
                d = parts[2];
            } else if (order == 1) {
                d = parts[0];
                m = parts[1];
                y = parts[2];
            } else {
                m = parts[0];
                d = parts[1];
                y = parts[2];
            }
            // Years 0 to 29 become 2000 to 2029 and 30 to 99 become 1930 to 1999, so 5 is 2005 and
            // 45 is 1945.
            if (y < 30)
                y += 2000;
            else if (y < 100)
                y += 1900;
            // 29 February 1900 is allowed, to match serial 60.
            if (m < 1 || m > 12 || d < 1 || d > daysInMonth(y, m) && !(y == 1900 && m == 2 && d == 29)) {
                parser.pos = from;
                return false;
            }
            setDate(m, d, y);
            setTime(0, 0, 0, 0);
            parser.skipLeadingSpaces();
        } else {
            // Rewound so the first number can be read again as an hour.
            parser.pos = save;
        }
        int timeStart = parser.pos;
        if (readInt(parser) && parser.peekChar() == timeSep) {
            int h = parser.intValue, mi, s = 0, ms = 0;
            parser.advance();
            if (!readInt(parser)) {
                parser.pos = from;
                return false;
            }
            mi = parser.intValue;
            if (parser.peekChar() == timeSep) {
                parser.advance();
                if (!readInt(parser)) {
                    parser.pos = from;
                    return false;
                }
                s = parser.intValue;
                char c = parser.peekChar();
                if (c == '.' || li != null && li.m_ctDecimalSeparator != null && c == li.m_ctDecimalSeparator.ch) {
                    parser.advance();
                    int digitsFrom = parser.pos;
                    if (readInt(parser)) {
                        int n = parser.pos - digitsFrom;
                        // The fraction's digit count sets its scale: ".5" gives 500 ms and ".25"
                        // gives 250 ms.
                        double frac = parser.intValue / Math.pow(10, n);
                        ms = (int) Math.round(frac * 1000);
                    }
                }
            }
            parser.skipLeadingSpaces();
            String rest = parser.substring(parser.pos, parser.remaining()).toUpperCase();
            // A single A or P also counts. Any text after it fails the end check below.
            if (rest.startsWith("AM") || rest.startsWith("PM") || rest.startsWith("A") || rest.startsWith("P")) {
                boolean pm = rest.charAt(0) == 'P';
                if (h < 1 || h > 12) {
                    parser.pos = from;
                    return false;
                }
                // 12 AM becomes 0, 12 PM stays 12, and 1 PM becomes 13.
                h = h % 12 + (pm ? 12 : 0);
                parser.skip(rest.startsWith("AM") || rest.startsWith("PM") ? 2 : 1);
            }
            if (h > 23 || mi > 59 || s > 59) {
                parser.pos = from;
                return false;
            }
            setTime(h, mi, s, ms);
            hasTime = true;
        } else {
            parser.pos = timeStart;
        }
        parser.skipLeadingSpaces();
        // All the remaining text must be used; trailing characters reject the whole string.
        if (!hasDate && !hasTime || !parser.atEnd()) {
            parser.pos = from;
            return false;
        }
        // A time alone stands on day 0, so that dateTimeToNumber gives the time's fraction as well
        if (!hasDate)
            setDate(1, 0, 1900);
        boolean ok = hasDate ? dateTimeToNumber() : timeToNumber(true);
        if (!ok) {
            parser.pos = from;
            return false;
        }
        m_n12Hour = m_nHour % 12 == 0 ? 12 : m_nHour % 12;
        parser.parsedDate = m_nNumber;
        return true;
    }

    private static boolean readInt(NumberParser parser) {
        int start = parser.pos;
        int v = 0;
        // At most 9 digits are read, so the value (up to 999999999) always fits in an int.
        while (parser.pos < parser.end && parser.text[parser.pos] >= '0' && parser.text[parser.pos] <= '9' && parser.pos - start < 9)
            v = v * 10 + (parser.text[parser.pos++] - '0');
        parser.intValue = v;
        return parser.pos > start;
    }

    /** Whether a serial number has a date part worth showing (one day or more). */
    public static boolean hasDisplayableDateComponent(double serial) {
        return serial >= 1 && isValidDate(serial);
    }

    /** Whether a serial number has a time of day. */
    public static boolean hasValidTimeComponent(double serial) {
        // Whole numbers have no time part, however large.
        return serial >= 0 && serial - Math.floor(serial) != 0;
    }
}
