package com.calnodor.util;

/**
 * The trial state of a build: whether it is a trial build and when the trial ends (milliseconds
 * since 1970). Obj checks them when it is loaded. Nothing here sets them; a build that is not a
 * trial leaves them as they are.
 */
public class TrialLicense {
    public static boolean trial;
    public static long timeout;
}
