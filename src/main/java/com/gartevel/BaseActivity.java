package com.gartevel;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.analytics.Tracker;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Используется далее для расширения
 * и установки общих правил для всех активити
 */
public abstract class BaseActivity extends ActionBarActivity {

    //Блок настройки ActionBar'a
    protected ViewGroup actionBarLayout;
    protected TextView actionBarTitle;
    protected Button actionBarRightButton;
    protected Button actionBarLeftButton;

    //Блок общесизвестных методов жизненного цикла

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resume and pause keep the application's static visibility flag in step with the activity
        // currently in the foreground.
        GartevelApplication.activityResumed();
    }

    @Override
    public void onPause() {
        super.onPause();
        GartevelApplication.activityPaused();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets Calligraphy apply the default font set in
        // GartevelApplication to every view this activity inflates.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    public Tracker getDefaultTracker()
    {
        // The cast only works while GartevelApplication is the application class; otherwise it
        // throws ClassCastException.
        return ((GartevelApplication) getApplication()).getDefaultTracker();
    }
}
