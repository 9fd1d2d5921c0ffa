/*
 * Drives the app's start-up path through the splash screen against a local API server. Without a
 * token the app lands on login, and after login or with a stored token it lands on the profile. A
 * higher required version sends the user to the store, a server that fails after the version check
 * falls back to the stored profile, and an unknown token is cleared. The tests share the base's
 * app, settings and server, and one test swaps server for a new one started from an edited seed.
 */
package live.vcan.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import campaign.api.ApiServer;

import java.nio.file.Files;
import java.nio.file.Path;

import live.vcan.android.AppTest;
import live.vcan.android.Host;
import live.vcan.android.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class StartTest extends AppTest {

    @Test
    public void withoutTokenTheSplashOpensLogin() {
        Activity screen = startApp();
        assertTrue(screen instanceof LoginActivity);
        // The splash stores the API base URL it resolved, so settings must hold the test server's
        // URL.
        assertEquals(server.baseUrl(), app.getSettings().getApiBaseUrl());
    }

    @Test
    public void loginOpensTheProfile() {
        Activity screen = login(CANVASSER, CANVASSER_PASSWORD);
        assertTrue(screen instanceof ProfileActivity);
        // First and last name are drawn on separate lines, joined by a newline.
        assertEquals("Nimal\nPerera", text(screen, R.id.tvName));
        // the user is tagged with their contact number and electorate regions
        assertTrue(ShadowLog.getLogsForTag("OneSignal").stream().anyMatch(l -> l.msg.contains("sendTags")
                && l.msg.contains("\"contact_no\":\"0771234567\"") && l.msg.contains("\"electorate_id\":\"2\"")
                && l.msg.contains("\"electorate_polling_booth_id\":\"12\"")));
    }

    @Test
    public void withTokenTheSplashFetchesTheProfile() {
        login(CANVASSER, CANVASSER_PASSWORD);
        // Emptying the stored profile while keeping the token makes the splash fetch the profile
        // from the server instead of reading it locally.
        app.getSettings().setProfileData("");
        Activity screen = startApp();
        assertTrue(screen instanceof ProfileActivity);
        assertEquals("Nimal\nPerera", text(screen, R.id.tvName));
    }

    @Test
    public void updateRequiredOpensTheStore() throws Exception {
        Path seed = Files.createTempFile("seed", ".json");
        // The seed's "2.3.0" becomes "2.4.0", which this test expects to make the server's version
        // answer demand an update.
        Files.writeString(seed, Files.readString(Path.of("stubs/campaign/api/seed.json")).replace("\"2.3.0\"", "\"2.4.0\""));
        server.stop();
        // Port 0 lets the system pick a free port; assigning the field makes later helpers talk to
        // the new server.
        server = ApiServer.start(0, seed.toFile());
        Files.delete(seed);
        // The old server is stopped, so the app's remote config must be pointed at the new URL.
        System.setProperty("remoteconfig.prod_api_android", server.baseUrl());
        // Any non-empty token makes the splash take the logged-in path, where the update alert is
        // expected first.
        app.getSettings().setAccessToken("any");
        Activity splash = Host.launch(SplashActivity.class, new Intent());
        assertTrue(Host.waitFor(() -> alert() != null, 5));
        assertEquals(app.getString(R.string.update_msg), alert());
        // Accepting the alert must open the store page with ACTION_VIEW and finish the splash,
        // with no other screen started after it.
        pressAlert();
        Intent store = Host.nextStarted();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=live.vcan.android", store.getDataString());
        assertTrue(splash.isFinishing());
        assertNull(Host.nextStarted());
    }

    @Test
    public void serverDownAfterVersionCheckOpensTheCachedProfile() throws InterruptedException {
        // logged in (token and profile stored) without opening the profile, whose clock posts
        // to the main looper
        Activity login = startApp();
        type(login, R.id.editTextPhoneNumber, CANVASSER);
        type(login, R.id.editTextPassword, CANVASSER_PASSWORD);
        login.findViewById(R.id.textViewLogin).performClick();
        // The profile's intent is taken from the queue but never launched, so its clock never
        // posts to the looper.
        assertTrue(Host.waitFor(() -> Host.nextStarted() != null, 5));
        // The splash starts again with the token and profile stored by that login.
        Host.launch(SplashActivity.class, new Intent());
        // the server goes down once the version check's answer waits on the main looper
        for (int i = 0; i < 500 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
            // Polls up to 500 times 10 ms, about 5 s, and stops as soon as a task is waiting on
            // the main looper.
            Thread.sleep(10);
        }
        // Stopping the server here makes every request after the version check fail.
        server.stop();
        Activity screen = Host.follow(5);
        assertTrue(screen instanceof ProfileActivity);
        assertEquals("Nimal\nPerera", text(screen, R.id.tvName));
    }

    @Test
    public void unknownTokenLeadsToLoginAndIsCleared() {
        app.getSettings().setAccessToken("unknown");
        assertTrue(startApp() instanceof LoginActivity);
        // A token the server rejects is reset to the empty string.
        assertEquals("", app.getSettings().getAccessToken());
    }
}
