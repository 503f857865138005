/*
 * A number format made of four FormatSection objects. parseFormat fills them from text, renderInto
 * writes them back, formatValue picks one section to format a cell, and applyNumber picks one the
 * same way to round it. A non-null literalText overrides the sections: formatting gives "#FMT!",
 * rendering copies the text, getKind reports 0 and the date and time checks report false. The
 * no-argument constructor creates the sections, and the methods here change them only in place, so
 * every index from 0 to 3 is used without a null check.
 */
package com.calnodor.util;

/**
 * A format specification consists of one to four format sections.
 */
public class FormatSpec extends IndexObj implements ParseConstants, java.io.Serializable {
  /* ------------------------------------------------------------------- Fields */
  public boolean locked;
  public FormatSection sections[] = new FormatSection[4];
  // when set, getKind reports kind 2
  public boolean general;
  // when set, formatting yields "#FMT!" and rendering copies this text
  public TextBuffer literalText;
  public int formatId;

  /**
   * locked, general and formatId are left as they are.
   */
  public void clear() {
    for (int i = 0; i < 4; i++) {
      sections[i].clear();
    }

    literalText = null;
  }

  @Override
  public Obj clone(CopyInfo copyInfo) {
    FormatSpec newFormat;

    newFormat = new FormatSpec();
    newFormat.copy(this, copyInfo);

    return newFormat;
  }

  @Override
  public int compare(Obj obj, CopyInfo copyInfo) {
    FormatSpec other;
    int result;

    other = (FormatSpec) obj;

    // Differences in locked, in whether literalText is present, or in any section give 1; general
    // and formatId are not compared. When both specs have literalText, compareToDefault decides.
    if (locked != other.locked) {
      result = 1;
    } else {
      if (literalText != null) {
        if (other.literalText == null) {
          result = 1;
        } else {
          result = literalText.compareToDefault(other.literalText);
        }
      } else if (other.literalText != null) {
        result = 1;
      } else {
        int i;
        for (i = 0; i < 4 && sections[i].sameAs(other.sections[i]); i++) {
          // Nothing
        }
        result = (i < 4) ? 1 : 0;
      }
    }

    return result;
  }

  @Override
  public void copy(Obj srcObj, CopyInfo copyInfo) {
    FormatSpec srcFmt;

    srcFmt = (FormatSpec) srcObj;

    locked = srcFmt.locked;
    formatId = srcFmt.formatId;
    general = srcFmt.general;
    literalText = (srcFmt.literalText == null) ? null : new TextBuffer(srcFmt.literalText);

    // The section objects remain this spec's own, and copyFrom updates each one from the source.
    for (int i = 0; i < 4; i++) {
      sections[i].copyFrom(srcFmt.sections[i]);
    }
  }

  public boolean formatValue(Group pGroup, Cell pValue, FormatBuffer text) {
    boolean result;

    result = true;

    if (literalText != null) {
      text.setText("#FMT!");
    } else {
      int wh;

      text.resetFormat();

      // Text values, and any value when section 0 has kind 8, use the first section that has kind
      // 8, or has kind 0 and is the last one in use (index 3, or followed by kind 9). For example,
      // kinds 1, 1, 0, 9 pick section 2. If no section fits, the value gets general formatting.
      if (!pValue.isNumber() || sections[0].kind == 8) {
        wh = 0;
        while (wh < 4) {
          if ((sections[wh].kind == 8) || (((wh == 3) || (sections[wh + 1].kind == 9)) && (sections[wh].kind == 0))) {
            result = sections[wh].formatNumber(pGroup, pValue, this, text);
            break;
          } else {
            wh++;
          }
        }

        if (wh >= 4) {
          pValue.formatGeneral((TextBuffer) text, pGroup);
        }
      } else {
        // Numbers use the first section whose matchesValue accepts them, searching only up to a
        // kind 8 section. Reaching kind 8, or running out of sections, falls back to general
        // formatting.
        wh = 0;
        while (wh < 4 && sections[wh].kind != 8) {
          if (sections[wh].matchesValue(pValue)) {
            result = sections[wh].formatNumber(pGroup, pValue, this, text);
            break;
          } else {
            wh++;
          }
        }

        if (wh >= 4 || sections[wh].kind == 8) {
          pValue.formatGeneral((TextBuffer) text, pGroup);
        }
      }
    }

    // The result is false only when the chosen section's formatNumber returns false.
    return (result);
  }

  public short getKind() {
    short kind;

    if (literalText != null) {
      kind = 0;
    } else if (general) {
      kind = 2;
    } else {
      kind = sections[0].kind;
    }

    return kind;
  }

  public boolean hasDateParts() {
    return literalText == null && (sections[0].hasDate || sections[0].hasTime);
  }

  public boolean isLocked() {
    return locked;
  }

  public boolean hasTimeParts() {
    return literalText == null && sections[0].hasTime;
  }

  public boolean parseString(Group pGroup, TextBuffer tb, int[] pErrorOffset, BasicLocaleInfo pLC) {
    StringParser sp = pGroup.getStringParser(tb);
    boolean result = parseFormat(pGroup, sp, pErrorOffset, pLC);

    pGroup.release(sp);

    return result;
  }

  /**
   * True when section 1 has a condition and its subKind differs from section 0's, or when both
   * have subKind 8 with different conditionValue. Equal subKinds other than 8 give false.
   */
  public boolean isConditional() {
    boolean result;

    if (sections[1].hasCondition) {
      if (sections[0].subKind == sections[1].subKind) {
        if (sections[0].subKind == 8) {
          result = sections[0].conditionValue != sections[1].conditionValue;
        } else {
          result = false;
        }
      } else {
        result = true;
      }
    } else {
      result = false;
    }

    return result;
  }

  public boolean isElapsed() {
    return sections[0].elapsed;
  }

  /**
   * Parses up to four semicolon-separated sections and fixes their roles. It returns false on a
   * parse error, and also when the input ends past a section of kind 8 or after section 3 without
   * reaching the end. A parse error stores sp.pos - 1 in pErrorOffset[0] when the array is
   * given.
   */
  public boolean parseFormat(Group pGroup, StringParser sp, int[] pErrorOffset, BasicLocaleInfo pLC) {
    FormatSymbols pSymbols;
    boolean result;

    pSymbols = FormatSymbols.getFormatSymbols(pGroup, pLC);
    clear();

    // The condition assigns true, so the loop ends only through break or return. result is set
    // back to false on each pass, so any break other than the success path returns false.
    for (int i = 0; result = true; i++) {
      result = false;

      if (i > 1) {
        sections[i].subKind = 6;
      }

      if (sections[i].parseInput(pGroup, sp, pLC)) {
        if (sp.atEnd()) {
          boolean addBogusSection = false;

          // Once the input ends after section i, the switch resolves subKind 7 according to how
          // many sections there are. It may also ask for one extra section. For example, two
          // sections both at subKind 7 become 1 and 3, while a single section at subKind 7 becomes
          // 6.
          switch (i) {
            case 0:
              if (sections[0].subKind == 7) {
                sections[0].subKind = 6;
              } else {
                addBogusSection = true;
              }
              break;

            // A last section of kind 9 becomes kind 8; any kind other than 0 or 8 rejects the
            // whole format.
            case 3:
              if (sections[3].kind == 9) {
                sections[3].kind = 8;
              } else if (sections[3].kind != 8 && sections[3].kind != 0) {
                return false;
              }
              // execution falls thru to the check of section 3

            case 2:
              // When section 2 is not kind 8, subKind 7 becomes 5 for section 0 and 3 for section
              // 1.
              if (sections[2].kind != 8) {
                if (sections[0].subKind == 7) {
                  sections[0].subKind = 5;
                }

                if (sections[1].subKind == 7) {
                  sections[1].subKind = 3;
                }

                break;
              }
              // execution falls thru if section 3 is text

            case 1:
              if (sections[0].subKind == 7) {
                if (sections[1].subKind == 7) {
                  sections[0].subKind = 1;
                  sections[1].subKind = 3;
                  break;
                }
                sections[0].subKind = 5;
              }

              if (sections[1].subKind == 7) {
                if ((sections[0].subKind == 1) && (sections[0].conditionValue == 0)) {
                  sections[1].subKind = 3;
                } else {
                  sections[1].subKind = 6;
                }
              } else if (sections[i].subKind != 6) {
                addBogusSection = true;
              }

              break;
          }

          // The extra section is parsed into index i + 1 from pSymbols.generalString with subKind
          // 6. The kind 9 pass below starts at i, so it does not reach that section.
          if (addBogusSection) {
            sp.restart(pSymbols.generalString);
            sections[i + 1].subKind = 6;
            sections[i + 1].parseInput(pGroup, sp, pLC);
          }

          // sections still of kind 9 become kind 1
          while (i >= 0) {
            if (sections[i].kind == 9) {
              sections[i].kind = 1;
            }

            i--;
          }

          literalText = null;
          result = true;
          break;

        } else if (sections[i].kind == 8) {
          break;
        } else if (i + 1 == 4) {
          break;
        } else {
          Obj.verify(sp.consume(pSymbols.semicolonChar));
        }
      } else {
        if (pErrorOffset != null) {
          pErrorOffset[0] = sp.pos - 1;
        }
        break;
      }
    }

    return (result);
  }

  public void applyNumber(Group pGroup, Cell pValue) {
    if (literalText == null) {
      int i = 0;
      // Chooses a section just as the number branch of formatValue does, but does not check that
      // the value is a number. Nothing is rounded when no section matches before a kind 8 one.
      while (i < 4 && sections[i].kind != 8 && !sections[i].matchesValue(pValue)) {
        i++;
      }

      if (i < 4 && sections[i].kind != 8) {
        sections[i].applyRounding(pGroup, pValue);
      }
    }
  }

  public void renderInto(
          Group pGroup,
          BasicLocaleInfo pLC,
          TextBuffer text) {
    FormatSymbols symbols;

    if (literalText != null) {
      text.assignBuffer(literalText);
    } else {
      symbols = FormatSymbols.getFormatSymbols(pGroup, pLC);
      text.clear();

      // Section 0 is always written. Each later section follows after the locale's semicolon,
      // until a section of kind 9 or index 3 is reached, so kinds 1, 1, 9, 9 give two patterns
      // joined by one separator.
      for (int i = 0; true; i++) {
        sections[i].emitPattern(pGroup, text, pLC);
        if (i + 1 == 4 || sections[i + 1].kind == 9) {
          break;
        }
        text.appendSymbol(symbols.semicolonChar);
      }
    }
  }

  public String format(Group pGroup) {
    TextBuffer text;

    text = new TextBuffer();
    renderInto(pGroup, pGroup.getBasicLocaleInfo(536870912), text);

    return (text.toString());
  }

  public FormatSpec(int formatId, boolean systemType) {
    this();
    this.formatId = formatId;
    locked = systemType;
  }

  public FormatSpec() {
    super();
    int i;

    for (i = 0; i < 4; i++) {
      sections[i] = new FormatSection();
    }
  }

  /** The kind of the format: 8 for a text format. */
  public short getType() {
    return getKind();
  }

  public boolean parse(Group pGroup, NumberParser parser, int[] pErrorOffset, BasicLocaleInfo pLC) {
    // Uses parser as is when it is already a StringParser, and otherwise asks the group for one.
    // No release call follows here, unlike in parseString.
    StringParser sp = parser instanceof StringParser ? (StringParser) parser : pGroup.getStringParser(parser);
    return parseFormat(pGroup, sp, pErrorOffset, pLC);
  }

  public void writeFormat(Group pGroup, BasicLocaleInfo pLC, TextBuffer text) {
    renderInto(pGroup, pLC, text);
  }

  public void applyTo(Group pGroup, Cell pValue) {
    applyNumber(pGroup, pValue);
  }
}
