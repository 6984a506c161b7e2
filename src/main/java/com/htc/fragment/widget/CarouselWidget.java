package com.htc.fragment.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.htc.util.res.HtcResUtil;

/**
 * The carousel's tab strip: one tab for each row of the content adapter, showing its icon and
 * title and, when visible, its count text. The current tab is marked, with its selected icon;
 * tapping a tab selects it. While paused, changes wait for {@link #doResume()}.
 */
public class CarouselWidget extends LinearLayout {
    private CarouselContentAdapter mAdapter;
    private int mCurrentTab = -1;
    private boolean mPaused;
    private boolean mDirty;

    private final DataSetObserver mObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            refresh();
        }

        @Override
        public void onInvalidated() {
            refresh();
        }
    };

    public CarouselWidget(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
    }

    void setAdapter(CarouselContentAdapter adapter) {
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mObserver);
        }
        mAdapter = adapter;
        mAdapter.registerDataSetObserver(mObserver);
        refresh();
    }

    public CarouselContentAdapter getAdapter() {
        return mAdapter;
    }

    /** The tab view at the index: its title, icon at its start, is child 0, its count text child 1. */
    LinearLayout getTabAt(int index) {
        return (LinearLayout) getChildAt(index);
    }

    /** Marks the tab at the index as the current one. */
    void setCurrentTab(int index) {
        mCurrentTab = index;
        for (int i = 0; i < getChildCount(); i++) {
            LinearLayout tab = getTabAt(i);
            tab.setSelected(i == index);
            tab.setBackground(i == index ? new ColorDrawable(CarouselUtil.Skin.COLOR_SELECTED) : null);
            ((TextView) tab.getChildAt(0)).setTextColor(CarouselUtil.Skin.getTextColor(i == index));
        }
    }

    void doPause() {
        mPaused = true;
    }

    void doResume() {
        mPaused = false;
        if (mDirty) {
            refresh();
        }
    }

    private void refresh() {
        if (mPaused) {
            mDirty = true;
            return;
        }
        mDirty = false;
        removeAllViews();
        boolean allCaps = HtcResUtil.isInAllCapsLocale(getContext());
        float textSize = mAdapter.mAutomotiveMode ? 20 : 14;
        for (int i = 0; i < mAdapter.getCount(); i++) {
            LinearLayout tab = new LinearLayout(getContext());
            tab.setGravity(Gravity.CENTER);
            String label = String.valueOf(mAdapter.getTabLabel(i));
            TextView title = text(allCaps ? label.toUpperCase() : label, textSize);
            title.setCompoundDrawablesWithIntrinsicBounds(mAdapter.getTabIcon(i), null, null, null);
            tab.addView(title);
            String count = mAdapter.getCountText(i);
            TextView countView = text(count, textSize * 0.8f);
            countView.setPadding(CarouselUtil.Dimen.dp(getContext(), 4), 0, 0, 0);
            countView.setVisibility(count == null ? View.GONE : View.VISIBLE);
            tab.addView(countView);
            final int index = i;
            tab.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    ((CarouselHost) getParent()).setCurrentTabByIndex(index);
                }
            });
            addView(tab, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        }
        setCurrentTab(mCurrentTab);
    }

    private TextView text(String text, float size) {
        TextView view = new TextView(getContext());
        view.setText(text);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
        view.setSingleLine();
        return view;
    }
}
