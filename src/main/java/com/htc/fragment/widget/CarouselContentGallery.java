/*
 * Lays out one child per adapter row, side by side at the gallery's full size, and shows page i by
 * scrolling to i times the width. populate rebuilds the children from the adapter's views when the
 * host is set up and whenever the adapter reports a change. A horizontal drag past the touch slop
 * scrolls the pages; on release, settle picks a target page from position or fling speed and
 * animates there with the Scroller through computeScroll. settled() then makes that page the
 * host's current tab, tells the scroll listener and runs the carousel's queued actions. Garbage
 * collection is disabled from the start of a drag until the settle finishes.
 */
package com.htc.fragment.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * The carousel's content pager: the tab containers side by side, one page each, the current one
 * shown. Dragging pages to a neighbour, which then becomes the current tab.
 */
public class CarouselContentGallery extends ViewGroup {
    /** Whether a drag may go past the first and last page and bounce back. */
    public boolean ENABLE_OVERSCROLL_BOUNCING = false;
    /** Set when the margins changed, so the next layout scrolls to the current page again. */
    boolean needRelayout;

    private CarouselContentAdapter mAdapter;
    private CarouselHost mHost;
    /**
     * Index of the shown page, kept within the page count by populate.
     */
    private int mCurrent;
    private final Scroller mScroller;
    private final int mTouchSlop;
    private final int mMinFlingVelocity;
    private VelocityTracker mVelocityTracker;
    /**
     * Last x seen during a drag; each move scrolls by the difference from it.
     */
    private float mLastX;
    /**
     * Down point, used to test the slop and whether the gesture is mostly horizontal.
     */
    private float mDownX;
    private float mDownY;
    private boolean mDragging;
    /**
     * Page a settle is heading for; -1 while no settle is pending.
     */
    private int mSettleTarget = -1;

    private final DataSetObserver mObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            // Any change in the adapter, including invalidation, rebuilds the pages.
            populate();
        }

        @Override
        public void onInvalidated() {
            populate();
        }
    };

    public CarouselContentGallery(Context context) {
        super(context);
        mScroller = new Scroller(context);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        mTouchSlop = configuration.getScaledTouchSlop();
        // Four times the platform minimum, so only a quick flick moves a page by speed rather than
        // by how far it was dragged.
        mMinFlingVelocity = configuration.getScaledMinimumFlingVelocity() * 4;
    }

    void setAdapter(CarouselContentAdapter adapter) {
        if (mAdapter != null) {
            // Unregisters from the old adapter so that it stops rebuilding these pages. The new
            // adapter must not be null.
            mAdapter.unregisterDataSetObserver(mObserver);
        }
        mAdapter = adapter;
        mAdapter.registerDataSetObserver(mObserver);
    }

    public CarouselContentAdapter getAdapter() {
        return mAdapter;
    }

    void setup(CarouselHost host) {
        mHost = host;
        // Until the host is set, populate does nothing, so pages first appear here.
        populate();
    }

    /**
     * Takes the containers of the adapter's tabs as pages, in order; containers no longer listed
     * go back to the host's hook.
     */
    private void populate() {
        if (mHost == null) {
            return;
        }
        int count = mAdapter.getCount();
        View[] pages = new View[count];
        for (int i = 0; i < count; i++) {
            pages[i] = mAdapter.getView(i, null, this);
        }
        // If the children already are these views in this order, nothing is detached or re-added.
        boolean same = count == getChildCount();
        for (int i = 0; same && i < count; i++) {
            same = getChildAt(i) == pages[i];
        }
        if (same) {
            return;
        }
        // Removes from the end so the remaining indexes stay valid. A container that is no longer
        // listed is handed to the host's tab hook under its content description.
        for (int i = getChildCount() - 1; i >= 0; i--) {
            View child = getChildAt(i);
            removeViewAt(i);
            if (indexOf(pages, child) < 0 && child instanceof CarouselTabContainer) {
                mHost.mTabHook.addTab(String.valueOf(child.getContentDescription()), child);
            }
        }
        for (View page : pages) {
            // A view may have only one parent, so it is detached from any other parent before
            // addView.
            if (page.getParent() != null) {
                ((ViewGroup) page.getParent()).removeView(page);
            }
            addView(page);
        }
        // Clamps the current page. With 3 pages a current index of 5 becomes 2, and with no pages
        // it becomes 0.
        mCurrent = Math.max(0, Math.min(mCurrent, count - 1));
        needRelayout = true;
    }

    private static int indexOf(View[] views, View view) {
        for (int i = 0; i < views.length; i++) {
            if (views[i] == view) {
                return i;
            }
        }
        return -1;
    }

    /** Shows the page at the index, scrolling there when animate. */
    void setCurrentTab(int index, boolean animate) {
        mCurrent = index;
        // The tab widget is switched right away, before any scrolling.
        mHost.mTabWidget.setCurrentTab(index);
        int x = index * getWidth();
        // Animates only once the gallery has been laid out with a width; otherwise it cancels any
        // scroll and jumps straight there.
        if (animate && getWidth() > 0) {
            settle(index, 0);
        } else {
            mScroller.forceFinished(true);
            scrollTo(x, 0);
        }
    }

    /** Whether the pages are being dragged or are scrolling. */
    boolean isBusy() {
        return mDragging || !mScroller.isFinished();
    }

    public View getSelectedView() {
        return mCurrent < getChildCount() ? getChildAt(mCurrent) : null;
    }

    /** Stops any drag or settle: the pages land on the current or settling page and end as settled. */
    void doPause() {
        if (mDragging) {
            // A drag that is interrupted lands on the current page.
            mSettleTarget = mCurrent;
        }
        mDragging = false;
        mScroller.forceFinished(true);
        // Finishes a pending settle now, so the listener still gets onStop and the queued actions
        // run.
        if (mSettleTarget >= 0) {
            settled();
        }
        scrollTo(mCurrent * getWidth(), 0);
        // Re-enables collection in case a drag had disabled it.
        CarouselUtil.disableGc(false);
    }

    /** Lets the pages take focus again. */
    void checkChildFocus() {
        setDescendantFocusability(FOCUS_AFTER_DESCENDANTS);
    }

    /** Keeps focus away from the pages, e.g. while the editor covers them. */
    void dontCheckChildFocus() {
        setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
        int childWidth = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        int childHeight = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(childWidth, childHeight);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        for (int i = 0; i < getChildCount(); i++) {
            // Page i spans i to i+1 widths; with a width of 720, page 2 spans 1440 to 2160.
            getChildAt(i).layout(i * width, 0, (i + 1) * width, b - t);
        }
        // Re-scrolls to the current page only when no scroll or drag is under way, so a layout
        // never jumps a moving page.
        if ((changed || needRelayout) && mScroller.isFinished() && !mDragging) {
            needRelayout = false;
            scrollTo(mCurrent * width, 0);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = mLastX = ev.getX();
                mDownY = ev.getY();
                // A touch while pages are still scrolling is taken, so the finger catches them.
                return !mScroller.isFinished();
            case MotionEvent.ACTION_MOVE:
                float dx = Math.abs(ev.getX() - mDownX);
                // Takes the gesture only when it is past the slop and more horizontal than
                // vertical, leaving vertical gestures to the pages.
                if (dx > mTouchSlop && dx > Math.abs(ev.getY() - mDownY)) {
                    startDrag(ev);
                }
                return mDragging;
            default:
                return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // With no pages there is nothing to drag.
        if (getChildCount() == 0) {
            return false;
        }
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = mLastX = ev.getX();
                mDownY = ev.getY();
                if (!mScroller.isFinished()) {
                    startDrag(ev);
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                // Once the gallery has the touch, only the horizontal slop is checked.
                if (!mDragging && Math.abs(ev.getX() - mDownX) > mTouchSlop) {
                    startDrag(ev);
                }
                if (mDragging) {
                    int width = getWidth();
                    int over = ENABLE_OVERSCROLL_BOUNCING ? width / 3 : 0;
                    // Moving the finger left raises scrollX and shows later pages.
                    int x = getScrollX() + Math.round(mLastX - ev.getX());
                    // With a width of 720 and 3 pages, scrollX stays within 0 to 1440, or -240 to
                    // 1680 when bouncing is on.
                    x = Math.max(-over, Math.min(x, (getChildCount() - 1) * width + over));
                    scrollTo(x, 0);
                    mLastX = ev.getX();
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mDragging) {
                    mVelocityTracker.computeCurrentVelocity(1000);
                    float velocity = mVelocityTracker.getXVelocity();
                    // At least 1, so the division below cannot be by zero before layout.
                    int width = Math.max(1, getWidth());
                    // Nearest page by position: a scrollX of 1000 at a width of 720 gives 1.39,
                    // which rounds to page 1.
                    int target = Math.round((float) getScrollX() / width);
                    if (Math.abs(velocity) > mMinFlingVelocity) {
                        // A fast flick moves exactly one page from the current page. A negative
                        // velocity, finger moving left, goes to the next page.
                        target = mCurrent + (velocity < 0 ? 1 : -1);
                    }
                    mDragging = false;
                    settle(Math.max(0, Math.min(target, getChildCount() - 1)), velocity);
                }
                mVelocityTracker.recycle();
                mVelocityTracker = null;
                return true;
        }
        return true;
    }

    private void startDrag(MotionEvent ev) {
        mDragging = true;
        mLastX = ev.getX();
        // Stops any settle, so a caught page stays under the finger.
        mScroller.forceFinished(true);
        // Keeps parents from taking the rest of the gesture.
        getParent().requestDisallowInterceptTouchEvent(true);
        CarouselUtil.disableGc(true);
        if (mHost.mScrollListener != null) {
            // The listener gets onStart with the tag of the tab shown before the drag.
            mHost.mScrollListener.onStart(mHost, mHost.getCurrentTabTag());
        }
    }

    /** Scrolls to the target page; once there, the page is the current tab. */
    private void settle(int target, float velocity) {
        mSettleTarget = target;
        int dx = target * getWidth() - getScrollX();
        // Already on the target, so it settles at once without animating.
        if (dx == 0) {
            settled();
            return;
        }
        // With no velocity it takes 300 ms. Otherwise it takes the distance divided by the speed
        // plus 100 ms, capped at 300: 360 px at 2400 px/s gives 150 + 100 = 250 ms.
        int duration = velocity == 0 ? 300 : Math.min(300, (int) (Math.abs(dx) * 1000 / Math.abs(velocity)) + 100);
        mScroller.startScroll(getScrollX(), 0, dx, 0, duration);
        // Causes computeScroll to run on the next frame.
        postInvalidateOnAnimation();
    }

    /**
     * Makes the settled page the current tab and runs the settings that waited while the pages
     * were busy.
     */
    private void settled() {
        int target = mSettleTarget;
        // Cleared first so that computeScroll does not settle a second time.
        mSettleTarget = -1;
        CarouselUtil.disableGc(false);
        // Read before switching, so onStop receives both the old tag and the new one.
        String from = mHost.getCurrentTabTag();
        if (target != mCurrent) {
            // Switches the host's tab only when the page actually changed.
            mHost.setCurrentTabByIndex(target);
        }
        if (mHost.mScrollListener != null) {
            mHost.mScrollListener.onStop(mHost, from, mHost.getCurrentTabTag());
        }
        mHost.getCarousel().executeQueuedActions();
    }

    @Override
    public void computeScroll() {
        // Moves one animation step per frame. Once the scroller is done and a target is pending,
        // the settle completes.
        if (mScroller.computeScrollOffset()) {
            scrollTo(mScroller.getCurrX(), 0);
            postInvalidateOnAnimation();
        } else if (mSettleTarget >= 0) {
            settled();
        }
    }
}
