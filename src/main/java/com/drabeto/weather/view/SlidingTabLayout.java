/*
 * Shows one clickable title per page of a ViewPager's adapter in a horizontally scrolling strip
 * and keeps the strip in step with the pager. setViewPager builds the titles in the
 * TabIndicatorView and registers a PageListener. From then on, swipes feed onPageScrolled, which
 * moves the underline and scrolls the strip by the same fraction, while onPageSelected recolours
 * titles and handles jumps made by taps. Padding, text size and even distribution are read only
 * when titles are built, so they must be set before setViewPager; text and underline colours can
 * change at any time.
 */
package com.drabeto.weather.view;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Scrollable row of page titles above a ViewPager. The titles sit in a TabIndicatorView, which
 * draws the underline under the selected title and moves it while the pager is swiped.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    /**
     * Gives the underline colour for the tab at a position.
     */
    public interface IndicatorColors {
        int getIndicatorColor(int position);
    }

    /**
     * Holds the title TextViews in adapter order, so a child index equals its page position.
     */
    private final TabIndicatorView tabStrip;
    /**
     * Scroll margin in pixels kept to the left of the selected title.
     */
    private final int titleOffset;
    private ViewPager viewPager;
    private PageListener pageListener;
    private int tabTextColor = Color.GRAY;
    private int selectedTabTextColor = Color.WHITE;
    private int tabPaddingVertical;
    private int tabPaddingHorizontal;
    private int tabTextSize;
    private boolean distributeEvenly;

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setHorizontalScrollBarEnabled(false);
        // The strip fills the whole width when the titles are narrower than the screen.
        setFillViewport(true);
        final float density = getResources().getDisplayMetrics().density;
        // Sizes are given in dp and converted once here: density 2 gives an offset of 48 px,
        // vertical padding of 24 px and horizontal padding of 32 px.
        titleOffset = (int) (24 * density);
        tabPaddingVertical = (int) (12 * density);
        tabPaddingHorizontal = (int) (16 * density);
        // scaledDensity also carries the user's font scale, so titles follow the system text size;
        // the result is in pixels, matching the COMPLEX_UNIT_PX used when titles are built.
        tabTextSize = (int) (14 * getResources().getDisplayMetrics().scaledDensity);
        tabStrip = new TabIndicatorView(context);
        addView(tabStrip, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    public void setTabTextColor(int color) {
        tabTextColor = color;
        updateTitleColors();
    }

    public void setSelectedTabTextColor(int color) {
        selectedTabTextColor = color;
        updateTitleColors();
    }

    /**
     * Clearing colors first leaves the varargs palette as the strip's colour source, and
     * invalidate redraws the underline at once.
     */
    public void setSelectedIndicatorColors(int... colors) {
        tabStrip.colors = null;
        tabStrip.tabColors.palette = colors;
        tabStrip.invalidate();
    }

    /** Padding in pixels above and below each title. */
    public void setTabPaddingVertical(int padding) {
        tabPaddingVertical = padding;
    }

    /** Padding in pixels left and right of each title. */
    public void setTabPaddingHorizontal(int padding) {
        tabPaddingHorizontal = padding;
    }

    /** Title text size in pixels. */
    public void setTabTextSize(int size) {
        tabTextSize = size;
    }

    /** True gives every title the same width across the strip. */
    public void setDistributeEvenly(boolean distributeEvenly) {
        this.distributeEvenly = distributeEvenly;
    }

    /**
     * Builds one title per page of the pager's adapter and follows the pager from then on. Set
     * the colours, paddings and text size first.
     */
    public void setViewPager(ViewPager pager) {
        // Clearing first keeps a second call from appending a second set of titles after the
        // first.
        tabStrip.removeAllViews();
        // Called again after each new adapter: the listener of the previous call is dropped.
        if (viewPager != null && pageListener != null) {
            viewPager.removeOnPageChangeListener(pageListener);
        }
        viewPager = pager;
        // A null pager leaves the strip empty and unsubscribed.
        if (pager != null) {
            pageListener = new PageListener();
            pager.addOnPageChangeListener(pageListener);
            populateTabStrip();
        }
    }

    private void populateTabStrip() {
        final PagerAdapter adapter = viewPager.getAdapter();
        // Without an adapter no titles are built, but the listener stays registered.
        if (adapter == null) return;
        for (int i = 0; i < adapter.getCount(); i++) {
            TextView title = new TextView(getContext());
            title.setGravity(Gravity.CENTER);
            title.setTextSize(TypedValue.COMPLEX_UNIT_PX, tabTextSize);
            title.setPadding(tabPaddingHorizontal, tabPaddingVertical, tabPaddingHorizontal, tabPaddingVertical);
            title.setSingleLine(true);
            title.setText(adapter.getPageTitle(i));
            LinearLayout.LayoutParams params;
            if (distributeEvenly) {
                // Zero width with weight 1 shares the strip's width equally among titles; this
                // works because setFillViewport stretches the strip to the view's width.
                params = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1.0f);
            } else {
                params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            }
            // Copied into a final local so each click listener keeps its own page index.
            final int position = i;
            title.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewPager.setCurrentItem(position);
                }
            });
            tabStrip.addView(title, params);
        }
        // Places the underline fully on the current page before any swipe has reported a position.
        tabStrip.setSelectedIndicatorPosition(viewPager.getCurrentItem(), 0f);
        updateTitleColors();
    }

    private void updateTitleColors() {
        // Before a pager is set, title 0 counts as selected.
        final int selected = viewPager != null ? viewPager.getCurrentItem() : 0;
        for (int i = 0; i < tabStrip.getChildCount(); i++) {
            ((TextView) tabStrip.getChildAt(i)).setTextColor(i == selected ? selectedTabTextColor : tabTextColor);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (viewPager != null) {
            scrollToTab(viewPager.getCurrentItem(), 0);
        }
    }

    private void scrollToTab(int tabIndex, float positionOffset) {
        final int tabCount = tabStrip.getChildCount();
        if (tabCount == 0 || tabIndex < 0 || tabIndex >= tabCount) return;
        View selectedTitle = tabStrip.getChildAt(tabIndex);
        // Example: the third title at left 300 with width 200 and offset 0.5 gives 400, and minus
        // a 48 px titleOffset gives 352; HorizontalScrollView.scrollTo clamps targets outside the
        // scroll range.
        int targetScrollX = selectedTitle.getLeft() + (int) (positionOffset * selectedTitle.getWidth());
        // Past the first title, the selected one keeps a little of the previous title in view.
        if (tabIndex > 0 || positionOffset > 0) {
            targetScrollX -= titleOffset;
        }
        scrollTo(targetScrollX, 0);
    }

    private final class PageListener implements ViewPager.OnPageChangeListener {
        /**
         * Starts at 0, which is SCROLL_STATE_IDLE, so a selection made before any drag is treated
         * as a jump.
         */
        private int scrollState;

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // Ignores positions that have no title, for example when the adapter has grown since
            // the strip was built.
            if (position < 0 || position >= tabStrip.getChildCount()) return;
            tabStrip.setSelectedIndicatorPosition(position, positionOffset);
            // Runs on every frame of a swipe, so the strip scrolls by the same fraction as the
            // underline moves.
            scrollToTab(position, positionOffset);
        }

        @Override
        public void onPageSelected(int position) {
            // A tap on a title moves the pager without a drag; the underline jumps there.
            if (scrollState == ViewPager.SCROLL_STATE_IDLE) {
                tabStrip.setSelectedIndicatorPosition(position, 0f);
                scrollToTab(position, 0);
            }
            // Runs for drags too, so title colours switch as soon as a page is selected, not only
            // after a jump.
            updateTitleColors();
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            scrollState = state;
        }
    }
}
