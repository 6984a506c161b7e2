package com.gardaro.six;

import android.app.Fragment;

/** A tab's fragment, named by a tab intent's action as "com.gardaro.six/.TabFragment". */
public class TabFragment extends Fragment {
}
