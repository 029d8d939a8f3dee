// Stand-in for the AHBottomNavigation library (com.aurelhubert.ahbottomnavigation), not the real
// library (whose builds need the pre-androidx support library): a small working bottom bar, a row
// of tabs with icon, title and badge, with the members the app calls.
package com.aurelhubert.ahbottomnavigation;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.aurelhubert.ahbottomnavigation.notification.AHNotification;

import java.util.ArrayList;
import java.util.List;

public class AHBottomNavigation extends LinearLayout {
    private static final String TAG = "AHBottomNavigation";

    public enum TitleState { SHOW_WHEN_ACTIVE, ALWAYS_SHOW, ALWAYS_HIDE }

    public interface OnTabSelectedListener {
        /** Returns whether the selection may go ahead. */
        boolean onTabSelected(int position, boolean wasSelected);
    }

    private final ArrayList<AHBottomNavigationItem> items = new ArrayList<>();
    private final ArrayList<TextView> titles = new ArrayList<>();
    private final ArrayList<TextView> badges = new ArrayList<>();
    private OnTabSelectedListener tabSelectedListener;
    private TitleState titleState = TitleState.SHOW_WHEN_ACTIVE;
    private int currentItem = 0;
    private int accentColor = 0xFF3F51B5;
    private int inactiveColor = 0xFF747474;
    private boolean hidden = false;

    public AHBottomNavigation(Context context) {
        this(context, null);
    }

    public AHBottomNavigation(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    /**
     * Unlike the library, which logs a warning when more than five items are added, this stub
     * takes any number without a check.
     */
    public void addItems(List<AHBottomNavigationItem> newItems) {
        items.addAll(newItems);
        removeAllViews();
        titles.clear();
        badges.clear();
        float density = getResources().getDisplayMetrics().density;
        for (int i = 0; i < items.size(); i++) {
            final int position = i;
            FrameLayout tab = new FrameLayout(getContext());
            TextView title = new TextView(getContext());
            title.setGravity(Gravity.CENTER);
            title.setTextSize(12);
            title.setCompoundDrawablesWithIntrinsicBounds(null, items.get(i).getDrawable(), null, null);
            tab.addView(title, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            TextView badge = new TextView(getContext());
            badge.setTextSize(10);
            badge.setGravity(Gravity.CENTER);
            badge.setVisibility(GONE);
            FrameLayout.LayoutParams badgeParams = new FrameLayout.LayoutParams((int) (16 * density), (int) (16 * density), Gravity.TOP | Gravity.CENTER_HORIZONTAL);
            badgeParams.leftMargin = (int) (14 * density);
            badgeParams.topMargin = (int) (4 * density);
            tab.addView(badge, badgeParams);
            tab.setOnClickListener(v -> setCurrentItem(position, true));
            addView(tab, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
            titles.add(title);
            badges.add(badge);
        }
        updateItems();
    }

    public void setOnTabSelectedListener(OnTabSelectedListener tabSelectedListener) {
        this.tabSelectedListener = tabSelectedListener;
    }

    public int getCurrentItem() {
        return currentItem;
    }

    public void setCurrentItem(int position) {
        setCurrentItem(position, true);
    }

    /**
     * Selects a tab as a tap does; with useCallback the listener is asked first (while
     * getCurrentItem() still gives the old tab) and may refuse.
     */
    private void setCurrentItem(int position, boolean useCallback) {
        if (position < 0 || position >= items.size()) {
            Log.w(TAG, "The position is out of bounds of the items (" + items.size() + " elements)");
            return;
        }
        boolean wasSelected = position == currentItem;
        if (useCallback && tabSelectedListener != null && !tabSelectedListener.onTabSelected(position, wasSelected)) {
            return;
        }
        currentItem = position;
        updateItems();
    }

    private void updateItems() {
        for (int i = 0; i < titles.size(); i++) {
            int color = i == currentItem ? accentColor : inactiveColor;
            TextView title = titles.get(i);
            title.setTextColor(color);
            boolean showTitle = titleState == TitleState.ALWAYS_SHOW || (titleState == TitleState.SHOW_WHEN_ACTIVE && i == currentItem);
            title.setText(showTitle ? items.get(i).getTitle() : "");
            Drawable icon = items.get(i).getDrawable();
            if (icon != null) icon.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
        }
    }

    public void setNotification(AHNotification notification, int itemPosition) {
        if (itemPosition < 0 || itemPosition >= badges.size()) {
            Log.w(TAG, "The position is out of bounds of the items (" + badges.size() + " elements)");
            return;
        }
        TextView badge = badges.get(itemPosition);
        if (notification == null || TextUtils.isEmpty(notification.getText())) {
            badge.setVisibility(GONE);
            return;
        }
        GradientDrawable background = new GradientDrawable();
        background.setShape(GradientDrawable.OVAL);
        background.setColor(notification.getBackgroundColor());
        badge.setBackground(background);
        badge.setTextColor(notification.getTextColor());
        badge.setText(notification.getText());
        badge.setVisibility(VISIBLE);
    }

    /**
     * Hides by making the view GONE, so it stops taking layout space; the library instead slides
     * the bar out of view with a translation.
     */
    public void hideBottomNavigation() {
        hidden = true;
        setVisibility(GONE);
    }

    public void restoreBottomNavigation() {
        hidden = false;
        setVisibility(VISIBLE);
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setTitleState(TitleState titleState) {
        this.titleState = titleState;
        updateItems();
    }

    public void setDefaultBackgroundColor(int color) {
        setBackgroundColor(color);
    }

    public void setAccentColor(int accentColor) {
        this.accentColor = accentColor;
        updateItems();
    }

    public void setInactiveColor(int inactiveColor) {
        this.inactiveColor = inactiveColor;
        updateItems();
    }

    /** Ignored: this stand-in does not draw the colored mode. */
    public void setColoredModeColors(int colorActive, int colorInactive) {
    }

    public void setUseElevation(boolean useElevation) {
        setElevation(useElevation ? 8 * getResources().getDisplayMetrics().density : 0);
    }

    /** Ignored: this stand-in draws no translucent navigation bar. */
    public void setTranslucentNavigationEnabled(boolean translucentNavigationEnabled) {
    }

    /** Ignored: this stand-in does not hide on scroll. */
    public void setBehaviorTranslationEnabled(boolean behaviorTranslationEnabled) {
    }
}
