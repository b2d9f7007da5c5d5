/*
 * Makes an ImageView square by keeping the width its superclass measured and using it as the
 * height too.
 */
package com.gartevel.androidlib.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView whose height equals its measured width.
 */
public class SquareImageView extends ImageView {

  public SquareImageView(Context context) {
    super(context);
  }

  public SquareImageView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    // The height spec is ignored here, so the square can be taller than a fixed height the parent
    // asked for.
    int size = getMeasuredWidth();
    setMeasuredDimension(size, size);
  }
}
