/*
 * Clips a square image to a rounded rectangle. onSizeChanged rebuilds the clip path whenever the
 * size changes, and onDraw applies that path around the inherited drawing so that everything
 * ImageView paints falls inside the rounded corners.
 */
package com.gartevel.androidlib.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;

/**
 * A square ImageView drawn with rounded corners (the content is clipped to a rounded rect).
 */
public class RoundSquareImageView extends SquareImageView {
  private static final float CORNER_RADIUS_DP = 10f;

  private final Path clipPath = new Path();
  private final RectF rect = new RectF();

  public RoundSquareImageView(Context context) {
    super(context);
  }

  public RoundSquareImageView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    // Converts 10 dp to pixels, so at density 2.0 the corners get a 20 px radius.
    float radius = CORNER_RADIUS_DP * getResources().getDisplayMetrics().density;
    rect.set(0, 0, w, h);
    clipPath.reset();
    clipPath.addRoundRect(rect, radius, radius, Path.Direction.CW);
  }

  @Override
  protected void onDraw(Canvas canvas) {
    int save = canvas.save();
    canvas.clipPath(clipPath);
    super.onDraw(canvas);
    canvas.restoreToCount(save);
  }
}
