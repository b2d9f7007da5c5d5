/*
 * Checks the first launch of the welcome screen from the launcher intent. The splash shows with an
 * animated logo, and after a second of looper time it gives way to the login view with a
 * three-page pager. Clicking the label flips the switcher to its second child, and back flips it
 * back instead of leaving.
 */
package com.gartevel.activities;

import android.content.Intent;
import android.view.View;
import android.widget.ViewSwitcher;

import com.gartevel.AppTestCase;
import com.gartevel.R;
import com.gartevel.androidlib.view.WrapContentViewPager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;
import static android.os.Looper.getMainLooper;

public class WelcomeActivityTest extends AppTestCase {

    @Test
    public void launcherShowsSplashThenLoginViewWhoseLabelFlipsTheSwitcher() {
        // The launcher intent starts the activity the same way the home screen would.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.gartevel");
        WelcomeActivity activity = Robolectric.buildActivity(WelcomeActivity.class, launch).setup().get();

        View splash = activity.findViewById(R.id.splashScreen);
        ViewSwitcher switcher = (ViewSwitcher) activity.findViewById(R.id.viewSwitcher);
        assertEquals(View.VISIBLE, splash.getVisibility());
        assertEquals(View.GONE, switcher.getVisibility());
        assertNotNull(activity.findViewById(R.id.logo).getAnimation());

        // Running one second of looper time is enough for the splash's delayed switch to the login
        // view.
        shadowOf(getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        assertEquals(View.GONE, splash.getVisibility());
        assertEquals(View.VISIBLE, switcher.getVisibility());
        assertEquals(3, ((WrapContentViewPager) activity.findViewById(R.id.pager)).getAdapter().getCount());

        activity.findViewById(R.id.neverPostLabel).performClick();
        assertEquals(1, switcher.getDisplayedChild());
        // When the switcher shows its second child, back returns to the first instead of closing
        // the screen.
        activity.onBackPressed();
        assertEquals(0, switcher.getDisplayedChild());
    }
}
