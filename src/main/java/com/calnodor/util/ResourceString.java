package com.calnodor.util;

public class ResourceString implements Marker {
  protected String text;
  protected String table;
  protected String fallbackText;
  protected int pos;
  protected int textLength;
  protected int tableLength;
  protected int fallbackLength;
  public short kind;
  public short code;
  public int flags;
  public String value;
  public String[] valueLines;
  public char marker;
  public String display;
  public String[] displayLines;

  public ResourceString(String text, String table, String fallbackText) {
    this.text = text;
    this.table = table;
    this.fallbackText = fallbackText;
  }

  public boolean validate() {
    if (this.text != null && this.table != null) {
      this.textLength = this.text.length();
      if (this.textLength < 1) {
        return false;
      } else {
        this.tableLength = this.table.length();
        if (this.tableLength < 1) {
          return false;
        } else {
          if (this.fallbackText != null) {
            this.fallbackLength = this.fallbackText.length();
            if (this.fallbackLength < 1) {
              return false;
            }
          }

          this.pos = 0;
          return true;
        }
      }
    } else {
      return false;
    }
  }

  public boolean readNext() {
    if (this.pos >= this.textLength) {
      return false;
    } else {
      int start = this.pos;
      this.kind = (short)this.text.charAt(this.pos++);
      if (this.kind != 0 && this.kind != 4) {
        if (this.pos + 2 > this.textLength) {
          return false;
        } else {
          this.code = (short)this.text.charAt(this.pos++);
          this.flags = this.text.charAt(this.pos++);
          this.display = null;
          this.value = null;
          this.displayLines = null;
          this.valueLines = null;
          this.marker = '\u0000';
          String source = this.table;
          int sourceLength = this.tableLength;

          // the code is looked up in the table first, then in the fallback table
          for(int pass = 0; pass < 2 && source != null; ++pass) {
            int index = source.charAt(0) + 1;

            while(index + 3 <= sourceLength) {
              char entryCode = source.charAt(index++);
              char entryMarker = source.charAt(index++);
              char entryLength = source.charAt(index++);
              if (index + entryLength > sourceLength) {
                return false;
              }

              if (entryCode != this.code) {
                index += entryLength;
                continue;
              }

              String entry = source.substring(index, index + entryLength);
              int newline = entry.indexOf('\n');
              String[] lines = null;
              if (newline >= 0) {
                int lineCount = 2;

                int next;
                while((next = entry.indexOf('\n', newline + 1)) > newline) {
                  newline = next;
                  ++lineCount;
                }

                lines = new String[lineCount];
                int lineStart = -1;

                for(int line = 0; line < lineCount; ++line) {
                  ++lineStart;
                  int lineEnd = entry.indexOf('\n', lineStart);
                  if (lineEnd < lineStart) {
                    lines[line] = entry.substring(lineStart);
                  } else {
                    lines[line] = entry.substring(lineStart, lineEnd);
                    lineStart = lineEnd;
                  }
                }

                entry = lines[0];
              }

              if (this.marker == '\u0000') {
                this.marker = entryMarker;
              }

              if (this.value == null) {
                this.value = entry;
                this.valueLines = lines;
              } else if (lines != null && (this.valueLines == null || lines.length > this.valueLines.length)) {
                if (this.valueLines != null) {
                  for(int line = 0; line < this.valueLines.length; ++line) {
                    lines[line] = this.valueLines[line];
                  }
                } else {
                  lines[0] = this.value;
                }

                this.valueLines = lines;
              }
              break;
            }

            source = this.fallbackText;
            sourceLength = this.fallbackLength;
          }

          if (this.valueLines != null) {
            int lineCount = this.valueLines.length;
            this.displayLines = new String[lineCount];

            for(int line = 0; line < lineCount; ++line) {
              this.displayLines[line] = RscBase.toDisplay(this.valueLines[line], this.marker);
              this.valueLines[line] = RscBase.toValue(this.valueLines[line], this.marker);
            }

            this.display = this.displayLines[0];
            this.value = this.valueLines[0];
          } else {
            if (this.value == null) {
              this.value = "";
            }

            this.display = RscBase.toDisplay(this.value, this.marker);
            this.displayLines = null;
            this.value = RscBase.toValue(this.value, this.marker);
          }

          return true;
        }
      } else {
        return true;
      }
    }
  }
}
