// Stand-in for the AHBottomNavigation library's view pager, not the real library: an androidx
// ViewPager whose swiping is off, so pages change through the bottom bar.
package com.aurelhubert.ahbottomnavigation;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class AHBottomNavigationViewPager extends ViewPager {
    public AHBottomNavigationViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return false;
    }
}
