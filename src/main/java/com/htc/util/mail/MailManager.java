/*
 * Hands out one shared manager built on the application context, and reads a mail account's row
 * from the accounts URI into a RealAccount. The constructor is private, so getInstance is the only
 * way in; getAccount then runs one query per call, keeps nothing between calls, and closes every
 * cursor it gets back.
 */
package com.htc.util.mail;

import android.content.Context;
import android.database.Cursor;

import com.htc.htcjavaflag.HtcBuildFlag;

/**
 * Gives the mail app's accounts, read from its content provider.
 */
public class MailManager {
    public static final boolean MAIL_OBJ_DEBUG = HtcBuildFlag.Htc_DEBUG_flag;

    private static MailManager sInstance;

    private final Context mContext;

    private MailManager(Context context) {
        mContext = context;
    }

    /**
     * Synchronized so that two threads racing on first use build only one instance.
     */
    public static synchronized MailManager getInstance(Context context) {
        if (sInstance == null) {
            // The application context lives as long as the process, so the kept instance holds no
            // activity; contexts passed by later callers are ignored.
            sInstance = new MailManager(context.getApplicationContext());
        }
        return sInstance;
    }

    /** The account of the row with this id, or null when there is none. */
    public MailAccount getAccount(long id) {
        Cursor cursor = mContext.getContentResolver().query(MailUtils.sAccountURI, null,
                "_id=?", new String[] {String.valueOf(id)}, null);
        // The resolver gives null when it cannot query the URI, and that reads as no account.
        if (cursor == null) {
            return null;
        }
        try {
            // An empty cursor means no row has this id.
            if (!cursor.moveToFirst()) {
                return null;
            }
            // getColumnIndexOrThrow throws IllegalArgumentException when a column is missing; the
            // finally block still closes the cursor.
            return new RealAccount(mContext, id,
                    cursor.getString(cursor.getColumnIndexOrThrow("_name")),
                    cursor.getString(cursor.getColumnIndexOrThrow("_email")),
                    cursor.getString(cursor.getColumnIndexOrThrow("_type")),
                    cursor.getInt(cursor.getColumnIndexOrThrow("_isdefault")),
                    cursor.getInt(cursor.getColumnIndexOrThrow("_usessl")),
                    cursor.getInt(cursor.getColumnIndexOrThrow("_syncwindow")),
                    cursor.getInt(cursor.getColumnIndexOrThrow("_syncinterval")),
                    cursor.getInt(cursor.getColumnIndexOrThrow("_maxattachsize")),
                    cursor.getInt(cursor.getColumnIndexOrThrow("_signaturestyle")),
                    cursor.getInt(cursor.getColumnIndexOrThrow("_synccolor")),
                    cursor.getInt(cursor.getColumnIndexOrThrow("_defaultlookback")));
        } finally {
            cursor.close();
        }
    }
}
