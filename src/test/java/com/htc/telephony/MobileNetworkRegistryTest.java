/*
 * Runs MobileNetwork with a registry host installed before each test, and checks that values go
 * into that registry and come back from it instead of reaching TelephonyManager or
 * Settings.Global. A Selection names a slot and a phone type. Each stored entry is kept with the
 * Selection it was written under, and reads return the entries that match the selection asked for.
 * The widget helper tests read RecordingWidgetHelper's static fields, which record what the helper
 * reported after handle() returns.
 */
package com.htc.telephony;

import static com.htc.telephony.MobileNetworkTest.setting;
import static com.htc.telephony.MobileNetworkTest.slot;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.htc.telephony.MobileNetwork.DataRoamingSetting;
import com.htc.telephony.MobileNetwork.Menu;
import com.htc.telephony.MobileNetwork.Selection;
import com.htc.telephony.MobileNetwork.Setting;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

/** MobileNetwork on a phone with the maker's registry, which it reaches by reflection. */
@RunWith(RobolectricTestRunner.class)
public class MobileNetworkRegistryTest {

    private Context context;

    @Before
    public void installRegistry() {
        context = RuntimeEnvironment.getApplication();
        // Every test here starts with this host in place. MobileNetworkTest runs without it and
        // covers the fallbacks and failures.
        RegistryHost.install(RegistryHost.FRAMEWORK, RegistryHost.PLATFORM);
    }

    @Test
    public void mobileDataIsKeptByTheRegistry() throws Throwable {
        // The fourth argument, "admin", is passed along with the value. The test only checks where
        // the value ends up.
        MobileNetwork.setMobileData(context, slot(0), setting(true, true, null), "admin");

        Setting read = MobileNetwork.getMobileData(context, slot(0));
        assertEquals(Boolean.TRUE, read.value);
        assertEquals(Boolean.TRUE, read.grayOut);
        assertNull(read.hide);
        // TelephonyManager still reports data off, which shows the value went to the registry and
        // not to the platform switch.
        assertFalse(context.getSystemService(TelephonyManager.class).isDataEnabled());
    }

    @Test
    public void aSelectionWithoutSlotOrPhoneTypeMatchesAnyClosestFitFirst() throws Throwable {
        // Two entries are stored: slot 0 with phone type 1, and slot 1 with phone type 2.
        MobileNetwork.setMobileData(context, new Selection(new Object[] {0L, 1}), setting(true, null, null), null);
        MobileNetwork.setMobileData(context, new Selection(new Object[] {1L, 2}), setting(false, true, null), null);

        // A null selection matches every entry, so both come back in the order they were stored.
        Setting[] all = MobileNetwork.getValue(context, null, "dataSetting");
        assertEquals(2, all.length);
        assertEquals(Boolean.TRUE, all[0].value);
        assertEquals(Boolean.TRUE, all[1].grayOut);
        // With a null selection the single-value getter gives the first match, the slot 0 entry.
        // slot(1) carries no phone type but still finds the entry stored under slot 1 with type 2.
        assertEquals(Boolean.TRUE, MobileNetwork.getMobileData(context, null).value);
        assertEquals(Boolean.TRUE, MobileNetwork.getMobileData(context, slot(1)).grayOut);

        // Writing under a null selection adds an entry that matches any slot.
        MobileNetwork.setMobileData(context, null, setting(true, null, true), null);
        assertEquals(Boolean.TRUE, MobileNetwork.getMobileData(context, null).hide);
        // Slot 1 now matches two entries. Its own entry, which is closer, comes first with value
        // false, and the any-slot entry with hide set comes second.
        Setting[] slot1 = MobileNetwork.getValue(context, slot(1), "dataSetting");
        assertEquals(2, slot1.length);
        assertEquals(Boolean.FALSE, slot1[0].value);
        assertEquals(Boolean.TRUE, slot1[1].hide);
    }

    @Test
    public void dataRoamingKeepsGenericNationalAndArea() throws Throwable {
        // The nested arrays fill generic, national and area in that order. Each inner array is
        // read as value, grayOut, hide, the same order setting() uses.
        DataRoamingSetting roaming = new DataRoamingSetting(new Object[] {
                new Object[] {true}, new Object[] {false, true}, new Object[] {true, null, true}});

        MobileNetwork.setDataRoaming(context, slot(1), roaming, null);

        DataRoamingSetting read = MobileNetwork.getDataRoaming(context, slot(1));
        assertEquals(Boolean.TRUE, read.generic.value);
        assertEquals(Boolean.FALSE, read.national.value);
        assertEquals(Boolean.TRUE, read.national.grayOut);
        assertEquals(Boolean.TRUE, read.area.value);
        assertEquals(Boolean.TRUE, read.area.hide);
        // DATA_ROAMING stays unset, so the whole roaming value is held by the registry.
        assertNull(Settings.Global.getString(context.getContentResolver(), Settings.Global.DATA_ROAMING));
    }

    @Test
    public void roamingSoundKeptForSlot0DoesNotLeakToSlot1() throws Throwable {
        MobileNetwork.setDataRoamingSound(context, slot(0), setting(true, null, null), null);

        assertEquals(Boolean.TRUE, MobileNetwork.getDataRoamingSound(context, slot(0)).value);
        // The generic getValue returns null when slot 1 has nothing stored. The typed getter
        // throws UnsupportedOperationException for the same slot.
        assertNull(MobileNetwork.getValue(context, slot(1), "roamSoundSetting"));
        assertThrows(UnsupportedOperationException.class, () -> MobileNetwork.getDataRoamingSound(context, slot(1)));
    }

    @Test
    public void dataPathFollowsTheLastSelection() throws Throwable {
        MobileNetwork.setDataPath(context, new Selection(new Object[] {1L, 2}));
        Selection path = MobileNetwork.getDataPath(context);
        assertEquals(Long.valueOf(1), path.slot);
        assertEquals(Integer.valueOf(2), path.phoneType);

        // A second setDataPath replaces the path instead of adding one: one entry is read back,
        // with slot 0 and no phone type.
        MobileNetwork.setDataPath(context, slot(0));
        Object[] read = MobileNetwork.getValueAsGivenClass(context, null, "dataPath", Selection.class);
        assertEquals(1, read.length);
        assertEquals(Long.valueOf(0), ((Selection) read[0]).slot);
        assertNull(((Selection) read[0]).phoneType);
    }

    @Test
    public void dataMenuTellsTheMobileDataOfTheSlot() throws Throwable {
        MobileNetwork.setMobileData(context, slot(0), setting(true, null, null), null);
        MobileNetwork.setMobileData(context, slot(1), setting(false, null, null), null);

        // The menu title is fixed. The summary is "On" or "Off", taken from the mobile data value
        // stored for the slot that is asked about.
        Menu menu = MobileNetwork.getMobileDataMenu(context, slot(1));
        assertEquals("Mobile data", menu.title);
        assertEquals("Off", menu.summary);
        assertEquals("On", MobileNetwork.getMobileDataMenu(context, slot(0)).summary);
    }

    @Test
    public void coreCallsHandValuesToTheRegistry() throws Throwable {
        Selection slot = new Selection(new Object[] {0L, 1});
        Setting[] values = {setting(true, null, null), setting(null, false, true)};

        // setValue returns null on success. A failure is returned as a Throwable, not thrown.
        assertNull(MobileNetwork.setValue(context, slot, "dataSetting", values, null));

        Setting[] read = MobileNetwork.getValue(context, slot, "dataSetting");
        assertEquals(2, read.length);
        assertEquals(Boolean.TRUE, read[0].value);
        assertNull(read[1].value);
        assertEquals(Boolean.TRUE, read[1].hide);
        // An unknown key gives null rather than an exception.
        assertNull(MobileNetwork.getValue(context, slot, "unknownSetting"));
    }

    @Test
    public void widgetHelperReportsTheRegistryValue() throws Throwable {
        MobileNetwork.setDataRoaming(context, slot(0),
                new DataRoamingSetting(new Object[] {new Object[] {false}, new Object[] {true}}), null);

        // The "roamingSetting" extra names slot 0. The helper reads that slot's roaming value from
        // the registry and hands the slot and the value to its callback.
        RecordingWidgetHelper.handle(new Intent(MobileNetworkTest.MOBILEDATA_MODE).putExtra("roamingSetting", "0"));

        assertEquals(Long.valueOf(0), RecordingWidgetHelper.slot.slot);
        DataRoamingSetting told = (DataRoamingSetting) RecordingWidgetHelper.update;
        assertEquals(Boolean.FALSE, told.generic.value);
        assertEquals(Boolean.TRUE, told.national.value);
        String cached = context.getSharedPreferences("WidgetHelper", Context.MODE_PRIVATE).getString("roamingSetting", null);
        // Only the prefix of the cached string is checked.
        assertTrue(cached, cached.startsWith("0:0--1-----:"));
    }

    @Test
    public void widgetHelperSetsTheDataPathItIsGiven() throws Throwable {
        MobileNetwork.setDataPath(context, slot(0));

        // With actionType "dataPath" the helper stores the Selection it is given as the data path
        // instead of reporting.
        RecordingWidgetHelper.handle(new Intent(MobileNetworkTest.MOBILEDATA_MODE)
                .putExtra("actionType", "dataPath").putExtra("dataPath", slot(1)));

        assertEquals(Long.valueOf(1), MobileNetwork.getDataPath(context).slot);
    }

    @Test
    public void widgetHelperTellsPathSoundDialogAndMenuOnlyIfAsked() throws Throwable {
        MobileNetwork.setDataRoamingSound(context, slot(0), setting(true, null, null), null);
        MobileNetwork.setMobileData(context, slot(0), setting(false, null, null), null);
        MobileNetwork.setDataPath(context, slot(1));
        Intent notice = new Intent(MobileNetworkTest.MOBILEDATA_MODE).putExtra("dataPath", "0")
                .putExtra("roamSoundSetting", "0").putExtra("dataDialog", "0").putExtra("dataSettingMenu", "0");

        // With asked false, only dataDialog is reported out of the four extras.
        RecordingWidgetHelper.asked = false;
        RecordingWidgetHelper.handle(notice);
        // The flag is set back right after handle returns, so the second call runs with asked
        // true.
        RecordingWidgetHelper.asked = true;
        assertEquals(Collections.singleton("dataDialog"), RecordingWidgetHelper.told.keySet());

        RecordingWidgetHelper.handle(notice);
        // The reported data path is the stored slot 1, not the "0" in the extra. dataDialog, by
        // contrast, reports the slot named by its extra.
        assertEquals(Long.valueOf(1), ((Selection) RecordingWidgetHelper.told.get("dataPath")).slot);
        assertEquals(Boolean.TRUE, ((Setting) RecordingWidgetHelper.told.get("roamSoundSetting")).value);
        assertEquals(Long.valueOf(0), ((Selection) RecordingWidgetHelper.told.get("dataDialog")).slot);
        assertEquals("Off", ((Menu) RecordingWidgetHelper.told.get("dataSettingMenu")).summary);
    }
}
