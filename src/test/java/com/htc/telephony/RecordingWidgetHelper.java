package com.htc.telephony;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

/** An application's WidgetHelper for the tests: its callback records the last update it was told. */
public class RecordingWidgetHelper extends MobileNetwork.WidgetHelper {

    static volatile MobileNetwork.Selection slot;
    static volatile Object update;

    @Override
    public Class getCallbackClass() {
        return Recorder.class;
    }

    /** Wants mobile data, data roaming and data path updates. */
    public static class Recorder extends MobileNetwork.ThreadCallback {
        @Override
        public boolean needDataPathUpdate() {
            return true;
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
    }

    /** Starts a helper with intent and runs it until it stops itself (or 5 s pass), then destroys it. */
    static RecordingWidgetHelper handle(Intent intent) throws InterruptedException {
        slot = null;
        update = null;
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
