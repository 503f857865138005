package com.f1j.swing.designer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.File;

import org.junit.Test;

import com.f1j.BehindTrialCheck;
import com.f1j.spreadsheet.Constants;
import com.f1j.swing.JBook;

/**
 * The Designer given a workbook file as main's argument opens it in a frame showing its cells. Its
 * own JVM: a Designer already running takes later books without their files.
 */
public class DesignerOpenFileTest extends BehindTrialCheck {
    @Test
    public void mainOpensAWrittenBookInAFrame() throws Exception {
        File file = File.createTempFile("designer", ".xls");
        file.deleteOnExit();
        JBook written = new JBook();
        written.setNumber(0, 0, 7);
        written.setText(1, 0, "written");
        // B1 is three times A1, so with A1 at 7 the book read back must show 21 there.
        written.setFormula(0, 1, "A1*3");
        written.write(file.getPath(), Constants.eFileExcel97);
        // The path is both main's argument and the title the wait looks for, so the frame found is
        // this file's own.
        BookInternalFrame frame = DesignerStartTest.startDesigner(file.getPath());
        assertNotNull("no frame for the file", frame);
        JBook shown = frame.getJBook();
        assertEquals(7, shown.getNumber(0, 0), 0);
        assertEquals("written", shown.getText(1, 0));
        assertEquals(21, shown.getNumber(0, 1), 0);
    }
}
