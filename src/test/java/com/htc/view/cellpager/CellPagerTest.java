/*
 * Exercises CellPager from the outside with Robolectric: a recording Provider supplies one
 * template for both orientations and logs clicks, long clicks, layout creation and cell
 * measurements, while RecordingPager logs each scroll state change. Tests either lay a pager out
 * directly with exact measure specs or show it in an activity so the main looper delivers frames
 * and delayed work, then feed synthetic MotionEvents through touch and advance the looper clock
 * with idle. The shared downTime field ties each gesture's events to its ACTION_DOWN, so every
 * gesture must begin with a down.
 */
package com.htc.view.cellpager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Camera;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.Transformation;

import com.htc.view.cellpager.CellLayout.Template;
import com.htc.view.cellpager.CellPager.CellPagerProvider;
import com.htc.view.cellpager.CellPager.LayoutInfo;
import com.htc.view.viewpager.HtcViewPager;
import com.htc.widget.RefreshGestureDetector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class CellPagerTest {
    /**
     * Pager size in portrait; landscape tests lay the pager out HEIGHT wide and WIDTH high.
     */
    private static final int WIDTH = 300;
    private static final int HEIGHT = 400;
    /**
     * Gap in pixels put between columns and between rows, which the cell arithmetic below
     * subtracts.
     */
    private static final int GAP = 10;
    // Portrait 3x2: cell 0 two columns wide, cell 1 two rows high; landscape 3x1, one cell each.
    private static final int[][] PORTRAIT = {{0, 0, 1}, {2, 2, 1}};
    /**
     * Both templates hold cells 0 to 2, so a page has three cells in either orientation.
     */
    private static final int[][] LANDSCAPE = {{0, 1, 2}};

    /** Records what the pager tells it; cell 2 is disabled, long clicks are handled. */
    static class Provider implements CellPagerProvider {
        /**
         * Mutable so a test can change it and then call notifyDataSetChanged; getPageCount reads
         * it on each call.
         */
        int pageCount = 3;
        /**
         * Counts onNotifyDataSetChanged calls, used to see when a change deferred during scrolling
         * is applied.
         */
        int notified;
        final List<String> events = new ArrayList<String>();
        /**
         * The latest layout per page index; a rebuilt page replaces its entry.
         */
        final Map<Integer, CellLayout> layouts = new HashMap<Integer, CellLayout>();
        /**
         * Entries read page, cell and the sizes from the measure specs, for example "0 1 93x400".
         */
        final List<String> measured = new ArrayList<String>();

        public int getPageCount() {
            return pageCount;
        }
        public LayoutInfo onCreateLayoutInfo(int pageIndex) {
            // Every page gets a new LayoutInfo with the same portrait and landscape templates.
            return new LayoutInfo(new Template(PORTRAIT, LANDSCAPE));
        }
        public View onCreateCell(int pageIndex, int cellIndex) {
            return new View(RuntimeEnvironment.getApplication());
        }
        public void onCellMeasured(int pageIndex, int cellIndex, View view, int width, int height) {
            measured.add(pageIndex + " " + cellIndex + " " + View.MeasureSpec.getSize(width) + "x"
                    + View.MeasureSpec.getSize(height));
        }
        public void onCellDestroyed(int pageIndex, int cellIndex, View view) {
        }
        public void onCellClicked(int pageIndex, int cellIndex, View view) {
            events.add("click " + pageIndex + " " + cellIndex);
        }
        public boolean onCellLongClicked(int pageIndex, int cellIndex, View view) {
            events.add("long " + pageIndex + " " + cellIndex);
            // Returning true marks the long click as handled.
            return true;
        }
        public void onNotifyDataSetChanged() {
            notified++;
        }
        public boolean isCellEnabled(int pageIndex, int cellIndex) {
            // Cell 2 is disabled on every page; cells 0 and 1 are enabled.
            return cellIndex != 2;
        }
        public void onLayoutCreated(int pageIndex, CellLayout layout) {
            layouts.put(pageIndex, layout);
            events.add("created " + pageIndex);
        }
        public void onLayoutDestroyed(int pageIndex, CellLayout layout) {
        }
    }

    /** A pager that records its scroll states. */
    private static class RecordingPager extends CellPager {
        /**
         * Each state passed to setScrollState, in call order, recorded before the pager handles
         * it.
         */
        final List<Integer> states = new ArrayList<Integer>();

        RecordingPager(Context context) {
            super(context);
        }

        @Override
        protected void setScrollState(int newState) {
            states.add(newState);
            // Records first and then delegates, so the pager's own state handling is unchanged.
            super.setScrollState(newState);
        }
    }

    static RecordingPager newPager(Context context, Provider provider) {
        RecordingPager pager = new RecordingPager(context);
        pager.setGcDisablingRange(0);
        pager.setProvider(provider);
        pager.setGap(GAP);
        return pager;
    }

    /**
     * Exact specs force the size to width x height; layout at the origin then positions the pages
     * and their cells.
     */
    static void layout(View view, int width, int height) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
    }

    /** A pager shown in an activity's window, so that it gets frames and delayed work. */
    private static RecordingPager showPager(Provider provider) {
        // setup brings the activity to the resumed state, so the pager is attached to a window
        // driven by the main looper.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecordingPager pager = newPager(activity, provider);
        activity.setContentView(pager, new ViewGroup.LayoutParams(WIDTH, HEIGHT));
        // Drains the main-looper work queued by attaching the view before the explicit layout.
        shadowOf(Looper.getMainLooper()).idle();
        layout(pager, WIDTH, HEIGHT);
        return pager;
    }

    /**
     * Finds the cell by its template index rather than child order, then checks position on the
     * wrapper the page lays out and size on the cell inside it; the cell's layout params width
     * must equal its measured width.
     */
    private static void assertCell(CellLayout page, int cellIndex, int left, int top, int width, int height) {
        for (int i = 0; i < page.getChildCount(); i++) {
            View cell = page.getCellAt(i);
            if (page.getCellIndex(cell) == cellIndex) {
                View wrapper = (View) cell.getParent();
                assertEquals(page, wrapper.getParent());
                assertEquals("left of " + cellIndex, left, wrapper.getLeft());
                assertEquals("top of " + cellIndex, top, wrapper.getTop());
                assertEquals("width of " + cellIndex, width, cell.getWidth());
                assertEquals("height of " + cellIndex, height, cell.getHeight());
                assertEquals(width, cell.getLayoutParams().width);
                return;
            }
        }
        // Reached when no child of the page has that cell index.
        throw new AssertionError("no cell " + cellIndex);
    }

    @Test
    public void pagesAndCellsFollowTheTemplateOfTheOrientation() {
        Provider provider = new Provider();
        CellPager pager = newPager(RuntimeEnvironment.getApplication(), provider);
        layout(pager, WIDTH, HEIGHT);
        // The current page and the next are alive, stacked vertically.
        assertEquals(2, pager.getChildCount());
        // Page 1 lies one full pager height below page 0, so scrolling down by HEIGHT shows it.
        assertEquals(HEIGHT, provider.layouts.get(1).getTop());
        CellLayout page = provider.layouts.get(0);
        assertEquals(3, page.getChildCount());
        // Columns (300 - 2 * 10) / 3 = 93, rows (400 - 10) / 2 = 195.
        assertCell(page, 0, 0, 0, 2 * 93 + GAP, 195);
        assertCell(page, 1, 2 * (93 + GAP), 0, 93, 2 * 195 + GAP);
        assertCell(page, 2, 0, 195 + GAP, 2 * 93 + GAP, 195);
        // Cell 1 reports 93x400 because it spans both rows plus the gap, 2 * 195 + 10; page 1's
        // cells are measured too.
        assertTrue(provider.measured.containsAll(List.of("0 0 196x195", "0 1 93x400", "1 2 196x195")));

        // The qualifier switches the configuration to landscape, so a pager built afterwards uses
        // the LANDSCAPE template.
        RuntimeEnvironment.setQualifiers("+land");
        provider = new Provider();
        pager = newPager(RuntimeEnvironment.getApplication(), provider);
        layout(pager, HEIGHT, WIDTH);
        page = provider.layouts.get(0);
        // Columns (400 - 2 * 10) / 3 = 126, one row of 300.
        assertCell(page, 0, 0, 0, 126, WIDTH);
        assertCell(page, 1, 126 + GAP, 0, 126, WIDTH);
        assertCell(page, 2, 2 * (126 + GAP), 0, 126, WIDTH);
    }

    /**
     * Shared between calls so MOVE and UP events carry the down time of the gesture that began
     * them.
     */
    private static long downTime;

    private static void touch(View view, int action, float x, float y, long time) {
        if (action == MotionEvent.ACTION_DOWN) {
            downTime = time;
        }
        // The event is recycled right after dispatch, so nothing may hold on to it.
        MotionEvent ev = MotionEvent.obtain(downTime, time, action, x, y, 0);
        view.dispatchTouchEvent(ev);
        ev.recycle();
    }

    private static void idle(long millis) {
        // Advances the main looper's clock by millis and runs what falls due, such as the
        // long-press callback.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void clicksAndLongClicksReachTheProviderExceptOnADisabledCell() {
        Provider provider = new Provider();
        CellPager pager = showPager(provider);
        provider.events.clear();
        // Event times start from the looper clock so they line up with callbacks the pager
        // schedules.
        long now = SystemClock.uptimeMillis();
        // A tap on cell 1 (right column).
        touch(pager, MotionEvent.ACTION_DOWN, 250, 100, now);
        touch(pager, MotionEvent.ACTION_UP, 250, 100, now + 50);
        // A long press on cell 0: the handled long click leaves nothing to click.
        touch(pager, MotionEvent.ACTION_DOWN, 50, 50, now + 100);
        // Waiting past the long-press timeout lets the scheduled long-press callback run before
        // the finger lifts.
        idle(ViewConfiguration.getLongPressTimeout() + 100);
        touch(pager, MotionEvent.ACTION_UP, 50, 50, SystemClock.uptimeMillis());
        // Cell 2 is disabled: neither a tap nor a long press reaches the provider.
        now = SystemClock.uptimeMillis();
        // y 300 is in the bottom row, which starts at 195 + 10 = 205, and x 50 falls in cell 2
        // there.
        touch(pager, MotionEvent.ACTION_DOWN, 50, 300, now);
        touch(pager, MotionEvent.ACTION_UP, 50, 300, now + 50);
        touch(pager, MotionEvent.ACTION_DOWN, 50, 300, now + 100);
        idle(ViewConfiguration.getLongPressTimeout() + 100);
        touch(pager, MotionEvent.ACTION_UP, 50, 300, SystemClock.uptimeMillis());
        // Only the tap on cell 1 and the long press on cell 0 arrive, both on page 0; the long
        // press produced no extra click.
        assertEquals(List.of("click 0 1", "long 0 0"), provider.events);
    }

    @Test
    public void aTapThatMovesAPixelNearANeighbourStillClicksItsCell() {
        Provider provider = new Provider();
        CellPager pager = showPager(provider);
        provider.events.clear();
        long now = SystemClock.uptimeMillis();
        // Cell 0 ends at x 196, cell 1 (added after it) starts at 206: within the touch slop.
        touch(pager, MotionEvent.ACTION_DOWN, 194, 50, now);
        // The tap and the long press both carry this 1 px move, so such a move cancels neither.
        touch(pager, MotionEvent.ACTION_MOVE, 195, 50, now + 20);
        touch(pager, MotionEvent.ACTION_UP, 195, 50, now + 50);
        touch(pager, MotionEvent.ACTION_DOWN, 194, 50, now + 100);
        touch(pager, MotionEvent.ACTION_MOVE, 195, 50, now + 120);
        idle(ViewConfiguration.getLongPressTimeout() + 100);
        touch(pager, MotionEvent.ACTION_UP, 195, 50, SystemClock.uptimeMillis());
        // A move well past the cell's own bounds ends the touch: nothing is clicked.
        now = SystemClock.uptimeMillis();
        touch(pager, MotionEvent.ACTION_DOWN, 150, 50, now);
        // x 250 is inside cell 1, past cell 0's right edge at 196.
        touch(pager, MotionEvent.ACTION_MOVE, 250, 50, now + 20);
        touch(pager, MotionEvent.ACTION_UP, 250, 50, now + 50);
        // One click and one long click, both on cell 0; cell 1 never gets the touch.
        assertEquals(List.of("click 0 0", "long 0 0"), provider.events);
    }

    @Test
    public void dragPastHalfAPageSettlesOnTheNextPageAndAppliesTheDeferredChange() {
        Provider provider = new Provider();
        RecordingPager pager = showPager(provider);
        provider.events.clear();
        long now = SystemClock.uptimeMillis();
        // Starting near the bottom, each of the five moves goes 50 px up, so the content scrolls
        // toward page 1.
        touch(pager, MotionEvent.ACTION_DOWN, 150, 350, now);
        for (int i = 1; i <= 5; i++) {
            touch(pager, MotionEvent.ACTION_MOVE, 150, 350 - 50 * i, now + 100 * i);
        }
        // All five moves yield a single DRAGGING state.
        assertEquals(List.of(HtcViewPager.SCROLL_STATE_DRAGGING), pager.states);
        // The finger moved 250 px up, more than HEIGHT / 2 = 200.
        assertTrue(pager.getScrollY() > HEIGHT / 2);
        // While scrolling, the cells have hardware layers (scrolling cache type 2, the default).
        View cell = provider.layouts.get(1).getCellAt(0);
        assertEquals(View.LAYER_TYPE_HARDWARE, cell.getLayerType());
        // A change while scrolling waits for the pager to come to rest.
        provider.pageCount = 5;
        pager.notifyDataSetChanged();
        pager.setFixedSettleDuration(800);
        // The finger rests before lifting, so the release is no fling.
        touch(pager, MotionEvent.ACTION_MOVE, 150, 100, now + 1000);
        touch(pager, MotionEvent.ACTION_UP, 150, 100, now + 1010);
        // The release starts a settle rather than a jump to the page.
        assertEquals(HtcViewPager.SCROLL_STATE_SETTLING, (int) pager.states.get(1));
        // The deferred change is still pending while the pager settles.
        assertEquals(0, provider.notified);
        // Cleared so that only layouts created after the settle are checked.
        provider.events.clear();

        // Robolectric's clock runs on frame by frame (15 ms): the settle takes the fixed 800 ms,
        // however short the way left, along the curve (0.34, 0.74, 0.10, 1.00): a quarter of the
        // time in, it has gone 0.70 of the way, give or take a frame (a linear settle: 0.25).
        long settleStart = SystemClock.uptimeMillis();
        // from is the scroll at release, past half a page and short of HEIGHT.
        int from = pager.getScrollY();
        // Runs main-looper tasks one at a time until 200 ms, a quarter of the 800 ms settle, have
        // passed.
        while (SystemClock.uptimeMillis() - settleStart < 200) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        // For example, from 260 leaves 140 px, and 0.70 of that gives about 358, within 8 px.
        assertEquals(from + (HEIGHT - from) * 0.70f, pager.getScrollY(), 8);
        shadowOf(Looper.getMainLooper()).idle();
        // Time from the settle's start until the looper is idle: the 800 ms settle plus at most a
        // few frames.
        long settle = SystemClock.uptimeMillis() - settleStart;
        assertTrue(settle + " ms", settle >= 800 && settle < 900);
        // Gives the pager time to apply the deferred change once it is at rest.
        idle(1000);
        assertEquals(List.of(HtcViewPager.SCROLL_STATE_DRAGGING, HtcViewPager.SCROLL_STATE_SETTLING,
                HtcViewPager.SCROLL_STATE_IDLE), pager.states);
        // The cell's hardware layer is dropped once scrolling stops.
        assertEquals(View.LAYER_TYPE_NONE, cell.getLayerType());
        assertEquals(1, pager.getCurrentItem());
        assertEquals(HEIGHT, pager.getScrollY());
        // At rest the change rebuilt the pages around page 1.
        assertEquals(1, provider.notified);
        assertEquals(List.of("created 0", "created 1", "created 2"), provider.events);
    }

    @Test
    public void pagesFlipAsTheyScrollOnlyWithScrollAnimationEnabled() {
        Provider provider = new Provider();
        CellPager pager = showPager(provider);
        // Turned on before the drag so the page scrolling away gets a static transformation.
        pager.setScrollAnimationEnabled(true);
        CellLayout page = provider.layouts.get(0);
        View cell = page.getChildAt(0);
        final float[] angle = new float[1];
        // The page's camera is swapped for one that records the last rotateX angle while still
        // rotating.
        page.camera = new Camera() {
            @Override
            public void rotateX(float deg) {
                angle[0] = deg;
                super.rotateX(deg);
            }
        };
        long now = SystemClock.uptimeMillis();
        touch(pager, MotionEvent.ACTION_DOWN, 150, 350, now);
        // Two moves up, 100 and then 50 px, scroll the pager partway toward page 1.
        touch(pager, MotionEvent.ACTION_MOVE, 150, 250, now + 50);
        touch(pager, MotionEvent.ACTION_MOVE, 150, 200, now + 100);
        // The page scrolling away turns up about the horizontal axis by its share of the scroll
        // times 90 degrees.
        assertTrue(page.getChildStaticTransformation(cell, new Transformation()));
        // For example, a scroll of 100 px gives 100 * 90 / 400 = 22.5 degrees.
        assertEquals(pager.getScrollY() * 90f / HEIGHT, angle[0], 0.01f);
        // With it off, the page stays flat as the drag goes on.
        pager.setScrollAnimationEnabled(false);
        angle[0] = 0;
        touch(pager, MotionEvent.ACTION_MOVE, 150, 150, now + 150);
        // false means the page applies no transformation to the cell.
        assertFalse(page.getChildStaticTransformation(cell, new Transformation()));
        // No rotateX call happened once the flag was cleared.
        assertEquals(0, angle[0], 0);
    }

    @Test
    public void pullDownOnTheFirstPageAndUpOnTheLastSpringBack() {
        // Holds the action of each event that reaches the refresh gesture detector.
        final List<Integer> seen = new ArrayList<Integer>();
        Provider provider = new Provider();
        // Two pages: the first is pulled down, the last up.
        provider.pageCount = 2;
        CellPager pager = showPager(provider);
        // The override records each event and then calls super, so the detector's own handling
        // still runs.
        pager.setRefreshGestureDetector(new RefreshGestureDetector() {
            @Override
            public boolean onTouchEvent(MotionEvent ev) {
                seen.add(ev.getAction());
                return super.onTouchEvent(ev);
            }
        });
        CellLayout page = provider.layouts.get(0);
        View cell = page.getChildAt(0);
        long now = SystemClock.uptimeMillis();
        // A drag down from y 50 to 230 on the first page, which has no page above it.
        touch(pager, MotionEvent.ACTION_DOWN, 150, 50, now);
        touch(pager, MotionEvent.ACTION_MOVE, 150, 150, now + 50);
        touch(pager, MotionEvent.ACTION_MOVE, 150, 230, now + 100);
        // The page follows the finger down (the camera records its shift) and the pager does not scroll.
        final float[] shift = new float[1];
        // The recording camera is set after the moves, so it captures the translation made by the
        // next getChildStaticTransformation call.
        Camera camera = new Camera() {
            @Override
            public void translate(float x, float y, float z) {
                shift[0] = y;
                super.translate(x, y, z);
            }
        };
        page.camera = camera;
        assertTrue(page.getChildStaticTransformation(cell, new Transformation()));
        // A downward pull shows up as a negative y translation.
        assertTrue(shift[0] < 0);
        assertEquals(0, pager.getScrollY());

        // Lifting the finger lets the page spring back; 1 s of looper time covers the animation.
        touch(pager, MotionEvent.ACTION_UP, 150, 230, now + 150);
        idle(1000);
        assertFalse(page.getChildStaticTransformation(cell, new Transformation()));
        assertEquals(0, pager.getScrollY());
        // The detector saw the whole pull, down, both moves and up, in order.
        assertEquals(List.of(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE,
                MotionEvent.ACTION_UP), seen);
        // On the last page, reached by a drag, a pull up shifts the page the other way and springs
        // back too.
        now = SystemClock.uptimeMillis();
        touch(pager, MotionEvent.ACTION_DOWN, 150, 350, now);
        // A 300 px drag up, more than half a page, takes the pager to page 1, the last of the two.
        touch(pager, MotionEvent.ACTION_MOVE, 150, 50, now + 50);
        touch(pager, MotionEvent.ACTION_UP, 150, 50, now + 100);
        idle(1000);
        assertEquals(1, pager.getCurrentItem());
        page = provider.layouts.get(1);
        // The same recording camera is reused on page 1.
        page.camera = camera;
        cell = page.getChildAt(0);
        now = SystemClock.uptimeMillis();
        // A pull up from y 230 to 50 on the last page, which has no page below it.
        touch(pager, MotionEvent.ACTION_DOWN, 150, 230, now);
        touch(pager, MotionEvent.ACTION_MOVE, 150, 130, now + 50);
        touch(pager, MotionEvent.ACTION_MOVE, 150, 50, now + 100);
        assertTrue(page.getChildStaticTransformation(cell, new Transformation()));
        assertTrue(shift[0] > 0);
        // The pager stays at page 1's scroll of HEIGHT while the page itself shifts.
        assertEquals(HEIGHT, pager.getScrollY());
        touch(pager, MotionEvent.ACTION_UP, 150, 50, now + 150);
        idle(1000);
        assertFalse(page.getChildStaticTransformation(cell, new Transformation()));
        // Nothing was clicked by the pull.
        assertFalse(provider.events.stream().anyMatch(e -> e.startsWith("click")));
    }

    @Test(expected = RuntimeException.class)
    public void setAdapterIsRefused() {
        // setAdapter must throw a RuntimeException; the pager takes its content from the provider.
        new CellPager(RuntimeEnvironment.getApplication()).setAdapter(null);
    }
}
