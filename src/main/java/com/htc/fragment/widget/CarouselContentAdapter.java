package com.htc.fragment.widget;

import android.content.Context;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.htc.fragment.content.CarouselLocalProvider;
import com.htc.fragment.content.NotifyingAsyncQueryHandler;

/**
 * The carousel's tabs, one per row of the content cursor, shared by the content gallery and the
 * tab widget. A position's view is the container of that tab.
 */
public class CarouselContentAdapter extends BaseAdapter {
    private final Context mContext;
    private final NotifyingAsyncQueryHandler mHandler;
    private final CarouselHost mHost;
    final boolean mAutomotiveMode;
    /** Resources that resolve the tasks' resource names instead of their packages'. */
    Resources eresources;
    private Cursor mCursor;

    CarouselContentAdapter(Context context, NotifyingAsyncQueryHandler handler, CarouselHost host,
            CarouselModel model, boolean automotiveMode) {
        mContext = context;
        mHandler = handler;
        mHost = host;
        mAutomotiveMode = automotiveMode;
    }

    public NotifyingAsyncQueryHandler getHandler() {
        return mHandler;
    }

    public Cursor getCursor() {
        return mCursor;
    }

    /** Replaces the cursor, closing the old one. */
    public void changeCursor(Cursor cursor) {
        if (cursor == mCursor) {
            return;
        }
        Cursor old = mCursor;
        mCursor = cursor;
        if (old != null) {
            old.close();
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mCursor == null ? 0 : mCursor.getCount();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CarouselHost.TabSpec spec = mHost.getTabSpec(position);
        return spec == null ? new View(mContext) : spec.getCacheView();
    }

    /** The title of the tab at the position: its alternative name, else its task name. */
    CharSequence getTabLabel(int position) {
        mCursor.moveToPosition(position);
        return resolveLabel(mContext, eresources, mCursor);
    }

    /** The count text of the tab at the position, or null while it is hidden. */
    String getCountText(int position) {
        mCursor.moveToPosition(position);
        if (mCursor.getInt(mCursor.getColumnIndexOrThrow(CarouselLocalProvider.COUNT_TEXT_VISIBLE)) == 0) {
            return null;
        }
        return mCursor.getString(mCursor.getColumnIndexOrThrow(CarouselLocalProvider.COUNT_TEXT));
    }

    /**
     * The icon of the tab at the position: its rest icon, or its selected icon while the tab is
     * selected, with its overlay icon over it. The names are resolved as the title's.
     */
    Drawable getTabIcon(int position) {
        mCursor.moveToPosition(position);
        Resources res = resources(mContext, eresources, mCursor);
        StateListDrawable icon = new StateListDrawable();
        icon.addState(new int[] {android.R.attr.state_selected},
                drawable(res, CarouselLocalProvider.SELECTED_ICON));
        icon.addState(new int[0], drawable(res, CarouselLocalProvider.ICON));
        Drawable overlay = drawable(res, CarouselLocalProvider.OVERLAY);
        return overlay == null ? icon : new LayerDrawable(new Drawable[] {icon, overlay});
    }

    /** The drawable named in the column of the cursor's row, or null when unknown. */
    @SuppressWarnings("deprecation")
    private Drawable drawable(Resources res, String column) {
        String name = mCursor.getString(mCursor.getColumnIndexOrThrow(column));
        int id = res == null || name == null ? 0 : res.getIdentifier(name, null, null);
        return id == 0 ? null : res.getDrawable(id);
    }

    /**
     * The title of the task row the cursor is on. The task name is a resource name, resolved in
     * eresources when set, else in the task's package; an unknown name is shown as it is.
     */
    static CharSequence resolveLabel(Context context, Resources eresources, Cursor row) {
        String alternative = row.getString(row.getColumnIndexOrThrow(CarouselLocalProvider.ALTERNATIVE_NAME));
        if (alternative != null && alternative.length() > 0) {
            return alternative;
        }
        String name = row.getString(row.getColumnIndexOrThrow(CarouselLocalProvider.TASK_NAME));
        Resources res = resources(context, eresources, row);
        int id = res == null || name == null ? 0 : res.getIdentifier(name, null, null);
        return id == 0 ? name : res.getText(id);
    }

    /** The resources of the row's names: eresources when set, else its package's; null if unknown. */
    private static Resources resources(Context context, Resources eresources, Cursor row) {
        if (eresources != null) {
            return eresources;
        }
        String pkg = row.getString(row.getColumnIndexOrThrow(CarouselLocalProvider.RES_PACKAGE));
        try {
            return pkg == null || pkg.equals(context.getPackageName()) ? context.getResources()
                    : context.getPackageManager().getResourcesForApplication(pkg);
        } catch (NameNotFoundException e) {
            return null;
        }
    }
}
