package com.calnodor.util;

public class ExtendedLocaleInfo
extends BasicLocaleInfo {
public static final short kLocalFmtGeneral = 0;
public static final short kLocalFmtFixedNoT0 = 1;
public static final short kLocalFmtFixedNoT2 = 2;
public static final short kLocalFmtFixed0 = 3;
public static final short kLocalFmtFixed2 = 4;
public static final short kLocalFmtCurrency0 = 5;
public static final short kLocalFmtCurrencyRed0 = 6;
public static final short kLocalFmtCurrency2 = 7;
public static final short kLocalFmtCurrencyRed2 = 8;
public static final short kLocalFmtPercent0 = 9;
public static final short kLocalFmtPercent2 = 10;
public static final short kLocalFmtScientific2 = 11;
public static final short kLocalFmtFraction1 = 12;
public static final short kLocalFmtFraction2 = 13;
public static final short kLocalFmtDate = 14;
public static final short kLocalFmtDmmmyy = 15;
public static final short kLocalFmtDmmm = 16;
public static final short kLocalFmtMmmyy = 17;
public static final short kLocalFmtHmmampm = 18;
public static final short kLocalFmtHmmssampm = 19;
public static final short kLocalFmtHmm = 20;
public static final short kLocalFmtHmmss = 21;
public static final short kLocalFmtDateTime = 22;
public static final short kLocalFmtUSCurrency0 = 23;
public static final short kLocalFmtUSCurrencyRed0 = 24;
public static final short kLocalFmtUSCurrency2 = 25;
public static final short kLocalFmtUSCurrencyRed2 = 26;
public static final short kLocalFmtAlwaysMdyy = 30;
public static final short kLocalFmtFeYyyymd = 31;
public static final short kLocalFmtFeHmm = 32;
public static final short kLocalFmtFeHmmss = 33;
public static final short kLocalFmtCurrencyNoSym0 = 37;
public static final short kLocalFmtCurrencyNoSymRed0 = 38;
public static final short kLocalFmtCurrencyNoSym2 = 39;
public static final short kLocalFmtCurrencyNoSymRed2 = 40;
public static final short kLocalFmtAccountingNoSym0 = 41;
public static final short kLocalFmtAccounting0 = 42;
public static final short kLocalFmtAccountingNoSym2 = 43;
public static final short kLocalFmtAccounting2 = 44;
public static final short kLocalFmtMmss = 45;
public static final short kLocalFmt_H_mmss = 46;
public static final short kLocalFmtMmss0 = 47;
public static final short kLocalFmtScientific1 = 48;
public static final short kLocalFmtText = 49;
public static final short kLocalFmtJaYyyym = 55;
public static final short kLocalFmtJaMd = 56;
public static final short kLocalFmtJaGemd = 57;
public static final short kLocalFmtJaGggemd = 58;
public static final short kLocalFmtKoYyyymmdd = 55;
public static final short kLocalFmtKoDate = 56;
public static final short kLocalFmtKoHanjaDate = 57;
public static final short kLocalFmtKoMmdd = 58;
public static final short kLocalFmtTwAmpmhmm = 55;
public static final short kLocalFmtTwAmpmhmmss = 56;
public static final short kLocalFmtTwEmd = 57;
public static final short kLocalFmtTwLongEmd = 58;
public static final short kLocalFmtCnAmpmhmm = 55;
public static final short kLocalFmtCnAmpmhmmss = 56;
public static final short kLocalFmtCnYyyym = 57;
public static final short kLocalFmtCnMd = 58;
public String[] m_valueFormats;
public boolean[] m_valueFormatHidden;
public int[] m_valueFormatMapping;
public boolean[] m_valueFormatIsCurrency;
public byte[] m_valueFormatsToWrite;
public CellReference[] m_longMonthNames;
public CellReference[] m_shortMonthNames;
public CellReference[] m_longDayNames;
public CellReference[] m_shortDayNames;
public CellReference[] m_altLongDayNames;
public CellReference[] m_altShortDayNames;
public String m_strLeftDateField;
public String m_strMiddleDateField;
public String m_strRightDateField;
public String m_strLeftShortEraDateField;
public String m_strMiddleShortEraDateField;
public String m_strRightShortEraDateField;
public String m_strLeftLongEraDateField;
public String m_strMiddleLongEraDateField;
public String m_strRightLongEraDateField;
public String m_strLeftFeLongDateField;
public String m_strMiddleFeLongDateField;
public String m_strRightFeLongDateField;
public int m_nMonthDigits;
public int m_nDayDigits;
public int m_nYearDigits;
public String m_strLeftDateFieldDesc;
public String m_strMiddleDateFieldDesc;
public String m_strRightDateFieldDesc;
public String m_strLeftDateFieldDescHan;
public String m_strMiddleDateFieldDescHan;
public String m_strRightDateFieldDescHan;
public int m_nHourDigits;
public boolean m_bWantAMPM;
public boolean m_bLeftAMPM;
public static final short eTimeScaleYears = 0;
public static final short eTimeScaleMonths = 1;
public static final short eTimeScaleDays = 2;
public static final short eTimeScaleHours = 3;
public static final short eTimeScaleMinutes = 4;
public static final short eTimeScaleSeconds = 5;
public static final char eInputUndefined = '\u0000';
public static final char eInputUnknownNumber = '\u0100';
public static final char eInputDayNumber = '\u0101';
public static final char eInputMonthNumber = '\u0102';
public static final char eInputYearNumber = '\u0103';
public static final char eInputEraYearNumber = '\u0104';
public static final char eInputHourNumber = '\u0105';
public static final char eInputMinuteNumber = '\u0106';
public static final char eInputSecondNumber = '\u0107';
public static final char eInputMonthName = '\u0200';
public static final char eInputEraName = '\u0300';
public static final char eInputMonthLabel = '\u0400';
public static final char eInputDayLabel = '\u0500';
public static final char eInputYearLabel = '\u0600';
public static final char eInputDateSeparator = '\u0700';
public static final char eInputComma = '\u0800';
public static final char eInputPeriod = '\u0900';
public static final char eInputAMPM = '\u0a00';
public static final char eInputTimeSeparator = '\u0b00';
public static final char eInputHourLabel = '\u0c00';
public static final char eInputMinuteLabel = '\u0d00';
public static final char eInputSecondLabel = '\u0e00';
public static final char eInputMonthLabelHangul = '\u0f00';
public static final char eInputDayLabelHangul = '\u1000';
public static final char eInputYearLabelHangul = '\u1100';
public static final int kInputTypeMask = 65280;
public char[][] m_inputFormats;
public char[][] m_inputTokenData;
public short[][] m_inputTokenWeights;
public int[] m_inputTokenIndexLatin1 = new int[257];
private static int s_nObjType = LocaleObj.getNextObjType();

public final CellReference getLongMonthName(int i) {
    return this.m_longMonthNames[i - 1];
}

public final CellReference getShortMonthName(int i) {
    return this.m_shortMonthNames[i - 1];
}

public final CellReference getLongDayName(int i) {
    return this.m_longDayNames[i - 1];
}

public final CellReference getShortDayName(int i) {
    return this.m_shortDayNames[i - 1];
}

public final CellReference getAltLongDayName(int i) {
    return this.m_altLongDayNames[i - 1];
}

public final CellReference getAltShortDayName(int i) {
    return this.m_altShortDayNames[i - 1];
}

public final short getPreferredTimeFormatIndex(boolean bl) {
    if (bl) {
        return this.m_bWantAMPM ? (short) 19 : (short) 21;
    }
    return this.m_bWantAMPM ? (short) 18 : (short) 20;
}

public final String getTimeScaleFormat(short s) {
    int n = 0;
    switch (s) {
        case 0: {
            switch (this.m_eDateTimeType) {
                default: {
                    return this.m_nYearDigits == 4 ? "yyyy" : "yy";
                }
            }
        }
        case 1: {
            switch (this.m_eDateTimeType) {
                default: {
                    n = 17;
                    break;
                }
            }
            return this.m_valueFormats[n];
        }
        case 2: {
            switch (this.m_eDateTimeType) {
                default: {
                    n = 14;
                    break;
                }
            }
            return this.m_valueFormats[n];
        }
        case 3: {
            switch (this.m_eDateTimeType) {
                default: {
                    return this.m_bWantAMPM ? (this.m_bLeftAMPM ? new StringBuffer().append(this.m_stAMPM.toString()).append("\\ h").toString() : new StringBuffer().append("h\\ ").append(this.m_stAMPM).toString()) : "h";
                }
            }
        }
        case 4: {
            switch (this.m_eDateTimeType) {
                default: {
                    n = this.m_bWantAMPM ? 18 : 20;
                    break;
                }
            }
            return this.m_valueFormats[n];
        }
        case 5: {
            switch (this.m_eDateTimeType) {
                default: {
                    n = this.m_bWantAMPM ? 19 : 21;
                    break;
                }
            }
            return this.m_valueFormats[n];
        }
    }
    return this.m_valueFormats[n];
}

public ExtendedLocaleInfo(int lcidFormat, int lcidUI) {
    super(s_nObjType, lcidFormat, lcidUI);
}

public static int getObjType() {
    return s_nObjType;
}
}
