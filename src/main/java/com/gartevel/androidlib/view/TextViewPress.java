/*
 * Gives a text view the same pressed darkening as a button: a translucent black SRC_ATOP filter on
 * its background and compound drawables while a touch is down, removed on up or cancel. Each
 * constructor makes the view clickable, so TextView's own handling accepts the down and the later
 * up or cancel that clears the filter still arrives.
 */
package com.gartevel.androidlib.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.TextView;

public class TextViewPress extends TextView{

    public TextViewPress(Context context) {
        super(context);
        this.setClickable(true);
    }

    public TextViewPress(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setClickable(true);
    }

    public TextViewPress(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.setClickable(true);
    }

    @TargetApi(android.os.Build.VERSION_CODES.LOLLIPOP)
    public TextViewPress(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        this.setClickable(true);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        System.out.println(event);
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if(getBackground() != null) {
                    getBackground().setColorFilter(0x77000000, PorterDuff.Mode.SRC_ATOP);
                }
                // getCompoundDrawables returns four slots, left, top, right and bottom, with null
                // for unset sides, hence the null check.
                Drawable[] drawables = getCompoundDrawables();
                for (Drawable drawable : drawables) {
                    if(drawable != null) {
                        drawable.setColorFilter(0x77000000, PorterDuff.Mode.SRC_ATOP);
                    }
                }
                invalidate();
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if(getBackground() != null) {
                    getBackground().clearColorFilter();
                }
                // Rereads the drawables, clearing whatever is set now; the text itself is never
                // filtered, so only drawables and background darken.
                drawables = getCompoundDrawables();
                for (Drawable drawable : drawables) {
                    if(drawable != null) {
                        drawable.clearColorFilter();
                    }
                }
                invalidate();
                break;
            default:
                break;
        }
        return super.onTouchEvent(event);
    }

}
