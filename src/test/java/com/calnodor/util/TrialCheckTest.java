package com.calnodor.util;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

/**
 * The trial check in Obj stays in force: this build holds no licence and no trial end date, so
 * loading Obj, the base of the workbook, the views and the Designer, is refused.
 */
public class TrialCheckTest {
    @Test
    public void loadingObjIsRefusedAsATimedOutTrial() throws Exception {
        try {
            Class.forName("com.calnodor.util.Obj");
            fail("Obj loaded past the trial check");
        } catch (Error e) {
            assertTrue(String.valueOf(e.getMessage()), String.valueOf(e.getMessage()).contains("timed out"));
        }
    }
}
