package com.f1j.spreadsheet;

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
import com.f1j.swing.JBook;
import com.f1j.swing.JBookMouseTest;

/** Controls bound to a cell write it when they change and follow it when it changes; a radio group keeps its checked button through a native file and a click on it. */
public class ControlLinkTest extends BehindTrialCheck {
    @Test
    public void checkBoxWritesItsCellAndFollowsIt() throws Exception {
        JBook book = new JBook();
        GRObject box = book.addObject(GRObject.eCheckBox, 1, 1, 3, 2);
        box.setCell(GRObject.eCellValue, "A1");
        // Checking the box writes 1 to A1; setting A1 to 0 must uncheck it.
        box.setValue(1);
        assertEquals(1, book.getNumber(0, 0), 0);
        book.setNumber(0, 0, 0);
        assertEquals(0, box.getValue());
    }

    @Test
    public void radioGroupAndDropDownWriteTheirPick() throws Exception {
        JBook book = new JBook();
        GRObject first = book.addObject(GRObject.eRadioButton, 1, 1, 3, 2);
        GRObject second = book.addObject(GRObject.eRadioButton, 1, 2, 3, 3);
        GRObject group = book.addObject(GRObject.eGroup, 0, 0, 0, 0);
        group.addObject(first);
        group.addObject(second);
        group.setCell(GRObject.eCellValue, "A1");
        first.setValue(1);
        // With two buttons the group counts from the last: the first button gives 1, the second
        // gives 0.
        assertEquals(1, book.getNumber(0, 0), 0);
        second.setValue(1);
        assertEquals(0, book.getNumber(0, 0), 0);

        GRObject dropDown = book.addObject(GRObject.eDropDown, 4, 1, 6, 2);
        dropDown.setItems("x;y;z");
        dropDown.setCell(GRObject.eCellText, "B1");
        // Index 1 of "x;y;z" is "y", and eCellText writes the item's text to B1 rather than its
        // index.
        dropDown.setValue(1);
        assertEquals("y", book.getText(0, 1));
    }

    @Test
    public void radioGroupFollowsItsCell() throws Exception {
        JBook book = new JBook();
        GRObject group = book.addObject(GRObject.eGroup, 0, 0, 0, 0);
        GRObject[] buttons = new GRObject[3];
        for (int i = 0; i < 3; i++)
            group.addObject(buttons[i] = book.addObject(GRObject.eRadioButton, 1, 1 + i, 3, 2 + i));
        group.setCell(GRObject.eCellValue, "A1");
        buttons[2].setValue(1);
        // Counting from the last of three buttons, 1 selects buttons[1] and clears buttons[2].
        book.setNumber(0, 0, 1);
        assertEquals(1, book.getNumber(0, 0), 0);
        assertEquals(0, buttons[2].getValue());
        assertEquals(1, buttons[1].getValue());
        assertEquals(1, group.getValue());
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        book.write(file, Constants.eFileCurrentFormat);
        JBook read = new JBook();
        read.read(new ByteArrayInputStream(file.toByteArray()));
        // Object 1 of the group read back is the middle button, still checked.
        assertEquals(1, read.getFirstObject().getObject(1).getValue());
        // a button joining the read group and a box after it take ids of their own, so the group keeps all four
        read.getFirstObject().addObject(read.addObject(GRObject.eRadioButton, 1, 4, 3, 5));
        read.addObject(GRObject.eCheckBox, 4, 1, 6, 2);
        file.reset();
        read.write(file, Constants.eFileCurrentFormat);
        JBook again = new JBook();
        again.read(new ByteArrayInputStream(file.toByteArray()));
        // Three buttons read back, plus the one added, make four.
        assertEquals(4, again.getFirstObject().getNumObjects());
    }

    @Test(timeout = 60000)
    public void clickOnTheCheckedRadioButtonKeepsItChecked() throws Exception {
        final JBook book = new JBook();
        final JFrame frame = JBookMouseTest.shown(book);
        final GRObject[] buttons = new GRObject[3];
        SwingUtilities.invokeAndWait(() -> {
            try {
                GRObject group = book.addObject(GRObject.eGroup, 0, 0, 0, 0);
                for (int i = 0; i < 3; i++)
                    group.addObject(buttons[i] = book.addObject(GRObject.eRadioButton, 1, 1 + 2 * i, 4, 2 + 2 * i));
                group.setCell(GRObject.eCellValue, "A1");
                buttons[0].setValue(1);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        try {
            Thread.sleep(1500); // the frame shows and lays the book out
            // buttons[0] is checked, and it is 2 when counting from the last of three.
            assertEquals(2, book.getNumber(0, 0), 0);
            Robot robot = new Robot();
            robot.setAutoDelay(60);
            for (int row : new int[] {1, 5}) { // the checked button, then the last, far from the group's corner
                Rectangle cell = JBookMouseTest.onScreen(book, row, 1, row, 1);
                robot.mouseMove(cell.x + 8, (int) cell.getCenterY());
                robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
                robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
                JBookMouseTest.idle();
                Thread.sleep(300);
                // Row 1 holds buttons[0] and row 5 holds buttons[2], so row / 2 picks the button
                // under the click.
                assertEquals(1, buttons[row / 2].getValue());
            }
            assertEquals(0, book.getNumber(0, 0), 0); // the group counts its buttons from the last
        } finally {
            SwingUtilities.invokeAndWait(() -> frame.dispose());
        }
    }

    @Test
    public void listTakesItsItemsFromItsInputRange() throws Exception {
        JBook book = new JBook();
        book.setText(0, 2, "a");
        book.setText(1, 2, "b");
        book.setText(2, 2, "c");
        GRObject list = book.addObject(GRObject.eListBox, 1, 1, 3, 4);
        // The items are read from C1:C3, so the list has three and follows their changes.
        list.setItems("=C1:C3");
        list.setCell(GRObject.eCellValue, "A1");
        assertEquals(3, list.getItemCount());
        list.setValue(2);
        assertEquals(2, book.getNumber(0, 0), 0);
        book.setText(1, 2, "x");
        book.setNumber(0, 0, 1);
        // getItem counts from zero, so item 1 is C2, now "x".
        assertEquals(1, list.getValue());
        assertEquals("x", list.getItem(1));
    }
}
