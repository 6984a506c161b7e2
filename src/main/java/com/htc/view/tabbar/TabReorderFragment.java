package com.htc.view.tabbar;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * A panel listing the tabs to reorder; the adapter's rows carry the controls that reorder them.
 * It covers what lies below it.
 */
public class TabReorderFragment extends Fragment {
    private ListAdapter mAdapter;
    private ListView mList;

    public void setAdapter(ListAdapter adapter) {
        mAdapter = adapter;
        if (mList != null) {
            mList.setAdapter(adapter);
        }
    }

    public ListAdapter getAdapter() {
        return mAdapter;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mList = new ListView(inflater.getContext());
        mList.setBackgroundColor(0xFF101010);
        // Touches on the panel stay on it.
        mList.setClickable(true);
        mList.setAdapter(mAdapter);
        return mList;
    }

    @Override
    public void onDestroyView() {
        mList = null;
        super.onDestroyView();
    }
}
