/*
 * Builds and logs a diagnostic call-stack report, but only when the build debug flag is set. When
 * the flag is off, traceCallingStack returns null and logs nothing. Otherwise it assembles a
 * report of timestamp, user id, uid, pid, tid and a stack dump, logs it at warning level between
 * entry and exit lines showing the elapsed milliseconds, and returns it.
 */
package com.htc.wrap.android.provider;

import android.os.SystemClock;
import android.os.UserHandle;
import android.util.Log;

import com.htc.htcjavaflag.HtcBuildFlag;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

interface HtcISettings
{
    abstract static class Agent
    {
        private static String TAG = "Settings:" + Agent.class.getSimpleName();

        private static boolean DEBUG = HtcBuildFlag.Htc_DEBUG_flag ;

        /**
         * SimpleDateFormat is not thread-safe, so this shared instance is only used inside the
         * synchronized getTimestamp.
         */
        private static DateFormat sDateFormat = new SimpleDateFormat("MM-dd H:mm:ss:SSS") ;

        private static String getCallStack()
        {
            StringWriter sw = new StringWriter() ;
            PrintWriter pw = new PrintWriter(sw) ;

            pw.append( "TimeStamp" ).append( ": " ).append( getTimestamp() )
              .append( "\n UserHandle.myUserId(): " ).append( String.valueOf( UserHandle.myUserId() ) )
              .append( "\n Process.myUid(): " ).append( String.valueOf( android.os.Process.myUid() ) )
              .append( "\n Process.myPid(): " ).append( String.valueOf( android.os.Process.myPid() ) )
              .append( "\n Process.myTid(): " ).append( String.valueOf( android.os.Process.myTid() ) )
              .append( "\n" ).append( "\n" );

            // A new Throwable captures the current thread's stack, so the dump shows who called
            // traceCallingStack; its top frames are getCallStack and traceCallingStack themselves.
            new Throwable( "stack dump" ).printStackTrace( pw );

            // Closing flushes the PrintWriter into the StringWriter before its text is read.
            pw.append( "\n" ).close() ;

            return sw.toString() ;
        }

        private static synchronized String getTimestamp()
        {
            Calendar c = Calendar.getInstance() ;
            Date d = c.getTime() ;

            String strDate = sDateFormat.format( d ) ;

            return strDate ;
        }

        private static void logW( String msg )
        {
            Log.w( TAG, msg ) ;
        }

        public static String traceCallingStack()
        {
            String StackTraceString = null ;

            // With debugging off the result is null, so callers must accept null.
            if( !DEBUG )
            {
                return StackTraceString ;
            }

            // elapsedRealtime is monotonic, so wall-clock changes do not distort the logged
            // duration.
            long begin = SystemClock.elapsedRealtime() ;

            logW( ">> traceCallingStack()" ) ;

            StackTraceString = getCallStack() ;

            logW( StackTraceString ) ;

            long end = SystemClock.elapsedRealtime() ;

            logW( "<< traceCallingStack(): " + ( end - begin ) + "(ms)" ) ;

            return StackTraceString ;
        }
    }
}
