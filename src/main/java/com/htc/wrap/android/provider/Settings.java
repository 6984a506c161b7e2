package com.htc.wrap.android.provider;

import android.content.ContentResolver;
import android.net.Uri;

/**
 * Wraps the platform's settings; in debug builds a change of a monitored key also records who
 * made it (see HtcISettingsSystem.Agent).
 */
public final class Settings {

    public static final class System implements HtcISettingsSystem {

        public static boolean putString(ContentResolver resolver, String name, String value) {
            boolean stored = android.provider.Settings.System.putString(resolver, name, value);
            Agent.monitorKey(resolver, name, value);
            return stored;
        }

        public static Uri getUriFor(String name) {
            return android.provider.Settings.System.getUriFor(name);
        }
    }
}
