package com.htc.fragment.widget;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.IContentProvider;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemProperties;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.htc.fragment.app.LocalFragmentManager;
import com.htc.fragment.content.CarouselLocalProvider;
import com.htc.fragment.content.NotifyingAsyncQueryHandler;
import com.htc.view.tabbar.TabReorderFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A fragment to display a carousel widget.
 * <ul>
 * <li>Call {@link #beginTransaction()} & {@link #endTransaction()} around changes to the carousel tasks.</li>
 * <li>Call {@link #setGId(String)} to specify a separate group in the database to load/save the tasks.</li>
 * <li>Call {@link #setAlternativeTabName(String, CharSequence)} to set a customized tab title.</li>
 * <li>Call {@link #setCountText(String, CharSequence)}/{@link #setCountVisible(String, boolean)} to set the count text/visibility on a specific tab.</li>
 * <li>Call {@link #setDefaultTab(String)}/{@link #setDefaultTab(int)} to set the default selected tab tag/index.</li>
 * <li>Call {@link #edit()}/{@link #exitEdit()} to enter/exit the edit mode.</li>
 * <li>Call {@link #dispatchRestart()} when the hosting activity restarts.</li>
 * </ul>
 */
public class CarouselFragment extends Fragment {
    private LocalFragmentManager mLocalFragmentManager = new LocalFragmentManager(this);

    /** The callback interface used to indicate the user has selected a new tab. */
    private CarouselHost.OnTabChangeListener mHostOnTabChangeListener = null;

    /** Feature: no special features; requesting it resets the requested features. */
    public static final int FEATURE_NORMAL = 0;

    /** Feature: automotive mode. */
    public static final int FEATURE_AUTOMOTIVE_MODE = 1;

    /** Feature: overlap layout. */
    public static final int FEATURE_OVERLAP = 4;

    /** Feature: no reorder editor; the carousel runs in memory mode. */
    public static final int FEATURE_NO_EDITOR = 1 << 3;

    /** Feature: enable overScroll bounce effect */
    public static final int FEATURE_OVERSCROLL_ENABLE = 1 << 4;

    /** Feature: disable overScroll bounce effect */
    public static final int FEATURE_OVERSCROLL_DISABLE = 1 << 5;


    @Deprecated
    public static final int FEATURE_NO_TITLE = 2;

    @Deprecated
    public static final int FEATURE_CUSTOM_TITLE = 4;

    private static int tabViewId = 0x40000000;
    private static CarouselContentResolver mResolver;

    public static final boolean disableLandscape = false;
    final static boolean LOCAL_LOGV = true;

    static final int INSERT_WIDGET_TASK = 1100;
    static final int INSERT_POOL_TASK = 1101;
    static final int CHECK_TASK_EXISTENCE = 902;
    static final int DELETE_ONE_TAB = 1200;

    static final int TOKEN_GALLERY = 901;
    static final int TOKEN_BIN = 900;
    static final int TOKEN_REORD_GALLERY = 1000;
    static final int TOKEN_UPDATE_BIN = 1001;
    static final int TOKEN_UPDATE_GALLERY = 1002;

    static final int MODE_ACTIVITY = 1001;
    static final int MODE_EDITOR = 1002;

    public static final String KEY_TAB_BACKGROUND = "TABBG";
    Resources eresources = null;

    private String mBundleKeyPrefix;
    private CarouselHost mTabHost;

    private boolean mRestoring = true;
    private boolean mMemoryMode = false;

    private boolean mPausing;

    boolean mIsDestroy = false;

    private String mGID = "0";
    private Uri mTaskUri;
    private String mAuthority;
    private boolean mIsProviderAp;

    private int mStateMode = MODE_ACTIVITY;
    private Map<String, Runnable> deferredActions;

    private List<Runnable> mQueuedActions;

    private String mDefaultTab = null;
    private int mDefaultTabIndex = -1;

    private int mFeatures = 0;

    CarouselContentAdapter mContentAdapter = null;
    public CarouselReorderAdapter mTabListAdapter = null;

    private Runnable deferredSetting;

    private int mTransactionCounter = 0;
    private boolean mIsStartQueryCalled;
    private NotifyingAsyncQueryHandler mHandler;
    private EditModeListener editModeListener = null;
    private Map<String, Integer> tabContentViewIds = null;

    private final CarouselModel mModel;

    public static final int NO_UPDATE_REQUIRED = 1008;
    public static final int UPDATE_COUNT_TEXT = 1003;
    public static final int UPDATE_COUNT_TEXT_VISIBLE = 1004;
    static final int UPDATE_TASK_INFO_POOL = 1005;
    static final int UPDATE_TASK_INFO_WIDGET = 1006;
    public static final int UPDATE_TASK_NAME = 1007;

    /**
     * Construct a CarouselFragment whose tasks are stored under the given content provider authority.
     */
    public CarouselFragment(String authority) {
        this.mModel = new CarouselModel(this);
        this.mTabListAdapter = null;
        this.deferredActions = new HashMap<String, Runnable>();
        // Each subclass gets its own prefix, e.g. "CarouselFragment.currentTab".
        this.mBundleKeyPrefix = getClass().getSimpleName() + ".";
        this.tabContentViewIds = new HashMap<String, Integer>();
        this.mTaskUri = Uri.parse("content://" + authority + "/tasks");
        this.mGID = "0";
        this.mMemoryMode = false;
        this.mIsStartQueryCalled = false;
        this.mTransactionCounter = 0;
        this.mAuthority = authority;
    }

    private static class CarouselContentResolver extends ContentResolver {
        private Map<String, IContentProvider> providers;

        public CarouselContentResolver(Context context) {
            super(context);
            this.providers = new HashMap<String, IContentProvider>();
        }

        public void save() {
            Iterator<String> iterator = providers.keySet().iterator();
            String authority;
            IContentProvider provider;
            while (iterator.hasNext()) {
                authority = iterator.next();
                provider = providers.get(authority);
                if (provider instanceof CarouselLocalProvider) {
                    ((CarouselLocalProvider) provider).save();
                }
            }
        }

        @Override
        protected IContentProvider acquireProvider(Context context, String authority) {
            if (!providers.containsKey(authority)) {
                providers.put(authority, CarouselLocalProvider.forAuthority(context, authority));
            }
            return providers.get(authority);
        }

        @Override
        protected IContentProvider acquireUnstableProvider(Context context, String authority) {
            return acquireProvider(context, authority);
        }

        @Override
        public boolean releaseProvider(IContentProvider provider) {
            return true;
        }

        @Override
        public boolean releaseUnstableProvider(IContentProvider provider) {
            return true;
        }

        @Override
        public void unstableProviderDied(IContentProvider provider) {
        }
    }


    public static interface EditModeListener {

        /**
         * Invoked when entering edit mode
         */
        void onEnter();

        /**
         * Invoked when exiting edit mode
         */
        void onExit();
    }



    @Override
    public void onCreate(Bundle savedInstanceState) {
        mIsDestroy = false;
        CarouselUtil.Log.v("CarouselFragment onCreate");
        super.onCreate(savedInstanceState);

        mTaskUri = mTaskUri.buildUpon().appendQueryParameter("gId", "" + mGID).build();
        mModel.setUri(mTaskUri);

        mIsProviderAp = mModel.isProviderAP(getActivity());
        if (savedInstanceState != null) {
            mRestoring = true;
        }
        // This is paired with the endTransaction in onStart, which starts processing the model's
        // operations and the first query.
        beginTransaction();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final Context context = inflater.getContext();

        // The host and both adapters are built once and survive onDestroyView. Features must
        // therefore be requested before the first onCreateView to affect the layout.
        if (mTabHost == null) {
            mTabHost = new CarouselHost(context);
            mTabHost.initHostLayout(mFeatures);

            boolean isAutomotiveMode = (mFeatures & FEATURE_AUTOMOTIVE_MODE) != 0;

            mHandler = mModel.getHandler(context);
            mContentAdapter = new CarouselContentAdapter(context, mHandler, mTabHost, mModel, isAutomotiveMode);
            mTabListAdapter = new CarouselReorderAdapter(context, mHandler, mModel, mTaskUri, this, isAutomotiveMode);
            if (eresources != null) {
                mTabHost.eresources = eresources;
                mContentAdapter.eresources = eresources;
                mTabListAdapter.eresources = eresources;
            }

            mTabHost.setup(this, mLocalFragmentManager, mContentAdapter, mTabListAdapter);

            mTabHost.setIsProviderAp(mIsProviderAp);
            // Without the provider the editor is turned off. This must come before the feature
            // check below so that memory mode follows, and memory mode stays on until onDestroy.
            if (!mIsProviderAp) {
                requestCarouselFeature(FEATURE_NO_EDITOR);
            }
            if ((mFeatures & FEATURE_NO_EDITOR) != 0) {
                setMemoryMode(true);
                mHandler.setNoEditorMode(true);
            } else {
                mHandler.setNoEditorMode(false);
            }

            if (mHostOnTabChangeListener != null) {
                mTabHost.setOnTabChangedListener(mHostOnTabChangeListener);
            }

            // Tab background is enabled unless the arguments turn it off.
            if (getArguments() != null && !getArguments().getBoolean(KEY_TAB_BACKGROUND, true)) {
                mTabHost.setTabBackgroundEnabled(false);
            }
        }

        CarouselUtil.Log.d(Thread.currentThread().getName() + ": " + getClass().getName() + " dispatchCreateView()");

        // The restored tag is only remembered here; initCurrentTab applies it in onStart.
        final String currentTab = savedInstanceState == null ? null : savedInstanceState.getString(mBundleKeyPrefix + "currentTab");
        if (currentTab != null) {
            mTabHost.setBackupCurrentTag(currentTab);
            mLocalFragmentManager.setCurrentId(currentTab);
        }

        String globalId;
        // A non-empty saved id wins. Otherwise the id is built from the tag, or the hash code in
        // base 36, plus the class name and group. For example, tag "main" gives
        // "main.CarouselFragment.0", and a null tag with hash 1295 gives "zz.CarouselFragment.0".
        if (savedInstanceState == null || (globalId = savedInstanceState.getString(mBundleKeyPrefix + "globalId", "")).length() == 0) {
            String tag = getTag();
            String id = tag != null ? "" + tag : Integer.toString(hashCode(), 36);
            globalId = id + "." + getClass().getSimpleName() + "." + getGId();
        }
        mLocalFragmentManager.setGlobalId(globalId);
        mLocalFragmentManager.dispatchCreateView(savedInstanceState);

        return mTabHost;
    }

    @Override
    public void onDestroy() {
        CarouselUtil.Log.v("CarouselFragment onDestroy");
        // This is skipped without an activity or window. The flag is true when the activity is
        // finishing or its window is destroyed.
        if (getActivity() != null && getActivity().getWindow() != null) {
            CarouselUtil.Log.d(Thread.currentThread().getName() + ": " + getClass().getName() + " dispatchDestroy(" + (getActivity().isFinishing() || getActivity().getWindow()
                    .isDestroyed()) + ")");
            mLocalFragmentManager.dispatchDestroy(getActivity().isFinishing() || getActivity().getWindow().isDestroyed());
        }
        super.onDestroy();
        // These are reset so a reused instance starts restoring again and outside memory mode.
        this.mRestoring = true;
        this.mMemoryMode = false;

        this.mIsDestroy = true;
    }

    @Override
    public void onDestroyView() {
        CarouselUtil.Log.d(Thread.currentThread().getName() + ": " + getClass().getName() + " dispatchDestroyView()");
        mLocalFragmentManager.dispatchDestroyView();

        super.onDestroyView();

        // With the cursors released, the next onResume sees a null cursor and queries again.
        mModel.cleanTasks();
        if (mContentAdapter != null) {
            mContentAdapter.changeCursor(null);
        }

        if (mTabListAdapter != null) {
            mTabListAdapter.changeCursor(null);
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        CarouselUtil.Log.d(Thread.currentThread().getName() + ": " + getClass().getName() + " dispatchHiddenChanged(" + hidden + ")");
        mLocalFragmentManager.dispatchHiddenChanged(hidden);
    }

    @Override
    public void onPause() {
        CarouselUtil.Log.v("CarouselFragment onPause");
        // This needs the host built by onCreateView.
        mTabHost.mTabContent.doPause();
        mTabHost.mTabWidget.doPause();
        try {
            // The flag is true only while onPause runs, and the finally block resets it even if a
            // step throws.
            mPausing = true;
            CarouselUtil.disableGc(false);
            if (getActivity() != null && getActivity().getWindow() != null) {
                CarouselUtil.Log.d(Thread.currentThread().getName() + ": " + getClass().getName() + " dispatchPause()");
                mLocalFragmentManager.dispatchPause(getActivity().isFinishing() || getActivity().getWindow().isDestroyed());
            }
            super.onPause();

            // Dropping the pending gallery query and the flag lets onResume or endTransaction
            // query again if the cursor is still null.
            if (!isMemoryMode() && mContentAdapter != null) {
                mIsStartQueryCalled = false;
                mContentAdapter.getHandler().cancelOperation(TOKEN_GALLERY);
            }
            // The resolver is static, so this saves the local provider data of every carousel
            // sharing it.
            if (mResolver != null) {
                mResolver.save();
            }
        } finally {
            mPausing = false;
        }
    }

    @Override
    public void onResume() {
        CarouselUtil.Log.v("CarouselFragment onResume " + mRestoring);
        super.onResume();

        // This queries only when no cursor is loaded.
        if (mContentAdapter != null && mContentAdapter.getCursor() == null) {
            startQuery();
        }
        CarouselUtil.Log.d(Thread.currentThread().getName() + ": " + getClass().getName() + " dispatchResume()");
        mLocalFragmentManager.dispatchResume();
        mTabHost.requestLayoutIfRequired();
        mTabHost.mTabWidget.doResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        String currentTag = null;
        if(mTabHost != null) {
            currentTag = mTabHost.getCurrentTabTag();
        }
        // The tab is saved only when one is selected, but the global id is always saved.
        if (currentTag != null) {
            outState.putString(mBundleKeyPrefix + "currentTab", currentTag);
        }

        outState.putString(mBundleKeyPrefix + "globalId", mLocalFragmentManager.getGlobalId());
        mLocalFragmentManager.dispatchSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
        initCurrentTab();
        endTransaction();

        CarouselUtil.Log.d(Thread.currentThread().getName() + ": " + getClass().getName() + " dispatchStart()");
        mLocalFragmentManager.dispatchStart();
    }

    public void dispatchRestart() {
        CarouselUtil.Log.d(Thread.currentThread().getName() + ": " + getClass().getName() + " dispatchRestart()");
        mLocalFragmentManager.dispatchRestart();
    }

    void initCurrentTab() {
        if (this.mTabHost != null) {
            String backUpCurrentTag = this.mTabHost.getBackUpCurrentTag();
            // A restored tag wins. Defaults apply only when no tab is selected, with the tag
            // taking precedence over the index.
            if (backUpCurrentTag != null) {
                this.mTabHost.setCurrentTabByTag(backUpCurrentTag);
            }

            if (this.mTabHost.getCurrentTab() < 0) {
                if (this.mDefaultTab != null) {
                    this.mTabHost.setCurrentTabByTag(this.mDefaultTab);
                } else if (this.mDefaultTabIndex >= 0) {
                    this.mTabHost.setCurrentTabUtil(this.mDefaultTabIndex);
                }
            }
        }
    }

    private int createTabContentViewId() {
        Activity activity = getActivity();
        // The counter is static, so ids are shared by every carousel in the process and never
        // reused. Each call pre-increments and skips any id the activity already has, so the first
        // id handed out is 0x40000001 or higher. This needs an attached activity.
        while (activity.findViewById(++tabViewId) != null) {
            // skip ids already used in the activity
        }
        return tabViewId;
    }

    private void enqueueSettingActionIfRequired() {
        // Only one flush runnable is queued at a time; later deferred settings just add to the map
        // it drains.
        if (deferredSetting == null) {
            deferredSetting = new Runnable() {
                public void run() {
                    // This is cleared before the actions run, so a setting made while they run
                    // queues a new flush instead of being lost.
                    deferredSetting = null;
                    // The actions are copied and the map is cleared before running them, so an
                    // action that defers another setting does not disturb this loop.
                    Runnable[] actions = new Runnable[deferredActions.size()];
                    deferredActions.values().toArray(actions);
                    deferredActions.clear();
                    for (Runnable action : actions) {
                        action.run();
                    }
                }
            };
            enqueueAction(deferredSetting);
        }
    }

    /**
     * Queues an action to be posted to the view by {@link #executeQueuedActions()}.
     */
    void enqueueAction(Runnable action) {
        if (mQueuedActions == null) {
            mQueuedActions = new ArrayList<Runnable>();
        }
        mQueuedActions.add(action);
    }

    /**
     * Posts the queued actions to the view, if the fragment is added and has a view.
     */
    void executeQueuedActions() {
        View view = getView();
        // When the fragment is detached, not added or being removed, the queue is kept as it is
        // for a later call.
        if (mQueuedActions == null || isDetached() || !isAdded() || isRemoving()) {
            return;
        }
        Runnable[] actions = new Runnable[mQueuedActions.size()];
        mQueuedActions.toArray(actions);
        mQueuedActions.clear();
        // With no view, the queue has already been emptied and its actions are not run.
        if (view != null) {
            for (Runnable action : actions) {
                view.post(action);
            }
        }
    }

    /**
     * Sets the group identifier for this carousel.
     *
     * @param tag group identifier
     * @see #setGId(String)
     */
    public void setGId(int tag) {
        setGId(Integer.toString(tag));
    }

    /**
     * Sets the group identifier used to keep the tasks of this carousel separate. Must be invoked before onCreate().
     *
     * @param tag    group identifier
     */
    public void setGId(String tag) {
        // onCreate appends the gId parameter to the task URI, so its presence means onCreate has
        // already run. By then the group is fixed in the URI the model uses.
        if (mTaskUri.getQueryParameter("gId") != null) {
            throw new RuntimeException("Please invoke setGID() before onCreate(). Invoking in constructor is recommended.");
        }
        mGID = tag;
        // This is provisional; onCreateView replaces the global id with one that also carries the
        // tag or hash.
        mLocalFragmentManager.setGlobalId(getClass().getSimpleName() + "." + getGId());
    }

    /**
     * Returns the group identifier.
     * @see #setGId(String)
     */
    String getGId() {
        return mGID;
    }

    /**
     * Gets the {@link CarouselReorderAdapter} used by the reorder editor.
     */
    public CarouselReorderAdapter getReorderAdapter() {
        return mTabListAdapter;
    }

    /**
     * Returns the {@link com.htc.fragment.widget.CarouselContentAdapter}.
     */
    public CarouselContentAdapter getContentAdapter() {
        return mContentAdapter;
    }



    /**
     * Returns the system content resolver for the friendstream package unless the local provider is forced,
     * otherwise a shared local content resolver.
     */
    ContentResolver getContentResolver(Context context) {
        // The system resolver is used only for that package and only when the property does not
        // force the local provider. In that case the local preference files are deleted.
        boolean useGlobalProvider = "com.htc.friendstream".equals(context.getApplicationContext().getPackageName()) && !SystemProperties.getBoolean("carousel.local.provider", false);
        if (useGlobalProvider) {
            context.getSharedPrefsFile("carousel.tasks").delete();
            context.getSharedPrefsFile("carousel.tips").delete();
            return context.getContentResolver();
        } else {
            // One local resolver, built on the application context, is shared by all instances.
            if (mResolver == null) {
                mResolver = new CarouselContentResolver(context.getApplicationContext());
            }
            return mResolver;
        }
    }

    /**
     * Requests a carousel feature. {@link #FEATURE_NORMAL} resets the features,
     * {@link #FEATURE_OVERSCROLL_ENABLE}/{@link #FEATURE_OVERSCROLL_DISABLE} apply to the existing tab content,
     * any other value is added to the requested features.
     *
     * @param feature the feature to request
     * @return false if an overscroll feature was requested before the tab content exists
     */
    public final boolean requestCarouselFeature(int feature) {
        // FEATURE_NORMAL clears every requested bit. Overscroll requests are not stored: they
        // apply at once to the existing tab content and return false if it does not exist yet. Any
        // other value is OR'ed in, and FEATURE_OVERLAP and FEATURE_CUSTOM_TITLE share the value 4.
        if (feature == FEATURE_NORMAL) {
            mFeatures = FEATURE_NORMAL;
        } else if (feature == FEATURE_OVERSCROLL_ENABLE) {
            if (mTabHost != null && mTabHost.mTabContent != null) {
                mTabHost.mTabContent.ENABLE_OVERSCROLL_BOUNCING = true;
                return true;
            } else
                return false;
        } else if (feature == FEATURE_OVERSCROLL_DISABLE) {
            if (mTabHost != null && mTabHost.mTabContent != null) {
                mTabHost.mTabContent.ENABLE_OVERSCROLL_BOUNCING = false;
                return true;
            } else
                return false;
        } else {
            mFeatures |= feature;
        }

        return true;
    }

    /**
     * Sets the default tab position, starting from 0. Used only when no current tab has been restored.
     *
     * @param defaultTabIndex tab position value start from 0.
     * @see #setDefaultTab(String)
     */
    public void setDefaultTab(int defaultTabIndex) {
        mDefaultTab = null;
        mDefaultTabIndex = defaultTabIndex;
    }

    /**
     * Sets the default tab tag. Used only when no current tab has been restored.
     *
     * @param defaultTab the tag of the default tab.
     * @see #setDefaultTab(int)
     */
    public void setDefaultTab(String defaultTab) {
        mDefaultTab = defaultTab;
        mDefaultTabIndex = -1;
    }

    /**
     * Sets an alternative tab name on carousel tab. Deferred while the tab host is busy.
     *
     * @param tag   tab tag
     * @param title TabTitle to be set on carousel tab.
     */
    void setAlternativeTabName(final String tag, final CharSequence title) {
        if (mTabHost.isBusy()) {
            enqueueSettingActionIfRequired();
            // Deferred settings are keyed by kind and tag, so a later deferred call replaces an
            // earlier one for the same tab only. Attachment is checked again when the action runs.
            deferredActions.put("alternativeTabName " + tag, new Runnable() {
                public void run() {
                    if (!isDetached() && isAdded() && !isRemoving()) {
                        mModel.setAlternativeTabName(getActivity(), tag, title);
                    }
                }
            });
        } else {
            mModel.setAlternativeTabName(getActivity(), tag, title);
        }
    }

    /**
     * Sets a tab count text on carousel tab. Deferred while the tab host is busy.
     *
     * @param tag   tab tag
     * @param text the count text
     * @return -1 if deferred, otherwise the model's result
     * @see #setCountVisible(String, boolean)
     */
    int setCountText(final String tag, final CharSequence text) {
        if (mTabHost.isBusy()) {
            enqueueSettingActionIfRequired();
            deferredActions.put("countText " + tag, new Runnable() {
                public void run() {
                    if (!isDetached() && isAdded() && !isRemoving()) {
                        mModel.setCountText(getActivity(), tag, text);
                    }
                }
            });
            // -1 means the setting was deferred and no model result exists yet.
            return -1;
        } else {
            return mModel.setCountText(getActivity(), tag, text);
        }
    }

    /**
     * Sets the visibility of count on carousel tab. Deferred while the tab host is busy.
     *
     * @param tag   tab tag
     * @param countVisible used to show/hide {@link #setCountText(String, CharSequence)}
     * @return -1 if deferred, otherwise the model's result
     * @see #setCountText(String, CharSequence)
     */
    int setCountVisible(final String tag, final boolean countVisible) {
        if (mTabHost.isBusy()) {
            enqueueSettingActionIfRequired();
            deferredActions.put("countVisibility " + tag, new Runnable() {
                public void run() {
                    if (!isDetached() && isAdded() && !isRemoving()) {
                        mModel.setCountTextVisible(getActivity(), tag, countVisible);
                    }
                }
            });
            return -1;
        }
        return mModel.setCountTextVisible(getActivity(), tag, countVisible);
    }

    void showCarousel() {
        mTabHost.showTabWidget(true);
    }

    void hideCarousel() {
        mTabHost.hideTabWidget(true);
    }

    /**
     * Sets the listener notified when entering and exiting edit mode.
     *
     * @param l the edit mode listener
     */
    public void setEditModeListener(EditModeListener l) {
        this.editModeListener = l;
    }

    /**
     * Invoked after the edit panel has been added on entering edit mode.
     */
    protected void onEditDrawerAboutToOpen() {
    }

    /**
     * Invoked after the edit panel has been removed on exiting edit mode.
     */
    protected void onEditDrawerCompleteClose() {
    }

    protected void enterEditMode() {
        if (shouldEnterEditMode()) {
            TabReorderFragment editPanel = new CarouselReorderFragment();
            editPanel.setAdapter(mTabListAdapter);

            // The back-stack name lets exitEditMode pop the panel, and the tag lets isInEditMode
            // find it. Executing the transaction at once means the panel exists before focus
            // changes and the listeners run.
            getFragmentManager().beginTransaction().add(android.R.id.tabhost, editPanel, "CarouselEditPanel").addToBackStack("CarouselEditMode").commit();
            getFragmentManager().executePendingTransactions();
            mTabHost.mTabContent.dontCheckChildFocus();
            if (editModeListener != null) {
                editModeListener.onEnter();
            }
            onEditDrawerAboutToOpen();
        }
    }

    /**
     * Enters edit mode, showing the tab reorder editor.
     */
    public void edit() {
        enterEditMode();
    }

    protected void exitEditMode() {
        // Nothing happens in memory mode or when no edit entry was on the back stack.
        if (!isMemoryMode() && getFragmentManager().popBackStackImmediate("CarouselEditMode", FragmentManager.POP_BACK_STACK_INCLUSIVE)) {
            if (editModeListener != null) {
                editModeListener.onExit();
            }
            onEditDrawerCompleteClose();
            mTabHost.mTabContent.checkChildFocus();
            View v = mTabHost.mTabContent.getSelectedView();
            if (v != null) {
                v.requestFocus();
            }
        }
    }

    /**
     * Closes the edit mode entered by {@link #edit()}.
     */
    public void exitEdit() {
        exitEditMode();
    }

    /**
     * Get the value which stands for whether it is in the edit mode
     *
     * @return isInEditMode
     */
    protected boolean isInEditMode() {
        Fragment editPanel = getFragmentManager().findFragmentByTag("CarouselEditPanel");
        return editPanel != null && !(editPanel.isDetached());
    }

    /**
     * Whether the carousel may enter edit mode now.
     */
    public boolean shouldEnterEditMode() {
        View view = getView();
        // Entering edit mode needs a resumed fragment with a visible window, outside memory mode,
        // and not already editing.
        return !isMemoryMode() && !isInEditMode() && isResumed() && view != null && View.GONE != view.getWindowVisibility();
    }

    void startQuery() {
        if (!isMemoryMode()) {
            if (mContentAdapter != null && getWidgetAdapterCursor() == null && !mIsStartQueryCalled && !mMemoryMode) {
                // This queries only host tasks, ordered by task_order.
                mContentAdapter.getHandler().startQuery(TOKEN_GALLERY, null, mTaskUri, null, "is_host=1", null, "task_order");
            }
            // The flag is set even when no query was issued, so further calls do nothing until
            // onPause clears it. In memory mode no query is ever made.
            mIsStartQueryCalled = true;
        }

    }

    Cursor getWidgetAdapterCursor() {
        return mContentAdapter == null ? null : mContentAdapter.getCursor();
    }

    void setWidgetAdapterCursor(Cursor cursor) {
        mContentAdapter.changeCursor(cursor);
        if (cursor != null) {
            // With at most one task the widget is hidden, so 1 row hides it and 2 rows show it. A
            // null cursor leaves visibility as it is.
            if (cursor.getCount() <= 1) {
                hideCarousel();
            } else {
                showCarousel();
            }
        }
    }

    void setBinAdapterCursor(Cursor cursor) {
        mTabListAdapter.changeCursor(cursor);
    }

    void removeTagFromDB(String tag) {
        mModel.removeTagFromDB(getActivity(), tag);
    }

    void addAndSyncTask(TaskInfo task) {
        mModel.addTaskToDatabase(getActivity(), task);
    }

    int getStateMode() {
        return mStateMode;
    }

    boolean isPausing() {
        return mPausing;
    }

    void setMemoryMode(boolean memoryMode) {
        this.mMemoryMode = memoryMode;
    }

    CarouselModel getModel() {
        return mModel;
    }

    boolean isDestroy() {
        return mIsDestroy;
    }

    boolean isMemoryMode() {
        return mMemoryMode;
    }

    LocalFragmentManager getLocalFragmentManager() {
        return mLocalFragmentManager;
    }

    /**
     * Get the tab content view id
     *
     * @param tabId
     * @return tabViewId
     */
    int getTabContentViewId(String tabId) {
        // A tab whose fragment already sits in a container keeps that container's id, and the id
        // is cached. Otherwise the cached id is used, and only a tab never seen before gets a
        // fresh one. This keeps a tab id tied to one view id across view recreation.
        Fragment fragment = mLocalFragmentManager.getFragment(tabId);
        if (fragment != null) {
            int tabViewId = mLocalFragmentManager.getContainerId(fragment);
            if (tabViewId > 0) {
                tabContentViewIds.put(tabId, tabViewId);
                return tabViewId;
            }
        }

        Integer tabViewId = tabContentViewIds.get(tabId);
        if (tabViewId == null) {
            tabViewId = createTabContentViewId();
            tabContentViewIds.put(tabId, tabViewId);
        }
        return tabViewId;
    }

    /**
     * Register a callback to be invoked when the tab content is changed.
     *
     * @param l The callback that will run
     */
    public void setOnTabChangedListener(CarouselHost.OnTabChangeListener l) {
        // The listener is kept either way, so onCreateView can install it on a host created later.
        if(mTabHost == null) {
            mHostOnTabChangeListener = l;
        } else {
            mHostOnTabChangeListener = l;
            mTabHost.setOnTabChangedListener(mHostOnTabChangeListener);
        }
    }

    /**
     * Notify/OnTabChangeListener function for other classes
     *
     * @param tabId
     */
    public void onCurrentTabChanged(String tabId) {

    }

    public void onCurrentTabChanged(String newTabId, String prevTabId) {

    }

    public CarouselHost getCarouselHost() {
        if (mTabHost == null) {
            // This throws until onCreateView has built the host.
            throw new RuntimeException("CarouselFragment " + this + " did not call through to super.onCreateView()");
        }
        return mTabHost;
    }

    public CarouselWidget getCarouselWidget() {
        if (mTabHost == null || mTabHost.mTabWidget == null) {
            throw new RuntimeException("CarouselFragment " + this + " did not call through to super.onCreateView()");
        }
        return mTabHost.mTabWidget;
    }


    public String getCarouselString() {
        return("CarouselFragment:" + mAuthority + "@" + Integer.toHexString(hashCode()));
    }

    void onExceptionHandle(int token, Object cookie, int windowType, Uri uri, ContentValues vals, String whereClause, String[] whereArgs) {
        CarouselUtil.Log.d("datebase error: dismiss window type " + windowType + " uri " + uri.toString() + " values " + (vals == null ? " null " : vals.toString()) + " selection " + whereClause + " selectionArgs " + (whereArgs == null ? " null" : Arrays.toString(whereArgs)));
    }

    void onContentCursorBuildComplete(Cursor contentBuildCursor) {
        if (mContentAdapter != null) {
            mContentAdapter.changeCursor(contentBuildCursor);
        }
    }

    public boolean beginTransaction() {
        boolean result = false;
        // The counter only ever goes from 0 to 1, so nested begins return false and one
        // endTransaction closes any number of begins. The handler leaves queue mode only if it
        // exists, and it is created in onCreateView.
        if (mTransactionCounter == 0) {
            if (mHandler != null && mTransactionCounter == 0) {
                mHandler.setToQueueMode(false);
            }
            mTransactionCounter++;
            result = true;
        }
        return result;
    }

    public void endTransaction() {
        // Extra ends are harmless because the counter is clamped back to 0 below.
        mTransactionCounter--;
        if (mModel != null) {
            mModel.startProcessingOperations(getActivity());
            if (mContentAdapter != null && getWidgetAdapterCursor() == null && !mMemoryMode) {
                startQuery();
            }
        }
        if (mTransactionCounter < 0) {
            mTransactionCounter = 0;
        }
    }
}
