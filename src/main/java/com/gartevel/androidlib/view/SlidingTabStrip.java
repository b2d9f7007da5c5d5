/*
 * Lays out tabs in one horizontal row and paints a bar along the bottom edge under the tab at
 * selectedPosition. SlidingTabLayout moves that position, and each setter invalidates the view so
 * that onDraw repaints with the new tab or colour.
 */
package com.gartevel.androidlib.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * The horizontal row of tabs of a {@link SlidingTabLayout}, one child per tab. It draws an
 * indicator under the selected tab in the colour its TabColorizer gives.
 */
public class SlidingTabStrip extends LinearLayout {
  private static final int DEFAULT_INDICATOR_COLOR = 0xFF33B5E5;
  private static final int INDICATOR_THICKNESS_DP = 3;

  private final Paint indicatorPaint = new Paint();
  private final int indicatorThickness;
  private int selectedPosition;
  private SlidingTabLayout.TabColorizer customTabColorizer;

  public SlidingTabStrip(Context context) {
    this(context, null);
  }

  public SlidingTabStrip(Context context, AttributeSet attrs) {
    super(context, attrs);
    // LinearLayout, as a ViewGroup, skips onDraw by default, so without this the indicator would
    // never be painted.
    setWillNotDraw(false);
    setOrientation(HORIZONTAL);
    // Computes 3 dp and truncates it to whole pixels, so at density 1.5 it is 4 px rather than
    // 4.5.
    indicatorThickness = (int) (INDICATOR_THICKNESS_DP * getResources().getDisplayMetrics().density);
  }

  void setCustomTabColorizer(SlidingTabLayout.TabColorizer customTabColorizer) {
    this.customTabColorizer = customTabColorizer;
    invalidate();
  }

  void setSelectedPosition(int position) {
    selectedPosition = position;
    invalidate();
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    // getChildAt has no child for a position outside the current tabs, for example a position kept
    // after the tabs were replaced or set before any tab exists, so such a position draws no
    // indicator.
    if (selectedPosition < 0 || selectedPosition >= getChildCount()) {
      return;
    }
    View tab = getChildAt(selectedPosition);
    int color = customTabColorizer != null
        ? customTabColorizer.getIndicatorColor(selectedPosition) : DEFAULT_INDICATOR_COLOR;
    indicatorPaint.setColor(color);
    int height = getHeight();
    canvas.drawRect(tab.getLeft(), height - indicatorThickness, tab.getRight(), height, indicatorPaint);
  }
}
