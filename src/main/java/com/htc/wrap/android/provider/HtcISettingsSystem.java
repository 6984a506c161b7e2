/*
 * Records who writes selected system settings, in debug builds. monitorKey checks a setting name
 * against a fixed set of three screen brightness and timeout keys. For a match it logs the name
 * and value, then stores the caller's stack trace from HtcISettings.Agent as another setting. The
 * interface also declares two notification URIs and profile name prefixes.
 */
package com.htc.wrap.android.provider;

import android.content.ContentResolver;
import android.net.Uri;
import android.util.Log;

import com.htc.htcjavaflag.HtcBuildFlag;

import java.util.HashSet;

interface HtcISettingsSystem
{
    abstract static class Agent
    {
        private static String TAG = "Settings:" + Agent.class.getSimpleName();

        static boolean DEBUG = HtcBuildFlag.Htc_DEBUG_flag;

        /**
         * Stays null in non-debug builds, which turns monitorKey into an immediate return.
         */
        private static HashSet<String> MONITOR_KEYS = null ;

        static
        {
            if( DEBUG )
            {
                MONITOR_KEYS = new HashSet<String>( 5 ) ;

                MONITOR_KEYS.add( android.provider.Settings.System.SCREEN_BRIGHTNESS ) ;
                MONITOR_KEYS.add( android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE ) ;
                MONITOR_KEYS.add( android.provider.Settings.System.SCREEN_OFF_TIMEOUT ) ;
            }
        }

        private static void logW( String msg )
        {
            Log.w(TAG, msg);
        }

        public static void monitorKey( ContentResolver cr, String name, String value )
        {
            // Names outside the set, including a null name, are ignored.
            if( MONITOR_KEYS == null || !MONITOR_KEYS.contains( name ) )
            {
                return ;
            }

            // For example, a key "k" gets its trace stored under "k_callstack".
            String callStackKey = name + "_callstack" ;

            logW( "name: " + name ) ;

            logW( "value: " + value ) ;

            String callStack = HtcISettings.Agent.traceCallingStack() ;
            // Writing the trace through the same ContentResolver keeps it beside the monitored
            // setting, so it can be read back later.
            Settings.System.putString( cr, callStackKey, callStack ) ;
        }
    }

    Uri DEFAULT_CALENDAR_NOTIFICATION_URI = Settings.System.getUriFor( "cal_notification" );

    Uri DEFAULT_MSG_NOTIFICATION_URI = Settings.System.getUriFor( "msg_notification" );

    String[] PROFILE_PREFIX = new String[] {"Handset_", "MutiMedia_"} ;
}
