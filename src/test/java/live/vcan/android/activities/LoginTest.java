/*
 * Exercises the login screen reached through startApp. Blank fields are refused locally, a wrong
 * password shows the server's message with its status in parentheses, and a long press on the logo
 * shows the API base URL in a toast. Each language button finishes the login screen, saves the
 * language and restarts through SplashActivity, whose locale and district names then follow the
 * choice.
 */
package live.vcan.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import live.vcan.android.AppTest;
import live.vcan.android.Host;
import live.vcan.android.R;
import live.vcan.android.utils.DatabaseHelper;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends AppTest {

    @Test
    public void blankPhoneOrPasswordIsRefused() {
        Activity login = startApp();
        login.findViewById(R.id.textViewLogin).performClick();
        assertEquals("Mobile number cannot be blank", alert());
        type(login, R.id.editTextPhoneNumber, CANVASSER);
        login.findViewById(R.id.textViewLogin).performClick();
        assertEquals("Password cannot be blank", alert());
        // Lets a second pass so that any request sent anyway would have had time to start a screen
        // or store a token.
        Host.settle(1);
        assertNull(Host.nextStarted());
        assertEquals("", app.getSettings().getAccessToken());
    }

    @Test
    public void wrongPasswordShowsTheServersMessageAndStatus() {
        Activity login = startApp();
        type(login, R.id.editTextPhoneNumber, CANVASSER);
        type(login, R.id.editTextPassword, "wrong");
        login.findViewById(R.id.textViewLogin).performClick();
        // The server's answer arrives on a background call, so the test waits for the alert before
        // reading it.
        assertTrue(Host.waitFor(() -> alert() != null, 5));
        assertEquals("Invalid contact number or password (401)", alert());
        assertEquals("", app.getSettings().getAccessToken());
        assertFalse(login.isFinishing());
    }

    @Test
    public void longPressOnTheLogoShowsTheApiBaseUrl() {
        Activity login = startApp();
        login.findViewById(R.id.logo).performLongClick();
        assertEquals(server.baseUrl(), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void languageIsSavedAndTheAppRestartsInIt() {
        // The buttons and the rows of expected match by index; each row holds the language code,
        // the first district's name as read from the database, and the login button's text.
        int[] buttons = {R.id.tvSinhala, R.id.tvTamil, R.id.tvEnglish};
        String[][] expected = {{"si", "1 - කොළඹ", "පිවිසෙන්න"}, {"ta", "1 - கொழும்பு", "உள்நுழைக"}, {"en", "1 - Colombo", "Log in"}};
        Activity login = startApp();
        for (int i = 0; i < buttons.length; i++) {
            login.findViewById(buttons[i]).performClick();
            assertTrue(login.isFinishing());
            // Follows the splash with a 1-second wait, then the login screen it starts with up to
            // 5 seconds.
            Activity splash = Host.follow(1);
            assertTrue(splash instanceof SplashActivity);
            assertEquals(expected[i][0], app.getSettings().getLanguage());
            assertEquals(expected[i][0], splash.getResources().getConfiguration().getLocales().get(0).getLanguage());
            assertEquals(expected[i][1], DatabaseHelper.getInstance(app).getElectorateDistrictById(1).toString());
            login = Host.follow(5);
            assertTrue(login instanceof LoginActivity);
            assertEquals(expected[i][2], text(login, R.id.textViewLogin));
        }
    }
}
