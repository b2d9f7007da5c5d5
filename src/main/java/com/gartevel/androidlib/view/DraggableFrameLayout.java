/*
 * Lets a frame layout be dragged by a mostly vertical swipe and, on release, either slides it back
 * to where the first layout put it or flies it off the top or bottom of the screen. Touches pass
 * through onInterceptTouchEvent, which tracks velocity, decides whether a drag may start, moves
 * the view by the raw-coordinate step since the previous event and picks the release animation;
 * onTouchEvent feeds it the gestures no child takes. The start position and both exit animations
 * are built once in a one-shot global layout listener, so animateUp and animateDown need a
 * completed layout first. Each drag step and animation frame reports to the motion listener, and
 * the end of an exit reports its direction.
 */
package com.gartevel.androidlib.view;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.widget.FrameLayout;

import com.gartevel.androidlib.Constants;
import com.gartevel.androidlib.events.AnimatorListener;

/**
 * A FrameLayout that captures swipe gestures and moves over the screen.
 * On release the View will set switch back to its original position, or animates out of view.<br/>
 * To Implement: Set a {@link com.gartevel.androidlib.view.DraggableFrameLayout.MotionListener} by calling
 * {@link #setMotionListener(MotionListener)} to receive events of this View to move over the screen.
 * Additionally you can add a {@link com.gartevel.androidlib.view.DraggableFrameLayout.UpDownActionListener},
 * using {@link #setUpDownActionListener(UpDownActionListener)}, to get events when this view animates out of the screen.
 */
public class DraggableFrameLayout extends FrameLayout implements GestureDetector.OnGestureListener {
    /**
     * Return the view to its stored start position; animateBack resets their values and duration
     * on every release, and they run together in moveBackAnimationSet.
     */
    private ObjectAnimator moveXBackAnimator;
    private ObjectAnimator moveYBackAnimator;
    private AnimatorSet moveBackAnimationSet;

    /**
     * Scaled touch slop in pixels from ViewConfiguration; the vertical distance from the down
     * point must exceed it before a drag starts.
     */
    private int slop;
    /**
     * Raw Y of the last ACTION_DOWN, compared with each move for the slop test and reset to 0 on
     * release.
     */
    private float downY;

    /**
     * Set once a move passes the slop with vertical speed above horizontal; until then moveByDelta
     * ignores movement, and release clears it.
     */
    private boolean canSwipe;
    /**
     * Obtained on each down, then recycled and nulled on up, so it lives only for one gesture.
     */
    private VelocityTracker velocityTracker;
    /**
     * Default display size in pixels, read once in init; its height places the end of the downward
     * exit below the screen.
     */
    Point screenSize;

    /**
     * Raw coordinates of the last event seen, so each drag step is the change since the preceding
     * event rather than since the down.
     */
    private float previousX;
    private float previousY;
    /**
     * Captured after the first layout: the target of the move back, the X of both exits and the
     * reference for choosing one on release.
     */
    private float originalX;
    private float originalY;


    /**
     * Duration in ms of each exit, and of a move back over a distance equal to the view width.
     */
    private static final long animDuration = 300L;
    private GestureDetector mGestureDetector;
    /**
     * Built in the layout listener, so both exit sets are null until the first layout has run.
     */
    private AnimatorSet upAnimation;
    private AnimatorSet downAnimation;
    private MotionListener motionListener;
    private UpDownActionListener upDownActionListener;

    /**
     * Each constructor calls init, so every inflation path sets up slop, screen size and
     * animators.
     */
    public DraggableFrameLayout(final Context context) {
        super(context);
        init();
    }

    public DraggableFrameLayout(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DraggableFrameLayout(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public DraggableFrameLayout(final Context context, final AttributeSet attrs, final int defStyleAttr, final int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();

    }

    /**
     * In the layout editor it returns at once, leaving slop, screen size and all animators unset.
     */
    private void init() {
        if(isInEditMode()) {
            return;
        }
        // The layout is clickable, and onTouchEvent takes ACTION_DOWN when no child does, so the
        // rest of the gesture still reaches the drag and the gesture detector.
        setClickable(true);

        final ViewConfiguration vc = ViewConfiguration.get(getContext());
        this.slop = vc.getScaledTouchSlop();

        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        screenSize = new Point();
        display.getSize(screenSize);

        moveBackAnimationSet = new AnimatorSet();
        // originalX and originalY are still 0 here; animateBack sets start and end values before
        // every run, so these end values never take effect.
        moveXBackAnimator = ObjectAnimator.ofFloat(this, X, originalX);
        moveXBackAnimator.setInterpolator(new AccelerateDecelerateInterpolator());

        moveYBackAnimator = ObjectAnimator.ofFloat(this, Y, originalY);
        moveYBackAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        moveBackAnimationSet.playTogether(moveXBackAnimator, moveYBackAnimator);

        // The original position and the out-of-screen animations are only known after the first layout
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                // The listener removes itself on its first call so the start position and exits
                // are captured once; removeGlobalOnLayoutListener covers releases before Jelly
                // Bean.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                    getViewTreeObserver().removeOnGlobalLayoutListener(this);
                else
                    getViewTreeObserver().removeGlobalOnLayoutListener(this);

                originalX = getX();
                originalY = getY();
                // Shared by both exit sets; comparing the finished animator by identity with
                // upAnimation and downAnimation tells which direction to report.
                final AnimatorListener animatorListener = new AnimatorListener() {

                    @Override
                    public void onAnimationEnd(final Animator animator) {
                        super.onAnimationEnd(animator);
                        if (upDownActionListener != null) {
                            if (animator == upAnimation) {
                                upDownActionListener.onUpDownAction(UpDownActionListener.UP);
                            } else if (animator == downAnimation) {
                                upDownActionListener.onUpDownAction(UpDownActionListener.DOWN);
                            }
                        }
                    }
                };
                // Attached to every animator, so each animation frame reports the new position
                // just as a drag step does.
                final ValueAnimator.AnimatorUpdateListener valueListener = new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(final ValueAnimator valueAnimator) {
                        if (motionListener != null) {
                            motionListener.onMove(DraggableFrameLayout.this);
                        }
                    }
                };
                moveXBackAnimator.addUpdateListener(valueListener);
                moveYBackAnimator.addUpdateListener(valueListener);

                DraggableFrameLayout view = DraggableFrameLayout.this;
                ObjectAnimator upAnimationX = ObjectAnimator.ofFloat(view, X, originalX);
                // A target Y of minus the height puts the bottom edge at the top of the parent,
                // e.g. a 200 px tall view ends at Y = -200, while X returns to the start column.
                ObjectAnimator upAnimationY = ObjectAnimator.ofFloat(view, Y, -getHeight());

                upAnimation = new AnimatorSet();
                upAnimation.playTogether(upAnimationX, upAnimationY);
                upAnimation.setDuration(animDuration);
                upAnimation.setInterpolator(new AccelerateInterpolator());
                upAnimation.addListener(animatorListener);

                upAnimationX.addUpdateListener(valueListener);
                upAnimationY.addUpdateListener(valueListener);

                ObjectAnimator downAnimationX = ObjectAnimator.ofFloat(view, X, originalX);
                // The downward exit ends at display height plus view height, e.g. 1920 + 200 =
                // 2120, below the bottom edge.
                ObjectAnimator downAnimationY = ObjectAnimator.ofFloat(view, Y, screenSize.y + getHeight());

                downAnimation = new AnimatorSet();
                downAnimation.playTogether(downAnimationX, downAnimationY);
                downAnimation.setDuration(animDuration);
                downAnimation.setInterpolator(new AccelerateInterpolator());
                downAnimation.addListener(animatorListener);

                downAnimationX.addUpdateListener(valueListener);
                downAnimationY.addUpdateListener(valueListener);
            }
        });

    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // onInterceptTouchEvent passes every event to this detector, so it must exist before any
        // touch arrives.
        mGestureDetector = new GestureDetector(getContext(), this);
    }

    @Override
    public boolean onInterceptTouchEvent(final MotionEvent ev) {
        // A fresh tracker per down means the velocities cover only the current gesture.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            downY = ev.getRawY();
            velocityTracker = VelocityTracker.obtain();
            velocityTracker.addMovement(ev);

        } else if (ev.getAction() == MotionEvent.ACTION_MOVE) {
            // The slop test uses total vertical distance since the down, e.g. down at 500 and now
            // 530 gives 30, which passes a slop of 24 if vertical speed dominates.
            final float deltaY = ev.getRawY() - downY;
            float absDeltaY = Math.abs(deltaY);

            velocityTracker.addMovement(ev);
            // The unit comes from Constants.MILLISECONDS_PER_SECOND; only the comparison between
            // the two absolute speeds is used, so direction doesn't matter.
            velocityTracker.computeCurrentVelocity(Constants.MILLISECONDS_PER_SECOND);
            float velocityX = Math.abs(velocityTracker.getXVelocity());
            float velocityY = Math.abs(velocityTracker.getYVelocity());

            // Only start dragging on a mostly vertical movement beyond the touch slop
            if (absDeltaY > slop && velocityY > velocityX) {
                // Stops ancestors from intercepting the rest of the gesture once the drag has
                // begun.
                getParent().requestDisallowInterceptTouchEvent(true);
                canSwipe = true;
            }
            // Runs on every move but moves nothing until canSwipe is set; once it is, the view
            // follows horizontal motion as well as vertical.
            moveByDelta(ev.getRawX() - previousX, ev.getRawY() - previousY);

        } else if (ev.getAction() == MotionEvent.ACTION_UP) {
            downY = 0;
            canSwipe = false;
            velocityTracker.recycle();
            velocityTracker = null;
            // Past half the view height above or below the start the view flies out, otherwise it
            // returns; for a 200 px view, 120 px above start gives 120 > 100 and animates up,
            // while 80 returns.
            if (originalY - getY() > getHeight() / 2) {
                animateUp();
            } else if (getY() - originalY > getHeight() / 2) {
                animateDown();
            } else {
                animateBack();
            }
        }

        // Stored after every action, including the down, so the first move's step starts from the
        // down point.
        previousX = ev.getRawX();
        previousY = ev.getRawY();

        // The result comes from the ViewGroup default, so watching events here does not by itself
        // take them from the children.
        mGestureDetector.onTouchEvent(ev);
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        // When no child takes the down, the rest of the gesture skips onInterceptTouchEvent and
        // comes only here, so it is handed on for the drag and the gesture detector, whose tap is
        // the one click.
        if (event.getAction() != MotionEvent.ACTION_DOWN) {
            onInterceptTouchEvent(event);
        }
        // Returning true for every action keeps this view as the target for the rest of a gesture
        // whose down it received.
        return true;
    }

    /**
     * Flings are ignored; the release outcome depends only on position.
     */
    @Override
    public boolean onFling(final MotionEvent e1, final MotionEvent e2, final float velocityX, final float velocityY) {
        return false;
    }

    /**
     * Adds the raw-coordinate step to X and Y and notifies the listener, so movement under the
     * slop leaves the view in place.
     */
    private void moveByDelta(final float deltaX, final float deltaY) {
        if (canSwipe) {
            setX(getX() + deltaX);
            setY(getY() + deltaY);
            if (motionListener != null) {
                motionListener.onMove(this);
            }
        }
    }

    /**
     * Cancels a running move back before retargeting it from the current position to the start, so
     * repeated releases restart rather than overlap.
     */
    private void animateBack() {
        clearAnimation();
        moveBackAnimationSet.cancel();
        float dx = Math.abs(getX() - originalX);
        float dy = Math.abs(getY() - originalY);
        double distance = Math.sqrt(dx * dx + dy * dy);
        // Scale the duration by the distance relative to the view width
        long amortizedDuration = (long) (animDuration * (distance / getWidth()));
        System.out.println((distance / getWidth()) + " " + distance + " " + getWidth());
        moveXBackAnimator.setDuration(amortizedDuration);
        moveXBackAnimator.setFloatValues(getX(), originalX);
        moveYBackAnimator.setDuration(amortizedDuration);
        moveYBackAnimator.setFloatValues(getY(), originalY);
        moveBackAnimationSet.start();
    }

    /**
     * Callers can trigger an exit without a drag; it needs the first layout to have built
     * upAnimation, and its end reports UP.
     */
    public void animateUp() {
        upAnimation.start();
    }

    public void animateDown() {
        downAnimation.start();
    }


    @Override
    public boolean onDown(final MotionEvent event) {
        return false;
    }

    @Override
    public void onShowPress(final MotionEvent motionEvent) {

    }

    /**
     * Turns the detector's tap into a click, running any click listener; the detector's result is
     * ignored, so the false return changes nothing.
     */
    @Override
    public boolean onSingleTapUp(final MotionEvent motionEvent) {
        this.performClick();
        return false;
    }

    @Override
    public boolean onScroll(final MotionEvent e1, final MotionEvent e2, final float distanceX, final float distanceY) {
        return false;
    }

    @Override
    public void onLongPress(final MotionEvent motionEvent) {

    }

    /**
     * Both return 0 until the first layout has run.
     */
    public float getOriginalX() {
        return originalX;
    }

    public float getOriginalY() {
        return originalY;
    }

    /**
     * Holds one listener; a new call replaces the old one and null turns notifications off.
     */
    public void setMotionListener(final MotionListener listener) {
        this.motionListener = listener;
    }

    public void setUpDownActionListener(final UpDownActionListener upDownActionListener) {
        this.upDownActionListener = upDownActionListener;
    }

    public interface MotionListener {
        void onMove(DraggableFrameLayout view);
    }

    /**
     * Passed to onUpDownAction: UP when the upward exit ends, DOWN when the downward one ends.
     */
    public interface UpDownActionListener {
        int UP = 0;
        int DOWN = 1;

        void onUpDownAction(int direction);
    }
}
