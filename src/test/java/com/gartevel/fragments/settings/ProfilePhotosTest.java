/*
 * Robolectric tests of the profile photo slots in settings. A photo pick is simulated with pick,
 * which sends the album and then the image message through the activity with a shared arguments
 * bundle, just as the album and photo grids would. The tests check the upload on the stub image
 * host, the saved pProf list on the server and in the current user, removal with the minus button,
 * that the main photo cannot be removed, and that a failed upload leaves the photos unchanged and
 * keeps the pick pending.
 */
package com.gartevel.fragments.settings;

import android.os.Bundle;
import android.widget.ImageView;

import com.gartevel.AppTestCase;
import com.gartevel.R;
import com.gartevel.activities.MainActivity;
import com.gartevel.config.Config;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.UUID;

import stubserver.ImageHost;

import static com.gartevel.fragments.settings.SettingsTest.idle;
import static com.gartevel.fragments.settings.SettingsTest.openSettings;
import static com.gartevel.fragments.settings.SettingsTest.settingsFragment;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class ProfilePhotosTest extends AppTestCase {

    @Test
    public void pickedPhotoIsUploadedAndSavedThenTheMinusButtonRemovesIt() throws Exception {
        MainActivity main = signIn("fb-test-" + UUID.randomUUID()).get();
        String id = Config.CURRENT_USER.getId();
        openSettings(main);

        // Tapping the empty second slot opens the albums. The wait on a toast marks that this step
        // has run, and idle lets the fragment change finish.
        main.findViewById(R.id.profileImageOver2).performClick();
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        idle();
        assertTrue(settingsFragment(main) instanceof UserProfileCombinedFragment);

        Bundle arguments = settingsFragment(main).getArguments();
        // tag_index records which slot, counted from 1, the pick is for.
        assertEquals(2, arguments.getInt("tag_index"));
        // Another user's first photo on the stub server serves as the image picked from the album.
        pick(main, arguments, 2, server.getStore().getUser("u-bella").path("pProf").path(0).asText());
        waitUntil(() -> server.getStore().getUser(id).path("pProf").size() == 2);
        String delivered = server.getStore().getUser(id).path("pProf").path(1).asText();
        String prefix = server.getUrl() + "/YOUR_CLOUD_NAME/image/upload/";
        assertTrue(delivered, delivered.startsWith(prefix));
        // The part of the URL after the upload prefix is the key under which the image host keeps
        // the upload. The upload uses the "profilepic" preset and a width of 400.
        ImageHost.Image uploaded = server.getImageHost().get(delivered.substring(prefix.length()));
        assertEquals("profilepic", uploaded.preset);
        assertEquals(400, uploaded.width);
        assertEquals(delivered, Config.CURRENT_USER.getpProf().get(1));

        // The minus button clears the slot on screen at once, while on the server the slot is kept
        // as an empty string rather than removed.
        main.findViewById(R.id.addRemoveButton2).performClick();
        assertNull(((ImageView) main.findViewById(R.id.profileImage2)).getDrawable());
        waitUntil(() -> server.getStore().getUser(id).path("pProf").path(1).asText().isEmpty());
    }

    @Test
    public void mainPhotoStaysAnEmptySlotOpensTheAlbumsAndAFailedUploadKeepsThePhotos() throws Exception {
        MainActivity main = signIn("fb-test-" + UUID.randomUUID()).get();
        String id = Config.CURRENT_USER.getId();
        String mainPhoto = Config.CURRENT_USER.getpProf().get(0);
        openSettings(main);

        // The minus button on the first slot changes nothing: the photo stays, the list still
        // holds only the main photo, and no toast appears.
        main.findViewById(R.id.addRemoveButton1).performClick();
        idle();
        assertNotNull(((ImageView) main.findViewById(R.id.profileImage1)).getDrawable());
        assertEquals(Collections.singletonList(mainPhoto), Config.CURRENT_USER.getpProf());
        assertNull(ShadowToast.getTextOfLatestToast());

        // On an empty third slot, the same add/remove button opens the albums instead.
        main.findViewById(R.id.addRemoveButton3).performClick();
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        idle();
        Bundle arguments = settingsFragment(main).getArguments();
        assertEquals(3, arguments.getInt("tag_index"));

        // emptied here, so the profile update sent after the failed upload shows
        server.getStore().getUser(id).putArray("pProf");
        // A path under the upload prefix that the image host does not hold, so the upload fails.
        String failing = server.getUrl() + "/YOUR_CLOUD_NAME/image/upload/no-such-image";
        pick(main, arguments, 3, failing);
        // The profile update still reaches the server, and it holds just the main photo.
        waitUntil(() -> server.getStore().getUser(id).path("pProf").size() == 1);
        assertEquals(mainPhoto, server.getStore().getUser(id).path("pProf").path(0).asText());
        assertEquals(Collections.singletonList(mainPhoto), Config.CURRENT_USER.getpProf());
        // Lets late callbacks from the failed upload run before the pending pick is checked.
        Thread.sleep(300);
        idle();
        // the pick stays pending, to be uploaded again on the next resume
        assertEquals(failing, arguments.getString("tag_image_path3"));
    }

    /** Leaves the arguments as the album and photo grids do when an album and then a photo are tapped. */
    private static void pick(MainActivity main, Bundle arguments, int slot, String url) throws Exception {
        // Clearing toasts first makes the wait below see the toast of this pick only.
        ShadowToast.reset();
        arguments.putString("tag_album_id", "album-1");
        main.onReceiveMessage(AlbumsFragment.TAG_PICK_ALBUM, arguments);
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        idle();
        assertTrue(settingsFragment(main) instanceof FbImagesFragment);
        arguments.putString("tag_image_path" + slot, url);
        main.onReceiveMessage(FbImagesFragment.TAG_PICK_IMAGE, arguments);
    }
}
