/*
 * Tests the Settings.System wrapper through the platform settings store, as the application's
 * ContentResolver sees it. Before each test the debug flag is turned on. A write to the screen-off
 * timeout is then expected to store the value and a "_callstack" entry that names the calling test
 * method. A write to another key is expected to store only the value.
 */
package com.htc.wrap.android.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.net.Uri;

import com.htc.htcjavaflag.HtcBuildFlag;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private ContentResolver resolver;

    @Before
    public void debugBuild() {
        // Agent reads the flag when its class first loads: these tests run as a debug build.
        HtcBuildFlag.Htc_DEBUG_flag = true;
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
    }

    @Test
    public void putStringOfMonitoredKeyStoresValueAndCallerStack() {
        // The screen-off timeout is the key whose writes are expected to gain a caller stack.
        String key = android.provider.Settings.System.SCREEN_OFF_TIMEOUT;
        assertTrue(Settings.System.putString(resolver, key, "30000"));

        assertEquals("30000", android.provider.Settings.System.getString(resolver, key));
        String stack = android.provider.Settings.System.getString(resolver, key + "_callstack");
        assertNotNull(stack);
        // The stack is the failure message, so a failing run shows what was stored.
        assertTrue(stack, stack.contains("putStringOfMonitoredKeyStoresValueAndCallerStack"));
    }

    @Test
    public void putStringOfOtherKeyStoresNoCallerStack() {
        Settings.System.putString(resolver, "cal_notification", "tone");

        assertEquals("tone", android.provider.Settings.System.getString(resolver, "cal_notification"));
        // No companion "_callstack" entry may exist for a key outside that set.
        assertNull(android.provider.Settings.System.getString(resolver, "cal_notification_callstack"));
    }

    @Test
    public void getUriForNamesTheSystemSetting() {
        Uri uri = Settings.System.getUriFor("msg_notification");

        // The expected URI is the system settings content URI with the setting name appended.
        assertEquals(Uri.withAppendedPath(android.provider.Settings.System.CONTENT_URI, "msg_notification"), uri);
    }
}
