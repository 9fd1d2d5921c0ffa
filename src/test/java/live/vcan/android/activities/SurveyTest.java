/*
 * Exercises the survey form for polling-booth entries. It checks what the form requires before
 * saving, that saving takes the latest location fix, the upload status that follows, and that a
 * saved entry reopens with its answers. Helpers open the form for a booth index, click answer
 * buttons and confirm while returning the alert text, feed simulated GPS fixes through the shadow
 * location manager, and read the stored row.
 */
package live.vcan.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import live.vcan.android.AppTest;
import live.vcan.android.Host;
import live.vcan.android.R;
import live.vcan.android.model.Survey;
import live.vcan.android.services.CanvassingService;
import live.vcan.android.utils.DatabaseHelper;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SurveyTest extends AppTest {

    private SurveyActivity open(int index) {
        // The pollingBoothIndex extra picks the entry; index 5 shows as the last part of
        // "SLPP/1/B/12/5".
        return Host.launch(SurveyActivity.class, new Intent(app, SurveyActivity.class).putExtra("pollingBoothIndex", index));
    }

    private static String confirm(Activity survey, int... answers) {
        for (int id : answers) {
            // Answers are clicked in the given order, and passing none confirms an empty form.
            survey.findViewById(id).performClick();
        }
        survey.findViewById(R.id.tvConfirmInformation).performClick();
        // Running the looper for 0.1 s lets the alert appear before its text is read.
        Host.settle(0.1);
        return alert();
    }

    private void fix(LocationManager lm, double lat, double lng, long seconds) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        // The fix time is given in seconds and stored in nanoseconds, so 100 becomes
        // 100_000_000_000; each later call gets a later fix.
        location.setElapsedRealtimeNanos(seconds * 1_000_000_000L);
        shadowOf(lm).simulateLocation(location);
        // The 0.2 s settle lets listeners receive the fix before the test reads the screen.
        Host.settle(0.2);
    }

    private Survey stored(int index) {
        // Looks up the row by the three area ids used throughout and the entry index; it is null
        // when nothing was saved.
        return DatabaseHelper.getInstance(app).getSurvey(1, 2, 12, index);
    }

    @Test
    public void answerRulesAndTheLocationFixAreRequired() {
        login(CANVASSER, CANVASSER_PASSWORD);
        SurveyActivity survey = open(5);
        assertEquals("SLPP/1/B/12/5", text(survey, R.id.tvSlppId));
        // Each call adds one more answer, so the next missing item is reported in turn: residence,
        // opinion, happiness, then the location fix.
        assertEquals("Please select residence", confirm(survey));
        assertEquals("Please select opinion", confirm(survey, R.id.btnTown));
        assertEquals("Please select happiness", confirm(survey, R.id.btnUnp));
        assertEquals("Location not available yet. Please wait for a location fix.", confirm(survey, R.id.btnHappy2));
        // Residence 4 needs no opinion or happiness, but still a fix.
        assertEquals("Location not available yet. Please wait for a location fix.", confirm(open(6), R.id.btnRip));
        // Confirms that were refused leave nothing in the database.
        assertNull(stored(5));
        assertNull(stored(6));
    }

    @Test
    public void surveyIsSavedWithTheLatestFixUploadedAndReopened() {
        login(CANVASSER, CANVASSER_PASSWORD);
        // The permission and an enabled GPS provider must be in place before the form opens, so
        // that location updates can be registered.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = app.getSystemService(LocationManager.class);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        SurveyActivity survey = open(4);
        // Robolectric records started services without running them, so the test creates the one
        // the form started from its intent.
        Robolectric.buildService(CanvassingService.class, shadowOf(app).getNextStartedService()).create();
        fix(lm, 6.9, 79.85, 100);
        // Latitude is shown with eight decimals.
        assertEquals("6.90000000", text(survey, R.id.tvLatitude));
        // A second, later fix; the saved row must carry 6.95 and 79.9, not the first fix.
        fix(lm, 6.95, 79.9, 160);

        assertEquals("Survey data saved", confirm(survey, R.id.btnHome, R.id.btnJvp, R.id.btnHappy4, R.id.btnDisabled));
        Survey saved = stored(4);
        // From these answers, btnJvp stores opinion 3 and btnDisabled stores special_needs 1.
        assertEquals(3, saved.getOpinion());
        assertEquals(1, saved.getSpecial_needs());
        assertEquals(6.95, saved.getLatitude(), 1e-9);
        assertEquals(79.9, saved.getLongitude(), 1e-9);
        // Status 2 follows once the upload is answered; a freshly queued row has status 1.
        assertTrue(Host.waitFor(() -> stored(4).getStatus() == 2, 5));
        // Dismissing the saved alert sets RESULT_OK and finishes the form.
        pressAlert();
        assertEquals(Activity.RESULT_OK, shadowOf(survey).getResultCode());
        assertTrue(survey.isFinishing());

        SurveyActivity again = open(4);
        // The reopened form restores exactly the stored choices, and unchosen buttons stay
        // unselected.
        assertTrue(again.findViewById(R.id.btnHome).isSelected());
        assertTrue(again.findViewById(R.id.btnJvp).isSelected());
        assertTrue(again.findViewById(R.id.btnHappy4).isSelected());
        assertTrue(again.findViewById(R.id.btnDisabled).isSelected());
        assertFalse(again.findViewById(R.id.btnNicNeed).isSelected());
        assertFalse(again.findViewById(R.id.btnSlpp).isSelected());

        // Saved again within the upload window: the row is replaced and queued again.
        assertEquals("Survey data saved", confirm(again, R.id.btnRip));
        Host.settle(1);
        // Saving again replaces the row, so there is still a single survey.
        assertEquals(1, DatabaseHelper.getInstance(app).getSurveys().size());
        // btnRip is residence 4, which needs no opinion or happiness.
        assertEquals(4, stored(4).getResidence());
        assertEquals(1, stored(4).getStatus());
    }
}
