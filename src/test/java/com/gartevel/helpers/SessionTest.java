/*
 * Walks a phone sign-up and session against the test server's store, then checks which signed-call
 * failures send the user back to sign-in. The first test asks for an SMS code and creates the user
 * with the code the store recorded. It logs that user in from a WelcomeActivity, checks every
 * place the session is kept and the switch to MainActivity, has the server clean a match, and logs
 * out. The second test expects a 404 to start nothing and a 401 to start WelcomeActivity. The
 * private call helper makes each callback-style Retrofit request hand back either its Response or
 * its RetrofitError.
 */
package com.gartevel.helpers;

import android.content.Intent;

import com.gartevel.AppTestCase;
import com.gartevel.activities.MainActivity;
import com.gartevel.activities.WelcomeActivity;
import com.gartevel.androidlib.models.response.UserResponse;
import com.gartevel.clients.AuthClientImpl;
import com.gartevel.clients.CleanupClientImpl;
import com.gartevel.clients.ProfileClientImpl;
import com.gartevel.clients.RetrofitClient;
import com.gartevel.clients.UsersClientImpl;
import com.gartevel.config.Config;
import com.gartevel.proxy.SettingsProxy;
import com.google.gson.Gson;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedByteArray;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class SessionTest extends AppTestCase {

    @Test
    public void signUpBySmsCodeThenLogInCleanTheMatchesAndLogOut() throws Exception {
        // The remainder has at most eight digits, so a run at nanoTime 123456789 gives
        // "+491523456789". A remainder with leading zeros gives a shorter number.
        String phone = "+4915" + System.nanoTime() % 100000000;
        // The cast holds only when success fired. A failure returns a RetrofitError, and the cast
        // then throws and fails the test.
        assertEquals(200, ((Response) call(cb -> AuthClientImpl.getClient().getAuthCode(phone, cb))).getStatus());
        // The code is read from the server's store, so the request carries exactly the code the
        // server issued for this phone.
        Response created = (Response) call(cb -> AuthClientImpl.getClient().createUser(phone,
                server.getStore().getLastSmsCode(), "device-1", "Phone", cb));
        // The body is parsed as raw UTF-8 bytes with Gson. The cast assumes the client gives a
        // TypedByteArray body.
        UserResponse answer = new Gson().fromJson(new String(((TypedByteArray) created.getBody()).getBytes(),
                StandardCharsets.UTF_8), UserResponse.class);
        String id = answer.getUser().getId();
        assertEquals(phone, server.getStore().getAccount(id).mobileNumber);
        assertEquals("device-1", server.getStore().getAccount(id).deviceId);

        ActivityController<WelcomeActivity> controller = Robolectric.buildActivity(WelcomeActivity.class).setup();
        WelcomeActivity welcome = controller.get();
        // One login call is expected to set the current user, the Retrofit token, the saved user
        // and the MainActivity start, and the four asserts below check each of them.
        UserManager.login(answer.getUser(), answer.getAuthToken(), welcome);
        assertEquals(id, Config.CURRENT_USER.getId());
        assertEquals(answer.getAuthToken(), RetrofitClient.getAuthToken());
        assertEquals(id, SettingsProxy.get().getSavedUser(welcome).getId());
        // getNextStartedActivity takes the intent off the shadow's queue, so the check after
        // logOut sees only the intent that logOut started.
        assertEquals(MainActivity.class.getName(), shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());

        // Likes in both directions create the match, and cleanMatches must delete it, which
        // getMatch returning null confirms.
        server.getStore().like("u-clara", id);
        server.getStore().like(id, "u-clara");
        assertEquals(200, ((Response) call(cb -> CleanupClientImpl.getClient().cleanMatches(cb))).getStatus());
        assertNull(server.getStore().getMatch(id, "u-clara"));

        UserManager.logOut(welcome);
        assertEquals(WelcomeActivity.class.getName(), shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
        controller.pause().stop().destroy();
    }

    @Test
    public void onlyA401FromASignedCallSendsTheUserBackToSignIn() throws Exception {
        // A session made directly in the store makes the token valid, so the failure below comes
        // from the unknown user (404) and not from authorisation.
        RetrofitClient.setAuthToken(server.getStore().newSession("u-alex"));
        RetrofitError missing = (RetrofitError) call(cb -> UsersClientImpl.getClient().like("u-nobody", cb));
        assertEquals(404, missing.getResponse().getStatus());
        // The check is on the application's shadow, where the 401 case below finds its sign-in
        // intent.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // This token was never issued by the store, so the next signed call gets a 401.
        RetrofitClient.setAuthToken("not-a-session");
        RetrofitError refused = (RetrofitError) call(cb -> ProfileClientImpl.getClient().getUpdates(0, 0, cb));
        assertEquals(401, refused.getResponse().getStatus());
        Intent signIn = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(signIn);
        assertEquals(WelcomeActivity.class.getName(), signIn.getComponent().getClassName());
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    private static Object call(Consumer<Callback> request) throws Exception {
        AtomicReference<Object> outcome = new AtomicReference<>();
        request.accept(new Callback<Object>() {
            @Override
            public void success(Object body, Response response) {
                // Only the Response is kept and the parsed body is dropped, so tests read the body
                // from the raw bytes.
                outcome.set(response);
            }

            @Override
            public void failure(RetrofitError error) {
                outcome.set(error);
            }
        });
        waitUntil(() -> outcome.get() != null);
        return outcome.get();
    }
}
