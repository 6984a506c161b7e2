package com.htc.widget;

import android.view.MotionEvent;

/** The caller's detector, handed to CellPager, that gets the first page's touches. */
public class RefreshGestureDetector {
    public boolean onTouchEvent(MotionEvent ev) {
        return false;
    }
}
