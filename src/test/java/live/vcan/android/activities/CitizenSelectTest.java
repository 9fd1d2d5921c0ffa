/*
 * Checks the citizen select screen that is reached from the profile through start canvassing. The
 * shown identifier follows the polling booth index field, and confirm starts SurveyActivity for a
 * result with that index. Only a RESULT_OK answer moves the index on by one. A blank index is
 * refused with an alert and nothing is started.
 */
package live.vcan.android.activities;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.location.LocationManager;

import live.vcan.android.AppTest;
import live.vcan.android.Host;
import live.vcan.android.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

public class CitizenSelectTest extends AppTest {

    @Test
    public void confirmOpensTheSurveyAndASavedSurveyMovesTheIndexOn() {
        Activity citizens = openCitizenSelect();
        // The index starts at 1 and each edit rebuilds the identifier's last part, so typing 7
        // ends it in /7.
        assertEquals("SLPP/1/B/12/1", text(citizens, R.id.tvSlppId));
        type(citizens, R.id.etPollingBoothIndex, "7");
        assertEquals("SLPP/1/B/12/7", text(citizens, R.id.tvSlppId));

        citizens.findViewById(R.id.tvConfirmIndexNo).performClick();
        // The survey is started for a result, so it shows in getNextStartedActivityForResult and
        // the answers are fed back with receiveResult.
        IntentForResult survey = shadowOf(citizens).getNextStartedActivityForResult();
        assertEquals(SurveyActivity.class.getName(), survey.intent.getComponent().getClassName());
        assertEquals(7, survey.intent.getIntExtra("pollingBoothIndex", -1));

        // A cancelled survey leaves the index at 7; an OK answer moves it to 8, and the identifier
        // follows.
        shadowOf(citizens).receiveResult(survey.intent, Activity.RESULT_CANCELED, null);
        assertEquals("7", text(citizens, R.id.etPollingBoothIndex));
        shadowOf(citizens).receiveResult(survey.intent, Activity.RESULT_OK, null);
        assertEquals("8", text(citizens, R.id.etPollingBoothIndex));
        assertEquals("SLPP/1/B/12/8", text(citizens, R.id.tvSlppId));
    }

    @Test
    public void aBlankIndexIsRefused() {
        Activity citizens = openCitizenSelect();
        type(citizens, R.id.etPollingBoothIndex, "");
        // An empty index is shown as ? in the identifier, and confirming it starts nothing.
        assertEquals("SLPP/1/B/12/?", text(citizens, R.id.tvSlppId));
        citizens.findViewById(R.id.tvConfirmIndexNo).performClick();
        assertEquals(app.getString(R.string.polling_booth_index_cannot_be_blank), alert());
        assertNull(Host.nextStarted());
    }

    /** Logs in and goes from the profile through start canvassing, with location ready. */
    private Activity openCitizenSelect() {
        // Permission and GPS are readied before login, so the start screen's tap goes on without a
        // location alert.
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        login(CANVASSER, CANVASSER_PASSWORD).findViewById(R.id.tvStartCanvassing).performClick();
        Host.follow(5).findViewById(R.id.tvStartCanvassing).performClick();
        Activity citizens = Host.follow(5);
        assertTrue(citizens instanceof CitizenSelectActivity);
        return citizens;
    }
}
