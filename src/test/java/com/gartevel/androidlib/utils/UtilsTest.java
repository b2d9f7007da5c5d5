package com.gartevel.androidlib.utils;

import android.app.Activity;
import android.app.AlertDialog;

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
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class UtilsTest extends AppTestCase {

    private static final String URL = "http://127.0.0.1/me/updates";

    @Test
    public void aRetrofitErrorShowsTheServersMessageOrWhatItAnswered() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        String wentWrong = activity.getString(R.string.something_went_wrong);

        String offline = Utils.handleRetrofitErrorQuietly(activity, RetrofitError.networkError(URL, new IOException("refused")));
        assertTrue(offline.contains("internet connection"));
        assertEquals(offline, lastDialogMessage());

        Utils.handleRetrofitErrorQuietly(activity, httpError(401, "{\"message\":\"Not authorized\"}"));
        assertEquals("Not Authorized", lastDialogMessage());

        String body = "{\"message\":\"This account has been blocked\"}";
        assertEquals(body, Utils.handleRetrofitErrorQuietly(activity, httpError(403, body)));
        assertEquals("This account has been blocked", lastDialogMessage());

        Utils.handleRetrofitErrorQuietly(activity, httpError(500, "{\"error\":\"boom\"}"));
        assertEquals(wentWrong, lastDialogMessage());

        Utils.handleRetrofitErrorQuietly(activity, httpError(502, "<html>Bad gateway</html>"));
        assertEquals("<html>Bad gateway</html>", lastDialogMessage());

        int shown = ShadowDialog.getShownDialogs().size();
        assertEquals(wentWrong, Utils.handleRetrofitErrorQuietly(activity, RetrofitError.httpError(URL,
                new Response(URL, 500, "Server Error", Collections.<Header>emptyList(), null), null, null)));
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }

    private static RetrofitError httpError(int status, String body) {
        return RetrofitError.httpError(URL, new Response(URL, status, "", Collections.<Header>emptyList(),
                new TypedByteArray("application/json", body.getBytes(StandardCharsets.UTF_8))), null, null);
    }

    private static String lastDialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return shadowOf(dialog).getMessage().toString();
    }
}
