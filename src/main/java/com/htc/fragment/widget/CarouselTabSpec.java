package com.htc.fragment.widget;

import android.content.Intent;
import android.graphics.drawable.Drawable;

/**
 * Describes a tab for {@link CarouselHost#addTab(android.content.Context, CarouselTabSpec)}. The
 * intent's action names the tab's fragment as "package/.Class".
 */
public class CarouselTabSpec {
    public String tag;
    /** The background of the tab's content, or null for the host's. */
    public Drawable background;
    /** True for a tab in the carousel, false for a tab kept in the pool. */
    public boolean isInCarouselWidget = true;
    public int str_title_id;
    public int ic_rest_id;
    public int ic_on_id;
    public int ic_overlay_id;
    public Intent intent;
    public boolean isRemovable = true;
    /** A title shown instead of the one of str_title_id, or null. */
    public CharSequence alternativeName;
}
