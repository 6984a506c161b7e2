package com.htc.fragment.content;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.htc.fragment.widget.CarouselFragment;
import com.htc.fragment.widget.TaskInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The carousel's query handler: it hands every result to its {@link AsyncQueryListener}, builds
 * the task rows to insert or update from a {@link TaskInfo} cookie, and keeps the rows in memory
 * when no provider stores them (memory mode).
 */
public class NotifyingAsyncQueryHandler extends AsyncQueryHandler {
    // The same values as CarouselFragment's package-private tokens.
    private static final int UPDATE_TASK_INFO_POOL = 1005;
    private static final int UPDATE_TASK_INFO_WIDGET = 1006;
    private static final int INSERT_WIDGET_TASK = 1100;
    private static final int INSERT_POOL_TASK = 1101;

    /** The columns that the app defines for a task; order, place and counts belong to the user. */
    private static final String[] TASK_COLUMNS = {CarouselLocalProvider.TASK_NAME,
            CarouselLocalProvider.RES_PACKAGE, CarouselLocalProvider.ICON,
            CarouselLocalProvider.SELECTED_ICON, CarouselLocalProvider.OVERLAY,
            CarouselLocalProvider.INTENT_URI, CarouselLocalProvider.IS_REMOVABLE};

    /** Receives the results on the handler's thread. */
    public interface AsyncQueryListener {
        void onQueryComplete(int token, Object cookie, Cursor cursor);

        /** An insert, update, delete or check-insert-or-update has been applied. */
        void onChangeComplete(int token, Object cookie, Object result);

        /** The in-memory rows have changed. */
        void onAddTabComplete();

        void onExceptionHandle(int token, Object cookie, int event, Uri uri, ContentValues values,
                String where, String[] whereArgs, Exception e);
    }

    private final AsyncQueryListener mListener;
    private final List<ContentValues> mMemoryRows = new ArrayList<ContentValues>();
    private long mNextMemoryId;

    public NotifyingAsyncQueryHandler(ContentResolver resolver, AsyncQueryListener listener) {
        super(resolver);
        mListener = listener;
    }

    /** The row values of a task, its tag prefixed by its group as "gId:tag". */
    private static ContentValues taskValues(TaskInfo task) {
        ContentValues values = new ContentValues();
        values.put(CarouselLocalProvider.G_ID, task.gId);
        values.put(CarouselLocalProvider.TASK_TAG, task.gId + ":" + task.taskTag);
        values.put(CarouselLocalProvider.TASK_NAME, task.taskName);
        values.put(CarouselLocalProvider.RES_PACKAGE, task.resPackage);
        values.put(CarouselLocalProvider.ICON, task.icon);
        values.put(CarouselLocalProvider.SELECTED_ICON, task.selectedIcon);
        values.put(CarouselLocalProvider.OVERLAY, task.overlay);
        values.put(CarouselLocalProvider.INTENT_URI, task.intentUri);
        values.put(CarouselLocalProvider.IS_HOST, task.isHost);
        values.put(CarouselLocalProvider.TASK_ORDER, task.taskOrder);
        values.put(CarouselLocalProvider.IS_REMOVABLE, task.isRemovable);
        values.put(CarouselLocalProvider.COUNT_TEXT_VISIBLE, 0);
        return values;
    }

    @Override
    protected void prepareForInsertion(Object cookie, ContentValues values, int[] what) {
        TaskInfo task = (TaskInfo) cookie;
        values.putAll(taskValues(task));
        what[0] = task.isHost == 1 ? INSERT_WIDGET_TASK : INSERT_POOL_TASK;
    }

    /**
     * Compares the task with the row the cursor is on. Only the columns that the app defines
     * count, so the user's order and placement survive; when one differs, they are put in values
     * and key names the update, otherwise key is NO_UPDATE_REQUIRED.
     */
    @Override
    protected void isUpdateRequired(Object cookie, Cursor cursor, ContentValues values, int[] key,
            String[] taskTag) {
        TaskInfo task = (TaskInfo) cookie;
        ContentValues wanted = taskValues(task);
        key[0] = CarouselFragment.NO_UPDATE_REQUIRED;
        taskTag[0] = cursor.getString(cursor.getColumnIndexOrThrow(CarouselLocalProvider.TASK_TAG));
        for (String column : TASK_COLUMNS) {
            String now = cursor.getString(cursor.getColumnIndexOrThrow(column));
            if (!String.valueOf(wanted.getAsString(column)).equals(String.valueOf(now))) {
                key[0] = task.isHost == 1 ? UPDATE_TASK_INFO_WIDGET : UPDATE_TASK_INFO_POOL;
            }
        }
        if (key[0] != CarouselFragment.NO_UPDATE_REQUIRED) {
            for (String column : TASK_COLUMNS) {
                values.put(column, wanted.getAsString(column));
            }
        }
    }

    /** Adds the task cookie to the in-memory rows, or updates the row of its tag. */
    @Override
    protected synchronized void addTabMemoryMode(int token, Object cookie) {
        TaskInfo task = (TaskInfo) cookie;
        ContentValues values = taskValues(task);
        ContentValues row = findMemoryRow(values.getAsString(CarouselLocalProvider.TASK_TAG));
        if (row == null) {
            values.put(CarouselLocalProvider.ID, ++mNextMemoryId);
            mMemoryRows.add(values);
        } else {
            for (String column : TASK_COLUMNS) {
                row.put(column, values.getAsString(column));
            }
        }
    }

    /**
     * Applies an update to the in-memory row named by the uri's taskTag parameter; the token
     * tells which of the parameters countText, countTextVisible or alternativeName it sets.
     */
    @Override
    protected synchronized void updateTabMemoryMode(int token, Object cookie) {
        Uri uri = (Uri) cookie;
        ContentValues row = findMemoryRow(uri.getQueryParameter("taskTag"));
        if (row == null) {
            return;
        }
        switch (token) {
            case CarouselFragment.UPDATE_COUNT_TEXT:
                row.put(CarouselLocalProvider.COUNT_TEXT, uri.getQueryParameter("countText"));
                break;
            case CarouselFragment.UPDATE_COUNT_TEXT_VISIBLE:
                row.put(CarouselLocalProvider.COUNT_TEXT_VISIBLE,
                        Integer.parseInt(uri.getQueryParameter("countTextVisible")));
                break;
            case CarouselFragment.UPDATE_TASK_NAME:
                row.put(CarouselLocalProvider.ALTERNATIVE_NAME, uri.getQueryParameter("alternativeName"));
                break;
        }
    }

    /** Removes the in-memory row of the tag ("gId:tag"). */
    public synchronized boolean deleteTabMemoryMode(String taskTag) {
        return mMemoryRows.remove(findMemoryRow(taskTag));
    }

    /** The in-memory rows of the carousel's tabs, in task_order. */
    public synchronized Cursor getMemoryCursor() {
        List<ContentValues> rows = new ArrayList<ContentValues>();
        for (ContentValues row : mMemoryRows) {
            if (row.getAsInteger(CarouselLocalProvider.IS_HOST) == 1) {
                rows.add(row);
            }
        }
        return CarouselLocalProvider.toCursor(CarouselLocalProvider.sort(rows,
                CarouselLocalProvider.TASK_ORDER), null);
    }

    private ContentValues findMemoryRow(String taskTag) {
        for (ContentValues row : mMemoryRows) {
            if (row.getAsString(CarouselLocalProvider.TASK_TAG).equals(taskTag)) {
                return row;
            }
        }
        return null;
    }

    @Override
    protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
        mListener.onQueryComplete(token, cookie, cursor);
    }

    @Override
    protected void onInsertComplete(int token, Object cookie, Uri uri) {
        mListener.onChangeComplete(token, cookie, uri);
    }

    @Override
    protected void onUpdateComplete(int token, Object cookie, int result) {
        mListener.onChangeComplete(token, cookie, result);
    }

    @Override
    protected void onDeleteComplete(int token, Object cookie, int result) {
        mListener.onChangeComplete(token, cookie, result);
    }

    @Override
    protected void onCheckInsertOrUpdateComplete(int token, Object cookie, Object results) {
        mListener.onChangeComplete(token, cookie, results);
    }

    @Override
    protected void onAddTabComplete() {
        mListener.onAddTabComplete();
    }

    @Override
    protected void onExceptionHandle(int token, Object cookie, int event, Uri uri,
            ContentValues values, String where, String[] whereArgs, Exception e) {
        mListener.onExceptionHandle(token, cookie, event, uri, values, where, whereArgs, e);
    }
}
