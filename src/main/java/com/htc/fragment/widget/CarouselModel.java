package com.htc.fragment.widget;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.Intent.ShortcutIconResource;
import android.database.Cursor;
import android.net.Uri;

import com.htc.fragment.content.CarouselLocalProvider;
import com.htc.fragment.content.NotifyingAsyncQueryHandler;

import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

/**
 * The carousel's tasks: writes them through the query handler, feeds the handler's results back
 * into the fragment and keeps a tab spec for each tab in the carousel.
 */
public class CarouselModel implements NotifyingAsyncQueryHandler.AsyncQueryListener {
    /** The order of the editor's list: carousel tabs, then pool tabs. */
    static final String ALL_TASKS_ORDER = CarouselLocalProvider.IS_HOST + " DESC,"
            + CarouselLocalProvider.TASK_ORDER;

    private final CarouselFragment mCarousel;
    private final Map<String, CarouselHost.TabSpec> mTabSpecs = new HashMap<String, CarouselHost.TabSpec>();
    private NotifyingAsyncQueryHandler mHandler;
    private Uri mUri;
    private boolean mRequeryPending;

    CarouselModel(CarouselFragment carousel) {
        mCarousel = carousel;
    }

    void setUri(Uri uri) {
        mUri = uri;
    }

    /** Whether the app declares a provider for the carousel's authority. */
    boolean isProviderAP(Activity activity) {
        return activity.getPackageManager().resolveContentProvider(mUri.getAuthority(), 0) != null;
    }

    NotifyingAsyncQueryHandler getHandler(Context context) {
        if (mHandler == null) {
            mHandler = new NotifyingAsyncQueryHandler(mCarousel.getContentResolver(context), this);
        }
        return mHandler;
    }

    Map<String, CarouselHost.TabSpec> getTabSpecTable() {
        return mTabSpecs;
    }

    void cleanTasks() {
        mTabSpecs.clear();
    }

    private String fullTag(String tag) {
        return mCarousel.getGId() + ":" + tag;
    }

    /** Inserts the task, or updates its row when the app changed it. */
    void addTaskToDatabase(Activity activity, TaskInfo task) {
        mHandler.startCheckInsertOrUpdate(CarouselFragment.CHECK_TASK_EXISTENCE, task, mUri, null,
                CarouselLocalProvider.TASK_TAG + "='" + fullTag(task.taskTag) + "'", null, null);
    }

    /**
     * Runs the queued operations. In memory mode no query follows, so views built without a
     * cursor take the kept rows here, even none (which hides the widget).
     */
    void startProcessingOperations(Activity activity) {
        if (mHandler != null) {
            mHandler.startProcessingOperations();
            if (mCarousel.isMemoryMode() && mCarousel.getWidgetAdapterCursor() == null) {
                onAddTabComplete();
            }
        }
    }

    int setCountText(Activity activity, String tag, CharSequence text) {
        return update(CarouselFragment.UPDATE_COUNT_TEXT, tag, CarouselLocalProvider.COUNT_TEXT,
                "countText", text == null ? "" : text.toString());
    }

    int setCountTextVisible(Activity activity, String tag, boolean visible) {
        return update(CarouselFragment.UPDATE_COUNT_TEXT_VISIBLE, tag,
                CarouselLocalProvider.COUNT_TEXT_VISIBLE, "countTextVisible", visible ? "1" : "0");
    }

    int setAlternativeTabName(Activity activity, String tag, CharSequence name) {
        return update(CarouselFragment.UPDATE_TASK_NAME, tag, CarouselLocalProvider.ALTERNATIVE_NAME,
                "alternativeName", name == null ? "" : name.toString());
    }

    /** Sets a column of a tab's row. Returns the token of the update. */
    private int update(int token, String tag, String column, String parameter, String value) {
        ContentValues values = new ContentValues();
        values.put(column, value);
        startUpdate(token, fullTag(tag), values, parameter, value);
        return token;
    }

    /**
     * Updates the row of the task tag ("gId:tag"). The uri carries the tag and the new value as
     * the parameters that the handler's batch and memory mode read.
     */
    void startUpdate(int token, String taskTag, ContentValues values, String parameter, String value) {
        Uri.Builder uri = mUri.buildUpon().appendQueryParameter("taskTag", taskTag);
        if (parameter != null) {
            uri.appendQueryParameter(parameter, value);
        }
        mHandler.startUpdate(token, null, uri.build(), values,
                CarouselLocalProvider.TASK_TAG + "=?", new String[] {taskTag});
    }

    void removeTagFromDB(Activity activity, String tag) {
        if (mCarousel.isMemoryMode()) {
            mHandler.deleteTabMemoryMode(fullTag(tag));
            onAddTabComplete();
        } else {
            mHandler.startDelete(CarouselFragment.DELETE_ONE_TAB, tag, mUri,
                    CarouselLocalProvider.TASK_TAG + "=?", new String[] {fullTag(tag)});
        }
    }

    /** Queries the carousel's tabs and the editor's list again, once for a run of changes. */
    void requery() {
        if (mRequeryPending) {
            return;
        }
        mRequeryPending = true;
        mHandler.post(new Runnable() {
            public void run() {
                mRequeryPending = false;
                mHandler.startQuery(CarouselFragment.TOKEN_GALLERY, null, mUri, null,
                        CarouselLocalProvider.IS_HOST + "=1", null, CarouselLocalProvider.TASK_ORDER);
                mHandler.startQuery(CarouselFragment.TOKEN_BIN, null, mUri, null, null, null,
                        ALL_TASKS_ORDER);
            }
        });
    }

    /**
     * Makes a tab spec for each row that has none; a row whose intent changed is synced into its
     * spec. Rows are tagged "gId:tag", specs by tag.
     */
    private void syncTabSpecs(Cursor cursor) {
        CarouselHost host = mCarousel.getCarouselHost();
        String prefix = fullTag("");
        for (boolean more = cursor.moveToFirst(); more; more = cursor.moveToNext()) {
            TaskInfo task = readTask(cursor);
            if (task.taskTag.startsWith(prefix)) {
                task.taskTag = task.taskTag.substring(prefix.length());
            }
            CarouselHost.TabSpec spec = mTabSpecs.get(task.taskTag);
            if (spec != null) {
                host.removeFragmentIfRunning(spec, task);
                continue;
            }
            Intent intent;
            try {
                intent = Intent.parseUri(task.intentUri, 0);
            } catch (URISyntaxException e) {
                CarouselUtil.Log.e("Bad intent of tab " + task.taskTag, e);
                continue;
            }
            ShortcutIconResource label = resource(task.resPackage, task.taskName);
            spec = host.newTabSpec(task.taskTag)
                    .setIndicator(label, resource(task.resPackage, task.icon),
                            resource(task.resPackage, task.selectedIcon),
                            resource(task.resPackage, task.overlay))
                    .setContent(intent, label);
            mTabSpecs.put(task.taskTag, spec);
        }
        cursor.moveToFirst();
    }

    private static ShortcutIconResource resource(String packageName, String name) {
        ShortcutIconResource resource = new ShortcutIconResource();
        resource.packageName = packageName;
        resource.resourceName = name;
        return resource;
    }

    static TaskInfo readTask(Cursor cursor) {
        TaskInfo task = new TaskInfo();
        task.gId = string(cursor, CarouselLocalProvider.G_ID);
        task.taskTag = string(cursor, CarouselLocalProvider.TASK_TAG);
        task.taskName = string(cursor, CarouselLocalProvider.TASK_NAME);
        task.resPackage = string(cursor, CarouselLocalProvider.RES_PACKAGE);
        task.icon = string(cursor, CarouselLocalProvider.ICON);
        task.selectedIcon = string(cursor, CarouselLocalProvider.SELECTED_ICON);
        task.overlay = string(cursor, CarouselLocalProvider.OVERLAY);
        task.intentUri = string(cursor, CarouselLocalProvider.INTENT_URI);
        task.isHost = cursor.getInt(cursor.getColumnIndexOrThrow(CarouselLocalProvider.IS_HOST));
        task.taskOrder = cursor.getInt(cursor.getColumnIndexOrThrow(CarouselLocalProvider.TASK_ORDER));
        task.isRemovable = cursor.getInt(cursor.getColumnIndexOrThrow(CarouselLocalProvider.IS_REMOVABLE));
        return task;
    }

    private static String string(Cursor cursor, String column) {
        return cursor.getString(cursor.getColumnIndexOrThrow(column));
    }

    private boolean isGone() {
        return mCarousel.getActivity() == null || mCarousel.isDestroy();
    }

    @Override
    public void onQueryComplete(int token, Object cookie, Cursor cursor) {
        if (cursor != null && isGone()) {
            cursor.close();
            return;
        }
        if (token == CarouselFragment.TOKEN_GALLERY) {
            if (cursor != null) {
                syncTabSpecs(cursor);
            }
            mCarousel.setWidgetAdapterCursor(cursor);
            syncCurrentTab();
        } else if (token == CarouselFragment.TOKEN_BIN) {
            mCarousel.setBinAdapterCursor(cursor);
        }
    }

    @Override
    public void onChangeComplete(int token, Object cookie, Object result) {
        if (token != CarouselFragment.NO_UPDATE_REQUIRED && !isGone()) {
            requery();
        }
    }

    /**
     * The in-memory rows changed: a change in the number of tabs goes through
     * setWidgetAdapterCursor, which shows or hides the tab widget; other changes only rebuild the
     * content.
     */
    @Override
    public void onAddTabComplete() {
        if (isGone()) {
            return;
        }
        Cursor cursor = mHandler.getMemoryCursor();
        syncTabSpecs(cursor);
        Cursor shown = mCarousel.getWidgetAdapterCursor();
        if (shown == null || shown.getCount() != cursor.getCount()) {
            mCarousel.setWidgetAdapterCursor(cursor);
        } else {
            mCarousel.onContentCursorBuildComplete(cursor);
        }
        syncCurrentTab();
    }

    /**
     * Once rows exist, selects the restored, default or next tab when none is current; else keeps
     * the pages and the widget on the current tab's position, which a reorder or removal moves.
     */
    private void syncCurrentTab() {
        CarouselHost host = mCarousel.getCarouselHost();
        int current = host.getCurrentTab();
        if (current < 0) {
            mCarousel.initCurrentTab();
        } else {
            host.mTabContent.setCurrentTab(current, false);
        }
    }

    @Override
    public void onExceptionHandle(int token, Object cookie, int event, Uri uri, ContentValues values,
            String where, String[] whereArgs, Exception e) {
        CarouselUtil.Log.e("Task operation failed", e);
        mCarousel.onExceptionHandle(token, cookie, event, uri, values, where, whereArgs);
    }
}
