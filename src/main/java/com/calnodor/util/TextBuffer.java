package com.calnodor.util;

import com.f1j.paint.FontSet;

import java.io.Serializable;

public class TextBuffer extends Obj implements ParseConstants, Serializable {
  public char[] chars;
  public int length;
  protected static int[] hashTable = new int[]{0, 52225, 55297, 5120, 61441, 15360, 10240, 58369, 40961, 27648, 30720, 46081, 20480, 39937, 34817, 17408};

  public final void appendChar(char ch) {
    this.ensureCapacity(1);
    this.chars[this.length++] = ch;
  }

  public final void appendChars(char[] source, int offset, int count) {
    this.ensureCapacity(count);
    arraycopy(source, offset, this.chars, this.length, count);
    this.length += count;
  }

  public final void appendBuffer(TextBuffer other) {
    this.appendChars(other.chars, 0, other.length);
  }

  public final void appendSymbol(CharWeight symbol) {
    this.ensureCapacity(1);
    this.chars[this.length++] = symbol.ch;
  }

  public final void appendFromStream(NumberParser stream, int count) {
    this.ensureCapacity(count);
    arraycopy(stream.text, stream.pos, this.chars, this.length, count);
    stream.pos += count;
    this.length += count;
  }

  public final void appendBytes(byte[] bytes, int offset, int count) {
    this.ensureCapacity(count);

    for(int i = 0; i < count; ++i) {
      this.chars[this.length++] = (char)(bytes[offset++] & 255);
    }

  }

  public final void appendAllChars(char[] source) {
    int count = source.length;
    this.ensureCapacity(count);
    arraycopy(source, 0, this.chars, this.length, count);
    this.length += count;
  }

  public final void appendInt(int value) {
    this.ensureCapacity(11);
    if (value < 0) {
      value = -value;
      this.appendChar('-');
    }

    // digits are written least significant first, then reversed
    int start = this.length;
    this.appendDecimalDigits(value, 1);
    this.reverseRange(start, this.length - start);
  }

  public final void appendLong(long value) {
    int intValue = (int)value;
    if ((long)intValue == value) {
      this.appendInt(intValue);
    } else {
      this.ensureCapacity(20);
      if (value < 0L) {
        value = -value;
        this.appendChar('-');
      }

      int start = this.length;
      this.appendDecimalDigits((int)(value % 1000000000L), 9);
      this.appendDecimalDigits((int)(value / 1000000000L), 0);
      this.reverseRange(start, this.length - start);
    }

  }

  public final void appendString(String text) {
    int count = text.length();
    this.ensureCapacity(count);
    text.getChars(0, count, this.chars, this.length);
    this.length += count;
  }

  public final void appendSliceRange(CellReference slice, int offset, int count) {
    this.ensureCapacity(count);
    System.arraycopy(slice.chars, offset, this.chars, this.length, count);
    this.length += count;
  }

  public final void appendSlice(CellReference slice) {
    int count = slice.chars.length;
    this.ensureCapacity(count);
    System.arraycopy(slice.chars, 0, this.chars, this.length, count);
    this.length += count;
  }

  public final void appendBoolean(boolean value, Group group) {
    this.appendSlice(value ? group.m_stTrue : group.m_stFalse);
  }

  public final void appendNumber(double value, boolean useGrouping, int decimals, Group group) {
    if (value < 0.0D) {
      this.appendChar('-');
      value = -value;
    }

    NumberFormatter formatter = group.formatD2D;
    formatter.setDigits(value, decimals, -1, false, 0);
    BasicLocaleInfo localeInfo = group.getBasicLocaleInfo();
    if (formatter.intDigits.length == 0) {
      this.appendChar('0');
    } else {
      int groupEnd;
      if (useGrouping) {
        for(groupEnd = formatter.intDigits.length; groupEnd > 3; groupEnd -= 3) {
        }

        this.appendChars(formatter.intDigits.chars, 0, groupEnd);

        while(groupEnd < formatter.intDigits.length) {
          this.appendSymbol(localeInfo.m_ctThousandsSeparator);
          this.appendChars(formatter.intDigits.chars, groupEnd, 3);
          groupEnd += 3;
        }
      } else {
        this.appendBuffer(formatter.intDigits);
      }
    }

    if (decimals != 0) {
      this.appendSymbol(localeInfo.m_ctDecimalSeparator);
      this.appendBuffer(formatter.fracDigits);

      for(int digit = formatter.fracDigits.length; digit < decimals; ++digit) {
        this.appendChar('0');
      }
    }

  }

  // writes the raw bits as 13 base-32 digits (A-Z, 2-7) followed by '='
  public final void appendEncodedDouble(double value) {
    this.ensureCapacity(14);
    long bits = Double.doubleToLongBits(value);

    for(int pos = this.length + 12; pos >= this.length; --pos) {
      int digit = (int)bits & 31;
      bits >>>= 5;
      this.chars[pos] = (char)(digit < 26 ? 65 + digit : 50 + digit - 26);
    }

    this.length += 13;
    this.chars[this.length++] = '=';
  }

  public final void appendOwnRange(int offset, int count) {
    this.ensureCapacity(count);
    arraycopy(this.chars, offset, this.chars, this.length, count);
    this.length += count;
  }

  public final void appendHex(int value) {
    this.ensureCapacity(1);
    int start = this.length;
    this.chars[this.length++] = hexDigit(value);

    while((value >>>= 4) != 0) {
      this.insertChar(hexDigit(value), start);
    }

  }

  public final void appendHexDigits(int value, int digits) {
    this.ensureCapacity(digits);
    int start = this.length;
    this.length += digits;

    for(int pos = this.length; pos-- > start; value >>>= 4) {
      this.chars[pos] = hexDigit(value);
    }

  }

  public final void appendDecimalWidth(int value, int width) {
    this.ensureCapacity(2);
    if (value < 0) {
      value = -value;
      this.chars[this.length++] = '-';
    }

    int start = this.length;
    this.chars[this.length++] = (char)(48 + value % 10);

    for(--width; (value /= 10) != 0; --width) {
      this.insertChar((char)(48 + value % 10), start);
    }

    if (width > 0) {
      this.insertRepeatedAt('0', start, width);
    }

  }

  public final char charAt(int index) {
    return index < this.length ? this.chars[index] : '\u0000';
  }

  public TextBuffer(String text) {
    this(text != null ? text.length() : 0);
    this.assignString(text);
  }

  public TextBuffer(TextBuffer other) {
    this(other.length);
    this.assign(other);
  }

  public TextBuffer(char[] source, int offset, int count) {
    this(count);
    this.assignChars(source, offset, count);
  }

  public TextBuffer() {
    this(0);
  }

  public TextBuffer(int capacity) {
    this.chars = new char[capacity];
  }

  public TextBuffer(char ch) {
    this(1);
    this.chars[0] = ch;
    this.length = 1;
  }

  public final void stripNonPrintable() {
    int target = 0;

    for(int i = 0; i < this.length; ++i) {
      if (isPrintable(this.chars[i])) {
        this.chars[target++] = this.chars[i];
      }
    }

    this.length = target;
  }

  public void clear() {
    this.length = 0;
  }

  public int compareToDefault(TextBuffer other) {
    return Locale.getDefaultStringComparator().compare(this.chars, this.length, other.chars, other.length, true);
  }

  public int compareWith(Group group, TextBuffer other) {
    return (group == null ? Locale.getDefaultStringComparator() : group.getStringComparator()).compare(this.chars, this.length, other.chars, other.length, true);
  }

  public int compareWithCase(Group group, TextBuffer other, boolean ignoreCase) {
    return (group == null ? Locale.getDefaultStringComparator() : group.getStringComparator()).compare(this.chars, this.length, other.chars, other.length, ignoreCase);
  }

  public int compareWithSlice(Group group, CellReference slice, boolean ignoreCase) {
    return (group == null ? Locale.getDefaultStringComparator() : group.getStringComparator()).compare(this.chars, this.length, slice.chars, slice.chars.length, ignoreCase);
  }

  public int multiPassCompareAt(int pass, Group group, TextBuffer other, boolean ignoreCase) {
    return (group == null ? Locale.getDefaultStringComparator() : group.getStringComparator()).multiPassCompare(pass, this.chars, this.length, other.chars, other.length, ignoreCase);
  }

  public void assign(TextBuffer other) {
    int count = other.length;
    this.setLength(count);
    if (count != 0) {
      arraycopy(other.chars, 0, this.chars, 0, count);
    }

  }

  public void transferRange(TextBuffer source, int offset, int position, int count) {
    this.insertChars(source.chars, offset, position, count);
    source.deleteRange(offset, count);
  }

  public void deleteRange(int start, int count) {
    if (this.length > start + count) {
      arraycopy(this.chars, start + count, this.chars, start, this.length - start - count);
    }

    this.length -= count;
  }

  public void deleteLast() {
    --this.length;
  }

  public boolean contentEquals(TextBuffer other) {
    if (this.length != other.length) {
      return false;
    } else {
      for(int i = 0; i < this.length; ++i) {
        if (this.chars[i] != other.chars[i]) {
          return false;
        }
      }

      return true;
    }
  }

  public boolean equals(Object obj) {
    TextBuffer other = (TextBuffer) obj;
    FontSet owner = other.getOwner();
    if (owner != null && owner.size() != 0) {
      return false;
    } else {
      return this.contentEquals(other);
    }
  }

  public boolean contentEqualsString(String text) {
    if (this.length != text.length()) {
      return false;
    } else {
      for(int i = 0; i < this.length; ++i) {
        if (this.chars[i] != text.charAt(i)) {
          return false;
        }
      }

      return true;
    }
  }

  public boolean equalsIgnoreCase(TextBuffer other) {
    if (this.length != other.length) {
      return false;
    } else {
      for(int i = 0; i < this.length; ++i) {
        if (Character.toUpperCase(this.chars[i]) != Character.toUpperCase(other.chars[i])) {
          return false;
        }
      }

      return true;
    }
  }

  public int indexOfBuffer(int start, TextBuffer target) {
    int targetLength = target.length();

    outer:
    for(; start + targetLength <= this.length(); ++start) {
      for(int i = 0; i != targetLength; ++i) {
        if (this.chars[start + i] != target.chars[i]) {
          continue outer;
        }
      }

      return start;
    }

    return -1;
  }

  public int indexOfChar(int start, char ch) {
    int pos;
    for(pos = start; pos < this.length; ++pos) {
      if (this.chars[pos] == ch) {
        return pos;
      }
    }

    return -1;
  }

  public int indexOfLineBreak(int start) {
    for(int pos = start; pos < this.length; ++pos) {
      char ch = this.chars[pos];
      if (ch <= '\r' && (ch == '\r' || ch == '\n')) {
        return pos;
      }
    }

    return -1;
  }

  public int skipLineBreak(int pos) {
    if (this.chars[pos] == '\r' && pos + 1 < this.length && this.chars[pos + 1] == '\n') {
      ++pos;
    }

    return pos + 1;
  }

  // wildcard search: '?' matches one char, '*' any run, '~' takes the next pattern char literally;
  // with matchEnd a match must run to the end of the text
  public int matchPattern(WeightTable table, int start, TextBuffer pattern, int patternStart, boolean ignoreCase, boolean ignoreWidth, boolean matchEnd, int[] matchLength) {
    int mask = WeightTableBase.getCompareMask(ignoreCase, ignoreWidth);
    int pos = start;
    int end = this.length();
    int patternPos = patternStart;
    int patternEnd = pattern.length();
    int matchStart = -1;

    while(true) {
      if (patternPos >= patternEnd) {
        if (matchEnd && pos < end) {
          ++start;
          pos = start;
          patternPos = patternStart;
          continue;
        }
        matchStart = start;
        break;
      }

      if (table.getParseWeight(pattern.chars[patternPos]) == '?') {
        if (pos < end) {
          ++pos;
          ++patternPos;
          continue;
        }
      } else if (table.getParseWeight(pattern.chars[patternPos]) == '*') {
        if (patternPos >= patternEnd - 1) {
          matchStart = start;
          pos = end;
        } else if ((matchStart = this.matchPattern(table, pos, pattern, patternPos + 1, ignoreCase, ignoreWidth, matchEnd, matchLength)) >= 0) {
          if (matchLength != null) {
            pos = matchStart + matchLength[0];
          }
          matchStart = start;
        } else if (pos < end) {
          ++start;
          pos = start;
          patternPos = patternStart;
          continue;
        }
      } else {
        if (table.getParseWeight(pattern.chars[patternPos]) == '~') {
          if (patternPos >= patternEnd - 1) {
            break;
          }

          ++patternPos;
        }

        if (pos < end) {
          if ((table.getCompareWeight(pattern.chars[patternPos]) & mask) == (table.getCompareWeight(this.chars[pos]) & mask)) {
            ++pos;
            ++patternPos;
            continue;
          }

          ++start;
          pos = start;
          patternPos = patternStart;
          continue;
        }
      }

      break;
    }

    if (matchLength != null) {
      matchLength[0] = pos - matchStart;
    }

    return matchStart;
  }

  public char[] toCharArray() {
    char[] copy = new char[this.length];
    arraycopy(this.chars, 0, copy, 0, this.length);
    return copy;
  }

  public char lastChar() {
    return this.length > 0 ? this.chars[this.length - 1] : '\u0000';
  }

  public final int length() {
    return this.length;
  }

  public final void ensureExtra(int extra) {
    extra += this.length;
    if (extra > this.chars.length) {
      int grown = this.length + this.length / 2 + 256;
      if (extra > grown) {
        grown = extra;
      }

      this.ensureCapacity(grown);
    }

  }

  public final void ensureCapacity(int extra) {
    if (extra + this.length > this.chars.length) {
      char[] grown = new char[extra + this.length];
      if (this.length > 0) {
        arraycopy(this.chars, 0, grown, 0, this.length);
      }

      this.chars = grown;
    }

  }

  // nibble-wise CRC-16 over both bytes of each char, length in the high bits
  public int hashCode() {
    int hash = 0;

    for(int i = 0; i < this.length; ++i) {
      char ch = this.chars[i];
      int octet = ch >> 8 & 255;

      for(int half = 0; half < 2; ++half) {
        hash = hash >> 4 & 4095 ^ hashTable[hash & 15] ^ hashTable[octet & 15];
        hash = hash >> 4 & 4095 ^ hashTable[hash & 15] ^ hashTable[octet >> 4 & 15];
        octet = ch & 255;
      }
    }

    return hash | this.length << 16;
  }

  public final void assignBytes(byte[] bytes, int offset, int count) {
    this.length = 0;
    this.appendBytes(bytes, offset, count);
  }

  public final void assignChar(char ch) {
    this.setLength(1);
    this.chars[0] = ch;
  }

  public final void assignChars(char[] source, int offset, int count) {
    this.setLength(count);
    if (count != 0) {
      arraycopy(source, offset, this.chars, 0, count);
    }

  }

  public final void assignBuffer(TextBuffer other) {
    this.assignChars(other.chars, 0, other.length);
  }

  public final TextBuffer assignString(String text) {
    int count = text != null ? text.length() : 0;
    this.setLength(count);
    if (count != 0) {
      text.getChars(0, count, this.chars, 0);
    }

    return this;
  }

  public final void insertRepeated(char ch, int position, int count) {
    this.ensureCapacity(count);
    if (position < this.length) {
      arraycopy(this.chars, position, this.chars, position + count, this.length - position);
    }

    while(count-- > 0) {
      this.chars[position++] = ch;
      ++this.length;
    }

  }

  public final void insertChar(char ch, int position) {
    this.ensureCapacity(1);
    if (position < this.length) {
      arraycopy(this.chars, position, this.chars, position + 1, this.length - position);
    }

    this.chars[position] = ch;
    ++this.length;
  }

  public final void insertString(String text, int position) {
    int count = text.length();
    this.ensureCapacity(count);
    if (position < this.length) {
      arraycopy(this.chars, position, this.chars, position + count, this.length - position);
    }

    text.getChars(0, count, this.chars, position);
    this.length += count;
  }

  public final void insertChars(char[] source, int offset, int position, int count) {
    this.ensureCapacity(count);
    if (position < this.length) {
      arraycopy(this.chars, position, this.chars, position + count, this.length - position);
    }

    arraycopy(source, offset, this.chars, position, count);
    this.length += count;
  }

  public boolean isEmpty() {
    return this.size() == 0;
  }

  public static boolean isPrintable(char ch) {
    return ch >= '\t' && ch <= '\r' || ch >= ' ' && ch <= '~' || ch >= '\u00a0' && ch <= '\ufffd';
  }

  public final void truncate(int newLength) {
    if (newLength < this.length) {
      this.length = newLength;
    }

  }

  public final int size() {
    return this.length();
  }

  // the content is not kept when the array has to grow
  public final void setLength(int newLength) {
    this.length = newLength;
    if (newLength > this.chars.length) {
      this.chars = new char[newLength];
    }

  }

  public final void keepRange(int start, int count) {
    if (start > this.length) {
      start = this.length;
    }

    if (start + count > this.length) {
      count = this.length - start;
    }

    if (count > 0) {
      arraycopy(this.chars, start, this.chars, 0, count);
    }

    this.length = count;
  }

  public final void capitalizeWords() {
    boolean afterLetter = false;

    for(int i = 0; i < this.length; ++i) {
      if (afterLetter) {
        this.chars[i] = Character.toLowerCase(this.chars[i]);
      } else {
        this.chars[i] = Character.toUpperCase(this.chars[i]);
      }

      afterLetter = Character.isLetter(this.chars[i]);
    }

  }

  public final void appendRepeated(char ch, int count) {
    this.ensureCapacity(count);

    while(count-- > 0) {
      this.chars[this.length++] = ch;
    }

  }

  public final void insertRepeatedAt(char ch, int position, int count) {
    this.ensureCapacity(count);
    if (position < this.length) {
      arraycopy(this.chars, position, this.chars, position + count, this.length - position);
    }

    this.length += count;

    while(count-- > 0) {
      this.chars[position++] = ch;
    }

  }

  public final void appendSymbolRepeated(CharWeight symbol, int count) {
    this.ensureCapacity(count);

    while(count-- > 0) {
      this.chars[this.length++] = symbol.ch;
    }

  }

  public final void replaceRange(char[] source, int offset, int count, int position, int removed) {
    int delta = count - removed;
    if (delta != 0) {
      this.ensureCapacity(delta);
      arraycopy(this.chars, position + removed, this.chars, position + count, this.length - (position + removed));
      this.length += delta;
    }

    arraycopy(source, offset, this.chars, position, count);
  }

  public final void replaceRangeWith(int position, int removed, TextBuffer replacement) {
    if (position > this.length) {
      position = this.length;
    }

    if (position + removed > this.length) {
      removed = this.length - position;
    }

    this.replaceRange(replacement.chars, 0, replacement.length(), position, removed);
  }

  public final void reverseRange(int start, int count) {
    for(count += start; --count > start; ++start) {
      char ch = this.chars[start];
      this.chars[start] = this.chars[count];
      this.chars[count] = ch;
    }

  }

  public final void keepLast(int count) {
    if (count < this.length) {
      arraycopy(this.chars, this.length - count, this.chars, 0, count);
      this.length = count;
    }

  }

  // occurrence 0 replaces every match, n > 0 only the n-th one
  public final int replace(TextBuffer target, TextBuffer replacement, int occurrence) {
    int replaced = 0;
    int from = 0;

    while(true) {
      int found = this.indexOfBuffer(from, target);
      if (found < 0) {
        return replaced;
      }

      if (occurrence > 1) {
        --occurrence;
        from = found + target.length();
        continue;
      }

      this.replaceRangeWith(found, target.length(), replacement);
      ++replaced;
      if (occurrence != 0) {
        break;
      }

      from = found + replacement.length();
    }

    return replaced;
  }

  public final TextBuffer substring(int start, int end) {
    TextBuffer result = null;
    if (start >= 0 && end <= this.size() && start < end) {
      result = new TextBuffer(this.chars, start, end - start);
    }

    return result;
  }

  public char[] copyChars() {
    char[] copy = new char[this.length];
    System.arraycopy(this.chars, 0, copy, 0, this.length);
    return copy;
  }

  public final void toLowerCase() {
    for(int i = 0; i < this.length; ++i) {
      this.chars[i] = Character.toLowerCase(this.chars[i]);
    }

  }

  public String toString() {
    return new String(this.chars, 0, this.length);
  }

  public final void toUpperCase() {
    for(int i = 0; i < this.length; ++i) {
      this.chars[i] = Character.toUpperCase(this.chars[i]);
    }

  }

  // collapses runs of spaces (including ideographic ones) and drops leading and trailing ones
  public final void trimWhitespace() {
    int target = 0;
    boolean inSpace = true;

    for(int i = 0; i < this.length; ++i) {
      if ((this.chars[target] = this.chars[i]) != ' ' && this.chars[target] != '\u3000') {
        ++target;
        inSpace = false;
      } else if (!inSpace) {
        ++target;
        inSpace = true;
      }
    }

    if (inSpace && target > 0) {
      --target;
    }

    this.length = target;
  }

  public final boolean hasWideChars() {
    for(int i = 0; i < this.length; ++i) {
      if ((this.chars[i] & '\uff00') != 0) {
        return true;
      }
    }

    return false;
  }

  private final void appendDecimalDigits(int value, int minDigits) {
    for(; value != 0; value /= 10) {
      this.chars[this.length++] = (char)(48 + value % 10);
      --minDigits;
    }

    while(minDigits > 0) {
      this.chars[this.length++] = '0';
      --minDigits;
    }

  }

  private static final char hexDigit(int value) {
    value %= 16;
    if (value < 0) {
      value = -value;
    }

    return (char)(value < 10 ? 48 + value : 65 + (value - 10));
  }

  public final void appendEscaped(WeightTable table, String text, boolean needsQuotes) {
    int count = text.length();

    for(int i = 0; i < count; ++i) {
      char ch = text.charAt(i);
      this.appendChar(ch);
      if (table.getParseWeight(ch) == '\'') {
        this.appendChar(ch);
      }
    }

  }

  public FontSet getOwner() {
    return null;
  }

  public void setOwner(FontSet owner) {
  }

  // the chars serve as a bit set of 16 bits each
  public void initBitSet(int bitCount) {
    int charCount = (bitCount + 15) / 16;
    this.length = 0;
    this.ensureCapacity(charCount);

    for(int i = 0; i < charCount; ++i) {
      this.chars[i] = '\u0000';
    }

  }

  public void setBit(int bit, boolean set) {
    if (set) {
      this.chars[bit / 16] |= (char)(1 << bit % 16);
    } else {
      this.chars[bit / 16] &= (char)(~(1 << bit % 16));
    }

  }

  public boolean getBit(int bit) {
    return (this.chars[bit / 16] & 1 << bit % 16) != 0;
  }

  public void append(String text) {
    this.appendString(text);
  }

  public void append(char ch) {
    this.appendChar(ch);
  }

  public void append(int value) {
    this.appendInt(value);
  }

  public void append(TextBuffer other) {
    this.appendBuffer(other);
  }

  public void append(byte[] bytes, int offset, int count) {
    this.appendBytes(bytes, offset, count);
  }

  public void insert(char ch, int position) {
    this.insertChar(ch, position);
  }

  /** Puts ch in front unless the text already starts with it. */
  public void startWith(char ch) {
    if (this.length == 0 || this.chars[0] != ch) {
      this.insertChar(ch, 0);
    }
  }

  public boolean textEquals(TextBuffer other) {
    return this.contentEquals(other);
  }

  public int replaceAll(TextBuffer target, TextBuffer replacement, int occurrence) {
    return this.replace(target, replacement, occurrence);
  }

  /** The first line break at or after start, or -1. */
  public int findLineBreak(int start) {
    for (int i = start; i < this.length; i++) {
      if (this.chars[i] == '\n' || this.chars[i] == '\r') {
        return i;
      }
    }
    return -1;
  }

  public FontSet getFontSet() {
    return this.getOwner();
  }
}
