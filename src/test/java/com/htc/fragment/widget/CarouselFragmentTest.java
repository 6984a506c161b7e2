/*
 * Drives CarouselFragment inside a bare host activity under Robolectric and checks its tab strip,
 * content gallery, counts, edit panel and stored tabs. Each test hands its authority and tab specs
 * to TestCarousel's static fields through start, which then builds the activity, so the fragment's
 * constructor and onCreateView read them. reset empties the tab list and features before every
 * test. STORED gives the carousel a declared provider to keep its tabs in, while UNSTORED leaves
 * them in memory. settle runs every looper so that queued queries and posts finish before anything
 * is asserted, and helpers such as touch, countOf and tabLabels drive or read the views the host
 * builds.
 */
package com.htc.fragment.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.gardaro.six.TabFragment;
import com.htc.fragment.content.CarouselLocalProvider;
import com.htc.widget.ActionBarExt;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemProperties;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CarouselFragmentTest {
    /** Declared in the test manifest: provider mode. */
    static final String STORED = "com.gardaro.six.carousel";
    /** No provider: memory mode. */
    static final String UNSTORED = "com.gardaro.six.carousel.memory";
    /**
     * Id of the host's root container, where the carousel is added and later found.
     */
    static final int ROOT = 0x7f0a0001;
    /**
     * System property that reset sets to 0 and that one test raises.
     */
    static final String GC_RANGE = "Carousel.disable.gc.range";

    /** The carousel under test: it adds the tabs of {@link #tabs} when its view is made. */
    public static class TestCarousel extends CarouselFragment {
        /**
         * Static because the framework builds fragments through the no-argument constructor, also
         * on recreation, so settings can only reach it this way.
         */
        static String authority;
        static List<CarouselTabSpec> tabs = new ArrayList<CarouselTabSpec>();
        static int features;

        public TestCarousel() {
            // Features are requested at construction, before any view exists.
            super(authority);
            requestCarouselFeature(features);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
            View view = super.onCreateView(inflater, container, state);
            // Tabs are added each time a view is made, which happens again after a detach and an
            // attach.
            for (CarouselTabSpec spec : tabs) {
                getCarouselHost().addTab(getActivity(), spec);
            }
            return view;
        }
    }

    public static class HostActivity extends Activity {
        @Override
        protected void onCreate(Bundle state) {
            super.onCreate(state);
            FrameLayout root = new FrameLayout(this);
            root.setId(ROOT);
            setContentView(root);
            // On recreation the fragment manager restores the carousel, so no second one is added.
            if (state == null) {
                getFragmentManager().beginTransaction().add(ROOT, new TestCarousel()).commitNow();
            }
        }

        TestCarousel carousel() {
            return (TestCarousel) getFragmentManager().findFragmentById(ROOT);
        }
    }

    private ActivityController<HostActivity> controller;
    private TestCarousel carousel;
    /**
     * Host built by the carousel; start and the recreation test reassign it.
     */
    private CarouselHost host;
    /**
     * Down time of the gesture in progress, shared by its later events.
     */
    private long downTime;

    @Before
    public void reset() {
        TestCarousel.tabs.clear();
        TestCarousel.features = CarouselFragment.FEATURE_NORMAL;
        // SDK 35's runtime cannot hold garbage collection off while the content pages.
        ShadowSystemProperties.override(GC_RANGE, "0");
    }

    /**
     * Builds a spec that shows the given title with the framework star icons; false leaves it in
     * the pool, out of the strip.
     */
    private static CarouselTabSpec tab(String tag, int title, boolean inCarousel) {
        CarouselTabSpec spec = new CarouselTabSpec();
        spec.tag = tag;
        spec.str_title_id = title;
        spec.ic_rest_id = android.R.drawable.star_off;
        spec.ic_on_id = android.R.drawable.star_on;
        spec.ic_overlay_id = android.R.drawable.star_big_on;
        spec.intent = new Intent("com.gardaro.six/.TabFragment");
        spec.isInCarouselWidget = inCarousel;
        return spec;
    }

    /**
     * Appends the specs to the list that reset emptied, then builds the activity that reads them.
     */
    private void start(String authority, CarouselTabSpec... tabs) {
        TestCarousel.authority = authority;
        for (CarouselTabSpec spec : tabs) {
            TestCarousel.tabs.add(spec);
        }
        // setup runs the activity through resume; settle then lets queued provider work land
        // before the carousel is read.
        controller = Robolectric.buildActivity(HostActivity.class).setup();
        settle();
        carousel = controller.get().carousel();
        host = carousel.getCarouselHost();
    }

    /** Runs the query worker and the main looper until both are idle. */
    private static void settle() {
        // Four rounds, so work that one looper posts to another also runs.
        for (int i = 0; i < 4; i++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                shadowOf(looper).idle();
            }
        }
    }

    private List<String> tabLabels() {
        List<String> labels = new ArrayList<String>();
        CarouselWidget widget = carousel.getCarouselWidget();
        for (int i = 0; i < widget.getChildCount(); i++) {
            labels.add(((TextView) widget.getTabAt(i).getChildAt(0)).getText().toString());
        }
        return labels;
    }

    /** The count that the tab at the index shows beside its label. */
    private TextView countOf(int tab) {
        return (TextView) carousel.getCarouselWidget().getTabAt(tab).getChildAt(1);
    }

    private static FrameLayout.LayoutParams params(View view) {
        return (FrameLayout.LayoutParams) view.getLayoutParams();
    }

    private static Uri tasks(String authority) {
        // The tasks path of the authority, limited to group 0.
        return Uri.parse("content://" + authority + "/tasks?gId=0");
    }

    /** The number of rows that the declared provider keeps for group 0. */
    private static int storedRows() {
        // Queries through the application's resolver, as any client of the declared provider
        // would, and closes the cursor.
        try (Cursor rows = RuntimeEnvironment.getApplication().getContentResolver()
                .query(tasks(STORED), null, null, null, null)) {
            return rows.getCount();
        }
    }

    /**
     * Runs a tab selection up to the host limit: adding the tab's fragment needs the Android 4.x
     * FragmentManager's enqueueAction, which SDK 35 lacks.
     */
    private static void upToHostLimit(Runnable selection) {
        try {
            selection.run();
            fail();
        } catch (RuntimeException hostLimit) {
            assertTrue(hostLimit.getMessage().contains("FragmentManagerImpl.enqueueAction"));
        }
    }

    /** The tab at the index is current: marked in the strip, its page the gallery's. */
    private void assertCurrentTab(int index) {
        // The current tab must be the only one marked, its page the gallery's selected view, and
        // the gallery scrolled by whole page widths: index 2 with 480-pixel pages means a scrollX
        // of 960.
        CarouselContentGallery gallery = host.mTabContent;
        assertEquals(index, host.getCurrentTab());
        for (int i = 0; i < host.getTabCount(); i++) {
            assertEquals(i == index, carousel.getCarouselWidget().getTabAt(i).isSelected());
        }
        assertSame(gallery.getChildAt(index), gallery.getSelectedView());
        assertEquals(index * gallery.getWidth(), gallery.getScrollX());
    }

    /** Touches the content at x, ms after the last ACTION_DOWN. */
    private void touch(int action, float x, long ms) {
        if (action == MotionEvent.ACTION_DOWN) {
            // Each down starts a new gesture; later events reuse its time so they belong to the
            // same gesture.
            downTime = SystemClock.uptimeMillis();
        }
        // Events go straight to the content gallery at y 10, with no meta state.
        host.mTabContent.dispatchTouchEvent(MotionEvent.obtain(downTime, downTime + ms, action, x, 10, 0));
    }

    /** The resources of the icon that the tab shows, then of its overlay. */
    private List<Integer> icons(int tab) {
        // The label's left compound drawable has two layers, the icon under the overlay;
        // getCurrent picks the icon drawable for the tab's present state.
        TextView title = (TextView) carousel.getCarouselWidget().getTabAt(tab).getChildAt(0);
        LayerDrawable icon = (LayerDrawable) title.getCompoundDrawables()[0];
        return List.of(shadowOf(icon.getDrawable(0).getCurrent()).getCreatedFromResId(),
                shadowOf(icon.getDrawable(1)).getCreatedFromResId());
    }

    /** Opens the edit panel once the window shows. */
    private void edit() {
        // The window manager shows the app's window, which Robolectric leaves to the test.
        controller.get().getWindow().getDecorView().getViewRootImpl().dispatchAppVisibility(true);
        // Lets posted work run for 100 ms of looper time after the window shows, before edit is
        // asked for.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        carousel.edit();
        settle();
    }

    /** Saves the activity's state and ends it, as when it is recreated; returns the state. */
    private Bundle end() {
        Bundle state = new Bundle();
        // State is saved before the pause and stop; finish and destroy then end the activity, so a
        // new controller can be set up from the bundle.
        controller.saveInstanceState(state);
        controller.pause().stop();
        controller.get().finish();
        controller.destroy();
        return state;
    }

    @Test
    public void memoryModeShowsCarouselTabsInOrderWithoutPoolTabs() {
        // The pool tab sits between the other two but stays out of both the strip and the content.
        start(UNSTORED, tab("a", android.R.string.ok, true), tab("pool", android.R.string.copy, false),
                tab("b", android.R.string.cancel, true));

        assertTrue(carousel.isMemoryMode());
        assertNotNull(host.findViewById(android.R.id.tabs));
        assertSame(host.mTabContent, host.findViewById(android.R.id.tabcontent));
        assertEquals(View.VISIBLE, host.mTabWidget.getVisibility());
        assertEquals(List.of("OK", "CANCEL"), tabLabels());
        // Each tab's container is a page of the content, showing its title until its fragment does.
        assertEquals(2, host.mTabContent.getChildCount());
        CarouselTabContainer page = (CarouselTabContainer) host.mTabContent.getChildAt(1);
        assertEquals("CANCEL", ((TextView) page.getChildAt(0)).getText().toString());

        // In memory mode, removal updates the strip at once, with no settle.
        host.removeTabByTag("a");
        assertEquals(List.of("CANCEL"), tabLabels());
    }

    @Test
    public void memoryModeViewsTakeTheKeptRowsWhenBuilt() {
        start(UNSTORED);
        // With no tabs the strip is hidden.
        assertEquals(View.GONE, host.mTabWidget.getVisibility());

        host.addTab(controller.get(), tab("a", android.R.string.ok, true));
        host.addTab(controller.get(), tab("b", android.R.string.cancel, true));
        FragmentManager fragments = controller.get().getFragmentManager();
        // Detaching and attaching rebuilds the view, and TestCarousel adds nothing because its
        // list is empty, so the labels must come from the tabs kept in memory.
        fragments.beginTransaction().detach(carousel).commitNow();
        fragments.beginTransaction().attach(carousel).commitNow();
        settle();
        assertEquals(List.of("OK", "CANCEL"), tabLabels());
        assertEquals(View.VISIBLE, host.mTabWidget.getVisibility());
    }

    @Test
    public void selectingByTagIndexOrTapMarksTheTabAndMovesTheGallery() {
        start(UNSTORED, tab("a", android.R.string.ok, true), tab("b", android.R.string.cancel, true),
                tab("c", android.R.string.copy, true));
        // The gallery must be laid out, since assertCurrentTab compares scrollX with its width.
        assertTrue(host.mTabContent.getWidth() > 0);

        // Each way of selecting stops at the host limit only after the selection has been applied,
        // which assertCurrentTab then checks.
        upToHostLimit(() -> host.setCurrentTabByTag("b"));
        assertCurrentTab(1);
        upToHostLimit(() -> host.setCurrentTabByIndex(2));
        assertCurrentTab(2);
        upToHostLimit(() -> carousel.getCarouselWidget().getTabAt(0).performClick());
        assertCurrentTab(0);
    }

    @Test
    public void tabsShowTheirIconUnderTheOverlaySelectedOnTheCurrentTab() {
        start(UNSTORED, tab("a", android.R.string.ok, true), tab("b", android.R.string.cancel, true));
        upToHostLimit(() -> host.setCurrentTabByIndex(1));

        // The current tab shows its on icon and the other tab its rest icon; both show the same
        // overlay.
        assertEquals(List.of(android.R.drawable.star_off, android.R.drawable.star_big_on), icons(0));
        assertEquals(List.of(android.R.drawable.star_on, android.R.drawable.star_big_on), icons(1));
    }

    @Test
    public void memoryModeCountTextAndAlternativeNameReachTheTab() {
        start(UNSTORED, tab("a", android.R.string.ok, true), tab("b", android.R.string.cancel, true));

        // A count set while hidden does not show; showing it later reveals the 7 set earlier.
        host.setCount("b", 7);
        host.setAlternativeTabName("a", "Inbox");
        assertEquals(View.GONE, countOf(1).getVisibility());
        host.setCountVisible("b", true);

        // The alternative name replaces the title and shows in capitals, like the titles.
        assertEquals(List.of("INBOX", "CANCEL"), tabLabels());
        assertEquals("7", countOf(1).getText().toString());
        assertEquals(View.VISIBLE, countOf(1).getVisibility());
    }

    @Test
    public void settingsWaitWhileTheContentIsDragged() {
        start(UNSTORED, tab("a", android.R.string.ok, true), tab("b", android.R.string.cancel, true));
        host.setCountVisible("a", true);
        host.setCountVisible("b", true);

        // A 190-pixel move within 50 ms starts a drag of the content, and the host reports busy
        // while it lasts.
        touch(MotionEvent.ACTION_DOWN, 10, 0);
        touch(MotionEvent.ACTION_MOVE, 200, 50);
        assertTrue(host.isBusy());
        // While busy, setCountText returns -1 and the change waits.
        assertEquals(-1, carousel.setCountText("b", "7"));
        carousel.setCountText("a", "3");
        settle();
        // Nothing shows during the drag, even after a settle.
        assertEquals("", countOf(1).getText().toString());

        // Dragged past the first page, the content bounces back to it and the settings run.
        touch(MotionEvent.ACTION_UP, 200, 60);
        settle();
        assertFalse(host.isBusy());
        assertEquals("7", countOf(1).getText().toString());
        assertEquals("3", countOf(0).getText().toString());
    }

    @Test
    public void pauseThatCutsASettleRunsTheSettingsThatWaited() {
        start(UNSTORED, tab("a", android.R.string.ok, true), tab("b", android.R.string.cancel, true));
        host.setCountVisible("b", true);
        // A short, slow drag towards the second page: the content settles back to the first.
        touch(MotionEvent.ACTION_DOWN, 100, 0);
        touch(MotionEvent.ACTION_MOVE, 60, 500);
        touch(MotionEvent.ACTION_MOVE, 40, 1000);
        carousel.setCountText("b", "7");
        touch(MotionEvent.ACTION_UP, 40, 1500);
        // The host stays busy while the content settles back after the release.
        assertTrue(host.isBusy());

        // Pausing cuts the settle short: the host is no longer busy and the content is back on the
        // first page at once.
        controller.pause();
        assertFalse(host.isBusy());
        assertEquals(0, host.mTabContent.getScrollX());
        settle();
        controller.resume();
        // The waiting count shows after resume.
        assertEquals("7", countOf(1).getText().toString());
    }

    @Test
    public void pauseThatCutsADragRunsTheSettingsThatWaited() {
        start(UNSTORED, tab("a", android.R.string.ok, true), tab("b", android.R.string.cancel, true));
        host.setCountVisible("b", true);
        touch(MotionEvent.ACTION_DOWN, 10, 0);
        touch(MotionEvent.ACTION_MOVE, 200, 50);
        carousel.setCountText("b", "7");

        // The pause comes in the middle of the drag, before the cancel that ends the gesture.
        controller.pause();
        touch(MotionEvent.ACTION_CANCEL, 200, 60);
        controller.resume();
        settle();
        assertFalse(host.isBusy());
        assertEquals(0, host.mTabContent.getScrollX());
        assertEquals("7", countOf(1).getText().toString());
    }

    @Test
    public void gcHoldThatTheRuntimeRefusesIsNotRestored() {
        start(UNSTORED, tab("a", android.R.string.ok, true), tab("b", android.R.string.cancel, true));
        // A host that asks for the hold on a runtime without it: the drag fails, later pauses don't.
        ShadowSystemProperties.override(GC_RANGE, "1000");
        // The test expects the move that starts the drag to throw NoSuchMethodError.
        touch(MotionEvent.ACTION_DOWN, 10, 0);
        try {
            touch(MotionEvent.ACTION_MOVE, 200, 50);
            fail();
        } catch (NoSuchMethodError expected) {
        }
        // Passes only if the later pause does not throw.
        controller.pause();
    }

    @Test
    public void automotiveOverlapLayoutAndOverscrollFeatures() {
        // Automotive mode with overlap: the header shows, and the strip and the content stack
        // below it.
        TestCarousel.features = CarouselFragment.FEATURE_AUTOMOTIVE_MODE | CarouselFragment.FEATURE_OVERLAP;
        start(UNSTORED, tab("a", android.R.string.ok, true), tab("b", android.R.string.cancel, true));
        int header = CarouselUtil.Dimen.getHeaderHeight(host.getContext(), true);
        int widget = CarouselUtil.Dimen.getWidgetHeight(host.getContext(), true);

        assertEquals(View.VISIBLE, host.mHeader.getVisibility());
        assertEquals(header, params(host.mTabWidget).topMargin);
        assertEquals(widget, params(host.mTabWidget).height);
        // The content starts below both the header and the strip.
        assertEquals(header + widget, params(host.mTabContent).topMargin);
        // Overscroll can be requested once the view exists and then turns bouncing on; a new
        // carousel with no view returns false.
        assertTrue(carousel.requestCarouselFeature(CarouselFragment.FEATURE_OVERSCROLL_ENABLE));
        assertTrue(host.mTabContent.ENABLE_OVERSCROLL_BOUNCING);
        assertFalse(new TestCarousel().requestCarouselFeature(CarouselFragment.FEATURE_OVERSCROLL_ENABLE));
    }

    @Test
    public void singleTabHidesTheWidget() {
        // No editor: memory mode although the authority has a provider.
        TestCarousel.features = CarouselFragment.FEATURE_NO_EDITOR;
        // The pool tab does not count, so only one carousel tab remains.
        start(STORED, tab("a", android.R.string.ok, true), tab("pool", android.R.string.copy, false));

        assertTrue(carousel.isMemoryMode());
        // Memory mode writes nothing to the provider.
        assertEquals(0, storedRows());
        // With one tab the strip hides and the content moves up into its space.
        assertEquals(0, params(host.mTabContent).topMargin);
        assertEquals(View.GONE, host.mTabWidget.getVisibility());
    }

    @Test
    public void providerModeShowsTabsInStoredOrder() {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // Rows seeded before start: tag "0:a" with order 3 and "0:b" with order 2, both marked as
        // host tabs.
        for (String[] row : new String[][] {{"0:a", "3"}, {"0:b", "2"}}) {
            ContentValues values = new ContentValues();
            values.put(CarouselLocalProvider.TASK_TAG, row[0]);
            values.put(CarouselLocalProvider.IS_HOST, 1);
            values.put(CarouselLocalProvider.TASK_ORDER, row[1]);
            resolver.insert(tasks(STORED), values);
        }

        start(STORED, tab("a", android.R.string.ok, true), tab("b", android.R.string.cancel, true),
                tab("pool", android.R.string.copy, false), tab("c", android.R.string.paste, true));

        assertFalse(carousel.isMemoryMode());
        // The stored order wins over the order of adding; the new tab took order 1.
        assertEquals(List.of("PASTE", "CANCEL", "OK"), tabLabels());
        // Four rows, one for each tab including the pool one, so a and b add no rows beyond the
        // seeded ones.
        assertEquals(4, storedRows());
        // Positions follow the strip: a is last at 2, and the pool tab has no position (-1).
        assertEquals(2, host.getPositionForTag("a"));
        assertEquals("c", host.getTabSpec(0).getTag());
        assertEquals(-1, host.getPositionForTag("pool"));
    }

    @Test
    public void providerModeCountTextAndAlternativeNameReachTheTab() {
        start(STORED, tab("a", android.R.string.ok, true), tab("b", android.R.string.cancel, true));

        // In provider mode the setters return the kind of update they queued, and the tab shows it
        // after a settle.
        assertEquals(CarouselFragment.UPDATE_COUNT_TEXT, carousel.setCountText("a", "3"));
        assertEquals(CarouselFragment.UPDATE_COUNT_TEXT_VISIBLE, carousel.setCountVisible("a", true));
        host.setAlternativeTabName("b", "Sent");
        settle();

        assertEquals(List.of("OK", "SENT"), tabLabels());
        TextView count = countOf(0);
        assertEquals("3", count.getText().toString());
        assertEquals(View.VISIBLE, count.getVisibility());
        // Quick changes in flight: the last one wins.
        carousel.setCountText("a", "4");
        carousel.setCountText("a", "3");
        settle();
        assertEquals("3", countOf(0).getText().toString());
    }

    @Test
    public void removeTabByTagRemovesTabAndRowButNeverTheLast() {
        start(STORED, tab("a", android.R.string.ok, true), tab("b", android.R.string.cancel, true));

        // After a is removed one tab is left, so the strip hides.
        host.removeTabByTag("a");
        settle();
        assertEquals(List.of("CANCEL"), tabLabels());
        assertEquals(View.GONE, host.mTabWidget.getVisibility());
        // Removing the last tab has no effect: it stays in the carousel and in the provider.
        host.removeTabByTag("b");
        settle();
        assertEquals(1, host.getTabCount());
        assertEquals(1, storedRows());
    }

    @Test
    public void editReordersAndMovesTabsAndTheCarouselFollows() {
        start(STORED, tab("a", android.R.string.ok, true), tab("b", android.R.string.cancel, true),
                tab("pool", android.R.string.copy, false));
        // Records the listener's calls in order.
        final List<String> events = new ArrayList<String>();
        carousel.setEditModeListener(new CarouselFragment.EditModeListener() {
            public void onEnter() {
                events.add("enter");
            }

            public void onExit() {
                events.add("exit");
            }
        });

        // edit opens the panel as a fragment tagged CarouselEditPanel.
        edit();
        CarouselReorderFragment panel = (CarouselReorderFragment) controller.get().getFragmentManager()
                .findFragmentByTag("CarouselEditPanel");
        assertNotNull(panel);
        CarouselReorderAdapter list = carousel.getReorderAdapter();
        // The reorder list holds all three tabs, with the pool tab last under its stored tag.
        assertEquals(3, list.getCount());
        assertEquals("0:pool", list.getItem(2));

        // The up button of "b", then the pool tab into the carousel.
        ViewGroup row = (ViewGroup) list.getView(1, null, (ViewGroup) panel.getView());
        // The row's second child is the up button; clicking it moves b above a.
        row.getChildAt(1).performClick();
        // toggle returns true when the pool tab joins the carousel, where it ends up last.
        assertTrue(list.toggle(2));
        settle();
        assertEquals(List.of("CANCEL", "OK", "COPY"), tabLabels());

        carousel.exitEdit();
        // exitEdit calls the listener's onExit and removes the panel.
        assertEquals(List.of("enter", "exit"), events);
        assertNull(controller.get().getFragmentManager().findFragmentByTag("CarouselEditPanel"));
    }

    @Test
    public void restoredEditPanelListsTheTabsOfTheRecreatedCarousel() {
        start(STORED, tab("a", android.R.string.ok, true), tab("b", android.R.string.cancel, true),
                tab("pool", android.R.string.copy, false));
        edit();

        // end saves and destroys the first activity, and a new one is set up from the saved
        // bundle, which restores the carousel and the panel.
        HostActivity recreated = Robolectric.buildActivity(HostActivity.class).setup(end()).get();
        settle();
        CarouselReorderFragment panel = (CarouselReorderFragment) recreated.getFragmentManager()
                .findFragmentByTag("CarouselEditPanel");
        // The restored panel must use the new carousel's adapter, not one left over from the ended
        // activity.
        assertSame(recreated.carousel().getReorderAdapter(), panel.getAdapter());
        assertEquals(3, panel.getAdapter().getCount());
    }

    @Test
    public void pauseSavesTheProviderThatTheLocalResolverHandsOut() throws Exception {
        start(UNSTORED, tab("a", android.R.string.ok, true));
        // acquireProvider is not in the public ContentResolver API, so it is reached by
        // reflection; the same authority must give back the same provider.
        ContentResolver resolver = carousel.getContentResolver(controller.get());
        Method acquire = resolver.getClass().getDeclaredMethod("acquireProvider", Context.class, String.class);
        acquire.setAccessible(true);
        CarouselLocalProvider provider = (CarouselLocalProvider) acquire.invoke(resolver, controller.get(), "local");
        assertSame(provider, acquire.invoke(resolver, controller.get(), "local"));
        ContentValues values = new ContentValues();
        values.put(CarouselLocalProvider.TASK_TAG, "0:a");
        provider.insert(tasks("local"), values);
        values.put(CarouselLocalProvider.TASK_TAG, "1:a");
        // A row in group 1, which the later query of group 0 must not return.
        provider.insert(Uri.parse("content://local/tasks?gId=1"), values);

        // Pausing stores the provider's rows in the carousel.tasks preferences under the
        // authority.
        controller.pause();
        assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("carousel.tasks", 0).contains("local"));
        // A new provider reads the saved rows; the uri's gId picks its group's.
        Cursor rows = CarouselLocalProvider.forAuthority(RuntimeEnvironment.getApplication(), "local")
                .query(tasks("local"), null, null, null, null);
        assertEquals(1, rows.getCount());
        rows.close();
    }

    @Test
    public void tabWidgetAndFooterShowAndHideSetTheMargins() {
        start(UNSTORED, tab("a", android.R.string.ok, true), tab("b", android.R.string.cancel, true));
        int widgetHeight = CarouselUtil.Dimen.getWidgetHeight(host.getContext(), false);
        int footerHeight = CarouselUtil.Dimen.getFooterHeight(host.getContext());

        // The margins change on the call itself, with no settle in between.
        host.hideTabWidget(false);
        assertEquals(View.GONE, host.mTabWidget.getVisibility());
        assertEquals(0, params(host.mTabContent).topMargin);
        host.showTabWidget(false);
        assertEquals(widgetHeight, params(host.mTabContent).topMargin);

        View footer = new View(host.getContext());
        host.setFooter(footer, new ActionBarExt());
        // A footer stays hidden when handed over, until showFooter.
        assertEquals(View.GONE, footer.getVisibility());
        host.showFooter(false);
        assertSame(host, footer.getParent());
        assertEquals(footerHeight, params(host.mTabContent).bottomMargin);
        // The footer is placed at the bottom by its top margin: the host's height minus the
        // footer's.
        assertEquals(host.getHeight() - footerHeight, params(footer).topMargin);
        // A new footer takes the place of the one showing.
        View next = new View(host.getContext());
        host.setFooter(next, new ActionBarExt());
        assertNull(footer.getParent());
        assertSame(host, next.getParent());
        assertEquals(View.VISIBLE, next.getVisibility());
        // Hiding the footer takes it out of the host and clears the content's bottom margin.
        host.hideFooter(false);
        assertEquals(0, params(host.mTabContent).bottomMargin);
        assertNull(next.getParent());
    }

    @Test
    public void recreatedCarouselKeepsTheGlobalIdAndSelectsTheCurrentTabAgain() {
        start(UNSTORED, tab("a", android.R.string.ok, true), tab("b", android.R.string.cancel, true));
        // Tab b is made current and the global id is noted before the activity ends.
        upToHostLimit(() -> host.setCurrentTabByTag("b"));
        String globalId = carousel.getLocalFragmentManager().getGlobalId();
        Bundle state = end();

        ActivityController<HostActivity> recreated = Robolectric.buildActivity(HostActivity.class);
        // The recreated setup also stops at the host limit, as selecting the saved tab again adds
        // its fragment.
        upToHostLimit(() -> recreated.setup(state));
        assertNotSame(carousel, recreated.get().carousel());
        carousel = recreated.get().carousel();
        host = carousel.getCarouselHost();
        // The new carousel keeps the old global id, and tab b is current again.
        assertEquals(globalId, carousel.getLocalFragmentManager().getGlobalId());
        assertCurrentTab(1);
    }

    @Test
    public void tabIntentActionNamesTheFragmentToLoad() throws Exception {
        start(UNSTORED, tab("a", android.R.string.ok, true));
        // The tab's intent is kept as a URI string in the widget adapter's cursor; parsing it
        // gives back the action.
        Cursor row = carousel.getWidgetAdapterCursor();
        row.moveToFirst();
        String action = Intent.parseUri(row.getString(row.getColumnIndexOrThrow(CarouselLocalProvider.INTENT_URI)), 0)
                .getAction();

        // The action names TabFragment by package and class, and loadFragment builds that class.
        assertTrue(carousel.getLocalFragmentManager().loadFragment(action, null) instanceof TabFragment);
        // Another app's code runs in this process only if it shares this app's user id.
        PackageInfo other = new PackageInfo();
        other.packageName = "com.example.other";
        other.applicationInfo = new ApplicationInfo();
        other.applicationInfo.packageName = other.packageName;
        // A uid different from this process's.
        other.applicationInfo.uid = Process.myUid() + 1;
        shadowOf(controller.get().getPackageManager()).installPackage(other);
        // Loading a fragment from that package must throw SecurityException.
        assertThrows(SecurityException.class,
                () -> carousel.getLocalFragmentManager().loadFragment("com.example.other/.Tab", null));
    }
}
