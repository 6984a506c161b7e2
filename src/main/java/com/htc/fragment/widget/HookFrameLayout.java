package com.htc.fragment.widget;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

/**
 * A hidden layout of the host where tab containers wait while the content gallery does not show
 * them, so each stays in the window and its fragment finds it by id.
 */
class HookFrameLayout extends FrameLayout {

    HookFrameLayout(Context context) {
        super(context);
    }

    /** Parks the container of the tab with this tag. */
    void addTab(String tag, View view) {
        CarouselUtil.Log.dd("hook", "park " + tag);
        addView(view);
    }
}
