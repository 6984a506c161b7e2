/*
 * Lays out one tile of a cell grid as a ViewGroup with a fixed set of child views: two full-size
 * background layers, a primary image, an avatar with edge strokes, a small icon, a primary text
 * and a secondary text, all created once in init. On each measure pass the section type and the
 * cell spans from the CellLayout.LayoutParams for the current orientation pick an internal Type.
 * That Type chooses a row of primary-text margins from mMarginTable and a maximum line count. The
 * measure methods then size the children and enlarge those margins to centre the text, and the
 * matching layout method places children from the measured sizes and margins. onMeasure must
 * therefore run before onLayout, and setSectionType requests a new layout so the Type is chosen
 * again.
 */
package com.htc.view.cellpager;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.AndroidRuntimeException;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

@Deprecated
public class CellItem extends ViewGroup {
    private Context mContext;
    private GradientDrawable mGradientBkg;
    private ImageView mPrimaryImage;
    private TextView mPrimaryText;
    private ImageView mIconImage;
    /**
     * Side of the square icon; both measure paths measure the icon at exactly this size, and both
     * layout paths stand it on the bottom margin.
     */
    private int mIconImageSize;
    private int mBottomMargin;
    private TextView mSecondaryText;
    private ImageView mFeedLayer;
    private ImageView mSmallImageLayer;
    private BitmapDrawable mTileModeBkg;
    private ImageView mAvatarImage;
    /**
     * Height of each band the avatar paints over its own top and bottom edges.
     */
    private int mAvatarStrokeHeight;
    private int mAvatarStrokeColor;
    private int mAvatarSize;
    private Resources mResource;
    private Configuration mConfiguration;
    /**
     * General margin from resources, reused as the icon's left margin, the secondary text's right
     * margin, the primary image's left margin and several margin-table entries.
     */
    private int mMargin;
    private int mAvatarTopOffset;
    private int mIconTextGap;
    /**
     * These four hold the primary text's margins; setupLayoutMargin copies them from the table,
     * the measure methods then adjust them, and the layout methods read them.
     */
    private int mPTLeftMargin = 0;
    private int mPTRightMargin = 0;
    private int mPTTopMargin = 0;
    private int mPTBottomMargin = 0;
    /**
     * Icon margins, fixed once in init; the icon's bottom edge sits mIIBottomMargin above the
     * item's bottom.
     */
    private int mIILeftMargin = 0;
    private int mIIBottomMargin = 0;
    /**
     * Gap between the icon and the secondary text, and the room kept right of that text; both are
     * fixed in init.
     */
    private int mSTLeftMargin = 0;
    private int mSTRightMargin = 0;
    /**
     * Primary image offset, read only by layoutCategory2 for TYPE5; setupLayoutMargin resets the
     * top offset to 0 and measureCategory2 sets it only for TYPE5.
     */
    private int mPITopMargin = 0;
    private int mPILeftMargin = 0;
    /**
     * Chosen again on each measure pass; NONSUPPORT makes onLayout skip placing children.
     */
    private Type mInternalItemType = Type.TYPE1;
    /**
     * Maps each Type to {left, top, right, bottom} primary-text margins; NONSUPPORT has no row.
     */
    private Map<Type, int[]> mMarginTable = new HashMap<>();
    private SectionType mSectionType;
    /**
     * Two opaque colours that the background gradient runs between, first at the top.
     */
    private static final int[] GRADIENT_DRAWABLE_COLOR = new int[]{0xFF343434, 0xFF1E1E1E};

    public CellItem(Context context) {
        super(context);
        // The section type is set directly, not through setSectionType, so no feed image or
        // background is applied until a caller sets a type.
        this.mSectionType = SectionType.TEXT;
        this.init(context);
    }

    public CellItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mSectionType = SectionType.TEXT;
        this.init(context);
    }

    public CellItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.mSectionType = SectionType.TEXT;
        this.init(context);
    }

    /**
     * Throws for any other params class and for null, since instanceof is false for null; the same
     * object is returned and callers cast it to CellLayout.LayoutParams.
     */
    private LayoutParams checkLayoutParams() {
        LayoutParams params = this.getLayoutParams();
        if(!(params instanceof CellLayout.LayoutParams)) {
            throw new AndroidRuntimeException("Cellitem need CellLayout.LayoutParams to measure and layout");
        } else {
            return params;
        }
    }

    /**
     * The gap comes from the grandparent and is 0 when the grandparent is not a CellLayout; the
     * direct parent is dereferenced, so the item must already be attached.
     */
    private int getCellLayoutSingleGapSize() {
        int gap = 0;
        ViewParent parent = this.getParent().getParent();
        if(parent != null && parent instanceof CellLayout) {
            gap = ((CellLayout)parent).getGap();
        }

        return gap;
    }

    private void init(Context context) {
        this.mContext = context;
        this.mResource = this.mContext.getResources();

        this.mConfiguration = this.mResource.getConfiguration();
        this.mMargin = this.mResource.getDimensionPixelOffset(33882113);
        this.mBottomMargin = this.mResource.getDimensionPixelOffset(33882114);
        this.mIconTextGap = this.mResource.getDimensionPixelOffset(33882115);
        this.mAvatarTopOffset = this.mResource.getDimensionPixelOffset(33882124);
        this.mIconImageSize = this.mResource.getDimensionPixelOffset(33882170);
        this.mAvatarSize = this.mResource.getDimensionPixelOffset(33882171);
        this.mAvatarStrokeHeight = this.mResource.getDimensionPixelOffset(33882172);
        this.mAvatarStrokeColor = this.mResource.getColor(33947662);
        // Children are added in drawing order: the small-image layer is at the bottom, the feed
        // layer covers the primary image, and the avatar, icon and texts draw over the layers.
        this.mSmallImageLayer = new ImageView(this.mContext);
        this.mSmallImageLayer.setScaleType(ImageView.ScaleType.FIT_XY);
        this.addView(this.mSmallImageLayer);
        this.mPrimaryImage = new ImageView(this.mContext);
        this.mPrimaryImage.setVisibility(INVISIBLE);
        this.addView(this.mPrimaryImage);
        this.mFeedLayer = new ImageView(this.mContext);
        this.mFeedLayer.setScaleType(ImageView.ScaleType.FIT_XY);
        this.addView(this.mFeedLayer);
        // Avatar image with a stroke drawn along its top and bottom edges
        this.mAvatarImage = new ImageView(this.mContext) {
            @Override
            protected void onDraw(Canvas canvas) {
                super.onDraw(canvas);
                Paint stroke = new Paint();
                stroke.setColor(CellItem.this.mAvatarStrokeColor);
                canvas.drawRect(0.0F, 0.0F, (float)this.getWidth(), (float)CellItem.this.mAvatarStrokeHeight, stroke);
                canvas.drawRect(0.0F, (float)(this.getHeight() - CellItem.this.mAvatarStrokeHeight), (float)this.getWidth(), (float)this.getHeight(), stroke);
            }
        };
        this.mAvatarImage.setScaleType(ImageView.ScaleType.FIT_XY);
        this.addView(this.mAvatarImage);
        this.mIconImage = new ImageView(this.mContext);
        this.mIconImage.setVisibility(INVISIBLE);
        this.addView(this.mIconImage);
        this.mPrimaryText = new TextView(this.mContext);
        this.mPrimaryText.setVisibility(INVISIBLE);
        this.mPrimaryText.setSingleLine(true);
        this.mPrimaryText.setMaxLines(1);
        this.mPrimaryText.setTextAppearance(this.mContext, 33751123);
        // Pins the text to the default colour of the appearance's colour list, so it no longer
        // changes with view state.
        this.mPrimaryText.setTextColor(this.mPrimaryText.getTextColors().getDefaultColor());
        this.mPrimaryText.setEllipsize(TextUtils.TruncateAt.END);
        this.addView(this.mPrimaryText);
        this.mSecondaryText = new TextView(this.mContext);
        this.mSecondaryText.setVisibility(INVISIBLE);
        this.mSecondaryText.setSingleLine(true);
        this.mSecondaryText.setMaxLines(1);
        this.mSecondaryText.setTextAppearance(this.mContext, 33751210);
        this.mSecondaryText.setEllipsize(TextUtils.TruncateAt.END);
        this.addView(this.mSecondaryText);
        // These icon, secondary-text and primary-image margins are set once; later passes change
        // only the primary-text margins and mPITopMargin.
        this.mIILeftMargin = this.mMargin;
        this.mIIBottomMargin = this.mBottomMargin;
        this.mSTLeftMargin = this.mIconTextGap;
        this.mSTRightMargin = this.mMargin;
        this.mPILeftMargin = this.mMargin;
        // Taking the larger display side makes the derived margins the same in both orientations;
        // 1080 by 1920 and 1920 by 1080 both give 1920.
        int longSideWithoutBar = this.mResource.getDisplayMetrics().widthPixels;
        int shortSideWithoutBar = this.mResource.getDisplayMetrics().heightPixels;
        longSideWithoutBar = shortSideWithoutBar > longSideWithoutBar?shortSideWithoutBar:longSideWithoutBar;
        // From here on this variable holds 3.5% of the long side, e.g. 1920 * 0.035 = 67, while
        // smallArticleMargin holds 1.5%, e.g. 28.
        shortSideWithoutBar = (int)((double)longSideWithoutBar * 0.035D);
        int smallArticleMargin = (int)((double)longSideWithoutBar * 0.015D);
        // Primary text margins per item type: {left, top, right, bottom}
        int[] Default = new int[]{this.mMargin, 0, this.mBottomMargin, 0};
        int[] TextUnderOther = new int[]{this.mMargin, 0, this.mBottomMargin, 0};
        int[] NormalFullWord = new int[]{this.mMargin, 0, this.mBottomMargin, 0};
        int[] SmallSizeFullWord = new int[]{this.mMargin, this.mMargin, this.mBottomMargin, 0};
        int[] SmallSizeFullWord6 = new int[]{this.mMargin, shortSideWithoutBar, this.mBottomMargin, shortSideWithoutBar};
        // Article rows start the text past the margin, the icon gap and the icon width, and keep
        // three bottom margins on the right; with a margin of 20, a gap of 8 and an icon of 40 the
        // text starts 68 px in.
        int[] NormalSizeArticle = new int[]{this.mMargin + this.mIconTextGap + this.mIconImageSize, shortSideWithoutBar, this.mBottomMargin * 3, shortSideWithoutBar};
        int[] SmallSizeArticle = new int[]{this.mMargin + this.mIconTextGap + this.mIconImageSize, smallArticleMargin, this.mBottomMargin * 3, smallArticleMargin};
        int[] LightFeedTile = new int[]{0, 0, 0, 0};
        // TYPE1 and TYPE2 share one row and TYPE9 and TYPE10 share the all-zero row; NONSUPPORT is
        // absent, so setupLayoutMargin keeps the previous margins for it.
        this.mMarginTable.put(Type.TYPE1, Default);
        this.mMarginTable.put(Type.TYPE2, Default);
        this.mMarginTable.put(Type.TYPE3, TextUnderOther);
        this.mMarginTable.put(Type.TYPE4, NormalFullWord);
        this.mMarginTable.put(Type.TYPE5, SmallSizeFullWord);
        this.mMarginTable.put(Type.TYPE6, SmallSizeFullWord6);
        this.mMarginTable.put(Type.TYPE7, NormalSizeArticle);
        this.mMarginTable.put(Type.TYPE8, SmallSizeArticle);
        this.mMarginTable.put(Type.TYPE9, LightFeedTile);
        this.mMarginTable.put(Type.TYPE10, LightFeedTile);
        // Applies the TYPE1 row, the starting value of mInternalItemType, so the margins are set
        // before the first measure.
        this.setupLayoutMargin();
    }

    /**
     * Places children for every section except TEXT_SMALL_IMAGE, using the bounds passed by
     * onLayout together with the margins and sizes left by measureCategory13.
     */
    private void layoutCategory13(int left, int top, int right, int bottom) {
        // Only image-bearing sections lay out the primary image, and it fills the whole bounds.
        if(this.mSectionType == SectionType.TEXT_IMAGE || this.mSectionType == SectionType.IMAGE || this.mSectionType == SectionType.TEXT_IMAGE_AVATAR) {
            this.mPrimaryImage.layout(left, top, right, bottom);
        }

        // The icon square sits mIILeftMargin in from the left with its bottom mIIBottomMargin
        // above the item's bottom.
        int il = this.mIILeftMargin + left;
        int ir = il + this.mIconImageSize;
        int ib = bottom - this.mIIBottomMargin;
        int it = ib - this.mIconImageSize;
        this.mIconImage.layout(il, it, ir, ib);
        // The secondary text starts right of the icon and shares the icon's bottom edge.
        int sl = ir + this.mSTLeftMargin;
        int sr = sl + this.mSecondaryText.getMeasuredWidth();
        int st = ib - this.mSecondaryText.getMeasuredHeight();
        this.mSecondaryText.layout(sl, st, sr, ib);
        int pl = left + this.mPTLeftMargin;
        int pr = right - this.mPTRightMargin;
        int pt;
        int pb;
        // Without an image the primary text hangs from the top margin; with an image it stacks
        // above the secondary text, mPTBottomMargin higher.
        if(this.mSectionType != SectionType.TEXT_IMAGE && this.mSectionType != SectionType.TEXT_IMAGE_AVATAR) {
            pt = top + this.mPTTopMargin;
            pb = pt + this.mPrimaryText.getMeasuredHeight();
            // In TEXT_AVATAR layouts other than TYPE6 the avatar sits left of the text, so the
            // text shifts right by the avatar width plus a margin.
            if(this.mSectionType == SectionType.TEXT_AVATAR && this.mInternalItemType != Type.TYPE6) {
                pl += this.mMargin + this.mAvatarImage.getMeasuredWidth();
            }
        } else {
            pb = st - this.mPTBottomMargin;
            pt = pb - this.mPrimaryText.getMeasuredHeight();
        }

        // IMAGE sections give the primary text no position.
        if(this.mSectionType != SectionType.IMAGE) {
            this.mPrimaryText.layout(pl, pt, pr, pb);
        }

        int ar;
        int at;
        // The avatar sits just above the primary text, left-aligned with it.
        if(this.mSectionType == SectionType.TEXT_IMAGE_AVATAR) {
            ar = pl + this.mAvatarImage.getMeasuredWidth();
            at = pt - this.mAvatarImage.getMeasuredHeight();
            this.mAvatarImage.layout(pl, at, ar, pt);
        } else if(this.mSectionType == SectionType.TEXT_AVATAR) {
            // The variable names are reused here: ar and at are the avatar's left and right, and
            // ib and it its top and bottom. The avatar's top is mAvatarTopOffset below the text's
            // top.
            if(this.mInternalItemType != Type.TYPE6) {
                ar = left + this.mMargin;
                at = ar + this.mAvatarImage.getMeasuredWidth();
                ib = pt + this.mAvatarTopOffset;
                it = ib + this.mAvatarImage.getMeasuredHeight();
                this.mAvatarImage.layout(ar, ib, at, it);
            } else {
                // For TYPE6 the avatar sits above the text with its bottom a margin above the text
                // top; measureCategory13 grew mPTTopMargin by the avatar height plus that margin
                // to leave this room.
                ar = left + this.mMargin;
                at = ar + this.mAvatarImage.getMeasuredWidth();
                it = pt - this.mMargin;
                ib = it - this.mAvatarImage.getMeasuredHeight();
                this.mAvatarImage.layout(ar, ib, at, it);
            }
        }

    }

    /**
     * Places children for TEXT_SMALL_IMAGE: the primary image sits at the left (TYPE3), at the top
     * (TYPE4) or inset at the top (TYPE5), and the primary text follows it.
     */
    private void layoutCategory2(int left, int top, int right, int bottom) {
        int il = left + this.mIILeftMargin;
        // For TYPE3 the image takes a left column, so the icon and the texts move right by its
        // width.
        if(this.mInternalItemType == Type.TYPE3) {
            il += this.mPrimaryImage.getMeasuredWidth();
        }

        int ir = il + this.mIconImageSize;
        int ib = bottom - this.mIIBottomMargin;
        int it = ib - this.mIconImageSize;
        this.mIconImage.layout(il, it, ir, ib);
        int sl = ir + this.mSTLeftMargin;
        int sr = sl + this.mSecondaryText.getMeasuredWidth();
        int st = ib - this.mSecondaryText.getMeasuredHeight();
        this.mSecondaryText.layout(sl, st, sr, ib);
        int pli = left;
        int pti = top;
        // Only TYPE5 insets the image; mPITopMargin is half the vertical slack that
        // measureCategory2 found.
        if(this.mInternalItemType == Type.TYPE5) {
            pli = left + this.mPILeftMargin;
            pti = top + this.mPITopMargin;
        }

        int pri = pli + this.mPrimaryImage.getMeasuredWidth();
        int pbi = pti + this.mPrimaryImage.getMeasuredHeight();
        this.mPrimaryImage.layout(pli, pti, pri, pbi);
        int pl = left + this.mPTLeftMargin;
        // Zeroing pbi for TYPE3 starts the text at the top beside the image instead of below it.
        if(this.mInternalItemType == Type.TYPE3) {
            pl += this.mPrimaryImage.getMeasuredWidth();
            pbi = 0;
        }

        // With top 0, an image 150 high and a top margin of 10, the text starts at 160.
        pti = pbi + (top + this.mPTTopMargin);
        int pr = pl + this.mPrimaryText.getMeasuredWidth();
        pbi = pti + this.mPrimaryText.getMeasuredHeight();
        this.mPrimaryText.layout(pl, pti, pr, pbi);
    }

    /**
     * Builds, only when none exists yet, a drawable from a raw resource that repeats along both
     * axes; the same object is then shown by the feed layer or by the small-image layer.
     * try-with-resources closes the stream.
     */
    private void makeTileModeDrawableBkg() {
        try (InputStream in = this.mResource.openRawResource(34078821)) {
            this.mTileModeBkg = new BitmapDrawable(in);
        } catch (IOException e) {
        }
        this.mTileModeBkg.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
    }

    /**
     * Sizes come from the layout params, not the measure specs, and the spans come from the
     * landscape or portrait fields that match the current orientation.
     */
    private void measureCategory13(int widthMeasureSpec, int heightMeasureSpec) {
        CellLayout.LayoutParams attr = (CellLayout.LayoutParams)this.checkLayoutParams();
        int width = attr.width;
        int height = attr.height;
        int cellHSpanS = attr.cellHSpan;
        int cellHSpanL = attr.cellHSpanL;
        int cellHSpan = this.mConfiguration.orientation == Configuration.ORIENTATION_LANDSCAPE?cellHSpanL:cellHSpanS;
        int cellVSpanS = attr.cellVSpan;
        int cellVSpanL = attr.cellVSpanL;
        int cellVSpan = this.mConfiguration.orientation == Configuration.ORIENTATION_LANDSCAPE?cellVSpanL:cellVSpanS;
        int primaryTextLinesWhenMeasure = 0;
        // Examples of the choice: TEXT at 2 by 1 gives TYPE8 with 3 lines, TEXT_IMAGE at 1 by 2
        // gives TYPE2 with 2 lines, and IMAGE at 1 by 1 gives NONSUPPORT.
        if(this.mSectionType != SectionType.TEXT_IMAGE && this.mSectionType != SectionType.TEXT_IMAGE_AVATAR) {
            if(this.mSectionType == SectionType.IMAGE) {
                if((cellHSpan == 2 || cellHSpan == 3) && cellVSpan == 1) {
                    this.mInternalItemType = Type.TYPE9;
                    primaryTextLinesWhenMeasure = 1;
                } else if((cellHSpan == 1 || cellHSpan == 2 || cellHSpan == 3) && cellVSpan == 2) {
                    this.mInternalItemType = Type.TYPE10;
                    primaryTextLinesWhenMeasure = 2;
                } else {
                    this.mInternalItemType = Type.NONSUPPORT;
                }
            } else if(this.mSectionType != SectionType.TEXT && this.mSectionType != SectionType.TEXT_AVATAR) {
                primaryTextLinesWhenMeasure = 0;
            } else if(cellHSpan == 1 && cellVSpan == 2) {
                primaryTextLinesWhenMeasure = 7;
                this.mInternalItemType = Type.TYPE6;
            } else if((cellHSpan == 2 || cellHSpan == 3) && cellVSpan == 2) {
                primaryTextLinesWhenMeasure = 7;
                this.mInternalItemType = Type.TYPE7;
            } else if((cellHSpan == 2 || cellHSpan == 3) && cellVSpan == 1) {
                primaryTextLinesWhenMeasure = 3;
                this.mInternalItemType = Type.TYPE8;
            } else {
                this.mInternalItemType = Type.NONSUPPORT;
                primaryTextLinesWhenMeasure = 0;
            }
        } else if((cellHSpan == 2 || cellHSpan == 3) && cellVSpan == 1) {
            this.mInternalItemType = Type.TYPE1;
            primaryTextLinesWhenMeasure = 1;
        } else if((cellHSpan == 1 || cellHSpan == 2 || cellHSpan == 3) && cellVSpan == 2) {
            this.mInternalItemType = Type.TYPE2;
            primaryTextLinesWhenMeasure = 2;
        } else {
            this.mInternalItemType = Type.NONSUPPORT;
            primaryTextLinesWhenMeasure = 0;
        }

        // For NONSUPPORT no child of this path is measured.
        if(this.mInternalItemType != Type.NONSUPPORT) {
            if(this.mSectionType == SectionType.TEXT_AVATAR || this.mSectionType == SectionType.TEXT_IMAGE_AVATAR) {
                int rw = MeasureSpec.makeMeasureSpec(this.mAvatarSize, MeasureSpec.EXACTLY);
                this.mAvatarImage.measure(rw, rw);
            }

            this.setPrimaryTextAppearance(primaryTextLinesWhenMeasure);
            // Reloading the table row on each pass keeps the centring additions below from piling
            // up over repeated measures.
            this.setupLayoutMargin();
            int rw = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
            int rh = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
            this.mPrimaryImage.measure(rw, rh);
            rw = MeasureSpec.makeMeasureSpec(this.mIconImageSize, MeasureSpec.EXACTLY);
            this.mIconImage.measure(rw, rw);
            // TEXT_AVATAR replaces the table row: no top or bottom margin and mMargin on both
            // sides.
            if(this.mSectionType == SectionType.TEXT_AVATAR) {
                this.mPTTopMargin = 0;
                this.mPTBottomMargin = 0;
                this.mPTLeftMargin = this.mMargin;
                this.mPTRightMargin = this.mMargin;
            }

            int availableWidth = width - this.mPTLeftMargin - this.mPTRightMargin;
            // The text's height budget leaves out the icon row, the icon's bottom margin and the
            // text's own margins.
            int availableHeight = height - this.mIconImageSize - this.mIIBottomMargin - this.mPTTopMargin - this.mPTBottomMargin;
            // TYPE6 stacks the avatar above the text, so it costs height; the other types put it
            // beside the text, so it costs width.
            if(this.mSectionType == SectionType.TEXT_AVATAR) {
                if(this.mInternalItemType == Type.TYPE6) {
                    availableHeight -= this.mAvatarImage.getMeasuredHeight() + this.mMargin;
                } else {
                    availableWidth -= this.mAvatarImage.getMeasuredWidth() + this.mMargin;
                }
            }

            if(this.mSectionType != SectionType.IMAGE) {
                rw = MeasureSpec.makeMeasureSpec(availableWidth, MeasureSpec.EXACTLY);
                // AT_MOST lets the text take only the lines it needs, up to the max line count set
                // above.
                rh = MeasureSpec.makeMeasureSpec(availableHeight, MeasureSpec.AT_MOST);
                this.mPrimaryText.measure(rw, rh);
            }

            int textHeight = this.mPrimaryText.getMeasuredHeight();
            // Text types centre the text vertically: with 300 px available and text 200 high, the
            // offset is 100 and 50 is added to the top margin.
            if(this.mInternalItemType == Type.TYPE6 || this.mInternalItemType == Type.TYPE7 || this.mInternalItemType == Type.TYPE8) {
                int offset = Math.max(availableHeight - textHeight, 0);
                // Here the top margin also takes the avatar height plus a margin, since layout
                // puts the avatar in that space.
                if(this.mSectionType == SectionType.TEXT_AVATAR && this.mInternalItemType == Type.TYPE6) {
                    this.mPTBottomMargin = offset / 2;
                    this.mPTTopMargin += this.mMargin + offset / 2 + this.mAvatarImage.getMeasuredHeight();
                } else {
                    this.mPTTopMargin += offset / 2;
                    this.mPTBottomMargin = this.mPTTopMargin;
                }
            }

            // The secondary text gets the width left right of the icon, and its height is capped
            // by the incoming height spec.
            rw = MeasureSpec.makeMeasureSpec(width - this.mIILeftMargin - this.mIconImageSize - this.mSTLeftMargin - this.mSTRightMargin, MeasureSpec.EXACTLY);
            rh = MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(heightMeasureSpec), MeasureSpec.AT_MOST);
            this.mSecondaryText.measure(rw, rh);
        }

    }

    /**
     * Measures TEXT_SMALL_IMAGE items. The image takes one cell column (TYPE3) or one cell row
     * (TYPE4, TYPE5), and the primary text gets what remains.
     */
    private void measureCategory2(int widthMeasureSpec, int heightMeasureSpec) {
        CellLayout.LayoutParams attr = (CellLayout.LayoutParams)this.checkLayoutParams();
        int width = attr.width;
        int height = attr.height;
        int cellHSpanS = attr.cellHSpan;
        int cellHSpanL = attr.cellHSpanL;
        int cellHSpan = this.mConfiguration.orientation == Configuration.ORIENTATION_LANDSCAPE?cellHSpanL:cellHSpanS;
        int cellVSpanS = attr.cellVSpan;
        int cellVSpanL = attr.cellVSpanL;
        int cellVSpan = this.mConfiguration.orientation == Configuration.ORIENTATION_LANDSCAPE?cellVSpanL:cellVSpanS;
        int primaryTextLinesWhenMeasure = 0;
        if((cellHSpan == 2 || cellHSpan == 3) && cellVSpan == 1) {
            this.mInternalItemType = Type.TYPE3;
            primaryTextLinesWhenMeasure = 3;
        } else if(cellHSpan == 1 && cellVSpan == 2) {
            this.mInternalItemType = Type.TYPE4;
            primaryTextLinesWhenMeasure = 3;
        } else if((cellHSpan == 2 || cellHSpan == 3) && cellVSpan == 2) {
            this.mInternalItemType = Type.TYPE5;
            primaryTextLinesWhenMeasure = 3;
        } else {
            this.mInternalItemType = Type.NONSUPPORT;
            // The line count chosen here is never applied, because all measuring below is skipped
            // for NONSUPPORT.
            primaryTextLinesWhenMeasure = 1;
        }

        if(this.mInternalItemType != Type.NONSUPPORT) {
            this.setPrimaryTextAppearance(primaryTextLinesWhenMeasure);
            this.setupLayoutMargin();
            // rw first holds the grid gap and is later reused for measure specs.
            int rw = this.getCellLayoutSingleGapSize();
            int rh = height;
            int imageSize = 0;
            int available;
            if(this.mInternalItemType == Type.TYPE3) {
                // One column is the width without the inner gaps, divided by the span: width 500,
                // gap 10 and span 2 give 490 / 2 = 245, leaving 255 for the text.
                available = width - rw * (cellHSpan - 1);
                imageSize = available / cellHSpan;
                rw = MeasureSpec.makeMeasureSpec(imageSize, MeasureSpec.EXACTLY);
                this.mPrimaryImage.measure(rw, heightMeasureSpec);
                width -= imageSize;
            } else if(this.mInternalItemType == Type.TYPE4) {
                // One row, in the same way: height 500, gap 10 and span 2 give an image 245 high
                // and 255 for the text.
                available = height - rw * (cellVSpan - 1);
                imageSize = available / cellVSpan;
                rw = MeasureSpec.makeMeasureSpec(imageSize, MeasureSpec.EXACTLY);
                this.mPrimaryImage.measure(widthMeasureSpec, rw);
                rh -= imageSize;
            } else if(this.mInternalItemType == Type.TYPE5) {
                available = height - rw * (cellVSpan - 1);
                // TYPE5 makes a square one row high less mMargin, measured exactly on both axes.
                imageSize = available / cellVSpan - this.mMargin;
                rw = MeasureSpec.makeMeasureSpec(imageSize, MeasureSpec.EXACTLY);
                this.mPrimaryImage.measure(rw, rw);
                rh -= imageSize;
            }

            rw = MeasureSpec.makeMeasureSpec(this.mIconImageSize, MeasureSpec.EXACTLY);
            this.mIconImage.measure(rw, rw);
            available = rh - this.mIconImageSize - this.mIIBottomMargin - this.mPTTopMargin - this.mPTBottomMargin;
            rw = MeasureSpec.makeMeasureSpec(width - this.mPTLeftMargin - this.mPTRightMargin, MeasureSpec.EXACTLY);
            rh = MeasureSpec.makeMeasureSpec(available, MeasureSpec.AT_MOST);
            this.mPrimaryText.measure(rw, rh);
            int textHeight = this.mPrimaryText.getMeasuredHeight();
            // Only positive slack is split. TYPE3 and TYPE4 add half of it to the text's top
            // margin, and TYPE5 pushes the image down by half instead.
            if(available - textHeight > 0) {
                if(this.mInternalItemType != Type.TYPE3 && this.mInternalItemType != Type.TYPE4) {
                    if(this.mInternalItemType == Type.TYPE5) {
                        this.mPITopMargin = (available - textHeight) / 2;
                        this.mPTBottomMargin = this.mPITopMargin;
                    }
                } else {
                    this.mPTTopMargin += (available - textHeight) / 2;
                    this.mPTBottomMargin = this.mPTTopMargin;
                }
            }

            rw = MeasureSpec.makeMeasureSpec(width - this.mIILeftMargin - this.mIconImageSize - this.mSTLeftMargin - this.mSTRightMargin, MeasureSpec.EXACTLY);
            rh = MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST);
            this.mSecondaryText.measure(rw, rh);
        }

    }

    /**
     * Hides the text for IMAGE sections. The line mode changes only when the max line count
     * differs, and a count of 0 leaves it unchanged.
     */
    private void setPrimaryTextAppearance(int primaryTextLinesWhenMeasure) {
        if(this.mSectionType == SectionType.IMAGE) {
            this.mPrimaryText.setVisibility(INVISIBLE);
        }

        if(this.mPrimaryText.getMaxLines() != primaryTextLinesWhenMeasure) {
            if(primaryTextLinesWhenMeasure == 1) {
                this.mPrimaryText.setSingleLine(true);
                this.mPrimaryText.setMaxLines(1);
            } else if(primaryTextLinesWhenMeasure > 1) {
                this.mPrimaryText.setSingleLine(false);
                this.mPrimaryText.setMaxLines(primaryTextLinesWhenMeasure);
            }
        }

    }

    /**
     * Copies the current Type's row into the primary-text margins; for NONSUPPORT there is no row
     * and the old values stay. mPITopMargin is reset on every call.
     */
    private void setupLayoutMargin() {
        int[] margin;
        margin = this.mMarginTable.get(this.mInternalItemType);
        if(margin != null) {
            this.mPTLeftMargin = margin[0];
            this.mPTTopMargin = margin[1];
            this.mPTRightMargin = margin[2];
            this.mPTBottomMargin = margin[3];
        }

        this.mPITopMargin = 0;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // For NONSUPPORT only a log line is written, and no child gets a position.
        if(this.mInternalItemType == Type.NONSUPPORT) {
            Log.e("CellItem", "Non support type");
        } else {
            System.currentTimeMillis();
            switch(this.mSectionType) {
            case TEXT_IMAGE:
            case TEXT:
            case IMAGE:
            case TEXT_IMAGE_AVATAR:
            case TEXT_AVATAR:
                this.layoutCategory13(left, top, right, bottom);
                break;
            case TEXT_SMALL_IMAGE:
                this.layoutCategory2(left, top, right, bottom);
                break;
            default:
                break;
            }

            // After the category layout, both background layers cover the full bounds.
            this.mFeedLayer.layout(left, top, right, bottom);
            this.mSmallImageLayer.layout(left, top, right, bottom);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        System.currentTimeMillis();
        // TEXT_SMALL_IMAGE uses the category 2 path and every other section type uses the category
        // 1/3 path.
        switch(this.mSectionType) {
        case TEXT_IMAGE:
        case TEXT:
        case IMAGE:
        case TEXT_IMAGE_AVATAR:
        case TEXT_AVATAR:
            this.measureCategory13(widthMeasureSpec, heightMeasureSpec);
            break;
        case TEXT_SMALL_IMAGE:
            this.measureCategory2(widthMeasureSpec, heightMeasureSpec);
            break;
        default:
            break;
        }

        // Both background layers are measured with the incoming specs, whatever the section type.
        this.mFeedLayer.measure(widthMeasureSpec, heightMeasureSpec);
        this.mSmallImageLayer.measure(widthMeasureSpec, heightMeasureSpec);
        this.setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Starts from the feed layer shown and the small-image layer hidden, then each case sets layer
     * images, child visibility and the view background.
     */
    public void setSectionType(SectionType sectionType) {
        this.mSectionType = sectionType;
        this.mFeedLayer.setVisibility(VISIBLE);
        this.mSmallImageLayer.setVisibility(INVISIBLE);
        switch(sectionType) {
        case TEXT_IMAGE:
        case TEXT_IMAGE_AVATAR:
            this.mFeedLayer.setImageResource(34078823);
            this.setBackground(null);
            break;
        case TEXT:
        case TEXT_AVATAR:
            this.mPrimaryImage.setVisibility(INVISIBLE);
            // The tile drawable and the gradient are made on first need and then shared by the
            // TEXT and TEXT_SMALL_IMAGE cases.
            if(this.mTileModeBkg == null) {
                this.makeTileModeDrawableBkg();
            }

            this.mFeedLayer.setImageDrawable(this.mTileModeBkg);
            if(this.mGradientBkg == null) {
                // A linear gradient, running top to bottom.
                this.mGradientBkg = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, GRADIENT_DRAWABLE_COLOR);
                this.mGradientBkg.setGradientType(GradientDrawable.LINEAR_GRADIENT);
            }

            this.setBackground(this.mGradientBkg);
            break;
        case IMAGE:
            this.mPrimaryImage.setVisibility(VISIBLE);
            this.mPrimaryText.setVisibility(INVISIBLE);
            this.mFeedLayer.setImageResource(34078822);
            this.setBackground(null);
            break;
        case TEXT_SMALL_IMAGE:
            // This case hides the feed layer and shows the tiled drawable on the small-image layer
            // instead.
            this.mFeedLayer.setVisibility(INVISIBLE);
            if(this.mTileModeBkg == null) {
                this.makeTileModeDrawableBkg();
            }

            this.mSmallImageLayer.setVisibility(VISIBLE);
            this.mSmallImageLayer.setImageDrawable(this.mTileModeBkg);
            if(this.mGradientBkg == null) {
                // Created here without setGradientType; GradientDrawable defaults to a linear
                // gradient, so this matches the gradient made in the TEXT case.
                this.mGradientBkg = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, GRADIENT_DRAWABLE_COLOR);
            }

            this.setBackground(this.mGradientBkg);
            break;
        default:
            break;
        }

        // A new layout is needed so the next measure picks the Type for the new section.
        this.requestLayout();
    }

    /**
     * Section kinds a caller can set. TEXT_SMALL_IMAGE uses the category 2 measure and layout, and
     * the rest use category 1/3.
     */
    public static enum SectionType {
        TEXT,
        TEXT_IMAGE,
        TEXT_SMALL_IMAGE,
        IMAGE,
        TEXT_IMAGE_AVATAR,
        TEXT_AVATAR;

        private SectionType() {
        }
    }

    /**
     * Internal layout variant picked from the section type and the spans. Each supported value
     * keys a margin row, and NONSUPPORT blocks layout.
     */
    private static enum Type {
        TYPE1,
        TYPE2,
        TYPE3,
        TYPE4,
        TYPE5,
        TYPE6,
        TYPE7,
        TYPE8,
        TYPE9,
        TYPE10,
        NONSUPPORT;

        private Type() {
        }
    }

    public static enum Region {
        BACKGROUND,
        PRIMARY_TEXT,
        PRIMARY_IMAGE,
        ICON,
        TITLE,
        AVATAR;

        private Region() {
        }
    }
}
