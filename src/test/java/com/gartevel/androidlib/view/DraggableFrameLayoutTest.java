/*
 * Checks how a DraggableFrameLayout reacts to touches when it has no children to take them. A
 * short tap fires its click listener once. A long downward drag moves the view away from its
 * original Y, reports DOWN to the up/down listener once after the release animation, and does not
 * add a click.
 */
package com.gartevel.androidlib.view;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.gartevel.AppTestCase;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DraggableFrameLayoutTest extends AppTestCase {

    @Test
    public void whereNoChildTakesTheTouchATapClicksOnceAndASwipeDragsTheViewOff() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        DraggableFrameLayout view = new DraggableFrameLayout(activity);
        root.addView(view, new FrameLayout.LayoutParams(200, 200));
        activity.setContentView(root);
        // Runs the layout pass so the view has its 200×200 size before touches are sent to it.
        shadowOf(getMainLooper()).idle();
        // A one-element array, because the anonymous listener cannot assign to a local variable.
        final int[] clicks = {0};
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clicks[0]++;
            }
        });
        final List<Integer> actions = new ArrayList<>();
        view.setUpDownActionListener(new DraggableFrameLayout.UpDownActionListener() {
            @Override
            public void onUpDownAction(int direction) {
                actions.add(direction);
            }
        });

        long t = SystemClock.uptimeMillis();
        // Down and up at the same point 50 ms apart, with no move in between, must count as a tap.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 100, 100, 0));
        shadowOf(getMainLooper()).idle();
        assertEquals(1, clicks[0]);

        t += 1000;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        // Ten moves of 30 px each: y goes from 100 to 400 by t+100, a 300 px drag.
        for (int i = 1; i <= 10; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, 100, 100 + 30 * i, 0));
        }
        assertTrue(view.getY() - view.getOriginalY() > 200);
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, 100, 400, 0));
        // Gives the release animation a full second of looper time before the listener result is
        // checked.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(Arrays.asList(DraggableFrameLayout.UpDownActionListener.DOWN), actions);
        assertEquals(1, clicks[0]);
    }
}
