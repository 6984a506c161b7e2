package com.htc.fragment.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.SystemProperties;

import dalvik.system.VMRuntime;

/**
 * Logging, sizes and skin of the carousel.
 */
public class CarouselUtil {
    static final String TAG = "Carousel";

    /**
     * The system property that tells how long, in milliseconds, garbage collection is held off
     * while the content pages (default 1000); 0 turns the hold off, for a runtime without it.
     */
    private static final String PROPERTY_GC_DISABLING_RANGE = "Carousel.disable.gc.range";
    private static boolean sGcDisabled;

    /**
     * Holds garbage collection off while the content pages (true) or lets it run again (false).
     * Restoring does nothing unless it was held off here: the hold counts once the call returned.
     */
    static synchronized void disableGc(boolean disable) {
        int range = SystemProperties.getInt(PROPERTY_GC_DISABLING_RANGE, 1000);
        if (disable == sGcDisabled || (disable && range <= 0)) {
            return;
        }
        if (disable) {
            VMRuntime.getRuntime().disableGcInRange(range);
        } else {
            VMRuntime.getRuntime().restoreGc(false);
        }
        sGcDisabled = disable;
    }

    /** The carousel's log; dd logs under a sub-tag. */
    static class Log {
        static void v(String msg) {
            android.util.Log.v(TAG, msg);
        }

        static void d(String msg) {
            android.util.Log.d(TAG, msg);
        }

        static void dd(String subTag, String msg) {
            android.util.Log.d(TAG, "[" + subTag + "] " + msg);
        }

        static void w(String msg) {
            android.util.Log.w(TAG, msg);
        }

        static void e(String msg) {
            android.util.Log.e(TAG, msg);
        }

        static void e(String msg, Throwable t) {
            android.util.Log.e(TAG, msg, t);
        }
    }

    /** Logs for tracing misuse: tw writes a warning with the caller's stack. */
    static class CCLog {
        static void tw(String msg) {
            android.util.Log.w(TAG, msg, new Throwable("called from"));
        }
    }

    /** Heights of the carousel's parts, in pixels. */
    static class Dimen {
        static int getHeaderHeight(Context context, boolean automotive) {
            return dp(context, automotive ? 64 : 48);
        }

        static int getWidgetHeight(Context context, boolean automotive) {
            return dp(context, automotive ? 64 : 40);
        }

        static int getFooterHeight(Context context) {
            return dp(context, 48);
        }

        static int dp(Context context, int dp) {
            return Math.round(dp * context.getResources().getDisplayMetrics().density);
        }
    }

    /** Backgrounds of the carousel's parts: a given drawable wins over the skin colour. */
    static class Skin {
        static final int COLOR_DARK = 0xFF202020;
        static final int COLOR_HEADER = 0xFF303030;
        static final int COLOR_WIDGET = 0xFF404040;
        static final int COLOR_SELECTED = 0xFF2E7DD2;

        static Drawable getBackgroundColorDark(Context context, Drawable given) {
            return given != null ? given : new ColorDrawable(COLOR_DARK);
        }

        static Drawable getHeaderBackground(Context context) {
            return new ColorDrawable(COLOR_HEADER);
        }

        static Drawable getWidgetBackgroundDrawable(Context context, Drawable given) {
            return given != null ? given : new ColorDrawable(COLOR_WIDGET);
        }

        static int getTextColor(boolean selected) {
            return selected ? Color.WHITE : Color.LTGRAY;
        }
    }
}
