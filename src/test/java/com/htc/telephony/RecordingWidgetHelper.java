package com.htc.telephony;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * An application's WidgetHelper for the tests: its callback records the last mobile data or roaming
 * update it was told, and the other notices by key.
 */
public class RecordingWidgetHelper extends MobileNetwork.WidgetHelper {

    static volatile MobileNetwork.Selection slot;
    static volatile Object update;
    static final Map<String, Object> told = new ConcurrentHashMap<>();
    /** Whether the callback asks for data path, roaming sound and menu updates. */
    static volatile boolean asked = true;

    @Override
    public Class getCallbackClass() {
        return Recorder.class;
    }

    /** Wants mobile data and data roaming updates, and the others if asked. */
    public static class Recorder extends MobileNetwork.ThreadCallback {
        @Override
        public boolean needDataPathUpdate() {
            return asked;
        }

        @Override
        public boolean needDataRoamingSoundUpdate() {
            return asked;
        }

        @Override
        public boolean needMobileDataMenuUpdate() {
            return asked;
        }

        @Override
        public boolean needMobileDataUpdate() {
            return true;
        }

        @Override
        public boolean needDataRoamingUpdate() {
            return true;
        }

        @Override
        public void updateMobileData(Context context, MobileNetwork.Selection slotNphone, MobileNetwork.Setting value) {
            slot = slotNphone;
            update = value;
        }

        @Override
        public void updateDataRoaming(Context context, MobileNetwork.Selection slotNphone,
                MobileNetwork.DataRoamingSetting value) {
            slot = slotNphone;
            update = value;
        }

        @Override
        public void updateDataPath(Context context, MobileNetwork.Selection dataPath) {
            told.put("dataPath", dataPath);
        }

        @Override
        public void updateDataRoamingSound(Context context, MobileNetwork.Selection slotNphone, MobileNetwork.Setting value) {
            told.put("roamSoundSetting", value);
        }

        @Override
        public void updateDialogDisplay(Context context, MobileNetwork.Selection slotNphone, Bundle dialogStatus) {
            told.put("dataDialog", slotNphone);
        }

        @Override
        public void updateMobileDataMenu(Context context, MobileNetwork.Selection slotNphone, MobileNetwork.Menu menuItem) {
            told.put("dataSettingMenu", menuItem);
        }
    }

    /** Starts a helper with intent and runs it until it stops itself (or 5 s pass), then destroys it. */
    static RecordingWidgetHelper handle(Intent intent) throws InterruptedException {
        slot = null;
        update = null;
        told.clear();
        ServiceController<RecordingWidgetHelper> controller =
                Robolectric.buildService(RecordingWidgetHelper.class, intent).create().startCommand(0, 1);
        RecordingWidgetHelper helper = controller.get();
        for (int wait = 0; wait < 500 && !shadowOf(helper).isStoppedBySelf(); wait++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        controller.destroy();
        return helper;
    }
}
