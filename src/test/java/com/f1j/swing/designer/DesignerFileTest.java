package com.f1j.swing.designer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Window;
import java.io.File;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.calnodor.util.F1Exception;
import com.f1j.BehindTrialCheck;
import com.f1j.spreadsheet.Constants;
import com.f1j.spreadsheet.ReadParams;
import com.f1j.spreadsheet.ReadResults;
import com.f1j.spreadsheet.WriteParams;
import com.f1j.swing.JBook;

/** The Designer opens a book named on its command line and through command 288, and saves it (290, 291). */
public class DesignerFileTest extends BehindTrialCheck {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    /**
     * Static because startWithFile sets them once and every test shares the Designer it started.
     */
    static File first;
    static BookInternalFrame firstFrame;

    /**
     * Writes a one-sheet book whose only content is a1 in A1, in the Formula One 7 format.
     */
    static File book(File file, double a1) throws Exception {
        JBook book = new JBook();
        book.setNumber(0, 0, a1);
        book.write(file.getPath(), Constants.eFileFormulaOne7);
        return file;
    }

    static double readA1(File file) throws Exception {
        JBook book = new JBook();
        book.read(file.getPath());
        return book.getNumber(0, 0);
    }

    /** Runs a Designer command on the event thread and answers the file chooser it shows with file. */
    static void runWithChooser(Runnable command, File file) throws Exception {
        // invokeLater, not invokeAndWait, since the command stays in its modal chooser until the
        // loop below answers it.
        SwingUtilities.invokeLater(command);
        // Polls every 100 ms, about 30 s in all, for a showing chooser.
        for (int i = 0; i < 300; i++) {
            Thread.sleep(100);
            final boolean[] done = new boolean[1];
            SwingUtilities.invokeAndWait(() -> {
                for (Window w : Window.getWindows()) {
                    JFileChooser chooser = w.isShowing() ? DesignerStartTest.find(w, JFileChooser.class) : null;
                    // Only the first chooser found is answered.
                    if (chooser != null && !done[0]) {
                        chooser.setSelectedFile(file);
                        chooser.approveSelection();
                        done[0] = true;
                    }
                }
            });
            if (done[0])
                return;
        }
        throw new AssertionError("no file chooser");
    }

    /** Types password into the password prompt that shows and presses its first button (OK). */
    static void answerPassword(String password) throws Exception {
        for (int i = 0; i < 300; i++) {
            Thread.sleep(100);
            final boolean[] done = new boolean[1];
            SwingUtilities.invokeAndWait(() -> {
                for (Window w : Window.getWindows()) {
                    JOptionPane pane = w.isShowing() && !done[0] ? DesignerStartTest.find(w, JOptionPane.class) : null;
                    JPasswordField field = pane == null ? null : DesignerStartTest.find(pane, JPasswordField.class);
                    if (field != null) {
                        field.setText(password);
                        // The first JButton found in the pane is taken as OK.
                        DesignerStartTest.find(pane, JButton.class).doClick();
                        done[0] = true;
                    }
                }
            });
            if (done[0])
                return;
        }
        throw new AssertionError("no password prompt");
    }

    static BookInternalFrame waitForFrame(String path) throws Exception {
        for (int i = 0; i < 300; i++) {
            final BookInternalFrame[] found = new BookInternalFrame[1];
            SwingUtilities.invokeAndWait(() -> found[0] = Designer.instance.findFrame(path));
            if (found[0] != null)
                return found[0];
            Thread.sleep(100);
        }
        // Null after about 30 s; callers assert on it.
        return null;
    }

    static BookInternalFrame open(File file) throws Exception {
        SwingUtilities.invokeLater(() -> Designer.instance.openBook(file.getPath(), Constants.eFileFormulaOne7));
        return waitForFrame(file.getPath());
    }

    @BeforeClass
    public static void startWithFile() throws Exception {
        // createTempFile, not the TemporaryFolder rule, which is set up per test and not ready in
        // a @BeforeClass method.
        first = book(File.createTempFile("first", ".vts"), 42);
        first.deleteOnExit();
        firstFrame = DesignerStartTest.startDesigner(first.getPath());
    }

    @Test(timeout = 60000)
    public void commandLineFileOpens() throws Exception {
        assertNotNull("no frame", firstFrame);
        assertEquals(first.getPath(), firstFrame.getBookName());
        assertEquals(42, firstFrame.getJBook().getNumber(0, 0), 0);
    }

    @Test(timeout = 60000)
    public void openCommandReadsTheChosenFile() throws Exception {
        File second = book(dir.newFile("second.vts"), 7);
        runWithChooser(() -> Designer.instance.handleCommand(288, 0, null), second);
        BookInternalFrame frame = waitForFrame(second.getPath());
        assertNotNull("not opened", frame);
        assertEquals(7, frame.getJBook().getNumber(0, 0), 0);
    }

    /**
     * A password to open set as command 396 sets it protects the saved book (the dialog itself is
     * built from a resource description that this build holds blank).
     */
    @Test(timeout = 60000)
    public void passwordCommandProtectsTheSavedBook() throws Exception {
        File fourth = book(dir.newFile("fourth.vts"), 4);
        BookInternalFrame frame = open(fourth);
        SwingUtilities.invokeAndWait(() -> {
            frame.writeParams.setOpenPassword("secret");
            // Only the write params changed, so the book is marked modified before saving with
            // 290.
            frame.markBookModified();
            frame.handleCommand(290, 0, null);
        });
        try {
            readA1(fourth);
            fail("read without the password");
        } catch (F1Exception e) {
            // A read without the open password must fail with error 64, not succeed.
            assertEquals(64, e.getError());
        }
        JBook book = new JBook();
        book.read(fourth.getPath(), new ReadParams("secret"));
        assertEquals(4, book.getNumber(0, 0), 0);
    }

    /**
     * A book with a password to open and one to save opens through command 288 with both typed at
     * the prompts, and saved with 290 it keeps both passwords.
     */
    @Test(timeout = 60000)
    public void protectedBookKeepsItsPasswordsWhenSaved() throws Exception {
        File fifth = dir.newFile("fifth.vts");
        JBook made = new JBook();
        made.setNumber(0, 0, 5);
        made.write(fifth.getPath(), new WriteParams(Constants.eFileFormulaOne7).setOpenPassword("secret").setSavePassword("keep"));
        runWithChooser(() -> Designer.instance.handleCommand(288, 0, null), fifth);
        // The open password prompt comes first, then the one for the save password.
        answerPassword("secret");
        answerPassword("keep");
        BookInternalFrame frame = waitForFrame(fifth.getPath());
        assertNotNull("not opened", frame);
        SwingUtilities.invokeAndWait(() -> {
            try {
                frame.getJBook().setNumber(0, 0, 6);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            frame.handleCommand(290, 0, null);
        });
        try {
            readA1(fifth);
            fail("read without the password");
        } catch (F1Exception e) {
            assertEquals(64, e.getError());
        }
        JBook book = new JBook();
        ReadResults results = book.read(fifth.getPath(), new ReadParams("secret"));
        assertEquals(6, book.getNumber(0, 0), 0);
        // The saved book must accept "keep" and reject any other save password, not just carry
        // some password.
        assertTrue(results.testSavePassword("keep") && !results.testSavePassword("wrong"));
    }

    @Test(timeout = 60000)
    public void saveAndSaveAsWriteTheBook() throws Exception {
        File third = book(dir.newFile("third.vts"), 1);
        BookInternalFrame frame = open(third);
        SwingUtilities.invokeAndWait(() -> {
            try {
                frame.getJBook().setNumber(0, 0, 2);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            frame.handleCommand(290, 0, null);
        });
        assertEquals(2, readA1(third), 0);
        // The copy does not exist yet; save as (291) creates it.
        File copy = new File(dir.getRoot(), "copy.vts");
        runWithChooser(() -> frame.handleCommand(291, 0, null), copy);
        // After save as, the frame is found under the new path.
        assertNotNull("not saved as", waitForFrame(copy.getPath()));
        assertEquals(2, readA1(copy), 0);
    }
}
