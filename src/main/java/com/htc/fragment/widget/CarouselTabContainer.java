package com.htc.fragment.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Holds a tab's fragment view. Until the fragment shows, and while the tab is not current, a fake
 * view with the tab's label stands in for it.
 */
public class CarouselTabContainer extends FrameLayout {
    private TextView mFakeView;

    public CarouselTabContainer(Context context) {
        super(context);
    }

    /** Adds the stand-in view showing the label, on top of the content. */
    void addFakeView(String label) {
        mFakeView = new TextView(getContext());
        mFakeView.setText(label);
        mFakeView.setGravity(Gravity.CENTER);
        mFakeView.setTextColor(CarouselUtil.Skin.getTextColor(false));
        addView(mFakeView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    boolean hasFakeView() {
        return mFakeView != null;
    }

    void setTabBackground(Drawable background) {
        setBackground(background);
    }

    /** Shows the fake view and hides the fragment's view. */
    void switchToFakeView() {
        show(true);
    }

    /** Shows the fragment's view; the fake view stays only while there is none. */
    void switchToContentView() {
        show(getChildCount() <= (mFakeView == null ? 0 : 1));
    }

    private void show(boolean fake) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            boolean isFake = child == mFakeView;
            child.setVisibility(isFake == fake ? View.VISIBLE : View.GONE);
        }
    }
}
