/*
 * Robolectric test of inviting someone by phone number from the empty nearby view. A malformed
 * number is refused with a field error and nothing stored, and a well-formed one is stored as an
 * invite with a confirmation toast.
 */
package com.gartevel.fragments.settings;

import android.support.v4.app.Fragment;
import android.widget.EditText;
import android.widget.TextView;

import com.gartevel.AppTestCase;
import com.gartevel.R;
import com.gartevel.activities.MainActivity;
import com.gartevel.config.Config;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.UUID;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SendSMSFragmentTest extends AppTestCase {

    @Test
    public void aPhoneNumberFromTheEmptyNearbyViewIsSentAsAnInviteAndAMalformedOneIsRefused() throws Exception {
        MainActivity main = signIn("fb-test-" + UUID.randomUUID()).get();
        String me = Config.CURRENT_USER.getId();
        TextView label = (TextView) main.findViewById(R.id.loadingLabel);
        // The send-SMS button is used from the view shown when no nearby users are left, so the
        // test waits for that label.
        waitUntil(() -> label.getText().toString().equals(main.getString(R.string.no_more_nearby)));

        main.findViewById(R.id.sendSmsButton).performClick();
        shadowOf(getMainLooper()).idle();
        Fragment shown = main.getSupportFragmentManager().findFragmentById(R.id.mainViewContainer);
        assertTrue(shown instanceof SendSMSFragment);
        EditText phone = (EditText) shown.getView().findViewById(R.id.phoneEditText);

        // "030 1234" is refused: the field shows an error and no invite from this user reaches the
        // server.
        phone.setText("030 1234");
        shown.getView().findViewById(R.id.sendButton).performClick();
        // Advances the looper one second, giving a wrongly sent request time to show up before the
        // check on stored invites.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNotNull(phone.getError());
        assertTrue(server.getStore().getInvites().stream().noneMatch(i -> i.path("from").asText().equals(me)));

        phone.setText("555-123-4567");
        shown.getView().findViewById(R.id.sendButton).performClick();
        waitUntil(() -> ShadowToast.getLatestToast() != null);
        // Once accepted, the toast confirms, the error is cleared and the field is emptied for the
        // next number.
        assertEquals(main.getString(R.string.invite_sent), ShadowToast.getTextOfLatestToast());
        assertNull(phone.getError());
        assertEquals("", phone.getText().toString());
        assertTrue(server.getStore().getInvites().stream().anyMatch(
                i -> i.path("from").asText().equals(me) && i.path("phone").asText().equals("555-123-4567")));
    }
}
