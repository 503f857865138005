package com.f1j.swing.designer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import javax.swing.SwingUtilities;

import org.junit.Test;

import com.f1j.BehindTrialCheck;
import com.f1j.spreadsheet.Constants;
import com.f1j.swing.JBook;

/** Files opened in the Designer go to the front of its recent list, and 306 opens one from there. */
public class DesignerRecentFilesTest extends BehindTrialCheck {
    static String written(File dir, String name, double a1) throws Exception {
        JBook book = new JBook();
        book.setNumber(0, 0, a1);
        String path = new File(dir, name).getPath();
        book.write(path, Constants.eFileExcel97);
        return path;
    }

    @Test(timeout = 120000)
    public void openedFilesAreListedAndReopened() throws Exception {
        File home = Files.createTempDirectory("designer-home").toFile();
        // Set before the Designer starts, so a fresh folder stands as its home for this run.
        System.setProperty("user.home", home.getPath());
        final String first = written(home, "first.xls", 1), second = written(home, "second.xls", 2);
        DesignerStartTest.startDesigner();
        final Designer designer = Designer.instance;
        final Object[] a1 = new Object[1];
        SwingUtilities.invokeAndWait(() -> {
            try {
                assertNotNull(designer.openBook(first, (short) 13));
                designer.findFrame(first).disposeFrame();
                assertNotNull(designer.openBook(second, (short) 13));
                String[] recent = Designer.getSettings().getRecentFiles();
                assertEquals(second, recent[0]);
                assertEquals(first, recent[1]);
                assertNull(designer.findFrame(first));
                // Position 1 is recent[1], the first file, whose A1 holds 1.
                assertTrue(designer.handleCommand(306, 1, null));   // the list's second entry
                a1[0] = designer.getActiveFrame().getJBook().getNumber(0, 0);
                assertEquals(first, designer.getActiveFrame().getTitle());
            } catch (Exception e) {
                // The exception is kept as the value, so the check below fails and shows it.
                a1[0] = e;
            }
        });
        // Equal only when a Double 1.0 was stored, not an exception or another number.
        assertEquals(1.0, a1[0]);
    }
}
