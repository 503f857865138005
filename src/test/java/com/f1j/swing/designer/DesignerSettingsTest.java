package com.f1j.swing.designer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Rectangle;
import java.io.File;
import java.nio.file.Files;
import javax.swing.SwingUtilities;

import org.junit.Test;

import com.f1j.BehindTrialCheck;

/**
 * Settings changed in the Designer are saved on exit (307) and read back as the next start reads
 * them; the tool bar toggles and the window's bounds are kept too. Its own JVM, its own home folder.
 */
public class DesignerSettingsTest extends BehindTrialCheck {
    @Test(timeout = 120000)
    public void settingsSurviveARestart() throws Exception {
        File home = Files.createTempDirectory("designer-home").toFile();
        System.setProperty("user.home", home.getPath());
        DesignerStartTest.startDesigner();
        final Designer designer = Designer.instance;
        Designer.standalone = false;                        // exit disposes without ending the JVM
        final AppSettings settings = Designer.getSettings();
        // The west tool bar starts visible, so hiding it is a change the reloaded settings can
        // show.
        assertTrue(settings.isWestToolBarVisible());
        SwingUtilities.invokeAndWait(() -> {
            try {
                designer.setUndoLimit(7);                   // as the calculation page's OK sets it
                settings.setLogDataRangeXml(!settings.isLogDataRangeXml());  // as the workbook page's
                settings.setDefaultFileLocation(home.getPath());
                assertTrue(designer.handleCommand(333, 0, null));            // hide the west tool bar
                designer.setBounds(40, 30, 700, 500);
                // Exit comes last: it is what saves the settings, so a change made after it would
                // not reach the file.
                assertTrue(designer.handleCommand(307, 0, null));            // exit
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        // Exit clears the instance, which shows it ran through.
        assertNull(Designer.instance);
        AppSettings next = new AppSettings(true);           // what the next start's initSettings reads
        next.load();
        assertEquals(7, next.getUndoLimit());
        // Compared with the toggled value still held by the old settings object.
        assertEquals(settings.isLogDataRangeXml(), next.isLogDataRangeXml());
        assertEquals(home.getPath(), next.getDefaultFileLocation());
        assertFalse(next.isWestToolBarVisible());
        assertEquals(new Rectangle(40, 30, 700, 500), next.getBounds());
    }
}
