/*
 * Draws a grey track with a red segment between two round thumbs and, unless turned off, each
 * thumb's value above it, and lets the user drag the thumbs. All values are held as ints in
 * absolute units; valueToX and xToValue map them to and from pixels along a track inset by one
 * thumb radius at each end. ACTION_DOWN picks the nearer thumb, and ACTION_MOVE moves it without
 * letting it cross the other. The listener hears the range on release, or on every move as well
 * when notifyWhileDragging is set. The setters clamp values but never notify the listener.
 */
package com.gartevel.androidlib.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.gartevel.androidlib.R;

/**
 * A bar with two thumbs selecting a range between the absolute bounds given in the layout
 * (app:absoluteMinValue and app:absoluteMaxValue, integers; defaults 0 and 100). The values are
 * whole numbers, handed out as T (Integer).
 */
public class RangeSeekBar<T extends Number> extends View {
  /**
   * pressedThumb holds one of these constants while a gesture runs, and 0 between gestures.
   */
  private static final int THUMB_MIN = 1;
  private static final int THUMB_MAX = 2;
  // Both thumbs sit on the touched spot; the first move decides which one follows.
  private static final int THUMB_EITHER = 3;

  private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Paint rangePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  /**
   * Fixed from the screen density: a 10 dp thumb radius and a 4 dp gap to the label; on a
   * density-2 screen the radius is 20 px.
   */
  private final float thumbRadius;
  private final float textOffset;

  private int absoluteMinValue;
  private int absoluteMaxValue;
  private int selectedMinValue;
  private int selectedMaxValue;
  private int pressedThumb;
  /**
   * False by default, so the listener hears only on release.
   */
  private boolean notifyWhileDragging;
  private boolean drawThumbText = true;
  private OnRangeSeekBarChangeListener<T> listener;

  public RangeSeekBar(Context context) {
    this(context, null);
  }

  public RangeSeekBar(Context context, AttributeSet attrs) {
    super(context, attrs);
    TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RangeSeekBar);
    // The bounds are fixed after construction; equal bounds give a range of 0, which valueToX maps
    // to the left end.
    absoluteMinValue = a.getInteger(R.styleable.RangeSeekBar_absoluteMinValue, 0);
    absoluteMaxValue = a.getInteger(R.styleable.RangeSeekBar_absoluteMaxValue, 100);
    // recycle must come after the last read from the TypedArray.
    a.recycle();
    // The selection starts as the whole range, for example 0 to 100 with the defaults.
    selectedMinValue = absoluteMinValue;
    selectedMaxValue = absoluteMaxValue;

    float density = getResources().getDisplayMetrics().density;
    thumbRadius = 10 * density;
    textOffset = 4 * density;
    int red = getResources().getColor(R.color.red);

    linePaint.setColor(0xFFCCCCCC);
    linePaint.setStrokeWidth(3 * density);
    linePaint.setStrokeCap(Paint.Cap.ROUND);
    rangePaint.setColor(red);
    rangePaint.setStrokeWidth(3 * density);
    rangePaint.setStrokeCap(Paint.Cap.ROUND);
    thumbPaint.setColor(red);
    textPaint.setColor(red);
    textPaint.setTextAlign(Paint.Align.CENTER);
    // Scaled density makes the 12 sp labels follow the user's font-size setting.
    textPaint.setTextSize(12 * getResources().getDisplayMetrics().scaledDensity);
  }

  public T getAbsoluteMaxValue() {
    return toValue(absoluteMaxValue);
  }

  public T getSelectedMinValue() {
    return toValue(selectedMinValue);
  }

  public T getSelectedMaxValue() {
    return toValue(selectedMaxValue);
  }

  /** Kept between the absolute minimum and the selected maximum. */
  public void setSelectedMinValue(T value) {
    // When setting both values, set the max first if the new min lies above the old max, because
    // the min is clamped to the current max; for example, with 20..30 selected,
    // setSelectedMinValue(40) stores 30.
    selectedMinValue = Math.max(absoluteMinValue, Math.min(value.intValue(), selectedMaxValue));
    invalidate();
  }

  /** Kept between the selected minimum and the absolute maximum. */
  public void setSelectedMaxValue(T value) {
    // For example, with absolute bounds 18..55 and a selected min of 25, setting 60 stores 55 and
    // setting 10 stores 25.
    selectedMaxValue = Math.min(absoluteMaxValue, Math.max(value.intValue(), selectedMinValue));
    invalidate();
  }

  public void setNotifyWhileDragging(boolean notifyWhileDragging) {
    this.notifyWhileDragging = notifyWhileDragging;
  }

  public void setDrawThumbText(boolean drawThumbText) {
    this.drawThumbText = drawThumbText;
    // The layout is requested again because onMeasure adds the label height only when labels are
    // drawn.
    requestLayout();
    invalidate();
  }

  public void setOnRangeSeekBarChangeListener(OnRangeSeekBarChangeListener<T> listener) {
    this.listener = listener;
  }

  @SuppressWarnings("unchecked")
  private T toValue(int value) {
    // The cast is unchecked: the result is an Integer whatever T is, so callers must declare T as
    // Integer or as a supertype such as Number.
    return (T) Integer.valueOf(value);
  }

  private float lineLeft() {
    // The track starts one thumb radius inside the left padding, so a thumb at the minimum is
    // drawn whole.
    return getPaddingLeft() + thumbRadius;
  }

  private float lineWidth() {
    // For example, width 300, no padding and radius 20 give a 260 px track from x 20 to x 280; on
    // a very small view the result can be 0 or negative.
    return getWidth() - getPaddingLeft() - getPaddingRight() - 2 * thumbRadius;
  }

  private float valueToX(int value) {
    // For example, bounds 0..100 and value 25 on that track give a fraction of 0.25, so x is 20 +
    // 65 = 85.
    int range = absoluteMaxValue - absoluteMinValue;
    // Equal bounds would divide by zero, so in that case every value sits at the left end.
    float fraction = range == 0 ? 0 : (float) (value - absoluteMinValue) / range;
    return lineLeft() + fraction * lineWidth();
  }

  private int xToValue(float x) {
    float width = lineWidth();
    // A width of 0 or less, as before layout, maps every x to the minimum instead of dividing by
    // it.
    float fraction = width <= 0 ? 0 : (x - lineLeft()) / width;
    // Clamped so that a drag past either end stops at that bound.
    fraction = Math.max(0f, Math.min(1f, fraction));
    // Rounds to the nearest whole value: on the track above, x 86 gives 66 / 260 = 0.2538, and
    // 25.38 rounds to 25.
    return absoluteMinValue + Math.round(fraction * (absoluteMaxValue - absoluteMinValue));
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // 200 px is used only when the parent leaves the width unspecified; for AT_MOST and EXACTLY
    // the offered size is taken as is.
    int width = 200;
    if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED) {
      width = MeasureSpec.getSize(widthMeasureSpec);
    }
    // The height is the thumb diameter plus the vertical padding, plus one text line and the gap
    // when labels are on; resolveSize then fits it to the parent's constraint.
    int height = (int) Math.ceil(2 * thumbRadius) + getPaddingTop() + getPaddingBottom();
    if (drawThumbText) {
      height += (int) Math.ceil(textPaint.getFontSpacing() + textOffset);
    }
    setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    // The track runs through the thumbs' centres, one radius above the bottom padding, which
    // leaves the space above for the labels.
    float cy = getHeight() - getPaddingBottom() - thumbRadius;
    float minX = valueToX(selectedMinValue);
    float maxX = valueToX(selectedMaxValue);

    // Drawn in this order so the red range covers the grey track and the thumbs cover both ends of
    // the range.
    canvas.drawLine(lineLeft(), cy, lineLeft() + lineWidth(), cy, linePaint);
    canvas.drawLine(minX, cy, maxX, cy, rangePaint);
    canvas.drawCircle(minX, cy, thumbRadius, thumbPaint);
    canvas.drawCircle(maxX, cy, thumbRadius, thumbPaint);

    if (drawThumbText) {
      // The baseline is raised by the descent, so descenders end textOffset above the top of the
      // thumb.
      float textY = cy - thumbRadius - textOffset - textPaint.descent();
      canvas.drawText(String.valueOf(selectedMinValue), minX, textY, textPaint);
      canvas.drawText(String.valueOf(selectedMaxValue), maxX, textY, textPaint);
    }
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    if (!isEnabled()) {
      // A disabled bar returns false, so it consumes no touches.
      return false;
    }

    switch (event.getActionMasked()) {
      case MotionEvent.ACTION_DOWN:
        pressedThumb = nearerThumb(event.getX());
        setPressed(true);
        if (getParent() != null) {
          // Stops a scrolling parent from taking over the gesture while a thumb is being dragged.
          getParent().requestDisallowInterceptTouchEvent(true);
        }
        break;

      case MotionEvent.ACTION_MOVE:
        // When both thumbs overlap, the first move to a different x decides which thumb moves:
        // left moves the min thumb, right moves the max thumb; a move at the same x leaves the
        // choice open.
        if (pressedThumb == THUMB_EITHER) {
          float thumbX = valueToX(selectedMinValue);
          if (event.getX() != thumbX) {
            pressedThumb = event.getX() < thumbX ? THUMB_MIN : THUMB_MAX;
          }
        }
        // Checked again after the choice above, so the move that decides the thumb also moves it.
        if (pressedThumb == THUMB_MIN || pressedThumb == THUMB_MAX) {
          int value = xToValue(event.getX());
          if (pressedThumb == THUMB_MIN) {
            // A thumb cannot pass the other; for example, with the max at 40, dragging the min to
            // 55 stores 40.
            selectedMinValue = Math.min(value, selectedMaxValue);
          } else {
            selectedMaxValue = Math.max(value, selectedMinValue);
          }
          invalidate();
          if (notifyWhileDragging) {
            notifyListener();
          }
        }
        break;

      case MotionEvent.ACTION_UP:
      case MotionEvent.ACTION_CANCEL:
        // Every DOWN sets a nonzero pressedThumb, so each gesture ends with exactly one release
        // notification, even when no move changed the values.
        if (pressedThumb != 0) {
          pressedThumb = 0;
          setPressed(false);
          notifyListener();
        }
        break;
    }
    // Returning true for every action while enabled keeps the rest of the gesture coming to this
    // view.
    return true;
  }

  private int nearerThumb(float x) {
    // When both thumbs are on the same value, distance cannot choose between them, so the choice
    // waits for the first move.
    if (selectedMinValue == selectedMaxValue) {
      return THUMB_EITHER;
    }
    float toMin = Math.abs(x - valueToX(selectedMinValue));
    float toMax = Math.abs(x - valueToX(selectedMaxValue));
    // Ties go to the min thumb; for example, with thumbs at x 85 and 150, a touch at 117.5 is 32.5
    // from each and picks the min thumb.
    return toMin <= toMax ? THUMB_MIN : THUMB_MAX;
  }

  private void notifyListener() {
    if (listener != null) {
      // The values are read after the change and boxed as T by toValue.
      listener.onRangeSeekBarValuesChanged(this, getSelectedMinValue(), getSelectedMaxValue());
    }
  }

  public interface OnRangeSeekBarChangeListener<T> {
    /**
     * bar is the view whose values changed, so one listener can serve several bars.
     */
    void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, T minValue, T maxValue);
  }
}
