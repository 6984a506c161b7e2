/*
 * Runs MobileNetwork without a registry, where each call takes its plain-Android path. Mobile data
 * goes through TelephonyManager, generic roaming through Settings.Global.DATA_ROAMING, and calls
 * with no platform counterpart throw UnsupportedOperationException. The tests also cover argument
 * checks, a registry from a different signer being ignored, and the widget helper reporting,
 * caching, skipping, toggling and stopping itself. The last tests convert the four value classes
 * through a Parcel and from foreign objects. The setting and slot helpers are imported statically
 * by MobileNetworkRegistryTest.
 */
package com.htc.telephony;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.Signature;
import android.os.Parcel;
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

/** MobileNetwork on a phone without the maker's registry: the plain-Android paths. */
@RunWith(RobolectricTestRunner.class)
public class MobileNetworkTest {

    /**
     * The widget helper acts only on intents with this action. For other actions it reports
     * nothing but still stops.
     */
    static final String MOBILEDATA_MODE = "com.htc.intent.action.MOBILEDATA_MODE";

    private Context context;
    private ContentResolver resolver;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        resolver = context.getContentResolver();
    }

    /**
     * Array positions are value, grayOut, hide. A null position leaves that field null.
     */
    static Setting setting(Boolean value, Boolean grayOut, Boolean hide) {
        return new Setting(new Object[] {value, grayOut, hide});
    }

    /**
     * A one-element array sets only the slot, so phoneType stays null.
     */
    static Selection slot(long slot) {
        return new Selection(new Object[] {slot});
    }

    /**
     * The widget helper keeps its cache in this preferences file. Tests seed it to control what
     * the helper does.
     */
    private SharedPreferences widgetCache() {
        return context.getSharedPreferences("WidgetHelper", Context.MODE_PRIVATE);
    }

    @Test
    public void mobileDataRoundTripsThroughTelephonyManager() throws Throwable {
        TelephonyManager telephony = context.getSystemService(TelephonyManager.class);

        MobileNetwork.setMobileData(context, slot(0), setting(true, null, null), null);
        // Without a registry, the value is written through TelephonyManager's data switch.
        assertTrue(telephony.isDataEnabled());
        assertEquals(Boolean.TRUE, MobileNetwork.getMobileData(context, slot(0)).value);

        // A null selection acts on the same single data switch.
        MobileNetwork.setMobileData(context, null, setting(false, null, null), null);
        assertFalse(telephony.isDataEnabled());
        assertEquals(Boolean.FALSE, MobileNetwork.getMobileData(context, null).value);
    }

    @Test
    public void settersAndCoreCallsRefuseMissingArguments() {
        // Every setter rejects a null value. setDataPath rejects a null selection, getValue
        // rejects an empty key, and getValueAsMenu rejects a null context.
        assertThrows(IllegalArgumentException.class, () -> MobileNetwork.setMobileData(context, null, null, null));
        assertThrows(IllegalArgumentException.class, () -> MobileNetwork.setDataRoaming(context, null, null, null));
        assertThrows(IllegalArgumentException.class, () -> MobileNetwork.setDataRoamingSound(context, null, null, null));
        assertThrows(IllegalArgumentException.class, () -> MobileNetwork.setDataPath(context, null));
        assertThrows(IllegalArgumentException.class, () -> MobileNetwork.getValue(context, null, ""));
        assertThrows(IllegalArgumentException.class, () -> MobileNetwork.getValueAsMenu(null, null, "dataSettingMenu"));
        // setValue hands the IllegalArgumentException back as its result instead of throwing it.
        assertTrue(MobileNetwork.setValue(null, null, "dataSetting", null, null) instanceof IllegalArgumentException);
    }

    @Test
    public void dataRoamingRoundTripsThroughGlobalSettings() throws Throwable {
        DataRoamingSetting roaming = new DataRoamingSetting(new Object[] {new Object[] {true}});

        MobileNetwork.setDataRoaming(context, slot(1), roaming, null);
        // true is stored as 1 in DATA_ROAMING, and false as 0 (checked below).
        assertEquals(1, Settings.Global.getInt(resolver, Settings.Global.DATA_ROAMING));
        assertEquals(Boolean.TRUE, MobileNetwork.getDataRoaming(context, slot(1)).generic.value);

        roaming.generic.value = false;
        MobileNetwork.setDataRoaming(context, null, roaming, null);
        assertEquals(0, Settings.Global.getInt(resolver, Settings.Global.DATA_ROAMING));
        DataRoamingSetting read = MobileNetwork.getDataRoaming(context, null);
        assertEquals(Boolean.FALSE, read.generic.value);
        // The fallback fills only generic, so national stays null.
        assertNull(read.national);
    }

    @Test
    public void dataRoamingFallbackNeedsTheGenericSetting() {
        // With DATA_ROAMING never written, the read fails. The SettingNotFoundException is the
        // cause of the thrown error, so the test checks getCause().
        Throwable unset = assertThrows(Throwable.class, () -> MobileNetwork.getDataRoaming(context, null));
        assertTrue(unset.getCause() instanceof Settings.SettingNotFoundException);

        DataRoamingSetting nationalOnly = new DataRoamingSetting();
        nationalOnly.national = setting(true, null, null);
        // The fallback can store only the generic value. With generic null the call throws, and
        // DATA_ROAMING is left unset.
        assertThrows(UnsupportedOperationException.class,
                () -> MobileNetwork.setDataRoaming(context, null, nationalOnly, null));
        assertNull(Settings.Global.getString(resolver, Settings.Global.DATA_ROAMING));
    }

    @Test
    public void callsWithoutAFallbackFailWithoutTheRegistry() {
        assertThrows(UnsupportedOperationException.class, () -> MobileNetwork.getDataRoamingSound(context, slot(0)));
        assertThrows(UnsupportedOperationException.class,
                () -> MobileNetwork.setDataRoamingSound(context, slot(0), setting(true, null, null), null));
        assertThrows(UnsupportedOperationException.class, () -> MobileNetwork.getDataPath(context));
        assertThrows(UnsupportedOperationException.class, () -> MobileNetwork.setDataPath(context, slot(1)));
        assertThrows(UnsupportedOperationException.class, () -> MobileNetwork.getMobileDataMenu(context, slot(0)));
        assertThrows(UnsupportedOperationException.class, () -> MobileNetwork.getValue(context, null, "dataSetting"));
        assertThrows(UnsupportedOperationException.class,
                () -> MobileNetwork.getValueAsGivenClass(context, null, "dataPath", Selection.class));
        // As with argument errors, setValue returns the UnsupportedOperationException rather than
        // throwing it.
        Throwable error = MobileNetwork.setValue(context, slot(0), "dataSetting", new Setting[] {setting(true, null, null)}, null);
        assertTrue(error instanceof UnsupportedOperationException);
    }

    @Test
    public void registryOfAnotherSignerIsIgnored() throws Throwable {
        // This registry has a different package and signature. MobileNetwork passes it over:
        // roaming sound still throws, and mobile data still goes to TelephonyManager.
        RegistryHost.install("com.example.mobiledata", new Signature("0f0f"));

        assertThrows(UnsupportedOperationException.class, () -> MobileNetwork.getDataRoamingSound(context, null));
        MobileNetwork.setMobileData(context, null, setting(true, null, null), null);
        assertTrue(context.getSystemService(TelephonyManager.class).isDataEnabled());
    }

    @Test
    public void widgetHelperTellsItsCallbackCachesAndStops() throws Throwable {
        MobileNetwork.setMobileData(context, null, setting(true, null, null), null);

        // handle returns the helper instance so the test can check that it stopped itself.
        RecordingWidgetHelper helper = RecordingWidgetHelper.handle(new Intent(MOBILEDATA_MODE).putExtra("dataSetting", "0"));

        assertEquals(Long.valueOf(0), RecordingWidgetHelper.slot.slot);
        assertEquals(Boolean.TRUE, ((Setting) RecordingWidgetHelper.update).value);
        String cached = widgetCache().getString("dataSetting", null);
        // Only the prefix of the cached string is checked.
        assertTrue(cached, cached.startsWith("0:1--:"));
        assertTrue(shadowOf(helper).isStoppedBySelf());
    }

    @Test
    public void widgetHelperSkipsOtherActionsAndStaleUpdates() throws Throwable {
        RecordingWidgetHelper helper = RecordingWidgetHelper.handle(new Intent("other").putExtra("dataSetting", "0"));
        assertNull(RecordingWidgetHelper.update);
        assertTrue(shadowOf(helper).isStoppedBySelf());

        // A cache entry is already present, and the intent carries an updateTime of 5. The helper
        // reports nothing, which the test name calls a stale update.
        widgetCache().edit().putString("dataSetting", "0:0--:7fffffffffffffff").commit();
        RecordingWidgetHelper.handle(new Intent(MOBILEDATA_MODE).putExtra("dataSetting", "0").putExtra("updateTime", 5L));
        assertNull(RecordingWidgetHelper.update);
    }

    @Test
    public void widgetHelperTogglesTheCachedSettingUnlessGrayedOut() throws Throwable {
        TelephonyManager telephony = context.getSystemService(TelephonyManager.class);
        MobileNetwork.setMobileData(context, null, setting(true, null, null), null);
        Intent toggle = new Intent(MOBILEDATA_MODE).putExtra("actionType", "dataSetting").putExtra("dataSetting", "0");

        // The test name marks this cached entry as grayed out, so the toggle leaves data on.
        widgetCache().edit().putString("dataSetting", "0:01-:1").commit();
        RecordingWidgetHelper.handle(toggle);
        assertTrue(telephony.isDataEnabled());

        // This entry is not grayed out, so the same toggle intent turns data off.
        widgetCache().edit().putString("dataSetting", "0:1--:1").commit();
        RecordingWidgetHelper.handle(toggle);
        assertFalse(telephony.isDataEnabled());
        // A toggle changes the setting without calling the update callback.
        assertNull(RecordingWidgetHelper.update);
    }

    @Test
    public void valuesRoundTripThroughAParcel() {
        Parcel parcel = Parcel.obtain();
        // The four values are written one after another and read back in the same order. Each
        // CREATOR reads only its own part, and null fields survive the round trip.
        new Selection(new Object[] {null, 2}).writeToParcel(parcel, 0);
        setting(true, false, null).writeToParcel(parcel, 0);
        new DataRoamingSetting(new Object[] {new Object[] {false, true}, null, new Object[] {true}}).writeToParcel(parcel, 0);
        new Menu(new Object[] {"Data", "On"}).writeToParcel(parcel, 0);
        // The parcel is rewound to the start; otherwise the reads would begin at the end of the
        // written data.
        parcel.setDataPosition(0);

        Selection selection = Selection.CREATOR.createFromParcel(parcel);
        assertNull(selection.slot);
        assertEquals(Integer.valueOf(2), selection.phoneType);
        Setting setting = Setting.CREATOR.createFromParcel(parcel);
        assertEquals(Boolean.TRUE, setting.value);
        assertEquals(Boolean.FALSE, setting.grayOut);
        assertNull(setting.hide);
        DataRoamingSetting roaming = DataRoamingSetting.CREATOR.createFromParcel(parcel);
        assertEquals(Boolean.FALSE, roaming.generic.value);
        assertEquals(Boolean.TRUE, roaming.generic.grayOut);
        assertNull(roaming.national);
        assertEquals(Boolean.TRUE, roaming.area.value);
        Menu menu = Menu.CREATOR.createFromParcel(parcel);
        assertEquals("Data", menu.title);
        assertEquals("On", menu.summary);
        parcel.recycle();
    }

    /** An object of another class holding the fields that the conversions read by name. */
    static class Foreign {
        Long slot = 3L;
        Integer phoneType = 1;
        Boolean value = false;
        Boolean hide = true;
        String title = "Data";
        /**
         * The national field is a nested array, which DataRoamingSetting converts the same way it
         * converts a Setting array.
         */
        Object national = new Object[] {true};
    }

    @Test
    public void valuesConvertFromForeignObjectsAndRefuseWrongTypes() {
        Foreign foreign = new Foreign();
        // Each constructor accepts an object of any class and reads fields with matching names.
        // Fields the object lacks, such as grayOut, summary and generic, stay null.
        Selection selection = new Selection(foreign);
        assertEquals(Long.valueOf(3), selection.slot);
        assertEquals(Integer.valueOf(1), selection.phoneType);
        Setting setting = new Setting(foreign);
        assertEquals(Boolean.FALSE, setting.value);
        assertNull(setting.grayOut);
        assertEquals(Boolean.TRUE, setting.hide);
        DataRoamingSetting roaming = new DataRoamingSetting(foreign);
        assertNull(roaming.generic);
        assertEquals(Boolean.TRUE, roaming.national.value);
        Menu menu = new Menu(foreign);
        assertEquals("Data", menu.title);
        assertNull(menu.summary);

        // Wrong element types are rejected: an Integer where the slot needs a Long, a String where
        // a Boolean is expected, and an Integer where a menu title String is expected.
        assertThrows(IllegalArgumentException.class, () -> new Selection(new Object[] {1}));
        assertThrows(IllegalArgumentException.class, () -> new Setting(new Object[] {"on"}));
        assertThrows(IllegalArgumentException.class, () -> new DataRoamingSetting(new Object[] {new Object[] {"on"}}));
        assertThrows(IllegalArgumentException.class, () -> new Menu(new Object[] {1}));
    }
}
