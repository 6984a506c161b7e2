package com.htc.widget;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

/**
 * Watches a list's touches for a pull down: a touch that moves down by more than the refresh
 * distance and is released calls {@link #onRefresh()}.
 */
public class RefreshGestureDetector {
    private final int mRefreshDistance;
    private float mDownY;
    private boolean mTracking;

    public RefreshGestureDetector(Context context) {
        mRefreshDistance = ViewConfiguration.get(context).getScaledTouchSlop() * 4;
    }

    /** Returns true when the event ends a pull that asks for a refresh. */
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            mDownY = ev.getY();
            mTracking = true;
            break;
        case MotionEvent.ACTION_UP:
            if (mTracking && ev.getY() - mDownY > mRefreshDistance) {
                mTracking = false;
                onRefresh();
                return true;
            }
            mTracking = false;
            break;
        case MotionEvent.ACTION_CANCEL:
            mTracking = false;
            break;
        default:
            break;
        }
        return false;
    }

    /** Called when a pull down is released past the refresh distance. */
    protected void onRefresh() {
    }
}
