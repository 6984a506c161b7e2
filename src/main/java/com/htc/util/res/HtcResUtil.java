package com.htc.util.res;

import android.content.Context;

import java.util.Locale;

/**
 * Resource helpers of the UI library.
 */
public class HtcResUtil {

    /**
     * Languages whose titles are not shown in capitals: scripts without letter case gain nothing,
     * and Turkish and Azeri change the meaning of i when it is capitalized.
     */
    private static final String NO_CAPS_LANGUAGES = " ar fa he iw ja ko th tr az zh ";

    /**
     * Whether titles are shown in capitals in the context's current locale.
     */
    public static boolean isInAllCapsLocale(Context context) {
        Locale locale = context.getResources().getConfiguration().getLocales().get(0);
        return !NO_CAPS_LANGUAGES.contains(" " + locale.getLanguage() + " ");
    }
}
