package com.htc.fragment.widget;

import com.htc.view.tabbar.TabReorderFragment;

/**
 * The carousel's edit panel: its list, of the carousel's tabs then the pool's, is loaded when it
 * starts.
 */
public class CarouselReorderFragment extends TabReorderFragment {
    @Override
    public void onStart() {
        super.onStart();
        if (getAdapter() instanceof CarouselReorderAdapter) {
            ((CarouselReorderAdapter) getAdapter()).startQuery();
        }
    }
}
