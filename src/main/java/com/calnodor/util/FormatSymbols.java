/*
 * Provides the locale-dependent characters and words used to parse and write format strings, each
 * character paired with its collating weight. getFormatSymbols looks first in the group's own
 * locale objects, then in a shared cache under a lock, and builds a new instance only when both
 * miss. The constructor reads resource entries for known regional UI locales. For other locales,
 * or when any Throwable occurs, it uses built-in defaults. initFormats then builds two symbol
 * lists from the finished fields.
 */
package com.calnodor.util;

/**
 * Holds the locale-dependent symbols used by format strings. Instances are
 * cached per locale.
 */
public class FormatSymbols extends LocaleObj {
  public TextBuffer numberFormat;
  public TextBuffer dateFormat;

  public CharWeight zeroChar;
  public CharWeight hashChar;
  public CharWeight questionChar;
  public CharWeight exponentChar;
  public CharWeight percentChar;
  public CharWeight slashChar;

  public CharWeight quoteChar;
  public CharWeight atChar;
  public CharWeight starChar;
  public CharWeight underscoreChar;
  public CharWeight openBracketChar;
  public CharWeight closeBracketChar;

  public CharWeight yearChar;
  public CharWeight monthChar;
  public CharWeight dayChar;
  public CharWeight hourChar;
  public CharWeight minuteChar;
  public CharWeight secondChar;
  public CharWeight eraChar;
  public CharWeight yearEChar;
  public CharWeight ampmChar;

  public CellReference generalString;
  public CellReference colorNames[] = new CellReference[9];

  public CellReference comparisonOps[] = new CellReference[6];

  public CharWeight semicolonChar;
  public CellReference ampmString;
  public CellReference apString;

  /**
   * Assigned once when the class loads. It is both this object's type and the key for the lookup
   * in the group.
   */
  private static int objType = LocaleObj.getNextObjType();

  /**
   * Shared by all groups; getFormatSymbols uses it only inside synchronized (cache).
   */
  private static LocaleObjCache cache = new LocaleObjCache(4);

  /**
   * Must run after every symbol field and generalString are set, because it reads them all. Both
   * lists begin with the bracket, quote, star, underscore, escape, general-word and semicolon
   * entries. dateFormat is created from numberFormat at that point, and the digit, percent,
   * exponent, slash, at, separator and currency entries at the end are added only to numberFormat.
   */
  protected void initFormats(BasicLocaleInfo pLC) {   
    numberFormat = new TextBuffer();
    numberFormat.appendSymbol(openBracketChar);
    numberFormat.appendSymbol(quoteChar);
    numberFormat.appendSymbol(starChar);
    numberFormat.appendSymbol(underscoreChar);
    numberFormat.appendSymbol(pLC.m_ctUserEscape);

    numberFormat.appendString(generalString.parts[0]);
    numberFormat.appendSymbol(semicolonChar);

    dateFormat = new TextBuffer(numberFormat);
    dateFormat.appendSymbol(pLC.m_ctDateSeparator);
    dateFormat.appendSymbol(pLC.m_ctTimeSeparator);
    dateFormat.appendString(pLC.m_stAMPM.parts[0]);
    dateFormat.appendString(ampmString.parts[0]);
    dateFormat.appendSymbol(hourChar);
    dateFormat.appendSymbol(minuteChar);
    dateFormat.appendSymbol(secondChar);
    dateFormat.appendSymbol(yearChar);
    dateFormat.appendSymbol(monthChar);
    dateFormat.appendSymbol(dayChar);
    // eraChar, yearEChar and ampmChar are listed only when their char is not U+FFFD, which the
    // built-in defaults never use.
    if (eraChar.ch != '\ufffd') {
      dateFormat.appendSymbol(eraChar);
    }

    if (yearEChar.ch != '\ufffd') {
      dateFormat.appendSymbol(yearEChar);
    }

    if (ampmChar.ch != '\ufffd') {
      dateFormat.appendSymbol(ampmChar);
    }

    numberFormat.appendSymbol(zeroChar);
    numberFormat.appendSymbol(hashChar);
    numberFormat.appendSymbol(questionChar);
    numberFormat.appendSymbol(percentChar);
    numberFormat.appendSymbol(exponentChar);
    numberFormat.appendSymbol(slashChar);
    numberFormat.appendSymbol(atChar);
    numberFormat.appendSymbol(pLC.m_ctDecimalSeparator);
    numberFormat.appendSymbol(pLC.m_ctThousandsSeparator);

    numberFormat.appendString(pLC.m_stCurrencySymbol.parts[0]);
  }

  protected FormatSymbols(Group pGroup, BasicLocaleInfo pLC) {
    super(objType, pLC.m_lcidFormat, pLC.m_lcidUI);

    // The comparison operators and the AM/PM and A/P words are set before the locale branch. They
    // are therefore the same for every locale and are kept if the resource load fails.
    comparisonOps[0] = new CellReference(pGroup, "<=");
    comparisonOps[1] = new CellReference(pGroup, ">=");
    comparisonOps[2] = new CellReference(pGroup, "<>");
    comparisonOps[3] = new CellReference(pGroup, "<");
    comparisonOps[4] = new CellReference(pGroup, "=");
    comparisonOps[5] = new CellReference(pGroup, ">");

    ampmString = new CellReference(pGroup, "AM/PM");
    apString = new CellReference(pGroup, "A/P");

    // Resource entries are fetched by fixed index. A Throwable partway through falls through to
    // the defaults below, which overwrite every field assigned here; on success, the return skips
    // them.
    if (Locale.isKnownRegionalLocale(pLC.m_lcidUI)) {
      try {
        RscBase res = Resources.getResources(pGroup, pLC.m_lcidUI);

        zeroChar = res.getWeightedChar(pGroup, 2);
        hashChar = res.getWeightedChar(pGroup, 3);
        questionChar = res.getWeightedChar(pGroup, 4);
        exponentChar = res.getWeightedChar(pGroup, 5);
        percentChar = res.getWeightedChar(pGroup, 6);
        slashChar = res.getWeightedChar(pGroup, 7);

        quoteChar = res.getWeightedChar(pGroup, 9);
        atChar = res.getWeightedChar(pGroup, 10);
        starChar = res.getWeightedChar(pGroup, 11);
        underscoreChar = res.getWeightedChar(pGroup, 12);
        openBracketChar = res.getWeightedChar(pGroup, 13);
        closeBracketChar = res.getWeightedChar(pGroup, 14);

        yearChar = res.getWeightedChar(pGroup, 15);
        monthChar = res.getWeightedChar(pGroup, 16);
        dayChar = res.getWeightedChar(pGroup, 17);
        hourChar = res.getWeightedChar(pGroup, 18);
        minuteChar = res.getWeightedChar(pGroup, 19);
        secondChar = res.getWeightedChar(pGroup, 20);
        eraChar = res.getWeightedChar(pGroup, 21);
        yearEChar = res.getWeightedChar(pGroup, 22);

        ampmChar = res.getWeightedChar(pGroup, 23);

        generalString = res.getWeightedText(pGroup, 27);

        colorNames[0] = res.getWeightedText(pGroup, 28);
        colorNames[1] = res.getWeightedText(pGroup, 29);
        colorNames[2] = res.getWeightedText(pGroup, 30);
        colorNames[3] = res.getWeightedText(pGroup, 31);
        colorNames[4] = res.getWeightedText(pGroup, 32);
        colorNames[5] = res.getWeightedText(pGroup, 33);
        colorNames[6] = res.getWeightedText(pGroup, 34);
        colorNames[7] = res.getWeightedText(pGroup, 35);
        colorNames[8] = res.getWeightedText(pGroup, 36);

        semicolonChar = res.getWeightedChar(pGroup, 37);

        initFormats(pLC);

        return;
      } catch (Throwable t) {
      }
    }

    zeroChar = new CharWeight(pGroup, '0');
    hashChar = new CharWeight(pGroup, '#');
    questionChar = new CharWeight(pGroup, '?');
    exponentChar = new CharWeight(pGroup, 'E');
    percentChar = new CharWeight(pGroup, '%');
    slashChar = new CharWeight(pGroup, '/');

    quoteChar = new CharWeight(pGroup, '"');
    atChar = new CharWeight(pGroup, '@');
    starChar = new CharWeight(pGroup, '*');
    underscoreChar = new CharWeight(pGroup, '_');
    openBracketChar = new CharWeight(pGroup, '[');
    closeBracketChar = new CharWeight(pGroup, ']');

    yearChar = new CharWeight(pGroup, 'y');
    monthChar = new CharWeight(pGroup, 'm');
    dayChar = new CharWeight(pGroup, 'd');
    hourChar = new CharWeight(pGroup, 'h');
    // In the defaults, month and minute both use 'm'.
    minuteChar = new CharWeight(pGroup, 'm');
    secondChar = new CharWeight(pGroup, 's');
    eraChar = new CharWeight(pGroup, 'g');
    yearEChar = new CharWeight(pGroup, 'e');

    ampmChar = new CharWeight(pGroup, 'a');

    generalString = new CellReference(pGroup, "General");
    colorNames[0] = new CellReference(pGroup, "Black");
    colorNames[1] = new CellReference(pGroup, "Blue");
    colorNames[2] = new CellReference(pGroup, "Cyan");
    colorNames[3] = new CellReference(pGroup, "Green");
    colorNames[4] = new CellReference(pGroup, "Magenta");
    colorNames[5] = new CellReference(pGroup, "Red");
    colorNames[6] = new CellReference(pGroup, "White");
    colorNames[7] = new CellReference(pGroup, "Yellow");
    colorNames[8] = new CellReference(pGroup, "Color");
    semicolonChar = new CharWeight(pGroup, ';');

    initFormats(pLC);
  }

  public static FormatSymbols getFormatSymbols(
      Group pGroup,
      BasicLocaleInfo pLC) {
    FormatSymbols symbols = null;
    LocaleObj lo;

    // A null group skips both the group lookup and the registration, so only the shared cache is
    // used.
    lo = pGroup == null ? null : pGroup.getLocaleObj(objType,
            pLC.m_lcidFormat, pLC.m_lcidUI);

    if (lo == null) {

      // The lookup, the creation and cache.add all happen under one lock, so two callers cannot
      // both miss and build an instance at the same time.
      synchronized (cache) {
        lo = cache.get(pLC.m_lcidFormat, pLC.m_lcidUI);

        if (lo == null) {
          symbols = new FormatSymbols(pGroup, pLC);
          cache.add(symbols);
        } else {
          symbols = (FormatSymbols) lo;
        }
      }

      if (pGroup != null) {
        pGroup.addLocaleObj(symbols);
      }
    } else {
      symbols = (FormatSymbols) lo;
    }

    return symbols;
  }
} // FormatSymbols
