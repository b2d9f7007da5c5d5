/*
 * Draws a circular countdown centred in the padded area. setMinutesLeft clamps and stores the
 * value, then asks for a redraw. onDraw works out the circle from the current size and paints a
 * faint full ring, a red arc in proportion to the minutes out of a day, and a centred label.
 */
package com.gartevel.androidlib.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.gartevel.androidlib.R;

/**
 * Shows the minutes left of a match's 24 hours as a red arc (full at 24 h) around a text such as
 * "5h" or "30m".
 */
public class TimerView extends View {
  /**
   * 1440 minutes make a full circle, and the clamp in setMinutesLeft keeps the sweep between 0 and
   * 360 degrees, for example 360 minutes sweep 90 degrees.
   */
  private static final int MAX_MINUTES = 24 * 60;

  private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final RectF arcRect = new RectF();
  private int minutesLeft;

  public TimerView(Context context) {
    super(context);
    init();
  }

  public TimerView(Context context, AttributeSet attrs) {
    super(context, attrs);
    init();
  }

  private void init() {
    float strokeWidth = 3 * getResources().getDisplayMetrics().density;
    int red = getResources().getColor(R.color.red);

    trackPaint.setStyle(Paint.Style.STROKE);
    trackPaint.setStrokeWidth(strokeWidth);
    trackPaint.setColor(0x33000000);

    arcPaint.setStyle(Paint.Style.STROKE);
    arcPaint.setStrokeWidth(strokeWidth);
    arcPaint.setColor(red);

    textPaint.setColor(red);
    textPaint.setTextAlign(Paint.Align.CENTER);
  }

  public void setMinutesLeft(int minutesLeft) {
    // Clamps the value into the range 0 to 1440, so -5 becomes 0 and 2000 becomes 1440.
    this.minutesLeft = Math.max(0, Math.min(minutesLeft, MAX_MINUTES));
    invalidate();
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    float width = getWidth() - getPaddingLeft() - getPaddingRight();
    float height = getHeight() - getPaddingTop() - getPaddingBottom();
    float size = Math.min(width, height);
    float cx = getPaddingLeft() + width / 2;
    float cy = getPaddingTop() + height / 2;
    // A stroke is centred on its path, so half its width comes off each side, which keeps the ring
    // inside the square.
    float radius = (size - arcPaint.getStrokeWidth()) / 2;
    if (radius <= 0) {
      return;
    }

    arcRect.set(cx - radius, cy - radius, cx + radius, cy + radius);
    canvas.drawOval(arcRect, trackPaint);
    // Starts at 12 o'clock and runs clockwise.
    canvas.drawArc(arcRect, -90, 360f * minutesLeft / MAX_MINUTES, false, arcPaint);

    // Whole hours above one hour, otherwise minutes.
    String text = minutesLeft > 60 ? (minutesLeft / 60) + "h" : minutesLeft + "m";
    textPaint.setTextSize(radius * 0.7f);
    // Moves the baseline by half of ascent plus descent, so the middle of the text sits on cy.
    float textY = cy - (textPaint.descent() + textPaint.ascent()) / 2;
    canvas.drawText(text, cx, textY, textPaint);
  }
}
