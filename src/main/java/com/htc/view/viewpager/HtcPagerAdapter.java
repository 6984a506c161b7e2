package com.htc.view.viewpager;

import android.view.View;
import android.view.ViewGroup;

/** Supplies the pages of an HtcViewPager. */
public abstract class HtcPagerAdapter {
    public static final int POSITION_NONE = -2;

    private HtcViewPager mPager;

    public abstract int getCount();

    public abstract boolean isViewFromObject(View view, Object object);

    /** Creates the page for the position, adds its view to the container and returns its key. */
    public abstract Object instantiateItem(ViewGroup container, int position);

    /** Removes the page's view from the container. */
    public abstract void destroyItem(ViewGroup container, int position, Object object);

    /** POSITION_NONE when the page is gone. */
    public abstract int getItemPosition(Object object);

    public void notifyDataSetChanged() {
        if (mPager != null) {
            mPager.dataSetChanged();
        }
    }

    void setPager(HtcViewPager pager) {
        mPager = pager;
    }
}
