/*
 * Checks logout from the profile. Answering No keeps the token and the stored surveys. Confirming
 * clears both, keeps the district table, ends the old token on the server and restarts through
 * SplashActivity into LoginActivity.
 */
package live.vcan.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.net.HttpURLConnection;
import java.net.URL;

import live.vcan.android.AppTest;
import live.vcan.android.Host;
import live.vcan.android.R;
import live.vcan.android.utils.DatabaseHelper;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class LogoutTest extends AppTest {

    @Test
    public void confirmedLogoutEndsTheSessionAndClearsTheSurveys() throws Exception {
        Activity profile = login(CANVASSER, CANVASSER_PASSWORD);
        String token = app.getSettings().getAccessToken();
        DatabaseHelper db = DatabaseHelper.getInstance(app);
        addSurveys(1, 1);

        profile.findViewById(R.id.tvLogout).performClick();
        assertEquals("Do you want to log out?", alert());
        // The No button is tapped on the latest dialog itself.
        ShadowDialog.getLatestDialog().findViewById(R.id.tvNo).performClick();
        Host.settle(1);
        assertNull(alert());
        assertNull(Host.nextStarted());
        assertEquals(token, app.getSettings().getAccessToken());
        assertEquals(1, db.getSurveys().size());

        profile.findViewById(R.id.tvLogout).performClick();
        pressAlert();
        assertTrue(Host.follow(5) instanceof SplashActivity);
        assertTrue(profile.isFinishing());
        assertEquals("", app.getSettings().getAccessToken());
        assertEquals(0, db.getSurveys().size());
        // The district table is still readable after the surveys are cleared.
        assertEquals("1 - Colombo", db.getElectorateDistrictById(1).toString());
        // Calls the server with the old token; the 401 shows the session ended on the server too,
        // not only in the local settings.
        HttpURLConnection me = (HttpURLConnection) new URL(server.baseUrl() + "/api/v2/users/me").openConnection();
        me.setRequestProperty("Authorization", "Bearer " + token);
        assertEquals(401, me.getResponseCode());
        assertTrue(Host.follow(5) instanceof LoginActivity);
    }
}
