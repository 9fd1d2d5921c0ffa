/*
 * Tests the profile home screen after login for each role. menu reads which of the five menu
 * entries are visible, so a role's menu is compared as one boolean array, and opened turns the
 * next started intent into its short class name or null. Network loss is simulated by clearing the
 * active network in the shadow ConnectivityManager. The camera tests go through openCamera, which
 * answers the permission request as granted and returns the camera intent. The test answers that
 * intent, and the upload that follows runs in the background and is awaited through the profile's
 * validity flag.
 */
package live.vcan.android.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.View;

import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import live.vcan.android.AppTest;
import live.vcan.android.Host;
import live.vcan.android.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

public class ProfileTest extends AppTest {

    private static final String NO_INTERNET = "No internet connection";
    /**
     * menu returns its flags in this order, so the expected arrays read My Team, Start Canvassing,
     * Pending data, Canvassing progress, Activity feed.
     */
    private static final int[] MENU = {R.id.tvMyTeam, R.id.tvStartCanvassing, R.id.tvPendingData, R.id.tvCanvassingProgress, R.id.tvActivityFeed};

    /** Which of My Team, Start Canvassing, Pending data, Canvassing progress, Activity feed show. */
    private static boolean[] menu(Activity profile) {
        boolean[] shown = new boolean[MENU.length];
        for (int i = 0; i < MENU.length; i++) {
            shown[i] = profile.findViewById(MENU[i]).getVisibility() == View.VISIBLE;
        }
        return shown;
    }

    private static String opened() {
        Intent next = Host.nextStarted();
        // Null means the tap started no activity.
        return next == null ? null : next.getComponent().getShortClassName();
    }

    @Test
    public void canvasserHomeShowsDetailsClockAndMenu() {
        Activity profile = login(CANVASSER, CANVASSER_PASSWORD);
        assertEquals("Nimal\nPerera", text(profile, R.id.tvName));
        assertEquals(CANVASSER, text(profile, R.id.tvPhone));
        assertEquals("851234567V", text(profile, R.id.tvGovId));
        assertEquals(new SimpleDateFormat("yyyy MMM dd", Locale.getDefault()).format(new Date()), text(profile, R.id.tvDate));
        String time = text(profile, R.id.tvTime);
        // The time reads as two-digit hours, minutes and seconds, each colon padded by two spaces,
        // then AM or PM.
        assertTrue(time.matches("\\d\\d  :  \\d\\d  :  \\d\\d  (AM|PM)"));
        // Waits up to 3 seconds for the shown time to change, which shows the clock is updated
        // while the screen runs.
        assertTrue("the clock does not tick", Host.waitFor(() -> !time.equals(text(profile, R.id.tvTime)), 3));
        assertArrayEquals(new boolean[]{true, true, true, false, false}, menu(profile));
    }

    @Test
    public void partyMemberAndVolunteerMenus() {
        // Only Canvassing progress shows for the first account and only Activity feed for the
        // second; the token is cleared between them so the second login starts with no session.
        assertArrayEquals(new boolean[]{false, false, false, true, false}, menu(login("0712345678", "party123")));
        app.getSettings().setAccessToken("");
        assertArrayEquals(new boolean[]{false, false, false, false, true}, menu(login("0751234567", "volunteer123")));
    }

    @Test
    public void invalidPictureBlocksMyTeamButNotPendingData() {
        // This account's picture is not valid, so My Team is refused with an alert while Pending
        // data still opens.
        Activity profile = login("0772345678", "canvass456");
        profile.findViewById(R.id.tvMyTeam).performClick();
        assertEquals(profile.getString(R.string.invalid_profile_pic_message), alert());
        assertNull(opened());
        profile.findViewById(R.id.tvPendingData).performClick();
        assertEquals(".activities.ViewDataActivity", opened());
    }

    @Test
    public void withoutNetworkOnlineEntriesAreRefused() {
        Activity profile = login(CANVASSER, CANVASSER_PASSWORD);
        // With no active network, My Team and the picture are refused with the no-internet alert,
        // and no permission is asked; start canvassing still opens.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        profile.findViewById(R.id.tvMyTeam).performClick();
        assertEquals(NO_INTERNET, alert());
        assertNull(opened());
        pressAlert();
        profile.findViewById(R.id.ivProfilePic).performClick();
        assertEquals(NO_INTERNET, alert());
        assertNull(shadowOf(profile).getLastRequestedPermission());
        profile.findViewById(R.id.tvStartCanvassing).performClick();
        assertEquals(".activities.StartCanvassActivity", opened());
    }

    /** Taps the picture, grants the camera as the person would, and returns the camera intent. */
    private Intent openCamera(Activity profile) {
        profile.findViewById(R.id.ivProfilePic).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(profile).getLastRequestedPermission();
        // Camera and storage are asked for together, in this order, so the answer below holds two
        // grants.
        assertArrayEquals(new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
        shadowOf(app).grantPermissions(request.requestedPermissions);
        profile.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        // After the grant the screen starts the camera, so its intent is the next started
        // activity.
        return Host.nextStarted();
    }

    @Test
    public void newPhotoIsUploadedAndMakesThePictureValid() throws Exception {
        Activity profile = login("0772345678", "canvass456");
        Intent camera = openCamera(profile);
        answerCamera(profile, camera);
        assertTrue(Host.waitFor(() -> app.getMe().isProfile_pic_valid(), 10));

        JSONObject stored = new JSONObject(app.getSettings().getProfileData());
        // The stored profile now points at the server's media path and is marked valid.
        assertTrue(stored.getString("profile_pic").startsWith(server.baseUrl() + "/media/"));
        assertTrue(stored.getBoolean("is_profile_pic_valid"));
        try (InputStream in = new URL(stored.getString("profile_pic")).openStream()) {
            assertEquals(400, BitmapFactory.decodeStream(in).getWidth()); // compressed from 1600 px
        }
        profile.findViewById(R.id.tvMyTeam).performClick();
        // With the picture valid, My Team opens without an alert.
        assertNull(alert());
        assertEquals(".activities.ViewTeamActivity", opened());
    }

    @Test
    public void aScreenRecreatedWhileTheCameraIsOpenUploadsOnlyTheNewPhoto() throws Exception {
        Activity profile = login("0772345678", "canvass456");
        Intent camera = openCamera(profile);
        Bundle state = new Bundle();
        ((ProfileActivity) profile).onSaveInstanceState(state);
        Activity recreated = Robolectric.buildActivity(ProfileActivity.class, profile.getIntent()).setup(state).get();
        // After a second the recreated screen has shown no alert and the picture is still not
        // valid, so it uploaded nothing of its own.
        Host.settle(1);
        assertNull(alert());
        assertFalse("the recreated screen uploaded a photo of its own", app.getMe().isProfile_pic_valid());

        // The camera answer goes to the recreated screen, which must still upload the new photo.
        answerCamera(recreated, camera);
        assertTrue(Host.waitFor(() -> app.getMe().isProfile_pic_valid(), 10));
        assertNull(alert());
    }
}
