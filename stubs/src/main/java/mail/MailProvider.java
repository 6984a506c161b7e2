/*
 * Stand-in for the mail app's content provider (authority "mail"), which the library reads through
 * the URIs of com.htc.util.mail.MailUtils: content://mail/accounts and content://mail/mailboxes.
 * A small working replacement: the two tables in an in-memory SQLite database, just the columns
 * that the library reads and selects on. Register it under its authority, e.g. in a test with
 * Robolectric.buildContentProvider(MailProvider.class).create(MailProvider.AUTHORITY).
 */
package mail;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

public class MailProvider extends ContentProvider {
    public static final String AUTHORITY = "mail";
    public static final String ACCOUNTS = "accounts";
    public static final String MAILBOXES = "mailboxes";

    private SQLiteOpenHelper mHelper;

    @Override
    public boolean onCreate() {
        mHelper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE " + ACCOUNTS + " (_id INTEGER PRIMARY KEY, _name TEXT,"
                        + " _email TEXT, _type TEXT, _isdefault INTEGER DEFAULT 0,"
                        + " _usessl INTEGER DEFAULT 0, _syncwindow INTEGER DEFAULT 0,"
                        + " _syncinterval INTEGER DEFAULT 0, _maxattachsize INTEGER DEFAULT 0,"
                        + " _signaturestyle INTEGER DEFAULT 0, _synccolor INTEGER DEFAULT 0,"
                        + " _defaultlookback INTEGER DEFAULT 0)");
                db.execSQL("CREATE TABLE " + MAILBOXES + " (_id INTEGER PRIMARY KEY,"
                        + " _account INTEGER, _decodename TEXT, _shortname TEXT,"
                        + " _defaultfolder INTEGER DEFAULT 0, _serverid INTEGER DEFAULT 0,"
                        + " _parentid INTEGER DEFAULT 0, _noselect INTEGER DEFAULT 0)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    /** The table that the URI's first path segment names. */
    private static String table(Uri uri) {
        String name = uri.getPathSegments().isEmpty() ? null : uri.getPathSegments().get(0);
        if (ACCOUNTS.equals(name) || MAILBOXES.equals(name)) {
            return name;
        }
        throw new IllegalArgumentException("Unknown URI " + uri);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        return mHelper.getReadableDatabase()
                .query(table(uri), projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = mHelper.getWritableDatabase().insert(table(uri), null, values);
        return id < 0 ? null : ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return mHelper.getWritableDatabase().update(table(uri), values, selection, selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return mHelper.getWritableDatabase().delete(table(uri), selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        return "vnd.android.cursor.dir/" + table(uri);
    }
}
