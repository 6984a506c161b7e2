package com.htc.view.cellpager;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.util.AndroidRuntimeException;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CellItemTest {
    private static final int SPEC_300 = View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY);
    private static final int SPEC_200 = View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY);

    private static void assertBounds(View view, int left, int top, int right, int bottom) {
        assertEquals(List.of(left, top, right, bottom),
                List.of(view.getLeft(), view.getTop(), view.getRight(), view.getBottom()));
    }

    @Test
    public void eachSectionTypeIsLaidOutInItsCell() {
        final Context context = RuntimeEnvironment.getApplication();
        final CellItem.SectionType[][] types = {
                {CellItem.SectionType.TEXT_IMAGE, CellItem.SectionType.TEXT_AVATAR,
                        CellItem.SectionType.IMAGE},
                {CellItem.SectionType.TEXT, CellItem.SectionType.TEXT_SMALL_IMAGE,
                        CellItem.SectionType.TEXT_IMAGE_AVATAR}};
        final CellItem[][] items = new CellItem[2][3];
        // The provider's pages 0 and 1, each cell a tile: cells 0 and 2 are two columns by one row
        // of the portrait template, cell 1 one column by two rows.
        CellPagerTest.Provider provider = new CellPagerTest.Provider() {
            @Override
            public View onCreateCell(int pageIndex, int cellIndex) {
                items[pageIndex][cellIndex] = new CellItem(context);
                items[pageIndex][cellIndex].setSectionType(types[pageIndex][cellIndex]);
                return items[pageIndex][cellIndex];
            }
        };
        CellPagerTest.layout(CellPagerTest.newPager(context, provider), 300, 200);

        // Columns (300 - 20) / 3 = 93, rows (200 - 10) / 2 = 95: the tile spans 196 x 95.
        CellItem item = items[0][0];
        View wrapper = (View) item.getParent();
        assertEquals(provider.layouts.get(0), wrapper.getParent());
        assertEquals(0, wrapper.getLeft());
        assertEquals(0, wrapper.getTop());
        assertEquals(196, item.getWidth());
        assertEquals(95, item.getHeight());
        // Children in the order CellItem adds them.
        View primaryImage = item.getChildAt(1);
        View icon = item.getChildAt(4);
        TextView primaryText = (TextView) item.getChildAt(5);
        View secondaryText = item.getChildAt(6);
        // The image fills the tile; the icon sits in the bottom-left corner (margin 8, bottom 6,
        // size 24), the secondary text beside it (gap 4), the one-line primary text above that.
        assertEquals(196, primaryImage.getWidth());
        assertEquals(95, primaryImage.getHeight());
        assertEquals(8, icon.getLeft());
        assertEquals(95 - 6, icon.getBottom());
        assertEquals(24, icon.getWidth());
        assertEquals(8 + 24 + 4, secondaryText.getLeft());
        assertEquals(95 - 6, secondaryText.getBottom());
        assertEquals(secondaryText.getTop(), primaryText.getBottom());
        assertEquals(8, primaryText.getLeft());
        assertEquals(196 - 6, primaryText.getRight());
        assertEquals(1, primaryText.getMaxLines());

        // TEXT_IMAGE_AVATAR, 2 x 1 too: the avatar (48) stands on the primary text, flush left.
        item = items[1][2];
        primaryText = (TextView) item.getChildAt(5);
        assertBounds(item.getChildAt(1), 0, 0, 196, 95);
        assertEquals(item.getChildAt(6).getTop(), primaryText.getBottom());
        assertBounds(item.getChildAt(3), 8, primaryText.getTop() - 48, 8 + 48, primaryText.getTop());

        // IMAGE, 2 x 1: just the image; the primary text is hidden and not laid out.
        item = items[0][2];
        assertBounds(item.getChildAt(1), 0, 0, 196, 95);
        assertEquals(View.INVISIBLE, item.getChildAt(5).getVisibility());
        assertEquals(0, item.getChildAt(5).getWidth());

        // TEXT, 2 x 1: three lines inset past the icon column (8 + 4 + 24) and by 3 x 6 on the
        // right, centred in the room above the icon row less 1.5% of the display's long side
        // (470 px: 7) above and below.
        item = items[1][0];
        primaryText = (TextView) item.getChildAt(5);
        int h = primaryText.getHeight();
        int top = 7 + (95 - 6 - 24 - 2 * 7 - h) / 2;
        assertBounds(primaryText, 36, top, 196 - 18, top + h);
        assertEquals(3, primaryText.getMaxLines());

        // The 1 x 2 tiles (93 x 200): the icon and secondary text keep to the bottom-left corner.
        // TEXT_AVATAR: the avatar stands 8 above the primary text (margins 8), the two centred
        // in the room above the icon row.
        item = items[0][1];
        primaryText = (TextView) item.getChildAt(5);
        h = primaryText.getHeight();
        top = 48 + 8 + (200 - 6 - 24 - 48 - 8 - h) / 2;
        assertBounds(item.getChildAt(4), 8, 200 - 6 - 24, 8 + 24, 200 - 6);
        assertBounds(item.getChildAt(6), 36, 200 - 6 - item.getChildAt(6).getHeight(), 93 - 8, 200 - 6);
        assertBounds(primaryText, 8, top, 93 - 8, top + h);
        assertBounds(item.getChildAt(3), 8, top - 8 - 48, 8 + 48, top - 8);
        assertEquals(7, primaryText.getMaxLines());
        // TEXT_SMALL_IMAGE: the image one cell high on top, three lines (margins 8 and 6)
        // centred between it and the icon row, over the small image layer.
        item = items[1][1];
        primaryText = (TextView) item.getChildAt(5);
        h = primaryText.getHeight();
        top = 95 + (200 - 95 - 6 - 24 - h) / 2;
        assertBounds(item.getChildAt(0), 0, 0, 93, 200);
        assertEquals(View.VISIBLE, item.getChildAt(0).getVisibility());
        assertBounds(item.getChildAt(1), 0, 0, 93, 95);
        assertBounds(primaryText, 8, top, 93 - 6, top + h);
        assertEquals(3, primaryText.getMaxLines());
    }

    @Test(expected = AndroidRuntimeException.class)
    public void otherLayoutParamsAreRejected() {
        CellItem item = new CellItem(RuntimeEnvironment.getApplication());
        item.setLayoutParams(new ViewGroup.LayoutParams(300, 200));
        item.measure(SPEC_300, SPEC_200);
    }
}
