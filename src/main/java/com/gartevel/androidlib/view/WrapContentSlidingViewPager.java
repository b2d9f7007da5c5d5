/*
 * Shows a square pager that the user can drag vertically and throw off the top or bottom of the
 * screen, or let spring back to where it started. After the first layout, a one-shot listener
 * squares the view and centres it horizontally, records that spot as the origin, builds the up,
 * down and return animations, and then flags the view ready. Touch events pass through
 * onInterceptTouchEvent, which tracks velocity and starts a drag once a mostly vertical move
 * passes the touch slop. On release it chooses the exit or the return animation. The motion
 * listener hears of every drag step and animation frame, and the up/down listener hears when an
 * exit ends.
 */
package com.gartevel.androidlib.view;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.widget.RelativeLayout;

import com.gartevel.androidlib.Constants;
import com.gartevel.androidlib.events.AnimatorListener;
import com.gartevel.androidlib.events.CallBack;

public class WrapContentSlidingViewPager extends SquareViewPager implements GestureDetector.OnGestureListener {


    /**
     * Length in milliseconds of the up and down exits, and of the return when the drag covered one
     * full view width.
     */
    private static final long animDuration = 300;
    private GestureDetector mGestureDetector;
    /**
     * Raw screen Y of the last down event; move distances are measured against it to decide when a
     * drag may begin.
     */
    private float downY;
    /**
     * Set once a drag has begun in the current gesture; moveByDelta moves the view only while it
     * is true, and the up event clears it.
     */
    private boolean canSwipe;
    /**
     * Touch slop in pixels for this display: the vertical distance a finger must pass before a
     * drag can start.
     */
    private int slop;
    private VelocityTracker velocityTracker;
    private AnimatorSet moveBackAnimationSet;
    private ObjectAnimator moveXBackAnimator;
    private ObjectAnimator moveYBackAnimator;

    private MotionListener motionListener;
    private UpDownActionListener upDownActionListener;
    /**
     * Home position recorded after the first layout; the return animation targets it and the
     * release test measures against originalY.
     */
    private float originalX;
    private float originalY;
    private AnimatorSet upAnimation;
    private AnimatorSet downAnimation;
    /**
     * Raw coordinates of the previous intercepted event, so each move shifts the view by the step
     * since the last event rather than since the down.
     */
    private float previousX;
    private float previousY;
    /**
     * True once the first-layout callback has built the animations; upAnimation and downAnimation
     * are null until then.
     */
    private boolean isReady;
    private CallBack<Void> isReadyCallBack;

    /**
     * Display size in pixels, used to centre the view horizontally and to place the end of the
     * downward exit below the screen.
     */
    Point screenSize;


    public WrapContentSlidingViewPager(Context context) {
        super(context);
        init();
    }

    public WrapContentSlidingViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * In the layout editor the view gets no animators, size or listeners; everything below runs
     * only on a device.
     */
    private void init() {
        if (isInEditMode()) {
            return;
        }

        this.setClickable(true);


        ViewConfiguration vc = ViewConfiguration.get(getContext());
        slop = vc.getScaledTouchSlop();

        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        screenSize = new Point();
        display.getSize(screenSize);

        // Create the animation.


        moveBackAnimationSet = new AnimatorSet();

        // originalX and originalY are still zero here. animateBack replaces the start and end
        // values with the current position and the origin before every run, so these initial
        // targets never take effect.
        moveXBackAnimator = ObjectAnimator
                .ofFloat(this, X, originalX);
        moveXBackAnimator.setInterpolator(new AccelerateDecelerateInterpolator());

        moveYBackAnimator = ObjectAnimator
                .ofFloat(this, Y, originalY);
        moveYBackAnimator.setInterpolator(new AccelerateDecelerateInterpolator());

        moveBackAnimationSet.playTogether(
                moveXBackAnimator,
                moveYBackAnimator
        );


        // Runs on the first global layout, when measured sizes exist, and removes itself straight
        // away so later layouts neither resize the view nor rebuild the animations.
        getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        } else {
                            getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        }

                        int w = getMeasuredWidth();
                        int h = getMeasuredHeight();

                        // Squares the view to its smaller side and centres it on the screen width.
                        // With a 1080-pixel screen and a measured 1000 by 800 view, size is 800
                        // and left is (1080 - 800) / 2 = 140.
                        int size = Math.min(w, h);

                        // The cast requires the parent to be a RelativeLayout.
                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) WrapContentSlidingViewPager.this.getLayoutParams();

                        int left = (WrapContentSlidingViewPager.this.screenSize.x - size) / 2;
                        params.width = size;
                        params.height = size;
                        setLayoutParams(params);

                        setX(left);

                        // The origin is read after setX, so originalX is the centred position,
                        // while originalY is wherever layout placed the view.
                        originalX = getX();
                        originalY = getY();


                        // Shared by both exit animations; it tells them apart by identity and
                        // reports UP or DOWN only after the view has finished leaving.
                        AnimatorListener animatorListener = new AnimatorListener() {

                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);

                                if(upDownActionListener == null) {
                                    return;
                                }

                                if(animation == upAnimation) {
                                    upDownActionListener.onUpDownAction(UpDownActionListener.UP);
                                } else if(animation == downAnimation) {
                                    upDownActionListener.onUpDownAction(UpDownActionListener.DOWN);
                                }
                            }
                        };

                        // Reports every animation frame to the motion listener, so observers
                        // follow the view during returns and exits just as they do during a drag.
                        ValueAnimator.AnimatorUpdateListener valueListener = new ValueAnimator.AnimatorUpdateListener() {
                            @Override
                            public void onAnimationUpdate(ValueAnimator animation) {
                                if (motionListener != null) {
                                    motionListener.onMove(WrapContentSlidingViewPager.this);
                                }

                            }
                        };

                        moveXBackAnimator.addUpdateListener(valueListener);
                        moveYBackAnimator.addUpdateListener(valueListener);

                        WrapContentSlidingViewPager target = WrapContentSlidingViewPager.this;

                        ObjectAnimator upAnimationX = ObjectAnimator
                                .ofFloat(target, X, originalX);

                        // Y ends at minus the view height, so the view's bottom edge reaches the
                        // parent's top edge and the view is fully off the top.
                        ObjectAnimator upAnimationY = ObjectAnimator
                                .ofFloat(target, Y, -getHeight());

                        upAnimation = new AnimatorSet();
                        upAnimation.playTogether(
                                upAnimationX,
                                upAnimationY
                        );
                        upAnimation.setDuration(animDuration);
                        // Exits keep speeding up until they end, unlike the return animation,
                        // which eases in and out.
                        upAnimation.setInterpolator(new AccelerateInterpolator());

                        upAnimation.addListener(animatorListener);

                        upAnimationX.addUpdateListener(valueListener);
                        upAnimationY.addUpdateListener(valueListener);


                        ObjectAnimator downAnimationX = ObjectAnimator
                                .ofFloat(target, X, originalX);

                        // Y ends at the screen height plus the view height, which puts the view
                        // beyond the bottom edge.
                        ObjectAnimator downAnimationY = ObjectAnimator
                                .ofFloat(target, Y, screenSize.y + getHeight());

                        downAnimation = new AnimatorSet();
                        downAnimation.playTogether(
                                downAnimationX,
                                downAnimationY
                        );
                        downAnimation.setDuration(animDuration);
                        downAnimation.setInterpolator(new AccelerateInterpolator());

                        downAnimation.addListener(animatorListener);

                        downAnimationX.addUpdateListener(valueListener);
                        downAnimationY.addUpdateListener(valueListener);


                        // Readiness is signalled only here, so a ready callback set after this
                        // point is never invoked; callers then have to check isReady().
                        isReady = true;

                        if(isReadyCallBack != null) {
                            isReadyCallBack.call(0, null);
                        }
                    }
                });


    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The detector is made on attach, and both touch methods use it, so touch handling depends
        // on the view being attached first.
        mGestureDetector = new GestureDetector(getContext(), this);
    }

    /**
     * Sees each event before a child or the pager's own paging claims it, so the vertical drag is
     * driven from here. It returns the pager's own intercept decision, so horizontal paging keeps
     * working.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // When disabled, every event is intercepted and then swallowed by onTouchEvent, so neither
        // children nor paging receive anything.
        if (!this.isEnabled()) {
            return true;
        }

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            downY = event.getRawY();
            // A new tracker is obtained on each down. Move and up events assume a down came first.
            // A gesture the pager took over never brings its up here, so its tracker goes now.
            if (velocityTracker != null) {
                velocityTracker.recycle();
            }
            velocityTracker = VelocityTracker.obtain();
            velocityTracker.addMovement(event);
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {

            // Distance is measured from the down point, while the velocity comparison decides
            // direction. For example, with a slop of 16, a 20-pixel drop at 300 px/s vertical and
            // 100 px/s horizontal starts a drag.
            float delta = event.getRawY() - downY;
            float absDelta = Math.abs(delta);


            velocityTracker.addMovement(event);
            velocityTracker.computeCurrentVelocity(Constants.MILLISECONDS_PER_SECOND);

            float xVelocity = Math.abs(velocityTracker.getXVelocity());
            float yVelocity = Math.abs(velocityTracker.getYVelocity());

            // start dragging once a mostly vertical move passes the touch slop
            if (absDelta > slop && yVelocity > xVelocity) {
                // Keeps ancestors from taking the gesture once the vertical drag has begun.
                getParent().requestDisallowInterceptTouchEvent(true);
                canSwipe = true;
            }

            // Moves only by the step since the previous event, so the distance covered before the
            // drag began is never applied to the view.
            moveByDelta(
                    event.getRawX() - previousX,
                    event.getRawY() - previousY
            );
        } else if (event.getAction() == MotionEvent.ACTION_UP) {

            // Resets the gesture state and releases the tracker, since the next gesture obtains a
            // new one on its down.
            downY = 0.0f;
            canSwipe = false;
            velocityTracker.recycle();
            velocityTracker = null;

            // Passing half the view height above or below the origin throws the view off that
            // side; otherwise it returns. With a height of 400 and an originalY of 100, a release
            // at Y 310 gives 210 > 200 and exits down, while Y 290 gives 190 and returns.
            // getHeight() / 2 is integer division.
            if ((originalY - getY()) > (getHeight() / 2)) {
                animateUp();
            } else if ((getY() - originalY) > (getHeight() / 2)) {
                animateDown();
            } else {
                animateBack();
            }
        }

        // Recorded after handling, so the next move's step is measured from this event.
        previousX = event.getRawX();
        previousY = event.getRawY();

        // Taps are detected from the intercepted stream as well, and onSingleTapUp turns them into
        // performClick.
        mGestureDetector.onTouchEvent(event);
        return super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A disabled view consumes every event here without paging.
        if (!this.isEnabled()) {
            return true;
        }

        // The detector also gets the events that arrive after interception, so taps are still
        // recognised once the pager has taken the gesture.
        mGestureDetector.onTouchEvent(event);
        return super.onTouchEvent(event);
    }


    /**
     * Gesture callbacks do nothing except onSingleTapUp, and each returns false, so the detector
     * never reports an event as consumed.
     */
    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    /**
     * A single tap becomes a click, firing any click listener set on the view.
     */
    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        performClick();

        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {

    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }


    /**
     * Shifts the view by the given step while a drag is active and notifies the motion listener,
     * the same way animation frames are reported.
     */
    private void moveByDelta(float dX, float dY) {

        if (canSwipe) {
            setX(getX() + dX);
            setY(getY() + dY);

            if (motionListener != null) {
                motionListener.onMove(this);
            }

        }
    }

    /**
     * Springs the view back to its origin from wherever it is, with a duration proportional to the
     * straight-line distance.
     */
    public void animateBack() {
        clearAnimation();

        // Cancelling first stops a return that is still running, so its values can be replaced and
        // it restarts from the current position.
        moveBackAnimationSet.cancel();

        float dx = Math.abs(getX() - originalX);
        float dy = Math.abs(getY() - originalY);
        // Dragging 30 pixels across and 40 down gives a distance of 50; on a 500-pixel-wide view
        // the return lasts 50 / 500 * 300 = 30 ms, and a drag of one full width takes the full 300
        // ms.
        double distance = Math.sqrt(dx * dx + dy * dy);

        // scale the duration by how far the view was dragged relative to its width
        long amortizedDuration = (long) ((distance / this.getWidth()) * animDuration);

        System.out.println(distance/this.getWidth() + " " + distance + " " + this.getWidth());

        moveXBackAnimator.setDuration(amortizedDuration);
        // The start values are the current position, so the return has no jump even when it
        // interrupts an earlier return.
        moveXBackAnimator.setFloatValues(getX(), originalX);

        moveYBackAnimator.setDuration(amortizedDuration);
        moveYBackAnimator.setFloatValues(getY(), originalY);

        moveBackAnimationSet.start();

    }


    /**
     * Valid only once the view is ready; before the first-layout callback runs, upAnimation is
     * null.
     */
    public void animateUp() {
        upAnimation.start();
    }

    /**
     * Like animateUp, this needs the first-layout callback to have built downAnimation.
     */
    public void animateDown() {
        downAnimation.start();
    }

    public float getOriginalX() {
        return originalX;
    }

    public float getOriginalY() {
        return originalY;
    }

    /**
     * Only one listener is held; a new one replaces the old, and null stops notifications.
     */
    public void setMotionListener(MotionListener motionListener) {
        this.motionListener = motionListener;
    }

    /**
     * Holds a single listener, which replaces any earlier one; null turns off exit notifications.
     */
    public void setUpDownActionListener(UpDownActionListener upDownActionListener) {
        this.upDownActionListener = upDownActionListener;
    }

    /**
     * Called on each drag step and each animation frame, after the view's position has changed.
     */
    public static interface MotionListener {
        public void onMove(WrapContentSlidingViewPager slider);
    }

    /**
     * Receives UP or DOWN once the matching exit animation ends; a return to the origin reports
     * nothing.
     */
    public static interface UpDownActionListener {
        public static final int UP = 0;
        public static final int DOWN = 1;

        public void onUpDownAction(int action);
    }

    public boolean isReady() {
        return isReady;
    }

    public void setReadyCallBack(CallBack<Void> callback) {
        this.isReadyCallBack = callback;
    }

}
