/*
 * Hosts a carousel of tabs inside a FrameLayout made of a header strip, a tab widget, a content
 * gallery, a hidden hook layout and an optional footer. Each tab is a TabSpec that pairs an
 * intent-based content strategy with label and icon resources. Adding a tab turns the spec into a
 * TaskInfo row for the owning CarouselFragment, and tab positions are later read back from the
 * content adapter's cursor by task_tag. setCurrentTabUtil closes and pauses the previous tab,
 * builds or reuses the new tab's fragment inside its container, and resumes it only when the
 * activity is resumed; otherwise it records the tag for requestLayoutIfRequired. initHostLayout
 * must run before setup, because setup hands adapters to the views that initHostLayout creates.
 */
package com.htc.fragment.widget;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.Intent.ShortcutIconResource;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemProperties;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;

import com.htc.fragment.app.LocalFragmentManager;
import com.htc.htcjavaflag.HtcBuildFlag;
import com.htc.util.res.HtcResUtil;
import com.htc.widget.ActionBarExt;

import java.net.URISyntaxException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

public class CarouselHost extends FrameLayout implements ViewTreeObserver.OnTouchModeChangeListener {
	/**
	 * Read once, when the class loads, from the "TabBackground" log tag at VERBOSE level. When
	 * true, setBackground leaves a tab with no drawable of its own without any background
	 * fallback.
	 */
	static boolean BACKGROUND_DEBUG = android.util.Log.isLoggable("TabBackground", android.util.Log.VERBOSE);

	/**
	 * Contract for tab content. IntentContentStrategy implements it: getCacheView returns the
	 * container without creating a fragment, getContentView creates the fragment if needed, sync
	 * may replace the intent, and tabClosed drops a fragment built from an outdated intent.
	 */
	private interface ContentStrategy {
		View getCacheView();

		View getContentView();

		void sync(TaskInfo task);

		void tabClosed();

		public String toString();
	}

	/**
	 * Carries nothing beyond toString; the addTab methods cast it to LabelAndIconIndicatorStategy
	 * to read its resource fields.
	 */
	private interface IndicatorStrategy {
		public String toString();
	}

	/**
	 * Listener invoked when the tab of carousel is changed.
	 */
	public interface OnTabChangeListener {

		/**
		 * Invoked when the tab is changed.
		 *
		 * @param tabId tag of the tab being changed to
		 */
		void onTabChanged(String tabId);
	}

	/**
	 * Stored by setOnScrollListener in the package-visible mScrollListener field.
	 */
	public interface OnScrollListener {
		void onStart(CarouselHost tabHost, String tabId);

		void onStop(CarouselHost tabHost, String tabId, String currentTabId);
	}

	/**
	 * setCurrentTabUtil calls setCurrent with the new position before it moves the content
	 * gallery.
	 */
	public interface OnStateChangedListener {
		boolean scrollTo(int position);
		void setCurrent(int position);
	}

	/**
	 * One instance per tab. It owns the tab's CarouselTabContainer and the intent whose action
	 * names the fragment to build. When sync replaces the intent it sets dirty, and the next
	 * getContentView or tabClosed removes the old fragment so that a fresh one is built from the
	 * new intent.
	 */
	private class IntentContentStrategy implements ContentStrategy {

		/**
		 * True once sync has replaced mIntent; the fragment built from the old intent must then be
		 * removed before the tab is shown again.
		 */
		private boolean dirty = false;
		/**
		 * Cleared once the fake label view has been checked, or when backgrounds are turned off.
		 * setTabBackgroundEnabled reads it to find the containers that have already been set up.
		 */
		private boolean needCheckFakeScreen = true;
		private CarouselTabContainer contentView;
		private Intent mIntent;
		private final String mTag;
		private String tabLabel;

		private IntentContentStrategy(String tag, Intent intent) {
			mTag = tag;

			// The carousel maps each tag to a fixed view id, so an existing container under this
			// host is found and reused rather than duplicated.
			int contentViewId = mCarousel.getTabContentViewId(mTag);
			contentView = (CarouselTabContainer) findViewById(contentViewId);
			if (contentView == null) {
				contentView = new CarouselTabContainer(mLocalFragmentManager.getHost().getActivity());
				contentView.setId(contentViewId);
			}
			// A new or detached container is parked in the hidden hook layout so that it always
			// has a parent.
			if (contentView.getParent() == null) {
				mTabHook.addTab(mTag, contentView);
			}

			Fragment fragment = mLocalFragmentManager.getFragment(tag);
			if (fragment != null) {
				Bundle extras = intent.getExtras();
				Bundle bundle = null;
				if (extras != null) {
					bundle = new Bundle(extras);
					for (String key : bundle.keySet()) {
						Object value = bundle.get(key);
						if (value instanceof String) {
							if (((String) value).startsWith("Carousel.UriString://")) {
								bundle.putParcelable(key, Uri.parse(((String) value).substring(21)));
							}
						}
					}
				}
				mLocalFragmentManager.setArguments(fragment, bundle);
			}

			mIntent = intent;
		}

		/**
		 * Runs only after a label has been set; until then the check stays pending for the next
		 * call. It adds the fake view once, with the label upper-cased in all-caps locales, and
		 * then applies the background if backgrounds are enabled.
		 */
		private void checkFakeScreen() {
			if (needCheckFakeScreen) {
				if (tabLabel != null) {
					if (contentView != null) {
						if (!(contentView instanceof CarouselTabContainer))
							return;
						needCheckFakeScreen = false;
						if (!contentView.hasFakeView()) {
							contentView.addFakeView(HtcResUtil.isInAllCapsLocale(mContext) ? tabLabel.toUpperCase() : tabLabel);
							if (usingBackground)
								setBackground();
						}
					}
				}
			}
		}

		private void removeBackground() {
			if (contentView != null) {
				contentView.setBackground(null);
			}
		}

		/**
		 * A drawable registered for this tag is used first. Otherwise, unless BACKGROUND_DEBUG is
		 * on, the host's own background is cloned through its constant state so that each
		 * container gets its own instance. When the host has no background or it cannot be cloned,
		 * the dark skin color is used instead. Padding is reset only in this fallback path.
		 */
		private void setBackground() {
			if (contentView != null) {
				Drawable tabBg = mTabBackground.get(mTag);
				if (tabBg != null)
					contentView.setTabBackground(tabBg);
				else if (!BACKGROUND_DEBUG) {
					Drawable background = CarouselHost.this.getBackground();
					if (background == null || background.getConstantState() == null) {
						contentView.setTabBackground(CarouselUtil.Skin.getBackgroundColorDark(mContext, null));
					} else
						contentView.setTabBackground(background.getConstantState().newDrawable());
					contentView.setPadding(0, 0, 0, 0);
				}
			}
		}

		/**
		 * Compares two intents while ignoring their extras. Both are copied, every extra key is
		 * stripped, and the toUri(0) strings are compared. Intents that differ only in their
		 * extras therefore compare equal, and sync keeps the old intent.
		 */
		boolean compareIntent(Intent newIntent) {
			Intent oldIntent = new Intent(mIntent);
			newIntent = new Intent(newIntent);

			Bundle bundle = oldIntent.getExtras();
			if (bundle != null) {
				for (String key : bundle.keySet()) {
					oldIntent.removeExtra(key);
				}
			}

			bundle = newIntent.getExtras();
			if (bundle != null) {
				for (String key : bundle.keySet()) {
					newIntent.removeExtra(key);
				}
			}

			String oldUri = oldIntent.toUri(0);
			String newUri = newIntent.toUri(0);

			return oldUri.equals(newUri);
		}

		/**
		 * Stricter comparison against a serialized intent. It returns true only when filterEquals
		 * matches, both intents carry extras, the key sets are equal, and each pair of values is
		 * equal by equals. It returns false on a parse error or when either side has no extras.
		 */
		boolean compareIntent(String oldUri) {
			if (mIntent != null && oldUri != null) {
				Intent intent;
				try {
					intent = Intent.parseUri(oldUri, 0);
				} catch (URISyntaxException e) {
					CarouselUtil.Log.e(e.getMessage());
					return false;
				}

				if (this.mIntent.filterEquals(intent)) {
					Bundle bundle = this.mIntent.getExtras();
					Bundle otherBundle = intent.getExtras();
					if (bundle != null && otherBundle != null) {
						if (bundle.keySet().equals(otherBundle.keySet())) {
							Iterator iterator = bundle.keySet().iterator();
							while (iterator.hasNext()) {
								String key = (String) iterator.next();
								Object value = bundle.get(key);
								Object otherValue = otherBundle.get(key);
								if (value != null) {
									if (!value.equals(otherValue)) {
										return false;
									}
								} else if (otherValue != null) {
									return false;
								}
							}
							return true;
						}
					}
				}
			}
			return false;
		}

		/**
		 * Gives the container without creating the fragment, so a tab can be shown through its
		 * fake view before its content exists.
		 */
		public View getCacheView() {
			checkFakeScreen();
			return contentView;
		}

		public View getContentView() {
			Fragment frag;
			// An outdated fragment is removed first, so the lookup below misses and a new fragment
			// is built from the current intent.
			if (dirty) {
				tabRemoved();
				dirty = false;
			}
			frag = mLocalFragmentManager.getFragment(mTag);
			if (frag == null) {
				// The intent action tells LocalFragmentManager which fragment to create; without
				// an action this returns null, and callers log and stop.
				String action = mIntent.getAction();
				if (action == null) {
					CarouselUtil.Log.e("ERROE: No intent action, can't find fragment description! Intent = " + mIntent.toString());
					return null;
				}

				Bundle argument = mIntent.getExtras();
				if (argument != null) {
					argument = new Bundle(argument);
					for (String key : argument.keySet()) {
						Object value = argument.get(key);
						if (value instanceof String) {
							if (((String) value).startsWith("Carousel.UriString://")) {
								argument.putParcelable(key, Uri.parse(((String) value).substring(21)));
							}
						}
					}
				}

				// The fragment goes into this tab's container by view id and is keyed by the tab
				// tag, which is the same key that getFragment, pauseFragment and removeFragment
				// use.
				mLocalFragmentManager.addFragment(contentView.getId(), this.mTag, action, argument);
			}

			checkFakeScreen();
			return contentView;
		}

		/**
		 * Resolves the label text. With eresources set, that is the source; otherwise the
		 * activity's resources are used for a null or own package, and the named package's
		 * resources are used otherwise. It returns unchanged when there is no activity or the
		 * package is missing. getIdentifier is passed no default type or package, so resourceName
		 * must be in the full package:type/name form, which Resources.getResourceName produces.
		 */
		@SuppressWarnings("unused")
		public IntentContentStrategy setLabel(ShortcutIconResource label) {
			if (label != null) {
				Resources res;
				if (eresources == null) {
					String pkg = label.packageName;
					Activity activity = mCarousel.getActivity();
					if (activity == null) {
						return this;
					}
					if (pkg != null && !pkg.equals(activity.getApplication().getPackageName())) {
						try {
							res = activity.getPackageManager().getResourcesForApplication(pkg);
						} catch (NameNotFoundException e) {
							CarouselUtil.Log.e("Can't get resource '" + label.resourceName + "' of package '" + pkg + "'", e);
							return this;
						}
					} else {
						res = activity.getResources();
					}

				} else {
					res = eresources;
				}

				@SuppressWarnings("deprecation")
				int resId = res.getIdentifier(label.resourceName, null, null);
				setLabel(res.getString(resId));
			}
			return this;
		}

		/**
		 * Also used as the container's content description; checkFakeScreen later shows this text
		 * on the fake view.
		 */
		public IntentContentStrategy setLabel(String label) {
			tabLabel = label;
			contentView.setContentDescription(tabLabel);
			return this;
		}

		/**
		 * Only a change that compareIntent(Intent) detects, meaning a change outside the extras,
		 * marks the strategy dirty. The fragment itself is removed later, by tabClosed or
		 * getContentView.
		 */
		public void sync(TaskInfo task) {

			Intent intent;
			try {
				intent = android.content.Intent.parseUri(task.intentUri, 0);
			} catch (URISyntaxException e) {
				CarouselUtil.Log.e(e.getMessage());
				return;
			}
			if (!compareIntent(intent)) {
				dirty = true;
				mIntent = intent;
			}
		}

		/**
		 * A tab whose intent has not changed keeps its fragment across tab switches.
		 */
		public void tabClosed() {
			if (dirty) {
				tabRemoved();
				dirty = false;
			}
		}

		public void tabRemoved() {
			mLocalFragmentManager.removeFragment(this.mTag, false);
		}

		public String toString() {
			return "IntentContentStrategy[mTag = " + mTag + ",mIntent = " + mIntent.toString() + "]";
		}
	}

	/**
	 * Holds the four resources that the addTab methods copy into the TaskInfo fields taskName,
	 * resPackage, icon, selectedIcon and overlay.
	 */
	private class LabelAndIconIndicatorStategy implements IndicatorStrategy {
		private final ShortcutIconResource mIconReource;
		private ShortcutIconResource mLabelResource;
		private final ShortcutIconResource mOverylayResource;
		private final ShortcutIconResource mSelectedIconResource;

		private LabelAndIconIndicatorStategy(ShortcutIconResource mLabelResource, ShortcutIconResource mIconReource, ShortcutIconResource mSelectedIconResource, ShortcutIconResource mOverylayResource, String tag) {
			this.mIconReource = mIconReource;
			this.mSelectedIconResource = mSelectedIconResource;
			this.mOverylayResource = mOverylayResource;
			this.mLabelResource = mLabelResource;
		}

		public String toString() {
			return "LabelAndIconIndicatorStategy[mLabelResource = " + mLabelResource.toString() + ",mIconReource = " + mIconReource.toString() + ",mSelectedIconResource = " + mSelectedIconResource.toString() + ",mOverylayResource = " + mOverylayResource.toString() + "]";
		}
	}

	/**
	 * Built by newTabSpec and filled through the fluent setContent and setIndicator calls. addTab
	 * requires both strategies to be set. Lookups by tag later go through the model's tab-spec
	 * table.
	 */
	class TabSpec {

		private ContentStrategy mContentStrategy;
		@Deprecated
    private IndicatorStrategy mIndicatorStrategy;
		private String mTag;
		boolean mHasMenu = false;

		private TabSpec(String tag) {
			mTag = tag;
		}

		View getCacheView() {
			return mContentStrategy.getCacheView();
		}

		String getTag() {
			return mTag;
		}

		/**
		 * Creating the strategy at once finds or creates the tab container, parks it in the hook
		 * layout and refreshes the arguments of an existing fragment.
		 */
		public TabSpec setContent(Intent intent, ShortcutIconResource label) {
			mContentStrategy = new IntentContentStrategy(this.mTag, intent).setLabel(label);
			return this;
		}

		public TabSpec setContent(Intent intent, String label) {
			mContentStrategy = new IntentContentStrategy(this.mTag, intent).setLabel(label);
			return this;
		}

    public TabSpec setIndicator(ShortcutIconResource label, ShortcutIconResource rest, ShortcutIconResource hover, ShortcutIconResource overlay) {
			mIndicatorStrategy = new LabelAndIconIndicatorStategy(label, rest, hover, overlay, this.mTag);
			return this;
		}

		/**
		 * The task must belong to this tab; a mismatched taskTag throws a RuntimeException.
		 */
		public void sync(TaskInfo task) {
			if (mTag.equals(task.taskTag)) {
				mContentStrategy.sync(task);
			} else {
				throw new RuntimeException("Strange ! tasktag is different " + mTag + " sync " + task.taskTag);
			}
		}

		public String toString() {
			return "TabSpec[mTag = " + mTag + ",IndicatorStrategy = " + mIndicatorStrategy.toString() + "mContentStrategy = " + mContentStrategy.toString() + "]";
		}
	}

	/**
	 * When set, tab resources are resolved against these Resources and resource names are read
	 * from them, instead of going through the caller's Context.
	 */
	Resources eresources;

	private View mCurrentView;
	CarouselWidget mTabWidget;
	HookFrameLayout mTabHook;
	public CarouselContentGallery mTabContent;
	protected String mCurrentTabTag;
	boolean mLayoutDebug;
	private OnTabChangeListener mOnTabChangeListener;
	private OnStateChangedListener mOnStateChangedListener;
	private LocalFragmentManager mLocalFragmentManager;
	View mHeader;

	private Display display;
	/**
	 * Holds either a String tag or an Integer index for a tab switch that happened before the
	 * activity resumed; requestLayoutIfRequired replays it and then clears it.
	 */
	private Object setCurrentTabBeforeResumed;
	/**
	 * Set when requestLayout was held back during pause; requestLayoutIfRequired performs the
	 * layout later.
	 */
	private boolean mRequestLayoutWhenResuming;
	private boolean reserveHeaderSpacing;

	protected String mBackupCurrentTag;

	private View mFooter = null;
	private ActionBarExt mActionBar = null;
	/**
	 * isDoingFooterShowAnimation, isDoingFooterHideAnimation and isFooterShowing together track
	 * the footer state. The Pre methods set these flags, and the Post methods check them and
	 * finish the transition.
	 */
	private boolean isDoingFooterShowAnimation;
	private boolean isDoingFooterHideAnimation;
	private boolean isFooterShowing;

	private boolean isDoingTabBarAnimation;
	private boolean mIsProviderAP;
	private boolean mIsAutomotiveMode;

	/**
	 * Per-tag background drawables recorded by the public addTab; a value may be null, in which
	 * case setBackground falls back to the host background.
	 */
	private HashMap<String, Drawable> mTabBackground;
	/**
	 * Stays at -1 until it is computed; onMeasure treats a negative value as not yet measured and
	 * reloads all the dimensions.
	 */
	private int headerHeight;
	/**
	 * Extra top offset for the header, widget and footer. setup gives it a value only when header
	 * spacing is reserved and the window has the translucent-status flag.
	 */
	private int translucentReserve;
	private int widgetHeight;
	private int footerSize;
	private boolean isCurrentPortrait;
	/**
	 * Set to getGId() + ":". Cursor task_tag values may carry this prefix, and it is stripped
	 * before comparing; if getGId() gives 7, the row "7:mail" matches the tag "mail".
	 */
	private String mTabPrefix;
	OnScrollListener mScrollListener;
	private boolean usingBackground;

	private CarouselFragment mCarousel;

	/**
	 * Both constructors set the same defaults. The child views are created later, by
	 * initHostLayout.
	 */
	public CarouselHost(Context context) {
		super(context);
		usingBackground = true;
		mLayoutDebug = false;
		mOnStateChangedListener = null;
		mCurrentView = null;
		eresources = null;
		mTabBackground = new HashMap<String, Drawable>();
		mFooter = null;
		mActionBar = null;
		mScrollListener = null;
		isDoingFooterShowAnimation = false;
		isDoingFooterHideAnimation = false;
		isFooterShowing = false;
		widgetHeight = -1;
		translucentReserve = 0;
		footerSize = -1;
		headerHeight = -1;
		display = null;
		setCurrentTabBeforeResumed = null;
		reserveHeaderSpacing = false;
		isCurrentPortrait = true;
		mIsAutomotiveMode = false;
		initCarouselHost();
		mBackupCurrentTag = null;
	}

	public CarouselHost(Context context, AttributeSet attrs) {
		super(context, attrs);
    usingBackground = true;
		mLayoutDebug = false;
		mOnStateChangedListener = null;
		mCurrentView = null;
		eresources = null;
		mTabBackground = new HashMap<String, Drawable>();
		mFooter = null;
		mActionBar = null;
		mScrollListener = null;
		isDoingFooterShowAnimation = false;
		isDoingFooterHideAnimation = false;
		isFooterShowing = false;
		widgetHeight = -1;
		translucentReserve = 0;
		footerSize = -1;
		headerHeight = -1;
		display = null;
		setCurrentTabBeforeResumed = null;
		reserveHeaderSpacing = false;
		isCurrentPortrait = true;
		mIsAutomotiveMode = false;
		initCarouselHost();
		mBackupCurrentTag = null;
	}

	/**
	 * Both an indicator and a content strategy must be set before a tab is added. The provider, or
	 * the in-memory rows in memory mode, take the task here, marked as a host task. Its order is
	 * one past the current count; with 3 tabs it gets taskOrder 4.
	 */
	private void addTab(TabSpec spec, boolean isRemovable) {
		if (spec.mIndicatorStrategy == null) {
			throw new IllegalArgumentException("you must specify a way to create the tab indicator.");
		}
		if (spec.mContentStrategy == null) {
			throw new IllegalArgumentException("you must specify a way to create the tab content");
		}

		// Only in provider or memory mode is the task handed on; otherwise the spec is built but
		// nothing is stored. The casts rely on the spec having been built through setIndicator and
		// setContent.
		if(mIsProviderAP || mCarousel.isMemoryMode()){
			TaskInfo task = new TaskInfo();
			LabelAndIconIndicatorStategy indicator = (LabelAndIconIndicatorStategy) spec.mIndicatorStrategy;
			task.gId = mCarousel.getGId();
			task.taskTag = spec.getTag();
			task.taskName = indicator.mLabelResource.resourceName;
			task.resPackage = indicator.mIconReource.packageName;
			task.icon = indicator.mIconReource.resourceName;
			task.selectedIcon = indicator.mSelectedIconResource.resourceName;
			task.overlay = indicator.mOverylayResource.resourceName;
			task.intentUri = ((IntentContentStrategy) spec.mContentStrategy).mIntent.toUri(0);
			task.isHost = 1;
			// The tab count comes from the tab widget's adapter, which setup sets to the same
			// adapter as the content gallery.
			task.taskOrder = getTabCount() + 1;
			if(isRemovable)
				task.isRemovable = 1;
			else
				task.isRemovable = 0;
			
			mCarousel.addAndSyncTask(task);
		}
	}

	/**
	 * Builds a host tab in one of two ways. Without eresources, each id becomes a
	 * ShortcutIconResource from the caller's context. With eresources, each resource gets the
	 * literal package "fake package" and the full resource name read from eresources. In both
	 * cases the title resource also becomes the content label.
	 */
	private void addTabUtil(String tag, Context context, int titleId, int restId, int onId, int overlayId, Intent intent, boolean isRemovable) {

		if (eresources == null) {
			ShortcutIconResource tabTitle = ShortcutIconResource.fromContext(context, titleId);

			TabSpec spec = newTabSpec(tag)
					.setIndicator(
							tabTitle,
							ShortcutIconResource.fromContext(context, restId),
							ShortcutIconResource.fromContext(context, onId),
							ShortcutIconResource.fromContext(context, overlayId))
					.setContent(intent,tabTitle);

			addTab(spec, isRemovable);
		} else {
			ShortcutIconResource resICONON = new ShortcutIconResource();
			ShortcutIconResource resICONREST = new ShortcutIconResource();
			ShortcutIconResource resTITLEID = new ShortcutIconResource();
			ShortcutIconResource resOVERLAY = new ShortcutIconResource();

			resICONON.packageName = "fake package";
			resICONON.resourceName = eresources.getResourceName(onId);

			resICONREST.packageName = "fake package";
			resICONREST.resourceName = eresources.getResourceName(restId);

			resTITLEID.packageName = "fake package";
			resTITLEID.resourceName = eresources.getResourceName(titleId);

			resOVERLAY.packageName = "fake package";
			resOVERLAY.resourceName = eresources.getResourceName(overlayId);

			TabSpec spec = newTabSpec(tag)
					.setIndicator(resTITLEID, resICONREST, resICONON, resOVERLAY)
					.setContent(intent, resTITLEID);

			addTab(spec, isRemovable);
		}
	}

	/**
	 * Any footer animation that is still running is cancelled and its listener detached, so an old
	 * end callback cannot finish a transition later. hideFooterPre frees the margins right away;
	 * the footer is removed in hideFooterPost, either at once or when the slide ends. In portrait
	 * the footer slides down by footerSize, and in landscape it slides right.
	 */
	private void hideFooter(boolean isPortrait, boolean animation) {
		if (mFooter.getAnimation() != null) {
			Animation old = mFooter.getAnimation();
			if (old.hasStarted() && !old.hasEnded()) {
				old.cancel();
				old.setAnimationListener(null);
				mFooter.clearAnimation();
			}
		}

		hideFooterPre();

		if (!animation) {
			hideFooterPost();
		} else {
			Animation animation2;
			if (isPortrait) {
				animation2 = new TranslateAnimation(0, 0, 0, footerSize);
			} else {
				animation2 = new TranslateAnimation(0, footerSize, 0, 0);
			}
			animation2.setDuration(150);
			animation2.setAnimationListener(new Animation.AnimationListener() {

				public void onAnimationEnd(Animation animation) {
					hideFooterPost();
				}

				public void onAnimationRepeat(Animation animation) {
				}

				public void onAnimationStart(Animation animation) {
				}
			});
			mFooter.setAnimation(animation2);
			mFooter.requestLayout();
		}
	}

	/**
	 * Acts only while the hide is still pending; a showFooter call in between clears the flag, so
	 * a late end callback does nothing.
	 */
	private void hideFooterPost() {
		if (isDoingFooterHideAnimation) {
			if (mFooter.getParent() == this) {
				removeView(mFooter);
			}
			mFooter.setVisibility(View.GONE);
			isDoingFooterHideAnimation = false;
		}
	}

	/**
	 * The content and widget margins are dropped before the footer leaves, so the content takes
	 * back the footer's space while the slide runs.
	 */
	private void hideFooterPre() {
		isFooterShowing = false;
		isDoingFooterShowAnimation = false;
		isDoingFooterHideAnimation = true;

		((LayoutParams) mTabWidget.getLayoutParams()).rightMargin = 0;
		((LayoutParams) mTabContent.getLayoutParams()).rightMargin = 0;
		((LayoutParams) mTabContent.getLayoutParams()).bottomMargin = 0;
		mTabContent.needRelayout = true;
	}

	private void initCarouselHost() {
		mCurrentTabTag = null;
		mCurrentView = null;
	}

	private void invokeOnTabChangeListener() {
		if (mOnTabChangeListener != null) {
			mOnTabChangeListener.onTabChanged(getCurrentTabTag());
		}
	}

	/**
	 * The mirror of hideFooter. The footer is attached and positioned first, and the content
	 * margins are applied in showFooterPost, so the content shrinks only after the slide-in. In
	 * portrait the footer slides up from footerSize below, and in landscape it slides in from the
	 * right.
	 */
	private void showFooter(boolean isPortrait, boolean animation) {
		if (mFooter.getAnimation() != null) {
			Animation old = mFooter.getAnimation();
			if (old.hasStarted() && !old.hasEnded()) {
				old.cancel();
				old.setAnimationListener(null);
				mFooter.clearAnimation();
			}
		}

		showFooterPre(isPortrait);

		if (!animation) {
			showFooterPost(isPortrait, false);
		} else {
			Animation animation2;
			if (isPortrait) {
				animation2 = new TranslateAnimation(0, 0, footerSize, 0);
			} else {
				animation2 = new TranslateAnimation(footerSize, 0, 0, 0);
			}
			animation2.setAnimationListener(new Animation.AnimationListener() {

				public void onAnimationEnd(Animation animation) {
					// Only this animation-end path passes true and requests layout of the widget
					// and content; the immediate path passes false.
					showFooterPost(isPortrait, true);
				}

				public void onAnimationRepeat(Animation animation) {
				}

				public void onAnimationStart(Animation animation) {
				}
			});
			animation2.setDuration(150);
			mFooter.setAnimation(animation2);
		}
	}

	/**
	 * Does nothing if a hide started after this show, because hideFooterPre clears
	 * isDoingFooterShowAnimation.
	 */
	private void showFooterPost(boolean isPortrait, boolean isLayout) {
		if (isDoingFooterShowAnimation) {
			if (isPortrait) {
				((LayoutParams) mTabWidget.getLayoutParams()).rightMargin = 0;
				((LayoutParams) mTabContent.getLayoutParams()).rightMargin = 0;
				((LayoutParams) mTabContent.getLayoutParams()).bottomMargin = footerSize;
			} else {
				((LayoutParams) mTabWidget.getLayoutParams()).rightMargin = footerSize;
				((LayoutParams) mTabContent.getLayoutParams()).rightMargin = footerSize;
				((LayoutParams) mTabContent.getLayoutParams()).bottomMargin = 0;
			}
			if (isLayout) {
				mTabWidget.requestLayout();
				mTabContent.requestLayout();
			}

			isDoingFooterShowAnimation = false;
			isFooterShowing = true;
		}
	}

	/**
	 * Places the footer. In portrait its top margin is the height minus footerSize; for example,
	 * 1920 - 144 = 1776. In landscape its left margin is the width minus footerSize, and its top
	 * sits below header plus translucentReserve when header spacing is reserved.
	 */
	private void showFooterPre(boolean isPortrait) {
		isDoingFooterHideAnimation = false;
		isDoingFooterShowAnimation = true;

		mFooter.setVisibility(View.VISIBLE);
		if (mFooter.getParent() == null) {
			addView(mFooter);
		}

		if (isPortrait) {
			((LayoutParams) mFooter.getLayoutParams()).topMargin = getHeight() - footerSize;
			((LayoutParams) mFooter.getLayoutParams()).leftMargin = 0;
		} else {
			if (reserveHeaderSpacing) {
				((LayoutParams) mFooter.getLayoutParams()).topMargin = headerHeight + translucentReserve;
			} else {
				((LayoutParams) mFooter.getLayoutParams()).topMargin = 0;
			}
			((LayoutParams) mFooter.getLayoutParams()).leftMargin = getWidth() - footerSize;
		}
	}

	/**
	 * Records the tab background first. Carousel-widget tabs go through addTabUtil and become host
	 * tasks, stored only in provider or memory mode. Every other tab becomes a removable, non-host
	 * task and is always handed to addAndSyncTask. An alternative name, when given, is applied
	 * last.
	 */
	public void addTab(Context context, CarouselTabSpec tabSpec) {
		mTabBackground.put(tabSpec.tag, tabSpec.background);

		if (tabSpec.isInCarouselWidget) {
			addTabUtil(
					tabSpec.tag, context, tabSpec.str_title_id,
					tabSpec.ic_rest_id, tabSpec.ic_on_id,
					tabSpec.ic_overlay_id, tabSpec.intent, tabSpec.isRemovable);
		} else {
			TabSpec spec;

			if (eresources == null) {
				ShortcutIconResource tabTitile = ShortcutIconResource.fromContext(context, tabSpec.str_title_id);

				spec = newTabSpec(tabSpec.tag).setIndicator(
						tabTitile,
						ShortcutIconResource.fromContext(context, tabSpec.ic_rest_id),
						ShortcutIconResource.fromContext(context, tabSpec.ic_on_id),
						ShortcutIconResource.fromContext(context, tabSpec.ic_overlay_id))
						.setContent(tabSpec.intent, tabTitile);
			} else {
				ShortcutIconResource resICONON = new ShortcutIconResource();
				ShortcutIconResource resICONREST = new ShortcutIconResource();
				ShortcutIconResource resTITLEID = new ShortcutIconResource();
				ShortcutIconResource resOVERLAY = new ShortcutIconResource();

				resICONON.packageName = "fake package";
				resICONON.resourceName = eresources.getResourceName(tabSpec.ic_on_id);

				resICONREST.packageName = "fake package";
				resICONREST.resourceName = eresources.getResourceName(tabSpec.ic_rest_id);

				resTITLEID.packageName = "fake package";
				resTITLEID.resourceName = eresources.getResourceName(tabSpec.str_title_id);

				resOVERLAY.packageName = "fake package";
				resOVERLAY.resourceName = eresources.getResourceName(tabSpec.ic_overlay_id);

				spec = newTabSpec(tabSpec.tag).setIndicator(resTITLEID, resICONREST, resICONON, resOVERLAY).setContent(tabSpec.intent, resTITLEID);
			}

			TaskInfo task = new TaskInfo();
			LabelAndIconIndicatorStategy ind = (LabelAndIconIndicatorStategy)spec.mIndicatorStrategy;
			task.gId = mCarousel.getGId();
			task.taskTag = spec.getTag();
			task.taskName = ind.mLabelResource.resourceName;
			task.resPackage = ind.mIconReource.packageName;
			task.icon = ind.mIconReource.resourceName;
			task.selectedIcon = ind.mSelectedIconResource.resourceName;
			task.overlay = ind.mOverylayResource.resourceName;
			task.intentUri = ((IntentContentStrategy)spec.mContentStrategy).mIntent.toUri(0);
			task.isHost = 0;
			task.isRemovable = 1;
			task.taskOrder = getTabCount() + 1;
			
			mCarousel.addAndSyncTask(task);
		}

		if (tabSpec.alternativeName != null) {
			setAlternativeTabName(tabSpec.tag, tabSpec.alternativeName);
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		return super.dispatchKeyEvent(event);
	}

	String getBackUpCurrentTag() {
		return mBackupCurrentTag;
	}

	public CarouselFragment getCarousel() {
		return mCarousel;
	}

	/**
	 * Returns -1 when no tab is current or the current tag is not in the cursor.
	 */
	public int getCurrentTab() {
		return getPositionForTag(mCurrentTabTag);
	}

	/**
	 * Returns null while no tab is current, even if the manager still holds a current fragment.
	 */
	public Fragment getCurrentTabFragment() {
	  return (mCurrentTabTag == null ? null : mLocalFragmentManager.getCurrentFragment());
	}

	public String getCurrentTabTag() {
		return mCurrentTabTag;
	}

	OnStateChangedListener getOnStateChangedListener() {
		return mOnStateChangedListener;
	}

	/**
	 * Scans the content adapter's cursor linearly from row 0, strips the group prefix from each
	 * task_tag, and returns the index of the first match. A null or empty tag, a null cursor or an
	 * empty cursor gives -1. For example, rows "7:a" and "7:b" with the tag "b" return 1. The
	 * cursor is left on the matching row or after the last one.
	 */
	int getPositionForTag(String tag) {
		if (tag == null || tag.length() == 0)
			return -1;
		Cursor cursor = mTabContent.getAdapter().getCursor();

		int position = -1;

		if(cursor != null){

			int indexTaskTag = cursor.getColumnIndexOrThrow("task_tag");

			cursor.moveToFirst();
			do{
				if(cursor.getCount() == 0)
					break;
				else
					position++;
				String strTag  = cursor.getString(indexTaskTag);

				if (strTag.startsWith(mTabPrefix))
					strTag = strTag.substring(mTabPrefix.length());

				if (strTag.equals(tag)){
					return position;
				}
			}while(cursor.moveToNext());
		}

		return -1;
	}

	public int getTabCount() {
		return mTabWidget.getAdapter().getCount();
	}

	/**
	 * Reads the task_tag at the given row, strips the prefix, moves the cursor back to the first
	 * row, and looks the tag up in the model's tab-spec table. A negative index or a null cursor
	 * gives null.
	 */
	TabSpec getTabSpec(int index) {
		if (index >= 0) {
			Cursor cursor = mTabContent.getAdapter().getCursor();
			if(cursor != null){
				cursor.moveToPosition(index);

				String strTag = cursor.getString(cursor.getColumnIndexOrThrow("task_tag"));
				if (strTag.startsWith(mTabPrefix))
					strTag = strTag.substring(mTabPrefix.length());

				cursor.moveToFirst();
				return mCarousel.getModel().getTabSpecTable().get(strTag);
			}
		}
		return null;
	}

	/**
	 * Accepts either a prefixed or a bare tag.
	 */
	TabSpec getTabSpec(String tag) {
		if (tag.startsWith(mTabPrefix))
			tag = tag.substring(mTabPrefix.length());
		return mCarousel.getModel().getTabSpecTable().get(tag);
	}

	/**
	 * Rotation 0 or 180 counts as portrait. The call does nothing without a footer, or when the
	 * footer is neither shown nor showing.
	 */
	public void hideFooter(boolean animation) {
		if (mFooter != null) {
			if (display == null) {
				display = ((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			}

			boolean isPortrait = (display.getRotation() == Surface.ROTATION_0)
					|| (display.getRotation() == Surface.ROTATION_180);
			if (isFooterShowing || isDoingFooterShowAnimation) {
				hideFooter(isPortrait, animation);
			}
		}
	}

	/**
	 * A running tab-bar animation is cancelled first. The content's top margin takes the widget's
	 * top margin, so the content moves up into the widget's slot. With animation, the content is
	 * drawn from widgetHeight lower back to 0 and the widget becomes GONE when the animation ends;
	 * without animation, it becomes GONE at once.
	 */
	public void hideTabWidget(boolean needAnimation) {
		if (isDoingTabBarAnimation) {
			isDoingTabBarAnimation = false;
			mTabContent.clearAnimation();
		}

		if (mTabWidget.getVisibility() == View.GONE) {
			return;
		}

		if (!needAnimation) {
			mTabWidget.setVisibility(View.GONE);
		} else {
			isDoingTabBarAnimation = true;
		}

		((LayoutParams) mTabContent.getLayoutParams()).topMargin = ((LayoutParams) mTabWidget.getLayoutParams()).topMargin;
		mTabContent.requestLayout();

		if (needAnimation) {
			TranslateAnimation animation = new TranslateAnimation(0, 0, widgetHeight, 0);
			animation.setDuration(150);
			animation.setAnimationListener(new Animation.AnimationListener() {
				public void onAnimationEnd(Animation animation) {
					mTabWidget.setVisibility(View.GONE);
					isDoingTabBarAnimation = false;
				}

				public void onAnimationRepeat(Animation animation) {
				}

				public void onAnimationStart(Animation animation) {
				}
			});
			mTabContent.setAnimation(animation);
		}
	}

	/**
	 * Creates and stacks the child views; it must run before setup. The FEATURE_AUTOMOTIVE_MODE
	 * bit selects the header and widget dimensions. Views are added as header, widget, content and
	 * hook, so later views draw on top of earlier ones.
	 */
	void initHostLayout(int flag_carousel) {
		// bit 0: automotive mode
		mIsAutomotiveMode = (flag_carousel & CarouselFragment.FEATURE_AUTOMOTIVE_MODE) != 0;

		headerHeight = CarouselUtil.Dimen.getHeaderHeight(mContext, mIsAutomotiveMode);
		widgetHeight = CarouselUtil.Dimen.getWidgetHeight(mContext, mIsAutomotiveMode);
		footerSize = CarouselUtil.Dimen.getFooterHeight(mContext);

		if (display == null) {
			display = ((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		}
		isCurrentPortrait = (display.getRotation() == Surface.ROTATION_0)
					|| (display.getRotation() == Surface.ROTATION_180);

		// bit 2: reserve spacing for the header
		reserveHeaderSpacing = (flag_carousel & 4) != 0;

		setId(android.R.id.tabhost);
		setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		mHeader = new View(mContext);
		mHeader.setBackground(CarouselUtil.Skin.getHeaderBackground(mContext));
		LayoutParams lp = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, headerHeight);
		mHeader.setLayoutParams(lp);
		if(!reserveHeaderSpacing)
			mHeader.setVisibility(View.GONE);

        mTabContent = new CarouselContentGallery(mContext);
        mTabContent.setId(android.R.id.tabcontent);
    	lp = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    	// The content starts below the widget, and also below the header when header spacing is
    	// reserved; for example, a header of 100 and a widget of 60 give a top margin of 160, or
    	// 60 without the reservation.
    	if(reserveHeaderSpacing)
    		lp.setMargins(0, widgetHeight + headerHeight, 0, 0);
    	else
    		lp.setMargins(0, widgetHeight, 0, 0);
    	mTabContent.setLayoutParams(lp);

        mTabWidget = new CarouselWidget(mContext);
        mTabWidget.setId(android.R.id.tabs);
    	lp = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, widgetHeight);
    	if(reserveHeaderSpacing)
    		lp.setMargins(0, headerHeight, 0, 0);
    	mTabWidget.setLayoutParams(lp);
        mTabWidget.setBackground(CarouselUtil.Skin.getWidgetBackgroundDrawable(mContext, null));
		mTabWidget.setPadding(0, 0, 0, 0);

        // Hidden parent for the tab containers that IntentContentStrategy creates before the
        // gallery shows them.
        mTabHook = new HookFrameLayout(mContext);
        mTabHook.setVisibility(View.GONE);

        addView(mHeader);
        addView(mTabWidget);
        addView(mTabContent);
        addView(mTabHook);
	}

	boolean isBusy() {
		return mTabContent.isBusy();
	}

	TabSpec newTabSpec(String tag) {
		return new TabSpec(tag);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
	}

	/**
	 * Clearing the current tag makes the next setCurrentTabUtil do a full switch instead of taking
	 * its same-tab shortcut.
	 */
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		mCurrentTabTag = null;
		mCurrentView = null;
	}

	/**
	 * Margins are left alone while any footer or tab-bar animation runs, so its in-flight values
	 * are not overwritten. The dimensions are reloaded on the first measure or after an
	 * orientation change. For example, with header spacing reserved, a header of 100, a reserve of
	 * 50 and a visible widget of 60, the widget top is 150 and the content top is 210.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (!isDoingTabBarAnimation && !isDoingFooterShowAnimation && !isDoingFooterHideAnimation) {
			if (display == null) {
				display = ((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			}

			boolean isPortrait = (display.getRotation() == Surface.ROTATION_0)
					|| (display.getRotation() == Surface.ROTATION_180);
			boolean needChangedBackgroundOfActionBar = false;

			if (headerHeight < 0 || isCurrentPortrait != isPortrait) {
				headerHeight = CarouselUtil.Dimen.getHeaderHeight(mContext, mIsAutomotiveMode);
				widgetHeight = CarouselUtil.Dimen.getWidgetHeight(mContext, mIsAutomotiveMode);
				footerSize = CarouselUtil.Dimen.getFooterHeight(mContext);
				isCurrentPortrait = isPortrait;
				needChangedBackgroundOfActionBar = true;
			}

			if (reserveHeaderSpacing) {
				((LayoutParams) mHeader.getLayoutParams()).height = headerHeight;
				((LayoutParams) mHeader.getLayoutParams()).topMargin = translucentReserve;
				if (needChangedBackgroundOfActionBar)
					mHeader.setBackground(CarouselUtil.Skin.getHeaderBackground(mContext));
				if (mTabWidget.getVisibility() == View.GONE) {
					((LayoutParams) mTabContent.getLayoutParams()).topMargin = headerHeight + translucentReserve;
				} else {
					((LayoutParams) mTabWidget.getLayoutParams()).height = widgetHeight;
					((LayoutParams) mTabWidget.getLayoutParams()).topMargin = headerHeight + translucentReserve;
					((LayoutParams) mTabContent.getLayoutParams()).topMargin = headerHeight + widgetHeight + translucentReserve;
				}
			} else {
				if (mTabWidget.getVisibility() == View.GONE) {
					((LayoutParams) mTabContent.getLayoutParams()).topMargin = 0;
				} else {
					((LayoutParams) mTabWidget.getLayoutParams()).height = widgetHeight;
					((LayoutParams) mTabWidget.getLayoutParams()).topMargin = 0;
					((LayoutParams) mTabContent.getLayoutParams()).topMargin = widgetHeight;
				}
			}

			if (isFooterShowing) {
				if (isPortrait) {
					// Without header reservation, the top padding is also subtracted, so the
					// footer stays at the bottom edge inside the padded area.
					if (reserveHeaderSpacing) {
						((LayoutParams) mFooter.getLayoutParams()).topMargin = MeasureSpec.getSize(heightMeasureSpec) - footerSize;
					} else {
						((LayoutParams) mFooter.getLayoutParams()).topMargin = MeasureSpec.getSize(heightMeasureSpec) - footerSize - getPaddingTop();
					}
					((LayoutParams) mFooter.getLayoutParams()).leftMargin = 0;

					((LayoutParams) mTabWidget.getLayoutParams()).rightMargin = 0;
					((LayoutParams) mTabContent.getLayoutParams()).rightMargin = 0;
					((LayoutParams) mTabContent.getLayoutParams()).bottomMargin = footerSize;
				} else {
					if (reserveHeaderSpacing) {
						((LayoutParams) mFooter.getLayoutParams()).topMargin = headerHeight + translucentReserve;
					} else {
						((LayoutParams) mFooter.getLayoutParams()).topMargin = 0;
					}
					((LayoutParams) mFooter.getLayoutParams()).leftMargin = MeasureSpec.getSize(widthMeasureSpec) - footerSize;

					((LayoutParams) mTabWidget.getLayoutParams()).rightMargin = footerSize;
					((LayoutParams) mTabContent.getLayoutParams()).rightMargin = footerSize;
					((LayoutParams) mTabContent.getLayoutParams()).bottomMargin = 0;
				}
			} else {
				((LayoutParams) mTabWidget.getLayoutParams()).rightMargin = 0;
				((LayoutParams) mTabContent.getLayoutParams()).rightMargin = 0;
				((LayoutParams) mTabContent.getLayoutParams()).bottomMargin = 0;
			}
		}

		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	public void onTouchModeChanged(boolean isInTouchMode) {

	}

	/**
	 * The profiling log is written only under the debug flag or when the profiler.performance
	 * property is 1. The current fragment is paused only while the activity is resumed and the
	 * fragment is resumed.
	 */
	void pauseCurrentTab() {
		if(HtcBuildFlag.Htc_DEBUG_flag || SystemProperties.getInt("profiler.performance", 0) == 1){
			Log.v("AutoTest", "[AutoProf](301) [LAUNCH_TIME][Carousel][Tab changed][START] CarouselHost.pauseCurrentTab()");
		}
		if(mCarousel == null || mCarousel.getActivity() == null || !mCarousel.getActivity().isResumed())
			return;
		Fragment fragment = mLocalFragmentManager.getFragment(mCurrentTabTag);
		if (fragment != null && fragment.isResumed())
			mLocalFragmentManager.pauseFragment(fragment);
	}

	/**
	 * Runs only when the spec and task tags match and the stored intent differs from the task's
	 * intent, extras included. sync then applies its own extras-ignoring check, so only a change
	 * outside the extras marks the strategy dirty and lets tabClosed drop the fragment. When this
	 * tab is current, its content view is rebuilt at once.
	 */
	void removeFragmentIfRunning(TabSpec spec, TaskInfo task) {
		if (spec != null && task != null) {
			if (spec.getTag().equals(task.taskTag)){
				if (spec.mContentStrategy == null) {
					CarouselUtil.Log.e("ERROR: IntentContentStrategy is NULL at removeFragmentIfRunning()! TabSpec = " + spec);
				} else { 
				  if (!((IntentContentStrategy) spec.mContentStrategy).compareIntent(task.intentUri)) {
					spec.sync(task);
	
					spec.mContentStrategy.tabClosed();
					if(spec.mTag.equals(mCurrentTabTag)){
						mCurrentView = spec.mContentStrategy.getContentView();
						if(mCurrentView == null)
							CarouselUtil.Log.d("CarouselHost::setCurrentTabUtil(): Strange !, Current View is null");
						else
							mCurrentView.setDrawingCacheEnabled(false);
					}
				  }
				}
			}
		}
	}

	/**
	 * Refuses an empty tag and refuses to remove the last remaining tab. When the current tab is
	 * being removed, setNextTab records a neighbour in mBackupCurrentTag and the current tag is
	 * cleared. Database removal is left to removeTabByTag.
	 */
	boolean removeTab(String tag) {
		if (tag == null || tag.length() == 0){
			CarouselUtil.Log.e("Invalid tag. Can not delete");
			return false;
		}
		if (getTabCount() <= 1){
			CarouselUtil.Log.e("Can not delete last one tab");
			return false;
		}
		if (mCurrentTabTag != null && mCurrentTabTag.equals(tag)) {
			setNextTab();
			mCurrentTabTag = null;
		}

		TabSpec spec = getTabSpec(tag);
		if (spec != null) {
			ContentStrategy contentStrategy = spec.mContentStrategy;
			TaskInfo deletetask = new TaskInfo();
			Intent intent = new Intent();
			
			// The strategy is synced directly, so the tag check in TabSpec.sync is skipped. An
			// empty intent differs from any stored intent that has an action, which marks the
			// strategy dirty so that tabClosed removes its fragment.
			deletetask.intentUri = intent.toUri(0);
			contentStrategy.sync(deletetask);
			contentStrategy.tabClosed();

			return true;
		}

		return false;
	}

	public void removeTabByTag(String tag) {
		if (removeTab(tag)) {
			mCarousel.removeTagFromDB(tag);
		}
	}

	/**
	 * Passes through when the carousel is present and not pausing, or when this host has no
	 * parent. Otherwise it logs the call and sets a flag so that requestLayoutIfRequired performs
	 * the layout later.
	 */
	@Override
	public void requestLayout() {
		if(mCarousel != null && !mCarousel.isPausing() || getParent() == null)
			super.requestLayout();
		else{
			if(mCarousel != null){
				CarouselUtil.Log.e("The method requestLayout() has called in an illegal state. You should NOT call requestLayout() inside onPause().");
				CarouselUtil.CCLog.tw("Host.requestLayout, CarouselFragment.onPause!!!, Carousel = " + mCarousel.getCarouselString() + ", parent = " + getParent());
			}else{
				CarouselUtil.Log.e("CarouselHost.requestLayout, but mCarousel is null!!!");
				CarouselUtil.CCLog.tw("Host.requestLayout, mCarousel is null!!!, CarouselHost@" + Integer.toHexString(hashCode()) + ", parent = " + getParent());
			}
			mRequestLayoutWhenResuming = true;
		}
	}

	/**
	 * Replays first the held-back layout and then the held-back tab switch. Both are cleared, so a
	 * second call does nothing.
	 */
	public void requestLayoutIfRequired() {
		if (mRequestLayoutWhenResuming) {
			mRequestLayoutWhenResuming = false;
			super.requestLayout();
		}

		if (setCurrentTabBeforeResumed != null) {
			if (setCurrentTabBeforeResumed instanceof String) {
				setCurrentTabByTag((String) setCurrentTabBeforeResumed);
			} else if (setCurrentTabBeforeResumed instanceof Integer) {
				setCurrentTabUtil((Integer) setCurrentTabBeforeResumed);
			}
			setCurrentTabBeforeResumed = null;
		}
	}

	/**
	 * The mirror of pauseCurrentTab: it resumes the current fragment only when the activity is
	 * resumed and the fragment is not.
	 */
	void resumeCurrentTab() {
		if(mCarousel == null || mCarousel.getActivity() == null || !mCarousel.getActivity().isResumed())
			return;

		Fragment fragment = mLocalFragmentManager.getFragment(mCurrentTabTag);
		if (fragment != null && !fragment.isResumed())
			mLocalFragmentManager.resumeFragment(fragment);
	}

	public void setAlternativeTabName(String tag, CharSequence text) {
		mCarousel.setAlternativeTabName(tag, text);
	}

	void setBackupCurrentTag(String tag) {
		mBackupCurrentTag = tag;
	}

	public void setCount(String tag, int count) {
		mCarousel.setCountText(tag, Integer.toString(count));
	}

	public void setCountVisible(String tag, boolean countvisible) {
		mCarousel.setCountVisible(tag, countvisible);
	}

	/**
	 * An index outside 0 to count - 1 is ignored.
	 */
	public void setCurrentTabByIndex(int index) {
		if (index >= 0 && index < getTabCount())
			setCurrentTabUtil(index);
	}

	/**
	 * A null tag or an unknown tag selects the first tab. An unknown tag is still recorded in
	 * mBackupCurrentTag.
	 */
	public void setCurrentTabByTag(String tag) {
		if (tag == null) {
			setCurrentTabUtil(0);
		} else {
			mBackupCurrentTag = tag;
			int index = getPositionForTag(tag);
			if (index >= 0)
				setCurrentTabUtil(index);
			else
				setCurrentTabUtil(0);
		}
	}

	/**
	 * Does nothing while the carousel is detached, not added or being removed, or when the index
	 * is out of range.
	 */
	void setCurrentTabUtil(int index) {

		if(mCarousel.isDetached() || !mCarousel.isAdded() || mCarousel.isRemoving())
			return;

		if(index < 0 || index >= getTabCount() )
			return;
		
		// Same-tab shortcut. If the fragment has vanished, the tag is cleared and the full switch
		// below rebuilds it. Otherwise the gallery and listener are re-synced, the fragment is
		// resumed, and the container shows its real content.
		if (index == getPositionForTag(this.mCurrentTabTag) && mCurrentTabTag != null) {
			if (mLocalFragmentManager.getFragment(mCurrentTabTag) == null) {
				mCurrentTabTag = null;
			} else {
				if (this.mOnStateChangedListener != null) {
					this.mOnStateChangedListener.setCurrent(index);
				}
				mTabContent.setCurrentTab(index,false);
				resumeCurrentTab();
				CarouselUtil.Log.dd("ani", "@setCurrentTabUtil(return), to real");
				((CarouselTabContainer)mCurrentView).switchToContentView();
				return;
			}
		}

		// The outgoing container shows its fake view again, and the outgoing strategy drops its
		// fragment if its intent has changed.
		if(mCurrentView != null)
			((CarouselTabContainer)mCurrentView).switchToFakeView();
		if (mCurrentTabTag != null) {
			TabSpec spec = getTabSpec(mCurrentTabTag);
			if (spec == null) {
				throw new RuntimeException("bad ! spec is  null on the setCurrentTab");
			}

			if (spec.mContentStrategy == null) {
				CarouselUtil.Log.e("ERROR: IntentContentStrategy of previous tab is NULL at setCurrentTabUtil()! TabSpec = " + spec);
			} else {
				spec.mContentStrategy.tabClosed();
			}
		}

		TabSpec spec = getTabSpec(index);
		if (spec == null) {
			throw new RuntimeException("bad ! spec is  null on the setCurrentTab");
		}

		if (spec.mContentStrategy == null) {
			CarouselUtil.Log.e("ERROR: IntentContentStrategy of new tab is NULL at setCurrentTabUtil()! TabSpec = " + spec);
			return;
		}

		String tabTag = spec.getTag();
		String lastTabTag = mCurrentTabTag;
		// The current tag is updated before the listener and gallery are notified, so both see the
		// new tab.
		mCurrentTabTag = tabTag;

		if (mOnStateChangedListener != null) {
			mOnStateChangedListener.setCurrent(index);
		}

		mTabContent.setCurrentTab(index, false);

		mCurrentView = spec.mContentStrategy.getContentView();
        if(mCurrentView == null){
            CarouselUtil.Log.d("CarouselHost::setCurrentTabUtil(): Strange !, Current View is null ");
            return;
        }
        // Focus moves to the content only when the tab widget does not hold it, so focus on the
        // tabs is kept.
        if (!mTabWidget.hasFocus())
            mCurrentView.requestFocus();

        CarouselUtil.Log.dd("ani", "@setCurrentTabUtil, to real");
        ((CarouselTabContainer)mCurrentView).switchToContentView();
		// Menu visibility moves from the old fragment to the new one, and the old fragment is
		// paused before the new one is resumed.
		Fragment frag = null;
        if (lastTabTag != null){
  		  frag = mLocalFragmentManager.getFragment(lastTabTag);
      	  if(frag != null)
      		  frag.setMenuVisibility(false);
        }
      Fragment fragment = mLocalFragmentManager.getFragment(mCurrentTabTag);
      if(fragment != null)
		  fragment.setMenuVisibility(true);

		if(frag != null){
			mLocalFragmentManager.pauseFragment(frag);
		}
        
  	// If the activity is not resumed, the new fragment is left unresumed and its tag is stored, so
  	// requestLayoutIfRequired switches to it again later.
  	if (mCarousel.getActivity().isResumed()) {
			if(fragment != null)
				mLocalFragmentManager.resumeFragment(fragment);
		} else {
      CarouselUtil.Log.w("The activity is not resumed when the setCurrentTabUtil is called");
			setCurrentTabBeforeResumed = this.mCurrentTabTag;
		}
  	
		// The manager's current id and the carousel callbacks are updated last, and only then is
		// the external listener told.
		mLocalFragmentManager.setCurrentId(mCurrentTabTag);
		mCarousel.onCurrentTabChanged(mCurrentTabTag, lastTabTag);
		mCarousel.onCurrentTabChanged(mCurrentTabTag);
        invokeOnTabChangeListener();
	}

	/**
	 * A null footer is rejected. The old footer is hidden without animation, and the new one is
	 * shown without animation if the old one was showing or sliding in; otherwise the new footer
	 * is set to GONE.
	 */
	public void setFooter(View footer, ActionBarExt actionBar) {
		if (footer == null) {
			throw new IllegalArgumentException("footer is null.");
		}

		boolean wasShowing = isFooterShowing || isDoingFooterShowAnimation;
		hideFooter(false);

		mActionBar = actionBar;
		mFooter = footer;
		if(wasShowing)
			showFooter(false);
		else if (!isFooterShowing || isDoingFooterHideAnimation) {
			mFooter.setVisibility(View.GONE);
		}
	}

	void setIsProviderAp(boolean isProviderAP) {
		mIsProviderAP = isProviderAP;
	}

	/**
	 * Records the neighbour of the current tab: the previous one when the current tab is last,
	 * otherwise the next one. With 3 tabs, index 2 gives 1 and index 0 gives 1; an unknown current
	 * tag (-1) gives 0.
	 */
	void setNextTab() {
		int currentIndex = getPositionForTag(this.mCurrentTabTag);
		if (currentIndex == getTabCount() - 1)
			currentIndex--;
		else
			currentIndex++;

		TabSpec spec = getTabSpec(currentIndex);
		if (spec != null)
			mBackupCurrentTag = spec.getTag();
	}

	public void setOnScrollListener(OnScrollListener l) {
		mScrollListener = l;
	}

	public void setOnStateChangedListener(OnStateChangedListener listener) {
		mOnStateChangedListener = listener;
	}

	void setOnTabChangedListener(OnTabChangeListener l) {
		mOnTabChangeListener = l;
	}

	/**
	 * Enabling backgrounds applies them to containers whose fake-view check has already run;
	 * containers still pending get theirs in checkFakeScreen. Disabling removes every container
	 * background and marks every check as done, which also stops checkFakeScreen from adding fake
	 * views afterwards.
	 */
	public void setTabBackgroundEnabled(boolean show) {
		usingBackground = show;
    if (usingBackground) {
      Collection<TabSpec> values = mCarousel.getModel().getTabSpecTable().values();
      Iterator<TabSpec> iterator = values.iterator();
      while (iterator.hasNext()){
    	  TabSpec spec = iterator.next();
    	  IntentContentStrategy strategy = (IntentContentStrategy) spec.mContentStrategy;
    	  
    	  if(!strategy.needCheckFakeScreen){
  			CarouselUtil.Log.d("setup background of TabContainer: " + String.valueOf(strategy.contentView));
	    	  strategy.setBackground();
    	  }
      }
    }
    else{
		Collection<TabSpec> values = mCarousel.getModel().getTabSpecTable().values();
		Iterator<TabSpec> iterator = values.iterator();
		while (iterator.hasNext()){
			TabSpec spec = iterator.next();
			IntentContentStrategy strategy = (IntentContentStrategy) spec.mContentStrategy;
			CarouselUtil.Log.d("remove background of TabContainer: " + String.valueOf(strategy.contentView));
			strategy.removeBackground();
			strategy.needCheckFakeScreen = false;
		}
	}
	}

	/**
	 * Stores the managers and the group prefix, then gives the same content adapter to both the
	 * gallery and the tab widget, so tab positions and counts agree between them.
	 */
	void setup(CarouselFragment carousel, LocalFragmentManager local_fragmentmanager,
			CarouselContentAdapter carouselAdapter, CarouselReorderAdapter carouselReorderAdapter) {

		mLocalFragmentManager = local_fragmentmanager;
		mCarousel = carousel;

		mTabPrefix = mCarousel.getGId() + ":";

		mTabContent.setAdapter(carouselAdapter);
		mTabContent.setup(this);

		mTabWidget.setAdapter(carouselAdapter);
      
      //for translucent status bar
	    if (reserveHeaderSpacing)
	    {
	    	// The reserve applies only when the window's flags include FLAG_TRANSLUCENT_STATUS; it
	    	// is read as the pixel size of the given dimension id.
	    	if (WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS ==
	    			(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS & mCarousel.getActivity().getWindow()
	    					.getAttributes().flags))
	        translucentReserve = mContext.getResources().getDimensionPixelSize(17104912);
	    }
	}

	/**
	 * Does nothing without a footer, or when the footer is already shown or sliding in.
	 */
	public void showFooter(boolean animation) {
		if (mFooter != null) {
			if (display == null) {
				display = ((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			}

			boolean isPortrait = (display.getRotation() == Surface.ROTATION_0)
					|| (display.getRotation() == Surface.ROTATION_180);
			if (!isFooterShowing && !isDoingFooterShowAnimation) {
				showFooter(isPortrait, animation);
			}
		}
	}

	/**
	 * The content top is moved to the widget top plus widgetHeight. With animation, the bottom
	 * margin is first reduced by widgetHeight so the content keeps its height while it slides down
	 * from -widgetHeight to 0, and the margin is restored when the animation ends; for example, a
	 * widget of 60 takes the bottom margin from 0 to -60 and back to 0.
	 */
	public void showTabWidget(boolean needAnimation) {
		if (isDoingTabBarAnimation) {
			isDoingTabBarAnimation = false;
			mTabContent.clearAnimation();
		}

		if (mTabWidget.getVisibility() == View.VISIBLE) {
			return;
		} else {
			mTabWidget.setVisibility(View.VISIBLE);
			((LayoutParams) mTabContent.getLayoutParams()).topMargin = ((LayoutParams) mTabWidget.getLayoutParams()).topMargin + widgetHeight;
			if (needAnimation) {
				isDoingTabBarAnimation = true;

				((LayoutParams) mTabContent.getLayoutParams()).bottomMargin = ((LayoutParams) mTabContent.getLayoutParams()).bottomMargin
						- widgetHeight;
			}
			mTabContent.requestLayout();

			if (needAnimation) {
				TranslateAnimation animation = new TranslateAnimation(0, 0, -widgetHeight, 0);
				animation.setDuration(150);
				animation.setAnimationListener(new Animation.AnimationListener() {
					public void onAnimationEnd(Animation animation) {
						((LayoutParams) mTabContent.getLayoutParams()).bottomMargin += widgetHeight;
						mTabContent.requestLayout();
						isDoingTabBarAnimation = false;
					}

					public void onAnimationRepeat(Animation animation) {
					}

					public void onAnimationStart(Animation animation) {
					}
				});
				mTabContent.setAnimation(animation);
			}
		}
	}
}
