package com.f1j.swing.designer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import javax.swing.SwingUtilities;

import org.junit.Test;

import com.f1j.BehindTrialCheck;

/** The Designer starts the way its main starts it and shows a book frame holding a one-sheet book. */
public class DesignerStartTest extends BehindTrialCheck {
    /** The first book frame under c, or the one with the given title when it is not null. */
    static BookInternalFrame findFrame(Component c, String title) {
        return find(c, BookInternalFrame.class, f -> title == null || title.equals(f.getTitle()));
    }

    /** The first component of the type in c's tree. */
    static <T> T find(Component c, Class<T> type) {
        return find(c, type, x -> true);
    }

    static <T> T find(Component c, Class<T> type, java.util.function.Predicate<T> wanted) {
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
        String title = args.length > 0 ? args[0] : null;
        Designer.main(args);
        for (int i = 0; i < 300; i++) {
            final BookInternalFrame[] found = new BookInternalFrame[1];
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
    }
}
