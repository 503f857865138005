package com.f1j;

/**
 * Base of the tests that load Obj: they begin behind the trial check, with the trial end set
 * inside the trial window before anything loads Obj. TrialCheckTest does not extend it.
 */
public abstract class BehindTrialCheck {
    static {
        com.calnodor.util.TrialLicense.timeout = System.currentTimeMillis() + 30L * 24 * 3600 * 1000;
    }
}
