/*
 * Stand-in for the phone firmware's build flags. The firmware fixes them per build; here they are
 * read from Java system properties, so a run or a test chooses them.
 */
package com.htc.htcjavaflag;

public class HtcBuildFlag {

    /** True in a debug build: system property htc.debug. */
    public static boolean Htc_DEBUG_flag = Boolean.getBoolean("htc.debug");
}
