/*
 * Writes column elements into a fragment for the columns in the range that carry hidden, width,
 * collapsed, outline or page-break settings. Columns with none of these are left out and counted,
 * and the next written column gets that count in a skip attribute. An invalid range yields an
 * empty fragment.
 */
package com.f1j.ss.report.xsl;

import com.f1j.spreadsheet.Sheet;
import com.f1j.spreadsheet.CellRange;
import com.f1j.ss.report.CellRecord;

import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;

public final class ColumnWriter extends XmlFragmentWriter
{
    private final Sheet sheet;
    private final CellRange range;
    /**
     * When true, no width attribute is written, but hidden columns are still marked.
     */
    private final boolean skipWidths;
    
    ColumnWriter(final Sheet sheet, final CellRange range, final boolean skipWidths) {
        super();
        this.sheet = sheet;
        this.range = range;
        this.skipWidths = skipWidths;
    }
    
    @Override
    public DocumentFragment buildFragment(final Document document, final CellRecord cellRecord) {
        super.buildFragment(document, cellRecord);
        // Columns without attributes are not written; the next written column records how many were skipped.
        int n = 0;
        if (!this.range.isInvalid()) {
            for (int i = this.range.getTop(); i <= this.range.getBottom(); ++i) {
                final Element element = document.createElement("column");
                // A hidden column gets no width, whatever its width is.
                if (this.sheet.isColHidden(i)) {
                    element.setAttribute("hidden", "true");
                }
                else if (!this.skipWidths) {
                    final int colWidth = this.sheet.getColWidth(i);
                    // Only widths that differ from the sheet default are written; when the book
                    // does not keep widths in twips, they go through convertColWidth with true
                    // first.
                    if (colWidth != this.sheet.getDefaultColWidth()) {
                        int width;
                        if (!this.sheet.getBook().isColWidthInTwips()) {
                            width = this.sheet.getBook().convertColWidth(colWidth, true);
                        }
                        else {
                            width = colWidth;
                        }
                        element.setAttribute("width", String.valueOf(width));
                    }
                }
                // An outline type of 2 marks a collapsed column, and a collapsed column always
                // gets an outline attribute, even at level 0.
                final boolean collapsed = this.sheet.getColOutlineType(i) == 2;
                if (collapsed) {
                    element.setAttribute("collapsed", "true");
                }
                final int colOutlineLevel = this.sheet.getColOutlineLevel(i);
                if (collapsed || colOutlineLevel > 0) {
                    element.setAttribute("outline", String.valueOf(colOutlineLevel));
                }
                // True when the next column break found after the previous column is this column,
                // that is, when a break starts here.
                if (this.sheet.getFormatTable().getColBreaks().nextBreak(i - 1) == i) {
                    element.setAttribute("page-break", "true");
                }
                // Example: for columns 0 to 4 where only column 3 has a setting, columns 0, 1 and
                // 2 are counted and column 3 is written with skip="3". Columns without attributes
                // after the last written one leave no trace.
                if (element.getAttributes().getLength() == 0) {
                    ++n;
                }
                else {
                    if (n > 0) {
                        element.setAttribute("skip", String.valueOf(n));
                        n = 0;
                    }
                    super.fragment.appendChild(element);
                }
            }
        }
        return super.fragment;
    }
}
