/*
 * Keeps one authority's carousel task rows in memory as ContentValues, loading them in onCreate
 * from a JSON array stored in SharedPreferences under the authority and writing them back only
 * when save() is called, so inserts, updates and deletes stay in memory until then. query, update
 * and delete all pick rows through select, which matches the uri's gId parameter and simple
 * column=value terms as strings; query then sorts the matches stably and copies the requested
 * columns into a MatrixCursor. The IContentProvider overloads forward to the ContentProvider
 * methods, and the async ones answer through a RemoteCallback. The row list is touched only inside
 * methods synchronized on this provider.
 */
package com.htc.fragment.content;

import android.content.AttributionSource;
import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.IContentProvider;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.content.pm.ProviderInfo;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.IBinder;
import android.os.ICancellationSignal;
import android.os.ParcelFileDescriptor;
import android.os.RemoteCallback;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * The carousel's tasks table of one authority, kept in memory. It is read from the
 * SharedPreferences file carousel.tasks when created and written back by {@link #save()}. Rows of
 * every group share the table; a uri's gId parameter picks a group's rows.
 * <p>
 * It serves as a declared ContentProvider and, handed out by the carousel's own content resolver,
 * as an IContentProvider.
 */
public class CarouselLocalProvider extends ContentProvider implements IContentProvider {
    /**
     * The preferences file shared by all authorities; each authority is one key whose value is the
     * whole table as a JSON array of row objects.
     */
    private static final String PREFS_NAME = "carousel.tasks";

    public static final String ID = "_id";
    public static final String G_ID = "g_id";
    public static final String TASK_TAG = "task_tag";
    public static final String TASK_NAME = "task_name";
    public static final String RES_PACKAGE = "res_package";
    public static final String ICON = "icon";
    public static final String SELECTED_ICON = "selected_icon";
    public static final String OVERLAY = "overlay";
    public static final String INTENT_URI = "intent_uri";
    public static final String IS_HOST = "is_host";
    public static final String TASK_ORDER = "task_order";
    public static final String IS_REMOVABLE = "is_removable";
    public static final String COUNT_TEXT = "count_text";
    public static final String COUNT_TEXT_VISIBLE = "count_text_visible";
    public static final String ALTERNATIVE_NAME = "alternative_name";

    /**
     * Column order of a cursor when query is given a null projection.
     */
    static final String[] COLUMNS = {ID, G_ID, TASK_TAG, TASK_NAME, RES_PACKAGE, ICON,
            SELECTED_ICON, OVERLAY, INTENT_URI, IS_HOST, TASK_ORDER, IS_REMOVABLE, COUNT_TEXT,
            COUNT_TEXT_VISIBLE, ALTERNATIVE_NAME};

    /**
     * Rows in insertion order. select hands out these same objects, so update changes stored rows
     * in place.
     */
    private final List<ContentValues> mRows = new ArrayList<ContentValues>();
    /**
     * Highest _id loaded or assigned. insert pre-increments it, so after loading ids 3 and 7 the
     * next row gets 8, and after an empty load the first row gets 1.
     */
    private long mNextId;
    private String mAuthority;

    /**
     * The provider of an authority, for the carousel's own content resolver.
     */
    public static CarouselLocalProvider forAuthority(Context context, String authority) {
        // Builds a provider outside the manifest. attachInfo runs onCreate, so the returned
        // provider already holds the saved rows.
        CarouselLocalProvider provider = new CarouselLocalProvider();
        ProviderInfo info = new ProviderInfo();
        info.authority = authority;
        provider.attachInfo(context, info);
        return provider;
    }

    @Override
    public void attachInfo(Context context, ProviderInfo info) {
        // Must be set before super.attachInfo, because the base class calls onCreate from there
        // and onCreate reads the table stored under this authority.
        mAuthority = info.authority;
        super.attachInfo(context, info);
    }

    @Override
    public synchronized boolean onCreate() {
        // Cleared so that a repeated onCreate reloads the stored rows instead of appending them a
        // second time.
        mRows.clear();
        String saved = getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getString(mAuthority, null);
        if (saved != null) {
            try {
                JSONArray rows = new JSONArray(saved);
                for (int i = 0; i < rows.length(); i++) {
                    JSONObject row = rows.getJSONObject(i);
                    ContentValues values = new ContentValues();
                    for (Iterator<String> keys = row.keys(); keys.hasNext(); ) {
                        String key = keys.next();
                        Object value = row.get(key);
                        // Every JSON number is stored as a long, so a fractional value loses its
                        // fraction. Any other value is stored as the string from its toString().
                        if (value instanceof Number) {
                            values.put(key, ((Number) value).longValue());
                        } else {
                            values.put(key, value.toString());
                        }
                    }
                    // Raises mNextId to the largest loaded id so later inserts never reuse a
                    // loaded id.
                    mNextId = Math.max(mNextId, values.getAsLong(ID));
                    mRows.add(values);
                }
            } catch (JSONException e) {
                // Stored text that is not a JSON array of objects makes creation fail instead of
                // starting empty.
                throw new IllegalStateException(e);
            }
        }
        return true;
    }

    /**
     * Writes the table to the SharedPreferences file carousel.tasks, under the authority.
     */
    public synchronized void save() {
        JSONArray rows = new JSONArray();
        for (ContentValues values : mRows) {
            JSONObject row = new JSONObject();
            try {
                for (String key : values.keySet()) {
                    Object value = values.get(key);
                    // A null value is written as JSON null so that its key still appears in the
                    // stored row.
                    row.put(key, value == null ? JSONObject.NULL : value);
                }
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            rows.put(row);
        }
        SharedPreferences prefs = getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // commit writes synchronously and replaces the whole stored table of this authority.
        prefs.edit().putString(mAuthority, rows.toString()).commit();
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        // Filters first, then sorts the matches, then projects them. The cursor holds the values
        // present at this call, so later updates do not change it.
        return toCursor(sort(select(uri, selection, selectionArgs), sortOrder), projection);
    }

    @Override
    public String getType(Uri uri) {
        // Every uri of the authority reports the same directory MIME type.
        return "vnd.android.cursor.dir/vnd." + mAuthority + ".tasks";
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        // Works on a copy, so the caller's ContentValues object is never stored. A g_id already
        // present in the values wins over the uri's gId parameter.
        ContentValues row = new ContentValues(values);
        String gId = uri.getQueryParameter("gId");
        if (!row.containsKey(G_ID) && gId != null) {
            row.put(G_ID, gId);
        }
        // The id is set after the copy, so any _id passed in the values is overwritten.
        row.put(ID, ++mNextId);
        mRows.add(row);
        return ContentUris.withAppendedId(uri.buildUpon().clearQuery().build(), mNextId);
    }

    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {
        List<ContentValues> rows = select(uri, selection, selectionArgs);
        for (ContentValues row : rows) {
            // Merges the values into each matched stored row. The count is the number of matches,
            // even when no value actually changed.
            row.putAll(values);
        }
        return rows.size();
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        List<ContentValues> rows = select(uri, selection, selectionArgs);
        // Returns the number of matched rows, not the number of rows actually removed.
        mRows.removeAll(rows);
        return rows.size();
    }

    /**
     * The rows of the uri's group (all rows without a gId parameter) that the selection picks.
     * A selection is terms "column=value" joined by AND; a value is a number, a quoted string
     * ('' for a quote) or ? for the next selection argument.
     */
    private List<ContentValues> select(Uri uri, String selection, String[] selectionArgs) {
        List<String[]> terms = new ArrayList<String[]>();
        // The gId parameter becomes the first term, an equality on g_id, so each call stays inside
        // one group.
        String gId = uri.getQueryParameter("gId");
        if (gId != null) {
            terms.add(new String[] {G_ID, gId});
        }
        int arg = 0;
        if (selection != null && selection.trim().length() > 0) {
            // AND is matched in any letter case and must have whitespace around it. A term without
            // '=' is rejected.
            for (String term : selection.split("(?i)\\s+AND\\s+")) {
                int eq = term.indexOf('=');
                if (eq < 0) {
                    throw new IllegalArgumentException("Unsupported selection: " + selection);
                }
                // Example: "task_tag = 'a''b' AND is_host=?" with args {"1"} gives task_tag equal
                // to a'b and is_host equal to 1. Question marks take the args in order.
                String value = term.substring(eq + 1).trim();
                if (value.equals("?")) {
                    value = selectionArgs[arg++];
                } else if (value.length() > 1 && value.startsWith("'") && value.endsWith("'")) {
                    value = value.substring(1, value.length() - 1).replace("''", "'");
                }
                terms.add(new String[] {term.substring(0, eq).trim(), value});
            }
        }
        List<ContentValues> rows = new ArrayList<ContentValues>();
        for (ContentValues row : mRows) {
            boolean match = true;
            for (String[] term : terms) {
                // Compares string forms, so a stored long 1 matches the text "1" but not "01". A
                // row without the column yields null and never matches. With no terms at all,
                // every row matches.
                match &= term[1].equals(row.getAsString(term[0]));
            }
            if (match) {
                rows.add(row);
            }
        }
        return rows;
    }

    /**
     * Sorts stably by a sort order of "column [ASC|DESC]" terms separated by commas; numbers
     * compare as numbers. Rows that compare equal keep their order of insertion.
     */
    static List<ContentValues> sort(List<ContentValues> rows, String sortOrder) {
        // A null or blank order keeps insertion order.
        if (sortOrder == null || sortOrder.trim().length() == 0) {
            return rows;
        }
        final String[] terms = sortOrder.split(",");
        // Collections.sort is stable and sorts the given list in place. select returns a new list,
        // so the stored row order is unchanged.
        Collections.sort(rows, new Comparator<ContentValues>() {
            @Override
            public int compare(ContentValues a, ContentValues b) {
                for (String term : terms) {
                    // The first word is the column. Only a second word equal to DESC, in any case,
                    // reverses the term; anything else sorts ascending.
                    String[] parts = term.trim().split("\\s+");
                    int result = compareValues(a.get(parts[0]), b.get(parts[0]));
                    if (parts.length > 1 && parts[1].toUpperCase(Locale.US).equals("DESC")) {
                        result = -result;
                    }
                    if (result != 0) {
                        return result;
                    }
                }
                return 0;
            }
        });
        return rows;
    }

    private static int compareValues(Object a, Object b) {
        if (a == null || b == null) {
            // A missing value sorts before any present value in ascending order, and two missing
            // values compare equal.
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        try {
            // When both values parse as longs they compare as numbers, so 9 comes before 10.
            // Otherwise they compare as strings, where "10" comes before "9".
            return Long.compare(Long.parseLong(a.toString()), Long.parseLong(b.toString()));
        } catch (NumberFormatException e) {
            return a.toString().compareTo(b.toString());
        }
    }

    static MatrixCursor toCursor(List<ContentValues> rows, String[] projection) {
        // A projected column that a row lacks yields null in that cell.
        String[] columns = projection == null ? COLUMNS : projection;
        MatrixCursor cursor = new MatrixCursor(columns, rows.size());
        for (ContentValues row : rows) {
            Object[] values = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                values[i] = row.get(columns[i]);
            }
            cursor.addRow(values);
        }
        return cursor;
    }

    // IContentProvider: the calls a content resolver makes, answered by this provider.

    @Override
    public IBinder asBinder() {
        // Returns the binder of the transport that the ContentProvider base class creates.
        return getIContentProvider().asBinder();
    }

    @Override
    public Cursor query(AttributionSource source, Uri uri, String[] projection, Bundle queryArgs,
            ICancellationSignal cancellationSignal) {
        // Goes through the base class's Bundle form of query, which takes the selection and sort
        // order from the query args. The cancellation signal is not passed on.
        return query(uri, projection, queryArgs, null);
    }

    @Override
    public String getType(AttributionSource source, Uri uri) {
        return getType(uri);
    }

    @Override
    public void getTypeAsync(AttributionSource source, Uri uri, RemoteCallback callback) {
        sendResult(callback, getType(uri));
    }

    @Override
    public void getTypeAnonymousAsync(Uri uri, RemoteCallback callback) {
        sendResult(callback, getType(uri));
    }

    @Override
    public Uri insert(AttributionSource source, Uri uri, ContentValues values, Bundle extras) {
        // Insert, bulkInsert, delete and update forward to the base class's forms, which reach the
        // overrides above.
        return insert(uri, values, extras);
    }

    @Override
    public int bulkInsert(AttributionSource source, Uri uri, ContentValues[] values) {
        return bulkInsert(uri, values);
    }

    @Override
    public int delete(AttributionSource source, Uri uri, Bundle extras) {
        return delete(uri, extras);
    }

    @Override
    public int update(AttributionSource source, Uri uri, ContentValues values, Bundle extras) {
        return update(uri, values, extras);
    }

    @Override
    public ParcelFileDescriptor openFile(AttributionSource source, Uri uri, String mode,
            ICancellationSignal signal) throws FileNotFoundException {
        return openFile(uri, mode);
    }

    @Override
    public AssetFileDescriptor openAssetFile(AttributionSource source, Uri uri, String mode,
            ICancellationSignal signal) throws FileNotFoundException {
        return openAssetFile(uri, mode);
    }

    @Override
    public ContentProviderResult[] applyBatch(AttributionSource source, String authority,
            ArrayList<ContentProviderOperation> operations) throws OperationApplicationException {
        return applyBatch(authority, operations);
    }

    @Override
    public Bundle call(AttributionSource source, String authority, String method, String arg,
            Bundle extras) {
        return call(authority, method, arg, extras);
    }

    @Override
    public int checkUriPermission(AttributionSource source, Uri uri, int uid, int modeFlags) {
        return checkUriPermission(uri, uid, modeFlags);
    }

    @Override
    public ICancellationSignal createCancellationSignal() {
        // Gives callers a transport whose cancel calls are not observed by any query here, since
        // the signal is never passed on.
        return CancellationSignal.createTransport();
    }

    @Override
    public Uri canonicalize(AttributionSource source, Uri uri) {
        return canonicalize(uri);
    }

    @Override
    public void canonicalizeAsync(AttributionSource source, Uri uri, RemoteCallback callback) {
        sendResult(callback, canonicalize(uri));
    }

    @Override
    public Uri uncanonicalize(AttributionSource source, Uri uri) {
        return uncanonicalize(uri);
    }

    @Override
    public void uncanonicalizeAsync(AttributionSource source, Uri uri, RemoteCallback callback) {
        sendResult(callback, uncanonicalize(uri));
    }

    @Override
    public boolean refresh(AttributionSource source, Uri uri, Bundle extras,
            ICancellationSignal signal) {
        // The cancellation signal is dropped here as well.
        return refresh(uri, extras, null);
    }

    @Override
    public String[] getStreamTypes(AttributionSource source, Uri uri, String mimeTypeFilter) {
        return getStreamTypes(uri, mimeTypeFilter);
    }

    @Override
    public AssetFileDescriptor openTypedAssetFile(AttributionSource source, Uri uri, String mimeType,
            Bundle opts, ICancellationSignal signal) throws FileNotFoundException {
        return openTypedAssetFile(uri, mimeType, opts);
    }

    /**
     * Replies under ContentResolver's callback result key. A Uri is put as a parcelable; any other
     * result, including null, is put as a string.
     */
    private static void sendResult(RemoteCallback callback, Object result) {
        Bundle bundle = new Bundle();
        if (result instanceof Uri) {
            bundle.putParcelable(ContentResolver.REMOTE_CALLBACK_RESULT, (Uri) result);
        } else {
            bundle.putString(ContentResolver.REMOTE_CALLBACK_RESULT, (String) result);
        }
        callback.sendResult(bundle);
    }
}
