package com.htc.fragment.widget;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.htc.fragment.content.CarouselLocalProvider;
import com.htc.fragment.content.NotifyingAsyncQueryHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * The edit panel's list of all tasks, the carousel's tabs then the pool's. Each row moves its tab
 * up or down among its kind, or between carousel and pool; every change is written through the
 * handler, and the carousel follows when the rows are read again.
 */
public class CarouselReorderAdapter extends BaseAdapter {
    /** A row of the list; order and isHost are the values the row holds now. */
    private static class Entry {
        String taskTag;
        CharSequence label;
        boolean isHost;
        /** Whether the row is in the carousel as last written. */
        boolean wasHost;
        boolean removable;
        int order;
    }

    private final Context mContext;
    private final NotifyingAsyncQueryHandler mHandler;
    private final CarouselModel mModel;
    private final Uri mUri;
    private final boolean mAutomotiveMode;
    Resources eresources;
    private final List<Entry> mEntries = new ArrayList<Entry>();

    CarouselReorderAdapter(Context context, NotifyingAsyncQueryHandler handler, CarouselModel model,
            Uri uri, CarouselFragment carousel, boolean automotiveMode) {
        mContext = context;
        mHandler = handler;
        mModel = model;
        mUri = uri;
        mAutomotiveMode = automotiveMode;
    }

    /** Reads all tasks of the carousel's group again. */
    void startQuery() {
        mHandler.startQuery(CarouselFragment.TOKEN_BIN, null, mUri, null, null, null,
                CarouselModel.ALL_TASKS_ORDER);
    }

    /** Takes the rows of the cursor, which is closed; null empties the list. */
    public void changeCursor(Cursor cursor) {
        mEntries.clear();
        if (cursor != null) {
            for (boolean more = cursor.moveToFirst(); more; more = cursor.moveToNext()) {
                TaskInfo task = CarouselModel.readTask(cursor);
                Entry entry = new Entry();
                entry.taskTag = task.taskTag;
                entry.label = CarouselContentAdapter.resolveLabel(mContext, eresources, cursor);
                entry.isHost = entry.wasHost = task.isHost == 1;
                entry.removable = task.isRemovable == 1;
                entry.order = task.taskOrder;
                mEntries.add(entry);
            }
            cursor.close();
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mEntries.size();
    }

    /** The task tag ("gId:tag") of the row. */
    @Override
    public Object getItem(int position) {
        return mEntries.get(position).taskTag;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Moves the row by offset among the rows of its kind. Returns false when that leaves them.
     */
    private boolean move(int position, int offset) {
        int to = position + offset;
        if (to < 0 || to >= mEntries.size()
                || mEntries.get(to).isHost != mEntries.get(position).isHost) {
            return false;
        }
        mEntries.add(to, mEntries.remove(position));
        write();
        return true;
    }

    /**
     * Moves a carousel tab to the end of the pool, or a pool tab to the end of the carousel. Only
     * a removable tab leaves the carousel.
     */
    boolean toggle(int position) {
        Entry entry = mEntries.get(position);
        int hosts = 0;
        for (Entry e : mEntries) {
            hosts += e.isHost ? 1 : 0;
        }
        if (entry.isHost && !entry.removable) {
            return false;
        }
        mEntries.remove(position);
        entry.isHost = !entry.isHost;
        mEntries.add(entry.isHost ? hosts : mEntries.size(), entry);
        write();
        return true;
    }

    /** Writes the place and order of each row that changed. */
    private void write() {
        int[] orders = new int[2];
        for (Entry entry : mEntries) {
            int order = ++orders[entry.isHost ? 0 : 1];
            if (order != entry.order || entry.isHost != entry.wasHost) {
                ContentValues values = new ContentValues();
                values.put(CarouselLocalProvider.TASK_ORDER, order);
                values.put(CarouselLocalProvider.IS_HOST, entry.isHost ? 1 : 0);
                int token = entry.isHost == entry.wasHost ? CarouselFragment.TOKEN_REORD_GALLERY
                        : entry.isHost ? CarouselFragment.TOKEN_UPDATE_GALLERY : CarouselFragment.TOKEN_UPDATE_BIN;
                mModel.startUpdate(token, entry.taskTag, values, null, null);
                entry.order = order;
                entry.wasHost = entry.isHost;
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        Entry entry = mEntries.get(position);
        LinearLayout row = new LinearLayout(mContext);
        row.setPadding(CarouselUtil.Dimen.dp(mContext, 16), 0, 0, 0);
        TextView label = new TextView(mContext);
        label.setText(entry.label);
        label.setTextSize(mAutomotiveMode ? 22 : 16);
        label.setTextColor(CarouselUtil.Skin.getTextColor(entry.isHost));
        row.addView(label, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        row.addView(button("\u25B2", new View.OnClickListener() {
            public void onClick(View v) {
                move(position, -1);
            }
        }));
        row.addView(button("\u25BC", new View.OnClickListener() {
            public void onClick(View v) {
                move(position, 1);
            }
        }));
        row.addView(button(entry.isHost ? "\u2212" : "+", new View.OnClickListener() {
            public void onClick(View v) {
                toggle(position);
            }
        }));
        return row;
    }

    private Button button(String text, View.OnClickListener listener) {
        Button button = new Button(mContext);
        button.setText(text);
        button.setOnClickListener(listener);
        return button;
    }
}
