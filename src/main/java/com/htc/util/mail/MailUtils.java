package com.htc.util.mail;

import android.net.Uri;

/**
 * Where the mail app's content provider keeps accounts and folders, and the columns read from it.
 */
public class MailUtils {
    /** One row per mail account. */
    public static final Uri sAccountURI = Uri.parse("content://mail/accounts");

    /** One row per folder (mailbox) of an account. */
    public static final Uri sMailBoxURI = Uri.parse("content://mail/mailboxes");

    /** The folder columns that a {@link Folder} is made from. */
    public static final String[] sFOLDER_INFO_PROJECTION = new String[] {
            "_id", "_account", "_decodename", "_shortname", "_defaultfolder", "_serverid", "_parentid"
    };
}
