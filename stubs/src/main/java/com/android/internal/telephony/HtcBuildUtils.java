/*
 * Stand-in for the phone firmware's telephony build facts, read from Java system properties.
 */
package com.android.internal.telephony;

public class HtcBuildUtils {

    /** True on a China Mobile build: system property htc.cmcc. */
    public static boolean IS_CMCC = Boolean.getBoolean("htc.cmcc");
}
