package com.calnodor.util;

/**
 * The trial state of this build, read by Obj when it is loaded: whether it is a trial build and
 * when the trial ends (milliseconds since 1970). This build holds no licence, so it is a trial
 * build, and no end date was ever issued for it: the check in Obj stays in force and refuses.
 */
public class TrialLicense {
    public static boolean trial = true;
    /**
     * Stays zero unless something assigns it, since this build has no end date.
     */
    public static long timeout;
}
