/*
 * Builds the screen in code, with no layout resource, and reads the results back through its own
 * hooks rather than asserting. MailCarousel adds its tabs and the inbox count while its view is
 * made. Pages answers the cell pager's provider calls and keeps every page layout it is handed in
 * a map, which is all the printout knows of the pages. The test drives the activity to its resumed
 * state, runs every looper so posted work lands, and then walks the carousel's tab strip and the
 * recorded layouts.
 */
package com.gardaro.six.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.htc.fragment.widget.CarouselFragment;
import com.htc.fragment.widget.CarouselTabSpec;
import com.htc.fragment.widget.CarouselWidget;
import com.htc.view.cellpager.CellLayout;
import com.htc.view.cellpager.CellLayout.Template;
import com.htc.view.cellpager.CellPager;
import com.htc.view.cellpager.CellPager.CellPagerProvider;
import com.htc.view.cellpager.CellPager.LayoutInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemProperties;

import java.util.Map;
import java.util.TreeMap;

/**
 * The example: an activity hosts a carousel of three tabs (one with a count) and a cell pager of
 * two pages, then prints the tabs and the cells with their bounds. Run it with
 * {@code mvn -B -q test -Dtest=Example -Dsurefire.failIfNoSpecifiedTests=false}.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    /**
     * Id of the carousel's FrameLayout, used both to add the fragment and to find it after setup.
     */
    static final int CAROUSEL = 0x7f0a0002;

    /** A carousel in memory mode (no provider for its authority) with three tabs. */
    public static class MailCarousel extends CarouselFragment {
        public MailCarousel() {
            super("com.gardaro.six.example");
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
            // Tabs go in only after super.onCreateView has built the view that the host belongs
            // to.
            View view = super.onCreateView(inflater, container, state);
            tab("inbox", "Inbox", android.R.string.ok);
            tab("sent", "Sent", android.R.string.cancel);
            tab("drafts", "Drafts", android.R.string.copy);
            // Sets a count of 3 on the inbox tab and shows it, so that tab's line prints 3 in
            // brackets after its label.
            getCarouselHost().setCount("inbox", 3);
            getCarouselHost().setCountVisible("inbox", true);
            return view;
        }

        private void tab(String tag, String name, int title) {
            CarouselTabSpec spec = new CarouselTabSpec();
            spec.tag = tag;
            spec.alternativeName = name;
            spec.str_title_id = title;
            spec.ic_rest_id = android.R.drawable.star_off;
            spec.ic_on_id = android.R.drawable.star_on;
            spec.ic_overlay_id = android.R.drawable.star_big_on;
            // Every tab names the same fragment through its intent action.
            spec.intent = new Intent("com.gardaro.six/.TabFragment");
            getCarouselHost().addTab(getActivity(), spec);
        }
    }

    /** Two pages; portrait: a wide cell, a tall cell and a wide cell on a 3x2 grid. */
    static class Pages implements CellPagerProvider {
        /**
         * Sorted by page index, so pages print in order; entries come and go with onLayoutCreated
         * and onLayoutDestroyed.
         */
        final Map<Integer, CellLayout> layouts = new TreeMap<Integer, CellLayout>();
        final Context context;

        Pages(Context context) {
            this.context = context;
        }

        public int getPageCount() {
            return 2;
        }
        public LayoutInfo onCreateLayoutInfo(int pageIndex) {
            // Each page gets the same template; in the first grid, 2 rows by 3 columns, 0 and 2
            // repeat along a row and 1 repeats down a column, matching the cells in the class
            // comment.
            return new LayoutInfo(new Template(new int[][] {{0, 0, 1}, {2, 2, 1}}, new int[][] {{0, 1, 2}}));
        }
        public View onCreateCell(int pageIndex, int cellIndex) {
            // Plain views with no content, so the printed sizes come only from the cell pager's
            // layout.
            return new View(context);
        }
        public void onCellMeasured(int pageIndex, int cellIndex, View view, int width, int height) {
        }
        public void onCellDestroyed(int pageIndex, int cellIndex, View view) {
        }
        public void onCellClicked(int pageIndex, int cellIndex, View view) {
        }
        public boolean onCellLongClicked(int pageIndex, int cellIndex, View view) {
            return false;
        }
        public void onNotifyDataSetChanged() {
        }
        public boolean isCellEnabled(int pageIndex, int cellIndex) {
            return true;
        }
        public void onLayoutCreated(int pageIndex, CellLayout layout) {
            // Keeps the layout so that the test can read its bounds after setup.
            layouts.put(pageIndex, layout);
        }
        public void onLayoutDestroyed(int pageIndex, CellLayout layout) {
            layouts.remove(pageIndex);
        }
    }

    /** The carousel on top, the 300x400 cell pager below. */
    public static class ExampleActivity extends Activity {
        /**
         * Created with the activity as its context, so cells are built for this activity.
         */
        final Pages pages = new Pages(this);

        @Override
        protected void onCreate(Bundle state) {
            super.onCreate(state);
            LinearLayout root = new LinearLayout(this);
            root.setOrientation(LinearLayout.VERTICAL);
            FrameLayout carousel = new FrameLayout(this);
            carousel.setId(CAROUSEL);
            // Weight 1 with zero height: the carousel gets whatever height the fixed 300x400 pager
            // leaves.
            root.addView(carousel, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
            CellPager pager = new CellPager(this);
            // SDK 35's runtime cannot hold garbage collection off.
            pager.setGcDisablingRange(0);
            pager.setGap(10);
            pager.setProvider(pages);
            root.addView(pager, new LinearLayout.LayoutParams(300, 400));
            setContentView(root);
            // commitNow adds the fragment at once, so it already exists when setup returns.
            getFragmentManager().beginTransaction().add(CAROUSEL, new MailCarousel()).commitNow();
        }
    }

    @Test
    public void run() {
        // SDK 35's runtime cannot hold garbage collection off while the carousel pages.
        ShadowSystemProperties.override("Carousel.disable.gc.range", "0");
        // setup takes the activity through create, start and resume and makes it visible.
        ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        // Four rounds over every looper, so work that one looper posts to another also runs.
        for (int i = 0; i < 4; i++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                shadowOf(looper).idle();
            }
        }
        // Found again by the container id it was added under.
        MailCarousel carousel = (MailCarousel) activity.getFragmentManager().findFragmentById(CAROUSEL);
        CarouselWidget tabs = carousel.getCarouselWidget();
        for (int i = 0; i < tabs.getChildCount(); i++) {
            ViewGroup tab = (ViewGroup) tabs.getChildAt(i);
            // A tab's first child is its label and its second its count; the count prints only
            // when it is visible.
            TextView count = (TextView) tab.getChildAt(1);
            System.out.println("tab " + i + ": " + ((TextView) tab.getChildAt(0)).getText()
                    + (count.getVisibility() == View.VISIBLE ? " (" + count.getText() + ")" : ""));
        }
        // Only pages whose layouts are still alive appear, in page order.
        for (Map.Entry<Integer, CellLayout> page : activity.pages.layouts.entrySet()) {
            CellLayout layout = page.getValue();
            System.out.println("page " + page.getKey() + ": " + bounds(layout));
            for (int i = 0; i < layout.getChildCount(); i++) {
                // The bounds printed are those of the cell's parent, with the cell's own size
                // beside them.
                View cell = layout.getCellAt(i);
                System.out.println("  cell " + layout.getCellIndex(cell) + ": " + bounds((View) cell.getParent())
                        + " size " + cell.getWidth() + "x" + cell.getHeight());
            }
        }
    }

    /**
     * Left, top, right and bottom in the parent's coordinates.
     */
    private static String bounds(View view) {
        return view.getLeft() + "," + view.getTop() + "," + view.getRight() + "," + view.getBottom();
    }
}
