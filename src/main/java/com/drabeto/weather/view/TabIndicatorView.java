/*
 * Draws a colored selection bar under a row of tab child views, and a border along the bottom
 * edge. As scrolling reports a tab position and a fraction of the way to the next tab, the bar
 * slides and its color blends between tabs. setSelectedIndicatorPosition stores the position and
 * fraction and requests a redraw, and onDraw reads them back. Colors come from the colors field
 * when it is set, otherwise from the built-in TabColors palette.
 */
package com.drabeto.weather.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Tab strip that draws the selected-tab indicator and a bottom border
 */
final class TabIndicatorView extends LinearLayout {

    final TabColors tabColors;
    /**
     * The theme's foreground color at alpha 38 out of 255, used for the bottom border.
     */
    private final int dividerColor;
    private final int indicatorThickness;
    private final Paint indicatorPaint;
    private final int bottomBorderThickness;
    private final Paint bottomBorderPaint;
    private int selectedPosition;
    /**
     * Optional color source. When it is null, onDraw falls back to tabColors.
     */
    SlidingTabLayout.IndicatorColors colors;
    /**
     * Fraction from 0 to 1 of the way from selectedPosition towards the next tab.
     */
    private float positionOffset;

    TabIndicatorView(Context context) {
        super(context, null);
        // LinearLayout skips onDraw unless this is turned off, and the bar and border would then
        // never appear.
        setWillNotDraw(false);
        final float density = getResources().getDisplayMetrics().density;
        TypedValue outValue = new TypedValue();
        context.getTheme().resolveAttribute(android.R.attr.colorForeground,
                outValue, true);
        final int themeForegroundColor = outValue.data;
        dividerColor = Color.argb(38, Color.red(themeForegroundColor),
                Color.green(themeForegroundColor), Color.blue(themeForegroundColor));
        tabColors = new TabColors();
        // A one-entry palette, so the modulo in getIndicatorColor gives every tab the same color.
        tabColors.palette = new int[]{-13388315};
        bottomBorderThickness = (int) (0.0F * density);
        bottomBorderPaint = new Paint();
        bottomBorderPaint.setColor(dividerColor);
        // Two density-independent pixels. For example, a density of 3.0 gives a bar 6 px tall.
        indicatorThickness = (int) (density * 2.0F);
        indicatorPaint = new Paint();
    }

    final void setSelectedIndicatorPosition(int position,
                                            float positionOffset) {
        selectedPosition = position;
        this.positionOffset = positionOffset;
        // Requests a redraw, so onDraw runs with the new position and fraction.
        invalidate();
    }

    @Override
    protected final void onDraw(Canvas canvas) {
        // Thick colored underline below the current selection
        final int height = getHeight();
        final int childCount = getChildCount();

        SlidingTabLayout.IndicatorColors indicatorColors = colors;

        if (indicatorColors == null) {
            // Without custom indicator colors, fall back to the default ones
            indicatorColors = this.tabColors;
        }
        // Nothing is drawn for the bar when there are no tabs. Otherwise selectedPosition must be
        // a valid child index.
        if (childCount > 0) {
            final View selectedTitle = getChildAt(this.selectedPosition);
            int left = selectedTitle.getLeft();
            int right = selectedTitle.getRight();
            int color = indicatorColors
                    .getIndicatorColor(this.selectedPosition);

            // Blending happens only while scrolling partway and only when a next tab exists. At
            // offset 0, or on the last tab, the bar sits exactly under the selected tab.
            if (this.positionOffset > 0f && selectedPosition < (getChildCount() - 1)) {
                final int nextColor = indicatorColors
                        .getIndicatorColor(selectedPosition + 1);
                if (color != nextColor) {
                    // Blend the current color towards the next tab's color
                    float ratio = this.positionOffset;
                    // Each channel is a linear mix. For example, at offset 0.25 a red channel
                    // going from 200 to 100 gives 100×0.25 + 200×0.75 = 175.
                    float inverseRatio = 1.0F - ratio;
                    color = Color.rgb(
                            (int) (Color.red(nextColor) * ratio + Color.red(color) * inverseRatio),
                            (int) (Color.green(nextColor) * ratio + Color.green(color) * inverseRatio),
                            (int) (Color.blue(nextColor) * ratio + Color.blue(color) * inverseRatio));
                }

                // Draw the selection partway between the tabs
                View nextTitle = getChildAt(this.selectedPosition + 1);
                // The edges are interpolated the same way. For example, with left at 0, the next
                // tab's left at 120 and offset 0.5, left becomes 60.
                left = (int) (this.positionOffset * nextTitle.getLeft() + (1.0f - this.positionOffset)
                        * left);
                right = (int) (this.positionOffset * nextTitle.getRight() + (1.0f - this.positionOffset)
                        * right);
            }

            this.indicatorPaint.setColor(color);

            // The bar fills the bottom indicatorThickness pixels between the interpolated edges.
            canvas.drawRect(left, height - this.indicatorThickness, right,
                    height, this.indicatorPaint);
        }

        // Thin underline along the entire bottom edge
        canvas.drawRect(0, height - bottomBorderThickness, getWidth(), height,
                bottomBorderPaint);

    }


    /**
     * Colors for the indicator view representing an active tab
     */
    static final class TabColors implements SlidingTabLayout.IndicatorColors {

        int[] palette;

        @Override
        public final int getIndicatorColor(int position) {
            // The position wraps around the palette, so a palette of three colors repeats every
            // three tabs. The palette must be non-empty.
            return palette[position % palette.length];
        }
    }
}
