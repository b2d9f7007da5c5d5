/*
 * Darkens an image button while it is pressed by putting a translucent black SRC_ATOP color filter
 * on its background and image drawable, and clears both on release or cancel. The normal
 * ImageButton handling still runs for every event, so clicks work as usual.
 */
package com.gartevel.androidlib.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageButton;

public class ImageButtonPress extends ImageButton{

    public ImageButtonPress(Context context) {
        super(context);
    }

    public ImageButtonPress(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ImageButtonPress(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(android.os.Build.VERSION_CODES.LOLLIPOP)
    public ImageButtonPress(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        System.out.println(event);
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if(getBackground() != null) {
                    // 0x77000000 is black with alpha 0x77, about 47 percent, and SRC_ATOP draws it
                    // only over the drawable's own pixels, so transparent areas stay clear.
                    getBackground().setColorFilter(0x77000000, PorterDuff.Mode.SRC_ATOP);
                }
                if(getDrawable() != null) {
                    getDrawable().setColorFilter(0x77000000, PorterDuff.Mode.SRC_ATOP);
                }
                invalidate();
                break;

            case MotionEvent.ACTION_UP:
            // Cancel is treated like up, so a press taken over by a parent or lost mid-gesture
            // doesn't leave the button dark.
            case MotionEvent.ACTION_CANCEL:
                if(getBackground() != null) {
                    getBackground().clearColorFilter();
                }
                if(getDrawable() != null) {
                    getDrawable().clearColorFilter();
                }
                invalidate();
                break;
            default:
                break;
        }
        return super.onTouchEvent(event);
    }

}
