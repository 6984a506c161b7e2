package com.htc.view.cellpager;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.util.AndroidRuntimeException;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CellItemTest {
    private static final int SPEC_300 = View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY);
    private static final int SPEC_200 = View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY);

    @Test
    public void textImageTileOfTwoByOneSpansIsLaidOutInItsCell() {
        Context context = RuntimeEnvironment.getApplication();
        final CellItem item = new CellItem(context);
        item.setSectionType(CellItem.SectionType.TEXT_IMAGE);
        // The provider's cell 0 of page 0, two columns by one row of the portrait template.
        CellPagerTest.Provider provider = new CellPagerTest.Provider() {
            @Override
            public View onCreateCell(int pageIndex, int cellIndex) {
                return pageIndex == 0 && cellIndex == 0 ? item : super.onCreateCell(pageIndex, cellIndex);
            }
        };
        CellPagerTest.layout(CellPagerTest.newPager(context, provider), 300, 200);

        // Columns (300 - 20) / 3 = 93, rows (200 - 10) / 2 = 95: the tile spans 196 x 95.
        View wrapper = (View) item.getParent();
        assertEquals(provider.layouts.get(0), wrapper.getParent());
        assertEquals(0, wrapper.getLeft());
        assertEquals(0, wrapper.getTop());
        assertEquals(196, item.getWidth());
        assertEquals(95, item.getHeight());
        // Children in the order CellItem adds them.
        View primaryImage = item.getChildAt(1);
        View icon = item.getChildAt(4);
        View primaryText = item.getChildAt(5);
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
        assertEquals(1, ((android.widget.TextView) primaryText).getMaxLines());
    }

    @Test(expected = AndroidRuntimeException.class)
    public void otherLayoutParamsAreRejected() {
        CellItem item = new CellItem(RuntimeEnvironment.getApplication());
        item.setLayoutParams(new ViewGroup.LayoutParams(300, 200));
        item.measure(SPEC_300, SPEC_200);
    }
}
