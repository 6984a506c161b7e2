/*
 * Reads a pointer's X or Y by pointer index straight from the MotionEvent; HtcViewPager reads
 * pointer 0 through it.
 */
package com.htc.view.viewpager.view;

import android.view.MotionEvent;

/** Pointer-indexed reads of a MotionEvent. */
public class MotionEventCompat {
    public static float getX(MotionEvent event, int pointerIndex) {
        return event.getX(pointerIndex);
    }

    public static float getY(MotionEvent event, int pointerIndex) {
        return event.getY(pointerIndex);
    }
}
