package com.calnodor.util;

import com.f1j.math.MathUtil;

import java.io.Serializable;

public class FormatSection extends TextBuffer implements ParseConstants, Serializable
{
    short kind;
    short subKind;
    double conditionValue;
    boolean negativeFlag;
    boolean hasEra;
    boolean parenthesized;
    boolean hasColor;
    boolean hasDate;
    boolean hasTime;
    boolean hasCondition;
    boolean elapsed;
    short colorIndex;
    int colorNumber;
    int decimalShift;
    int fractionDigits;
    FormatFlags[] digitGroups = new FormatFlags[3];

    FormatSection()
    {
        for (int i = 0; i < 3; i++)
        {
            digitGroups[i] = new FormatFlags();
        }
        clear();
    }

    void copyFrom(FormatSection formatsection)
    {
        clear();
        kind = formatsection.kind;
        subKind = formatsection.subKind;
        conditionValue = formatsection.conditionValue;
        negativeFlag = formatsection.negativeFlag;
        hasEra = formatsection.hasEra;
        parenthesized = formatsection.parenthesized;
        hasColor = formatsection.hasColor;
        hasDate = formatsection.hasDate;
        hasTime = formatsection.hasTime;
        elapsed = formatsection.elapsed;
        hasCondition = formatsection.hasCondition;
        colorIndex = formatsection.colorIndex;
        colorNumber = formatsection.colorNumber;
        decimalShift = formatsection.decimalShift;
        fractionDigits = formatsection.fractionDigits;
        for (int i = 0; i < 3; i++)
        {
            digitGroups[i].copyFrom(formatsection.digitGroups[i]);
        }
        super.assign(formatsection);
    }

    boolean sameAs(FormatSection formatsection)
    {
        boolean same = 
            kind == formatsection.kind && 
                subKind == formatsection.subKind &&
                conditionValue == formatsection.conditionValue && 
                negativeFlag == formatsection.negativeFlag && 
                hasEra == formatsection.hasEra &&
                parenthesized == formatsection.parenthesized && 
                hasColor == formatsection.hasColor && 
                hasDate == formatsection.hasDate && 
                hasTime == formatsection.hasTime &&
                hasCondition == formatsection.hasCondition && 
                colorIndex == formatsection.colorIndex && 
                colorNumber == formatsection.colorNumber &&
                decimalShift == formatsection.decimalShift && 
                fractionDigits == formatsection.fractionDigits && 
                super.contentEquals(formatsection);
        for (int i = 0; i < 3; i++)
        {
            if (!digitGroups[i].sameAs(formatsection.digitGroups[i]))
            {
                same = false;
            }
        }

        return same;
    }

    public void clear()
    {
        super.clear();
        kind = 9;
        subKind = 7;
        conditionValue = 0.0D;
        negativeFlag = false;
        hasEra = false;
        parenthesized = false;
        hasColor = false;
        hasDate = false;
        hasTime = false;
        elapsed = false;
        hasCondition = false;
        colorIndex = 9;
        colorNumber = 0;
        decimalShift = 0;
        fractionDigits = 0;
        for (int i = 0; i < 3; i++)
        {
            digitGroups[i].clear();
        }

    }

    boolean parseInput(Group group, NumberParser numberparser, BasicLocaleInfo basiclocaleinfo)
    {
        FormatSymbols formatsymbols = FormatSymbols.getFormatSymbols(group, basiclocaleinfo);
        WeightTableBase weighttablebase = numberparser.weights;
        int start = numberparser.pos;
        boolean parsed = false;
        // The first pass prefers date/time meanings, the second numeric ones.
        for (int j = 0; j < 2 && !parsed; j++)
        {
            boolean questionSeen = false;
            numberparser.pos = start;
            int ampmSeen = 0;
            int hourFlagPos = -1;
            int digitGroup = 0;
            int endMarker = 32;
            clear();

            done: while (true)
            {
                if (numberparser.matchText(formatsymbols.generalString))
                {
                    if (kind == 9)
                    {
                        kind = 0;
                        appendChar('\0');
                        continue;
                    }
                } else
                {
                    short code = numberparser.nextCode();
                    if (code != 0 && code != formatsymbols.semicolonChar.weight)
                    {
                        for (int attempt = j; attempt < j + 2; attempt++)
                        {
                            int mode = attempt % 2;
                            if (code == formatsymbols.openBracketChar.weight)
                            {
                                if (!numberparser.matchCode((short) 36))
                                {
                                    bracket:
                                    {
                                        for (int op = 0; op < 6; op++)
                                        {
                                            if (numberparser.consumeSymbol(formatsymbols.comparisonOps[op]))
                                            {
                                                if (subKind != 7)
                                                {
                                                    break done;
                                                }
                                                hasCondition = true;
                                                subKind = (short) op;
                                                if (numberparser.consumeSymbol(basiclocaleinfo.m_ctDecimalSeparator))
                                                {
                                                    conditionValue = numberparser.doubleValue;
                                                }
                                                break bracket;
                                            }
                                        }
                                        for (int color = 0; color < 9; color++)
                                        {
                                            if (numberparser.matchToken(formatsymbols.colorNames[color]))
                                            {
                                                if (hasColor)
                                                {
                                                    break bracket;
                                                }
                                                hasColor = true;
                                                colorIndex = (short) color;
                                                if (colorIndex == 8 && numberparser.parseInt())
                                                {
                                                    if (numberparser.intValue < 1 || numberparser.intValue > 56)
                                                    {
                                                        break done;
                                                    }
                                                    colorNumber = numberparser.intValue - 1;
                                                }
                                                break bracket;
                                            }
                                        }
                                        if (!numberparser.matchExact(formatsymbols.hourChar) && 
                                                !numberparser.matchExact(formatsymbols.minuteChar) && 
                                                !numberparser.matchExact(formatsymbols.secondChar) || 
                                                mode != 0 || kind != 9 && kind != 3)
                                        {
                                            break done;
                                        }
                                        kind = 4;
                                        elapsed = true;
                                        short unit = numberparser.peek(-1);
                                        appendChar(unit == formatsymbols.hourChar.weight ? '\u001a' : (unit == formatsymbols.minuteChar.weight ? '\u001b' : '\u001c'));
                                        appendChar((char) numberparser.matchLen);
                                        if (unit == formatsymbols.secondChar.weight && 
                                            numberparser.peekCode() == basiclocaleinfo.m_ctDecimalSeparator.weight && 
                                            numberparser.peek(1) == formatsymbols.zeroChar.weight)
                                        {
                                            numberparser.advance();
                                            if (!numberparser.matchExact(formatsymbols.zeroChar))
                                            {
                                                break done;
                                            }
                                            decimalShift = numberparser.matchLen;
                                        }
                                        hasTime = true;
                                    }
                                } else
                                {
                                    appendChar('\u0019');
                                    int dash = numberparser.indexOfCode((short) 45);
                                    int close = numberparser.indexOfCode((short) 93);
                                    if (close < dash || dash < 0)
                                    {
                                        dash = close;
                                    }
                                    if (dash < 0)
                                    {
                                        break done;
                                    }
                                    int symbolLength = dash - numberparser.pos;
                                    if (symbolLength > 0)
                                    {
                                        if (mode == 0 || (kind != 9 && !hasDigits()))
                                        {
                                            break done;
                                        }
                                        kind = 2;
                                    }
                                    appendChar((char) symbolLength);
                                    appendChars(numberparser.text, numberparser.pos, symbolLength);
                                    numberparser.pos = dash;
                                    int localeId = 0;
                                    if (numberparser.matchCode((short) 45) && 
                                        numberparser.parseOptionalInt())
                                    {
                                        localeId = numberparser.intValue;
                                    }
                                    appendChar((char) localeId);
                                    appendChar((char) (localeId >>> 16));
                                }

                                int closePos = numberparser.indexOfSymbol(formatsymbols.closeBracketChar);
                                if (closePos < 0)
                                {
                                    break done;
                                }
                                numberparser.pos = closePos + 1;
                                continue done;
                            }
                            if (code == formatsymbols.quoteChar.weight)
                            {
                                if (mode != 0 && numberparser.matchText(basiclocaleinfo.m_stCurrencySymbol))
                                {
                                    if (numberparser.nextCode() == formatsymbols.quoteChar.weight)
                                    {
                                        if (kind != 9 && !hasDigits())
                                        {
                                            break done;
                                        }
                                        kind = 2;
                                        appendChar('\u0005');
                                        continue done;
                                    }
                                    numberparser.back();
                                }
                                appendChar('\u0013');
                                int quoteEnd = numberparser.indexOfSymbol(formatsymbols.quoteChar);
                                if (quoteEnd < 0)
                                {
                                    break done;
                                }
                                int quotedLength = quoteEnd - numberparser.pos;
                                appendChar((char) quotedLength);
                                appendChars(numberparser.text, numberparser.pos, quotedLength);
                                numberparser.pos = quoteEnd + 1;
                                continue done;
                            }
                            if (code == formatsymbols.starChar.weight)
                            {
                                if (hasEra)
                                {
                                    break done;
                                }
                                hasEra = true;
                                appendChar('\u0015');
                                if (numberparser.peekCode() == 0)
                                {
                                    break done;
                                }
                                appendChar(numberparser.nextChar());
                                continue done;
                            }
                            if (code == formatsymbols.underscoreChar.weight)
                            {
                                appendChar('\u0016');
                                if (numberparser.peekCode() == 0)
                                {
                                    break done;
                                }
                                appendChar(numberparser.nextChar());
                                continue done;
                            }
                            if (code == basiclocaleinfo.m_ctUserEscape.weight)
                            {
                                if (numberparser.atEnd())
                                {
                                    break done;
                                }
                                appendChar('\u0012');
                                if (numberparser.peekCode() == 40)
                                {
                                    parenthesized = true;
                                }
                                appendChar(numberparser.nextChar());
                                continue done;
                            }
                            if (mode == 0)
                            {
                                if (code == basiclocaleinfo.m_ctDateSeparator.weight && hasDate)
                                {
                                    appendChar('\u0017');
                                    continue done;
                                }
                                if (code == basiclocaleinfo.m_ctTimeSeparator.weight && hasTime)
                                {
                                    appendChar('\u0018');
                                    continue done;
                                }
                            } else
                            {
                                if (fractionDigits == 0 && 
                                        (code == formatsymbols.zeroChar.weight || 
                                        code == formatsymbols.hashChar.weight || 
                                        code == formatsymbols.questionChar.weight))
                                {
                                    if (kind == 9)
                                    {
                                        kind = 1;
                                    }
                                    if (!hasDigits())
                                    {
                                        break done;
                                    }
                                    appendChar(code == formatsymbols.zeroChar.weight ? '\u0001' : (code == formatsymbols.hashChar.weight ? '\u0002' : '\u0003'));
                                    if (kind == 6)
                                    {
                                        if (fractionDigits != 0)
                                        {
                                            break done;
                                        }
                                        if (code == formatsymbols.questionChar.weight)
                                        {
                                            if (digitGroups[2].count == 0)
                                            {
                                                digitGroups[2].enabled = true;
                                            }
                                            questionSeen = true;
                                        } else
                                        if (questionSeen)
                                        {
                                            break done;
                                        }
                                    }
                                    appendChar((char) digitGroup);
                                    digitGroups[digitGroup].count++;
                                    continue done;
                                }
                                if (kind == 6 && fractionDigits == 0 && 
                                        weighttablebase.isDigit(code))
                                {
                                    if (digitGroup == 2 && digitGroups[2].count == 0)
                                    {
                                        // A literal denominator such as "# ?/16"
                                        digitGroups[2].enabled = true;
                                        numberparser.skipChar();
                                        int digitStart = numberparser.pos;
                                        numberparser.parseInt();
                                        fractionDigits = numberparser.intValue;
                                        digitGroups[2].count = numberparser.pos - digitStart;
                                        while (digitStart++ < numberparser.pos)
                                        {
                                            appendChar('\u0003');
                                            appendChar('\u0002');
                                        }
                                        continue done;
                                    }
                                    break done;
                                }
                                if (code == formatsymbols.percentChar.weight)
                                {
                                    if (kind != 9 && kind != 1)
                                    {
                                        if (!hasDigits())
                                        {
                                            return false;
                                        }
                                    } else
                                    {
                                        kind = 5;
                                    }
                                    decimalShift -= 2;
                                    appendChar('\u0007');
                                    continue done;
                                }
                                if (code == formatsymbols.exponentChar.weight)
                                {
                                    if (kind != 9 && !hasDigits())
                                    {
                                        break done;
                                    }
                                    kind = 7;
                                    appendChar('\u0006');
                                    char c = weighttablebase.isSameCase(code, formatsymbols.exponentChar.weight) ? '\0' : '\u0001';
                                    short sign = numberparser.nextCode();
                                    if (sign == 43)
                                    {
                                        c |= 2;
                                    } else
                                    if (sign != 45)
                                    {
                                        break done;
                                    }
                                    appendChar(c);
                                    digitGroup = 2;
                                    continue done;
                                }
                                if (kind == 1 && digitGroup <= 0 && code == formatsymbols.slashChar.weight)
                                {
                                    appendChar('\b');
                                    kind = 6;
                                    // Digits just before the slash form the numerator
                                    for (int back = 2; numberparser.pos - back >= start; back++)
                                    {
                                        short previous = numberparser.weightedText[numberparser.pos - back];
                                        if (previous != formatsymbols.zeroChar.weight && previous != formatsymbols.hashChar.weight && previous != formatsymbols.questionChar.weight)
                                        {
                                            break;
                                        }
                                        chars[length - (back - 1) * 2]++;
                                        digitGroups[0].count--;
                                        digitGroups[1].count++;
                                    }
                                    digitGroup = 2;
                                    continue done;
                                }
                                if (code == formatsymbols.atChar.weight)
                                {
                                    if (kind == 9)
                                    {
                                        kind = 8;
                                    }
                                    if (kind == 8 && (subKind == 7 ||
                                        subKind == 6))
                                    {
                                        appendChar('\u0014');
                                        continue done;
                                    }
                                    break done;
                                }
                                if (code == basiclocaleinfo.m_ctDecimalSeparator.weight)
                                {
                                    appendChar('\u0004');
                                    if (digitGroup == 0)
                                    {
                                        digitGroup = 1;
                                        digitGroups[1].enabled = true;
                                    }
                                    continue done;
                                }
                                if (code == basiclocaleinfo.m_ctThousandsSeparator.weight)
                                {
                                    short before = numberparser.peek(-2);
                                    if (before != formatsymbols.zeroChar.weight && before != formatsymbols.hashChar.weight)
                                    {
                                        appendChar('\u0012');
                                        appendChar(numberparser.charAt(-1));
                                        continue done;
                                    }
                                    short after = numberparser.peekCode();
                                    if (after != formatsymbols.zeroChar.weight && after != formatsymbols.hashChar.weight)
                                    {
                                        // Trailing separators scale the value by thousands
                                        do
                                        {
                                            decimalShift += 3;
                                        } while (numberparser.matchSymbol(basiclocaleinfo.m_ctThousandsSeparator));
                                        continue done;
                                    }
                                    digitGroups[0].visible = true;
                                    continue done;
                                }
                            }
                            numberparser.skipChar();
                            if (mode == 0)
                            {
                                int ampmLength = 0;
                                if (numberparser.matchText(formatsymbols.ampmString))
                                {
                                    appendChar('\u000f');
                                    ampmLength = -5;
                                } else
                                if (numberparser.matchText(formatsymbols.apString))
                                {
                                    appendChar('\u0010');
                                    ampmLength = -3;
                                } else
                                if (numberparser.matchText(basiclocaleinfo.m_stAMPM))
                                {
                                    appendChar('\u0011');
                                    ampmLength = -basiclocaleinfo.m_stAMPM.chars.length;
                                }
                                if (ampmLength != 0)
                                {
                                    appendChar((char) -ampmLength);
                                    while (ampmLength < 0) 
                                    {
                                        appendChar(numberparser.charAt(ampmLength++));
                                    }
                                    ampmSeen = 1;
                                    if (hourFlagPos >= 0)
                                    {
                                        chars[hourFlagPos] = '\u0001';
                                    }
                                    hasTime = true;
                                    if (kind == 9 || kind == 3)
                                    {
                                        kind = 4;
                                    }
                                    if (kind != 4)
                                    {
                                        break done;
                                    }
                                    continue done;
                                }
                                boolean timeFirst = hasTime && numberparser.peekNext() != basiclocaleinfo.m_ctDateSeparator.weight || 
                                    numberparser.peekNext() == basiclocaleinfo.m_ctTimeSeparator.weight;
                                for (int order = 0; order < 2; order++)
                                {
                                    parts:
                                    {
                                        if (timeFirst)
                                        {
                                            if (numberparser.matchExact(formatsymbols.hourChar))
                                            {
                                                appendChar('\f');
                                                appendChar(numberparser.matchLen >= 2 ? '\u0002' : '\u0001');
                                                hourFlagPos = length;
                                                appendChar((char) ampmSeen);
                                            } else
                                            if (numberparser.matchExact(formatsymbols.minuteChar))
                                            {
                                                appendChar('\r');
                                                appendChar(numberparser.matchLen >= 2 ? '\u0002' : '\u0001');
                                            } else
                                            {
                                                if (!numberparser.matchExact(formatsymbols.secondChar))
                                                {
                                                    break parts;
                                                }
                                                appendChar('\u000e');
                                                appendChar(numberparser.matchLen >= 2 ? '\u0002' : '\u0001');
                                                if (numberparser.peekCode() == basiclocaleinfo.m_ctDecimalSeparator.weight && 
                                                    numberparser.peek(1) == formatsymbols.zeroChar.weight)
                                                {
                                                    numberparser.advance();
                                                    if (!numberparser.matchExact(formatsymbols.zeroChar))
                                                    {
                                                        break done;
                                                    }
                                                    decimalShift = numberparser.matchLen;
                                                }
                                            }
                                            hasTime = true;
                                            if (kind == 9 || kind == 3)
                                            {
                                                kind = 4;
                                            }
                                            if (kind != 4)
                                            {
                                                break done;
                                            }
                                            continue done;
                                        }
                                        if (numberparser.matchExact(formatsymbols.yearChar))
                                        {
                                            appendChar('\u000b');
                                            appendChar(numberparser.matchLen >= 3 ? '\u0004' : '\u0002');
                                        } else
                                        if (numberparser.matchExact(formatsymbols.monthChar))
                                        {
                                            appendChar('\t');
                                            appendChar(numberparser.matchLen >= 5 ? '\u0005' : (char) numberparser.matchLen);
                                        } else
                                        if (numberparser.matchExact(formatsymbols.dayChar))
                                        {
                                            appendChar('\n');
                                            appendChar(numberparser.matchLen >= 4 ? '\u0004' : (char) numberparser.matchLen);
                                        } else
                                        if (formatsymbols.eraChar.ch != '\uFFFD' && 
                                            numberparser.matchExact(formatsymbols.eraChar))
                                        {
                                            appendChar('\u001d');
                                            appendChar(numberparser.matchLen >= 3 ? '\u0003' : (char) numberparser.matchLen);
                                        } else
                                        if (formatsymbols.yearEChar.ch != '\uFFFD' && 
                                            numberparser.matchExact(formatsymbols.yearEChar))
                                        {
                                            appendChar('\u001e');
                                            appendChar(numberparser.matchLen >= 2 ? '\u0002' : '\u0001');
                                        } else
                                        {
                                            if (formatsymbols.ampmChar.ch == '\uFFFD' || 
                                                !numberparser.matchExact(formatsymbols.ampmChar))
                                            {
                                                break parts;
                                            }
                                            appendChar('\u001f');
                                            appendChar(numberparser.matchLen >= 4 ? '\u0004' : '\u0003');
                                        }
                                        if (kind == 9)
                                        {
                                            kind = 3;
                                        }
                                        if (kind != 3 && kind != 4)
                                        {
                                            break done;
                                        }
                                        hasDate = true;
                                        continue done;
                                    }
                                    timeFirst = !timeFirst;
                                }
                            } else
                            if (numberparser.matchText(basiclocaleinfo.m_stCurrencySymbol))
                            {
                                if (kind != 9 && !hasDigits())
                                {
                                    break done;
                                }
                                kind = 2;
                                appendChar('\u0005');
                                continue done;
                            }
                            numberparser.advance();
                        }

                        if (Locale.isKindOfFileLocale(basiclocaleinfo.m_lcidFormat))
                        {
                            break;
                        }
                        appendChar('\u0012');
                        if (code == 40)
                        {
                            parenthesized = true;
                        }
                        appendChar(numberparser.charAt(-1));
                        continue;
                    }
                    if ((kind != 6 || digitGroups[2].count != 0) && (j != 0 || hasDate || hasTime))
                    {
                        if (length() == 0 && (hasCondition || hasColor))
                        {
                            kind = 0;
                            appendChar('\0');
                        }
                        appendChar(' ');
                        if (kind == 6 || kind == 7)
                        {
                            decimalShift = 0;
                        }
                        if (code == formatsymbols.semicolonChar.weight)
                        {
                            numberparser.skipChar();
                        }
                        parsed = true;
                    }
                }
                break;
            }
        }

        return parsed;
    }

    boolean matchesValue(Cell cell)
    {
        boolean matches = true;
        switch (subKind)
        {
            case 0: // '\0'
                if (cell.value > conditionValue)
                {
                    matches = false;
                }
                break;

            case 1:
                if (cell.value < conditionValue)
                {
                    matches = false;
                }
                break;

            case 2:
                if (cell.value == conditionValue)
                {
                    matches = false;
                }
                break;

            case 3:
                if (cell.value >= conditionValue)
                {
                    matches = false;
                }
                break;

            case 4:
                if (cell.value != conditionValue)
                {
                    matches = false;
                }
                break;

            case 5:
                if (cell.value <= conditionValue)
                {
                    matches = false;
                }
                break;
        }
        return matches;
    }

    void emitPattern(Group group, TextBuffer textbuffer, BasicLocaleInfo basiclocaleinfo)
    {
        NumberParser numberparser = group.getStringParser(this);
        FormatSymbols formatsymbols = FormatSymbols.getFormatSymbols(group, basiclocaleinfo);
        boolean slashIsSeparator = basiclocaleinfo.m_ctDateSeparator.weight == 47;
        int[] remaining = new int[3];
        int total = 0;
        for (int j = 0; j < 3; j++)
        {
            remaining[j] = digitGroups[j].count;
            total += remaining[j];
        }

        if (hasColor)
        {
            textbuffer.appendSymbol(formatsymbols.openBracketChar);
            textbuffer.appendSlice(formatsymbols.colorNames[colorIndex]);
            if (colorIndex == 8)
            {
                textbuffer.appendInt(colorNumber + 1);
            }
            textbuffer.appendSymbol(formatsymbols.closeBracketChar);
        }
        if (hasCondition)
        {
            textbuffer.appendSymbol(formatsymbols.openBracketChar);
            textbuffer.appendSlice(formatsymbols.comparisonOps[subKind]);
            group.append(conditionValue, textbuffer, basiclocaleinfo.m_ctDecimalSeparator);
            textbuffer.appendSymbol(formatsymbols.closeBracketChar);
        }
        while (true)
        {
            short code = (short) numberparser.nextChar();
            switch (code)
            {
            case 0:
                textbuffer.appendSlice(formatsymbols.generalString);
                continue;

            case 1:
            case 2:
            case 3:
                {
                    char index = numberparser.nextChar();
                    boolean fixedDenominator = index == '\u0002' && fractionDigits != 0;
                    if (!fixedDenominator)
                    {
                        textbuffer.appendSymbol(code == 2 ? formatsymbols.hashChar : (code == 3 ? formatsymbols.questionChar : formatsymbols.zeroChar));
                    }
                    if (remaining[index] == 0 && index == '\0')
                    {
                        index++;
                    }
                    remaining[index]--;
                    if (fixedDenominator)
                    {
                        if (remaining[index] == 0)
                        {
                            textbuffer.appendInt(fractionDigits);
                        }
                    } else
                    if (digitGroups[index].visible && remaining[index] != 0 && remaining[index] % 3 == 0)
                    {
                        textbuffer.appendSymbol(basiclocaleinfo.m_ctThousandsSeparator);
                    }
                    if (--total == 0)
                    {
                        int shift = decimalShift;
                        if (kind == 5)
                        {
                            shift += 2;
                        }
                        for (; shift > 0; shift -= 3)
                        {
                            textbuffer.appendSymbol(basiclocaleinfo.m_ctThousandsSeparator);
                        }
                    }
                    continue;
                }

            case 4:
                textbuffer.appendSymbol(basiclocaleinfo.m_ctDecimalSeparator);
                continue;

            case 5:
                if (Locale.isKindOfFileLocale(basiclocaleinfo.m_lcidFormat))
                {
                    textbuffer.appendSymbol(formatsymbols.quoteChar);
                }
                textbuffer.appendSlice(basiclocaleinfo.m_stCurrencySymbol);
                if (Locale.isKindOfFileLocale(basiclocaleinfo.m_lcidFormat))
                {
                    textbuffer.appendSymbol(formatsymbols.quoteChar);
                }
                continue;

            case 6:
                {
                    short exponentFlags = (short) numberparser.nextChar();
                    textbuffer.appendChar((exponentFlags & 1) != 0 ? Character.toLowerCase(formatsymbols.exponentChar.ch) : formatsymbols.exponentChar.ch);
                    textbuffer.appendChar((exponentFlags & 2) != 0 ? '+' : '-');
                    continue;
                }

            case 7:
                textbuffer.appendSymbol(formatsymbols.percentChar);
                continue;

            case 8:
                slashIsSeparator = formatsymbols.slashChar.weight == 47;
                textbuffer.appendSymbol(formatsymbols.slashChar);
                continue;

            case 9:
            case 10:
            case 11:
            case 29:
            case 30:
            case 31:
                slashIsSeparator = false;
                break;

            case 12:
            case 13:
            case 26:
            case 27:
                break;

            case 14:
            case 28:
                if (code == 28)
                {
                    textbuffer.appendSymbol(formatsymbols.openBracketChar);
                }
                textbuffer.appendSymbolRepeated(formatsymbols.secondChar, numberparser.nextChar());
                if (code == 28)
                {
                    textbuffer.appendSymbol(formatsymbols.closeBracketChar);
                }
                if (decimalShift != 0)
                {
                    textbuffer.appendSymbol(basiclocaleinfo.m_ctDecimalSeparator);
                    textbuffer.appendSymbolRepeated(formatsymbols.zeroChar, decimalShift);
                }
                continue;

            case 15:
            case 16:
            case 17:
                textbuffer.appendFromStream(numberparser, numberparser.nextChar());
                continue;

            case 18:
                {
                    short literal = numberparser.nextCode();
                    boolean escape = Locale.isKindOfFileLocale(basiclocaleinfo.m_lcidFormat) || Locale.isKindOfInitLocale(basiclocaleinfo.m_lcidFormat);
                    if (!escape && (literal != 47 || slashIsSeparator))
                    {
                        // Escape literals that would otherwise read as format characters
                        WeightTableBase weighttable = WeightTable.getInstance(group, basiclocaleinfo.m_lcidFormat);
                        TextBuffer special = hasDate || hasTime ? formatsymbols.dateFormat : formatsymbols.numberFormat;
                        for (int k = 0; k < special.length; k++)
                        {
                            if (weighttable.getParseWeight(special.chars[k]) == literal)
                            {
                                escape = true;
                                break;
                            }
                        }
                    }
                    if (escape)
                    {
                        textbuffer.appendSymbol(basiclocaleinfo.m_ctUserEscape);
                    }
                    textbuffer.appendChar(numberparser.charAt(-1));
                    continue;
                }

            case 19:
                textbuffer.appendSymbol(formatsymbols.quoteChar);
                textbuffer.appendFromStream(numberparser, numberparser.nextChar());
                textbuffer.appendSymbol(formatsymbols.quoteChar);
                continue;

            case 20:
                textbuffer.appendSymbol(formatsymbols.atChar);
                continue;

            case 21:
                textbuffer.appendSymbol(formatsymbols.starChar);
                textbuffer.appendChar(numberparser.nextChar());
                continue;

            case 22:
                textbuffer.appendSymbol(formatsymbols.underscoreChar);
                textbuffer.appendChar(numberparser.nextChar());
                continue;

            case 23:
                textbuffer.appendSymbol(basiclocaleinfo.m_ctDateSeparator);
                continue;

            case 24:
                textbuffer.appendSymbol(basiclocaleinfo.m_ctTimeSeparator);
                continue;

            case 25:
                {
                    textbuffer.appendSymbol(formatsymbols.openBracketChar);
                    textbuffer.appendChar('$');
                    textbuffer.appendFromStream(numberparser, numberparser.nextChar());
                    int localeId = numberparser.nextChar() | numberparser.nextChar() << 16;
                    if (localeId != 0)
                    {
                        textbuffer.appendChar('-');
                        textbuffer.appendHex(localeId);
                    }
                    textbuffer.appendSymbol(formatsymbols.closeBracketChar);
                    continue;
                }

            default:
                group.release(numberparser);
                return;
            }
            boolean bracketed = false;
            char count = numberparser.nextChar();
            CharWeight symbol = null;
            switch (code)
            {
            case 9:
                symbol = formatsymbols.monthChar;
                break;

            case 10:
                symbol = formatsymbols.dayChar;
                break;

            case 11:
                symbol = formatsymbols.yearChar;
                break;

            case 12:
                symbol = formatsymbols.hourChar;
                numberparser.advance();
                break;

            case 27:
                bracketed = true;
                // fall through
            case 13:
                symbol = formatsymbols.minuteChar;
                break;

            case 26:
                bracketed = true;
                symbol = formatsymbols.hourChar;
                break;

            case 29:
                symbol = formatsymbols.eraChar;
                break;

            case 30:
                symbol = formatsymbols.yearEChar;
                break;

            case 31:
                symbol = formatsymbols.ampmChar;
                break;

            default:
                break;
            }
            if (bracketed)
            {
                textbuffer.appendSymbol(formatsymbols.openBracketChar);
            }
            textbuffer.appendSymbolRepeated(symbol, count);
            if (bracketed)
            {
                textbuffer.appendSymbol(formatsymbols.closeBracketChar);
            }
        }
    }

    boolean formatNumber(Group group, Cell cell, FormatSpec formatspec, FormatBuffer formatbuffer)
    {
        ExtendedLocaleInfo extendedlocaleinfo = group.getExtendedLocaleInfo();
        FormatSymbols formatsymbols = FormatSymbols.getFormatSymbols(group, extendedlocaleinfo);
        CharWeight decimalSeparator = extendedlocaleinfo.m_ctDecimalSeparator;
        NumberFormatter numberformatter = group.formatD2D;
        DateTime datetime = group.formatDateTime;
        GroupSettings[] digitSettings = group.formatDigits;
        boolean negative = false;
        boolean blankFraction = false;
        NumberParser numberparser = group.getStringParser(this);
        formatbuffer.clear();
        if (hasColor)
        {
            formatbuffer.m_bIsColorIndex = true;
            switch (colorIndex)
            {
                case 0: // '\0'
                    formatbuffer.m_iColor = 4;
                    break;

                case 1:
                    formatbuffer.m_iColor = 64;
                    break;

                case 2:
                    formatbuffer.m_iColor = 69;
                    break;

                case 3:
                    formatbuffer.m_iColor = 7;
                    break;

                case 4:
                    formatbuffer.m_iColor = 70;
                    break;

                case 5:
                    formatbuffer.m_iColor = 6;
                    break;

                case 6:
                    formatbuffer.m_iColor = 5;
                    break;

                case 7:
                    formatbuffer.m_iColor = 68;
                    break;

                case 8: // '\b'
                    formatbuffer.m_iColor = 8 + colorNumber;
                    break;

                default:
                    formatbuffer.m_bIsColorIndex = false;
                    break;
            }
        }
        if (kind == 3 || kind == 4)
        {
            boolean converted;
            if (hasDate)
            {
                if (hasTime)
                {
                    converted = datetime.numberToDateTime(extendedlocaleinfo, cell.value, decimalShift);
                } else
                {
                    converted = datetime.numberToDate(extendedlocaleinfo, cell.value, decimalShift);
                }
            } else
            {
                converted = datetime.numberToTime(cell.value, decimalShift);
            }
            if (!converted)
            {
                formatbuffer.fill('#', 255);
                group.release(numberparser);
                return false;
            }
        } else
        if (kind != 8 && (kind != 0 || cell.isNumber()) && kind != 0)
        {
            double d = cell.value;
            if (decimalShift != 0)
            {
                d = MathUtil.scaleByPowerOfTen(d, -decimalShift);
            }
            for (int i = 0; i < 3; i++)
            {
                digitSettings[i].level = digitGroups[i].count;
                digitSettings[i].selected = digitGroups[i].enabled;
                digitSettings[i].visible = digitGroups[i].visible;
                digitSettings[i].clear();
            }

            if (kind == 7)
            {
                numberformatter.setDigits(d, digitSettings[0].level + digitSettings[1].level, 0, true, digitSettings[0].level);
                negative = numberformatter.negative;
                digitSettings[0].load(numberformatter.intDigits);
                digitSettings[1].load(numberformatter.fracDigits);
                digitSettings[2].load(numberformatter.expDigits);
            } else
            if (kind == 6)
            {
                numberformatter.approximateFraction(d, digitGroups[0].count, digitGroups[2].count, fractionDigits);
                negative = numberformatter.negative;
                if (digitSettings[0].level != 0 && (numberformatter.wholePart != 0.0D || numberformatter.numerator == 0.0D))
                {
                    group.init(numberformatter.wholePart, numberformatter.intDigits, extendedlocaleinfo.m_ctDecimalSeparator);
                    digitSettings[0].load(numberformatter.intDigits);
                }
                if (numberformatter.numerator == 0.0D && digitSettings[2].selected && !digitSettings[0].isZero())
                {
                    blankFraction = true;
                    if (digitSettings[0].isZero())
                    {
                        negative = false;
                    }
                }
                if (!blankFraction)
                {
                    group.init(numberformatter.numerator, numberformatter.fracDigits, decimalSeparator);
                    digitSettings[1].load(numberformatter.fracDigits);
                    group.init(numberformatter.denominator, numberformatter.expDigits, decimalSeparator);
                    digitSettings[2].load(numberformatter.expDigits);
                }
            } else
            {
                numberformatter.setDigits(d, digitSettings[1].level, -1, true, 0);
                negative = numberformatter.negative;
                digitSettings[0].load(numberformatter.intDigits);
                digitSettings[1].load(numberformatter.fracDigits);
                digitSettings[2].load(numberformatter.expDigits);
            }
        }
        if (negative && (subKind != 3 || conditionValue != 0.0D))
        {
            formatbuffer.appendChar('-');
        }
        while (true)
        {
            short code = (short) numberparser.nextChar();
            switch (code)
            {
            case 0:
                if (cell.isNumber())
                {
                    formatbuffer.m_nGeneralValue = cell.value;
                    if (formatbuffer.m_nGeneralValue < 0.0D)
                    {
                        formatbuffer.m_nGeneralValue = -formatbuffer.m_nGeneralValue;
                        if (subKind != 3 || conditionValue != 0.0D)
                        {
                            formatbuffer.appendChar('-');
                        }
                    }
                    formatbuffer.m_bIsGeneral = true;
                    formatbuffer.m_nGeneralPrecision = 10;
                    formatbuffer.m_nGeneralStart = formatbuffer.length;
                    numberformatter.setDigits(formatbuffer.m_nGeneralValue, 10, 10, true, 0);
                    numberformatter.appendTo(formatbuffer, extendedlocaleinfo.m_ctDecimalSeparator);
                    formatbuffer.m_nGeneralEnd = formatbuffer.length;
                    continue;
                }
                break;

            case 1:
            case 2:
            case 3:
                {
                    char index = numberparser.nextChar();
                    GroupSettings groupsettings = digitSettings[index];
                    int left = groupsettings.remaining();
                    while (left > groupsettings.level) 
                    {
                        formatbuffer.appendChar(groupsettings.nextChar());
                        left--;
                        if (groupsettings.visible && left > 0 && left % 3 == 0)
                        {
                            formatbuffer.appendSymbol(extendedlocaleinfo.m_ctThousandsSeparator);
                        }
                    }

                    char digit = '\0';
                    if ((groupsettings.selected || kind == 6 && index == 2 && code == 3) ? left > 0 : left == groupsettings.level)
                    {
                        digit = groupsettings.nextChar();
                    } else
                    if (code == 1 || (index == 0 && kind == 6 && blankFraction))
                    {
                        digit = '0';
                    } else
                    if (code == 3)
                    {
                        digit = ' ';
                    }
                    if (digit != '\0')
                    {
                        if (digit == ' ')
                        {
                            formatbuffer.addSpaceChar('0', formatbuffer.length);
                        } else
                        {
                            formatbuffer.appendChar(digit);
                        }
                        int after = groupsettings.remaining();
                        if (groupsettings.visible && after > 0 && after % 3 == 0)
                        {
                            formatbuffer.appendSymbol(extendedlocaleinfo.m_ctThousandsSeparator);
                        }
                    }
                    groupsettings.level--;
                    continue;
                }

            case 4:
                {
                    NumberParser integerDigits = digitSettings[0];
                    for (int left = integerDigits.remaining(); left > 0; left--)
                    {
                        formatbuffer.appendChar(integerDigits.nextChar());
                    }

                    formatbuffer.appendSymbol(extendedlocaleinfo.m_ctDecimalSeparator);
                    continue;
                }

            case 5:
                formatbuffer.appendString(extendedlocaleinfo.m_stCurrencySymbol);
                continue;

            case 6:
                {
                    char exponentFlags = numberparser.nextChar();
                    formatbuffer.appendChar((exponentFlags & 1) != 0 ? Character.toLowerCase(formatsymbols.exponentChar.ch) : formatsymbols.exponentChar.ch);
                    if (numberformatter.exponentNegative)
                    {
                        formatbuffer.appendChar('-');
                        continue;
                    }
                    if ((exponentFlags & 2) != 0)
                    {
                        formatbuffer.appendChar('+');
                    }
                    continue;
                }

            case 7:
                formatbuffer.appendSymbol(formatsymbols.percentChar);
                continue;

            case 8:
                if (blankFraction)
                {
                    formatbuffer.addSpaceChar(formatsymbols.slashChar, formatbuffer.length);
                    continue;
                }
                formatbuffer.appendSymbol(formatsymbols.slashChar);
                continue;

            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 26:
            case 27:
            case 28:
            case 29:
            case 30:
            case 31:
                {
                    char width = numberparser.nextChar();
                    int number = 0;
                    switch (code)
                    {
                    case 9:
                        switch (width)
                        {
                        case '\u0001':
                        case '\u0002':
                            number = datetime.m_nMonth;
                            break;

                        case '\u0003':
                            formatbuffer.appendString(extendedlocaleinfo.getShortMonthName(datetime.m_nMonth));
                            continue;

                        case '\u0004':
                            formatbuffer.appendString(extendedlocaleinfo.getLongMonthName(datetime.m_nMonth));
                            continue;

                        default:
                            formatbuffer.appendSliceRange(extendedlocaleinfo.getLongMonthName(datetime.m_nMonth), 0, 1);
                            continue;
                        }
                        break;

                    case 10:
                        switch (width)
                        {
                        case '\u0001':
                        case '\u0002':
                            number = datetime.m_nDay;
                            break;

                        case '\u0003':
                            formatbuffer.appendString(extendedlocaleinfo.getShortDayName(datetime.m_nWeekday));
                            continue;

                        default:
                            formatbuffer.appendString(extendedlocaleinfo.getLongDayName(datetime.m_nWeekday));
                            continue;
                        }
                        break;

                    case 11:
                        if (formatbuffer.m_bAllYearsYYYY)
                        {
                            width = '\u0004';
                        }
                        number = width >= '\u0003' ? datetime.m_nYear : datetime.m_nYear % 100;
                        break;

                    case 12:
                        number = numberparser.nextChar() != '\0' ? datetime.m_n12Hour : datetime.m_nHour;
                        break;

                    case 13:
                        number = datetime.m_nMinute;
                        break;

                    case 14:
                    case 28:
                        if (code == 28)
                        {
                            int startPos = formatbuffer.length;
                            numberformatter.formatDefault(datetime.getTotalSeconds(), formatbuffer, decimalSeparator);
                            while (formatbuffer.length - startPos < width)
                            {
                                formatbuffer.insertChar('0', startPos);
                            }
                        } else
                        {
                            formatbuffer.appendDecimalWidth(datetime.m_nSecond, width);
                        }
                        if (decimalShift != 0)
                        {
                            formatbuffer.appendSymbol(extendedlocaleinfo.m_ctDecimalSeparator);
                            formatbuffer.appendDecimalWidth(datetime.m_nMilliSecond, decimalShift);
                        }
                        continue;

                    case 26:
                        number = datetime.getTotalHours();
                        break;

                    case 27:
                        number = datetime.getTotalMinutes();
                        break;

                    case 29:
                        switch (width)
                        {
                        case '\u0001':
                            formatbuffer.appendString(datetime.m_strShortEraName);
                            continue;

                        case '\u0002':
                            formatbuffer.appendString(datetime.m_strMediumEraName);
                            continue;

                        default:
                            formatbuffer.appendString(datetime.m_strLongEraName);
                            continue;
                        }

                    case 30:
                        if (datetime.m_nYear == 1912 && extendedlocaleinfo.m_eDateTimeType == 6)
                        {
                            formatbuffer.appendChar('\u5143');
                            continue;
                        }
                        number = datetime.m_nEraYear;
                        break;

                    case 31:
                        switch (width)
                        {
                        case '\u0003':
                            formatbuffer.appendString(extendedlocaleinfo.getAltShortDayName(datetime.m_nWeekday));
                            continue;

                        default:
                            formatbuffer.appendString(extendedlocaleinfo.getAltLongDayName(datetime.m_nWeekday));
                            continue;
                        }

                    default:
                        break;
                    }
                    formatbuffer.appendDecimalWidth(number, width);
                    continue;
                }

            case 15:
            case 16:
            case 17:
                {
                    char textLength = numberparser.nextChar();
                    int from = 0;
                    int to = 0;
                    // "AM/PM" style text: the part before the slash is used before noon
                    for (int pos = 0; pos < textLength; pos++)
                    {
                        if (numberparser.peek(pos) != 47)
                        {
                            continue;
                        }
                        if (datetime.m_nHour < 12)
                        {
                            to = pos;
                        } else
                        {
                            from = pos + 1;
                            to = textLength;
                        }
                        break;
                    }

                    while (from < to)
                    {
                        formatbuffer.appendChar(numberparser.charAt(from++));
                    }

                    numberparser.skip(textLength);
                    continue;
                }

            case 18:
                formatbuffer.appendChar(numberparser.nextChar());
                continue;

            case 19:
                formatbuffer.appendFromStream(numberparser, numberparser.nextChar());
                continue;

            case 20:
                break;

            case 21:
                formatbuffer.m_nFillPos = formatbuffer.length;
                formatbuffer.m_cFillChar = numberparser.nextChar();
                continue;

            case 22:
                formatbuffer.addSpaceChar(numberparser.nextChar(), formatbuffer.length);
                continue;

            case 23:
                formatbuffer.appendSymbol(extendedlocaleinfo.m_ctDateSeparator);
                continue;

            case 24:
                formatbuffer.appendSymbol(extendedlocaleinfo.m_ctTimeSeparator);
                continue;

            case 25:
                formatbuffer.appendFromStream(numberparser, numberparser.nextChar());
                numberparser.advance();
                numberparser.advance();
                continue;

            default:
                group.release(numberparser);
                return true;
            }
            cell.renderTo(formatbuffer, group, extendedlocaleinfo);
        }
    }

    void applyRounding(Group group, Cell cell)
    {
        double d = cell.value;
        if (d != 0.0D)
        {
            NumberFormatter numberformatter = group.formatD2D;
            int shift = decimalShift;
            int digits;
            switch (kind)
            {
            case 0:
                digits = 15;
                shift = MathUtil.floorToInt(MathUtil.log10(d));
                break;

            case 1:
            case 2:
            case 5:
                digits = digitGroups[1].count;
                break;

            case 6:
                {
                    numberformatter.approximateFraction(d, digitGroups[0].count, digitGroups[2].count, fractionDigits);
                    double fraction = numberformatter.wholePart + numberformatter.numerator / numberformatter.denominator;
                    if (numberformatter.negative)
                    {
                        fraction = -fraction;
                    }
                    cell.value = fraction;
                    return;
                }

            case 7:
                digits = digitGroups[0].count + digitGroups[1].count;
                shift = MathUtil.floorToInt(MathUtil.log10(d));
                break;

            default:
                return;
            }
            cell.value = MathUtil.roundToDecimals(d, digits - shift);
        }
    }

    boolean hasDigits()
    {
        return kind == 1 || kind == 2 || kind == 5 || kind == 7 || kind == 6;
    }
}
