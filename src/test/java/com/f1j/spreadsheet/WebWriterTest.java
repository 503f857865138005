package com.f1j.spreadsheet;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.StringWriter;

import org.junit.Test;

import com.f1j.BehindTrialCheck;
import com.f1j.swing.JBookFileTest;

/** The HTML and XML writers, which the reader does not read back: their output holds the cells' text. */
public class WebWriterTest extends BehindTrialCheck {
    @Test
    public void htmlHoldsTheShownText() throws Exception {
        StringWriter html = new StringWriter();
        new HTMLWriter().write(JBookFileTest.makeBook().getBook(), html);
        String text = html.toString();
        assertTrue(text, text.contains("<b>1.50</b>") && text.contains(">hello<") && text.contains("Colspan=3 Rowspan=1 ") && text.contains(">3.75<")
                && text.contains("bgcolor=#FF0000") && text.contains(">14<"));
    }

    @Test
    public void xmlHoldsTheValues() throws Exception {
        ByteArrayOutputStream xml = new ByteArrayOutputStream();
        new XMLWriter(JBookFileTest.makeBook().getBook()).write("A1:B3", xml);
        String text = xml.toString("UTF-8");
        assertTrue(text, text.contains("<row><cell>1.5</cell><cell>hello</cell></row><row><cell>2.25</cell><cell/></row>"
                + "<row><cell>3.75</cell><cell/></row>"));
        // merged rows give each column the width the book gives, a hidden one none
        com.f1j.swing.JBook made = JBookFileTest.makeBook();
        made.setColWidthTwips(0, 2200);
        made.setColHidden(2, true);
        XMLWriter writer = new XMLWriter(made.getBook());
        writer.setWriteFormatAttributes(true);
        writer.setMergeRangeType(XMLWriter.eMergeRangeRows);
        xml.reset();
        writer.write("A1:C1", xml);
        text = xml.toString("UTF-8");
        assertTrue(text, text.contains("width-twips=\"2200\">1.5<") && text.contains("width-twips=\"" + made.getColWidthTwips(1) + "\">hello<")
                && text.contains("width-twips=\"0\"/>"));
        // merged, a column keeps each of its rows; unmerged, the A5:C5 merge is three wide and one high
        xml.reset();
        writer.write("A1:A2", xml);
        writer.setMergeRangeType(XMLWriter.eMergeRangeNone);
        writer.write("A5:C5", xml);
        text = xml.toString("UTF-8");
        assertTrue(text, text.contains(">2.25<") && text.contains("merge-horizontal=\"3\"") && !text.contains("merge-vertical"));
    }

    @Test
    public void htmlClosesEachSheetsTable() throws Exception {
        com.f1j.swing.JBook book = new com.f1j.swing.JBook();
        book.setNumSheets(2);
        book.setEntry(0, 0, 0, "1");
        book.setEntry(1, 0, 0, "2");
        StringWriter html = new StringWriter();
        new HTMLWriter().write(book.getBook(), html);
        String text = html.toString();
        assertTrue(text, text.indexOf("</table>") < text.indexOf("<BR><table>") && text.endsWith("</table>\r\n<BR>"));
    }
}
