package com.htc.view.util;

import android.view.animation.Interpolator;

/**
 * A cubic bezier curve from (0, 0) to (1, 1) through the control points (x1, y1) and (x2, y2):
 * the input is read as x and the output is the curve's y there.
 */
public class BezierSplineInterpolator implements Interpolator {
    private final float mX1;
    private final float mY1;
    private final float mX2;
    private final float mY2;

    public BezierSplineInterpolator(float x1, float y1, float x2, float y2) {
        mX1 = x1;
        mY1 = y1;
        mX2 = x2;
        mY2 = y2;
    }

    private static float bezier(float t, float p1, float p2) {
        final float u = 1 - t;
        return 3 * u * u * t * p1 + 3 * u * t * t * p2 + t * t * t;
    }

    @Override
    public float getInterpolation(float input) {
        if (input <= 0) {
            return 0;
        }
        if (input >= 1) {
            return 1;
        }
        // x(t) rises monotonically for control points within [0, 1]: bisect for the t of input.
        float lo = 0;
        float hi = 1;
        float t = input;
        for (int i = 0; i < 24; i++) {
            t = (lo + hi) / 2;
            if (bezier(t, mX1, mX2) < input) {
                lo = t;
            } else {
                hi = t;
            }
        }
        return bezier(t, mY1, mY2);
    }
}
