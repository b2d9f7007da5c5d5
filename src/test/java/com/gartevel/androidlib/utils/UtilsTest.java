/*
 * Tests three helpers. handleRetrofitErrorQuietly turns network and HTTP errors into a dialog and
 * returns text. BlurTransform converts any bitmap config to ARGB_8888 and recycles the source. The
 * default fragment transaction can replace and pop back. The HTTP errors are built locally around
 * a loopback URL with a JSON body, so no request is made.
 */
package com.gartevel.androidlib.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.gartevel.AppTestCase;
import com.gartevel.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import retrofit.RetrofitError;
import retrofit.client.Header;
import retrofit.client.Response;
import retrofit.mime.TypedByteArray;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class UtilsTest extends AppTestCase {

    /**
     * The URL only labels the locally built errors; nothing connects to it.
     */
    private static final String URL = "http://127.0.0.1/me/updates";

    @Test
    public void aRetrofitErrorShowsTheServersMessageOrWhatItAnswered() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        String wentWrong = activity.getString(R.string.something_went_wrong);

        // A network error returns a message about the internet connection and shows the same text
        // in a dialog.
        String offline = Utils.handleRetrofitErrorQuietly(activity, RetrofitError.networkError(URL, new IOException("refused")));
        assertTrue(offline.contains("internet connection"));
        assertEquals(offline, lastDialogMessage());

        // A 401 shows a fixed Not Authorized message, not the message from the body.
        Utils.handleRetrofitErrorQuietly(activity, httpError(401, "{\"message\":\"Not authorized\"}"));
        assertEquals("Not Authorized", lastDialogMessage());

        String body = "{\"message\":\"This account has been blocked\"}";
        // For a 403, the method returns the raw body while the dialog shows the message field
        // parsed from it.
        assertEquals(body, Utils.handleRetrofitErrorQuietly(activity, httpError(403, body)));
        assertEquals("This account has been blocked", lastDialogMessage());

        // A JSON body without a message field falls back to the generic something-went-wrong text.
        Utils.handleRetrofitErrorQuietly(activity, httpError(500, "{\"error\":\"boom\"}"));
        assertEquals(wentWrong, lastDialogMessage());

        // A body that is not JSON is shown as it is.
        Utils.handleRetrofitErrorQuietly(activity, httpError(502, "<html>Bad gateway</html>"));
        assertEquals("<html>Bad gateway</html>", lastDialogMessage());

        // A response with no body returns the generic text but shows no new dialog, so the count
        // of shown dialogs must stay the same.
        int shown = ShadowDialog.getShownDialogs().size();
        assertEquals(wentWrong, Utils.handleRetrofitErrorQuietly(activity, RetrofitError.httpError(URL,
                new Response(URL, 500, "Server Error", Collections.<Header>emptyList(), null), null, null)));
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void aBlurTakesABitmapOfAnyConfigAndGivesAnArgbOne() {
        BlurTransform blur = new BlurTransform(Robolectric.buildActivity(Activity.class).setup().get());
        // Both a 32-bit and a 16-bit config come back as ARGB_8888. A uniform red image blurs to
        // the same red, which makes the centre pixel a fixed value to check. The source is
        // recycled, so callers can't use it again.
        for (Bitmap.Config config : new Bitmap.Config[] {Bitmap.Config.ARGB_8888, Bitmap.Config.RGB_565}) {
            Bitmap source = Bitmap.createBitmap(8, 8, config);
            source.eraseColor(Color.RED);
            Bitmap blurred = blur.transform(source);
            assertEquals(Bitmap.Config.ARGB_8888, blurred.getConfig());
            assertEquals(Color.RED, blurred.getPixel(4, 4));
            assertTrue(source.isRecycled());
        }
    }

    @Test
    public void theDefaultTransactionShowsAFragmentAndPopsBackToTheLastOne() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        FragmentManager fragments = activity.getSupportFragmentManager();
        Page first = new Page();
        Utils.getDefaultTransaction(fragments).add(android.R.id.content, first).commit();
        // Pending transactions are run at once so the fragment views exist before they are
        // checked.
        fragments.executePendingTransactions();
        Page second = new Page();
        Utils.getDefaultTransaction(fragments).replace(android.R.id.content, second).addToBackStack(null).commit();
        fragments.executePendingTransactions();
        assertNotNull(second.getView().getParent());

        // popBackStackImmediate undoes the replace, so the first page is back in the container
        // with its view attached again.
        fragments.popBackStackImmediate();
        assertSame(first, fragments.findFragmentById(android.R.id.content));
        assertNotNull(first.getView().getParent());
    }

    /**
     * A minimal public static fragment that shows a TextView, so the fragment manager can create
     * it and getView is never null after commit.
     */
    public static class Page extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return new TextView(getActivity());
        }
    }

    /**
     * Builds an HTTP error with the given status, an empty reason, no headers and the body as a
     * UTF-8 JSON-typed byte array.
     */
    private static RetrofitError httpError(int status, String body) {
        return RetrofitError.httpError(URL, new Response(URL, status, "", Collections.<Header>emptyList(),
                new TypedByteArray("application/json", body.getBytes(StandardCharsets.UTF_8))), null, null);
    }

    /**
     * Reads the message of the most recent alert dialog; it throws if no alert has been shown.
     */
    private static String lastDialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return shadowOf(dialog).getMessage().toString();
    }
}
