/*
 * Provides device build flags and values as static constants, each read once during class
 * initialization from the customization reader, system properties or telephony build utilities.
 */
package com.htc.util.phone;

import android.os.SystemProperties;

import com.android.internal.telephony.HtcBuildUtils;
import com.htc.util.contacts.BuildUtils;

public class ProjectUtils {

    /**
     * True only when the customization sku_id equals 7; a missing value reads as 0.
     */
    public static final boolean IS_PROJECT_A0003 = BuildUtils.getSystemCustomizationReader().readInteger("sku_id", 0) == 7;

    private static final float mSenseVersion = computeSenseVersion();
    /**
     * Declared after mSenseVersion, so static initialization in source order has already set that
     * field.
     */
    private static final float mCurrentVersion = mSenseVersion; // using Sense version as current version

    public static float getSenseVersion() {
        return mSenseVersion;
    }

    public static final String CID = calculateCID();
    private static String calculateCID() {
        String cid;

        /* get value from property. */
        cid = SystemProperties.get("ro.cid");

        return cid;
    }

    /**
     * Parses the customization string and falls back to 5.5 if it is not a number. For example,
     * "6.0" gives 6.0f and "x" gives 5.5f.
     */
    private static float computeSenseVersion() {
        String s = BuildUtils.getSystemCustomizationReader().readString("sense_version", "5.5");
        float version = 5.5f;
        try {
            version = Float.parseFloat(s);
        } catch (NumberFormatException e) {
            // keep the default version
        }
        return version;
    }

    public static final boolean SUPPORT_KIDZONE;
    public static final boolean IS_CMCC;

    static {
        SUPPORT_KIDZONE = BuildUtils.Customization.isTmousCustomization();
        IS_CMCC = HtcBuildUtils.IS_CMCC;
    }
}
