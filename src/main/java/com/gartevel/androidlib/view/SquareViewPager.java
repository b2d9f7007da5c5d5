package com.gartevel.androidlib.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * A ViewPager whose height equals its width.
 */
public class SquareViewPager extends ViewPager {

  public SquareViewPager(Context context) {
    super(context);
  }

  public SquareViewPager(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // The width spec is passed as the height spec too, so pages are measured square.
    super.onMeasure(widthMeasureSpec, widthMeasureSpec);
  }
}
