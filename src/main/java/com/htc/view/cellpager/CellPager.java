/*
 * Shows a paged series of CellLayout pages whose cell views, grid geometry and click handling come
 * from a caller-supplied CellPagerProvider, through a private adapter the pager installs on
 * itself. instantiateItem builds each page and destroyItem tears it down, and every per-page
 * callback carries the page index captured when the page was built. dispatchTouchEvent adds an
 * elastic pull on the first and last page: drag distance becomes an offset between -1 and 1 that
 * is fed to the page's animate method, and RecoverRunnable eases it back to zero after release.
 * Scroll-state changes drive shared side effects: hardware layers on cells, a GC-disabling window,
 * an optional CPU-frequency hold, and a data-set refresh held back until scrolling stops.
 */
package com.htc.view.cellpager;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.os.PowerManager;
import android.os.PowerManager.HtcCpuCtrl;
import android.os.SystemProperties;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.view.animation.Transformation;

import com.htc.htcjavaflag.HtcBuildFlag;
import com.htc.view.cellpager.CellLayout.Template;
import com.htc.view.util.BezierSplineInterpolator;
import com.htc.view.viewpager.HtcPagerAdapter;
import com.htc.view.viewpager.HtcViewPager;
import com.htc.view.viewpager.view.MotionEventCompat;
import com.htc.widget.RefreshGestureDetector;

import dalvik.system.VMRuntime;

@Deprecated
public class CellPager extends HtcViewPager {
    /**
     * Log tag, also used as the prefix of toString and of the lock name passed to the power
     * manager.
     */
    private static final String TAG = "CellPager";
    /**
     * System property read once per instance to seed mGcDisablingRange; a value of 0 or less turns
     * disableGc into a no-op.
     */
    private static final String PROPERTY_GC_DISABLING_RANGE = "CellPager.disable.gc.range";

    private static int[] FEED_ASSET_ID = { 34078822,
            34078823, 34079218, 34079219,
            34079220 };
    private static int[] SENSETV_ASSET_ID = { 34079234,
            34079235 };

    /**
     * Read once at class initialization. When false, acquireCpuFreqLocker and releaseCpuFreqLocker
     * return at once and onAttachedToWindow never creates the lock.
     */
    private static final boolean CPU_FREQ_LOCKER_ENABLED = SystemProperties.getBoolean(
            "CellPager.cpu.locker.enabled", false);
    /**
     * True between a disableGc call that took effect and the matching restoreGc, so restoreGc can
     * be called from detach, focus loss and resize without restoring twice.
     */
    private boolean mDisablingGc;
    /**
     * Created lazily in onAttachedToWindow, and only when CPU_FREQ_LOCKER_ENABLED; it stays null
     * otherwise, and every use checks for that.
     */
    private HtcCpuCtrl mMinCpuFreqLocker;

    /**
     * Callbacks the pager uses for all page content. getPageCount is read when the provider is set
     * and each time a data-set change is applied. onCreateLayoutInfo must not return null, or page
     * creation throws. Every per-cell call gets the page index fixed when that page was built,
     * plus the cell index from the template or the item position.
     */
    public interface CellPagerProvider {
        public int getPageCount();
        public LayoutInfo onCreateLayoutInfo(int pageIndex);
        public View onCreateCell(int pageIndex, int cellIndex);
        /**
         * Receives the measure specs the cell layout passes to its own onCellMeasured, not plain
         * pixel sizes.
         */
        public void onCellMeasured(int pageIndex, int cellIndex, View view, int width, int height);
        public void onCellDestroyed(int pageIndex, int cellIndex, View view);
        public void onCellClicked(int pageIndex, int cellIndex, View view);
        public boolean onCellLongClicked(int pageIndex, int cellIndex, View view);
        /**
         * Called after the base adapter has been notified and the new page count applied,
         * including a change that was held back during a scroll.
         */
        public void onNotifyDataSetChanged();
        public boolean isCellEnabled(int pageIndex, int cellIndex);
        /**
         * Called after the layout is configured but before it is added to the pager.
         */
        public void onLayoutCreated(int pageIndex, CellLayout layout);
        /**
         * Called after every cell of the page has been reported through onCellDestroyed.
         */
        public void onLayoutDestroyed(int pageIndex, CellLayout layout);
    }

    /**
     * Turns page positions into PagerCellLayout instances and forwards their lifecycle and input
     * to the provider. mCount caches the page count, so getCount stays stable until a data-set
     * change is actually applied.
     */
    private class CellPagerAdapter extends HtcPagerAdapter {
        private CellPagerProvider mProvider;
        private int mCount;

        @Override
        public int getCount() {
            return mCount;
        }

        /**
         * Returns true only when a different provider is set, so the caller re-installs the
         * adapter only then. Setting the same provider again does not refresh the page count.
         */
        public boolean setProvider(CellPagerProvider provider) {
            boolean notify = false;

            if (provider == null) {
                throw new RuntimeException("Null provider is not allowed");
            }

            if (mProvider != provider) {
                mProvider = provider;
                mCount = mProvider.getPageCount();
                notify = true;
            }

            return notify;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page object is the CellLayout itself, as returned from instantiateItem.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int index) {
            // The anonymous subclass captures the page index, so each callback below reports the
            // page it was built for. Its field initializer and instance block run during
            // construction, so the provider is asked for layout info and cells before this method
            // configures the layout.
            CellLayout layout = new PagerCellLayout(mContext) {
                private LayoutInfo layoutInfo = mProvider.onCreateLayoutInfo(index);

                {
                    if (layoutInfo == null) {
                        throw new RuntimeException("Please return non-null LayoutInfo from onCreateLayoutInfo(" + index + ")");
                    }

                    // Template path: the template decides which cell indices exist, and each one
                    // is added through addViewToCellLayout. A null view from the provider leaves
                    // that cell empty.
                    Template template = layoutInfo.getTemplate();
                    if (template != null) {
                        setTemplate(template);

                        for (Integer cellIndex : template.getCellIndices()) {
                            final View cellView = mProvider.onCreateCell(index, cellIndex);
                            if (cellView != null) {
                                addViewToCellLayout(cellView, cellIndex);
                            }
                        }
                    } else {
                        // Item path: the grid size comes from the four counts, and each item gets
                        // explicit bounds for both orientations.
                        setGridSize(layoutInfo.mCountXP, layoutInfo.mCountYP, layoutInfo.mCountXL,
                                layoutInfo.mCountYL);

                        int itemCount = layoutInfo.getItemCount();
                        for (int i = 0; i < itemCount; ++i) {
                            final View cellView = mProvider.onCreateCell(index, i);
                            if (cellView != null) {
                                // rects[0] holds the portrait bounds and rects[1] the landscape
                                // ones. For params {1, 2, 2, 1}, getItem yields left 1, top 2,
                                // right 3, bottom 3, so width() and height() give back the
                                // original spans of 2 and 1.
                                Rect[] rects = layoutInfo.getItem(i);
                                if (rects != null) {
                                    CellLayout.LayoutParams layoutParams = new CellLayout.LayoutParams(
                                            rects[0].left, rects[0].top, rects[0].width(), rects[0].height(), rects[1].left,
                                            rects[1].top, rects[1].width(), rects[1].height());
                                    addViewToCellLayout(cellView, -1, layoutParams);
                                    // The cell index is set explicitly because the view was added
                                    // with index -1.
                                    setCellIndex(cellView, i);
                                    // cache type 2 caches while scrolling, type 1 caches immediately
                                    if ((mScrolling && CellPager.this.mScrollingCacheType == 2) || (CellPager.this.mScrollingCacheType == 1)) {
                                        if (Log.isLoggable(TAG, Log.DEBUG)) {
                                            Log.v(TAG, cellView + " is HW layer");
                                        }
                                        // Under type 2, a cell created mid-scroll gets its
                                        // hardware layer here, because
                                        // setCellScrollingCacheEnabled only reached cells that
                                        // existed when the scroll began. Such cells are switched
                                        // back to no layer when the scroll goes idle.
                                        cellView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                                    }
                                }
                            }
                        }
                    }
                }

                @Override
                protected boolean onCellLongClicked(int cellIndex, View view) {
                    return mProvider.onCellLongClicked(index, cellIndex, view);
                }

                @Override
                protected void onCellClicked(int cellIndex, View view) {
                    mProvider.onCellClicked(index, cellIndex, view);
                }

                @Override
                protected void onCellMeasured(int cellIndex, View view, int widthMeasureSpec,
                        int heightMeasureSpec) {
                    mProvider.onCellMeasured(index, cellIndex, view, widthMeasureSpec,
                            heightMeasureSpec);
                }

                @Override
                protected boolean isCellEnabled(int cellIndex) {
                    return mProvider.isCellEnabled(index, cellIndex);
                }
                
                @Override
                protected boolean getChildStaticTransformation(View child, Transformation t) {
                    // With scroll animation off, no child gets a static transformation at all, not
                    // even the pull effect.
                    if (!mScrollAnimationEnabled) {
                        return false;
                    }

                    // isSwitchStaticTransform is true only while a pull or its recovery is
                    // running. During that time the first page uses the pull-down translation and
                    // the last page the pull-up one. With a single page, index 0 matches first, so
                    // the pull-down branch wins.
                    if (isSwitchStaticTransform && index == 0) {
                        return getPullDownTransformation(child, t);
                    } else if (isSwitchStaticTransform && index == mCount - 1) {
                        return getPullUpTransformation(child, t);
                    }
                    return super.getChildStaticTransformation(child, t);
                }

                @Override
                public String toString() {
                    return CellPager.this + ".CellLayout[" + index + "]@" + Integer.toHexString(hashCode());
                }
            };
            // Settings are copied from the pager at creation, and the pager's setters push later
            // changes to existing children, so both places must stay in step.
            layout.setAnimationEnabled(mScrollAnimationEnabled);
            layout.setOrientation(CellPager.this.getOrientation());
            layout.setGap(mGap);
            layout.setLongClickable(true);
            // The provider sees the fully configured layout before it joins the pager.
            mProvider.onLayoutCreated(index, layout);

            ((CellPager) container).addView(layout);
            return layout;
        }

        @Override
        public void destroyItem(ViewGroup container, int index, Object object) {
            // The layout is removed first, then each child still in it is reported with its stored
            // cell index, and only then is the layout itself reported destroyed.
            CellLayout layout = (CellLayout) object;
            ((CellPager) container).removeView(layout);

            int cellCount = layout.getChildCount();
            for (int i = 0; i < cellCount; ++i) {
                View cell = layout.getCellAt(i);
                mProvider.onCellDestroyed(index, layout.getCellIndex(cell), cell);
            }
            mProvider.onLayoutDestroyed(index, layout);
        }

        @Override
        public int getItemPosition(Object object) {
            // Reporting POSITION_NONE for every object means no page keeps its place across a
            // data-set change, so all pages are rebuilt from the provider.
            return POSITION_NONE;
        }

        @Override
        public void notifyDataSetChanged() {
            // While a scroll is running the change is only recorded. setScrollState replays it
            // when the state returns to idle, so pages are not rebuilt mid-scroll.
            if (mScrolling) {
                mNotifyDataSetChangedWhenScrolling = true;
            } else {
                superNotifyDataSetChanged();
            }
        }

        /**
         * mCount is refreshed before the base notification so the pager reads the new count, and
         * the provider hears about the change last.
         */
        private void superNotifyDataSetChanged() {
            mCount = mProvider.getPageCount();
            super.notifyDataSetChanged();
            mProvider.onNotifyDataSetChanged();
        }
    };

    /**
     * Describes one page's geometry, either through a Template or through per-item bounds for
     * portrait and landscape.
     */
    public static class LayoutInfo {
        /**
         * Fixed set of templates. Each Template takes a grid of four rows of three entries and a
         * grid of two rows of four entries, and the later entries pass null for one of the two
         * grids. Within a grid, the same number repeats across neighbouring slots.
         */
        private static LayoutInfo[] presetLayoutinfo = new LayoutInfo[]{
                new LayoutInfo(new Template(
                        new int[][]{
                                {0, 0, 2},
                                {1, 1, 2},
                                {3, 3, 3},
                                {3, 3, 3},
                            },
                        new int[][]{
                                {0, 0, 1, 1},
                                {2, 2, 3, 3},
                            }
                        )),
                new LayoutInfo(new Template(
                        new int[][]{
                                {0, 1, 1},
                                {0, 2, 2},
                                {3, 3, 3},
                                {3, 3, 3},
                            },
                        new int[][]{
                                {0, 0, 1, 1},
                                {2, 2, 3, 3},
                            }
                        )),
                new LayoutInfo(new Template(
                        new int[][]{
                                {0, 0, 0},
                                {0, 0, 0},
                                {1, 2, 2},
                                {1, 3, 3},
                            },
                        new int[][]{
                                {0, 0, 1, 1},
                                {2, 2, 3, 3},
                            }
                        )),
                new LayoutInfo(new Template(
                        new int[][]{
                                {0, 0, 0},
                                {0, 0, 0},
                                {1, 1, 3},
                                {2, 2, 3},
                             },
                        new int[][]{
                                {0, 0, 1, 1},
                                {2, 2, 3, 3},
                             }
                        )),
                new LayoutInfo(new Template(
                        new int[][]{
                                {0, 0, 0},
                                {0, 0, 0},
                                {1, 1, 2},
                                {1, 1, 2},
                            },
                        new int[][]{
                                {0, 0, 1, 1},
                                {0, 0, 2, 2},
                            }
                        )),
                new LayoutInfo(new Template(
                        new int[][]{
                                {0, 0, 0},
                                {0, 0, 0},
                                {1, 2, 2},
                                {1, 2, 2},
                            },
                        new int[][]{
                                {0, 0, 1, 1},
                                {0, 0, 2, 2},
                            }
                        )),
                new LayoutInfo(new Template(
                        new int[][]{
                                {0, 1, 1},
                                {0, 1, 1},
                                {2, 2, 2},
                                {2, 2, 2},
                            },
                        new int[][]{
                                {0, 0, 2, 2},
                                {1, 1, 2, 2},
                            }
                        )),
                new LayoutInfo(new Template(
                        new int[][]{
                                {0, 0, 1},
                                {0, 0, 1},
                                {2, 2, 2},
                                {2, 2, 2},
                            },
                        new int[][]{
                                {0, 0, 2, 2},
                                {1, 1, 2, 2},
                            }
                        )),
                new LayoutInfo(new Template(
                        new int[][]{
                                {0, 0, 1},
                                {0, 0, 1},
                                {2, 2, 2},
					            {3, 3, 3},
                            },
                        new int[][]{
                                {0, 0, 1, 1},
                                {2, 2, 3, 3},
                            }
                        )),
                new LayoutInfo(new Template(
                        new int[][]{
                                {0, 1, 1},
                                {0, 1, 1},
                                {2, 2, 2},
					            {3, 3, 3},
                            },
                        new int[][]{
                                {0, 0, 1, 1},
                                {2, 2, 3, 3},
                            }
                        )),
                new LayoutInfo(new Template(
                        new int[][]{
                                {0, 0, 0},
                                {1, 1, 1},
                                {2, 2, 3},
                                {2, 2, 3},
                            },
                        new int[][]{
                                {0, 0, 1, 1},
                                {2, 2, 3, 3},
                            }
                        )),
                new LayoutInfo(new Template(
                        new int[][]{
                                {0, 0, 0},
                                {1, 1, 1},
                                {2, 3, 3},
                                {2, 3, 3},
                            },
                        new int[][]{
                                {0, 0, 1, 1},
                                {2, 2, 3, 3},
                            }
                        )),
                new LayoutInfo(new Template(
                        new int[][]{
                                {0, 0, 0},
                                {1, 1, 1},
                                {2, 2, 2},
					            {2, 2, 2},
                            },
                        new int[][]{
                                {0, 0, 2, 2},
                                {1, 1, 2, 2},
                            }
                        )),
                new LayoutInfo(new Template(
                        new int[][]{
                                {0, 0, 0},
                                {0, 0, 0},
                                {1, 1, 1},
					            {2, 2, 2},
                            },
                        new int[][]{
                                {0, 0, 1, 1},
                                {0, 0, 2, 2},
                            }
                        )),
                new LayoutInfo(new Template(
                        new int[][]{
                                {0, 0, 0},
                                {1, 2, 2},
                                {1, 2, 2},
                                {3, 3, 3},
                            },
                        new int[][]{
                                {0, 0, 1, 1},
                                {2, 2, 3, 3},
                            }
                        )),
                new LayoutInfo(new Template(
                        new int[][]{
                                {0, 0, 0},
                                {1, 1, 2},
                                {1, 1, 2},
                                {3, 3, 3},
                            },
                        new int[][]{
                                {0, 0, 1, 1},
                                {2, 2, 3, 3},
                            }
                        )),
                new LayoutInfo(new Template(
                        new int[][]{
                                {0, 0, 0},
                                {1, 1, 1},
                                {1, 1, 1},
                                {2, 2, 2},
                            },
                        new int[][]{
                                {0, 1, 1, 2},
                                {0, 1, 1, 2},
                            }
                        )),
                new LayoutInfo(new Template(
                        new int[][]{
                                {0, 0, 0},
                                {0, 0, 0},
                                {1, 1, 1},
                                {1, 1, 1},
                            },
                        new int[][]{
                                {0, 0, 1, 1},
                                {0, 0, 1, 1},
                            }
                        )),
                new LayoutInfo(new Template(
                        new int[][]{
                                {0, 0, 0},
                                {0, 0, 0},
                                {0, 0, 0},
                                {0, 0, 0},
                            },
                        new int[][]{
                                {0, 0, 0, 0},
                                {0, 0, 0, 0},
                            }
                        )),
                new LayoutInfo(new Template(
                        new int[][]{
                                {0, 1, 1},
                                {0, 1, 1},
                                {2, 2, 3},
                                {2, 2, 3},
                            },
                        new int[][]{
                                {0, 0, 1, 1},
                                {2, 2, 3, 3},
                            }
                        )),
                new LayoutInfo(new Template(
                        new int[][]{
                                {0, 0, 1},
                                {0, 0, 1},
                                {2, 3, 3},
                                {2, 3, 3},
                            },
                        new int[][]{
                                {0, 0, 1, 1},
                                {2, 2, 3, 3},
                            }
                        )),
                new LayoutInfo(new Template(
                        new int[][]{
                                {0, 0, 0},
                                {1, 1, 2},
                                {3, 3, 2},
                                {4, 4, 4},
                            },
                        null
                        )),
                new LayoutInfo(new Template(
                        new int[][]{
                                {0, 0, 0},
                                {1, 2, 2},
                                {1, 3, 3},
                                {4, 4, 4},
                            },
                        null
                        )),
                new LayoutInfo(new Template(
                        new int[][]{
                                {0, 0, 0},
                                {1, 1, 1},
                                {2, 3, 3},
                                {2, 4, 4},
                            },
                        null
                        )),
                new LayoutInfo(new Template(
                        new int[][]{
                                {0, 0, 0},
                                {1, 1, 1},
                                {2, 2, 4},
                                {3, 3, 4},
                            },
                        null
                        )),
                new LayoutInfo(new Template(
                        new int[][]{
                                {0, 0, 0},
                                {1, 2, 2},
                                {1, 2, 2},
                                {3, 3, 3},
                            },
                        null
                        )),
                new LayoutInfo(new Template(
                        new int[][]{
                                {0, 0, 0},
                                {1, 1, 2},
                                {1, 1, 2},
                                {3, 3, 3},
                            },
                        null
                        )),
                new LayoutInfo(new Template(
                        new int[][]{
                                {0, 0, 0},
                                {1, 1, 1},
                                {2, 2, 3},
                                {2, 2, 3},
                            },
                        null
                        )),
                new LayoutInfo(new Template(
                        new int[][]{
                                {0, 0, 0},
                                {1, 1, 1},
                                {2, 3, 3},
                                {2, 3, 3},
                            },
                        null
                        )),
                new LayoutInfo(new Template(
                        new int[][]{
                                {0, 0, 0},
                                {1, 1, 1},
                                {2, 2, 2},
                                {2, 2, 2},
                            },
                        null
                        )),
                new LayoutInfo(new Template(
                        new int[][]{
                                {0, 0, 0},
                                {1, 1, 1},
                                {1, 1, 1},
                                {2, 2, 2},
                            },
                        null
                        )),
                new LayoutInfo(new Template(
                        null,
                        new int[][]{
                                {0, 0, 0, 0},
                                {0, 0, 0, 0},
                            }
                        )),
                new LayoutInfo(new Template(
                        null,
                        new int[][]{
                                {0, 0, 1, 2},
                                {0, 0, 1, 3},
                            }
                        )),
                new LayoutInfo(new Template(
                        null,
                        new int[][]{
                                {0, 0, 1, 3},
                                {0, 0, 2, 3},
                            }
                        )),
                new LayoutInfo(new Template(
                        null,
                        new int[][]{
                                {0, 1, 1, 2},
                                {0, 1, 1, 3},
                            }
                        )),
                new LayoutInfo(new Template(
                        null,
                        new int[][]{
                                {0, 0, 1, 3},
                                {0, 0, 2, 4},
                            }
                        )),
                new LayoutInfo(new Template(
                        null,
                        new int[][]{
                                {0, 0, 1, 2},
                                {0, 0, 1, 2},
                            }
                        )),
                new LayoutInfo(new Template(
                        null,
                        new int[][]{
                                {0, 2, 4, 5},
                                {1, 3, 4, 6},
                            }
                        )),
                new LayoutInfo(new Template(
                        null,
                        new int[][]{
                                {0, 1, 3, 4},
                                {0, 2, 3, 5},
                            }
                        )),
                new LayoutInfo(new Template(
                        null,
                        new int[][]{
                                {0, 0, 1, 3},
                                {0, 0, 2, 3},
                            }
                        )),

                new LayoutInfo(new Template(
                        null,
                        new int[][]{
                                {0, 2, 2, 3},
                                {1, 2, 2, 4},
                            }
                        )),
                new LayoutInfo(new Template(
                        null,
                        new int[][]{
                                {0, 2, 2, 3},
                                {1, 2, 2, 3},
                            }
                        )),
            };

        /**
         * The four counts, passed in this order to setGridSize on the item path.
         */
        private int mCountXP;
        private int mCountYP;
        private int mCountXL;
        private int mCountYL;

        /**
         * One row per item, read as {left, top, width, height}. getItem adds the third value to
         * the first and the fourth to the second to get the right and bottom edges.
         */
        private int[][] mParamsPortrait;
        private int[][] mParamsLandscape;

        /**
         * Lazily filled caches parallel to the params arrays. Each Rect is built once and the same
         * instance is returned on later calls, so callers must not modify the returned rectangles.
         */
        private Rect[] mRectsPortrait;
        private Rect[] mRectsLandscape;
        
  	     private Template mTemplate;
        
        public LayoutInfo(Template template) {
            mTemplate = template;
        }

        /**
         * Returns a two-element array holding the portrait bounds and then the landscape bounds,
         * or null for an index outside the portrait params. The landscape arrays use the same
         * index, so they need at least as many rows.
         */
        private Rect[] getItem(int index) {
            if (index >= 0 && index < mParamsPortrait.length) {
                Rect[] result = new Rect[2];

                if (mRectsPortrait[index] == null) {
                    Rect rect = new Rect();
                    rect.left = mParamsPortrait[index][0];
                    rect.top = mParamsPortrait[index][1];
                    rect.right = mParamsPortrait[index][0] + mParamsPortrait[index][2];
                    rect.bottom = mParamsPortrait[index][1] + mParamsPortrait[index][3];
                    mRectsPortrait[index] = rect;
                }
                result[0] = mRectsPortrait[index];

                if (mRectsLandscape[index] == null) {
                    Rect rect = new Rect();
                    rect.left = mParamsLandscape[index][0];
                    rect.top = mParamsLandscape[index][1];
                    rect.right = mParamsLandscape[index][0] + mParamsLandscape[index][2];
                    rect.bottom = mParamsLandscape[index][1] + mParamsLandscape[index][3];
                    mRectsLandscape[index] = rect;
                }
                result[1] = mRectsLandscape[index];

                return result;
            } else {
                return null;
            }
        }
        
	    public Template getTemplate(){
	        return mTemplate;
	    }
	    
        /**
         * The portrait params length is the item count, so it also bounds the item indices
         * instantiateItem asks the provider for.
         */
        private int getItemCount() {
            return mParamsPortrait.length;
        }
    }

    /**
     * Created once in init and never replaced; setProvider only swaps the provider inside it.
     */
    private CellPagerAdapter mAdapter;

    /**
     * Default comes from a dimension resource in init. It is copied to each new page, and setGap
     * pushes changes to existing ones.
     */
    private int mGap;
    private Context mContext;
    private RecoverRunnable mRecoverRunnable;
    /**
     * Drag distance in pixels since touch-down, measured along Y and positive in the pull
     * direction: downward on the first page, upward on the last.
     */
    private float mOverScrollingOffset;
    /**
     * Y of the last ACTION_DOWN seen while an edge page is showing.
     */
    private float mOverScrollingStart;
    /**
     * Pull in progress on the first page; events are consumed while it is true.
     */
    private boolean isOverScrollRunning = false;
    private boolean isPullUpRunning = false;
    private boolean mScrollAnimationEnabled = true;
    /**
     * Tells page layouts to use the pull transformations. It is set when a pull passes touch slop,
     * and cleared when the drag falls back below slop, when a new touch-down cancels recovery, or
     * when RecoverRunnable reaches zero.
     */
    private boolean isSwitchStaticTransform = false;

    // 1: cache cells immediately, 2: cache cells only while scrolling
    private int mScrollingCacheType = 2;
    /**
     * Optional; it receives raw events only while the first page is showing and no scroll is
     * running.
     */
    private RefreshGestureDetector mRefreshGestureDetector;
    /**
     * Mirrors whether setScrollState last saw a non-idle state. It gates edge pulls, defers
     * data-set changes and suppresses page relayout.
     */
    private boolean mScrolling;
    /**
     * Index 0 holds the axis coordinate at touch-down and index 1 the latest one;
     * PagerCellLayout.animate compares them to choose the flip direction.
     */
    private float[] mScrollReferencePoint = new float[]{0f,0f};
    /**
     * Pixel translation applied at a pull offset of magnitude 1, which a drag of 360 pixels or
     * more produces.
     */
    private int mMaxOverScrollGap;
    /**
     * Returned by computeDuration for every settle, regardless of distance or fling speed.
     */
    private int mFixedSettleDuration = 600;
    private Runnable mAutoNavigationAction;
    private boolean mNotifyDataSetChangedWhenScrolling;
    /**
     * Defaults to 4 unless the system property says otherwise; setGcDisablingRange changes it for
     * later disableGc calls.
     */
    private int mGcDisablingRange =
            SystemProperties.getInt(PROPERTY_GC_DISABLING_RANGE, 4);

    /**
     * Always throws. The pager works only with its own adapter, which init installs through
     * super.setAdapter to bypass this override.
     */
    @Override
    public final void setAdapter(final HtcPagerAdapter adapter) {
        throw new RuntimeException("You can not set a custom adapter to CellPager");
    };

    public CellPager(final Context context) {
        super(context);

        init();
    }

    public CellPager(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Shared by both constructors.
     */
    private void init() {
        mContext = getContext();
        mAdapter = new CellPagerAdapter();
        super.setAdapter(mAdapter);
        setFocusable(true);
        setFocusableInTouchMode(true);
        setFastScrollingEnabled(true);
        // Orientation 1 makes the touch code in this class track Y rather than X.
        setOrientation(1);

        final Resources res = mContext.getResources();
        // Two dimension resources supply the maximum pull translation and the default cell gap.
        mMaxOverScrollGap = res.getDimensionPixelOffset(33882169);
        mGap = res.getDimensionPixelOffset(33882165);
    }

    /**
     * Runs on every non-idle scroll-state change. The lock object exists only after attachment, so
     * before that this does nothing.
     */
    private void acquireCpuFreqLocker() {
        if (!CPU_FREQ_LOCKER_ENABLED) {
            return;
        }

        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.v(TAG, "acquireCpuFreqLocker");
        }

        // Releasing first means a new hold with a fresh 600 timeout replaces any existing one.
        releaseCpuFreqLocker();

        if (mMinCpuFreqLocker != null && !mMinCpuFreqLocker.isHeld()) {
            int lockTime = 600;
            mMinCpuFreqLocker.acquire(lockTime);
            if(HtcBuildFlag.Htc_DEBUG_flag||Log.isLoggable("lockcpu", Log.DEBUG)) Log.d("Perf", "[" + TAG + "] " + "Acquire MinCpuFreq CpuWakeLock " + mMinCpuFreqLocker + " , timeout = " + lockTime);
        }
    }

    /**
     * A range of 0 or less skips everything, including the flag.
     */
    private void disableGc() {
        if (mGcDisablingRange > 0) {
            // An open window is restored first, so VMRuntime never gets two disable calls without
            // a restore between them.
            if (mDisablingGc) {
                restoreGc();
            }
            mDisablingGc = true;

            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.v(TAG, "disableGc in range " + mGcDisablingRange);
            }
            VMRuntime.getRuntime().disableGcInRange(mGcDisablingRange);
        }
    }

    /**
     * Switches every cell of every attached page between a hardware layer and no layer. Pages are
     * recognised by type, and null cells are skipped.
     */
    private void setCellScrollingCacheEnabled(boolean enabled) {
        final int childCount = getChildCount();
        for (int i = 0; i < childCount; ++i) {
            final View child = getChildAt(i);
            if (child instanceof CellLayout) {
                final CellLayout layout = (CellLayout) child;
                final int cellCount = layout.getChildCount();
                for (int j = 0; j < cellCount; ++j) {
                    final View cell = layout.getCellAt(j);
                    if (cell != null) {
                        if (enabled) {
                            if (Log.isLoggable(TAG, Log.DEBUG)) {
                                Log.v(TAG, cell + " is HW layer");
                            }
                            cell.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                        } else {
                            if (Log.isLoggable(TAG, Log.DEBUG)) {
                                Log.v(TAG, cell + " is NONE layer");
                            }
                            cell.setLayerType(View.LAYER_TYPE_NONE, null);
                        }
                    }
                }
            }
        }
    }

    /**
     * Distance, velocity and page size are ignored, so every settle lasts mFixedSettleDuration,
     * which is 600 by default.
     */
    @Override
    protected int computeDuration(int dx, int dy, int velocity, int pageSize) {
        return mFixedSettleDuration;
    }

    @Override
    protected Interpolator createInterpolator() {
        // Every settle uses the same easing curve, built from four fixed control values.
        return new BezierSplineInterpolator(0.34f,0.74f, 0.10f, 1.00f);
    }

    /**
     * The pull handling below runs only when the first or last page is showing and no page scroll
     * is running, so a pull never overlaps a page change in progress.
     */
    @Override
    public boolean dispatchTouchEvent(final MotionEvent ev) {
        if (getCurrentItem() == 0 && !mScrolling) {
            if(mRefreshGestureDetector != null) {
                mRefreshGestureDetector.onTouchEvent(ev);
            }
            // A new touch cancels any recovery still running and snaps the page back to rest
            // before a new drag is measured.
            if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                mOverScrollingStart = ev.getY();
                if(mRecoverRunnable!=null&&isSwitchStaticTransform==true){
                    removeCallbacks(mRecoverRunnable);
                    isSwitchStaticTransform=false;
                    mRecoverRunnable.resetCondition();
                }
            } else if (ev.getAction() == MotionEvent.ACTION_MOVE) {
                // Positive when the finger moves down from the touch-down point; the pull starts
                // only once this reaches the touch slop.
                mOverScrollingOffset = ev.getY() - mOverScrollingStart;
                if (mOverScrollingOffset >= mTouchSlop) {
                    if (!isOverScrollRunning) {
                        isOverScrollRunning = true;
                        isSwitchStaticTransform=true;
                        // The current page, page 0 here, gets resetTouchMode(-1) once, when the
                        // pull starts.
                        final ItemInfo info = infoForPosition(getCurrentItem());
                        if (info != null) {
                            ((CellLayout) info.object).resetTouchMode(-1);
                        }
                    }
                } else {
                    // Dragging back under the slop ends the pull and puts page 0 at offset 0 at
                    // once, without any recovery animation.
                    if (isOverScrollRunning) {
                        isOverScrollRunning = false;
                        isSwitchStaticTransform=false;
                        final ItemInfo info = infoForPosition(0);
                        if (info != null && info.object != null
                                && info.object instanceof CellLayout) {
                            ((CellLayout) info.object).animate(0);
                        }
                    }
                }
            } else if (ev.getAction() == MotionEvent.ACTION_UP
                    || ev.getAction() == MotionEvent.ACTION_CANCEL
                    || ev.getAction() == MotionEvent.ACTION_POINTER_UP) {
                // The flag is cleared before the consume check below, so the release event itself
                // goes on to the base pager while RecoverRunnable eases the page back from the
                // last recorded offset.
                if (isOverScrollRunning) {
                    isOverScrollRunning = false;
                    final ItemInfo info = infoForPosition(0);
                    if (info != null && info.object != null
                            && info.object instanceof CellLayout) {
                        final CellLayout object = (CellLayout) info.object;
                        if(mRecoverRunnable==null){
                            mRecoverRunnable = new RecoverRunnable();
                        }
                        mRecoverRunnable.setCondition(mOverScrollingOffset,
                                object,true);
                        postOnAnimation(mRecoverRunnable);
                    }
                }
            }
            // The page follows the drag at offset -min(d, 360)/360: a 180-pixel drag gives -0.5,
            // and anything past 360 stays at -1. Returning true keeps the event from the base
            // pager, so no page scroll begins.
            if (isOverScrollRunning) {
                final ItemInfo info = infoForPosition(0);
                if (info != null && info.object != null
                        && info.object instanceof CellLayout) {
                    ((CellLayout)info.object).animate(-Math.min(mOverScrollingOffset, 360) / 360);
                    postInvalidateOnAnimation();
                }

                return true;
            }
        }
        // Mirror of the block above for the last page with an upward pull, where offsets are
        // positive. With one page both blocks match, and an active pull-down returns before
        // reaching this one.
        if (getCurrentItem() == mAdapter.getCount()-1 && !mScrolling) {
            if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                mOverScrollingStart = ev.getY();
                if(mRecoverRunnable!=null&&isSwitchStaticTransform==true){
                    removeCallbacks(mRecoverRunnable);
                    isSwitchStaticTransform=false;
                    mRecoverRunnable.resetCondition();
                }
            } else if (ev.getAction() == MotionEvent.ACTION_MOVE) {
                // Positive when the finger moves up; a 90-pixel upward drag gives an animate value
                // of 0.25 below.
                mOverScrollingOffset = mOverScrollingStart - ev.getY();
                if (mOverScrollingOffset >= mTouchSlop) {
                    if (!isPullUpRunning) {
                        isPullUpRunning = true;
                        isSwitchStaticTransform=true;
                        final ItemInfo info = infoForPosition(getCurrentItem());
                        if (info != null) {
                            ((CellLayout) info.object).resetTouchMode(-1);
                        }
                    }
                } else {
                    if (isPullUpRunning) {
                        isPullUpRunning = false;
                        isSwitchStaticTransform=false;
                        final ItemInfo info = infoForPosition(getCurrentItem());
                        if (info != null && info.object != null
                                && info.object instanceof CellLayout) {
                            ((CellLayout) info.object).animate(0);
                        }
                    }
                }
            } else if (ev.getAction() == MotionEvent.ACTION_UP
                    || ev.getAction() == MotionEvent.ACTION_CANCEL
                    || ev.getAction() == MotionEvent.ACTION_POINTER_UP) {
                if (isPullUpRunning) {
                    isPullUpRunning = false;
                    final ItemInfo info = infoForPosition(getCurrentItem());
                    if (info != null && info.object != null
                            && info.object instanceof CellLayout) {
                        final CellLayout object = (CellLayout) info.object;
                        if(mRecoverRunnable==null){
                            mRecoverRunnable = new RecoverRunnable();
                        }
                        mRecoverRunnable.setCondition(mOverScrollingOffset,
                                object,false);
                        postOnAnimation(mRecoverRunnable);
                    }
                }
            }
            if (isPullUpRunning) {
                final ItemInfo info = infoForPosition(getCurrentItem());
                if (info != null && info.object != null
                       && info.object instanceof CellLayout) {
                    ((CellLayout)info.object).animate(
                            Math.min(mOverScrollingOffset, 360) / 360);
                    postInvalidateOnAnimation();
                }
                return true;
            }
        }

        // Every event that gets this far updates the scroll reference point along the pager's
        // axis: Y for any orientation other than 0, X for orientation 0.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            if (getOrientation() != 0) {
                mScrollReferencePoint[0] = MotionEventCompat.getY(ev,0);
                mScrollReferencePoint[1] = mScrollReferencePoint[0];
            } else {
                mScrollReferencePoint[0] = MotionEventCompat.getX(ev,0);
                mScrollReferencePoint[1] = mScrollReferencePoint[0];
            }
        } else {
            if (getOrientation() != 0) {
                mScrollReferencePoint[1] = MotionEventCompat.getY(ev,0);
            } else {
                mScrollReferencePoint[1] = MotionEventCompat.getX(ev,0);
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Goes through the adapter, so a call made during a scroll is held until the scroll state
     * returns to idle.
     */
    public void notifyDataSetChanged() {
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The lock is created once per view and kept across detach; only its hold is released
        // elsewhere.
        if (CPU_FREQ_LOCKER_ENABLED && mMinCpuFreqLocker == null) {
            PowerManager pm = (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);
            if (pm != null) {
                mMinCpuFreqLocker = pm.newHtcCpuCtrl(8192,
                                                     3,
                                                     TAG + "_0.6");
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // GC and the CPU hold are also undone on focus loss and on resize, so neither outlives a
        // scroll cut short by these events.
        restoreGc();
        releaseCpuFreqLocker();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
        if (!gainFocus) {
            restoreGc();
            releaseCpuFreqLocker();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        restoreGc();
        releaseCpuFreqLocker();
        super.onSizeChanged(w, h, oldw, oldh);
    }

    /**
     * Entering a non-idle state from idle starts the scroll side effects, a change between two
     * non-idle states renews them, and returning to idle undoes them. The base class is told last,
     * after this bookkeeping.
     */
    @Override
    protected void setScrollState(int newState) {
        if(mScrolling){
            if(newState==SCROLL_STATE_IDLE){
                // mScrolling is cleared before the deferred notifyDataSetChanged; otherwise the
                // adapter would still see a scroll running and defer the change again.
                mScrolling = false;
                // The current page and the one before it are both reset to offset 0, since either
                // may have been animated during the scroll.
                final ItemInfo info = infoForPosition(getCurrentItem() - 1);
                if (info != null && info.object != null && info.object instanceof CellLayout) {
                    ((CellLayout) info.object).animate(0f);
                }
                final ItemInfo infoNext = infoForPosition(getCurrentItem());
                if (infoNext != null && infoNext.object != null && infoNext.object instanceof CellLayout) {
                    ((CellLayout) infoNext.object).animate(0f);
                }
                if(2==mScrollingCacheType){
                    setCellScrollingCacheEnabled(false);
                }
                if(mNotifyDataSetChangedWhenScrolling){
                    notifyDataSetChanged();
                }
                mNotifyDataSetChangedWhenScrolling = false;
                restoreGc();
                releaseCpuFreqLocker();
            } else {
                // Re-disabling restores and reopens the GC window, and re-acquiring restarts the
                // CPU hold, each time the scroll moves between non-idle states.
                disableGc();
                acquireCpuFreqLocker();
            }
        } else if (newState != SCROLL_STATE_IDLE) {
            mScrolling = true;
            disableGc();
            acquireCpuFreqLocker();
            if(2==mScrollingCacheType){
                setCellScrollingCacheEnabled(true);
            }
        }
        super.setScrollState(newState);
    }

    /**
     * Does nothing unless disableGc took effect, so detach, focus and resize handling can call it
     * at any time.
     */
    private void restoreGc() {
        if (mDisablingGc) {
            mDisablingGc = false;

            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.v(TAG, "restoreGc");
            }
            VMRuntime.getRuntime().restoreGc(false);
        }
    }

    /**
     * Counterpart of acquireCpuFreqLocker; it releases only when isHeld reports a hold.
     */
    private void releaseCpuFreqLocker() {
        if (!CPU_FREQ_LOCKER_ENABLED) {
            return;
        }

        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.v(TAG, "releaseCpuFreqLocker");
        }

        if (mMinCpuFreqLocker != null && mMinCpuFreqLocker.isHeld()) {
            mMinCpuFreqLocker.release();
            if(HtcBuildFlag.Htc_DEBUG_flag||Log.isLoggable("lockcpu", Log.DEBUG)) Log.d("Perf", "[" + TAG + "] " + "Release MinCpuFreq CpuWakeLock " + mMinCpuFreqLocker);
        }
    }

    /**
     * Pass null to stop forwarding. Events reach the detector only while the first page is showing
     * and the pager is idle.
     */
    public void setRefreshGestureDetector(RefreshGestureDetector detector) {
        mRefreshGestureDetector = detector;
    }

    /**
     * Each child is cast to CellLayout, so only page layouts may be children of this pager. New
     * pages get the orientation in instantiateItem.
     */
    @Override
    public void setOrientation(int orientation) {
        super.setOrientation(orientation);
        final int count =  getChildCount();
        for (int i = 0; i < count; i++) {
            ((CellLayout) getChildAt(i)).setOrientation(orientation);
        }
    }

    /**
     * Re-installing the adapter only when the provider changed is what makes the pager build pages
     * from the new provider.
     */
    public void setProvider(CellPagerProvider provider) {
        if (mAdapter.setProvider(provider)) {
            super.setAdapter(mAdapter);
        }
    }

    @Override
    public String toString() {
        return TAG + "@" + Integer.toHexString(hashCode());
    }

    public void setGap(final int gap) {
        mGap = gap;
        final int count = getChildCount();
        for (int i = 0; i < count; ++i) {
            ((CellLayout) getChildAt(i)).setGap(gap);
        }
    }

    /**
     * Type 1 puts every existing cell on a hardware layer now, and type 2 removes the layers until
     * the next scroll starts. Any other value removes them, and neither scrolling nor page
     * creation adds them back.
     */
    public void setScrollingCacheType(final int type) {
        if (mScrollingCacheType != type) {
            mScrollingCacheType = type;

            if (1 == mScrollingCacheType) {
                setCellScrollingCacheEnabled(true);
            } else if (2 == mScrollingCacheType) {
                setCellScrollingCacheEnabled(false);
            } else {
                setCellScrollingCacheEnabled(false);
            }
        }
    }

    /**
     * getChildStaticTransformation also reads this flag, so turning it off disables the pull
     * effect too.
     */
    public void setScrollAnimationEnabled(boolean enabled) {
        mScrollAnimationEnabled = enabled;

        int childCount = getChildCount();
        for (int i = 0; i < childCount; ++i) {
            ((CellLayout) getChildAt(i)).setAnimationEnabled(enabled);
        }
    }

    /**
     * Applies from the next computeDuration call.
     */
    public void setFixedSettleDuration(int duration) {
        mFixedSettleDuration = duration;
    }
    
    /**
     * Takes effect on the next disableGc; a window already open stays open until restoreGc.
     */
    public void setGcDisablingRange(int range) {
        mGcDisablingRange = range;
    }

    /**
     * Eases a released pull back to rest, one step per animation frame. The step is 8/130 of the
     * starting offset, so any positive start reaches zero in 17 frames. From 260 pixels it moves
     * by 16 each frame (260, 244, and so on) until Math.max clamps the last step at 0.
     */
    private class RecoverRunnable implements Runnable{
        private CellLayout target;
        private boolean isPullDown=true;
        private float animateOffest=0;
        private float interval=0;

        private void initCondition(){
            interval = Math.abs(8*(animateOffest/130));
        }

        public void setCondition(float animateOffest,CellLayout target,boolean isPullDown){
            this.isPullDown=isPullDown;
            this.target = target;
            this.animateOffest = animateOffest;
            // Drags longer than 360 pixels are clamped, matching the cap used while dragging, so
            // the page does not jump on release.
            if(this.animateOffest>0&&this.animateOffest>360){
                this.animateOffest = 360;
            }
            initCondition();
        }

        /**
         * Used when a new touch-down cancels recovery; the page snaps to offset 0 at once.
         */
        public void resetCondition(){
            animateOffest=0;
            target.animate(0f);
        }

        @Override
        public void run() {
            if(animateOffest>0){
                animateOffest -= interval;
                animateOffest = Math.max(animateOffest, 0);
            }
            // The sign follows the pull: negative for the first page and positive for the last,
            // the same mapping dispatchTouchEvent used during the drag.
            if(isPullDown){
                target.animate((-animateOffest)/360);
                postInvalidateOnAnimation();
            }else{
                target.animate(animateOffest/360);
                postInvalidateOnAnimation();
            }
            if(animateOffest!=0){
                postOnAnimation(this);
            }else{
                // Pages stop using the pull transformations only once the offset reaches zero.
                isSwitchStaticTransform=false;
            }
        }
    }

    /**
     * Used for every page. It keeps the last animate value so the pull transformations can
     * translate the page, and it passes scroll fractions to animate when it receives page-change
     * callbacks.
     */
    private class PagerCellLayout extends CellLayout implements OnPageChangeListener {
        protected float mAnimateOffset;
        public PagerCellLayout(Context context) {
            super(context, null);
        }

        /**
         * FLIP_UP is the default. FLIP_DOWN is chosen whenever the latest touch coordinate is
         * greater than the touch-down one, whatever the sign of the offset.
         */
        @Override
        public void animate(float animatedOffset) {
            mAnimateOffset = animatedOffset;
            setAnimationType(AnimationType.FLIP_UP);

            boolean pullDown = mAnimateOffset < 0 ? false : true;
            if (!pullDown) {
                if (mScrollReferencePoint[1] > mScrollReferencePoint[0]) {
                    setAnimationType(AnimationType.FLIP_DOWN);
                }
            } else {
                if (mScrollReferencePoint[1] > mScrollReferencePoint[0]) {
                    setAnimationType(AnimationType.FLIP_DOWN);
                }
            }
            super.animate(animatedOffset);
        }

        /**
         * Translates the page along the camera's Y axis by offset times mMaxOverScrollGap; with a
         * gap of 100 and an offset of -0.5, the shift is -50. save and restore around the
         * translate leave the camera's state as it was.
         */
        protected boolean getPullDownTransformation(View child, Transformation t) {
            final Matrix matrix = t.getMatrix();
            
            camera.save();
            camera.translate(0.0f, mAnimateOffset * mMaxOverScrollGap, 0.0f);
            camera.getMatrix(matrix);
            camera.restore();
            return true;
        }

        /**
         * Same translation as the pull-down case. The last page gets positive offsets, so a gap of
         * 100 and an offset of 0.25 give a shift of 25.
         */
        protected boolean getPullUpTransformation(View child, Transformation t) {
            final Matrix matrix = t.getMatrix();

            camera.save();
            camera.translate(0.0f, mAnimateOffset * mMaxOverScrollGap, 0.0f);
            camera.getMatrix(matrix);
            camera.restore();
            return true;
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }

        /**
         * Feeds the scroll fraction straight into animate, so the flip tracks the page position.
         */
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            this.animate(positionOffset);
        }

        @Override
        public void onPageSelected(int position) {
        }

        /**
         * Layout requests are dropped, not queued, while a scroll runs and the view is attached,
         * so cell changes do not relayout a moving page.
         */
        @Override
        public void requestLayout() {
            if (mScrolling && getApplicationWindowToken() != null) {
                return;
            }
            super.requestLayout();
        }
    };
}
