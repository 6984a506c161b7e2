package com.htc.view.cellpager;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Camera;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.Transformation;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

/**
 * A grid of cells, placed by a Template or by each cell's LayoutParams on a grid of the given
 * size, in the grid of the current configuration's orientation with the gap between cells. Each
 * cell sits in a wrapper whose parent is this layout; getChildCount() and getCellAt(int) walk
 * the cells. Clicks and long clicks on an enabled cell go to the hooks; animate(float) flips the
 * cells through {@link #camera}.
 */
public class CellLayout extends ViewGroup {
    public enum AnimationType {
        FLIP_UP,
        FLIP_DOWN
    }

    private static final int TOUCH_MODE_REST = -1;
    private static final int TOUCH_MODE_DOWN = 0;
    private static final float MAX_FLIP_ANGLE = 90f;

    protected Camera camera = new Camera();

    private Template mTemplate;
    private int mCountXP = 1;
    private int mCountYP = 1;
    private int mCountXL = 1;
    private int mCountYL = 1;
    private int mGap;
    private int mOrientation;
    private boolean mAnimationEnabled = true;
    private AnimationType mAnimationType = AnimationType.FLIP_UP;
    private float mAnimatedOffset;
    private int mTouchMode = TOUCH_MODE_REST;
    private CellWrapper mTouchTarget;
    private final int mTouchSlop;
    private final Runnable mLongPress = new Runnable() {
        @Override
        public void run() {
            final CellWrapper target = mTouchTarget;
            if (mTouchMode == TOUCH_MODE_DOWN && target != null
                    && onCellLongClicked(target.mCellIndex, target.getChildAt(0))) {
                performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                // A handled long click leaves nothing for the release to click.
                resetTouchMode(TOUCH_MODE_REST);
            }
        }
    };

    /** Portrait and landscape grids of cell indices; a cell covers the box of its index. */
    public static class Template {
        private final int[][] mPortrait;
        private final int[][] mLandscape;

        public Template(int[][] portrait, int[][] landscape) {
            mPortrait = portrait;
            mLandscape = landscape;
        }

        /** The indices that either grid lists, in ascending order. */
        public List<Integer> getCellIndices() {
            final TreeSet<Integer> indices = new TreeSet<Integer>();
            for (int[][] grid : new int[][][] {mPortrait, mLandscape}) {
                for (int y = 0; grid != null && y < grid.length; y++) {
                    for (int index : grid[y]) {
                        indices.add(index);
                    }
                }
            }
            return new ArrayList<Integer>(indices);
        }

        /** The cell's {x, y, columns, rows} in the grid; all 0 when the grid lacks it. */
        private static int[] bounds(int[][] grid, int cellIndex) {
            int left = Integer.MAX_VALUE;
            int top = Integer.MAX_VALUE;
            int right = -1;
            int bottom = -1;
            for (int y = 0; grid != null && y < grid.length; y++) {
                for (int x = 0; x < grid[y].length; x++) {
                    if (grid[y][x] == cellIndex) {
                        left = Math.min(left, x);
                        top = Math.min(top, y);
                        right = Math.max(right, x);
                        bottom = Math.max(bottom, y);
                    }
                }
            }
            return right < 0 ? new int[4] : new int[] {left, top, right - left + 1, bottom - top + 1};
        }
    }

    /** A cell's place in grid units, portrait then landscape; width/height in pixels once measured. */
    public static class LayoutParams extends ViewGroup.LayoutParams {
        public int cellX;
        public int cellY;
        public int cellHSpan;
        public int cellVSpan;
        public int cellXL;
        public int cellYL;
        public int cellHSpanL;
        public int cellVSpanL;

        public LayoutParams(int cellX, int cellY, int cellHSpan, int cellVSpan, int cellXL,
                int cellYL, int cellHSpanL, int cellVSpanL) {
            super(0, 0);
            this.cellX = cellX;
            this.cellY = cellY;
            this.cellHSpan = cellHSpan;
            this.cellVSpan = cellVSpan;
            this.cellXL = cellXL;
            this.cellYL = cellYL;
            this.cellHSpanL = cellHSpanL;
            this.cellVSpanL = cellVSpanL;
        }
    }

    /** Holds one cell at its own origin, sized exactly as the layout measures it. */
    private static class CellWrapper extends ViewGroup {
        private int mCellIndex = -1;
        private int mCellLeft;
        private int mCellTop;

        CellWrapper(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec),
                    MeasureSpec.getSize(heightMeasureSpec));
            getChildAt(0).measure(widthMeasureSpec, heightMeasureSpec);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            getChildAt(0).layout(0, 0, r - l, b - t);
        }
    }

    public CellLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        setStaticTransformationsEnabled(true);
    }

    public void setTemplate(Template template) {
        mTemplate = template;
        requestLayout();
    }

    /** Grid columns and rows in portrait, then in landscape, for cells placed by LayoutParams. */
    public void setGridSize(int countXP, int countYP, int countXL, int countYL) {
        mCountXP = countXP;
        mCountYP = countYP;
        mCountXL = countXL;
        mCountYL = countYL;
        requestLayout();
    }

    /** Adds a cell at the template's place for the cell index. */
    public void addViewToCellLayout(View child, int cellIndex) {
        final int[] p = Template.bounds(mTemplate.mPortrait, cellIndex);
        final int[] l = Template.bounds(mTemplate.mLandscape, cellIndex);
        addViewToCellLayout(child, -1,
                new LayoutParams(p[0], p[1], p[2], p[3], l[0], l[1], l[2], l[3]));
        setCellIndex(child, cellIndex);
    }

    /** Adds a cell at the child index (-1 for the end) with its place in the params. */
    public void addViewToCellLayout(View child, int index, LayoutParams params) {
        final CellWrapper wrapper = new CellWrapper(getContext());
        child.setLayoutParams(params);
        wrapper.addView(child);
        addView(wrapper, index);
    }

    public void setCellIndex(View cell, int cellIndex) {
        ((CellWrapper) cell.getParent()).mCellIndex = cellIndex;
    }

    public int getCellIndex(View cell) {
        return ((CellWrapper) cell.getParent()).mCellIndex;
    }

    /** The cell at the child index. */
    public View getCellAt(int index) {
        return ((CellWrapper) getChildAt(index)).getChildAt(0);
    }

    public void setGap(int gap) {
        mGap = gap;
        requestLayout();
    }

    public int getGap() {
        return mGap;
    }

    /** The paging orientation: 0 flips cells about the vertical axis, others about the horizontal. */
    public void setOrientation(int orientation) {
        mOrientation = orientation;
    }

    public void setAnimationEnabled(boolean enabled) {
        mAnimationEnabled = enabled;
        invalidate();
    }

    public void setAnimationType(AnimationType type) {
        mAnimationType = type;
    }

    /** Flips the cells by the offset: 0 at rest, 1 or -1 turned edge-on. */
    public void animate(float offset) {
        mAnimatedOffset = offset;
        invalidate();
    }

    @Override
    protected boolean getChildStaticTransformation(View child, Transformation t) {
        if (!mAnimationEnabled || mAnimatedOffset == 0) {
            return false;
        }
        final float angle = Math.abs(mAnimatedOffset) * MAX_FLIP_ANGLE
                * (mAnimationType == AnimationType.FLIP_DOWN ? -1 : 1);
        final Matrix matrix = t.getMatrix();
        camera.save();
        if (mOrientation != 0) {
            camera.rotateX(angle);
        } else {
            camera.rotateY(angle);
        }
        camera.getMatrix(matrix);
        camera.restore();
        matrix.preTranslate(-child.getWidth() / 2f, -child.getHeight() / 2f);
        matrix.postTranslate(child.getWidth() / 2f, child.getHeight() / 2f);
        return true;
    }

    private boolean isLandscape() {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int width = getDefaultSize(0, widthMeasureSpec);
        final int height = getDefaultSize(0, heightMeasureSpec);
        setMeasuredDimension(width, height);

        final boolean landscape = isLandscape();
        int columns = landscape ? mCountXL : mCountXP;
        int rows = landscape ? mCountYL : mCountYP;
        if (mTemplate != null) {
            final int[][] grid = landscape ? mTemplate.mLandscape : mTemplate.mPortrait;
            rows = grid == null ? 0 : grid.length;
            columns = rows == 0 ? 0 : grid[0].length;
        }
        final int cellWidth = columns <= 0 ? 0
                : (width - getPaddingLeft() - getPaddingRight() - mGap * (columns - 1)) / columns;
        final int cellHeight = rows <= 0 ? 0
                : (height - getPaddingTop() - getPaddingBottom() - mGap * (rows - 1)) / rows;

        final int count = getChildCount();
        for (int i = 0; i < count; i++) {
            final CellWrapper wrapper = (CellWrapper) getChildAt(i);
            final View cell = wrapper.getChildAt(0);
            final LayoutParams lp = (LayoutParams) cell.getLayoutParams();
            final int hSpan = landscape ? lp.cellHSpanL : lp.cellHSpan;
            final int vSpan = landscape ? lp.cellVSpanL : lp.cellVSpan;
            // A cell that the orientation's grid leaves out takes no room.
            final int w = hSpan <= 0 || cellWidth <= 0 ? 0 : hSpan * cellWidth + (hSpan - 1) * mGap;
            final int h = vSpan <= 0 || cellHeight <= 0 ? 0 : vSpan * cellHeight + (vSpan - 1) * mGap;
            wrapper.mCellLeft = getPaddingLeft() + (landscape ? lp.cellXL : lp.cellX) * (cellWidth + mGap);
            wrapper.mCellTop = getPaddingTop() + (landscape ? lp.cellYL : lp.cellY) * (cellHeight + mGap);
            lp.width = w;
            lp.height = h;
            final int childWidthSpec = MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY);
            final int childHeightSpec = MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY);
            wrapper.measure(childWidthSpec, childHeightSpec);
            if (w > 0 && h > 0) {
                onCellMeasured(wrapper.mCellIndex, cell, childWidthSpec, childHeightSpec);
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        final int count = getChildCount();
        for (int i = 0; i < count; i++) {
            final CellWrapper wrapper = (CellWrapper) getChildAt(i);
            wrapper.layout(wrapper.mCellLeft, wrapper.mCellTop,
                    wrapper.mCellLeft + wrapper.getMeasuredWidth(),
                    wrapper.mCellTop + wrapper.getMeasuredHeight());
        }
    }

    private static boolean isWithin(View child, float x, float y, int slop) {
        return x >= child.getLeft() - slop && x < child.getRight() + slop
                && y >= child.getTop() - slop && y < child.getBottom() + slop;
    }

    private CellWrapper findWrapper(float x, float y) {
        final int count = getChildCount();
        for (int i = count - 1; i >= 0; i--) {
            final View child = getChildAt(i);
            if (child.getVisibility() == VISIBLE && child.getWidth() > 0 && child.getHeight() > 0
                    && isWithin(child, x, y, 0)) {
                return (CellWrapper) child;
            }
        }
        return null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            resetTouchMode(TOUCH_MODE_REST);
            final CellWrapper target = findWrapper(ev.getX(), ev.getY());
            if (target == null || !isCellEnabled(target.mCellIndex)) {
                return false;
            }
            mTouchTarget = target;
            mTouchMode = TOUCH_MODE_DOWN;
            target.getChildAt(0).setPressed(true);
            postDelayed(mLongPress, ViewConfiguration.getLongPressTimeout());
            return true;
        case MotionEvent.ACTION_MOVE:
            if (mTouchTarget != null && !isWithin(mTouchTarget, ev.getX(), ev.getY(), mTouchSlop)) {
                resetTouchMode(TOUCH_MODE_REST);
            }
            return true;
        case MotionEvent.ACTION_UP:
            final CellWrapper clicked = mTouchMode == TOUCH_MODE_DOWN ? mTouchTarget : null;
            resetTouchMode(TOUCH_MODE_REST);
            if (clicked != null) {
                playSoundEffect(SoundEffectConstants.CLICK);
                onCellClicked(clicked.mCellIndex, clicked.getChildAt(0));
            }
            return true;
        default:
            resetTouchMode(TOUCH_MODE_REST);
            return true;
        }
    }

    /**
     * Drops the pressed cell and any pending long click and sets the touch mode; -1 (rest) lets
     * the rest of the gesture click nothing.
     */
    public void resetTouchMode(int touchMode) {
        removeCallbacks(mLongPress);
        if (mTouchTarget != null) {
            mTouchTarget.getChildAt(0).setPressed(false);
            mTouchTarget = null;
        }
        mTouchMode = touchMode;
    }

    protected void onCellClicked(int cellIndex, View view) {
    }

    /** Returns true when the long click is handled. */
    protected boolean onCellLongClicked(int cellIndex, View view) {
        return false;
    }

    /** Called with the exact measure specs that the cell was measured with. */
    protected void onCellMeasured(int cellIndex, View view, int widthMeasureSpec,
            int heightMeasureSpec) {
    }

    /** A disabled cell takes no click or long click. */
    protected boolean isCellEnabled(int cellIndex) {
        return true;
    }
}
