package com.f1j.swing;

import static org.junit.Assert.assertEquals;

import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.event.InputEvent;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.Test;

import com.f1j.BehindTrialCheck;
import com.f1j.spreadsheet.Constants;
import com.f1j.spreadsheet.Hyperlink;

/** Hyperlinks on cells: following one to a cell selects it; links keep target, kind and tip through a file. */
public class HyperlinkTest extends BehindTrialCheck {
    @Test
    public void followingALinkToACellSelectsIt() throws Exception {
        JBook book = new JBook();
        // The ints are sheet, then first row, first column, last row and last column, so this link
        // sits on A1 of the first sheet.
        book.addHyperlink(0, 0, 0, 0, 0, "C5", 0, "to C5");
        book.setSelection("A1");
        // The link on the selected cell is followed, so A1 is selected first.
        book.getSSView().followHyperlink();
        assertEquals("C5:C5", book.getSelection());
        // C5 is row index 4 and column index 2, both counted from 0.
        assertEquals(4, book.getActiveRow());
        assertEquals(2, book.getActiveCol());

        // The second sheet has to exist before Sheet2!B3 is followed; following it also makes that
        // sheet active, index 1.
        book.setNumSheets(2);
        book.addHyperlink(0, 1, 0, 1, 0, "Sheet2!B3", 0, "to the second sheet");
        book.setSelection("A2");
        book.getSSView().followHyperlink();
        assertEquals(1, book.getSheet());
        assertEquals("B3:B3", book.getSelection());
    }

    @Test(timeout = 60000)
    public void clickOnALinkCellFollowsIt() throws Exception {
        final JBook book = new JBook();
        final JFrame frame = JBookMouseTest.shown(book);
        try {
            book.addHyperlink(0, 1, 0, 1, 0, "C5", 0, "to C5");
            Thread.sleep(1500); // the frame shows and lays the book out
            Rectangle a2 = JBookMouseTest.onScreen(book, 1, 0, 1, 0);
            Robot robot = new Robot();
            robot.setAutoDelay(60);
            robot.mouseMove((int) a2.getCenterX(), (int) a2.getCenterY());
            robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
            robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
            JBookMouseTest.idle();
            Thread.sleep(300);
            assertEquals("C5:C5", book.getSelection());
        } finally {
            // Disposed on the event thread, and in finally so a failed assertion still closes the
            // window.
            SwingUtilities.invokeAndWait(() -> frame.dispose());
        }
    }

    @Test
    public void linksAreWrittenAndReadBack() throws Exception {
        JBook book = new JBook();
        book.addHyperlink(0, 0, 0, 0, 0, "Sheet1!B2", 0, "cell");
        book.addHyperlink(0, 1, 0, 1, 0, "http://localhost/", 1, "url");
        book.addHyperlink(0, 2, 0, 2, 0, "[other.xls]Sheet1!A1", 0, "other");
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        book.write(file, Constants.eFileCurrentFormat);

        JBook read = new JBook();
        read.read(new ByteArrayInputStream(file.toByteArray()));
        Hyperlink[] links = read.getHyperlinks(0);
        assertEquals(3, links.length);
        assertEquals("Sheet1!B2", links[0].getLinkString());
        assertEquals("cell", links[0].getToolTipString());
        assertEquals(1, links[1].getType());
        assertEquals("http://localhost/", links[1].getLinkString());
        assertEquals("url", links[1].getToolTipString());
        // The bracketed workbook form comes back as file name and location joined by '#', not as
        // it was entered.
        assertEquals("other.xls#Sheet1!A1", links[2].getLinkString());
    }
}
