/*
 * Renders book cells as an HTML table. writeRange opens the table and passes each sheet to
 * writeRows, which trims the range to where cells exist and skips hidden rows. writeRow emits one
 * row, choosing spans, sizes, alignment, colours and font from each cell's format, and escapes the
 * text. The flags bits pick which attributes appear, and the public write methods close the table.
 * range, buffer and tempBuffer are reused from cell to cell and call to call.
 */
package com.f1j.spreadsheet;

import com.f1j.paint.Font2;
import com.f1j.paint.Palette;
import com.calnodor.util.F1Exception;
import com.calnodor.util.FormatBuffer;
import com.calnodor.util.Obj;
import com.calnodor.util.TextBuffer;

import java.io.IOException;
import java.io.Writer;

public class HTMLWriter extends Obj {
  public static final int NONE = 0;
  public static final int VALUE_FORMATS = 1;
  public static final int BORDER_TAG = 2;
  public static final int HEIGHT_TAG = 4;
  public static final int WIDTH_TAG = 8;
  public static final int BGCOLOR_TAG = 16;
  public static final int FONT_TAG = 32;
  public static final int COLSPAN_TAG = 64;
  public static final int ALIGN_TAG = 128;
  public static final int VALIGN_TAG = 256;
  public static final int ALL = 511;
  /**
   * DEFAULT is ALL (511) without BORDER_TAG (2).
   */
  public static final int DEFAULT = 509;
  private int flags = 509;
  private CellRange range = null;
  private FormatBuffer buffer = null;
  private TextBuffer tempBuffer = null;
  private CellFormat2 cellFormat = null;
  private Font2 fontInfo = null;
  private BookImpl book;
  /**
   * Written for cells with no content, so that the td is not empty.
   */
  private String emptyCellText = " ";
  /**
   * Set when the sheet has merged ranges. Only then does writeRow read each cell's merged flag.
   */
  private boolean hasRichText = false;

  public HTMLWriter() {
    this.range = new CellRange();
    this.buffer = new FormatBuffer();
    this.tempBuffer = new TextBuffer();
  }

  /**
   * Writes each sheet that has row data as its own table over its used range, followed by a line
   * break.
   */
  public void write(Book book, Writer writer) throws F1Exception, IOException {
    int sheetCount = book.getSheetCount();
    CellRange usedRange = new CellRange();

    for (int index = 0; index < sheetCount; ++index) {
      SheetImpl sheet = (SheetImpl) book.getSheet(index);
      if (sheet.rows != null) {
        sheet.getUsedRange(usedRange);
        // usedRange's right and bottom are passed as last row and last column, the order that
        // setRange takes in writeRows.
        this.writeRange(book, index, 0, 0, index, usedRange.getRight(), usedRange.getBottom(), writer);
        writer.write("</table>");
        writer.write("\r\n");
        writer.write("<BR>");
      }
    }

    writer.flush();
  }

  public void write(Book book, int firstSheet, int firstRow, int firstCol, int lastSheet, int lastRow, int lastCol, Writer writer) throws F1Exception, IOException {
    this.writeRange(book, firstSheet, firstRow, firstCol, lastSheet, lastRow, lastCol, writer);
    writer.write("</table>\r\n");
    writer.flush();
  }

  /**
   * Appends the rows of every sheet from firstSheet to lastSheet to one table. The caller writes
   * the closing tag.
   */
  private void writeRange(Book book, int firstSheet, int firstRow, int firstCol, int lastSheet, int lastRow, int lastCol, Writer writer) throws F1Exception, IOException {
    this.book = (BookImpl) book;
    VersionInfo.checkRange(firstRow, firstCol, lastRow, lastCol);
    this.book.checkSheetRange(firstSheet, lastSheet);
    this.book.checkRecalc2(false);
    if ((this.flags & 2) != 0) {
      writer.write("<table border=1>\r\n");
    } else {
      writer.write("<table>\r\n");
    }

    while (firstSheet <= lastSheet) {
      this.writeRows(firstSheet, firstRow, firstCol, lastRow, lastCol, writer);
      ++firstSheet;
    }

  }

  /**
   * In range, left and right hold rows, and top and bottom hold columns, matching setRange's
   * argument order.
   */
  private void writeRows(int sheetIndex, int firstRow, int firstCol, int lastRow, int lastCol, Writer writer) throws IOException {
    SheetImpl sheet = this.book.sheets[sheetIndex];
    this.range.setRange(firstRow, firstCol, lastRow, lastCol);
    boolean fullRows = this.range.isFullRows();
    boolean fullColumns = this.range.isFullColumns();
    this.hasRichText = sheet.getMergedRangeCount() > 0;
    RowData rowData;
    if (fullRows) {
      if (!fullColumns) {
        // limit the columns to the widest row in range
        this.range.setTopBottom(0, -1);

        for (int row = this.range.getLeft(); row <= this.range.getRight(); ++row) {
          rowData = sheet.getRowData(row);
          if (rowData != null && rowData.getLastCol() > this.range.getBottom()) {
            this.range.setBottom(rowData.getLastCol());
          }
        }
      } else {
        sheet.getUsedRange(this.range);
      }
    } else if (fullColumns) {
      // drop trailing rows that hold no cells in the column range
      FormulaCell2 cell;
      // Stops at the first row from the bottom that holds a cell in the column range. Rows without
      // data are dropped too, and the first row always stays.
      for (; this.range.getRight() > this.range.getLeft(); --this.range.right) {
        rowData = sheet.getRowData(this.range.getRight());
        if (rowData != null) {
          cell = null;

          for (int col = this.range.getTop(); col <= this.range.getBottom() && (cell = rowData.getCell(col)) == null; ++col) {
          }

          if (cell != null) {
            break;
          }
        }
      }
    }

    // An invalid range becomes rows 0 to -1, so nothing is written.
    if (this.range.isInvalid()) {
      this.range.setRange(0, 0, -1, -1);
    }

    for (int row = this.range.getLeft(); row <= this.range.getRight(); ++row) {
      // Rows of height zero are hidden and left out.
      if (sheet.getRowHeight(row) != 0) {
        this.writeRow(sheet, row, this.range.getTop(), this.range.getBottom(), writer);
      }
    }

  }

  /**
   * Writes one tr with a td per visible column. A td may span several columns, and col then jumps
   * to the last column it covers.
   */
  private void writeRow(SheetImpl sheet, int row, int firstCol, int lastCol, Writer writer) throws IOException {
    boolean merged = false;
    writer.write("<tr>");
    RowData rowData = sheet.getRowData(row);
    int col = this.range.getTop();
    // Approximate character width from font 0. Example: height 200 gives 200 × 0.035 + 0.5 = 7.5,
    // truncated to 7.
    int charWidth = (int) (this.book.getFont(0).getHeight() * 0.035D + 0.5D);

    while (true) {
      // hidden columns are skipped
      if (col <= lastCol && sheet.getColWidth(col) == 0) {
        ++col;
        continue;
      }

      if (col > lastCol) {
        writer.write("</tr>\r\n");
        return;
      }

      writer.write("<td");
      FormulaCell2 cell = rowData != null ? rowData.getCell(col) : null;
      if (cell != null) {
        if ((this.flags & 1) == 0) {
          cell.getText((TextBuffer) this.buffer, this.book.getGroup());
        } else {
          cell.formulaRef.style.formatValue(this.book.getGroup(), cell, this.buffer);
        }

        this.tempBuffer.assignBuffer(this.buffer);
        if (this.hasRichText) {
          merged = cell.formulaRef.merged;
        }
      }

      int textWidth = this.tempBuffer.length() * charWidth * 20;
      int span = 1;
      int colWidth = sheet.getColWidth(col);
      // Widths in character units (256 per character) are converted to the units of textWidth.
      // Example: 2560 with charWidth 7 gives 10 × 7 × 20 = 1400.
      if (!this.book.colWidthInTwips && colWidth >= 0 && colWidth <= 65280) {
        colWidth = (int) (colWidth / 256.0D * charWidth * 20.0D);
      }

      // tempBuffer then holds the next cell's text. The overflow test below reads it to see
      // whether that cell is empty.
      FormulaCell2 nextCell = rowData != null ? rowData.getCell(col + 1) : null;
      if (nextCell != null) {
        if ((this.flags & 1) == 0) {
          nextCell.getText((TextBuffer) this.buffer, this.book.getGroup());
        } else {
          nextCell.formulaRef.style.formatValue(this.book.getGroup(), nextCell, this.buffer);
        }

        this.tempBuffer.assignBuffer(this.buffer);
      }

      this.cellFormat = sheet.getCellFormat(cell, row, col, 0);
      CellRange mergedRange = null;
      if (merged) {
        mergedRange = sheet.getMergedRange(row, col);
        if (mergedRange != null && mergedRange.intersects(row, col, row, col)) {
          // Only the merged range's top-left cell gets the widened td. For any other cell of the
          // range, col moves past the range.
          if (mergedRange.getLeft() == row && mergedRange.getTop() == col) {
            // widen the cell over the rest of the merged range
            for (int spanCol = mergedRange.getBottom(); spanCol > col; --spanCol) {
              int spanWidth = sheet.getColWidth(spanCol - 1);
              if (!this.book.colWidthInTwips) {
                spanWidth = (int) ((spanWidth / 256.0D * charWidth + 4.0D) * 20.0D);
              }

              colWidth += spanWidth;
              ++span;
            }

            col = mergedRange.getBottom();
          } else {
            col = mergedRange.getBottom() + 1;
            cell = rowData != null ? rowData.getCell(col) : null;
            if (cell != null) {
              cell.getText(this.tempBuffer, this.book.getGroup());
            }
          }
        }
      } else {
        // let text that does not fit run over into the following empty columns
        while ((this.flags & 64) != 0 && textWidth > colWidth && (this.tempBuffer.length() == 0 || nextCell == null || sheet.getColWidth(col + 1) == 0) && !this.cellFormat.wrapped && col < lastCol) {
          // Each extra column adds its width plus four characters of padding, in the same units.
          // Hidden columns are passed over without raising span.
          int nextWidth = sheet.getColWidth(col);
          ++span;
          ++col;

          while (sheet.getColWidth(col) == 0 && col < lastCol) {
            ++col;
          }

          nextCell = rowData != null ? rowData.getCell(col + 1) : null;
          if (nextCell != null) {
            nextCell.getText(this.tempBuffer, this.book.getGroup());
          }

          if (!this.book.colWidthInTwips) {
            nextWidth = (int) ((nextWidth / 256.0D * charWidth + 4.0D) * 20.0D);
          }

          colWidth += nextWidth;
        }
      }

      // For overflow spans, Colspan is written only with COLSPAN_TAG, but merged cells always get
      // it.
      if (span > 1 && (this.flags & 64) != 0 || merged) {
        writer.write(" Colspan=" + span);
      }

      if (merged && mergedRange != null && mergedRange.getLeft() == row && mergedRange.getRowCount() > 0) {
        writer.write(" Rowspan=" + (mergedRange.getRow2() - mergedRange.getRow1() + 1));
      }

      if ((this.flags & 8) != 0) {
        // Example: colWidth 1400 gives width=84.
        writer.write(" width=" + colWidth * 6 / 100);
      }

      if ((this.flags & 4) != 0) {
        writer.write(" height=" + sheet.getRowHeight(row) * 6 / 100);
      }

      String align = null;
      this.cellFormat = sheet.getCellFormat(cell, row, col, 0);
      if ((this.flags & 128) != 0 || merged) {
        // The format's fontSize value picks the horizontal alignment. 0, 4 and 5 right-align
        // numbers, centre other non-text values and leave text unaligned. 2 and 6 centre, and 3
        // right-aligns.
        switch (this.cellFormat.fontSize) {
          case 0:
          case 4:
          case 5:
            if (cell != null && !cell.isText()) {
              if (cell.isNumber()) {
                align = "right";
              } else {
                align = "center";
              }
            }
            break;
          case 2:
          case 6:
            align = "center";
            break;
          case 3:
            align = "right";
        }

        if (align != null) {
          writer.write(" align=");
          writer.write(align);
        }
      }

      if ((this.flags & 256) != 0) {
        String valign = null;
        // The format's rotation value picks the vertical alignment: 0 top, 1 center, 2 bottom.
        // Other values write nothing.
        switch (this.cellFormat.rotation) {
          case 0:
            valign = "top";
            break;
          case 1:
            valign = "center";
            break;
          case 2:
            valign = "bottom";
        }

        if (valign != null) {
          writer.write(" valign=");
          writer.write(valign);
        }
      }

      if ((this.flags & 16) != 0) {
        writer.write(" bgcolor=#");
        // A format whose alignment is 0 takes the fill colour of the sheet's default format.
        if (this.cellFormat.alignment == 0) {
          this.writeColor(sheet.defaultFormat.fillColor, writer);
        } else {
          this.writeColor(this.cellFormat.fillColor, writer);
        }
      }

      writer.write(">");
      if ((this.flags & 32) != 0) {
        this.fontInfo = this.cellFormat.fill;
        writer.write("<font color=#");
        this.writeColor(this.fontInfo.colorIndex, writer);
        writer.write(" size=");
        int pointSize = this.fontInfo.getPointSize(100);
        // Maps point size to HTML size 1 to 7 at bounds 9, 12, 16, 20, 24 and 28. For example, an
        // 11-point font gives size=2, and 29 or more gives 7.
        if (pointSize <= 9) {
          writer.write("1");
        } else if (pointSize <= 12) {
          writer.write("2");
        } else if (pointSize <= 16) {
          writer.write("3");
        } else if (pointSize <= 20) {
          writer.write("4");
        } else if (pointSize <= 24) {
          writer.write("5");
        } else if (pointSize <= 28) {
          writer.write("6");
        } else if (pointSize >= 29) {
          writer.write("7");
        }

        writer.write(" point-size=" + pointSize + ">");
      }

      if (cell != null) {
        if ((this.flags & 32) != 0) {
          if (this.fontInfo.bold) {
            writer.write("<b>");
          }

          if (this.fontInfo.italic) {
            writer.write("<i>");
          }

          if (this.fontInfo.underline) {
            writer.write("<u>");
          }
        }

        // The text is read again because the next-cell and merge steps above may have overwritten
        // buffer.
        if ((this.flags & 1) == 0) {
          cell.getText((TextBuffer) this.buffer, this.book.getGroup());
        } else {
          cell.formulaRef.style.formatValue(this.book.getGroup(), cell, this.buffer);
        }

        if (this.buffer.length() > 0) {
          // Escaping comes before the <BR> tags are inserted, so the tags stay markup.
          this.escapeMarkup(this.buffer);
          int newline = this.buffer.indexOfChar(0, '\n');

          while (newline != -1) {
            // Each <BR> goes right after its newline, and the next search starts past that
            // newline.
            this.buffer.insertString("<BR>", newline + 1);
            newline = this.buffer.indexOfChar(newline + 1, '\n');
          }

          // leading spaces become non-breaking so the browser keeps them
          int spaces = 0;

          int end;
          for (end = 0; end < this.buffer.length() && this.buffer.charAt(end) == ' '; ++end) {
            ++spaces;
          }

          // Example: "  ab" gets two non-breaking spaces. "</span>" is inserted after them and the
          // opening span before them, so only the spaces sit inside the span, followed by "ab".
          if (spaces > 0) {
            for (int index = 0; index < spaces; ++index) {
              ((TextBuffer) this.buffer).chars[index] = '\u00a0';
            }

            this.buffer.insertString("</span>", end);
            this.buffer.insertString("<span style=\"mso-spacerun: yes\">", 0);
          }

          writer.write(((TextBuffer) this.buffer).chars, 0, this.buffer.length());
        } else {
          writer.write(this.emptyCellText);
        }

        if ((this.flags & 32) != 0) {
          if (this.fontInfo.bold) {
            writer.write("</b>");
          }

          if (this.fontInfo.italic) {
            writer.write("</i>");
          }

          if (this.fontInfo.underline) {
            writer.write("</u>");
          }

          writer.write("</font>");
        }
      } else {
        writer.write(this.emptyCellText);
      }

      writer.write("</td>");
      // The row ends at the range's last column. The check at the top of the loop catches col
      // jumping past lastCol after a span.
      if (col == this.range.getBottom()) {
        writer.write("</tr>\r\n");
        return;
      }

      ++col;
    }
  }

  // turns &, < and > in cell text into character entities
  private void escapeMarkup(FormatBuffer text) {
    for (int index = 0; index < text.length(); ++index) {
      char c = text.charAt(index);
      if (c == '&') {
        // The & stays and "amp;" follows it, so "&" becomes "&amp;".
        text.insertString("amp;", index + 1);
        // Skipping the inserted characters keeps them from being scanned again: "a<b" becomes
        // "a&lt;b".
        index += 4;
      } else if (c == '<') {
        ((TextBuffer) text).chars[index] = '&';
        text.insertString("lt;", index + 1);
        index += 3;
      } else if (c == '>') {
        ((TextBuffer) text).chars[index] = '&';
        text.insertString("gt;", index + 1);
        index += 3;
      }
    }
  }

  // writes the low byte as two hex digits
  private void writeHexByte(int value, Writer writer) throws IOException {
    // The leading '0' pads a one-digit value to two characters. A two-digit value such as 255
    // gives three characters, and offset 1 skips the '0'.
    this.tempBuffer.assignChar('0');
    this.tempBuffer.appendHex(value);
    int offset = 0;
    if (this.tempBuffer.length > 2) {
      offset = 1;
    }

    writer.write(this.tempBuffer.chars, offset, 2);
  }

  private void writeColor(int colorIndex, Writer writer) throws IOException {
    // Looks up the palette colour and writes it as six hex digits in red, green, blue order.
    int rgb = this.book.getPalette().getColor(colorIndex);
    this.writeHexByte(Palette.getRed(rgb), writer);
    this.writeHexByte(Palette.getGreen(rgb), writer);
    this.writeHexByte(Palette.getBlue(rgb), writer);
  }

  /**
   * Any OR of the bit constants. DEFAULT applies until this is called.
   */
  public void setFlags(int flags) {
    this.flags = flags;
  }

  public int getFlags() {
    return this.flags;
  }
}
