// Stand-in for the AHBottomNavigation library's item, not the real library: title, icon and colour.
package com.aurelhubert.ahbottomnavigation;

import android.graphics.Color;
import android.graphics.drawable.Drawable;

public class AHBottomNavigationItem {
    private final String title;
    private final Drawable drawable;
    private final int color;

    public AHBottomNavigationItem(String title, Drawable drawable) {
        this(title, drawable, Color.GRAY);
    }

    public AHBottomNavigationItem(String title, Drawable drawable, int color) {
        this.title = title;
        this.drawable = drawable;
        this.color = color;
    }

    /**
     * Unlike the library's getter, this one takes no Context, because the stub keeps no string
     * resource ids.
     */
    public String getTitle() {
        return title;
    }

    public Drawable getDrawable() {
        return drawable;
    }

    public int getColor() {
        return color;
    }
}
