package com.htc.fragment.widget;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.htc.view.tabbar.TabReorderFragment;

/**
 * The carousel's edit panel: its list, of the carousel's tabs then the pool's, is loaded when it
 * starts. Restored with its activity, it takes the list of the carousel it covers.
 */
public class CarouselReorderFragment extends TabReorderFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (getAdapter() == null && container instanceof CarouselHost) {
            setAdapter(((CarouselHost) container).getCarousel().getReorderAdapter());
        }
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (getAdapter() instanceof CarouselReorderAdapter) {
            ((CarouselReorderAdapter) getAdapter()).startQuery();
        }
    }
}
