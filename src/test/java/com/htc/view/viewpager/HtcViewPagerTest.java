/*
 * Drives an HtcViewPager with real MotionEvents under Robolectric and checks where it settles,
 * which pages exist and what the pages heard. showPager builds a 300-pixel square pager over the
 * shared Adapter, which records every Page it creates. drag and send feed it a down, evenly spaced
 * moves and an up, all stamped with the downTime field. Each test idles the main looper after a
 * gesture so the settle can finish before its assertions read the scroll position and current
 * item.
 */
package com.htc.view.viewpager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HtcViewPagerTest {
    /**
     * Width and height in pixels of the pager and of each page; expected scroll positions are
     * multiples of it, such as 300 for item 1.
     */
    private static final int SIZE = 300;

    /** A page that notes what its pager tells it. */
    private static class Page extends View implements HtcViewPager.OnPageChangeListener {
        final int position;
        /**
         * Messages in arrival order, "scrolled " or "selected " plus a position; the tests only
         * check whether one is present.
         */
        final List<String> heard = new ArrayList<String>();

        Page(Context context, int position) {
            super(context);
            this.position = position;
        }

        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            heard.add("scrolled " + position);
        }

        public void onPageSelected(int position) {
            heard.add("selected " + position);
        }

        public void onPageScrollStateChanged(int state) {
        }
    }

    private static class Adapter extends HtcPagerAdapter {
        /**
         * Four pages unless a test lowers it before calling notifyDataSetChanged.
         */
        int count = 4;
        /**
         * Keeps every page ever instantiated, destroyed ones too, so its size counts
         * instantiations.
         */
        final List<Page> created = new ArrayList<Page>();

        public int getCount() {
            return count;
        }

        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        public Object instantiateItem(ViewGroup container, int position) {
            Page page = new Page(container.getContext(), position);
            created.add(page);
            container.addView(page);
            return page;
        }

        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        public int getItemPosition(Object object) {
            // Marks every existing page stale, so a data-set change is expected to instantiate
            // each remaining page again.
            return POSITION_NONE;
        }
    }

    /**
     * JUnit makes a new test instance per test, so each test starts with a fresh adapter and an
     * empty created list.
     */
    private final Adapter adapter = new Adapter();
    /**
     * Down time put on every event that send builds; drag sets it, and tests set it directly
     * before a lone ACTION_DOWN.
     */
    private long downTime;

    private HtcViewPager showPager(int orientation) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        HtcViewPager pager = new HtcViewPager(activity);
        pager.setOrientation(orientation);
        pager.setAdapter(adapter);
        activity.setContentView(pager, new ViewGroup.LayoutParams(SIZE, SIZE));
        shadowOf(Looper.getMainLooper()).idle();
        // Measuring and laying out at exactly 300 by 300 fixes the page offsets before the first
        // gesture.
        pager.measure(View.MeasureSpec.makeMeasureSpec(SIZE, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(SIZE, View.MeasureSpec.EXACTLY));
        pager.layout(0, 0, SIZE, SIZE);
        return pager;
    }

    /** Drags along x from 200 by the distance, in the given time, then lifts (after a rest). */
    private void drag(HtcViewPager pager, int distance, long duration, long rest) {
        long now = SystemClock.uptimeMillis();
        downTime = now;
        send(pager, MotionEvent.ACTION_DOWN, 200, now);
        for (int i = 1; i <= 4; i++) {
            // For distance 100 and duration 40, the moves reach x 175, 150, 125 and 100 at 10, 20,
            // 30 and 40 ms.
            send(pager, MotionEvent.ACTION_MOVE, 200 - distance * i / 4, now + duration * i / 4);
        }
        // With a rest of 500, this move stays at the same x half a second later, so the finger is
        // still when it lifts.
        send(pager, MotionEvent.ACTION_MOVE, 200 - distance, now + duration + rest);
        send(pager, MotionEvent.ACTION_UP, 200 - distance, now + duration + rest + 1);
    }

    private void send(HtcViewPager pager, int action, float x, long time) {
        // The y of 100 lies inside the 300-pixel page; the meta state is 0.
        MotionEvent ev = MotionEvent.obtain(downTime, time, action, x, 100, 0);
        pager.dispatchTouchEvent(ev);
        ev.recycle();
    }

    private static void idle() {
        // Runs queued messages while advancing the clock by one second, which the tests take as
        // long enough for any settle.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void releaseSettlesByHalfPageOrByFling() {
        HtcViewPager pager = showPager(0);
        Page first = adapter.created.get(0);
        // A slow drag short of half a page goes back.
        drag(pager, 100, 400, 500);
        idle();
        assertEquals(0, pager.getCurrentItem());
        assertEquals(0, pager.getScrollX());
        // A quick flick of the same length pages on, side by side along x.
        drag(pager, 100, 40, 0);
        idle();
        assertEquals(1, pager.getCurrentItem());
        assertEquals(SIZE, pager.getScrollX());
        // Page 1 is laid out one page width to the right of page 0.
        assertEquals(SIZE, adapter.created.get(1).getLeft());
        // The page under the scroll heard it, and every page heard the selection.
        assertTrue(first.heard.contains("scrolled 0"));
        assertTrue(first.heard.contains("selected 1"));
        // Pages out of the window around the current one are gone.
        drag(pager, 200, 400, 500);
        idle();
        // 200 pixels is more than half of 300, so even this slow release advances to item 2.
        assertEquals(2, pager.getCurrentItem());
        assertEquals(null, first.getParent());
    }

    @Test
    public void dataSetChangeRebuildsThePagesAndKeepsTheCurrentOneInRange() {
        HtcViewPager pager = showPager(0);
        drag(pager, 100, 40, 0);
        idle();
        drag(pager, 100, 40, 0);
        idle();
        assertEquals(2, pager.getCurrentItem());
        adapter.count = 2;
        int before = adapter.created.size();
        adapter.notifyDataSetChanged();
        // Item 2 is out of range for two pages, so the current item is expected to drop to the
        // last one, 1.
        assertEquals(1, pager.getCurrentItem());
        assertEquals(2, pager.getChildCount());
        assertEquals(before + 2, adapter.created.size());
    }

    @Test
    public void fastScrollingCatchesASettle() {
        HtcViewPager pager = showPager(0);
        pager.setFastScrollingEnabled(true);
        drag(pager, 100, 40, 0);
        // No idle has run since the lift, so the settle is caught partway between 0 and 300.
        int caught = pager.getScrollX();
        assertTrue(caught > 0 && caught < SIZE);
        // A touch mid-settle holds the page where it is.
        downTime = SystemClock.uptimeMillis();
        send(pager, MotionEvent.ACTION_DOWN, 150, downTime);
        idle();
        assertEquals(caught, pager.getScrollX());

        pager.setFastScrollingEnabled(false);
        send(pager, MotionEvent.ACTION_UP, 150, SystemClock.uptimeMillis());
        idle();
        // The settle may have finished on either page, so the expected target is counted from
        // where it stopped.
        int next = pager.getCurrentItem() + 1;
        drag(pager, 100, 40, 0);
        // Without it the settle runs on under the touch.
        downTime = SystemClock.uptimeMillis();
        send(pager, MotionEvent.ACTION_DOWN, 150, downTime);
        idle();
        // If the pager rests on item 1, next is 2 and the scroll must reach 600 despite the touch.
        assertEquals(next * SIZE, pager.getScrollX());
    }
}
