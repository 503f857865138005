package com.f1j.swing.designer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import javax.swing.SwingUtilities;

import org.junit.Test;

import com.f1j.BehindTrialCheck;

/** The Designer starts the way its main starts it and shows a book frame holding a one-sheet book, which its zoom command scales. */
public class DesignerStartTest extends BehindTrialCheck {
    /** The first book frame under c, or the one with the given title when it is not null. */
    static BookInternalFrame findFrame(Component c, String title) {
        // A null title takes the first frame found.
        return find(c, BookInternalFrame.class, f -> title == null || title.equals(f.getTitle()));
    }

    /** The first component of the type in c's tree. */
    static <T> T find(Component c, Class<T> type) {
        return find(c, type, x -> true);
    }

    static <T> T find(Component c, Class<T> type, java.util.function.Predicate<T> wanted) {
        // c itself is tested before its children, so the match is the first in depth-first
        // component order.
        if (type.isInstance(c) && wanted.test(type.cast(c)))
            return type.cast(c);
        if (c instanceof Container)
            for (Component k : ((Container) c).getComponents()) {
                T f = find(k, type, wanted);
                if (f != null)
                    return f;
            }
        return null;
    }

    /** Runs Designer.main and waits for its first book frame (the one of the file given). */
    static BookInternalFrame startDesigner(String... args) throws Exception {
        // The first argument is the file path, which is also the title of that file's frame.
        String title = args.length > 0 ? args[0] : null;
        Designer.main(args);
        // Up to 300 polls 100 ms apart, about 30 seconds; null when no frame turns up.
        for (int i = 0; i < 300; i++) {
            final BookInternalFrame[] found = new BookInternalFrame[1];
            // Windows and their component trees are read on the event thread.
            SwingUtilities.invokeAndWait(() -> {
                for (Window w : Window.getWindows())
                    if (w instanceof Designer && w.isShowing() && found[0] == null)
                        found[0] = findFrame(w, title);
            });
            if (found[0] != null)
                return found[0];
            Thread.sleep(100);
        }
        return null;
    }

    @Test
    public void mainShowsABookFrameWithOneSheet() throws Exception {
        BookInternalFrame frame = startDesigner();
        assertNotNull("no book frame", frame);
        assertEquals(1, frame.getJBook().getNumSheets());
        // the zoom command (200%) shows cells twice as wide
        int before = cellWidth(frame, 0, 1000);
        SwingUtilities.invokeAndWait(() -> frame.designer.handleCommand(341, 0, null));
        assertEquals(200, frame.getJBook().getViewScale());
        // Waits up to 2000 ms for the width to differ from before; 2 pixels of slack for rounding.
        assertEquals(2 * before, cellWidth(frame, before, 2000), 2);
        // freeze panes at C5 holds rows 1-4 and columns A-B on screen at once: scrolled, K21 shows where C5 was
        java.awt.Rectangle c5 = new java.awt.Rectangle(), k21 = new java.awt.Rectangle();
        SwingUtilities.invokeAndWait(() -> {
            try {
                // Row 4, column 2 counting from zero is C5, where the panes are frozen.
                frame.getJBook().setActiveCell(4, 2);
                frame.getJBook().rangeToPixels(4, 2, 4, 2, c5);
                frame.designer.handleCommand(390, 0, null);
                // With rows 1-4 and columns A-B held, scrolling to row 21 and column K puts K21
                // where C5 was.
                frame.getJBook().setTopRow(20);
                frame.getJBook().setLeftCol(10);
                frame.getJBook().rangeToPixels(20, 10, 20, 10, k21);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        assertEquals(c5.getLocation(), k21.getLocation());
    }

    /** The width on screen of cell B2 once it is other than the given one, within the time. */
    static int cellWidth(BookInternalFrame frame, int other, int millis) throws Exception {
        java.awt.Rectangle r = new java.awt.Rectangle();
        // millis / 50 tries 50 ms apart, such as 40 for 2000 ms, stopping early once the width is
        // neither 0 nor other; after the last try the width is returned as it stands.
        for (int i = 0; i < millis / 50 && (r.width == 0 || r.width == other); i++) {
            Thread.sleep(50);
            SwingUtilities.invokeAndWait(() -> {
                try {
                    frame.getJBook().rangeToPixels(1, 1, 1, 1, r);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
        }
        return r.width;
    }
}
