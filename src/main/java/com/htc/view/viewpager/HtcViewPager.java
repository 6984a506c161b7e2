/*
 * Pages an adapter's views side by side along one axis, moving between them by scrolling its own
 * content while the children stay where onLayout put them. Each page sits at its position times
 * the page size, so the scroll position divided by the page size gives the page at the top of the
 * view. Touches pass through onInterceptTouchEvent and onTouchEvent into startTouch,
 * checkStartDrag and performDrag. On release, determineTargetPage picks a page and
 * setCurrentItemInternal settles there with a Scroller that settleStep advances once per animation
 * frame. mItems holds the live pages, which populate keeps to a window around mCurItem, and
 * mScrollState decides whether layout snaps the scroll to the current page.
 */
package com.htc.view.viewpager;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.Scroller;

import com.htc.view.viewpager.view.MotionEventCompat;

import java.util.ArrayList;

/**
 * A pager that lays its pages side by side along its orientation (0 horizontal, otherwise
 * vertical) and pages through them by drag and fling. It keeps the current page and one page on
 * each side alive through its adapter.
 */
public class HtcViewPager extends ViewGroup {
    /**
     * Scroll states passed to onPageScrollStateChanged; onLayout resets the scroll only while
     * idle, and startTouch can catch a page only while settling.
     */
    public static final int SCROLL_STATE_IDLE = 0;
    public static final int SCROLL_STATE_DRAGGING = 1;
    public static final int SCROLL_STATE_SETTLING = 2;

    /**
     * Pages kept alive on each side of the current one; with 1, pages 4, 5 and 6 live when page 5
     * is current, and only 0 and 1 when page 0 is.
     */
    private static final int OFFSCREEN_PAGES = 1;
    /**
     * Least travel in dp that a release must cover to count as a fling; the constructor turns it
     * into pixels.
     */
    private static final int MIN_FLING_DISTANCE_DIP = 25;
    /**
     * Cap in milliseconds on every settle, applied last in computeDuration.
     */
    private static final int MAX_SETTLE_DURATION = 600;

    /** Told of the paging; a page view that implements it hears from its pager. */
    public interface OnPageChangeListener {
        void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);
        void onPageSelected(int position);
        void onPageScrollStateChanged(int state);
    }

    /** A live page: the adapter's key for it and its position. */
    protected static class ItemInfo {
        /**
         * The key that instantiateItem returned; isViewFromObject maps child views back to it.
         */
        public Object object;
        /**
         * Adapter position, which also fixes where onLayout places the page.
         */
        public int position;
    }

    /**
     * Pixels a move must exceed along the paging axis before a drag starts; protected so
     * subclasses can change it.
     */
    protected int mTouchSlop;

    /**
     * Live pages in creation order rather than position order, so lookups scan the list; populate
     * keeps it to at most 1 + 2 * OFFSCREEN_PAGES entries.
     */
    private final ArrayList<ItemInfo> mItems = new ArrayList<ItemInfo>();
    private HtcPagerAdapter mAdapter;
    /**
     * Index of the current page; setCurrentItemInternal and dataSetChanged clamp it to 0..count-1,
     * while setAdapter sets it to 0 whatever the count.
     */
    private int mCurItem;
    /**
     * 0 pages horizontally through scrollX and widths; any other value pages vertically through
     * scrollY and heights.
     */
    private int mOrientation;
    private int mScrollState = SCROLL_STATE_IDLE;
    private boolean mFastScrollingEnabled;
    /**
     * Created on the first settle, using the curve from createInterpolator, and reused for every
     * later settle.
     */
    private Scroller mScroller;
    /**
     * Obtained on the first tracked event and recycled by endDrag, so each gesture starts with
     * fresh samples.
     */
    private VelocityTracker mVelocityTracker;
    private int mMinimumVelocity;
    private int mMaximumVelocity;
    private int mFlingDistance;
    /**
     * True from startDrag until endDrag; while it holds, onInterceptTouchEvent claims the gesture
     * from the child pages.
     */
    private boolean mIsBeingDragged;
    /**
     * Paging-axis coordinate of the down, used for the slop check and the release distance.
     */
    private float mInitialMotion;
    /**
     * Cross-axis coordinate of the down, so a drag starts only when the motion is mostly along the
     * paging axis.
     */
    private float mInitialCrossMotion;
    /**
     * Paging-axis coordinate last applied by performDrag; each move scrolls by its difference from
     * this value.
     */
    private float mLastMotion;
    /**
     * Posted with postOnAnimation, so each settle step runs on the next animation frame;
     * startTouch removes it to catch a settling page.
     */
    private final Runnable mSettleStep = new Runnable() {
        @Override
        public void run() {
            settleStep();
        }
    };

    public HtcViewPager(Context context) {
        this(context, null);
    }

    public HtcViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Slop and fling velocities come from the platform configuration, already scaled for the
        // screen.
        final ViewConfiguration configuration = ViewConfiguration.get(context);
        mTouchSlop = configuration.getScaledTouchSlop();
        mMinimumVelocity = configuration.getScaledMinimumFlingVelocity();
        mMaximumVelocity = configuration.getScaledMaximumFlingVelocity();
        // Truncates on the cast: 25 dp at density 1.5 gives 37 pixels.
        mFlingDistance = (int) (MIN_FLING_DISTANCE_DIP * getResources().getDisplayMetrics().density);
    }

    /** Replaces the adapter: the old one's pages are destroyed and paging restarts at page 0. */
    public void setAdapter(HtcPagerAdapter adapter) {
        // The old adapter is detached first, so its notifyDataSetChanged no longer reaches this
        // pager, and then each live page is handed back to it for destruction.
        if (mAdapter != null) {
            mAdapter.setPager(null);
            for (ItemInfo ii : mItems) {
                mAdapter.destroyItem(this, ii.position, ii.object);
            }
            mItems.clear();
        }
        mAdapter = adapter;
        // Resets to the first page and a zero scroll before any page of the new adapter exists.
        mCurItem = 0;
        scrollToPosition(0);
        if (adapter != null) {
            adapter.setPager(this);
            // populate builds the first window of pages; it requests no layout itself, which is
            // why requestLayout follows.
            populate();
        }
        requestLayout();
    }

    public int getCurrentItem() {
        return mCurItem;
    }

    public void setOrientation(int orientation) {
        mOrientation = orientation;
        requestLayout();
    }

    public int getOrientation() {
        return mOrientation;
    }

    /** When enabled, a touch during a settle catches the page and drags it on at once. */
    public void setFastScrollingEnabled(boolean enabled) {
        mFastScrollingEnabled = enabled;
    }

    /**
     * Returns null when no page is live at that position, for example one outside the window.
     */
    protected ItemInfo infoForPosition(int position) {
        for (ItemInfo ii : mItems) {
            if (ii.position == position) {
                return ii;
            }
        }
        return null;
    }

    /**
     * Matches a child view to its live page through the adapter; onLayout skips a view that
     * matches no live page.
     */
    private ItemInfo infoForChild(View child) {
        for (ItemInfo ii : mItems) {
            if (mAdapter.isViewFromObject(child, ii.object)) {
                return ii;
            }
        }
        return null;
    }

    /** The settle's duration in milliseconds for a move by (dx, dy) at the fling velocity. */
    protected int computeDuration(int dx, int dy, int velocity, int pageSize) {
        // The base duration grows with the distance in pages: a 300-pixel move on a 600-pixel page
        // gives (1 + 0.5) * 200 = 300 ms.
        final int distance = Math.abs(dx) + Math.abs(dy);
        int duration = pageSize > 0 ? (int) ((1 + (float) distance / pageSize) * 200) : 200;
        // A fling can shorten the base to four times the time the distance takes at the release
        // velocity: 300 pixels at 6000 px/s gives 4 * 50 = 200 ms, while at 3000 px/s it gives
        // 400, so 300 ms stands.
        if (velocity != 0) {
            duration = Math.min(duration, 4 * Math.round(1000f * distance / Math.abs(velocity)));
        }
        // The cap applies after both: a two-page move already reaches it, since (1 + 2) * 200 =
        // 600.
        return Math.min(duration, MAX_SETTLE_DURATION);
    }

    /** The settle's curve. */
    protected Interpolator createInterpolator() {
        // The settle starts fast and slows into the page; the Scroller is created once, so a
        // subclass's curve is read only on the first settle.
        return new DecelerateInterpolator();
    }

    protected void setScrollState(int newState) {
        // Repeated states are dropped, so listeners hear each change only once.
        if (mScrollState == newState) {
            return;
        }
        mScrollState = newState;
        final int count = getChildCount();
        // Every child that implements the listener hears the change, whichever page it shows.
        for (int i = 0; i < count; i++) {
            final View child = getChildAt(i);
            if (child instanceof OnPageChangeListener) {
                ((OnPageChangeListener) child).onPageScrollStateChanged(newState);
            }
        }
    }

    /** The adapter's data changed: pages it reports as POSITION_NONE are rebuilt. */
    void dataSetChanged() {
        // Walks backwards so that removing an entry does not shift the entries still to be
        // visited.
        for (int i = mItems.size() - 1; i >= 0; i--) {
            final ItemInfo ii = mItems.get(i);
            // Pages the adapter still places keep their old position; only the ones reported as
            // POSITION_NONE are removed and destroyed.
            final int newPos = mAdapter.getItemPosition(ii.object);
            if (newPos == HtcPagerAdapter.POSITION_NONE) {
                mItems.remove(i);
                mAdapter.destroyItem(this, ii.position, ii.object);
            }
        }
        // Clamps the current page into the new count: with mCurItem 4 and a count of 3 it becomes
        // 2, and listeners hear onPageSelected(2). A count of 0 gives min(4, -1) = -1, and the
        // clamp returns 0.
        final int item = Math.max(0, Math.min(mCurItem, mAdapter.getCount() - 1));
        final boolean selected = item != mCurItem;
        mCurItem = item;
        // populate then drops the pages outside the window around the clamped page and creates the
        // missing ones.
        populate();
        if (selected) {
            dispatchPageSelected(item);
        }
        requestLayout();
    }

    /** Destroys the pages out of the window around the current page and creates those missing. */
    private void populate() {
        if (mAdapter == null) {
            return;
        }
        // The window is mCurItem ± OFFSCREEN_PAGES clipped to 0..count-1; with a count of 0, last
        // is -1, so every live page is destroyed and none is created.
        final int first = Math.max(0, mCurItem - OFFSCREEN_PAGES);
        final int last = Math.min(mAdapter.getCount() - 1, mCurItem + OFFSCREEN_PAGES);
        // Backwards, so that indexes stay valid while entries are removed.
        for (int i = mItems.size() - 1; i >= 0; i--) {
            final ItemInfo ii = mItems.get(i);
            if (ii.position < first || ii.position > last) {
                mItems.remove(i);
                mAdapter.destroyItem(this, ii.position, ii.object);
            }
        }
        // Creates pages only at positions without a live entry, so a page kept through a data
        // change is not built twice.
        for (int position = first; position <= last; position++) {
            if (infoForPosition(position) == null) {
                final ItemInfo ii = new ItemInfo();
                ii.position = position;
                ii.object = mAdapter.instantiateItem(this, position);
                mItems.add(ii);
            }
        }
    }

    /**
     * One page along the paging axis: the view's size minus its padding, which is the exact size
     * onMeasure gives each child.
     */
    private int getPageSize() {
        return mOrientation == 0 ? getWidth() - getPaddingLeft() - getPaddingRight()
                : getHeight() - getPaddingTop() - getPaddingBottom();
    }

    /**
     * Scroll along the paging axis only; scrollToPosition keeps the other axis at 0.
     */
    private int getScrollPosition() {
        return mOrientation == 0 ? getScrollX() : getScrollY();
    }

    private void scrollToPosition(int position) {
        if (mOrientation == 0) {
            scrollTo(position, 0);
        } else {
            scrollTo(0, position);
        }
    }

    /**
     * Reads pointer 0 on the paging axis when alongPages is true and on the cross axis otherwise;
     * in vertical orientation, true gives Y.
     */
    private float getMotion(MotionEvent ev, boolean alongPages) {
        return (mOrientation == 0) == alongPages ? MotionEventCompat.getX(ev, 0)
                : MotionEventCompat.getY(ev, 0);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Takes the size the parent offers (0 for an unspecified spec), then measures each visible
        // child to exactly the padded inner size, which is one page.
        setMeasuredDimension(getDefaultSize(0, widthMeasureSpec),
                getDefaultSize(0, heightMeasureSpec));
        final int childWidthSpec = MeasureSpec.makeMeasureSpec(
                getMeasuredWidth() - getPaddingLeft() - getPaddingRight(), MeasureSpec.EXACTLY);
        final int childHeightSpec = MeasureSpec.makeMeasureSpec(
                getMeasuredHeight() - getPaddingTop() - getPaddingBottom(), MeasureSpec.EXACTLY);
        final int count = getChildCount();
        for (int i = 0; i < count; i++) {
            final View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                child.measure(childWidthSpec, childHeightSpec);
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Pages are placed by adapter position, not by child index: page 2 with 600-pixel pages
        // goes at paddingLeft + 1200 when horizontal.
        final int pageSize = getPageSize();
        final int count = getChildCount();
        for (int i = 0; i < count; i++) {
            final View child = getChildAt(i);
            final ItemInfo ii = infoForChild(child);
            if (ii == null || child.getVisibility() == GONE) {
                continue;
            }
            final int left = getPaddingLeft() + (mOrientation == 0 ? ii.position * pageSize : 0);
            final int top = getPaddingTop() + (mOrientation == 0 ? 0 : ii.position * pageSize);
            child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
        }
        // Snaps only when idle, so a layout during a drag or settle does not make the content
        // jump; page 2 of 600 pixels scrolls to 1200.
        if (mScrollState == SCROLL_STATE_IDLE) {
            scrollToPosition(mCurItem * pageSize);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Up and cancel end any drag and leave the gesture to the children; endDrag also recycles
        // the tracker.
        final int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            endDrag();
            return false;
        }
        // Sampling starts at the down, so the release velocity in onTouchEvent includes the moves
        // seen while intercepting.
        trackVelocity(ev);
        if (action == MotionEvent.ACTION_DOWN) {
            startTouch(ev);
        } else if (action == MotionEvent.ACTION_MOVE && !mIsBeingDragged) {
            checkStartDrag(ev);
        }
        // Returning true takes the rest of the gesture from the child pages once a drag has
        // started.
        return mIsBeingDragged;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // With no pages the pager takes no touches, so they are left to the parent.
        if (mAdapter == null || mAdapter.getCount() == 0) {
            return false;
        }
        trackVelocity(ev);
        switch (ev.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            // A down during a settle that may not be caught returns false, and the view then
            // receives no more of that gesture.
            return startTouch(ev);
        case MotionEvent.ACTION_MOVE:
            // A drag can also start here when no child took the down, and the move that starts it
            // scrolls at once.
            if (!mIsBeingDragged) {
                checkStartDrag(ev);
            }
            if (mIsBeingDragged) {
                performDrag(getMotion(ev, true));
            }
            break;
        case MotionEvent.ACTION_UP:
            if (mIsBeingDragged) {
                // Pixels per second, capped at the platform maximum; a positive value means the
                // finger moved towards larger coordinates.
                mVelocityTracker.computeCurrentVelocity(1000, mMaximumVelocity);
                final int velocity = (int) (mOrientation == 0 ? mVelocityTracker.getXVelocity()
                        : mVelocityTracker.getYVelocity());
                // Travel since the down along the paging axis; together with the velocity it tells
                // a fling from a slow release.
                final int distance = (int) (getMotion(ev, true) - mInitialMotion);
                setCurrentItemInternal(determineTargetPage(velocity, distance), velocity);
            }
            endDrag();
            break;
        case MotionEvent.ACTION_CANCEL:
            if (mIsBeingDragged) {
                // A cancelled drag settles back to the current page with no fling velocity.
                setCurrentItemInternal(mCurItem, 0);
            }
            endDrag();
            break;
        default:
            break;
        }
        // Once the down is accepted, every later event of the gesture is consumed.
        return true;
    }

    /** Returns false for a touch that comes during a settle it may not catch. */
    private boolean startTouch(MotionEvent ev) {
        // Records where the touch starts on both axes, for the slop and direction checks.
        mInitialMotion = mLastMotion = getMotion(ev, true);
        mInitialCrossMotion = getMotion(ev, false);
        // During a settle the touch is either refused, or it stops the Scroller where it is and
        // becomes a drag without crossing the slop.
        if (mScrollState == SCROLL_STATE_SETTLING) {
            if (!mFastScrollingEnabled) {
                return false;
            }
            // Removing the pending frame keeps settleStep from scrolling again after the abort.
            removeCallbacks(mSettleStep);
            mScroller.abortAnimation();
            startDrag();
        }
        return true;
    }

    private void checkStartDrag(MotionEvent ev) {
        // A drag starts only when the travel along the paging axis exceeds both the slop and the
        // cross-axis travel, and never while settling, where only startTouch can take over; 20
        // pixels along and 5 across with a slop of 16 starts it.
        final float delta = getMotion(ev, true) - mInitialMotion;
        final float crossDelta = Math.abs(getMotion(ev, false) - mInitialCrossMotion);
        if (mScrollState != SCROLL_STATE_SETTLING && Math.abs(delta) > mTouchSlop
                && Math.abs(delta) > crossDelta) {
            // Moves the reference point by the slop towards the finger, so the first scroll covers
            // only the travel past the slop: a down at 100, a slop of 16 and a finger at 130 give
            // 116, and performDrag then scrolls by -14.
            mLastMotion = mInitialMotion + (delta > 0 ? mTouchSlop : -mTouchSlop);
            startDrag();
        }
    }

    /**
     * Asks the parent not to intercept, so a scrolling parent cannot take the gesture partway
     * through.
     */
    private void startDrag() {
        mIsBeingDragged = true;
        setScrollState(SCROLL_STATE_DRAGGING);
        final ViewParent parent = getParent();
        if (parent != null) {
            parent.requestDisallowInterceptTouchEvent(true);
        }
    }

    /**
     * Leaves mScrollState as it is; the release path in onTouchEvent moves it on through
     * setCurrentItemInternal.
     */
    private void endDrag() {
        mIsBeingDragged = false;
        if (mVelocityTracker != null) {
            mVelocityTracker.recycle();
            mVelocityTracker = null;
        }
    }

    /**
     * Obtains a new tracker on the first event after endDrag.
     */
    private void trackVelocity(MotionEvent ev) {
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(ev);
    }

    private void performDrag(float motion) {
        // A finger moving towards larger coordinates gives a negative delta, which scrolls back
        // towards earlier pages.
        final float delta = mLastMotion - motion;
        mLastMotion = motion;
        // The scroll is kept within 0..(count-1) * pageSize, so a drag never shows past the first
        // or last page; 3 pages of 600 pixels allow 0..1200.
        final int max = Math.max(0, (mAdapter.getCount() - 1) * getPageSize());
        final int position = (int) Math.max(0, Math.min(max, getScrollPosition() + delta));
        scrollToPosition(position);
        pageScrolled(position);
    }

    /** A fling goes one page its way; a slow release goes to the page that shows most. */
    private int determineTargetPage(int velocity, int distance) {
        // Before a page size is known, the target stays the current page.
        final int pageSize = getPageSize();
        if (pageSize <= 0) {
            return mCurItem;
        }
        final int position = getScrollPosition();
        // The page at the top of the scroll: position 900 with 600-pixel pages gives page 1, 300
        // pixels into it.
        final int page = position / pageSize;
        // A fling needs both the distance and the speed; a positive velocity keeps the page at the
        // top of the scroll and a negative one takes the next, so page 1 or page 2 in the case
        // above.
        if (Math.abs(distance) > mFlingDistance && Math.abs(velocity) > mMinimumVelocity) {
            return velocity > 0 ? page : page + 1;
        }
        // Otherwise the next page wins once more than half of it shows: 300 pixels into a
        // 600-pixel page stays on page 1, and 301 moves to page 2.
        return page + (position - page * pageSize > pageSize / 2 ? 1 : 0);
    }

    private void setCurrentItemInternal(int item, int velocity) {
        // The clamp catches page + 1 from a fling at the last page, which would be one past the
        // end.
        item = Math.max(0, Math.min(item, mAdapter.getCount() - 1));
        final boolean selected = item != mCurItem;
        mCurItem = item;
        // populate runs before dispatchPageSelected, so the window around the new page exists when
        // listeners hear of the selection.
        populate();
        if (selected) {
            dispatchPageSelected(item);
        }
        final int start = getScrollPosition();
        final int delta = item * getPageSize() - start;
        // Already in place: no animation runs and the state goes straight to idle.
        if (delta == 0) {
            setScrollState(SCROLL_STATE_IDLE);
            return;
        }
        if (mScroller == null) {
            mScroller = new Scroller(getContext(), createInterpolator());
        }
        // The duration uses the distance on the paging axis; -300 on 600-pixel pages with no
        // velocity gives 300 ms.
        final int duration = mOrientation == 0 ? computeDuration(delta, 0, velocity, getPageSize())
                : computeDuration(0, delta, velocity, getPageSize());
        // Settling is set before the first frame, so onLayout stops snapping the scroll and
        // startTouch can catch the page.
        setScrollState(SCROLL_STATE_SETTLING);
        if (mOrientation == 0) {
            mScroller.startScroll(start, 0, delta, 0, duration);
        } else {
            mScroller.startScroll(0, start, 0, delta, duration);
        }
        // Frames are driven by posting mSettleStep rather than through computeScroll.
        postOnAnimation(mSettleStep);
    }

    private void settleStep() {
        // Each frame applies the Scroller's current offset and reports it; a new frame is posted
        // until the Scroller finishes, and then the state goes idle.
        if (mScroller.computeScrollOffset()) {
            final int position = mOrientation == 0 ? mScroller.getCurrX() : mScroller.getCurrY();
            scrollToPosition(position);
            pageScrolled(position);
            if (!mScroller.isFinished()) {
                postOnAnimation(mSettleStep);
                return;
            }
        }
        setScrollState(SCROLL_STATE_IDLE);
    }

    /** Tells the page at the top of the scroll how far it has moved away. */
    private void pageScrolled(int scrollPosition) {
        // Before layout there is no page size, so nothing is reported.
        final int pageSize = getPageSize();
        if (pageSize <= 0) {
            return;
        }
        // Splits the scroll into the page at its top and the pixels past it: 900 on 600-pixel
        // pages is page 1 at 300 pixels, an offset of 0.5.
        final int position = scrollPosition / pageSize;
        final int offsetPixels = scrollPosition - position * pageSize;
        final ItemInfo ii = infoForPosition(position);
        final int count = getChildCount();
        // Only the child belonging to that page hears it, and only if it implements the listener;
        // when that page is not live, the loop does not run.
        for (int i = 0; ii != null && i < count; i++) {
            final View child = getChildAt(i);
            if (child instanceof OnPageChangeListener && mAdapter.isViewFromObject(child, ii.object)) {
                ((OnPageChangeListener) child).onPageScrolled(position,
                        (float) offsetPixels / pageSize, offsetPixels);
            }
        }
    }

    /**
     * Every listening child hears the new index, not only the selected page.
     */
    private void dispatchPageSelected(int position) {
        final int count = getChildCount();
        for (int i = 0; i < count; i++) {
            final View child = getChildAt(i);
            if (child instanceof OnPageChangeListener) {
                ((OnPageChangeListener) child).onPageSelected(position);
            }
        }
    }
}
